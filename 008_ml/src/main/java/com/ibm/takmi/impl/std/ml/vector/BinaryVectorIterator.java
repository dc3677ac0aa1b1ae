package com.ibm.takmi.impl.std.ml.vector;

/**
 * Cursor over the nonzero entries of a binary vector. Call next before getIndex.
 */
public interface BinaryVectorIterator {
  /**
	 * Returns <tt>true</tt> if iteration has more elements.
	 */
  public boolean hasNext();

  /**
	 * Moves the cursor to the next element.
	 */
  public int next();

  /**
	 * Returns the index of the current element.
	 */
  public int getIndex();
}
