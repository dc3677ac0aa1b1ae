/*
 * Finds the documents in a category that hold one keyword, using two index lookups. First a
 * string-to-id query turns the keyword into a key id. That id and the category id then drive a
 * key-and-document query, and its ids are returned. search uses both lookups, so
 * getRequiredIndexReaderFunctions lists both function classes, each loaded once and cached in its
 * own static field. init only keeps the reader and must run before search.
 */
package com.ibm.takmi.impl.std.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.KeywordSearchFunction;
import com.ibm.takmi.impl.common.search.query.KeywordSearchConditionNodeImpl;
import com.ibm.takmi.impl.std.idx.keyanddoc.KeyAndDocQuerySearch;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdQueryStrToId;
import com.ibm.takmi.impl.std.idx.result.KeyIdArray;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;
import com.ibm.takmi.search.query.SearchConditionNode;

public class StandardKeywordSearchFunction extends KeywordSearchFunction {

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
	   keyAndDocFunctionClass == null ?  
		(keyAndDocFunctionClass 
		  = classForName("com.ibm.takmi.impl.std.idx.keyanddoc.KeyAndDocFunction"))
		   : keyAndDocFunctionClass,
	   keyIdFunctionClass  == null ? 
		(keyIdFunctionClass 
		  = classForName("com.ibm.takmi.impl.std.idx.keyid.KeyIdFunction"))
		   : keyIdFunctionClass
	};
   } 

    public int[] search(SearchConditionNode node) 
        throws InternalMilneException {
	if (node == null) {
	    throw new InternalMilneException("Null node.");
	}

	if (node instanceof KeywordSearchConditionNodeImpl) {
	    KeywordSearchConditionNodeImpl n = (KeywordSearchConditionNodeImpl)node;
	    String keyStr = n.getKeyword();
	    Category cat = n.getCategory();

		// A one-element array is sent, so element 0 of the returned key ids belongs to this
		// keyword.
		KeyIdQueryStrToId que = new KeyIdQueryStrToId(new String[] {keyStr});
		KeyIdArray idArray = (KeyIdArray) indexReader.execute(que);
		int keyId = idArray.getKeyIds()[0];

		// A key id of Integer.MIN_VALUE is taken as no match. The key-and-document query is then
		// skipped and an empty array is returned.
		if(keyId == Integer.MIN_VALUE) {
                    return new int[0];
		} else {
	    	    KeyAndDocQuerySearch kadQue = new KeyAndDocQuerySearch(cat.getCategoryId(), keyId);
			// The node's text entry is passed on to the query, as in the other search functions
			// here.
			kadQue.setTextEntry(n.getTextEntry());
		    SearchedDocs docs = (SearchedDocs) indexReader.execute(kadQue);
		    return docs.getDocs();
	    	}
	} else {
	    throw new InternalMilneException("Invalid node : "
	                                     + node.getClass().getName());
	}
    }

    static Class keyAndDocFunctionClass;
    static Class keyIdFunctionClass;

    /**
     * for class loading
     */
    static Class classForName(String name) {
        try {
               return Class.forName(name);
	    } catch (ClassNotFoundException e) {
		    throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
		        }
    }
}
