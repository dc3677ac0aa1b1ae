package com.ibm.takmi.impl.std.idx.result;

import com.ibm.takmi.idx.IndexReaderResult;

/**
 * Pairs each ID with the documents it occurs in and derives a frequency per ID as the length of
 * that document list; the empty constructor gives zero-length arrays throughout.
 */
public class DocSetArray implements IndexReaderResult {
    private int size;

    private int[] ids;

    private int[][] docs;

    private int[] freqs;

    public DocSetArray() {
    	this.size = 0;
	this.ids = new int[0];
    	this.docs = new int[0][];
	this.freqs = new int[0];
    }

    public DocSetArray(int[] ids, int[][] docs) {
    	this.size = ids.length;

    	this.ids = ids;
    	this.docs = docs;
    	// freqs is sized from docs, not ids; docs {{3,5},{7}} gives freqs {2,1}, and a null inner
    	// list throws NullPointerException.
    	this.freqs = new int[docs.length];
    	for( int i = 0; i < this.freqs.length; ++i ) {
            this.freqs[i] = docs[i].length;
    	}
    }

    public int getSize(){
    	return size;
    } 

    public int[] getIds() {
    	return ids;
    }

    public int[][] getDocs() {
    	return docs;
    }

    public int[] getFreqs() {
        return freqs;
    }
}
