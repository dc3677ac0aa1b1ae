/*
 * Declares a cursor over a vector's entries that reports each entry's index and can overwrite it.
 */
package com.ibm.takmi.impl.std.ml.vector;

public interface DoubleVectorIterator {

	public boolean hasNext();

	public double next();

	public int getIndex();

	public double getValue();

	public void set(double value);

}
