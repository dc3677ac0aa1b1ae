package com.ibm.takmi.impl.std.ml.optimizer.util;

import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

/**
 * Interface for objective functions that can be optimized.
 */
public interface ObjectiveFunction {
    /**
     * computes f(x).
     * 
     * @param x
     *            point to be evaluated
     */
    double f(DoubleVector x);


    /**
     * computes f(x) and its gradient.
     * 
     * @param x
     *            the point to be evaluated
     * @param g
     *            the gradient
     * @return f(x)
     */
    double fdf(DoubleVector x, DoubleVector g);
}
