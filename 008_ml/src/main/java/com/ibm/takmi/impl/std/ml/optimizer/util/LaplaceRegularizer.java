/*
 * Computes a skewed Laplace penalty for a parameter vector: each component costs its distance from
 * a per-component average, divided by a side-specific scale from sigma and the skewness, plus a
 * constant. regularizeDerivative adds the matching slope to an existing gradient and picks a
 * subgradient where a component sits exactly at its average. Skewness and average are fixed at
 * construction, while sigma can be changed later through setSigma.
 */
package com.ibm.takmi.impl.std.ml.optimizer.util;

import com.ibm.takmi.impl.std.ml.vector.CompressedDoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVectorIterator;

public class LaplaceRegularizer implements PriorDistributionRegularizer {
    private double balanceParam;
    private double sigma;
    private final DoubleVector skewness;
    private static final double EPS = 1E-10;
    private DoubleVector average;


    public LaplaceRegularizer(final double sigma) {
        this(sigma, null, null);
    }


    /**
     * sigma is stored as given, and balanceParam becomes 1/sigma, or 0 when sigma is not positive;
     * skewness outside [-1, 1] is rejected, and exactly ±1 is moved inward by EPS through the
     * iterator.
     */
    public LaplaceRegularizer(final double sigma, final DoubleVector average,
            final DoubleVector skewness) {
        this.sigma = sigma;
        this.balanceParam = sigma <= 0 ? 0 : 1 / sigma;

        if (skewness != null) {
            final DoubleVectorIterator it = skewness.iterator();
            while (it.hasNext()) {
                final double actualSkewness = it.next();
                if (actualSkewness < -1 || actualSkewness > 1) {
                    throw new IllegalArgumentException(
                            "Legal domain of skewness parameter is "
                                    + "-1 < skewness < 1, but "
                                    + actualSkewness + " at skewness["
                                    + it.getIndex() + "]");
                } else if (actualSkewness == 1.0) {
                    // prevents calculating the power of 0 (compressed vector)
                    // and division by zero (normal vector)
                    it.set(actualSkewness - LaplaceRegularizer.EPS);
                } else if (actualSkewness == -1.0) {
                    it.set(actualSkewness + LaplaceRegularizer.EPS);
                }
            }
            this.skewness = skewness;
        } else {
            // When no skewness or average is given, empty compressed vectors are used and lookups
            // by index read from them.
            this.skewness = new CompressedDoubleVector(new int[0],
                    new double[0]);
        }

        if (average != null) {
            this.average = average;
        } else {
            this.average = new CompressedDoubleVector(0);
        }
    }

    private static final double SQUERE_ROOT_2 = Math.sqrt(2);


    /**
     * Getter for the regularization.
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
            // On the right of the average the divisor is sigma(1-s)√2 and on the left
            // sigma(1+s)√2; for example, sigma 1, skewness 0, average 0 and x √2 add 1 plus
            // balanceParam.
            if ((actualX - actualAverage) >= 0) {
                result += (actualX - actualAverage)
                        / (sigma * (1 - actualSkewness) * SQUERE_ROOT_2)
                        + balanceParam;
            } else {
                result += (actualAverage - actualX)
                        / (sigma * (1 + actualSkewness) * SQUERE_ROOT_2)
                        + balanceParam;
            }
        }
        return result;
    }


    /**
     * Calculate the regularization term and add it to gradient g.
     */
    public void regularizeDerivative(final DoubleVector x, final DoubleVector g) {
        double actualSkewness;
        double actualAverage;

        final DoubleVectorIterator it = x.iterator();
        while (it.hasNext()) {
            double actualX = it.next();
            int actualI = it.getIndex();
            // The incoming gradient is read before any change, for the tie case below.
            double actualG = g.get(actualI);
            actualSkewness = skewness.get(actualI);
            actualAverage = average.get(actualI);

            // Both one-sided slopes are computed for every component; with sigma 1 and skewness 0
            // they are about 0.707 and -0.707.
            final double positiveGradient = (1 / (sigma
                    * (1 - actualSkewness) * LaplaceRegularizer.SQUERE_ROOT_2));
            final double negativGradient = 
                (-1 / (sigma * (1 + actualSkewness) * LaplaceRegularizer.SQUERE_ROOT_2));
            // Exact comparison, so only a component exactly equal to its average reaches the tie
            // handling.
            if ((actualX - actualAverage) < 0) {
                g.add(actualI, negativGradient);
            } else if ((actualX - actualAverage) > 0) {
                g.add(actualI, positiveGradient);
            } else {
                // x = average: the term is not differentiable here, so pick a
                // one-sided value depending on g, or clear the component
                if (actualG < -positiveGradient) {
                    // At the average, a gradient below -0.707 gets the right slope added (-2
                    // becomes about -1.29) and one above 0.707 gets the left slope (2 becomes
                    // about 1.29); one in between is set to 0, so the component can stay at the
                    // average.
                    g.add(actualI, positiveGradient);

                } else if (actualG > -negativGradient) {
                    g.add(actualI, negativGradient);

                } else {
                    g.set(actualI, 0.0);
                }
            }
        }
    }


    /**
     * checks if the state of the regularizer is valid.
     * 
     * @return true if sigma > 0.
     */
    public boolean isValid() {
        // A negative sigma passed to the constructor stays negative and makes this false.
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
        // For example, sigma 1 gives a balanceParam of about 1.04.
        this.balanceParam = Math.log(2 * Math.sqrt(2) * sigma);
    }


    public double getSigma() {
        return sigma;
    }
}
