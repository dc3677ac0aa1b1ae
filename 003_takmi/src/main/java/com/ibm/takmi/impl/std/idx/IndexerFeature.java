/*
 * Declares an empty marker interface, with no methods, in the index package.
 */
package com.ibm.takmi.impl.std.idx;

public interface IndexerFeature{
}
