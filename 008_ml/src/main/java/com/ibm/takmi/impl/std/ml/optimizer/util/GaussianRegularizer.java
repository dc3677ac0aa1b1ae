package com.ibm.takmi.impl.std.ml.optimizer.util;

import com.ibm.takmi.impl.std.ml.vector.CompressedDoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVectorIterator;

/**
 * Special case of epsilon ES-exponential distribution.
 */
public class GaussianRegularizer implements PriorDistributionRegularizer {
    private double balanceParam;
    private double sigma;
    private final DoubleVector skewness;
    private static final double EPS = 1E-10;
    private DoubleVector average;


    /**
     * constructs a new regularizer with gaussian prior. This is equivivalent to
     * creating GaussianRegularizer#GaussianRegularizer(sigma, null, null).
     * 
     * @param sigma
     *            sigma parameter of the regularization term
     */
    public GaussianRegularizer(final double sigma) {
        this(sigma, null, null);
    }


    /**
     * constructs a new regularizer with gaussian prior.
     * 
     * @param sigma
     *            sigma parameter of the regularization term
     * @param average
     *            average vector of the gaussian distribution or null. If null
     *            the average will be set to zero.
     * @param skewness
     *            skewness parameter of the regularization term or null. If null
     *            the skewness will be set to 0.
     */
    public GaussianRegularizer(final double sigma,
            final DoubleVector average, final DoubleVector skewness) {
        setSigma(sigma);

        if (skewness != null) {
            final DoubleVectorIterator it = skewness.iterator();
            while (it.hasNext()) {
                final double actualSkewness = it.next();
                // Unlike ESEPRegularizer, the limits plus and minus 1 are accepted but moved
                // inward by EPS, so the denominators cannot become zero.
                if (actualSkewness < -1 || actualSkewness > 1) {
                    throw new IllegalArgumentException(
                            "Legal domain of skewness parameter is "
                                    + "-1 < skewness < 1, but "
                                    + actualSkewness + " at skewness["
                                    + it.getIndex() + "]");
                } else if (actualSkewness == 1.0) {
                    // prevents calculating the power of 0 (compressed vector)
                    // and division by zero (normal vector)
                    it.set(actualSkewness - GaussianRegularizer.EPS);
                } else if (actualSkewness == -1.0) {
                    it.set(actualSkewness + GaussianRegularizer.EPS);
                }
            }
            this.skewness = skewness;
        } else {
            this.skewness = new CompressedDoubleVector(new int[0],
                    new double[0]);
        }
        if (average != null) {
            this.average = average;
        } else {
            this.average = new CompressedDoubleVector(0);
        }

    }


    /**
     * adds the derivative of the regularization term at x to g.
     */
    public void regularizeDerivative(final DoubleVector x, final DoubleVector g) {
        double actualSkewness;
        double actualAverage;

        final DoubleVectorIterator it = x.iterator();
        while (it.hasNext()) {
            double actualX = it.next();
            int actualI = it.getIndex();
            actualSkewness = skewness.get(actualI);
            double actualG = g.get(actualI);
            actualAverage = average.get(actualI);

            // Below the average the width uses (1 + skewness), and at or above it the width uses
            // (1 - skewness). This matches getRegularizationValue.
            if ((actualX - actualAverage) < 0) {
                g.add(actualI, (actualX - actualAverage)
                        / (Math.pow(sigma, 2) * Math.pow(1 + actualSkewness, 2)));
            } else {
                g.add(actualI, (actualX - actualAverage)
                        / (Math.pow(sigma, 2) * Math.pow(1 - actualSkewness, 2)));
            }
        }
    }


    /**
     * Getter for regularization.
     * 
     * @return the regularization term at x
     */
    public double getRegularizationValue(final DoubleVector x) {
        double actualSkewness;
        double actualAverage;

        double result = 0.0;
        final DoubleVectorIterator it = x.iterator();
        while (it.hasNext()) {
            double actualX = it.next();
            int actualI = it.getIndex();
            actualSkewness = skewness.get(actualI);
            actualAverage = average.get(actualI);
            if ((actualX - actualAverage) < 0) {
                // Each component adds squared distance over twice the scaled variance, plus the
                // log normalising constant balanceParam.
                result += ((Math.pow(actualX - actualAverage, 2)) / (Math.pow(sigma, 2)
                        * Math.pow(1 + actualSkewness, 2) * 2))
                        + balanceParam;
            } else {
                result += ((Math.pow(actualX - actualAverage, 2)) / (Math.pow(sigma, 2)
                        * Math.pow(1 - actualSkewness, 2) * 2))
                        + balanceParam;
            }
        }
        return result;
    }


    /**
     * checks if the state of the regularizer is valid.
     * 
     * @return true if sigma > 0.
     */
    public boolean isValid() {
        if (sigma > 0.0) {
            return true;
        }
        return false;
    }


    /**
     * 
     * @param sigma
     *            parameter must be positive, zero means that no regularization
     *            is done
     */
    public void setSigma(final double sigma) {
        this.sigma = sigma <= 0 ? 0 : sigma;
        // balanceParam is log(sqrt(2 pi) sigma). When sigma is not positive, the argument is 0 or
        // negative and the log is -Infinity or NaN.
        this.balanceParam = Math.log(Math.sqrt(2 * Math.PI) * sigma);
    }


    /**
     * Getter for sigma parameter value.
     */
    public double getSigma() {
        return sigma;
    }
}
