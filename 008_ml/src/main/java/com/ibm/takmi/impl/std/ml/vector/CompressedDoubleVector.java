/*
 * Holds a sparse vector of doubles as parallel arrays of ascending indexes and their values; any
 * index not stored reads as zeroValue. Lookups, set and add use binary search, so the indexes must
 * be sorted, and set or add on an absent index throws instead of growing the vector. Inner
 * products merge the two index lists with iterators when y is exactly this class, and otherwise
 * look up each stored index in y. Several whole-vector operations only throw
 * UnsupportedOperationException.
 */
package com.ibm.takmi.impl.std.ml.vector;

import java.util.Arrays;

public class CompressedDoubleVector implements DoubleVector {

	/**
	 * Must be ascending for the binary searches in get, set and add; the array-taking constructors
	 * keep the caller's array without sorting or copying it.
	 */
	private final int[] nonZeroIndexes;
	private final double[] values;

	/**
	 * nonZeroIndexesに含まれないインデックスの要素値。
	 */
	private final double zeroValue;

	/**
	 * このスパースダブルベクタの値を定数(デフォルトで０)にできるようにします。
	 * @param indexSize zeroValueを値に持たない要素数
	 */
	public CompressedDoubleVector( int indexSize ) {

		this(indexSize, 0);

	}


	/**
	 * このスパースダブルベクタの値を定数(デフォルトで０)にできるようにします。
	 * @param indexSize zeroValueを値に持たない要素数
	 * @param zeroValue nonZeroIndexesに含まれないインデックスの要素値
	 */
	public CompressedDoubleVector(int indexSize, double zeroValue) {

		this.nonZeroIndexes = new int[indexSize];
		this.values = new double[indexSize];
		this.zeroValue = zeroValue;

	}
	
	/**
	 * 指定されたインデックスを持ち、値が0で初期化されたスパースダブルベクタを構築します。
	 * @param indexes  スパースベクタの要素
	 */
	public CompressedDoubleVector(int[] indexes) {
		// The array is shared, not copied, and is not sorted here, so the caller must pass
		// ascending indexes.
		this.nonZeroIndexes = indexes;
		this.values = new double[indexes.length];
		
		this.zeroValue = 0;

	}

	public CompressedDoubleVector(int[] indexes, double[] values) {
		this.nonZeroIndexes = indexes;
		this.values = values;
		
		this.zeroValue = 0;

	}
	
	
	/**
	 * このベクタ値をベクタtoに加算して代入します。インデックス番号はoffset数だけシフトされます。
	 * @param to このベクタを加える対象のベクタ
	 * @param offset ベクタへの加算時にインデックスをオフセットさせる量。
	 * @param coef このベクタの値にかける定数値
	 */
	public void addTo( DoubleVector to, int offset, double coef ) {
		
		for(int i=0; i< nonZeroIndexes.length; i++) {
			// Each stored value times coef goes to its shifted index, e.g. index 3 with value 2.0,
			// offset 10 and coef 0.5 adds 1.0 at index 13.
			to.add( nonZeroIndexes[ i ]+offset, coef * values[ i ] );
		}	

	}

	/**
	 * このベクタ値とベクタyの値をベクタtoに加算して代入します。インデックス番号はoffset数だけシフトされます。
	 * @param to
	 * @param offset ベクタtoへの加算時にインデックスをオフセットさせる量。
	 * @param y 加算に使用するベクタ
	 * @param coef このベクタの値にかける定数値
	 */	
	public void addTo( DoubleVector to, int offset, DoubleVector y, double coef ) {
	
		for(int i=0; i< nonZeroIndexes.length; i++) {
			final int index = nonZeroIndexes[ i ]+offset;
			// y is read at the shifted index as well, so y must use the same shifted positions as
			// to.
			to.add( index, values[ i ] * y.get( index ) * coef );
		}

	}

	/**
	 * ベクタの次元数を取得します。
	 * @return ベクタの次元数
	 */
	public int getSize() {
		// The largest stored index plus one, e.g. indexes {2,7} give 8; trailing zeroValue
		// positions are not counted, and an empty vector has size 0.
		return nonZeroIndexes.length == 0 ? 0 : nonZeroIndexes[nonZeroIndexes.length-1] + 1;
	}

	/**
	 * このベクタΣ｟x_i * y_i｠を求めます。yはこのベクタのインデックスに対してoffset数だけオフセットした値をとるものとします。
	 * @param y 内積演算の対象のベクタ
	 * @param offset このベクタのインデックスにオフセットさせる量。
	 * @return 内積の値
	 */
	public double innerProduct(DoubleVector y, int offset) {

		double product = 0;
		final Class yClass = CompressedDoubleVector.class;


		// The merge path runs only for an exact CompressedDoubleVector; subclasses and other types
		// use the lookup loop below.
		if ( y.getClass() == yClass ) {

			// y starts at its first stored index not below offset, since the shifted local
			// indexes, when the stored ones are non-negative, are never below it.
			DoubleVectorIterator iter = y.iterator( offset );
			

			if( nonZeroIndexes.length < 1 || !iter.hasNext() ) return product;

			int x1 = 0;			
			iter.next(); // 最初の要素へ移動します。

			// Two-pointer merge over both ascending lists: a match adds to the product and
			// advances both sides, otherwise the side with the smaller index advances. Trace with
			// local {1,4}, offset 0 and y {1,2,4}: 1 matches; 4 > 2 moves y; 4 matches; y is then
			// exhausted and the loop breaks.
			while( x1 < nonZeroIndexes.length ) {

				final int localIndex = nonZeroIndexes[ x1 ]+offset;
				final int yIndex = iter.getIndex();
				
				if ( localIndex == yIndex ) {
					product += values[ x1 ] * iter.getValue();
				}

				// yの要素が尽きたら終了します。
				if( !iter.hasNext() && localIndex >= yIndex ) break;

				if ( localIndex < yIndex ) { // 飛びすぎた時（ローカルがyに及ばない時）
					++x1;
				}
				else if ( localIndex > yIndex ) { // ローカルがgapを埋める時
					iter.next();
				}
				else { // 同じ土俵上 飛び過ぎる場合もある
					++x1;
					iter.next();

				}

			}
		}
		else {
			// Fallback: y.get is read at each shifted stored index, so y's values at other indexes
			// never contribute.
			for ( int x = 0; x < nonZeroIndexes.length; x++ ) {
				product += y.get( nonZeroIndexes[ x ]+offset ) * values[ x ];
			}
		}

		return product;

	}

	/**
	 * このベクタΣ｟x_i * y_i｠を求めます。
	 * @param y 内積演算の対象のベクタ
	 * @return 内積の値
	 */
	public double innerProduct(DoubleVector y) {

		double product = 0;
		final Class yClass = CompressedDoubleVector.class;


		// The same merge as the offset version, with no shift and y starting at its first entry.
		if ( y.getClass() == yClass ) {

			DoubleVectorIterator iter = y.iterator();


			if( nonZeroIndexes.length < 1 || !iter.hasNext() ) return product;

			int x1 = 0;


			iter.next(); // 最初の要素へ移動します。

			while( x1 < nonZeroIndexes.length ) {

				final int localIndex = nonZeroIndexes[ x1 ];
				final int yIndex = iter.getIndex();

				if ( localIndex == yIndex ) {
					product += values[ x1 ] * iter.getValue();
				}

				// yの要素が尽きたら終了します。
				if( !iter.hasNext() && localIndex >= yIndex ) break;

				if ( localIndex < yIndex ) { // 飛びすぎた時（ローカルがyに及ばない時）
					++x1;
				}
				else if ( localIndex > yIndex ) { // ローカルがgapを埋める時
					iter.next();
				}
				else { // 同じ土俵上
					++x1;
					iter.next();
				}

			}
		}
		else {

			for ( int x = 0; x < nonZeroIndexes.length; x++ ) {
				product += y.get( nonZeroIndexes[ x ] ) * values[ x ];
			}
		}

		return product;

	}

	/**
	 * The result shares this vector's index array, and only the values array is new; its zeroValue
	 * is 0 whatever this vector's is.
	 */
	public DoubleVector absolute() {

		final double[] absValues = new double[ values.length ];

		for( int x=0; x<values.length; ++x ) {

			absValues[ x ] = Math.abs( values[ x ] );
			
		}

		return (DoubleVector)
			new CompressedDoubleVector(
			nonZeroIndexes, absValues
		 );

	}

	public void add(DoubleVector y) {

		// Adds y's stored entries into the matching local entries. x is not reset between y
		// entries, so y's indexes must ascend as these do. A y index with no local entry throws
		// UnsupportedOperationException, possibly after earlier entries were already added; e.g.
		// local {1,3} and y {3} scan past 1 and add at 3.
		final DoubleVectorIterator iter = y.iterator();

		int x = 0;

		while( iter.hasNext() ) {

			final double yValue = iter.next();
			final double yIndex = iter.getIndex();

			for(
				;
				x < nonZeroIndexes.length;
				x++
			) {
				if( nonZeroIndexes[ x ] > yIndex ) // nonZeroIndexesは昇順だから
					throw new UnsupportedOperationException(
					"Illegal assignment at " + yIndex +
					"-th element in this vector." );
				if( nonZeroIndexes[ x ] == yIndex ) {
					values[ x ] += yValue;
					break;
				}
			}

			if( x >= nonZeroIndexes.length )
				throw new UnsupportedOperationException(
				"Illegal assignment at " + yIndex +
				"-th element in this vector." );

			
		}

	}

	public void add(double y) {

		throw new UnsupportedOperationException(
			"Unsupported: Assignment to all the elements." );

	}

	public void add(int i, double value) {

		// binarySearch returns a negative value for an index that is not stored, so only existing
		// entries can change.
		int index = Arrays.binarySearch(nonZeroIndexes, i);
		if (index < 0) {
			throw new UnsupportedOperationException("i is not in nonZeroIndexes");
		}
		values[index] += value;
		
	}

	public DoubleVector addition(DoubleVector y) {

		throw new UnsupportedOperationException();
		
	}

	public DoubleVector addition(double y) {

		throw new UnsupportedOperationException();
		
	}

	public void assign(DoubleVector y) {

		throw new UnsupportedOperationException();
		
	}

	public void clear() {

		throw new UnsupportedOperationException();
		
	}

	/**
	 * インデックスに対しての値を得る。
	 * @param index インデックス
	 * @return 値
	 */
	public double get( int index ) {

		if ( nonZeroIndexes.length < 1 ) return zeroValue;
		int pos = Arrays.binarySearch(nonZeroIndexes, index);
		// A missing index falls back to zeroValue instead of a stored value.
		if (pos < 0) return zeroValue; else return values[pos];

	}

	public void prod(double y) {

		throw new UnsupportedOperationException();
		
	}

	public DoubleVector product(double y) {

		throw new UnsupportedOperationException();
		
	}

	public void set(int i, double value) {
		int index = Arrays.binarySearch(nonZeroIndexes, i);
		if (index < 0) {
			throw new UnsupportedOperationException("i is not in nonZeroIndexes");
		}
		values[index] = value;
	}

	/**
	 * Only stored values are summed; zeroValue positions add nothing.
	 */
	public double summation() {

		double sum = 0;
		for(int i = 0; i < values.length; i++)
			sum += values[i];

		return sum;
		
	}

	public int getNonZeroSize() {

		return nonZeroIndexes.length;
	}

	public DoubleVectorIterator iterator() {
		// The iterator shares this vector's arrays, so its set() writes into this vector.
		return new CompressedDoubleVectorIterator(nonZeroIndexes,values);
	}
	
	public DoubleVectorIterator iterator( int start ) {
		// start is an index value, not a position: iteration begins at the first stored index at
		// or above start.
		return new CompressedDoubleVectorIterator(nonZeroIndexes,values,start);
	}	
	
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < nonZeroIndexes.length; i++) {
			if(i != 0) buf.append(" ");
			buf.append(nonZeroIndexes[i]).append(":").append(values[i]);
		}
		return new String(buf);
	}

}
