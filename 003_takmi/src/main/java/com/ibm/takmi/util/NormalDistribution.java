package com.ibm.takmi.util;

import org.apache.commons.math3.special.Erf;

/**
 *
 *   NormalDistribution.<br>
 *<br>
 */

public class NormalDistribution
{
    /**
     * Return P(X >= x) for X ~ N(mean, sd^2).
     */
    public static double integralFromXToInfinity( double x, double mean, double sd){
        // Example: x equal to mean gives erfc(0)/2 = 0.5.
        return 0.5d * Erf.erfc( (x - mean) / (sd * Math.sqrt( 2.0d)));
    }
}
