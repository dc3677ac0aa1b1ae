/*
 * Answers a category condition with the ids of the documents filed under one category. init keeps
 * the index reader that search later uses, so init must run before search.
 * getRequiredIndexReaderFunctions names the single index reader function the query needs, and
 * caches its class in a static field after the first lookup. search checks the node type, then
 * builds a category-to-document query from the node's category id and text entry. It runs that
 * query on the reader and returns the ids from the result.
 */
package com.ibm.takmi.impl.std.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.CategorySearchFunction;
import com.ibm.takmi.impl.common.search.query.CategorySearchConditionNodeImpl;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocQuerySearch;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;
import com.ibm.takmi.search.query.SearchConditionNode;

public class StandardCategorySearchFunction extends CategorySearchFunction {

    private IndexReader indexReader;

    public void init(DatabaseConfiguration dbConfig, 
                     CategoryTree categoryTree,
			   IndexReader indexReader) 
        throws InternalMilneException {
        this.indexReader = 
		indexReader;
    }

    public Class[] getRequiredIndexReaderFunctions() {
	// The class is looked up by name only while the static field is null, and later calls reuse
	// the cached Class. A missing class surfaces as NoClassDefFoundError from classForName.
	return new Class[] {
	    catToDocFunctionClass  == null ?
			(catToDocFunctionClass = classForName("com.ibm.takmi.impl.std.idx.cattodoc.CatToDocFunction")) : catToDocFunctionClass
	};
   } 

    public int[] search(SearchConditionNode node) 
        throws InternalMilneException {
	if (node == null) {
	    throw new InternalMilneException("Null node.");
	}

	if (node instanceof CategorySearchConditionNodeImpl) {
	    CategorySearchConditionNodeImpl n = (CategorySearchConditionNodeImpl)node;
	    Category cat = n.getCategory();
	    CatToDocQuerySearch catSearch = new CatToDocQuerySearch(cat.getCategoryId());
	    catSearch.setTextEntry(n.getTextEntry());

	    // The reader returns a general result, which is cast to SearchedDocs; a result of another
	    // type would throw ClassCastException here.
	    SearchedDocs docs = (SearchedDocs) indexReader.execute(catSearch);
	    return docs.getDocs();
	} else {
	    throw new InternalMilneException("Invalid node : "
	                                     + node.getClass().getName());
	}
    }

     static Class catToDocFunctionClass;

    /**
     * for class loading
     */
    static Class classForName(String name) {
        try {
               return Class.forName(name);
	    } catch (ClassNotFoundException e) {
		    // Turns the checked ClassNotFoundException into an unchecked error that keeps the
		    // original as its cause, so callers need not declare it.
		    throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
		        }
    }
}
