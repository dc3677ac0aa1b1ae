/*
 * Declares a dictionary reader that is first initialised with a database configuration and a
 * category tree, then hands out an untyped iterator of entries.
 */
package com.ibm.takmi.nlprsc.model;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;

import java.util.Iterator;

public interface ADicReader {

	public void init(final DatabaseConfiguration config, CategoryTree tree) throws InternalMilneException;

	public Iterator getADicEntryIterator() throws InternalMilneException;

}
