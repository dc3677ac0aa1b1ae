package com.ibm.takmi.impl.std.ml.optimizer.util;

/**
 * Receives the iteration number and the objective value at that point of the optimisation.
 */
public interface IterationListener {
    /**
     * called if progress in optimizer is made.
     */
    void progress(int iteration, double objective);
}
