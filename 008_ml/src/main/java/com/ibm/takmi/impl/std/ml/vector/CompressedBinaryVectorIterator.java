package com.ibm.takmi.impl.std.ml.vector;

import java.util.NoSuchElementException;

/**
 * Walks a sorted index array. next always returns 1 because every stored entry of a binary vector
 * is 1.
 */
public class CompressedBinaryVectorIterator implements BinaryVectorIterator {
  
  private final int[] nonZeroIndexes;
  /**
   * getIndex reads nonZeroIndexes[position], so position must stay -1 until next is first called.
   */
  private int position; // the position for the latest element in iteration. If iteration
  // has not yet starts, it has -1.
  
  protected CompressedBinaryVectorIterator(int[] nonZeroIndexes) {
    // Shares the vector's array without copying, so the vector's sort method reorders what the
    // iterator sees.
    this.nonZeroIndexes = nonZeroIndexes;
    this.position = -1;
  }
  
  /**
   * Returns <tt>true</tt> if iteration has more elements.
   */
  public boolean hasNext(){
    return (position+1 < nonZeroIndexes.length);
  }
  
  /**
   * Moves the cursor to the next element.
   */
  public int next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    position++;
    return 1;
  }
  
  /**
   * Returns current index.
   */
  public int getIndex() {
    if (position < 0) {
      throw new IllegalStateException("the next method has not yet been called.");
    }
    return nonZeroIndexes[position];
  }
 
}
