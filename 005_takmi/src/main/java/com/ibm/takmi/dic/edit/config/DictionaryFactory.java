/*
 * Abstract factory for the dictionary editing tool. It declares creators for category trees, the
 * tree writer, the edit manager and the database configuration reader. Concrete subclasses choose
 * each implementation, and every creator may throw InternalMilneException.
 */
package com.ibm.takmi.dic.edit.config;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryTreeWriter;
import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.config.ApplicationFactory;
import com.ibm.takmi.dic.edit.model.DictionaryEditManager;

public abstract class DictionaryFactory extends ApplicationFactory{

	

	public static final String APPLICATION_NAME = "Dictionary";

	public abstract EditableCategoryTree newEditableCategoryTree()throws InternalMilneException;

	/**
	 * Creates a new category tree
	 * 
	 * @return CategoryTree
	 */
	public abstract CategoryTree newCategoryTree() throws InternalMilneException;

	public abstract CategoryTreeWriter newCategoryTreeWriter() throws InternalMilneException;

	/**
	 * The edit manager is built over a category tree that the caller supplies, for example one
	 * from newCategoryTree.
	 */
	public abstract DictionaryEditManager newDictionaryEditManager(
			CategoryTree categoryContainer)
			throws InternalMilneException;

	
	/**
	 * Takes no directory argument, so the subclass has to supply the directory the reader resolves
	 * its config path against.
	 */
	public abstract DatabaseConfigurationDictionaryReader newDatabaseConfigurationDictionaryReader() throws
			InternalMilneException;
	
}
