/*
 * Adds nothing to DictionaryEditException but its type; DictionaryEditManager declares it on
 * readWordList, the getEntryID lookups, category-tree access and the policy getters.
 */
package com.ibm.takmi.dic.edit.model;

public class DictionaryReadException extends DictionaryEditException {

	public DictionaryReadException() {
		super();
	}

	public DictionaryReadException(String message) {
		super(message);
	}

	public DictionaryReadException(String message, Throwable cause) {
		super(message, cause);
	}

	public DictionaryReadException(Throwable cause) {
		super(cause);
	}

}
