/*
 * Minimizes the objective by scaled conjugate gradients, with no line search. Each pass estimates
 * the curvature along the direction from a finite gradient difference. A scale lambda, raised or
 * lowered according to how well the predicted reduction matched the real one, keeps that curvature
 * positive. The step is accepted only when the objective fell. Accepted weights are written into
 * the caller's vector, and listeners get the value every fifth pass.
 */
package com.ibm.takmi.impl.std.ml.optimizer.cg;

import com.ibm.takmi.impl.std.ml.optimizer.util.ObjectiveFunction;
import com.ibm.takmi.impl.std.ml.vector.DenseDoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the Scaled Conjugate Gradient algorithm.
 */
public class ScaledConjugateGradient extends ConjugateGradient {

  private static final Logger logger = Logger.getLogger(ScaledConjugateGradient.class.getName());

  private static final double SIGMA = 1.0e-3;

  public ScaledConjugateGradient(ObjectiveFunction function) {
    super(function);
  }

  public ScaledConjugateGradient(ObjectiveFunction function, double tolerance) {
    super(function, tolerance);
  }

  public final double optimize(DoubleVector initialWeight) {

    DoubleVector weight = initialWeight;
    DoubleVector grad = new DenseDoubleVector(weight.getSize());
    double f = obj.fdf(weight, grad);
    grad.prod(-1);

    DoubleVector dir = new DenseDoubleVector(grad);
    DoubleVector tmp = new DenseDoubleVector(grad.getSize());

    double lambda = 5.0e-6;
    double lambdaLAST = 0;
    double sigma = SIGMA;
    double s = 0;
    double delta = 0;
    boolean success = true;

    invoke(0, f);

    int i = 1;
    for (; i < 10000; i++) {

      double dd = dir.innerProduct(dir);
      // Stops once the direction's length is at most tol.
      if (dd <= tol * tol)
        return f;
      if (success) {
        s = sigma / Math.sqrt(dd);
        DoubleVector x = dir.product(s);
        x.add(weight);
        tmp.clear();
        // grad holds the negative gradient, so tmp becomes (g(w + s·dir) − g(w)) / s, and delta is
        // then the curvature dir·H·dir.
        obj.fdf(x, tmp);
        tmp.add(grad);
        tmp.prod(1.0 / s);
        delta = dir.innerProduct(tmp);
      }
      // Adds the lambda change as a diagonal term. When the result is not positive, lambda is
      // raised so that delta becomes positive.
      delta = delta + (lambda - lambdaLAST) * dd;
      if (delta <= 0) {
        lambdaLAST = 2 * (lambda - delta / dd);
        delta = -delta + lambda * dd;
        lambda = lambdaLAST;
      }

      double phi = dir.innerProduct(grad);
      // phi = −g·dir, so alpha = phi/delta is the step to the minimum of the local quadratic
      // model.
      double alpha = phi / delta;
      DoubleVector x = dir.product(alpha);
      x.add(weight);

      DoubleVector gg = new DenseDoubleVector(grad.getSize());
      double ff = obj.fdf(x, gg);
      gg.prod(-1);
      if (2 * Math.abs(ff - f) <= tol * (Math.abs(ff) + Math.abs(f) + EPS))
        {
        weight.assign(x);
        invoke(i, ff);
        return ff;
      }

      // Ratio of actual to predicted reduction: 0 or more means f fell, so the step is accepted.
      double BIG = 2 * delta * (f - ff) / Math.pow(phi, 2);

      DoubleVector newDir = new DenseDoubleVector(weight.getSize());
      double delp = grad.innerProduct(grad);
      if (BIG >= 0) {
        lambdaLAST = 0;
        success = true;
        // Restarts with steepest descent every weight.getSize() passes; otherwise it uses a
        // conjugate direction with del = (|g_new|² − g_new·g_old)/|g_old|².
        if (i % weight.getSize() != 0) {
          double del = (gg.innerProduct(gg) - gg.innerProduct(grad)) / delp;
          dir.addTo(newDir, 0, del);
          newDir.add(gg);
        } else {
          newDir.assign(gg);
        }
        // A ratio of 0.75 or more trusts the model more (lambda/4); below 0.25 it raises lambda in
        // proportion to the shortfall.
        if (BIG >= .75) {
          lambda = lambda / 4;
        }
      } else {
        lambdaLAST = lambda;
        success = false;
        logger.fine("IUSL0055I rank reduction failed");
      }
      if (BIG < .25) {
        lambda = lambda + delta * (1 - BIG) / dd;
      }
      if (lambda > Double.MAX_VALUE) {
        lambda = Double.MAX_VALUE;
      }
      if (delp == 0)
        return ff;
      if (success) {
        f = ff;
        grad = gg;
        dir = newDir;
        weight.assign(x);
        // The next probe scale tracks the accepted step: about alpha while s is far above EPS.
        sigma = s * (alpha / (s + EPS));
      }
      // Listeners hear only every fifth pass and the final converged value.
      if (i % 5 == 0)
        invoke(i, f);
    }
    if (logger.isLoggable(Level.WARNING)) {
      logger.warning("IUSL0056W Too many iterations in cg. w= " + weight.toString());
    }
    throw new IllegalStateException("Too many iterations in cg");
  }

}
