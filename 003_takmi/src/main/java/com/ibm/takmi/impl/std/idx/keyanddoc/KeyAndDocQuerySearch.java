/*
 * Holds a category and keyword id for a document search, and the text entry that selects which
 * reader KeyAndDocFunction uses.
 */
package com.ibm.takmi.impl.std.idx.keyanddoc;

import com.ibm.takmi.idx.IndexReaderQuery;

public class KeyAndDocQuerySearch implements IndexReaderQuery {
	private int cat;
	private int key;
	/**
	 * When left null, the search runs against the default reader.
	 */
	private String textEntry;
	
	public KeyAndDocQuerySearch(int cat, int key) {
		this.cat = cat;
		this.key = key;
	}

	public int getCat() {
		return cat;
	}

	public int getKey() {
		return key;
	}
	
	/**
	 * @return Returns the textEntry.
	 */
	public String getTextEntry() {
		return textEntry;
	}
	
	/**
	 * @param textEntry The textEntry to set.
	 */
	public void setTextEntry(String textEntry) {
		this.textEntry = textEntry;
	}
}
