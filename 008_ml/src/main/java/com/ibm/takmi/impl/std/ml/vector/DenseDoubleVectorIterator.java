/*
 * Walks a double array by index from a start position to its end, visiting every slot including
 * zeros. The cursor sits one before the start so that next advances and then reads, and getIndex,
 * getValue and set act on the slot next last returned, writing straight into the shared array.
 */
package com.ibm.takmi.impl.std.ml.vector;

import java.util.NoSuchElementException;

public class DenseDoubleVectorIterator implements DoubleVectorIterator {

	private final double[] values;

	private int i;

	protected DenseDoubleVectorIterator(double[] values) {
		this.values = values;
		this.i = -1;
	}

	protected DenseDoubleVectorIterator(double[] values, int offset) {
		this.values = values;
		this.i = offset - 1;
	}

	public boolean hasNext() {
		return i + 1 < values.length;
	}

	public double next() {
		if (!hasNext())
			throw new NoSuchElementException();
		this.i++;
		return values[i];
	}

	public int getIndex() {
		if (i < 0)
			throw new IllegalStateException("the next method has not yet been called.");
		return i;
	}

	public double getValue() {
		if (i < 0)
			throw new IllegalStateException("the next method has not yet been called.");
		return values[i];
	}

	public void set(double value) {
		if (i < 0)
			throw new IllegalStateException("the next method has not yet been called.");
		values[i] = value;
	}

}
