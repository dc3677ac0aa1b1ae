/*
 * A checked exception whose four constructors pass any message and cause unchanged to Exception.
 */
package com.ibm.takmi;

/**
 * This is a general purpose checked exception. 
 */
public class InternalMilneException extends Exception {

	public InternalMilneException() {
		super();
	}
	
	/**
	 * Per Exception, the message defaults to the cause's toString, or null when origin is null.
	 */
	public InternalMilneException(Throwable origin) {
		super(origin);
	}
	
	public InternalMilneException(String message) {
		super(message);
	}
	
	public InternalMilneException (String message, Throwable origin) {
		super(message, origin);
	}

}
