/*
 * Wraps an array of document IDs from a search, stored and returned as given.
 */
package com.ibm.takmi.impl.std.idx.result;

import com.ibm.takmi.idx.IndexReaderResult;

public class SearchedDocs implements IndexReaderResult {

    private int[] docs;

    public SearchedDocs(int[] docs) {
	this.docs = docs;
    }

    public int[] getDocs(){
    	return docs;
    }
}
