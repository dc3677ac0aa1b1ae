/*
 * Defines how a feature set reports the features that match a document held in a JCas.
 */
package com.ibm.takmi.nlp.categorizer;

import com.ibm.takmi.nlp.categorizer.feature.AbstractFeature;

import org.apache.uima.jcas.JCas;

public interface FeatureSet {
  AbstractFeature[] matchedFeatures(final JCas jcas); 
}
