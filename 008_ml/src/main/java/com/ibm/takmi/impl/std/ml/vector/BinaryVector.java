/*
 * A Vector that can also be walked with a BinaryVectorIterator.
 */
package com.ibm.takmi.impl.std.ml.vector;

public interface BinaryVector extends Vector {
  public BinaryVectorIterator iterator();
}
