/*
 * Finds documents whose numeric value in a category lies between the lower and upper bound of an
 * interval condition. init stores the configuration, the category tree and the index reader.
 * search uses only the reader, so init must come first. search builds a number-to-document query
 * from the category id, both bounds and the text entry. The reader returns rows of document ids,
 * and search folds them into one array. getRequiredIndexReaderFunctions reports the
 * number-to-document function class, which is cached in a static field after the first lookup.
 */
package com.ibm.takmi.impl.std.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.IntervalSearchFunction;
import com.ibm.takmi.impl.common.search.query.IntervalSearchConditionNodeImpl;
import com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryDocSetArray;
import com.ibm.takmi.impl.std.idx.result.NumberDocSetArray;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.util.IdSetOperationUtil;

public class StandardIntervalSearchFunction extends IntervalSearchFunction {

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
	// The class is resolved by name on the first call, then served from the static field.
	return new Class[] {
		numToDocFunctionClass == null ?  
		(numToDocFunctionClass 
		  = classForName("com.ibm.takmi.impl.std.idx.numtodoc.NumToDocFunction"))
		   : numToDocFunctionClass
	};
    } 

    public int[] search(SearchConditionNode node) 
	throws InternalMilneException {
	if (node instanceof IntervalSearchConditionNodeImpl) {
	    IntervalSearchConditionNodeImpl n = (IntervalSearchConditionNodeImpl)node;
	    Category cat = n.getCategory();
		int lowerBound = n.getLowerBound();
		int upperBound = n.getUpperBound();
		NumToDocQueryDocSetArray que 
			= new NumToDocQueryDocSetArray(cat.getCategoryId(), null, 
							lowerBound, upperBound);
		que.setTextEntry(n.getTextEntry());
		NumberDocSetArray docsArray = (NumberDocSetArray) indexReader.execute(que);
		// Each row is one id set from the reader. An empty outer array means nothing matched, so
		// an empty result is returned instead of reading row 0.
		int[][] arrayForSearch =  docsArray.getDocs(); 
	    if (arrayForSearch.length == 0) {
                return new int[0];
      	    } else {
	     	// Starts from row 0 and combines each later row with IdSetOperationUtil.or. With three
	     	// rows this is or(or(r0, r1), r2); a single row is returned unchanged.
	     	int [] docs = arrayForSearch[0];
	     	for (int i = 1; i < arrayForSearch.length; i++) {
		    docs = IdSetOperationUtil.or(docs, arrayForSearch[i]);
		}
		return docs;	
	    }

	} else {
	    // Any other node type is rejected, with its class name in the message.
	    throw new InternalMilneException("Invalid node : "
	                                     + node.getClass().getName());
	}
    }

    static Class numToDocFunctionClass;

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
