package com.ibm.takmi.impl.std.ml.maxent;

import com.ibm.takmi.impl.std.ml.optimizer.util.LogLinearUtils;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;
import com.ibm.takmi.impl.std.ml.vector.Vector;

/**
 * DensityEstimeter for binary vector
 *
 */
public class DensityEstimeter {
	final private ModelImpl model;
	
	/**
	 * Constructor
	 * 
	 * @param model ModelImpl
	 */
	public DensityEstimeter(final ModelImpl model) {
		this.model = model;
	}
	
	/**
	 * Return a probability for each class
	 * @param x x
	 * @return probability for classes ranging (0.0,1.0)
	 */
	public double[] estimate(final Vector x) {
		// Computes softmax over label scores, normalised in log space so large scores do not
		// overflow exp.
		final DoubleVector w = model.getW();
		double z = 0.0;
		final double[] p = new double[model.getYIndexSize()];
		for(int y = 0; y < model.getYIndexSize(); y++) {
			p[y] = x.innerProduct(w, model.offset(y));
			// The first score seeds the running log-sum; logsumexp then folds in each further
			// label.
			if(y == 0) {
				z = p[y];
			} else {
				z = LogLinearUtils.logsumexp(z, p[y]);
			}
		}
		for(int y = 0; y < model.getYIndexSize(); y++) {
			// Subtracting the log normaliser z makes the probabilities sum to 1.
			p[y] = Math.exp(p[y] - z);
		}
		return p;
	}
}
