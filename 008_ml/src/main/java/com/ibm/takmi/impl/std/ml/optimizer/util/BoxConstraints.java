/*
 * Keeps a parameter vector within per-component lower and upper bounds by clamping each component
 * in place; either bound vector may be null, which leaves that side open.
 */
package com.ibm.takmi.impl.std.ml.optimizer.util;

import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

/**
 * Constraints represent constraints that the parameter vector needs to obey
 * while optimizing the objective function.
 */

public class BoxConstraints implements Constraints {
    private final DoubleVector lower;
    private final DoubleVector upper;


    public BoxConstraints(final DoubleVector lower, final DoubleVector upper) {
        this.lower = lower;
        this.upper = upper;
    }


    /**
     * The lower bound is applied first and the upper bound second, so where lower exceeds upper
     * the upper value wins; for example, lower (-1, -1) with no upper bound turns (4, -3) into (4,
     * -1).
     */
    public void impose(final DoubleVector x) {
        if ((lower != null) || (upper != null)) {
            for (int i = 0; i < x.getSize(); ++i) {
                double d = x.get(i);
                if (lower != null) {
                    d = Math.max(lower.get(i), d);
                }
                if (upper != null) {
                    d = Math.min(upper.get(i), d);
                }
                x.set(i, d);
            }
        }
    }


    /**
     * Clamps x in the same way as the one-argument form.
     */
    public void impose(final DoubleVector x, final DoubleVector g) {
        if ((lower != null) || (upper != null)) {
            for (int i = 0; i < x.getSize(); ++i) {
                double d = x.get(i);
                if (lower != null) {
                    d = Math.max(lower.get(i), d);
                }
                if (upper != null) {
                    d = Math.min(upper.get(i), d);
                }
                x.set(i, d);
            }
        }
    }
}
