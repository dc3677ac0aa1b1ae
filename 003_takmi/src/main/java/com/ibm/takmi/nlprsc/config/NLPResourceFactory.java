/*
 * Abstract factory for language resources: dictionary readers, category trees and their writers,
 * editable trees and pattern generators, most built from a database configuration. The main method
 * reads the configuration from the directory given as the first argument. It then looks up the
 * concrete factory registered under NLPResource and builds a category tree with it. Finally it
 * initialises a dictionary reader with that configuration and tree, and prints every entry the
 * reader's iterator yields to standard error.
 */
package com.ibm.takmi.nlprsc.config;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryTreeWriter;
import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.config.ApplicationFactory;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.extractor.pattern.generation.PatternGenerator;
import com.ibm.takmi.nlprsc.model.ADicEntry;
import com.ibm.takmi.nlprsc.model.ADicReader;

import java.io.File;
import java.util.Iterator;

public abstract class NLPResourceFactory extends ApplicationFactory {

	public static final String APPLICATION_NAME = "NLPResource";

	public abstract ADicReader newADicReader() throws InternalMilneException;

	public abstract CategoryTree newCategoryTree(DatabaseConfiguration config)
		throws InternalMilneException;

	public abstract CategoryTreeWriter newCategoryTreeWriter() throws InternalMilneException;

	public abstract EditableCategoryTree newEditableCategoryTree(
		DatabaseConfiguration config)
		throws InternalMilneException;

	public abstract PatternGenerator newPatternGenerator(
		File db_dir,
		DatabaseConfiguration config,
		CategoryTree category_tree)
		throws InternalMilneException;

	public static void main(String[] args) throws Exception {

		DatabaseConfiguration config = null;
		// This line sits before the try, so with no arguments it throws
		// ArrayIndexOutOfBoundsException and main passes it on without printing the usage message.
		File db_dir = new File(args[0]);
		try {
			config = new DatabaseConfiguration(db_dir, "");
			new DatabaseConfigurationReader(db_dir).read(config);
		} catch (Exception ie) {
			System.err.println("usage java NLPResourceFactory database_directory");
			ie.printStackTrace(System.err);
			// Exiting on any read failure means config is never null when getFactory is called
			// below.
			System.exit(1);
		}

		// The literal equals APPLICATION_NAME; the cast throws ClassCastException if the factory
		// configured under that name is of another type.
		NLPResourceFactory fact =
			(NLPResourceFactory) config.getFactory("NLPResource");

		CategoryTree tree = fact.newCategoryTree(config);

		ADicReader reader = fact.newADicReader();
		// The reader gets the same configuration and the tree built just above before any entry is
		// requested from it.
		reader.init(config, tree);

		for (Iterator it = reader.getADicEntryIterator(); it.hasNext();) {
			// The iterator is untyped, so each element is cast to ADicEntry; an element of another
			// type would throw ClassCastException.
			ADicEntry entry = (ADicEntry) it.next();
			System.err.println(entry);
		}
	}

}
