package com.ibm.takmi.impl.std.idx.cattodoc;

import com.ibm.takmi.idx.IndexReaderQuery;

/**
 * the query data for some documents having the specified category.
 * 
 */
 public class CatToDocQueryDocSetArray implements IndexReaderQuery {

	/**
	 * category IDs in the category path to one node from the root node
	 */
	private int[] cats;

	/**
	 * a document id set of documents to be searched
	 */
	private int[] searchDocs;

	/**
	 * the maximum cat to doc lines to be displayed
	 */
	private int maxLinesToDisplay;

	/**
	 * the target text entry name.
	 */
	private String textEntry;

	/**
	 * the constructor
	 */
	public CatToDocQueryDocSetArray(int[] cats, int[] searchDocs, int maxLinesToDisplay) {
		this.cats = cats;
		this.searchDocs = searchDocs;
		this.maxLinesToDisplay = maxLinesToDisplay;

		// default: body text entry
		this.textEntry = null;
	}

	/**
	 * get the categories.
	 */
	public int[] getCats() {
		return cats;
	}

	/**
	 * get the searchDocs.
	 */
	public int[] getSearchDocs() {
		return searchDocs;
	}

	/**
	 * get the maxLinesToDisplay.
	 */
	public int getMaxLinesToDisplay() {
		return maxLinesToDisplay;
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
