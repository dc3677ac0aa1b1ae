/*
 * Declares a handler for one kind of search-condition node. It is initialised with a
 * configuration, a category tree and an index reader. It reports the index reader functions it
 * requires and the node class it serves, and returns an int array when searching with a node.
 */
package com.ibm.takmi.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.search.query.SearchConditionNode;


public interface SearchFunction {

	public void init(
		final DatabaseConfiguration config,
		final CategoryTree category_tree,
		final IndexReader id_index)
		throws InternalMilneException;

	public Class[] getRequiredIndexReaderFunctions();

	public Class getSearchConditionNodeClass();

	public int[] search( 
		SearchConditionNode condition)
		throws InternalMilneException;

}
