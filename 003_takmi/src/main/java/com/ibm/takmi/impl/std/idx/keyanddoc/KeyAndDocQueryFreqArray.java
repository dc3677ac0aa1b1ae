/*
 * Carries the category, searched documents, base documents and line limit for a FreqArray request,
 * which KeyAndDocFunction sends to the reader named by the text entry. The constructor logs and
 * throws when the limit is not positive.
 */
package com.ibm.takmi.impl.std.idx.keyanddoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.idx.IndexReaderQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyAndDocQueryFreqArray implements IndexReaderQuery {
	private static final Logger logger = Logger.getLogger(KeyAndDocQueryFreqArray.class.getName());
	
	private int cat;
	private int[] searchDocs;
	/**
	 * When null, and the doc-to-key fallback runs, each keyword's base frequency is the count of
	 * all documents holding that keyword in the category.
	 */
	private int[] baseDocs;
	private int maxLinesToDisplay;
	private String textEntry;
	
	public KeyAndDocQueryFreqArray(int cat, int[] searchDocs, int[] baseDocs,
			int maxLinesToDisplay) throws InternalMilneException {
		this.cat = cat;
		this.searchDocs = searchDocs;
		this.baseDocs = baseDocs;
		// A limit must be at least 1; for example, 0 is rejected before the text entry can be set.
		if (maxLinesToDisplay > 0) {
			this.maxLinesToDisplay = maxLinesToDisplay;
		} else {
			logger.log(Level.SEVERE, "IUSS0391E Invalid parameter: max_lines_to_display=" + maxLinesToDisplay);
			throw new InternalMilneException(
				"Invalid parameter: max_lines_to_display=" + maxLinesToDisplay);
		}

	}

	public int getCat() {
		return cat;
	}

	public int[] getSearchDocs() {
		return searchDocs;
	}

	public int[] getBaseDocs() {
		return baseDocs;
	}

	public int getMaxLinesToDisplay() {
		return maxLinesToDisplay;
	}

	public String getTextEntry() {
		return textEntry;
	}
	
	public void setTextEntry(String textEntry) {
		this.textEntry = textEntry;
	}
}
