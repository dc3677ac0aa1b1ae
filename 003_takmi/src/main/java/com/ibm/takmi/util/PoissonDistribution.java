/*
 * Computes Poisson probabilities and their lower and upper cumulative sums. Each term is built
 * from the previous one by multiplying by lambda/i, so no factorial or power is formed. main
 * prints these values for several lambdas as a self-check.
 */
package com.ibm.takmi.util;

/**
 *
 *   PoissonDistribution.<br>
 *<br>
 */

public class PoissonDistribution
{
    /**
     * Relative cutoff for the upper-tail sum: summing stops once the next term is no more than
     * 1e-4 times the sum so far.
     */
    private static double ERROR_FACTOR = 1e-4d;

    /**
     * Return P(k;lambda) = lambda^k*exp(-lambda)/k! = exp(-lambda) * prod(i;[1;k];lambda/i).
     */

    public static double value(double lambda, int k) {

        double val = Math.exp(-lambda);
        for(int i = 1; i <= k; ++i) {
            // For lambda=2 and k=2: e^-2 * 2/1 * 2/2 = 2e^-2, about 0.271.
            val = val * lambda / i;
        }
        return val;
    }


    /**
     * Return \sum{i=0;k-1}(P(i;lambda))).
     */

    public static double integralFrom0ToKMinus1(double lambda, int k) {

        double sum = 0.0d;
        double val = Math.exp(-lambda);
        // A k of 0 or less returns 0 because the loop never runs.
        for(int i = 0; i < k; ++i) {
            sum += val;

            val = val * lambda / (i + 1);
        }
        return sum;
    }


    /**
     * Return \sum{i=k;+inf}(P(i;lambda))).
     */

    public static double integralFromKToInfinityForSmallLambda(double lambda, int k) {

        double sum = 0.0d;

        double val = value(lambda, k);

        int i = k;
    // If value(lambda,k) underflows to 0, the loop never runs and 0 is returned.
    while(val > sum * ERROR_FACTOR) {
            sum += val;
            val = val * lambda / (1 + i);
            ++i;
        }
        return sum;
    }


    public static void main(String[] args) {

        double[] lambdaArray = new double[]{0.0001,0.001,0.1,0.5,1.0,2.0,5.0,10.0};

        for(int i = 0; i < lambdaArray.length; ++i) {

            System.err.println("TEST: LAMBDA="+lambdaArray[i]);
            double expectation = 0;
            for(int j = 0; j < 50; ++j) {
                double val = value(lambdaArray[i],j);
                // Each row prints k, P(k), the sum below k, the tail from k, and the total of the
                // two sums, which should be close to 1.
                System.err.println(BatchUtil.form(j,5)+
                                   BatchUtil.form(val,30)+
                                   BatchUtil.form(integralFrom0ToKMinus1(lambdaArray[i],j),30)+
                                   BatchUtil.form(integralFromKToInfinityForSmallLambda(lambdaArray[i],j),30)+
                                   (integralFrom0ToKMinus1(lambdaArray[i],j)+integralFromKToInfinityForSmallLambda(lambdaArray[i],j))
                    );
                // Accumulates the sum of j*P(j) for j below 50, which for these lambdas should
                // come out near lambda, the Poisson mean.
                expectation += val * j;
            }
            System.err.println("EXPECTATION="+expectation);
            System.err.println();
        }
    }
}
