/*
 * Pairs each number with a frequency; the constructor rejects arrays of differing length, so
 * getSize, taken from numbers, also bounds freqs.
 */
package com.ibm.takmi.impl.std.idx.result;

import com.ibm.takmi.idx.IndexReaderResult;

public class NumberFreqArray implements IndexReaderResult {

  private static final int[] EMPTY_INT_ARRAY = new int[0];
  private int[] numbers;
  private int[] freqs;

  public NumberFreqArray() {
    // Both fields share one static empty array, which cannot be changed because it has no
    // elements.
    numbers = EMPTY_INT_ARRAY;
    freqs = EMPTY_INT_ARRAY;
  }

  public NumberFreqArray(int[] numbers, int[] freqs) {
    if (numbers.length != freqs.length) {
      throw new IllegalArgumentException("length of array differs :numbers.length="
        + numbers.length + ",freqs.length=" + freqs.length);
    }
    this.numbers = numbers;
    this.freqs = freqs;
  }

  public int[] getNumbers() {
    return numbers;
  }

  public int[] getFreqs() {
    return freqs;
  }
  
  public int getSize() {
    return numbers.length;
  }

}
