package com.ibm.takmi.impl.std.ml.optimizer.util;

import com.ibm.takmi.impl.std.ml.util.EpsilonSkewExponentialPowerDistribution;
import com.ibm.takmi.impl.std.ml.vector.CompressedDoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVectorIterator;

/**
 * Epsilon Skew-Exponential Power regularization. Keep in mind that -ln(x) is
 * used as regularization term. Derivative regularization uses derivative of
 * that term.
 */
public class ESEPRegularizer implements PriorDistributionRegularizer {
    private double sigma;
    private final DoubleVector skewness;
    private final DoubleVector average;
    private final DoubleVector degree;


    /**
     * creates an Epsilon Skew-Exponential Power regularization. Skewness =
     * average = 0 and degree = 2 (in contrast to the Laplace regularizer) are
     * set.
     * 
     * @param sigma
     *            sigma parameter of the regularizer
     */
    public ESEPRegularizer(final double sigma) {
        // Sigma is the only value given here. The other parameters fall back to their defaults.
        this(sigma, null, null, null);
    }


    /**
     * creates an Epsilon Skew-Exponential Power regularization. Skewness and
     * mean will be set to 0.
     * 
     * @param sigma
     *            sigma parameter of the regularizer
     * @param degree
     *            vector with component degree values for the epsilon
     *            skew-exponential power function. It is used as regularization
     *            term. If null, degree will be set to 2 (in contrast to the
     *            Laplace regularizer).
     */
    public ESEPRegularizer(final double sigma, final DoubleVector degree) {
        this(sigma, degree, null, null);
    }


    /**
     * creates an Epsilon Skew-Exponential Power regularization. This constructor
     * should be used if a regularizer with given properties is to be created
     * but with a different set of parameters (sigma can be set to 0 and the
     * vectors to null if they should be taken from the other regularizer).
     * 
     * @param other
     *            regularizer with an instance whose parameter values are
     *            assumed to be default
     * @param sigma
     *            sigma parameter of the regularization term
     * @param degree
     *            degree parameter of the regularization term
     * @param average
     *            average parameter of the regularization term
     * @param skewness
     *            skewness parameter of the regularization term
     */
    public ESEPRegularizer(final ESEPRegularizer other, final double sigma,
            final DoubleVector degree, final DoubleVector average,
            final DoubleVector skewness) {
        // A sigma of 0 or below, or a null vector, is taken from the other regularizer. The
        // vectors are shared, not copied.
        this(sigma > 0.0 ? sigma : other.sigma,
                degree != null ? degree : other.degree,
                average != null ? average : other.average,
                skewness != null ? skewness : other.skewness);
    }


    /**
     * Epsilon Skew-Exponential Power regularization.
     * 
     * @param sigma
     *            sigma parameter of the regularization term
     * @param degree
     *            vector with component degree values for the epsilon
     *            skew-exponential power function. It is used as regularization
     *            term. If null, degree will be set to 2 (in contrast to the
     *            Laplace regularizer).
     * @param average
     *            vector with avarage values for the epsilon skew-exponential
     *            power function. If null, average will be set to 0.
     * @param skewness
     *            vector with all skew-parameters for all parameters. It is used
     *            as regularization term. If null, skewness will be set to 0.
     */
    public ESEPRegularizer(final double sigma, final DoubleVector degree,
            final DoubleVector average, final DoubleVector skewness) {
        // Sigma is stored as 0 when it is not positive, which makes isValid return false.
        setSigma(sigma);

        if (skewness != null) {
            final DoubleVectorIterator it = skewness.iterator();
            while (it.hasNext()) {
                final double actualSkewness = it.next();
                // Both ends are excluded, because a skewness of plus or minus 1 makes (1 plus or
                // minus skewness) zero in the derivative denominators.
                if (actualSkewness <= -1 || actualSkewness >= 1) {
                    throw new IllegalArgumentException(
                            "Legal domain of skewness parameter is "
                                    + "-1 < skewness < 1, but "
                                    + actualSkewness + " at skewness["
                                    + it.getIndex() + "]");
                }
            }
            this.skewness = skewness;
        } else {
            // An empty compressed vector, which reads 0 at every index.
            this.skewness = new CompressedDoubleVector(0);
        }

        if (degree != null) {
            final DoubleVectorIterator it = degree.iterator();
            while (it.hasNext()) {
                final double actualDegree = it.next();
                if (actualDegree <= 0) {
                    throw new IllegalArgumentException(
                            "Legal domain of degree is degree > 0, but "
                                    + actualDegree + " at degree["
                                    + it.getIndex() + "]");
                }
            }
            this.degree = degree;
        } else {
            // An empty compressed vector whose default value is 2.0, so every component has degree
            // 2.
            this.degree = new CompressedDoubleVector(0, 2.0);
        }

        if (average != null) {
            this.average = average;
        } else {
            this.average = new CompressedDoubleVector(0);
        }
    }


    /**
     * 
     * @param sigma
     *            parameter must be positive, zero means that no regularization
     *            is done
     */
    public void setSigma(final double sigma) {
        this.sigma = sigma <= 0 ? 0 : sigma;
    }


    /**
     * value of sigma
     */
    public double getSigma() {
        return sigma;
    }


    /**
     * adds the derivative of the regularization term at x to g.
     */
    public void regularizeDerivative(final DoubleVector x, final DoubleVector g) {
        double actualSkewness;
        double actualAverage;
        double actualDegree;

        final DoubleVectorIterator it = x.iterator();
        while (it.hasNext()) {
            double actualX = it.next();
            int actualI = it.getIndex();
            actualSkewness = skewness.get(actualI);
            double actualG = g.get(actualI);
            actualAverage = average.get(actualI);
            actualDegree = degree.get(actualI);
            // for degree 1 the term is not differentiable at the average:
            // use the one-sided derivative matching the gradient, or clear
            // the gradient component if it lies between both one-sided values
            if (actualDegree == 1.0
                    && Math.abs(actualX - actualAverage) < Constants.TOL) {
                double left = -1.0 / (Math.pow(2.0, actualDegree / 2.0)
                        * Math.pow(1.0 - actualSkewness, actualDegree) * Math
                        .pow(sigma, actualDegree));
                double right = 1.0 / (Math.pow(2.0, actualDegree / 2.0)
                        * Math.pow(1.0 + actualSkewness, actualDegree) * Math
                        .pow(sigma, actualDegree));
                // If the gradient outweighs the slope on one side, that slope is added. Otherwise
                // this component becomes 0, the subgradient choice at the kink.
                if (actualG > (-left)) {
                    g.add(actualI, left);
                } else if (actualG < (-right)) {
                    g.add(actualI, right);
                } else {
                    g.set(actualI, 0.0);
                }
            } else {
                // The regularization term is minus the log density, so its derivative is the
                // negated log derivative.
                double delta = -EpsilonSkewExponentialPowerDistribution
                        .logDerivative(actualX, actualAverage, sigma,
                                actualDegree, actualSkewness);
                g.add(actualI, delta);
            }
        }
    }


    /**
     * negative log density of the prior at x.
     */
    public double getRegularizationValue(final DoubleVector x) {
        double result = 0.0;

        double actualSkewness;
        double actualAverage;
        double actualDegree;

        final DoubleVectorIterator it = x.iterator();
        while (it.hasNext()) {
            double actualX = it.next();
            int actualI = it.getIndex();
            actualSkewness = skewness.get(actualI);
            actualAverage = average.get(actualI);
            actualDegree = degree.get(actualI);
            // Sums minus the log density over the entries visited by the iterator of x.
            result -= EpsilonSkewExponentialPowerDistribution.logPdf(actualX,
                    actualAverage, sigma, actualDegree, actualSkewness);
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
}
