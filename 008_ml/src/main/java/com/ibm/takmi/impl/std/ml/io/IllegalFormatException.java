/*
 * Checked exception thrown when a data line's token count does not fit the label followed by index
 * and value pairs layout.
 */
package com.ibm.takmi.impl.std.ml.io;

/**
 * Format Error.
 */
public class IllegalFormatException extends Exception {
	public IllegalFormatException() {
		super();
	}
	
	public IllegalFormatException(String message) {
		super(message);
	}

	public IllegalFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public IllegalFormatException(Throwable cause) {
		super(cause);
	}
}
