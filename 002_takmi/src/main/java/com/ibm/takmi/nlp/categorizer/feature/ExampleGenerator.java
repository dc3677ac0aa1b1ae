/*
 * Turns one annotated document into labelled training examples, one per category id. Category ids
 * come from an optional online search engine and from the features that the feature set finds in
 * the text; for matched features, only categories named in the positive or negative arrays are
 * kept. The feature-vector ids collected per category are then packed into a
 * CompressedBinaryVector and wrapped in an Example. The returned table is keyed by category id and
 * holds Example values.
 */
package com.ibm.takmi.nlp.categorizer.feature;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.impl.std.ml.maxent.Example;
import com.ibm.takmi.impl.std.ml.vector.CompressedBinaryVector;
import com.ibm.takmi.nlp.categorizer.search.OnlineSearchEngine;
import com.ibm.takmi.nlp.categorizer.search.OnlineSearchResult;
import com.ibm.takmi.util.IntHashSet;
import com.ibm.takmi.util.IntKeyHashTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.JCas;

public class ExampleGenerator {
	/**
	 * Labels passed to Example: 0 for positive, 1 for negative.
	 */
	public static final int POSITIVE_LABEL = 0;
	public static final int NEGATIVE_LABEL = 1;
	
	private final FeatureSetImpl featureSet;
	private final OnlineSearchEngine searchEngine;
	
	public ExampleGenerator(FeatureSetImpl featureSet) {
		this(featureSet, null);
	}
	
	public ExampleGenerator(FeatureSetImpl featureSet, OnlineSearchEngine searchEngine) {
		this.featureSet = featureSet;
		this.searchEngine = searchEngine;
	}
	
	public IntKeyHashTable generate(JCas aText, int[] positiveCategoryIdArray, int[] negativeCategoryIdArray)
		throws MilneException {
		final IntKeyHashTable categoryIdFeatureVectorMap = new IntKeyHashTable();
		final IntHashSet negativeCategoryIdSet = new IntHashSet();
		
		// Search results are added for every found category, without the positive/negative filter
		// applied to matched features below, and they never enter the negative set themselves.
		if (searchEngine != null) {
			final OnlineSearchResult onlineSearchResult = searchEngine.search(aText);
			if (onlineSearchResult != null) {
				int[] positiveCategoryIds = onlineSearchResult.getFoundCategoryIds();
				for (int i = 0; i < positiveCategoryIds.length; i++) {
					int[] featureVector =
						onlineSearchResult.getFeatureIdVector(positiveCategoryIds[i]);
					if (featureVector != null) {
						List featureList = (List)categoryIdFeatureVectorMap.get(positiveCategoryIds[i]);
						if (featureList == null) {
							featureList = new ArrayList();
							categoryIdFeatureVectorMap.put(positiveCategoryIds[i], featureList);
						}
						for (int j = 0; j < featureVector.length; j++)
							featureList.add(new Integer(featureVector[j]));
					}
				}
			}
		}
		
		final AbstractFeature[] matchedFeatureArray = featureSet.matchedFeatures(aText);
		for (int i = 0; i < matchedFeatureArray.length; i++) {
			CategoryIdFeatureVectorIdPair[] pairList =
				matchedFeatureArray[i].getCategoryIdFeatureVectorIdPairList();
			// With positive {3}, negative {5} and pairs (3,10), (5,11), (7,12), category 7 is
			// skipped, category 3 collects [10], and category 5 collects [11] and is marked
			// negative. A category listed in both arrays is marked negative.
			for (int j = 0; j < pairList.length; j++) {
				int pairCategoryId = pairList[j].getCategoryId();
				boolean isPositive = isExample(pairCategoryId, positiveCategoryIdArray);
				boolean isNegative = isExample(pairCategoryId, negativeCategoryIdArray);
				// 正例にも負例にも含まれないカテゴリは処理しない
				if (!isPositive && !isNegative)
					continue;
				
				List featureList = (List)categoryIdFeatureVectorMap.get(pairCategoryId);
				if (featureList == null) {
					featureList = new ArrayList();
					categoryIdFeatureVectorMap.put(pairCategoryId, featureList);
				}
				featureList.add(new Integer(pairList[j].getFeatureVectorId()));
				
				if (isNegative)
					negativeCategoryIdSet.add(pairCategoryId);
			}
		}
		
		// Keys are read once into an array, then each List value is overwritten under the same key
		// by an Example, so the table switches from lists to examples.
		final int[] categoryIdArray = categoryIdFeatureVectorMap.keys();
		for (int i = 0; i < categoryIdArray.length; i++) {
			List featureList = (List)categoryIdFeatureVectorMap.get(categoryIdArray[i]);
			CompressedBinaryVector compressedBinaryVector =
				new CompressedBinaryVector(featureList);
			// The label follows the negative array, not the pair's own negative flag.
			int label = negativeCategoryIdSet.contains(categoryIdArray[i])?
				NEGATIVE_LABEL:POSITIVE_LABEL;
			Example example = new Example(compressedBinaryVector, label);
			categoryIdFeatureVectorMap.put(categoryIdArray[i], example);
		}
		
		return categoryIdFeatureVectorMap;
	}
	
	/**
	 * A null array counts as empty, so it matches no id.
	 */
	private boolean isExample(int id, int[] exampleArray) {
		for (int i = 0; exampleArray != null && i < exampleArray.length; i++)
			if (exampleArray[i] == id)
				return true;
		return false;
	}
}
