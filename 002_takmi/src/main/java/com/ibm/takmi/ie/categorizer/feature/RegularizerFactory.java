package com.ibm.takmi.ie.categorizer.feature;

import com.ibm.takmi.impl.std.ml.maxent.Example;
import com.ibm.takmi.impl.std.ml.maxent.ModelImpl;
import com.ibm.takmi.impl.std.ml.optimizer.util.ESEPRegularizer;
import com.ibm.takmi.impl.std.ml.optimizer.util.Regularizer;
import com.ibm.takmi.impl.std.ml.util.HyperParameterHeuristics;
import com.ibm.takmi.impl.std.ml.vector.CompressedDoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DenseDoubleVector;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;
import com.ibm.takmi.nlp.categorizer.search.OnlineSearchEngine;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory for creating an ESEP regularizer.
 */
public class RegularizerFactory {
	/**
	 * Logger for this class
	 */
	private static final Logger logger =
			Logger.getLogger(RegularizerFactory.class.getName(), "com.ibm.takmi.docat.resource.Messages");

	/**
	 * Featureset.
	 */
	private FeatureSetImpl featureSetImpl;
	
    /**
     * Sigma of the regularizer.
     */
    private double sigma;
    
    /**
     * Scale of biases.
     */
    private double biasScale = 1.0d;
    
    /**
     * Scale of skewness.
     */
    private double skewnessScale = 0.0d;
    
    /**
     * Model
     */
    private ModelImpl model;
    
    /**
     * Search engine.
     */ 
    private OnlineSearchEngine searchEngine;
    
    /**
     * Constructor 
     * @param featureSetExtractor featureSetExtractor
     * @param searchEngine search engine, may be null
     */
    public RegularizerFactory(FeatureSetImpl featureSetExtractor, OnlineSearchEngine searchEngine) {
        this.featureSetImpl = featureSetExtractor;
        this.searchEngine = searchEngine;
    }

    /**
     * Set sigma automatically using <code>HyperParameterHeuristics</code>.
     * @param examples training examples
     */
    public void setSigma(Example[] examples) {
        // The model must be set first because the heuristic needs its feature index size; calling
        // this before setModel fails here rather than inside the heuristic.
        if (model == null) {
            throw new IllegalStateException("ModelImpl has to be setted.");
        }
        sigma = HyperParameterHeuristics.normBasedVariance(examples, model.getXIndexSize());
        // A non-finite result, for example from an empty example set, falls back to a sigma of 1.0
        // so the regularizer always gets a usable value.
        if (Double.isNaN(sigma) || Double.isInfinite(sigma)) {
            sigma = 1.0d;
        }
		if (logger.isLoggable(Level.CONFIG)) {
			logger.log(Level.CONFIG, "IUSC0091I", new Double(sigma));
		}
    }

    /**
     * Set sigma manually.
     * @param sigma new sigma
     */
    public void setSigma(double sigma) {
        this.sigma = sigma;
    }

    /**
     * Create ESEP regularizer.
     * @param featureId
     * @return regularizer
     */
    public Regularizer createRegularizer(int featureId) {
        // The vectors are built on every call, so changes to sigma, scales, model or feature info
        // made before this call are picked up. getAverageVector also writes into the model's
        // weights as a side effect.
        return new ESEPRegularizer(
                sigma, getDegreeVector(featureId), getAverageVector(featureId), getSkewnessVector(featureId));
    }
    
    /**
     * Set model.
     * @param model model
     */
    public void setModel(ModelImpl model) {
        this.model = model;
    }
    
	/**
	 * Set the value of biasScale.
	 * @param biasScale the biasScale.
	 */
	public void setBiasScale(double biasScale) {
		this.biasScale = biasScale;
	}
	/**
	 * Set the value of skewnessScale.
	 * @param skewnessScale the skewnessScale.
	 */
	public void setSkewnessScale(double skewnessScale) {
		this.skewnessScale = skewnessScale;
	}
	
	/**
	 * @return Returns the biasScale.
	 */
	public double getBiasScale() {
		return biasScale;
	}

	/**
	 * @return Returns the skewnessScale.
	 */
	public double getSkewnessScale() {
		return skewnessScale;
	}

    /**
     * Create average vector using feature information.
     * @param featureId
     * @return average vector
     */
	private DoubleVector getAverageVector(int featureId) {
		if (featureSetImpl == null) {
			throw new IllegalStateException("FeatureSetImpl has to be setted.");
		}
		if (model == null) {
			throw new IllegalStateException("ModelImpl has to be setted.");
		}
		
		// Get the annotated feature info.
		AnnotatedFeatureInfo annotatedFeatureInfo = featureSetImpl.getAnnotatedFeatureInfo();

		// When a search engine is present, its feature info replaces the one from the feature set;
		// a null engine leaves the feature set's info in use.
		if (searchEngine != null) {
			annotatedFeatureInfo = searchEngine.getAnnotatedFeatureInfo(annotatedFeatureInfo);
		}
		
		DoubleVector w = model.getW();
		double[] trendArray = new double[w.getSize()];
		for (int i = 0; i < model.getYIndexSize(); ++i) {
			for (int j = 0; j < model.getXIndexSize(); ++j) {
				double positiveCount = annotatedFeatureInfo.getPositiveAnnotationCount(featureId, j);
				double negativeCount = annotatedFeatureInfo.getNegativeAnnotationCount(featureId, j);
				double annotationCount = annotatedFeatureInfo.getAnnotationCount(featureId, j);
				if (logger.isLoggable(Level.CONFIG)) {
					logger.log(Level.CONFIG, "IUSC0092I", new Object[] {new Double(positiveCount), new Double(negativeCount), new Double(annotationCount)});
				}

				// Each label i owns a block of weights starting at model.offset(i), and j indexes
				// a feature within that block.
				int index = model.offset(i) + j;
				// Label 0 takes the trend as positive minus negative and every other label takes
				// the opposite sign. For example, 3 positive, 1 negative and 4 annotations give
				// 0.5 for label 0 and -0.5 for the others.
				if (i == 0) {
					trendArray[index] = (positiveCount - negativeCount) / annotationCount;
				} else {
					trendArray[index] = (negativeCount - positiveCount) / annotationCount;
				}
				// Dividing by the number of labels minus one spreads the opposing trend across the
				// other labels. With a single label this divides by zero and gives an infinite or
				// NaN value.
				trendArray[index] /= (model.getYIndexSize() - 1);
				trendArray[index] *= sigma * biasScale;
				// Only weights that are still exactly zero are seeded with the trend, so weights
				// that are already trained stay as they are.
				if (w.get(index) == 0.0d) {
					w.set(index, trendArray[index]);
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST, "IUSC0093I", new Object[] {new Integer(index), new Double(trendArray[index])});
					}
				}
			}
		}
		
		// The array covers the whole weight vector, and positions not reached by the loops stay at
		// zero.
		DoubleVector trend = new DenseDoubleVector(trendArray);
		return trend;
	}

	/**
	 * Create skewness vector using feature information.
	 * @param featureId
	 * @return skewness vector
	 */
	private DoubleVector getSkewnessVector(int featureId) {
		if (featureSetImpl == null) {
			throw new IllegalStateException("FeatureSetImpl has to be setted.");
		}
		if (model == null) {
			throw new IllegalStateException("ModelImpl has to be setted.");
		}
		
		// Get the annotated feature info.
		AnnotatedFeatureInfo annotatedFeatureInfo = featureSetImpl.getAnnotatedFeatureInfo();

		if (searchEngine != null) {
			annotatedFeatureInfo = searchEngine.getAnnotatedFeatureInfo(annotatedFeatureInfo);
		}
		
		double[] skewnessArray = new double[model.getW().getSize()];
		for (int i = 0; i < model.getYIndexSize(); ++i) {
			for (int j = 0; j < model.getXIndexSize(); ++j) {
				double positiveCount = annotatedFeatureInfo.getPositiveAnnotationCount(featureId, j);
				double negativeCount = annotatedFeatureInfo.getNegativeAnnotationCount(featureId, j);
				double annotationCount = annotatedFeatureInfo.getAnnotationCount(featureId, j);
		
				if (i == 0) {
					// The skewness uses the same formula as the average vector with the sign
					// flipped, and is scaled by skewnessScale instead of sigma times biasScale.
					// With the default scale of 0.0 every element is zero.
					skewnessArray[model.offset(i) + j] = -((positiveCount - negativeCount) / annotationCount);
				} else {
					skewnessArray[model.offset(i) + j] = -((negativeCount - positiveCount) / annotationCount);
				}
				skewnessArray[model.offset(i) + j] /= (model.getYIndexSize() - 1);
				skewnessArray[model.offset(i) + j] *= skewnessScale;
			}
		}
		
		DoubleVector skewness = new DenseDoubleVector(skewnessArray);
		return skewness;
	}

    /**
     * Create degree vector; every element is 2.0.
     * @param featureId
     * @return degree vector
     */
	private DoubleVector getDegreeVector(int featureId) {
		// A compressed vector of size 0 with default 2.0 makes every element read as 2.0, whatever
		// the feature id.
		DoubleVector degree = new CompressedDoubleVector(0, 2.0d);
		
		return degree;
	}
}
