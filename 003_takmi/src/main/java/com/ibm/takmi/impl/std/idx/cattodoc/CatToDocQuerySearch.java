package com.ibm.takmi.impl.std.idx.cattodoc;

import com.ibm.takmi.idx.IndexReaderQuery;

/**
 * the query data for documents having the specified category.
 * 
 */
 public class CatToDocQuerySearch implements IndexReaderQuery {

	/**
	 * category ID
	 */
	private int cat;

	/**
	 * the target text entry name (null: body text entry).
	 */
	private String textEntry;

	/**
	 * the constructor
	 */
	public CatToDocQuerySearch(int cat) {
		this.cat = cat;
	}

	/**
	 * get the category.
	 */
	public int getCat() {
		return cat;
	}

	/**
	 * get the text entry.
	 */
	public String getTextEntry() {
		return textEntry;
	}

	/**
	 * set the target text entry.
	 */
	public void setTextEntry(String textEntry) {
		this.textEntry = textEntry;
	}
}
