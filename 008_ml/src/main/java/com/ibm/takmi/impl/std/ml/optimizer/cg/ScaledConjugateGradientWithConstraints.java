/*
 * Minimizes an objective by scaled conjugate gradient while keeping every trial point inside the
 * supplied constraints. optimize gets values and gradients through fdf and estimates curvature
 * along the search direction with a finite difference. Each step length comes from that curvature
 * plus a scale term lambda, which grows or shrinks with how well the predicted decrease matched
 * the actual one. Trial points are clamped before evaluation, and the caller's x is overwritten
 * with each accepted point. main runs the unconstrained and the box-constrained variant on a
 * two-dimensional quadratic.
 */
package com.ibm.takmi.impl.std.ml.optimizer.cg;

import com.ibm.takmi.impl.std.ml.optimizer.Optimizer;
import com.ibm.takmi.impl.std.ml.optimizer.util.BoxConstraints;
import com.ibm.takmi.impl.std.ml.optimizer.util.Constraints;
import com.ibm.takmi.impl.std.ml.optimizer.util.IterationListener;
import com.ibm.takmi.impl.std.ml.optimizer.util.ObjectiveFunction;
import com.ibm.takmi.impl.std.ml.vector.DenseDoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

import java.util.logging.Logger;

public class ScaledConjugateGradientWithConstraints extends ConjugateGradient {
    private static final Logger logger = Logger.getLogger(ScaledConjugateGradientWithConstraints.class.getName());
    private final Constraints constraints;
    /**
     * Base length of the finite-difference probe; dividing it by the norm of d makes the probe
     * move this far whatever the length of d.
     */
    private static final double SIGMA = 1e-3;
    private static final double MINUS_ONE = -1;


    public ScaledConjugateGradientWithConstraints(ObjectiveFunction obj, Constraints constraints) {
        super(obj);
        this.constraints = constraints;
    }


    public ScaledConjugateGradientWithConstraints(ObjectiveFunction obj, double iterationWeight, Constraints constraints) {
        super(obj, iterationWeight);
        this.constraints = constraints;
    }


    public final double optimize(DoubleVector x) {
        DoubleVector g = new DenseDoubleVector(x.getSize());
        double f = obj.fdf(x, g);
        // From here on g holds the negative gradient, so d starts as the steepest-descent
        // direction and later sums with g are differences of gradients.
        g.prod(MINUS_ONE);
        DoubleVector d = new DenseDoubleVector(g);
        DoubleVector gg = new DenseDoubleVector(g.getSize());
        // lambda is the scale added to the curvature estimate; lambda_b records it after a
        // rejected step so the next iteration adds only the increase.
        double lambda = 0.000005;
        double lambda_b = 0;
        double sigma = SIGMA;
        double sigma_0 = 0;
        double lambda_last = 0;
        boolean success = true;

        invoke(0, f);

        final double eps = 1e-10;

        // At most 9999 iterations; leaving the loop without converging throws below.
        for (int i = 1; i < 10000; i++) {
            double mu = d.innerProduct(d);

            // Stops once the squared length of d is at most tol squared; for example, tol 1e-4
            // stops when |d| is at most 1e-4.
            if (mu <= tol * tol) {
                invoke(i, f);
                return f;
            }

            // Curvature is re-estimated only after an accepted step; after a rejected one x and d
            // are unchanged, so the previous estimate is reused.
            if (success) {
                sigma_0 = sigma / Math.sqrt(mu);
                DoubleVector xx = d.product(sigma_0);
                xx.add(x);
                constraints.impose(xx, gg);
                gg.clear();
                // Because g is the negated gradient, gg becomes (grad(x + sigma_0 d) - grad(x)) /
                // sigma_0, an estimate of the Hessian times d, whose product with d is the
                // curvature along d.
                obj.fdf(xx, gg);
                gg.add(g);
                gg.prod(1.0 / sigma_0);
                lambda_last = d.innerProduct(gg);
            }

            // Adds the change in lambda since the last estimate, times the squared length of d, to
            // the curvature.
            lambda_last += (lambda - lambda_b) * mu;

            // A non-positive value means the scaled model is not convex along d, so lambda is
            // raised until it is; for example, mu 1, lambda 0.5 and lambda_last -1 give lambda 3
            // and lambda_last 1.5.
            if (lambda_last <= 0) {
                double lambda_bar = 2 * (lambda - lambda_last / mu);
                lambda_last = -lambda_last + lambda * mu;
                lambda = lambda_bar;
            }

            final double b = d.innerProduct(g);
            // b is the descent along d, and dividing it by the scaled curvature gives the step
            // length of the quadratic model.
            final double alpha = b / lambda_last;

            DoubleVector xx = d.product(alpha);
            xx.add(x);
            // Clamping before the call means the objective is only evaluated inside the
            // constraints.
            constraints.impose(xx);
            DoubleVector g2 = new DenseDoubleVector(g.getSize());
            double f2 = obj.fdf(xx, g2);
            g2.prod(-1);
            // Relative-change test; eps keeps the right side positive when both values are zero.
            if (2 * Math.abs(f2 - f) <= tol * (Math.abs(f2) + Math.abs(f) + eps)) {
                // We are very close so this will do. Acknowledge the latest
                // parameter vector since computation isn't expensive
                x.assign(xx);
                invoke(i, f2);
                return f2;
            }
            // Ratio of actual to predicted decrease; it is negative when f rose, which rejects the
            // step.
            final double deltak = 2 * lambda_last * (f - f2) / Math.pow(b, 2);

            DoubleVector dd = new DenseDoubleVector(x.getSize());
            double gamma = g.innerProduct(g);
            if (deltak >= 0) {
                lambda_b = 0;
                success = true;
                // Every n iterations, n being the dimension, the search restarts from steepest
                // descent; otherwise the old direction scaled by gamma2/gamma is combined with the
                // new negative gradient.
                if (i % x.getSize() == 0) {
                    dd.assign(g2);
                } else {
                    double gamma2 = g2.innerProduct(g2) - g2.innerProduct(g);
                    d.addTo(dd, 0, gamma2 / gamma);
                    dd.add(g2);
                }
                // A close match to the prediction shrinks lambda, which allows longer steps.
                if (deltak >= 0.75) {
                    lambda /= 4;
                }
            } else {    // rank reduction
                // On a rejected step dd stays zero, and x, g and d are not replaced below.
                lambda_b = lambda;
                success = false;
                logger.fine("IUSL0067I rank reduction failed");
                // do nothing, so dd = 0
            }
            // A poor match raises lambda; for example, deltak 0 adds lambda_last/mu.
            if (deltak < 0.25) {
                lambda += lambda_last * (1 - deltak) / mu;
            }

            // Caps a lambda that overflowed to infinity at the largest finite double.
            if (lambda > Double.MAX_VALUE) {
                lambda = Double.MAX_VALUE;
            }

            // enforce stopping criterion if derivative is zero, not only, if
            // function values stay constant
            if (gamma == 0) {
                invoke(i, f2);
                return f2;
            }

            // Only accepted steps move x; sigma becomes about alpha, so the next curvature probe
            // matches the last step length.
            if (success) {
                f = f2;
                g = g2;
                d = dd;
                x.assign(xx);
                sigma = sigma_0 * (alpha / (sigma_0 + eps));
            }
            // Besides the start and the final report, progress is reported every fifth iteration.
            if ((i % 5) == 0) {
                invoke(i, f);
            }
        }
        throw new IllegalStateException("Too many iterations in cg");
    }


    /**
     * Test routine comparing the unconstrained and the box-constrained optimizer.
     */
    public static void main(String[] args) {

        // The objective is (x0+1)² + (x1+2)², whose free minimum is (-1, -2) with f 0; a lower
        // bound of -1 and no upper bound make the constrained minimum (-1, -1) with f 1.
        final DenseDoubleVector lb = new DenseDoubleVector(new double[] {
                -1, -1
        });
        ObjectiveFunction of = new ObjectiveFunction() {
            public double f(DoubleVector x) {
                DoubleVector bright = x.addition(new DenseDoubleVector(new double[] {
                        1, 2
                }));
                return bright.innerProduct(bright);
            }


            public double fdf(DoubleVector x, DoubleVector df) {
                DoubleVector bright = x.addition(new DenseDoubleVector(new double[] {
                        1, 2
                }));
                // Gradient of the sum of squares, written into df one component at a time.
                df.set(0, (x.get(0) + 1) * 2);
                df.set(1, (x.get(1) + 2) * 2);
                return bright.innerProduct(bright);
            }
        };


        IterationListener l = new IterationListener() {
            public void progress(int iteration, double objective) {
                System.out.println("i=" + iteration + ", f=" + objective);
            }
        };


        Optimizer opt = new ScaledConjugateGradient(of);
        opt.addListener(l);
        DenseDoubleVector dd = new DenseDoubleVector(new double[] {
                0, 0
        });
        opt.optimize(dd);
        System.out.println(of.f(dd) + ", " + dd);
        opt = new ScaledConjugateGradientWithConstraints(of, new BoxConstraints(lb, null));
        opt.addListener(l);
        dd = new DenseDoubleVector(new double[] {
                4, 4
        });
        opt.optimize(dd);
        System.out.println(of.f(dd) + ", " + dd);
    }
}
