/*
 * Holds a query string, set at construction, and an optional text entry name that stays null until
 * setTextEntry is called; both are returned unchanged by the getters.
 */
package com.ibm.takmi.impl.std.idx.strsearch;

import com.ibm.takmi.idx.IndexReaderQuery;

public class StrSearchQueryGetDocs implements IndexReaderQuery {
	private String str;
	private String textEntry;
	
	/**
	 * コンストラクタ
	 * 
	 * @param str 文字列名
	 */
	public StrSearchQueryGetDocs(String str) {
		super();
		this.str = str;
	}
	/**
	 * @return Returns the str.
	 */
	public String getStr() {
		return str;
	}
	public String getTextEntry() {
		return this.textEntry;
	}
	public void setTextEntry(String textEntry) {
		this.textEntry = textEntry;
	}
}
