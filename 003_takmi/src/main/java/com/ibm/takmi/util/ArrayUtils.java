package com.ibm.takmi.util;

public class ArrayUtils {

	public ArrayUtils(){
	}

	/**
	 *　intの配列であって、ある範囲内の配列の要素を二分探索した結果を返す。
	 * 要素が見つかったときその番号を返し、見つからないときには-(k+1)を返す。
	 * ただし番号kはその要素が入るべき位置のことをいう。
	 * 同じ値の要素が複数ある場合は、先頭の番号を返す。
	 *
	 * @param array 検索される配列
	 * @param key 検索する値
	 * @param iLower 検索対象の配列の開始番号
	 * @param iHigher 検索対象の配列の終了番号
	 * @return 要素が見つかったときその番号を返し、見つからないときには-(k+1)を返す
	 */
	public static final int binarySearchFirst( int[] array, int key, int iLower, int iHigher)
	{
		// The bounds are clamped to the array, so out-of-range limits search the overlapping part
		// only. iHigher is exclusive.
		int iFirst = (iLower < 0) ? 0 : iLower;
		int iLast = (iHigher > array.length) ? array.length : iHigher;
		int nIndexLow = iFirst - 1;
		int nIndexHigh = iLast;
		
		// Loop invariant: array[low] < key <= array[high], with -1 and iLast acting as sentinels.
		// The loop stops when the two are adjacent, so high is the first position not below the
		// key.
		while ( (nIndexLow + 1) != nIndexHigh){
			int nIndex = (nIndexLow + nIndexHigh) >>> 1;
			int nValue = array[nIndex];
			int nSubValue    = nValue - key;
			if ( nSubValue < 0)
				nIndexLow = nIndex;
			else{
				nIndexHigh = nIndex;
			}
		}
		// high can equal iLast when every element is below the key, so it is bounds-checked before
		// reading.
		if ((nIndexHigh < iLast) && (array[nIndexHigh] == key))
			return nIndexHigh;

		return (-nIndexHigh - 1);
	}

	/**
	 *　intの配列に対して、二分探索を行う。
	 * @param array 検索される配列
	 * @param key 検索する値
	 * @return その要素が入るべき最後の番号
	 */
	public static final int binarySearchLast( int[] array, int key)
	{
		// The array must be sorted ascending.
		int nIndexLow = -1;
		int nIndexHigh = array.length;
		while ( (nIndexLow + 1) != nIndexHigh){
			int nIndex = (nIndexLow + nIndexHigh) >>> 1;
			int nValue = array[nIndex];
			int nSubValue    = nValue - key;
			// Equal values move low forward, so low ends on the last element that is <= key.
			if ( nSubValue <= 0)
				nIndexLow = nIndex;
			else
				nIndexHigh = nIndex;
		}
		// low is the last element not above the key. It is returned only if it equals the key;
		// otherwise -(insertion point+1) is returned, where the insertion point is low+1.
		if ((nIndexLow >= 0) && (array[nIndexLow] == key))
			return nIndexLow;
		nIndexLow++;
		
		return (-nIndexLow - 1);
	}

	/**
	 * intの配列に対して、二分探索を行う。
	 * @param array 検索される配列
	 * @param key 検索する値
	 * @return 要素が見つかったときその先頭の番号、見つからないときには-(入るべき位置+1)
	 */
	public static final int binarySearchFirst( int[] array, int key)
	{
		// This is the whole-array form of binarySearchFirst. The array must be sorted ascending.
		int nIndexLow = -1;
		int nIndexHigh = array.length;
		while ( (nIndexLow + 1) != nIndexHigh){
			int nIndex = (nIndexLow + nIndexHigh) >>> 1;
			int nValue = array[nIndex];
			int nSubValue    = nValue - key;
			if ( nSubValue < 0)
				nIndexLow = nIndex;
			else
				nIndexHigh = nIndex;
		}
		if ((nIndexHigh < array.length) && (array[nIndexHigh] == key))
			return nIndexHigh;

		return (-nIndexHigh - 1);
	}
}

// end of file
