package com.ibm.takmi.impl.std.ml.maxent;

import com.ibm.takmi.impl.std.ml.vector.DenseDoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

/**
 * MaximumEntorpy Model
 *
 */
public class ModelImpl implements Model {
	private final int xIndexSize;
	private final int yIndexSize;
	private final DenseDoubleVector w;
	
	private double objectiveValue = 0.0;

	/**
	 * Creates model
	 * @param xIndexSize x indexsize
	 * @param yIndexSize y indexsize
	 */
	public ModelImpl(final int xIndexSize, final int yIndexSize) {
		this.xIndexSize = xIndexSize;
		this.yIndexSize = yIndexSize;
		// The weight vector holds one block of xIndexSize entries per label.
		this.w = new DenseDoubleVector(getWSize(xIndexSize, yIndexSize));
	}
	
	/**
	 * Returns w
	 * @return w
	 */
	public DoubleVector getW() {
		return w;
	}
	
	/**
	 * Returns x index size
	 * 
	 * @return x index size
	 */
	public int getXIndexSize() {
		return xIndexSize;
	}
	
	/**
	 * Returns y index size
	 * 
	 * @return y index size
	 */
	public int getYIndexSize() {
		return yIndexSize;
	}
	
	/**
	 * Returns offset for x vector
	 * 
	 * @param y index for y
	 * @return offset
	 */
	public int offset(final int y) {
		// With xIndexSize 534, label 2 starts at 1068.
		return xIndexSize * y;
	}
	
	/**
	 * Returns w size for specified x and y index. 
	 * 
	 * @param xIndexSize x index size
	 * @param yIndexSize y index size
	 * @return w size. 
	 */
	public static int getWSize(final int xIndexSize, final int yIndexSize) {
		// Example: 534 features and 4 labels give 2136 weights.
		return xIndexSize * yIndexSize;
	}

	/**
	 * Returns objective value
	 * @return objective value
	 */
	public double getObjectiveValue() {
		return objectiveValue;
	}
	
	/**
	 * Sets objective value
	 * @param objectiveValue objective value
	 */
	public void setObjectiveValue(final double objectiveValue) {
		this.objectiveValue = objectiveValue;
	}
}
