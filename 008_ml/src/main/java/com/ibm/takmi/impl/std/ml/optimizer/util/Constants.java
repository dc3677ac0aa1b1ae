package com.ibm.takmi.impl.std.ml.optimizer.util;

/**
 * Shared numeric constants for the optimizer.
 */
public interface Constants {
    /** value under which two positive double values are considered equal. */
    double TOL = 1E-7;
}
