/*
 * Declares a vector of doubles addressed by index from zero, with element access, whole-vector
 * copy, scalar and vector arithmetic, inner products, scaled accumulation into another vector at
 * an offset, and iteration. product, addition and absolute return a vector, while prod, add, set,
 * assign and clear return nothing.
 */
package com.ibm.takmi.impl.std.ml.vector;

public interface DoubleVector extends Vector {


	public void assign(DoubleVector vector);

	public int getSize();

	public double get(int index);

	public void set(int index, double value);

	public DoubleVector product(double alpha);

	public void prod(double alpha);

	public DoubleVector addition(DoubleVector vector);

	public DoubleVector addition(double alpha);

	public void add(DoubleVector vector);

	public void add(double alpha);

	public void add(int pos, double alpha);

	public double innerProduct(DoubleVector vector);

	public double innerProduct(DoubleVector vector,int offset);

	public void addTo(DoubleVector data, int offset, DoubleVector weight, double alpha);

	public void addTo(DoubleVector data, int offset, double alpha);

	public DoubleVector absolute();

	public double summation();

	public void clear();

	public int getNonZeroSize();

	public DoubleVectorIterator iterator();

	public DoubleVectorIterator iterator(int offset);
}
