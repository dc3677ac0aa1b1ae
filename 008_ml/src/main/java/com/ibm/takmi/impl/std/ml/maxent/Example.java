package com.ibm.takmi.impl.std.ml.maxent;

import com.ibm.takmi.impl.std.ml.vector.Vector;

/**
 * Example
 *
 */
public class Example {
	/**
	 * Feature vector and its integer label.
	 */
	final private Vector x;
	final private int y;
	
	/**
	 * Constructor
	 * @param x x
	 * @param y y
	 */
	public Example(final Vector x, final int y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * dump
	 * @return dump
	 */
	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append(y);
		buf.append(" ");
		// Relies on the vector's own toString for the feature part.
		buf.append(x);
		return new String(buf);
	}

	/**
	 * Returns x
	 * @return x
	 */
	public Vector getX() {
		return x;
	}
	
	/**
	 * Returns y
	 * @return y
	 */
	public int getY() {
		return y;
	}
}
