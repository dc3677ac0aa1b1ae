package com.ibm.takmi.impl.std.ml.optimizer.util;

/**
 * Helper functions related to exponential distribution.
 */
public class LogLinearUtils {
    /**
     * Numerically stable way to calculate log(exp(x) + exp(y)). It calculates
     * log(x + y) out of log(x) and log(y).
     */
    public static final double logsumexp(final double x, final double y) {
        // Two MAX_VALUE inputs would overflow in the general formula, so they return MAX_VALUE
        // directly.
        if (x == Double.MAX_VALUE && y == Double.MAX_VALUE) {
            return Double.MAX_VALUE;
        }
        final double min = Math.min(x, y);
        final double max = Math.max(x, y);
        // adding values with a too large difference
        // on a log scale means to lose precision.
        if (max > min + 50) {
            return max;
        }
        // Factoring out max keeps exp from overflowing. For example, x = 1000 and y = 1000 give
        // 1000 + log 2.
        return max + Math.log(Math.exp(min - max) + 1.0);
    }


    /**
     * Folds the pairwise form over the array. The array must be non-empty, because an empty array
     * throws on x[0].
     */
    public static final double logsumexp(final double[] x) {
        double result = x[0];
        for (int i = 1; i < x.length; i++) {
            result = LogLinearUtils.logsumexp(result, x[i]);
        }
        return result;
    }
}
