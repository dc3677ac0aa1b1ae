package com.ibm.takmi.impl.std.ml.util;

/**
 * 
 * This class gives methods of the epsilon-skew exponential power distribution.
 * 
 */
public class EpsilonSkewExponentialPowerDistribution {

    /**
     * Computed once, so pdf and logPdf do not recompute the normalising constant on each call.
     */
    private static final double ROOT_2 = Math.sqrt(2);
    /**
     * log(2 sqrt 2) is the constant term of the log normaliser subtracted in logPdf.
     */
    private static final double LOG_2_ROOT_2 = Math.log(2 * ROOT_2);
	
    /**
     * Returns a probabilistic density function.
     * 
     * @param x
     *            A point which ranges from minus infinity to infinity.
     * @param mu
     *            A location parameter which ranges from minus infinity to
     *            infinity.
     * @param sigma
     *            A norm parameter which must be greater than 0.
     * @param rho
     *            A scale parameter which must be greater than 0.
     * @param lambda
     *            A skewness parameter.
     * @return A = rho / (2 sqrt(2) sigma gamma(1/rho)) exp{- (mu - x)^rho /
     *         (2^(rho/2) * (1 + lambda)^rho * sigma^rho)}, if x < mu;
     *         A = rho / (2 sqrt(2) sigma gamma(1/rho)) exp{- (x - mu)^rho /
     *         (2^(rho/2) * (1 - lambda)^rho * sigma^rho)}, if x >= mu
     */
    public static double pdf(double x, double mu, double sigma, double rho, double lambda) {
        // The branch on x < mu picks the side of the distribution. Left of mu the scale uses (1 +
        // lambda) and right of it (1 - lambda), which makes the density asymmetric when lambda is
        // not 0.
        double exponent;
        if (x < mu) {
            // mu - x is positive here, so Math.pow never sees a negative base with a fractional
            // rho.
            exponent = -1 * Math.pow(mu - x, rho)
                    /(Math.pow(2, rho / 2) * Math.pow(1 + lambda, rho) * Math.pow(sigma, rho));
       } else {
            exponent = -1 * Math.pow(x - mu, rho)
                    /(Math.pow(2, rho / 2) * Math.pow(1 - lambda, rho) * Math.pow(sigma, rho));
        }
        // The same normaliser multiplies both branches, so the density is continuous at x == mu.
        // For example, rho = 2, sigma = 1 and lambda = 0 give 2 / (2 sqrt 2 * Gamma(0.5)), about
        // 0.399 at x == mu, which is the standard normal peak.
        return (rho / (2 * ROOT_2 * sigma * Gamma.value(1 / rho))) * Math.exp(exponent);
    }
    		
    /**
     * Returns value of a probabilistic log density function.
     * 
     * @param x
     *            A point which ranges from minus infinity to infinity.
     * @param mu
     *            A location parameter which ranges from minus infinity to
     *            infinity.
     * @param sigma
     *            A norm parameter which must be greater than 0.
     * @param rho
     *            A scale parameter which must be greater than 0.
     * @param lambda
     *            A skewness parameter.
     * @return A = log(rho) - log(2 sqrt(2)) - log(sigma) - log(gamma(1/rho)) -
     *         (mu - x)^rho / (2^(rho/2) * (1 + lambda)^rho * sigma^rho), if x <
     *         mu; A = log(rho) - log(2 sqrt(2)) - log(sigma) - log(gamma(1/rho)) -
     *         (x - mu)^rho / (2^(rho/2) * (1 - lambda)^rho * sigma^rho), if x >= mu
     */
	public static double logPdf(double x, double mu, double sigma, double rho, double lambda) {
        // Works in log space so tails far from mu give large negative values instead of exp
        // underflowing to 0.
        double exponent;
        if (x < mu) {
            exponent = -1 * Math.pow(mu - x, rho)
                    /(Math.pow(2, rho / 2) * Math.pow(1 + lambda, rho) * Math.pow(sigma, rho));
       } else {
        	exponent = -1 * Math.pow(x - mu, rho)
            	    /(Math.pow(2, rho / 2) * Math.pow(1 - lambda, rho) * Math.pow(sigma, rho));
        }
        // Must stay equal to Math.log(pdf(...)) for the same arguments. Keep both methods'
        // exponents in step.
        return Math.log(rho) - LOG_2_ROOT_2 - Math.log(sigma)
	            - Gamma.log(1 / rho) + exponent;
	}
    
	/**
     * Returns value of the first derivative of a probabilistic log density
     * function.
     * 
     * @param x
     *            A point which ranges from minus infinity to infinity.
     * @param mu
     *            A location parameter which ranges from minus infinity to
     *            infinity.
     * @param sigma
     *            A norm parameter which must be greater than 0.
     * @param rho
     *            A scale parameter which must be greater than 0.
     * @param lambda
     *            A skewness parameter.
     * @return A = rho (mu - x)^(rho - 1)/(2^(rho / 2) * (1 + lambda)^rho *
     *         sigma^rho), if x < mu; A = - rho (x - mu)^(rho - 1)/(2^(rho / 2) *
     *         (1 - lambda)^rho * sigma^rho), if x >= mu
     */
    public static double logDerivative(double x, double mu, double sigma, double rho, double lambda) {
        // This is the derivative with respect to x. It is negative right of mu and positive left
        // of it, pointing back toward the mode.
        if (x >= mu) {
            // When rho < 1 and x == mu, pow(0, rho - 1) is infinite.
            return - rho * Math.pow(x - mu, rho - 1)
                    / (Math.pow(2, rho / 2) * Math.pow(1 - lambda, rho) * Math.pow(sigma, rho));
        } else {
            return rho * Math.pow(mu - x, rho - 1)
                    / (Math.pow(2, rho / 2) * Math.pow(1 + lambda, rho) * Math.pow(sigma, rho));
       }
    }
	
}
