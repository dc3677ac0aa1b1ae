/*
 * Carries the category, searched documents and line limit for a DocSetArray request, which
 * KeyAndDocFunction sends to the reader named by the text entry. The constructor rejects a limit
 * of zero or less, so only valid queries exist.
 */
package com.ibm.takmi.impl.std.idx.keyanddoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.idx.IndexReaderQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyAndDocQueryDocSetArray implements IndexReaderQuery {
	private static final Logger logger = Logger.getLogger(KeyAndDocQueryDocSetArray.class.getName());
	
	private int cat;
	private int[] searchDocs;
	private int maxLinesToDisplay;
	/**
	 * Stays null until setTextEntry is called, which makes KeyAndDocFunction use the default
	 * reader.
	 */
	private String textEntry;
	
	public KeyAndDocQueryDocSetArray(int cat, int[] searchDocs, int maxLinesToDisplay)
			throws InternalMilneException {
		this.cat = cat;
		this.searchDocs = searchDocs;
		// A limit of 0 or -3, for example, is logged as severe and causes the exception below.
		if (maxLinesToDisplay > 0) {
			this.maxLinesToDisplay = maxLinesToDisplay;
		} else {
			logger.log(Level.SEVERE, "IUSS0390E Invalid parameter: max_lines_to_display=" + maxLinesToDisplay);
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
