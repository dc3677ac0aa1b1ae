package com.ibm.takmi.impl.std.idx.cattodoc;

import com.ibm.takmi.idx.IndexReaderQuery;

/**
 * the query data for documents having the specified category.
 * 
 */
 public class CatToDocQueryFreqArray implements IndexReaderQuery {

	/**
	 * category IDs in the category path to one node from the root node
	 */
	private int[] cats;

	/**
	 * a document id set of the context document
	 */
	private int[] searchDocs;

	/**
	 * a document id set of the base documents
	 */
	private int[] baseDocs;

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
	public CatToDocQueryFreqArray(int[] cats, int[] searchDocs, int[] baseDocs, int maxLinesToDisplay) {
		this.cats = cats;
		this.searchDocs = searchDocs;
		this.baseDocs = baseDocs;
		this.maxLinesToDisplay = maxLinesToDisplay;
		
		// default: body text entry
		textEntry = null;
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
	 * get the baseDocs.
	 */
	public int[] getBaseDocs() {
		return baseDocs;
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
