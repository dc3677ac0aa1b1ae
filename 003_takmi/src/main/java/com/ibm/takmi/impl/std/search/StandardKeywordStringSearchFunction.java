/*
 * Finds the documents of a category for a keyword string with one index query. Unlike the keyword
 * search, it does not first map the word to a key id. It hands the Category and the raw keyword
 * string straight to a KeyStrSearchQueryGetDocs, with the node's text entry attached, and returns
 * the ids from the SearchedDocs result. init keeps the index reader that search uses, so init must
 * come first. getRequiredIndexReaderFunctions names the one function class this query needs,
 * looked up on the first call and cached.
 */
package com.ibm.takmi.impl.std.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.KeywordStringSearchFunction;
import com.ibm.takmi.impl.common.search.query.KeywordStringSearchConditionNodeImpl;
import com.ibm.takmi.impl.std.idx.keystrsearch.KeyStrSearchQueryGetDocs;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;
import com.ibm.takmi.search.query.SearchConditionNode;

public class StandardKeywordStringSearchFunction extends KeywordStringSearchFunction {

    private IndexReader indexReader;

    public void init(DatabaseConfiguration dbConfig, 
                     CategoryTree categoryTree,
			   IndexReader indexReader) 
        throws InternalMilneException {
        this.indexReader = 
		indexReader;
    }

    public Class[] getRequiredIndexReaderFunctions() {
	return new Class[] {
	   keyStrSearchFunctionClass == null ?  
		(keyStrSearchFunctionClass 
		  = classForName("com.ibm.takmi.impl.std.idx.keystrsearch.KeyStrSearchFunction"))
		   : keyStrSearchFunctionClass
	};
   } 

    public int[] search(SearchConditionNode node) 
        throws InternalMilneException {
	if (node == null) {
	    throw new InternalMilneException("Null node.");
	}

	if (node instanceof KeywordStringSearchConditionNodeImpl) {
	    KeywordStringSearchConditionNodeImpl n 
               = (KeywordStringSearchConditionNodeImpl)node;
		
	    Category cat = n.getCategory();
	    String keyStr = n.getKeyword();

	    // The whole Category object is passed here, not just its id as in the other searches.
	    KeyStrSearchQueryGetDocs que = new KeyStrSearchQueryGetDocs(cat,keyStr);
		que.setTextEntry(n.getTextEntry());
	    SearchedDocs docs = (SearchedDocs) indexReader.execute(que);
	    return docs.getDocs();

	} else {
	    throw new InternalMilneException("Invalid node : "
	                                     + node.getClass().getName());
	}
    }

     static Class keyStrSearchFunctionClass;

    /**
     * for class loading
     */
    static Class classForName(String name) {
        try {
               return Class.forName(name);
	    } catch (ClassNotFoundException e) {
		    // Wraps a missing class in NoClassDefFoundError, with the lookup failure as the cause.
		    throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
		        }
    }

}
