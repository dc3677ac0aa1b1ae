/*
 * Assigns category IDs to a document held in a UIMA JCas. A FeatureExtractor built over the
 * feature set turns the document into one feature vector per category. Each vector is passed to
 * that category's Predictor, and categories whose prediction is 0 are collected. Attaching a
 * search engine with setSearchEngine also lets empty documents go through extraction. A settable
 * limit caps how many IDs one call returns.
 */
package com.ibm.takmi.nlp.categorizer;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.impl.std.ml.maxent.Predictor;
import com.ibm.takmi.impl.std.ml.vector.Vector;
import com.ibm.takmi.nlp.categorizer.feature.FeatureExtractor;
import com.ibm.takmi.nlp.categorizer.feature.FeatureSetImpl;
import com.ibm.takmi.nlp.categorizer.search.OnlineSearchEngine;
import com.ibm.takmi.util.IntBuffer;
import com.ibm.takmi.util.IntKeyHashTable;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.jcas.JCas;

public class Categorizer {
  private static final Logger logger
    = Logger.getLogger(Categorizer.class.getName(), "com.ibm.takmi.docat.resource.Messages");

  private final FeatureSet featureSet;

  private final FeatureExtractor featureExtractor;

  /**
   * 定義値は，カテゴリID が，当該カテゴリに属するか否かの情報を表す．
   */
  private final IntKeyHashTable categoryIdToPredictor;

  /**
   * カテゴリ分類する際に自動割り当て数の上限の値
   */
  private int categoryAssignNumberLimit = Integer.MAX_VALUE;
  
  public Categorizer(final FeatureSetImpl featureSet,
      final IntKeyHashTable categoryIdToPredictor) {
    this.featureSet = featureSet;
    this.featureExtractor = new FeatureExtractor(featureSet);
    this.categoryIdToPredictor = categoryIdToPredictor;
  }

  public void setSearchEngine(final OnlineSearchEngine engine) {
    this.featureExtractor.setSearchEngine(engine);
  }

  /**
   * Null or empty text returns null unless a search engine is attached; in that case extraction
   * still runs on the empty document. Otherwise the result lists matching category IDs in the
   * order the vector table returns its keys.
   */
  public int[] categorize(JCas jcas) throws MilneException {
    if (jcas.getDocumentText() == null || jcas.getDocumentText().length() < 1) {
      if(logger.isLoggable(Level.FINE)){
        logger.log(Level.FINE, "IUSC0364I");
      }
      if (!this.featureExtractor.hasSearchEngine()) {
        return null;
      }
    }
    
    // document の内容から特徴量の抽出
    final IntKeyHashTable categoryIdToFeatureVectorMap = this.featureExtractor.extract(jcas);
    // 特徴量ベクトルを持つ各カテゴリについて，predictor の判定結果が 0 の
    // カテゴリに分類する
    final int[] categoryIds = categoryIdToFeatureVectorMap.keys();
    
    final IntBuffer categoryIdBuffer = new IntBuffer();
    
    // The loop stops as soon as the buffer reaches the limit. For example, with a limit of 2 and
    // three categories predicting 0, only the first two in key order are returned. A category that
    // has a vector but no predictor is skipped.
    for (int i = 0; i < categoryIds.length &&
                    categoryIdBuffer.getSize() < this.categoryAssignNumberLimit; i++) {
      Predictor predictor = null;
      Vector vector = (Vector)categoryIdToFeatureVectorMap.get(categoryIds[i]);
      predictor = (Predictor)this.categoryIdToPredictor.get(categoryIds[i]);
      if (predictor != null && predictor.predict(vector) == 0) {
        categoryIdBuffer.append(categoryIds[i]);
      }
    }
    
    return categoryIdBuffer.toIntArray();
  }

  /**
   * These are the IDs that have a loaded predictor, which is the set of categories categorize can
   * ever return.
   */
  public int[] getCategorizableIds() {
    return this.categoryIdToPredictor.keys();
  }

  /**
   * カテゴリ分類する際に自動割り当て数の上限値の取得
   * @return
   */
  public int getCategoryAssignNumberLimit() {
    return categoryAssignNumberLimit;
  }

  /**
   * カテゴリ分類する際に自動割り当て数の上限値の設定
   * @param categoryAssignNumberLimit
   * 自動割り当て数の上限値
   */
  public void setCategoryAssignNumberLimit(int categoryAssignNumberLimit) {
    // A limit of 0 or below makes categorize return an empty array, because the loop condition
    // fails before the first iteration.
    this.categoryAssignNumberLimit = categoryAssignNumberLimit;
  }
} // class Categorizer
