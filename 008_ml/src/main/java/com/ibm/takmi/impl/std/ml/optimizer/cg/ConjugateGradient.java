/*
 * Minimizes an objective function by nonlinear conjugate gradients, changing the weight vector in
 * place. Each pass runs a line minimization along the current search direction, which moves the
 * weights. It then recomputes the gradient and blends it with the previous direction. Listeners
 * get the pass number and objective value after every pass. The loop stops when the relative
 * change in the objective falls below tol.
 */
package com.ibm.takmi.impl.std.ml.optimizer.cg;

import com.ibm.takmi.impl.std.ml.optimizer.Optimizer;
import com.ibm.takmi.impl.std.ml.optimizer.util.IterationListener;
import com.ibm.takmi.impl.std.ml.optimizer.util.ObjectiveFunction;
import com.ibm.takmi.impl.std.ml.vector.DenseDoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

import java.util.ArrayList;
import java.util.List;

public class ConjugateGradient implements Optimizer {

  protected static final double EPS = 1e-10;

  protected final ObjectiveFunction obj;
  protected final double tol;
  protected final LineMinFinder lineMin;

  public ConjugateGradient(ObjectiveFunction function) {
    this(function, 1.E-7);
  }

  public ConjugateGradient(ObjectiveFunction obj, double tol) {
    this.obj = obj;
    this.tol = tol;
    lineMin = new LineMinFinder(obj, tol);
  }

  public double optimize(DoubleVector w) {

    DoubleVector grad = new DenseDoubleVector(w.getSize());
    double fdf = obj.fdf(w, grad);
    grad.prod(-1);
    // dir always holds the previous negative gradient; tmp and grad both start as the search
    // direction.
    DoubleVector dir = new DenseDoubleVector(grad);
    DoubleVector tmp = new DenseDoubleVector(grad);
    
    invoke(0, fdf);
    for (int i = 1; i < 10000; i++) {

      // Moves w to the minimum along grad, which here holds the search direction rather than a
      // gradient, and returns the objective value there.
      double fmin = lineMin.find(w, grad);
      if (2 * Math.abs(fmin - fdf) <= tol *
          (Math.abs(fmin) + Math.abs(fdf) + EPS))
        { invoke(i, fmin); return fmin; }

      grad.clear();
      fdf = obj.fdf(w, grad);
      double dirDot = dir.innerProduct(dir);
      if (dirDot == 0) { invoke(i, fdf); return fdf; }
      // Because dir is the old negative gradient, grad + dir is the gradient change, so gamma =
      // g_new·(g_new − g_old) / |g_old|².
      double gamma =
        grad.innerProduct(grad.addition(dir)) / dirDot;

      dir = grad.product(-1);
      tmp.prod(gamma);
      tmp.add(dir);
      // tmp becomes −g_new + gamma·(previous direction), and copying it into grad makes it the
      // next line to search.
      grad.assign(tmp);

      invoke(i, fdf);
    }
    // Reached only after 9999 passes without meeting either stop test.
    throw new IllegalStateException("Too many iterations in cg");
  }

  protected void invoke(int iteration, double value) {
    if (listenerList == null) return;
    for (int i = 0; i < listenerList.size(); i++)
      ((IterationListener)listenerList.get(i)).progress(iteration, value);
  }
  private List listenerList = null;

  public void addListener(IterationListener lis) {
    if (listenerList == null)
      listenerList = new ArrayList();
    listenerList.add(lis);
  }
}
