package com.ibm.takmi.impl.std.idx.result;

import com.ibm.takmi.idx.IndexReaderResult;

public class KeyIdArray implements IndexReaderResult {
	
    /**
     * Equal to Integer.MIN_VALUE, so it cannot clash with any non-negative ID.
     */
    public static final int NOT_FOUND_ID = 0x80000000;

    private int[] keyIds;

    /**
     * コンストラクタ
     * @param keyIds ＩＤ値
     */
    public KeyIdArray(int[] keyIds) {
	// The array is stored as given; null is accepted.
	this.keyIds = keyIds;
    }

    /**
     * @return Returns the key ID.
     */
    public int[] getKeyIds() {
	return keyIds;
    }
}
