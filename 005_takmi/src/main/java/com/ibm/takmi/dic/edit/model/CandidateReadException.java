/*
 * Adds no state to DictionaryEditException; each of its four constructors forwards message and
 * cause unchanged, so only the type sets it apart.
 */
package com.ibm.takmi.dic.edit.model;

public class CandidateReadException extends DictionaryEditException {

	public CandidateReadException() {
		super();
	}

	public CandidateReadException(String message) {
		super(message);
	}

	public CandidateReadException(String message, Throwable cause) {
		super(message, cause);
	}

	public CandidateReadException(Throwable cause) {
		super(cause);
	}

}
