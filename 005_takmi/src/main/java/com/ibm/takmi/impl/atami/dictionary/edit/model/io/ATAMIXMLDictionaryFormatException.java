/*
 * Signals that an ATAMI XML dictionary breaks the expected format; because it is a
 * DictionaryReadException, code that catches read failures also catches it.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model.io;

import com.ibm.takmi.dic.edit.model.DictionaryReadException;

public class ATAMIXMLDictionaryFormatException extends DictionaryReadException {

	public ATAMIXMLDictionaryFormatException() {
		super();
	}

	public ATAMIXMLDictionaryFormatException(String s) {
		super(s);
	}

	public ATAMIXMLDictionaryFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public ATAMIXMLDictionaryFormatException(Throwable cause) {
		super(cause);
	}
}
