package com.ibm.takmi.impl.std.ml.optimizer.util;

import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

/**
 * Projection of a point, and optionally a gradient, onto the feasible set. Implementations modify
 * the arguments in place.
 */
public interface Constraints {
    /**
     * imposes the contraints on the point.
     */
    void impose(DoubleVector x);


    /**
     * imposes the constraints on the point and the gradient
     */
    void impose(DoubleVector x, DoubleVector g);
}
