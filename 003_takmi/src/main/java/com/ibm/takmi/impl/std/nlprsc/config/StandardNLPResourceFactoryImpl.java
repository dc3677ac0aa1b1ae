/*
 * Supplies the standard implementations for category trees, the category tree writer, adic readers
 * and pattern generators. The category tree readers and writer are all rooted at a database
 * configuration's directory.
 */
package com.ibm.takmi.impl.std.nlprsc.config;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryTreeWriter;
import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.extractor.pattern.generation.PatternGenerator;
import com.ibm.takmi.impl.atami.extractor.pattern.generation.PatternGeneratorImpl;
import com.ibm.takmi.impl.std.category.StandardCategoryTreeReader;
import com.ibm.takmi.impl.std.category.StandardCategoryTreeWriter;
import com.ibm.takmi.impl.std.category.StandardEditableCategoryTreeReader;
import com.ibm.takmi.impl.std.nlprsc.model.io.StandardADicReader;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.nlprsc.model.ADicReader;

import java.io.File;

public class StandardNLPResourceFactoryImpl extends NLPResourceFactory {

	public CategoryTree newCategoryTree(DatabaseConfiguration dbConfig)
		throws InternalMilneException
	{
		return new StandardCategoryTreeReader(dbConfig.getDirectory()).read();
	}

	public EditableCategoryTree newEditableCategoryTree(DatabaseConfiguration dbConfig)
		throws InternalMilneException
	{
		return new StandardEditableCategoryTreeReader(dbConfig.getDirectory()).read();
	}

	public CategoryTreeWriter newCategoryTreeWriter()
		throws InternalMilneException
	{
		// No parameter is passed here, so the writer uses the directory of the dbConfig this class
		// inherits.
		return new StandardCategoryTreeWriter(dbConfig.getDirectory());
	}

	public ADicReader newADicReader()
		throws InternalMilneException
	{
		// The reader comes back uninitialized, so callers must call init before
		// getADicEntryIterator or that call throws.
		return new StandardADicReader();
	}

	public PatternGenerator newPatternGenerator(File apgResourceDirectory, DatabaseConfiguration dbConfig, CategoryTree categoryTree)
		throws InternalMilneException
	{
		PatternGenerator impl = new PatternGeneratorImpl();
		// init runs here, so callers receive a generator that is ready to use.
		impl.init(apgResourceDirectory, dbConfig, categoryTree);
		return impl;
	}
}
