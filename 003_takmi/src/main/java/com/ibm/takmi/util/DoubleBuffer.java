/*
 * Keeps a growable array of doubles in which count marks the used prefix of buffer and later slots
 * are spare capacity. When the slots run out, each append goes through expandCapacity, which grows
 * by a factor of 1.2 plus one or straight to the needed size, whichever is larger. The methods and
 * and or treat the contents as sets: they sort copies of both operands and return a new buffer,
 * leaving both inputs unchanged. Every public method except toString synchronizes on the instance.
 */
package com.ibm.takmi.util;

import java.util.Arrays;

//////////////////////////////////////////////////////////
// 実装方針
// サイズが動的に増加し、toDoubleArrayが使えるdoubleのバッファ。
//////////////////////////////////////////////////////////
public class DoubleBuffer {

	/** デフォルトのサイズ */
	private static final int DEFAULT_SIZE = 8;

	/** サイズが不足した時の拡張率 */
	private static final double RESIZE_RATE = 1.2;

	/** バッファ */
	private double[] buffer;

	/**
	 * バッファにセットされているサイズ。
	 * <P>
	 * バッファの次のインデックスへのポインタ
	 */
	private int count;

	/**
	 * コンストラクタ
	 */
	public DoubleBuffer() {
		this(DEFAULT_SIZE);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param capacity 配列のサイズ
	 */
	public DoubleBuffer(int capacity) {
		buffer = new double[capacity];
		count = 0;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param array 変数に追加したい配列
	 */
	public DoubleBuffer(double[] array) {
		double[] tmp = array; 
		if (tmp == null) {
			// 配列のサイズが 0 であるDoubleBufferを作成する。
			tmp = new double[0];
		}
		// バッファのサイズを (int)(RESIZE_RATE * tmp.length + 1.0)で確保する。
		buffer = new double[(int)(RESIZE_RATE * tmp.length + 1.0)];
		// For 10 values this allocates (int)(12 + 1) = 13 slots with count 10; null or empty input
		// gives one spare slot.
		System.arraycopy(tmp, 0, buffer, 0, tmp.length);
		count = tmp.length;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param buffer 内容をコピーするDoubleBuffer
	 */
	public DoubleBuffer(DoubleBuffer buffer) {
		if (buffer == null || buffer.getSize() == 0) {
			// 配列のサイズが 0 であるDoubleBufferを作成する。
			this.buffer = new double[0];
			count = 0;
		} else {
			// コピー元のバッファと同じサイズで配列を確保する。
			this.buffer = new double[buffer.buffer.length];
			// The whole backing array is copied, spare slots included, so the copy's capacity
			// equals the source's.
			count = buffer.count;
			System.arraycopy(buffer.buffer, 0, this.buffer, 0, buffer.buffer.length);
		}
	}

	/** 
	 * このDoubleBufferの最後に、指定されたdoubleの値を追加する。
	 * 
	 * @param doubleVal 追加する値 
	 * @return このDoubleBuffer
	 */ 
	public synchronized DoubleBuffer append(double doubleVal) {
		if (buffer.length == count) {
			// From a full capacity of 8 this grows to (int)(9.6 + 1) = 10.
			expandCapacity(buffer.length + 1);
		}
		buffer[count] = doubleVal;
		count++;
		return this;
	}

	/**
	 * このDoubleBufferの最後に、指定された配列の中の値を追加する。
	 * @param array 追加する値の集合 
	 * @return このDoubleBuffer
	 */
	public synchronized DoubleBuffer append(double[] array) {
		if (array == null) {
			// nullが設定されたら何もせず返す。
			return this;
		}
		// bufferを拡張し、配列の内容をコピーする。
		int length = array.length;
		int newCount = length + count;
		// Example: count 8 and capacity 10 plus 5 values needs 13, and growth gives (int)(12 + 1)
		// = 13 as well.
		if (newCount > buffer.length) {
			// 現在のバッファより大きくなるなら、バッファを拡張する。
			expandCapacity(newCount);
		}
		System.arraycopy(array, 0, buffer, count, length);
		count = newCount;
		return this;
	}

	/** 
	 * このDoubleBufferの最後に、指定された配列の中の指定された範囲の値追加する。
	 * 
	 * @param array 追加する値の集合 
	 * @param start 追加するひとつめの値
	 * @param len 追加する要素の数
	 * @return このDoubleBuffer
	 */
	public synchronized DoubleBuffer append(double[] array, int start, int len) {
		if (array == null) {
			// nullが設定されたら何もせず返す。
			return this;
		}
		// bufferを拡張し、配列の内容をコピーする。
		int newCount = len + count;
		if (newCount > buffer.length) {
			// 現在のバッファより大きくなるなら、バッファを拡張する。
			expandCapacity(newCount);
		}
		// start and len are not checked here; if they lie outside array, System.arraycopy throws
		// before count changes, though the capacity may already have grown.
		System.arraycopy(array, start, buffer, count, len);
		count = newCount;

		return this;
	}


	/** 
	 * このDoubleBufferの最後に、指定されたDoubleBufferの中の値を追加する。
	 * 
	 * @param buffer 追加する値の集合 
	 * @return このDoubleBuffer
	 */
	public synchronized DoubleBuffer append(DoubleBuffer buffer) {
		if (buffer == null) {
			return this;
		}
		return append(buffer.toDoubleArray());
	}

	/**
	 * 内容を拡張する。
	 * 
	 * @param minimumCapacity 最低限求める容量。
	 */
	private void expandCapacity(int minimumCapacity) {
		// Example: capacity 10 becomes 13; when minimumCapacity is larger, it is used as is. Only
		// the first count values are carried over.
		int newCapacity = (int)(buffer.length * RESIZE_RATE + 1.0);
		if (newCapacity < 0) {
			// オーバーフローして負になるなら、最大値にする。
			newCapacity = Integer.MAX_VALUE;
		} else if (minimumCapacity > newCapacity) {
			newCapacity = minimumCapacity;
		}
		double[] newBuff = new double[newCapacity];
		System.arraycopy(buffer, 0, newBuff, 0, count);
		buffer = newBuff;
	}

	public synchronized int getCapacity() {
		return buffer.length;
	}

	/**
	 * 現在の要素の数を取得する。
	 */
	public synchronized int getSize() {
		return count;
	}

	/**
	 * DoubleBufferの大きさを、このDoubleBufferに含まれる要素の数に合わせる。
	 * <P>
	 * このDoubleBufferにこの操作を使用してメモリを過剰に使用しないようにするために使用できる。
	 * 
	 */
	public synchronized void trimToSize() {
		buffer = toDoubleArray();
	}

	/**
	 * 内容をもつdouble型の配列を取得する。
	 */
	public synchronized double[] toDoubleArray() {
		double[] array = new double[count];
		System.arraycopy(buffer, 0, array, 0, count);
		return array;
	}

	/** 
	 * 指定された位置にあるdoubleの値を取得する。
	 * 
	 * @param i インデックス
	 * @return 指定された位置にある値
	 */ 
	public synchronized double doubleAt(int i) {
		// Bounds come from the backing array, not count, so an index in the spare capacity does
		// not throw.
		return buffer[i];
	}

	/**
	 * The int is widened to double; count is not changed, and the same bounds apply as in
	 * doubleAt.
	 */
	public synchronized void setIntAt(int i, int val) {
		buffer[i] = val;
	}

	/**
	 * 指定されたDoubleBufferとの積集合をとった、新しいDoubleBufferを返す。
	 * 
	 * @param buffer AND処理に使うDoubleBuffer
	 * @return 指定されたDoubleBufferとの積集合をとった、新しいDoubleBuffer
	 */
	public synchronized DoubleBuffer and(DoubleBuffer buffer) {
		if (buffer == null || buffer.getSize() == 0) {
			return new DoubleBuffer(0);
		}
		DoubleBuffer candidateBuff = buffer;
		DoubleBuffer scanedBuff = this;
		// 要素の多いほうを候補のバッファとする。
		if (count > buffer.count) {
			candidateBuff = this;
			scanedBuff = buffer;
		}
		// ソート済みの配列の作成。
		double[] candArray = new double[candidateBuff.count];
		System.arraycopy(candidateBuff.buffer, 0, candArray, 0, candArray.length);
		Arrays.sort(candArray);
		double[] checkArray = new double[scanedBuff.count];
		System.arraycopy(scanedBuff.buffer, 0, checkArray, 0, checkArray.length);
		Arrays.sort(checkArray);

		DoubleBuffer resultBuff = new DoubleBuffer();
		// 両方の配列に含まれる値のみを保持。
		int candIndex = 0;
		int checkIndex = 0;
		// Merge walk over two sorted arrays: {1,2,2,3} and {2,3,4} give {2,3}, each shared value
		// kept as many times as both arrays hold it, in ascending order.
		while ((candIndex < candArray.length) && (checkIndex < checkArray.length)) {
			if (candArray[candIndex] == checkArray[checkIndex]) {
				// 一致したので値を格納し、両方のインデックスを進める。
				resultBuff.append(candArray[candIndex++]);
				checkIndex++;
			} else if (candArray[candIndex] > checkArray[checkIndex]) {
				// 値が小さい方のインデックスを進める。
				checkIndex++;
			} else {
				// 値が小さい方のインデックスを進める。
				candIndex++;
			}
		}

		return resultBuff;
	}


	/**
	 * 指定されたDoubleBufferとの和集合をとった、新しいDoubleBufferを返す。
	 * 
	 * @param buffer OR処理に使うDoubleBuffer
	 * @return 指定されたDoubleBufferとの和集合をとった、新しいDoubleBuffer
	 */
	public synchronized DoubleBuffer or(DoubleBuffer buffer) {
		if (buffer == null || buffer.getSize() == 0) {
			// The copy keeps this buffer's order; it is not sorted.
			return new DoubleBuffer(this);
		}
		DoubleBuffer candidateBuff = buffer;
		DoubleBuffer scanedBuff = this;
		// 要素の多いほうを候補のバッファとする。
		if (count > buffer.count) {
			candidateBuff = this;
			scanedBuff = buffer;
		}
		// ソート済みの配列の作成。
		double[] candArray = new double[candidateBuff.count];
		System.arraycopy(candidateBuff.buffer, 0, candArray, 0, candArray.length);
		Arrays.sort(candArray);
		double[] checkArray = new double[scanedBuff.count];
		System.arraycopy(scanedBuff.buffer, 0, checkArray, 0, checkArray.length);
		Arrays.sort(checkArray);

		// The result starts with the whole sorted larger array, duplicates included, and values
		// missing from it are appended after, so the result may be unsorted: {1,3,5} or {2,3}
		// gives {1,3,5,2}.
		DoubleBuffer resultBuff = new DoubleBuffer(candArray);
		// 候補の配列に含まれない値のみを追加する。
		int index = 0;
		for (int i = 0; i < checkArray.length; i++) {
			// checkArray is ascending, so each search starts at the last position reached instead
			// of at zero.
			index = binarySearch(candArray, index, candArray.length - 1, checkArray[i]);
			if ((index < 0)) {
				// 見つからなかったので値を追加し、その位置から探索を続ける。
				resultBuff.append(checkArray[i]);
				// On a miss the decoded value is the last probed index, used as the next start.
				index = -index - 1;
			}
		}

		return resultBuff;
	}

	/**
	 * 指定された配列からdoubleの値を二分探索する。<br>
	 * ソートされた配列に対してのみ使用すること。
	 * 
	 * @param array 探索対象の配列
	 * @param startIndex 探索範囲の先頭のインデックス
	 * @param endIndex 探索範囲の末尾のインデックス
	 * @param key 探索する値
	 * @return 見つかった位置。見つからない場合は (-最後に調べた位置 - 1)
	 */
	private static int binarySearch(double[] array, int startIndex, int endIndex, double key) {
		// 1個
		if (startIndex == endIndex) {
			// A miss at index i is returned as -i - 1, so even index 0 gives a negative value.
			return (array[startIndex] == key ? startIndex : -startIndex - 1);
		}
		int centerIndex = (startIndex + endIndex) / 2;
		if (array[centerIndex] == key) {
			return centerIndex;
		} else if (array[centerIndex] < key) {
			return binarySearch(array, centerIndex + 1, endIndex, key);
		} else {
			// endIndex is inclusive, so centerIndex stays in range, and because centerIndex is
			// below endIndex whenever the range holds two or more, the range still shrinks.
			return binarySearch(array, startIndex, centerIndex, key);
		}
	}

	public synchronized void clear() {
		// Capacity drops to zero; the next append grows it to one slot.
		buffer = new double[0];
		count = 0;
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < this.count; i++) {
			buff.append("array[" + i + "]=[" + buffer[i] + "]\n");
		}
		return new String(buff);
	}

}
