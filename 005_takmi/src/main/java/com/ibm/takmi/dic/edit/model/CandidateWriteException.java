/*
 * Carries no state beyond DictionaryEditException; all four constructors hand message and cause
 * straight to the parent, so the type alone marks it.
 */
package com.ibm.takmi.dic.edit.model;

public class CandidateWriteException extends DictionaryEditException {

	public CandidateWriteException() {
		super();
	}

	public CandidateWriteException(String message) {
		super(message);
	}

	public CandidateWriteException(String message, Throwable cause) {
		super(message, cause);
	}

	public CandidateWriteException(Throwable cause) {
		super(cause);
	}

}
