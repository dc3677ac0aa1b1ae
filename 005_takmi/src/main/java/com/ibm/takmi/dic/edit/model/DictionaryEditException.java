/*
 * Root of the edit exceptions here: it extends InternalMilneException, and each constructor
 * forwards its arguments, so catching it also catches the four read and write subtypes.
 */
package com.ibm.takmi.dic.edit.model;

import com.ibm.takmi.InternalMilneException;

public class DictionaryEditException extends InternalMilneException {

	public DictionaryEditException() {
		super();
	}

	public DictionaryEditException(String message) {
		super(message);
	}

	public DictionaryEditException(String message, Throwable cause) {
		super(message, cause);
	}

	public DictionaryEditException(Throwable cause) {
		super(cause);
	}

}
