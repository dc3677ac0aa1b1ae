/*
 * Stores a binary vector as the array of indexes whose value is 1; every other index counts as 0.
 * Both constructors sort the indexes, and the merge in the inner product with another such vector
 * depends on that order. Products with a DoubleVector and addTo read or update only the stored
 * positions, shifted by an optional offset.
 */
package com.ibm.takmi.impl.std.ml.vector;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class CompressedBinaryVector implements BinaryVector {
	
	private final int[] indexes;
  
  /**
   * Each element must be an Integer or the cast throws; duplicates are kept, so one index can be
   * counted twice.
   */
  public CompressedBinaryVector(Collection c) {
    indexes = new int[c.size()];
    int i = 0;
    for(Iterator iter = c.iterator(); iter.hasNext(); ) {
      indexes[i++] = ((Integer)iter.next()).intValue();
    }
    Arrays.sort(indexes);
  }
	
	public CompressedBinaryVector(int[] indexes) {
		this.indexes = new int[indexes.length];
		// Copies the caller's array, so sorting here and later sort() calls leave the caller's
		// array unchanged.
		System.arraycopy(indexes,0,this.indexes,0,indexes.length);
		Arrays.sort(this.indexes); 
	}
	
	/**
	 * 値が1の要素数を取得します。
	 * @return 値が1の要素数
	 */
	public int getSize() {
		return indexes.length;
	}
	
	/**
	 * iで指定されたindex数字を返します。
	 * @param i 要求するindex数字
	 * @return iで指定されたindex数字
	 */
	public int getIndex(int i) {
		return indexes[i];
	}
	
	public void sort(){
		Arrays.sort( indexes );	
	}

	/**
	 * このベクタΣ｟x_i * y_i｠を求めます。
	 * @param y 内積演算の対象のスパースベクタ
	 * @return 内積の値
	 */
	public double innerProduct(CompressedBinaryVector y) {
		int product = 0;
		// A two-pointer walk over both sorted arrays that advances the side with the smaller
		// index, e.g. {1,3,5} and {3,4,5} match at 3 and 5, giving 2.
		for (int x1 = 0, x2 = 0; x1 < getSize() && x2 < y.getSize();) {
			if (getIndex(x1) == y.getIndex(x2)) {
				product ++;
				x1 ++;
				x2 ++;
			} else if (getIndex(x1) > y.getIndex(x2)) {
				x2 ++;
			} else {
				x1 ++;
			}
		}
		return product;
	}

	/**
	 * このスパースバイナリベクタで選択される、ベクタyの値の和を求めます。
	 * @param y 内積計算の対象のベクタ
	 * @return 内積の値
	 */
	public double innerProduct(DoubleVector y) {
		double sum = 0;
		for(int i=0; i< getSize();i++) {
			sum += y.get(getIndex(i));
		}
		return sum;
	}

	/**
	 * このスパースバイナリベクタで選択される、ベクタyの値の和を求めます。
	 * @param y 内積計算の対象のベクタ
	 * @return 内積の値
	 */
	public double innerProduct(DoubleVector y, int offset) {
		double sum = 0;
		// Stops at the first shifted index that is not below y.getSize(); because the indexes are
		// sorted, all later ones would be out of range too.
		for(int i=0; i< getSize() && (getIndex(i) + offset < y.getSize());i++) {
			sum += y.get(getIndex(i) + offset);
		}
		return sum;
	}
	
	public void addTo(DoubleVector to, int offset, DoubleVector from, double coef) {
		for(int i=0; i< getSize();i++) {
			int p = getIndex(i) + offset;
			// Adds from[p]*coef to to[p], reading from at the same shifted position p.
			to.set(p,to.get(p) + (from.get(p) * coef));
		}
	}
	
	public void addTo(DoubleVector v, int offset, double coef) {
		for(int i = 0; i < getSize(); i++) {
			int p = getIndex(i) + offset;
			v.set(p,v.get(p) + coef);
		}
	}	

	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < indexes.length; i++) {
			if(i != 0) buf.append(" ");
			buf.append(indexes[i]).append(":1");
 		}
		return new String(buf);
	}
  
  public BinaryVectorIterator iterator() {
    return new CompressedBinaryVectorIterator(indexes);
  }
}
