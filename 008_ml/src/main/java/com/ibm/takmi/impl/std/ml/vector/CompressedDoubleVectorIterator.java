/*
 * Walks the parallel index and value arrays of a CompressedDoubleVector by position. next()
 * advances and returns the value, after which getIndex, getValue and set refer to that entry. The
 * arrays are shared with the vector, so set writes through to it.
 */
package com.ibm.takmi.impl.std.ml.vector;

import java.util.Arrays;
import java.util.NoSuchElementException;

public class CompressedDoubleVectorIterator implements DoubleVectorIterator {
	
	
	private final double[] values;
	private final int[] nonZeroIndexes;

	private int position;
	/* position for the latest element in iteration. If iteration
	   has not yet starts, it has -1.*/
	
	
	protected CompressedDoubleVectorIterator( 
		int[] nonZerosIndex, double[] values 
	) {
		this.values = values;
		nonZeroIndexes = nonZerosIndex;
		position = -1;
	}

	protected CompressedDoubleVectorIterator( 
		int[] nonZerosIndex, double[] values, int start
	) {
		
		this.values = values;
		nonZeroIndexes = nonZerosIndex;
		// binarySearch gives start's position, or minus the insertion point minus one, so position
		// becomes the first entry with index at or above start, then one less so that next() lands
		// on it. Example: indexes {2,5,9} and start 6 give -3, then 2, then 1, and next() yields
		// index 9.
		position = Arrays.binarySearch(nonZeroIndexes, start);
		if(position < 0) position = -position - 1;
		position--;

		
	}
	
	public boolean hasNext() {
		return 
			position + 1 < values.length;
	}
	
	public double next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		++position;
		return values[position];

	}

	/**
	 * Returns current index.
	 */
	public int getIndex() {
		if (position < 0) {
			throw new IllegalStateException("the next method has not yet been called.");
		}
		return nonZeroIndexes[position];
	}

	public double getValue() {
		
		if (position < 0) {
			throw new IllegalStateException("the next method has not yet been called.");
		}
		return values[position];
		
	}

	public void set(double value) {
		
		if (position < 0) {
			throw new IllegalStateException("the next method has not yet been called.");
		}
		values[position] = value;
		
	}

}
