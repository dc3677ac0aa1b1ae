/*
 * Stores a fixed-length vector of doubles in one plain array and implements the DoubleVector
 * arithmetic on it. product, addition and absolute build a new DenseDoubleVector, while prod, add,
 * set and clear change this one in place. Operations taking another vector read it either by get
 * for each index or by walking its iterator, so a sparse argument contributes only the entries its
 * iterator yields. Size checks run only when the argument's class is exactly DenseDoubleVector.
 */
package com.ibm.takmi.impl.std.ml.vector;

import java.util.Arrays;

public class DenseDoubleVector implements Vector, DoubleVector {

	/**
	 * Backing array; its length fixes the vector's size for the object's whole life.
	 */
	private final double[] values;

	public DenseDoubleVector(int size) {
		this.values = new double[size];
	}

	/**
	 * Uses the caller's array directly, so later writes by either side are seen by the other.
	 */
	public DenseDoubleVector(double[] values) {
		this.values = values;
	}

	/**
	 * Allocates to the source's size first, since assign copies into the existing array and never
	 * resizes it.
	 */
	public DenseDoubleVector(DoubleVector vector) {
		values = new double[vector.getSize()];
		assign(vector);
	}

	public final void assign(DoubleVector vector) {
		// Dispatch is on the exact class, so subclasses of either type fall to the
		// UnsupportedOperationException branch.
		if (vector.getClass() == DenseDoubleVector.class) {
			DenseDoubleVector dVector = (DenseDoubleVector) vector;
			// Copies the source's full length: a longer source makes arraycopy throw, while a
			// shorter one leaves the tail of values unchanged.
			System.arraycopy(dVector.values, 0, values, 0, dVector.values.length);
		} else if (vector.getClass() == CompressedDoubleVector.class) {
			// only the entries the iterator visits are copied
			DoubleVectorIterator iterator = vector.iterator();
			while (iterator.hasNext()) {
				double value = iterator.next();
				set(iterator.getIndex(), value);
			}
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public final int getSize() {
		return values.length;
	}

	public final double get(int i) {
		return values[i];
	}

	public final void set(int i, double value) {
		values[i] = value;
	}

	public final DoubleVector product(double scalar) {
		double[] dest = new double[values.length];
		for (int i = 0; i < dest.length; ++i)
			dest[i] = scalar * values[i];
		return new DenseDoubleVector(dest);
	}

	public final void prod(double scalar) {
		for (int i = 0; i < values.length; ++i)
			values[i] *= scalar;
	}

	public final DoubleVector addition(DoubleVector vector) {
		// Only a dense argument is size-checked; any other vector is read through get for each
		// index of this one.
		if (vector.getClass() == DenseDoubleVector.class) {
			if (getSize() != vector.getSize())
				throw new IllegalArgumentException("this.getSize() != other.getSize()");
		}
		double[] dest = new double[getSize()];
		for (int i = 0; i < getSize(); ++i) {
			dest[i] = values[i] + vector.get(i);
		}
		return new DenseDoubleVector(dest);
	}

	public final DoubleVector addition(double scalar) {
		double[] dest = new double[getSize()];
		for (int i = 0; i < getSize(); ++i) {
			dest[i] = values[i] + scalar;
		}
		return new DenseDoubleVector(dest);
	}

	public final void add(DoubleVector vector) {
		if (vector.getClass() == DenseDoubleVector.class) {
			if (getSize() != vector.getSize())
				throw new IllegalArgumentException("this.getSize() != other.getSize()");
		}
		for (int i = 0; i < getSize(); i++) {
			values[i] += vector.get(i);
		}
	}

	public final void add(double scalar) {
		for (int i = 0; i < getSize(); ++i)
			values[i] += scalar;
	}

	public final void add(int pos, double scalar) {
		values[pos] += scalar;
	}

	/**
	 * Sums this[j] * v[j] over just the indices the argument's iterator visits.
	 */
	public final double innerProduct(DoubleVector vector) {
		if (vector.getClass() == DenseDoubleVector.class) {
			if (getSize() != vector.getSize())
				throw new IllegalArgumentException("this.getSize() != other.getSize()");
		}
		double ans = 0.;
		DoubleVectorIterator iterator = vector.iterator();
		while (iterator.hasNext()) {
			double value = iterator.next();
			ans += get(iterator.getIndex()) * value;
		}
		return ans;
	}

	/**
	 * Sums v[j] * this[j - offset] for j from offset upward. Example: this size 2, v size 5,
	 * offset 2 gives this[0]*v[2] + this[1]*v[3], and v[4] is skipped because 4 - 2 is not below
	 * 2.
	 */
	public final double innerProduct(DoubleVector vector, int offset) {
		if (vector.getClass() == DenseDoubleVector.class) {
			if (getSize() > (vector.getSize() - offset))
				throw new IllegalArgumentException("this.getSize() > other.getSize()-offset");
		}
		double ans = 0.;
		DoubleVectorIterator iterator = vector.iterator(offset);
		while (iterator.hasNext()) {
			double value = iterator.next();
			if (iterator.getIndex() - offset < getSize())
				ans += get(iterator.getIndex() - offset) * value;
		}
		return ans;
	}

	/**
	 * Adds this[i] * weight[i + offset] * alpha into data[i + offset] for each i below this size,
	 * so data and weight must both reach offset + size.
	 */
	public final void addTo(DoubleVector data, int offset, DoubleVector weight,
			double alpha) {
		for (int i = 0; i < getSize(); i++) {
			data.set(i + offset, data.get(i + offset) + this.get(i) * weight.get(i + offset) * alpha);
		}
	}

	/**
	 * Same as the weighted form with every weight one: data[i + offset] += this[i] * alpha.
	 */
	public final void addTo(DoubleVector data, int offset, double alpha) {
		for (int i = 0; i < getSize(); ++i) {
			data.set(i + offset, data.get(i + offset) + get(i) * alpha);
		}
	}

	public final DoubleVector absolute() {
		double[] dest = new double[this.getSize()];
		for (int i = 0; i < dest.length; i++) {
			dest[i] = Math.abs(this.get(i));
		}
		return new DenseDoubleVector(dest);
	}

	public final double summation() {
		double sum = 0.;
		for (int i = 0; i < this.getSize(); i++) {
			sum += get(i);
		}
		return sum;
	}

	public final void clear() {
		Arrays.fill(values, 0.);
	}

	/**
	 * Returns the backing array itself; writes into it change this vector.
	 */
	public double[] getValues() {
		return values;
	}

	/**
	 * Comma list in brackets with no spaces, e.g. {1.0, 2.5} gives [1.0,2.5].
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("[");
		for (int i = 0; i < values.length; ++i) {
			if (i != 0)
				s.append(",");
			s.append(values[i]);
		}
		s.append("]");
		return new String(s);
	}

	/**
	 * Double.compare tells -0.0 from 0.0, so negative zero and NaN entries both count as non-zero.
	 */
	public int getNonZeroSize() {
		int size = 0;
		for (int i = 0; i < values.length; ++i)
			if (Double.compare(values[i], 0.) != 0)
				++size;
		return size;
	}

	/**
	 * Visits every index, zeros included; set on the iterator writes into this vector's array.
	 */
	public DoubleVectorIterator iterator() {
		return new DenseDoubleVectorIterator(values);
	}

	public DoubleVectorIterator iterator(int offset) {
		return new DenseDoubleVectorIterator(values, offset);
	}
}
