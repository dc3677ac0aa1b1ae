/*
 * Pairs each number with the list of document IDs that hold it; the constructor requires both
 * arrays to have the same length, and getSize reports that shared length.
 */
package com.ibm.takmi.impl.std.idx.result;

import com.ibm.takmi.idx.IndexReaderResult;

public class NumberDocSetArray implements IndexReaderResult {

  private static final int[] EMPTY_INT_ARRAY = new int[0];
  private int[] numbers;
  private int[][] docIdLists;

  public NumberDocSetArray() {
    numbers = EMPTY_INT_ARRAY;
    docIdLists = new int[0][0];
  }

  public NumberDocSetArray(int[] numbers, int[][] docIdLists) {
    // Three numbers with two lists throws IllegalArgumentException, so any index below getSize is
    // valid in both arrays.
    if (numbers.length != docIdLists.length) {
      throw new IllegalArgumentException("length of array differs :numbers.length="
        + numbers.length + ",docIdLists.length=" + docIdLists.length);
    }
    this.numbers = numbers;
    this.docIdLists = docIdLists;
  }

  public int[] getNumbers() {
    return numbers;
  }

  public int[][] getDocs() {
    return docIdLists;
  }
  
  public int getSize() {
    return numbers.length;
  }
}
