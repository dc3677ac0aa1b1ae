/*
 * Declares the size, inner-product and scaled add-into operations a vector offers against a
 * DoubleVector, which itself extends this interface.
 */
package com.ibm.takmi.impl.std.ml.vector;

public interface Vector {

	public double innerProduct(DoubleVector vector);

	/**
	 * ベクトルとベクトルの内積を計算します。vector.get(i)とthis.get(i-offset)の内積を計算します。
	 */
	public double innerProduct(DoubleVector vector, int offset);

	public void addTo( DoubleVector data, int offset, double alpha);

	public void addTo(DoubleVector data, int offset, DoubleVector weight, double alpha);

	public int getSize();
}
