package com.ibm.takmi.impl.std.ml.maxent;

import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

/**
 * Weights are one flat vector with one block of x-index-size entries per label.
 */
public interface Model {
	/**
	 * Returns w
	 * @return w
	 */
	DoubleVector getW();
	
	/**
	 * Returns x index size
	 * 
	 * @return x index size
	 */
	int getXIndexSize();
	
	/**
	 * Returns y index size
	 * 
	 * @return y index size
	 */
	int getYIndexSize();
	
	/**
	 * Returns offset for x vector
	 * @param y index for y
	 * @return offset
	 */
	int offset(final int y);
}
