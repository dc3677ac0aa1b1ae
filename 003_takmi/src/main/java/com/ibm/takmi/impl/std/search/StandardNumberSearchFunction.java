/*
 * Finds documents whose numeric value in a category equals one number. It reuses the
 * number-to-document range query with the number as both the lower and the upper bound. For that
 * reason it asks the reader for the same function class as the interval search. init stores the
 * configuration, the category tree and the reader, but search uses only the reader. Only the first
 * id set the reader returns becomes the result.
 */
package com.ibm.takmi.impl.std.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.NumberSearchFunction;
import com.ibm.takmi.impl.common.search.query.NumberSearchConditionNodeImpl;
import com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryDocSetArray;
import com.ibm.takmi.impl.std.idx.result.NumberDocSetArray;
import com.ibm.takmi.search.query.SearchConditionNode;

public class StandardNumberSearchFunction extends NumberSearchFunction {

    private DatabaseConfiguration dbConfig;
    private CategoryTree categoryTree;
    private IndexReader indexReader;

    public void init(DatabaseConfiguration dbConfig, 
                     CategoryTree categoryTree,
			   IndexReader indexReader) 
        throws InternalMilneException {
        this.dbConfig = dbConfig;
        this.categoryTree = categoryTree;
        this.indexReader = 
		indexReader;
    }

    public Class[] getRequiredIndexReaderFunctions() {
	return new Class[] {
	   numToDocFunctionClass  == null ?  
		(numToDocFunctionClass  
		  = classForName("com.ibm.takmi.impl.std.idx.numtodoc.NumToDocFunction"))
		   : numToDocFunctionClass
	};
    } 

    public int[] search(SearchConditionNode node) 
	throws InternalMilneException {
	if (node instanceof NumberSearchConditionNodeImpl) {
	    NumberSearchConditionNodeImpl n = (NumberSearchConditionNodeImpl)node;
	    Category cat = n.getCategory();

		int number = n.getNumber();
		// Passing the number twice makes a one-point range; for number 5, the query covers 5 to 5.
		NumToDocQueryDocSetArray que 
			= new NumToDocQueryDocSetArray(cat.getCategoryId(), null, 
							number, number);
		que.setTextEntry(n.getTextEntry());
		NumberDocSetArray docsArray = (NumberDocSetArray) indexReader.execute(que); 

	      	   	// Only row 0 is returned, so any later rows are not merged as they are in the
	      	   	// interval search. An empty outer array yields an empty result.
	      	   	if (docsArray.getDocs().length == 0) {
                	    return new int[0];
	      		} else {
			    return docsArray.getDocs()[0];	
                		}
	    }
	else {
	    // Other node types fail, with the node's class name in the message.
	    throw new InternalMilneException("Invalid node : "
	                                     + node.getClass().getName());
	}
    }

    static Class numToDocFunctionClass;

    /**
     * for class loading
     */
    static Class classForName(String name) {
        // Loads the class with Class.forName and turns a missing class into an unchecked
        // NoClassDefFoundError that keeps the cause.
        try {
               return Class.forName(name);
	    } catch (ClassNotFoundException e) {
		    throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
		        }
    }
}
