/*
 * Identifies an entry by string, features and part of speech.
 */
package com.ibm.takmi.dic.edit.model;

import java.util.List;

public interface EntryID {

	public List getFeatures();

	public String getString() throws DictionaryEditException;

	/**
	 * Declares the unchecked UnsupportedOperationException, so callers are not forced to catch it.
	 */
	public String getPosString() throws UnsupportedOperationException;

}
