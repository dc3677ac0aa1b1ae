package com.ibm.takmi.impl.std.ml.maxent;

import com.ibm.takmi.impl.std.ml.optimizer.Optimizer;
import com.ibm.takmi.impl.std.ml.optimizer.cg.ScaledConjugateGradient;
import com.ibm.takmi.impl.std.ml.optimizer.util.IterationListener;
import com.ibm.takmi.impl.std.ml.optimizer.util.Regularizer;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVectorIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MaximumEntorpy Model Learner
 */
public class Learner {
	private static final Logger logger = Logger.getLogger(Learner.class.getName());

	private ModelImpl model;
	private Regularizer regularizer = null;
	
	private List listenerList = null;
	
	/**
	 * Constructor
	 */
	public Learner() {
		this(null);
	}

	/**
	 * Constructor
	 * @param regularizer {@link Regularizer}
	 */
	public Learner(final Regularizer regularizer) {
		this.regularizer = regularizer;
	}
	
	/**
	 * Trains
	 * 
	 * @param examples optimizing examples
	 * @return model after otpmizing
	 */
	public ModelImpl learn(final Example[] examples) {
		// The one-argument learn needs setModel to have been called first.
		if(model == null) {
			throw new IllegalStateException("the model does not be setted.");
		}
		return learn(examples, model);
	}
	
	/**
	 * Trains
	 * 
	 * @param examples optimizing examples
	 * @param model initial model
	 * @return model after otpmizing
	 */
	public ModelImpl learn(final Example[] examples, final ModelImpl model) {
		// A null regularizer means training runs without a penalty term.
		if(logger.isLoggable(Level.CONFIG) && (regularizer != null)) {
			logger.config("IUSL0032I regularizer=" + regularizer.getClass());
		}
		final ObjectiveFunctionImpl obj = new ObjectiveFunctionImpl(examples, model, regularizer);
		
		final Optimizer optimizer = new ScaledConjugateGradient(obj);
		for(int i = 0; (listenerList != null) && (i < listenerList.size()); i++) {
			optimizer.addListener((IterationListener) listenerList.get(i));	
		}
		
		// The optimizer works on the model's weight vector in place, so the passed model is
		// modified and also returned.
		final double minimum = optimizer.optimize(model.getW());
		model.setObjectiveValue(minimum);
		// Weights below 1e-7 in magnitude are forced to exactly zero after optimising, matching
		// ModelWriter's default tolerance.
		deleteTinyValue(model.getW());
		
		return model;
	}
	
	private void deleteTinyValue(final DoubleVector w) {
		for(final DoubleVectorIterator it = w.iterator(); it.hasNext(); ) {
			if(Math.abs(it.next()) < 1.0e-7) {
				it.set(0.0);
			}
		}
	}
	
	/**
	 * Adds listener
	 * @param l IterationListener
	 */
	public void addListener(final IterationListener l) {
		// The list is created lazily; with no listeners it stays null and the loop in learn is
		// skipped.
		if(listenerList == null) {
			listenerList = new ArrayList();
		}
		listenerList.add(l);
	}
	
	/**
	 * Returns model.
	 * @return model
	 */
	public ModelImpl getModel() {
		return model;
	}

	/**
	 * Sets model. It is used as the initial model by {@link #learn(Example[])}. 
	 * @param model model
	 */
	public void setModel(final ModelImpl model) {
		this.model = model;
	}
}
