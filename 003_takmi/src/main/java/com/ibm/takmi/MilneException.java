package com.ibm.takmi;

/**
 * This is a general purpose checked exception
 */

public class MilneException extends Exception{

	/**
	 * Mirrors InternalMilneException constructor for constructor, but the two types share no
	 * hierarchy and must be caught separately.
	 */
	public MilneException() {
		super();
	}

	public MilneException(String message) {
		super(message);
	}
	
	public MilneException(Throwable origin) {
		super(origin);
	}

	public MilneException(String message, Throwable origin) {
		super(message, origin);
	}
}
