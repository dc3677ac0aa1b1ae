package com.ibm.takmi.impl.std.idx.result;

import com.ibm.takmi.idx.IndexReaderResult;

public class KeyStrArray implements IndexReaderResult {

	private String[] keyStrs;
	
	/**
	 * コンストラクタ
	 * @param keyStrs キー文字列
	 */
	public KeyStrArray(String[] keyStrs) {
		// The array is stored as given, without a null check.
		this.keyStrs = keyStrs;
	}

	/**
	 * @return Returns the keyStrs.
	 */
	public String[] getKeyStrs() {
		return keyStrs;
	}
}
