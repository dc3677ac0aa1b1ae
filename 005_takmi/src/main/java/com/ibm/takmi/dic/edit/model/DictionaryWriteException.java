/*
 * Only its type sets it apart; each constructor forwards message and cause to
 * DictionaryEditException, which is what writeDictionary declares.
 */
package com.ibm.takmi.dic.edit.model;

public class DictionaryWriteException extends DictionaryEditException {

	public DictionaryWriteException() {
		super();
	}

	public DictionaryWriteException(String message) {
		super(message);
	}

	public DictionaryWriteException(String message, Throwable cause) {
		super(message, cause);
	}

	public DictionaryWriteException(Throwable cause) {
		super(cause);
	}

}
