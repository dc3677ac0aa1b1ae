package com.ibm.takmi.impl.std.ml.maxent;

import com.ibm.takmi.impl.std.ml.vector.DoubleVector;
import com.ibm.takmi.impl.std.ml.vector.Vector;

/**
 * Predictor
 *
 */
public class Predictor {
	final private ModelImpl model;
	
	/**
	 * Constructor
	 * @param model ModelImpl
	 */
	public Predictor(final ModelImpl model) {
		this.model = model;
	}
	
	/**
	 * Predicts class index
	 * 
	 * @param x x vector
	 * @return predicted class index
	 */
	public int predict(final Vector x) {
		final DoubleVector w = model.getW();
		// Ties go to the higher label because of >=; starting at -Double.MAX_VALUE lets any finite
		// score win.
		double max = -Double.MAX_VALUE;;
		int label = 0; 
		for(int y = 0; y < model.getYIndexSize(); y++) {
			final double d = x.innerProduct(w, model.offset(y));
			if(d >= max) {
				max = d;
				label = y;
			}
		}
		
		return label;
	}
}
