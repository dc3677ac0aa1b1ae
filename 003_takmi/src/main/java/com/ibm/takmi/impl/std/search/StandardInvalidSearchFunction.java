/*
 * Answers an InvalidSearchConditionNodeImpl with an empty document id set. It needs no index
 * reader function, and init keeps only the configuration. search rejects a null node and any node
 * of another type with InternalMilneException. Otherwise it returns a new empty array.
 */
package com.ibm.takmi.impl.std.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.InvalidSearchFunction;
import com.ibm.takmi.impl.common.search.query.InvalidSearchConditionNodeImpl;
import com.ibm.takmi.search.query.SearchConditionNode;

public class StandardInvalidSearchFunction extends InvalidSearchFunction {

    private DatabaseConfiguration dbConfig;

    public void init(DatabaseConfiguration dbConfig, 
                     CategoryTree categoryTree,
			   IndexReader indexReader) 
        throws InternalMilneException {
        this.dbConfig = dbConfig;
    }

    public Class[] getRequiredIndexReaderFunctions() {
	// The array is empty because this search never touches the index reader.
	return new Class[0];
    } 

    public int[] search(SearchConditionNode node) 
        throws InternalMilneException {
	if (node == null) {
	    throw new InternalMilneException("Null node.");
	}

	if (node instanceof InvalidSearchConditionNodeImpl) {
	    final int [] r = new int[0];
	    return r;

	} else {
	    throw new InternalMilneException("Invalid node : "
	                                     + node.getClass().getName());
	}
    }
}
