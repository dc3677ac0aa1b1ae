package com.ibm.takmi.impl.std.ml.optimizer.util;

/**
 * Regularizer based on a prior distribution whose scale is sigma.
 */
public interface PriorDistributionRegularizer extends Regularizer {
    /**
     * 
     * @param sigma
     *            parameter must be positive, zero means that no regularization
     *            is done
     */
    void setSigma(final double sigma);


    /**
     * parameter of the prior distribution.
     */
    double getSigma();
}
