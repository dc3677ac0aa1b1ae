/*
 * Base of KeywordSet and CandidateSet: iteration, size and EntryID membership may throw
 * DictionaryEditException, while listener registration declares nothing.
 */
package com.ibm.takmi.dic.edit.model;

import com.ibm.takmi.dic.edit.event.ModelUpdateListener;

import java.util.Iterator;

public interface EntrySet {

	public Iterator iterator() throws DictionaryEditException;

	public int size() throws DictionaryEditException;

	public boolean contains(EntryID entryID) throws DictionaryEditException;

	// EventListener
	public void addListener(ModelUpdateListener listener);
}
