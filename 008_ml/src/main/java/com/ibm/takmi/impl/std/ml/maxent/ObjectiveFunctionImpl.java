package com.ibm.takmi.impl.std.ml.maxent;

import com.ibm.takmi.impl.std.ml.optimizer.util.GaussianRegularizer;
import com.ibm.takmi.impl.std.ml.optimizer.util.LogLinearUtils;
import com.ibm.takmi.impl.std.ml.optimizer.util.ObjectiveFunction;
import com.ibm.takmi.impl.std.ml.optimizer.util.Regularizer;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;
import com.ibm.takmi.impl.std.ml.vector.Vector;

/**
 * MaximumEntorpy ObjectiveFunction for binary vector
 *
 */
public class ObjectiveFunctionImpl implements ObjectiveFunction {
	private final Example[] examples;
	private final ModelImpl model;
	private final Regularizer regularizer;
	
	/**
	 * Contructor.
	 * It uses gaussian regularizer by default.
	 * 
	 * @param examples array of example
	 * @param model ModelImpl
	 * @param variance variance for gaussian prior
	 */
	public ObjectiveFunctionImpl(final Example[] examples, final ModelImpl model, final double variance) {
		// Uses a Gaussian prior with the given variance.
		this(examples, model, new GaussianRegularizer(variance));
	}
	
	/**
	 * Contructor. Use this method if you want to change regularizer.
	 * 
	 * @param examples array of example
	 * @param model ModelImpl
	 * @param regularizer regularizer
	 */
	public ObjectiveFunctionImpl(final Example[] examples, final ModelImpl model, final Regularizer regularizer) {
		this.examples = examples;
		this.model = model;
		this.regularizer = regularizer;
	}
	
	/**
	 * Computes a value of objective function at specified point 
	 * @param w point
	 * return a value of objective function
	 */
	public final double f(final DoubleVector w) {
		// Negative log-likelihood: for each example, add the log of the summed exp scores over all
		// labels and subtract the true label's score.
		double f = 0.0;
		for(int i = 0; i < examples.length; i++) {
			final Example example = examples[i];
			double logsum = 0.0;
			for(int j = 0; j < model.getYIndexSize(); j++) {
				final double p = innerProduct(example.getX(), j, w);
				if(j == example.getY()) {
					f -= p;
				}
				if(j == 0) {
					logsum = p;
				} else {
					logsum = LogLinearUtils.logsumexp(logsum, p);
				}
			}
			f += logsum;
		}
		
		// The penalty is added only when a regularizer is present and reports itself valid.
		if(isRegularizationOn()) {
			f += regularizer.getRegularizationValue(w);
		}
		return f;
	}
	
	private boolean isRegularizationOn() {
		return (regularizer != null) && regularizer.isValid();
	}

	/**
	 * Computes a value with derivative of function at specified point
	 * @param w point
	 * @param dest a vector for derivative of function
	 * return a value of objective function
	 */
	public final double fdf(final DoubleVector w, final DoubleVector dest) {
		// Same value as f, plus the gradient accumulated into dest.
		double f = 0.0;
		for(int i = 0; i < examples.length; i++) {
			final Example example = examples[i];
			double logsum = 0.0;
			final double[] p = new double[model.getYIndexSize()];
			for(int j = 0; j < model.getYIndexSize(); j++) {
				p[j] = innerProduct(example.getX(), j, w);
				if(j == example.getY()) {
					f -= p[j];
				}
				if(j == 0) {
					logsum = p[j];
				} else {
					logsum = LogLinearUtils.logsumexp(logsum, p[j]);
				}
			}
			f += logsum;
			// derivative of f
			for(int j = 0; j < model.getYIndexSize(); j++) {
				// The gradient for each label is its predicted probability minus 1 for the true
				// label, scaled into that label's block by the example's features.
				double val = Math.exp(p[j] - logsum);
				final int offset = model.offset(j);
				if(j == example.getY()) {
					val -= 1.0;
				}
				// Gradient terms are added into dest, never assigned, so dest must start at zero
				// on each call.
				example.getX().addTo(dest, offset, val);
			}
		}
		// add penalty term
		if(isRegularizationOn()) {
			f += regularizer.getRegularizationValue(w);
			// The penalty's gradient is added after the data term so that dest holds both.
			regularizer.regularizeDerivative(w, dest);
		}
		
		return f;
	}
	
	private double innerProduct(final Vector x, final int y, final DoubleVector w) {
		final int offset = model.offset(y);
		final double val = x.innerProduct(w, offset);
		return val;
	}
}
