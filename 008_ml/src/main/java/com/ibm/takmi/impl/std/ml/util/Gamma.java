package com.ibm.takmi.impl.std.ml.util;

/**
 * Gamma function.
 */
public class Gamma {
	/**
	 * Returns value of the gamma function.
	 * 
	 * @param x
	 *            A point which must be greater than 0.
	 * @return gamma(x)
	 */
	public static double value(double x) {
		return org.apache.commons.math3.special.Gamma.gamma(x);
	}

	/**
	 * Returns value of the logarithm of the gamma function.
	 * 
	 * @param x
	 *            A point which must be greater than 0.
	 * @return log(gamma(x))
	 */
	public static double log(double x) {
		// Prefer this for large points: gamma overflows a double above about 171, while logGamma
		// stays finite.
		return org.apache.commons.math3.special.Gamma.logGamma(x);
	}
}
