/*
 * Builds, for one document, a table from category id to a CompressedBinaryVector of feature-vector
 * ids, with no labels attached. Ids come from an optional online search engine set through
 * setSearchEngine and from every category attached to each feature that the feature set matches in
 * the text. Unlike ExampleGenerator, no category is filtered out. After both sources are gathered,
 * each category's id list is replaced in place by its compressed vector.
 */
package com.ibm.takmi.nlp.categorizer.feature;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.impl.std.ml.vector.CompressedBinaryVector;
import com.ibm.takmi.nlp.categorizer.search.OnlineSearchEngine;
import com.ibm.takmi.nlp.categorizer.search.OnlineSearchResult;
import com.ibm.takmi.util.IntKeyHashTable;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.jcas.JCas;

public class FeatureExtractor {
	private static final Logger logger =
		Logger.getLogger(FeatureExtractor.class.getName(), "com.ibm.takmi.docat.resource.Messages");
	
	private final FeatureSetImpl featurteSet;
	/**
	 * Null until setSearchEngine is called; while it is null, extract skips the search step.
	 */
	private OnlineSearchEngine searchEngine;
	
	public FeatureExtractor(FeatureSetImpl featurteSet) {
		this.featurteSet = featurteSet;
	}

	public void setSearchEngine(OnlineSearchEngine searchEngine) {
		this.searchEngine = searchEngine;
	}

	public boolean hasSearchEngine() {
		return searchEngine != null;
	}
	
	public IntKeyHashTable extract(JCas aText) throws MilneException {
		final IntKeyHashTable categoryIdFeatureVectorMap = new IntKeyHashTable();
		
		if (hasSearchEngine()) {
			final OnlineSearchResult onlineSearchResult = searchEngine.search(aText);
			// A null search result is logged at INFO, and the document is still matched against
			// the feature set below.
			if (onlineSearchResult != null) {
				int[] positiveCategoryIds = onlineSearchResult.getFoundCategoryIds();
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, "IUSC0410I", new Integer(positiveCategoryIds.length));

				for (int i = 0; i < positiveCategoryIds.length; i++) {
					int[] featureVector =
						onlineSearchResult.getFeatureIdVector(positiveCategoryIds[i]);
					// 特徴ベクトルがない場合は無視
					if (featureVector == null || featureVector.length < 1)
						continue;
					
					// Lists are created lazily per category, so a category appears in the result
					// only if at least one id was added for it.
					List featureList = (List)categoryIdFeatureVectorMap.get(positiveCategoryIds[i]);
					if (featureList == null) {
						featureList = new ArrayList();
						categoryIdFeatureVectorMap.put(positiveCategoryIds[i], featureList);
					}
					for (int j = 0; j < featureVector.length; j++)
						featureList.add(new Integer(featureVector[j]));
				}
			} else {
				if (logger.isLoggable(Level.INFO))
					logger.log(Level.INFO, "IUSC0411I");
			}
		}
		
		// 文書テキストがある場合のみ特徴リストを照合する
		if (aText.getDocumentText() != null &&
				aText.getDocumentText().length() > 0) {
			// Skipped for null or empty document text, in which case only search results can
			// appear; an empty document with no search engine yields an empty table.
			final AbstractFeature[] matchedFeatureArray = featurteSet.matchedFeatures(aText);
			if (logger.isLoggable(Level.FINEST))
				logger.log(Level.FINEST, "IUSC0412I", new Integer(matchedFeatureArray.length));
			
			for (int i = 0; i < matchedFeatureArray.length; i++) {
				AbstractFeature feature = matchedFeatureArray[i];
				if (logger.isLoggable(Level.FINEST))
					logger.log(Level.FINEST, "IUSC0413I", feature);
				
				CategoryIdFeatureVectorIdPair[] pairList =
					feature.getCategoryIdFeatureVectorIdPairList();
				for (int j = 0; j < pairList.length; j++) {
					List featureList = (List)categoryIdFeatureVectorMap.get(pairList[j].getCategoryId());
					if (featureList == null) {
						featureList = new ArrayList();
						categoryIdFeatureVectorMap.put(pairList[j].getCategoryId(), featureList);
					}
					featureList.add(new Integer(pairList[j].getFeatureVectorId()));
				}
			}
		}
		
		// Values change type here from List to CompressedBinaryVector under the same keys, so
		// callers see only vectors.
		final int[] categoryIdArray = categoryIdFeatureVectorMap.keys();
		for (int i = 0; i < categoryIdArray.length; i++) {
			List featureList = (List)categoryIdFeatureVectorMap.get(categoryIdArray[i]);
			CompressedBinaryVector compressedBinaryVector = new CompressedBinaryVector(featureList);
			categoryIdFeatureVectorMap.put(categoryIdArray[i], compressedBinaryVector);
		}
		
		return categoryIdFeatureVectorMap;
	}
}
