/*
 * Holds the categorizer's features in two sorted lists, one of string features and one of lex
 * features, and reports which of them a UIMA document contains. add either merges a feature into
 * an equal one already present or inserts it at its sorted place, and adding a lex feature marks
 * the set uncompiled. matchedFeatures tests the string features against sentences. It then
 * rebuilds the lex groups with compile when needed and asks each group for its matched features.
 */
package com.ibm.takmi.nlp.categorizer.feature;

import com.ibm.takmi.nlp.categorizer.FeatureSet;
import com.ibm.takmi.util.IntIntHashTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.jcas.JCas;

public class FeatureSetImpl implements FeatureSet {
  /**
   * The class object is looked up by name once and cached in featureSetImplClass. Log messages are
   * keyed codes resolved from the named resource bundle.
   */
  private static final Logger logger = Logger.getLogger((FeatureSetImpl.featureSetImplClass == null ? (FeatureSetImpl.featureSetImplClass = loadClass("com.ibm.takmi.nlp.categorizer.feature.FeatureSetImpl")) : FeatureSetImpl.featureSetImplClass).getName(), "com.ibm.takmi.docat.resource.Messages");
  /**
   * Both lists stay sorted by the features' compareTo, which add relies on for
   * Collections.binarySearch.
   */
  protected final ArrayList stringFeatureList = new ArrayList(); protected final ArrayList lexFeatureList = new ArrayList();
  /**
   * Groups built by compile from runs of lex features. They are stale whenever compiled is false.
   */
  protected final ArrayList lexCompiledFeatureList = new ArrayList();
  protected final IntIntHashTable categoryIdToFeatureVectorIdSizeMap = new IntIntHashTable(Integer.MIN_VALUE, 0);
  
  /**
   * featureIdMax holds the largest id among inserted features. compiled starts true, so
   * matchedFeatures compiles only after a lex feature has been added.
   */
  protected int featureIdMax = 0; protected boolean compiled = true;

  static Class featureSetImplClass;
  
  /**
   * Copies every key and its value from the given map into the owned table instead of keeping a
   * reference to the argument.
   */
  public void setCategoryIdToFeatureVectorIdSizeMap(IntIntHashTable map) {
    int[] key = map.keys();
    for (int i = 0; i < key.length; i++) {
      int size = map.get(key[i]);
      categoryIdToFeatureVectorIdSizeMap.add(key[i], size);
    }
  }
  
  public AbstractFeature[] matchedFeatures(JCas jcas) {
    if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "IUSC0424I", jcas.getDocumentText());
    }
    List list = new ArrayList();
    for (int i = 0; i < this.stringFeatureList.size(); i++) {
      StringFeature feature = (StringFeature)this.stringFeatureList.get(i);
      if (feature.includes(jcas)) {
        list.add(feature);
      }
    }
    // Regroups the lex features lazily, so the groups reflect every add made since the last
    // compile.
    if (!this.compiled)
      compile(); 
    for (int i = 0; i < this.lexCompiledFeatureList.size(); i++) {
      LexCompiledFeature feature = (LexCompiledFeature)this.lexCompiledFeatureList.get(i);
      // A group returns null when none of its features matched, and the null test below then skips
      // it.
      LexFeature[] features = feature.includes(jcas);
      for (int j = 0; features != null && j < features.length; j++) {
        list.add(features[j]);
      }
    } 
    return (AbstractFeature[])list.toArray((AbstractFeature[])new AbstractFeature[list.size()]);
  }
  /**
   * Splits the sorted lexFeatureList into runs of adjacent features whose root nodes compare equal
   * when children are ignored, so each group tests its shared root once per word. For roots A, A,
   * B a boundary is found at index 2, giving groups [A, A] and [B]. Each group copies its sublist
   * into an array, so later inserts do not disturb built groups; they reset compiled instead.
   */
  public void compile() { this.lexCompiledFeatureList.clear();
    int featureBeginning = 0;
    for (int i = 1; i < this.lexFeatureList.size(); i++) {
      LexFeature preNode = (LexFeature)this.lexFeatureList.get(featureBeginning);
      LexFeature thisNode = (LexFeature)this.lexFeatureList.get(i);
      if (preNode.getFeatureNode().compareToWithoutChild(thisNode.getFeatureNode()) != 0) {
        LexCompiledFeature compiledFeature = new LexCompiledFeature(this.lexFeatureList.subList(featureBeginning, i), 1);
        this.lexCompiledFeatureList.add(compiledFeature);
        featureBeginning = i;
      } 
    } 
    // The last run is never closed inside the loop, so it is added here.
    LexCompiledFeature feature = new LexCompiledFeature(this.lexFeatureList.subList(featureBeginning, this.lexFeatureList.size()), 1);
    this.lexCompiledFeatureList.add(feature);
    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, "IUSC0425I", new Object[] { new Integer(this.lexFeatureList.size()), new Integer(this.lexCompiledFeatureList.size()) });
    }
    this.compiled = true; }
  
  /**
   * Returns the feature the set now holds. That is either f, newly inserted, or an equal feature
   * already present, which absorbs f's category and feature-vector id pairs. A merge leaves
   * featureIdMax unchanged.
   */
  public StringFeature add(StringFeature f) {
    int index = Collections.binarySearch(this.stringFeatureList, f);
    if (index > -1) {
      StringFeature preNode = (StringFeature)this.stringFeatureList.get(index);
      preNode.addCategoryIdFeatureVectorIdPair(f.getCategoryIdFeatureVectorIdPairList());
      return preNode;
    } 
    // Turns a negative binarySearch result into the insertion point; a result of -3 gives index 2.
    index = -(index + 1);
    if (this.featureIdMax < f.getId())
      this.featureIdMax = f.getId(); 
    this.stringFeatureList.add(index, f);
    return f;
  }
  
  public LexFeature add(LexFeature f) {
    int index = Collections.binarySearch(this.lexFeatureList, f);
    if (index > -1) {
      LexFeature preNode = (LexFeature)this.lexFeatureList.get(index);
      preNode.addCategoryIdFeatureVectorIdPair(f.getCategoryIdFeatureVectorIdPairList());
      return preNode;
    } 
    index = -(index + 1);
    if (this.featureIdMax < f.getId())
      this.featureIdMax = f.getId(); 
    // Only lex features are grouped, so only this add invalidates the compiled groups.
    this.compiled = false;
    this.lexFeatureList.add(index, f);
    return f;
  }
  
  public AbstractFeature[] getFeatures() {
    // String features fill the front of the array, and lex features follow at offset
    // stringFeatureList.size().
    AbstractFeature[] features = new AbstractFeature[this.stringFeatureList.size() + this.lexFeatureList.size()];
    for (int i = 0; i < this.stringFeatureList.size(); i++)
      features[i] = (AbstractFeature)this.stringFeatureList.get(i); 
    for (int i = 0; i < this.lexFeatureList.size(); i++)
      features[i + this.stringFeatureList.size()] = (AbstractFeature)this.lexFeatureList.get(i); 
    return features;
  }
  public int getSize() {
    return this.stringFeatureList.size() + this.lexFeatureList.size();
  }
  
  public IntIntHashTable getCategoryIdToFeatureVectorIdSizeMap() {
    return this.categoryIdToFeatureVectorIdSizeMap;
  }

  
  /**
   * Resolves a class by name and rethrows a missing class as NoClassDefFoundError, with the
   * original exception as cause.
   */
  static Class loadClass(String className) {
	  try {
	  return Class.forName(className);
	  } catch (ClassNotFoundException e) {
	  throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	} }

}
