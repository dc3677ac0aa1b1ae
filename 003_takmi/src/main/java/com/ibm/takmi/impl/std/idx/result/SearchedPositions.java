package com.ibm.takmi.impl.std.idx.result;

import com.ibm.takmi.idx.IndexReaderResult;

/**
 * 文字列検索でヒットした位置の一覧を表すクラスです。
 */
public class SearchedPositions implements IndexReaderResult {

    private int[][] positions;

    /**
     * Each row is one hit as {docId, offset}; the array is stored as given, and an empty result
     * is new int[0][2].
     */
    public SearchedPositions(int[][] positions) {
	this.positions = positions;
    }

    public int[][] getPositions(){
    	// This returns the stored array itself, so changes by a caller are seen by every holder.
    	return positions;
    }
}
