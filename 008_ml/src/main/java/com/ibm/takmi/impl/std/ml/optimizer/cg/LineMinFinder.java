/*
 * Finds the minimum of an objective along the line point + p·line and moves point there in place.
 * bracketMin first finds three p values whose middle one has the lowest objective, starting from 0
 * and 0.1. dbrent then narrows that bracket using both values and directional derivatives. The
 * fields point, line and tmpVec are shared state set by find, so the helpers are only valid during
 * a find call.
 */
package com.ibm.takmi.impl.std.ml.optimizer.cg;

import com.ibm.takmi.impl.std.ml.optimizer.util.ObjectiveFunction;
import com.ibm.takmi.impl.std.ml.vector.DenseDoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LineMinFinder {

  /**
   * Works out to about 1.618, the golden-ratio factor by which each default step grows past the
   * previous one.
   */
  private static final double goldenStep =
    2 - 2/(3 + Math.sqrt(5));
  /**
   * Caps a parabolic step at 100 times the current x[1]–x[2] spacing.
   */
  private static final double glimit = 100.0;
  private static final double ZEPS = 1.0e-10;
  /**
   * Replaces an exactly zero parabola denominator so the division stays finite.
   */
  private static final double tiny = 1.0e-20;

  private final ObjectiveFunction obj;
  private final double tol;

  public LineMinFinder(ObjectiveFunction obj, double tol) {
    this.obj = obj;
    this.tol = tol;
  }

  private DoubleVector point = null;
  private DoubleVector line = null;
  private DoubleVector tmpVec = null;

  public double find(DoubleVector point, DoubleVector line) {
    this.point = point;
    this.line = line;
    if (tmpVec == null)
      tmpVec = new DenseDoubleVector(line.getSize());
    double x[] = new double[3];
    x[1] = 0.1;
    bracketMin(x);

    if (Logger.global.isLoggable(Level.FINEST)) {
      Logger.global.finest(
        new StringBuffer()
          .append("IUSL0043I branketMin: ")
          .append(x[0]).append(", ")
          .append(x[1]).append(", ")
          .append(x[2])
          .toString());
    }

    double dbrent = dbrent(x);
    // x[1] is the best point dbrent found, so this applies the step; the returned value is the
    // objective at that point.
    point.add(this.line.product(x[1]));

    if (Logger.global.isLoggable(Level.FINEST)) {
      Logger.global.info(
        new StringBuffer()
          .append("IUSL0044I dbrent: ")
          .append(x[0]).append(", ")
          .append(x[1]).append(", ")
          .append(x[2])
          .toString());
    }
    return dbrent;
  }

  private void bracketMin(double x[]) {
    double fx[] = new double[3];
    fx[0] = f(x[0]);
    fx[1] = f(x[1]);
    // Orders the points so the search runs downhill from x[0] to x[1].
    if (fx[0] < fx[1]) {
      swap(x, 0, 1); swap(fx, 0, 1);
    }
    // With x = {0, 0.1}, x[2] = 0.1 + 1.618·0.1 ≈ 0.262.
    x[2] = x[1] + goldenStep * (x[1] - x[0]);
    fx[2] = f(x[2]);
    for ( ; ; ) {
      // The loop runs while the function still falls toward x[2]; once f(x[1]) ≤ f(x[2]), the
      // three points bracket a minimum.
      if (!(fx[1] > fx[2])) break;
      double u =
        parabolicOuterpolation(x, fx);
      double limit = x[1] + glimit * (x[2] - x[1]);
      double fu = 0;
      // Case where u lies between x[1] and x[2]: a lower fu brackets with (x[1], u, x[2]), and a
      // fu above f(x[1]) brackets with (x[0], x[1], u).
      if (((x[1] - u) * (u - x[2])) > 0.0) {
        fu = f(u);
        if (fu < fx[2]) {
          x[0] = x[1]; fx[0] = fx[1];
          x[1] = u; fx[1] = fu;
          break;
        } else if (fu > fx[1]) {
          x[2] = u; fx[2] = fu;
          break;
        }
        // The parabola gave no bracket, so take a default golden step instead.
        u = x[2] + goldenStep * (x[2] - x[1]);
        fu = f(u);
      } else if (((x[2] - u) * (u - limit)) > 0.0) {
        fu = f(u);
        if (fu < fx[2]) {
          x[1] = x[2];
          x[2] = u;
	  fx[1] = fx[2];
	  fx[2] = fu;
          u = x[2] + goldenStep * (x[2] - x[1]);
          fu = f(u);
        }
      } else if ((u - limit) * (limit - x[2]) >= 0.0) {
        u = limit;
        fu = f(u);
      } else {
        u = x[2] + goldenStep * (x[2] - x[1]);
        fu = f(u);
      }
      // Drops the oldest point so the three points keep marching downhill.
      x[0] = x[1]; fx[0] = fx[1];
      x[1] = x[2]; fx[1] = fx[2];
      x[2] = u; fx[2] = fu;
    }
  }

  private void swap(double a[], int i, int j) {
    double tmp = a[i];
    a[i] = a[j];
    a[j] = tmp;
  }

  private double f(double p) {
    DoubleVector tmp = line.product(p);
    tmp.add(point);
    return obj.f(tmp);
  }

  /**
   * Returns {f, directional derivative}, where the derivative is line · gradient at point +
   * p·line.
   */
  private double[] fdf(double p) {
    tmpVec.clear();
    double res[] = new double[2];
    DoubleVector tmp = line.product(p);
    tmp.add(point);
    res[0] = obj.fdf(tmp, tmpVec);
    res[1] = line.innerProduct(tmpVec);
    return res;
  }

  /**
   * Returns the vertex of the parabola through the three (x, fx) pairs.
   */
  private static double parabolicOuterpolation(double[] x, double[] fx) {
    double a, b;
    a = (x[1] - x[0]) * (fx[1] - fx [2]);
    b = (x[1] - x[2]) * (fx[1] - fx [0]);
    double den = b - a;
    if (den == 0.0) den = tiny;
    return x[1] - ((x[1] - x[2]) * b
      - (x[1] - x[0]) * a) / (2 * den);
  }

  /**
   * Brent's minimization with derivatives. x[0] and x[2] bound the bracket and x[1] is the best
   * point. w is the second-best point and v the previous w. d is the last step and e the step
   * before it.
   */
  private double dbrent(double[] x) {
    final int ITMAX = 500;
    double d, u, v, w, xm, e = 0, tol1, tol2;
    double olde = 0, d1, d2, u1, u2;
    boolean ok1, ok2;

    d = 0;
    if (x[0] > x[2])
      swap(x, 0, 2);
    v = x[1];
    w = v;
    double fdfX[] = fdf(x[1]);
    double fdfV[] = new double[2];
    double fdfW[] = new double[2];
    double fdfU[];
    assign(fdfV, fdfX);
    assign(fdfW, fdfX);
    for (int iter = 0; iter < ITMAX; iter++) {
      xm = 0.5 * (x[0] + x[2]);
      tol1 = tol * Math.abs(x[1]) + ZEPS;
      tol2 = 2 * tol1;
      // Converged once the bracket has shrunk to about 4·tol1 around x[1].
      if (Math.abs(x[1] - xm) <= (tol2 - 0.5 * (x[2] - x[0])))
        return fdfX[0];
      if (Math.abs(e) > tol1) {
        d1 = 2.0 * (x[2] - x[0]);
        d2 = d1;
        if (fdfW[1] != fdfX[1])
          d1 = secant(x[1], w, fdfX[1], fdfW[1]);
        if (fdfV[1] != fdfX[1])
          d2 = secant(x[1], v, fdfX[1], fdfV[1]);
        u1 = x[1] + d1;
        u2 = x[1] + d2;
        // A secant step is usable only inside the bracket and against the sign of the derivative,
        // that is, downhill.
        ok1 = inBracket(x[0], x[2], u1) && sameDirection(fdfX[1], d1);
        ok2 = inBracket(x[0], x[2], u2) && sameDirection(fdfX[1], d2);
        olde = e;
        e = d;
        if (!ok1 && !ok2)
            {
          if (fdfX[1] >= 0)
            e = x[0] - x[1];
          else
            e = x[2] - x[1];
          d = 0.5 * e;
        } else {
          if (ok1 && ok2)
            d = Math.abs(d1) < Math.abs(d2) ? d1 : d2;
          else
            {
            if (ok1)
              d = d1;
            else
              d = d2;
          }
          // A secant step is accepted only if it is under half the step before last; steps landing
          // within tol2 of a bracket end are replaced by a tol1 step toward the midpoint.
          if (Math.abs(d) <= Math.abs(0.5 * olde)) {
            u = x[1] + d;
            if (u - x[0] < tol2 || x[2] - u < tol2)
              if (xm - x[1] >= 0)
                {
                d = tol1;
              } else {
                d = -tol1;
              }
          } else {
            // Bisects into the half that the derivative sign points to: a nonnegative slope means
            // the minimum lies toward x[0].
            if (fdfX[1] >= 0)
              e = x[0] - x[1];
            else
              e = x[2] - x[1];
            d = 0.5 * e;
          }
        }
      } else {
        if (fdfX[1] >= 0)
          e = x[0] - x[1];
        else
          e = x[2] - x[1];
        d = 0.5 * e;
      }
      // Steps are at least tol1 long; if such a minimal step raises f, x[1] is taken as the
      // minimum.
      if (Math.abs(d) >= tol1) {
        u = x[1] + d;
        fdfU = fdf(u);
      } else {
        if (d >= 0)
          u = x[1] + tol1;
        else
          u = x[1] - tol1;
        fdfU = fdf(u);
        if (fdfU[0] > fdfX[0]) {
          return fdfX[0];
        }
      }
      // A better u becomes the new x[1], and the old x[1] becomes a bracket end on the far side.
      if (fdfU[0] <= fdfX[0]) {
        if (u >= x[1])
          x[0] = x[1];
        else
          x[2] = x[1];
        v = w;
        assign(fdfV, fdfW);
        w = x[1];
        assign(fdfW, fdfX);
        x[1] = u;
        assign(fdfX, fdfU);
      } else {
        if (u < x[1])
          x[0] = u;
        else
          x[2] = u;
        // A worse u only shrinks the bracket, and may replace w or v as a fallback point for later
        // secant steps.
        if (fdfU[0] <= fdfW[0] || w == x[1]) {
          v = w;
          assign(fdfV, fdfW);
          w = u;
          assign(fdfW, fdfU);
        } else if (fdfU[0] < fdfV[0] ||
            v == x[1] || v == w) {
          v = u;
          assign(fdfV, fdfU);
        }
      }
    }

    // Reached after 500 iterations without convergence.
    throw new IllegalStateException("Too many iterations in dbrent");
  }

  private double secant(double x, double xa, double da, double db) {
    return (xa - x) * da / (da - db);
  }

  private boolean inBracket(double lo, double hi, double x) {
    return (lo - x) * (x - hi) > 0;
  }

  private boolean sameDirection(double a, double b) {
    // True when a and b have opposite signs or one is zero, which is how the step is checked to
    // point downhill.
    return a * b <= 0;
  }

  private void assign(double to[], double from[]) {
    for (int i = 0; i < to.length; i++)
      to[i] = from[i];
  }


}
