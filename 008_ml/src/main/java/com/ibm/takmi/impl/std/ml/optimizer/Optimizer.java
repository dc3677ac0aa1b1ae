package com.ibm.takmi.impl.std.ml.optimizer;

import com.ibm.takmi.impl.std.ml.optimizer.util.IterationListener;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

/**
 * Contract for minimizers that update the caller's weight vector in place and report progress to
 * registered listeners.
 */
public interface Optimizer {

  void addListener(IterationListener lis);
  /**
   * Finds a minimum for an objective function.
   * 
   * @param initWeights the initial set of weights. After calling 
   * this method, the argument must contain the last
   * set of weights found. 
   * @return the final error of the objective function.
   */
  double optimize(DoubleVector initWeights);

}
