package com.ibm.takmi.impl.std.ml.optimizer.util;

import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

/**
 * Regularizer is used to influence the calculation of optimization during a
 * function optimization.
 */
public interface Regularizer {
    /**
     * Calculate the regularization term and add it to gradient g.
     * 
     * @param x
     *            point at which the regularization is evaluated
     * @param g
     *            gradient to be regularized
     */
    void regularizeDerivative(DoubleVector x, DoubleVector g);


    /**
     * Getter for the regularization term.
     */
    double getRegularizationValue(DoubleVector x);


    /**
     * 
     * @return true if regularization is possible with the current state of the
     *         regularizer.
     */
    boolean isValid();
}
