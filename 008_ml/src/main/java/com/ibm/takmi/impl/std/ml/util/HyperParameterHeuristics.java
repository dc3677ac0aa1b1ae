/*
 * Computes a scale value from binary feature vectors. It counts the entries whose iterator value
 * is 1 across all examples, logs the counts at CONFIG level and returns sqrt(n / count *
 * dimention). The two-dimensional overload pools the examples of every group, but there n is the
 * number of groups, not the number of examples.
 */
package com.ibm.takmi.impl.std.ml.util;

import com.ibm.takmi.impl.std.ml.maxent.Example;
import com.ibm.takmi.impl.std.ml.vector.BinaryVector;
import com.ibm.takmi.impl.std.ml.vector.BinaryVectorIterator;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HyperParameterHeuristics {

  /**
   * Assigned once in the static block at the end of the class, before any method can run.
   */
  private static final Logger logger;

  public static double normBasedVariance(Example[] data, int dimention) {

    double normSum = 0.0;
    for (int i = 0; i < data.length; i++) {
      // Each example's getX() must be a BinaryVector, or the cast throws ClassCastException.
      for (BinaryVectorIterator iter = ((BinaryVector) data[i].getX()).iterator(); iter.hasNext();) {
        final int value = iter.next();
        // CompressedBinaryVectorIterator.next() always returns 1, so for that type normSum is the
        // total number of stored indexes.
        if (value == 1) {
          normSum += 1.0;
        }
      }
    }

    if (logger.isLoggable(Level.CONFIG)) {
      logger.config(new StringBuffer().append("IUSL0078I examples.length=").append(data.length)
          .append("* dimention=")
          .append(dimention)
          .append("/ normSum=")
          .append(normSum)
          .toString());
    }

    // Example: 10 examples, 50 ones and dimention 20 give sqrt(10/50*20) = sqrt(4) = 2. A normSum
    // of 0 makes the quotient infinite, or NaN when there are no examples.
    return Math.sqrt(( (double) data.length / normSum) * (double) dimention);

  }
	
	public static double normBasedVariance(Example[][] data, int dimention) {
	
		double normSum = 0.0;
		for (int i = 0; i < data.length; i++) {
			Example[] temp = data[i];
			for (int j = 0; j < temp.length; j++) {
			  for (BinaryVectorIterator iter = ((BinaryVector) temp[j].getX()).iterator(); iter.hasNext();) {
			    final int value = iter.next();
			    if (value == 1) {
			      normSum += 1.0;
			    }
			  }
			}
		}
		
		if (logger.isLoggable(Level.CONFIG)) {
      logger.config(new StringBuffer().append("IUSL0079I examples.length=")
          .append(data.length)
          .append("* dimention=")
          .append(dimention)
          .append("/ normSum=")
          .append(normSum)
          .toString());
    }
		
		// Here data.length counts groups, e.g. 2 groups with 20 ones in total and dimention 10
		// give sqrt(2/20*10) = 1.
		return Math.sqrt(((double) data.length / normSum) * (double) dimention);
	
	}

static {
  logger = Logger.getLogger(HyperParameterHeuristics.class.getName());
}

}
