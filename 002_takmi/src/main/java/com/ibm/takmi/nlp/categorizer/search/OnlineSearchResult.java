/*
 * Gathers the per-category interim results of an online search over one document. Each
 * addInterimResult call appends a query feature and interim result pair to the category's list. It
 * also marks the category and the whole result as found when that interim result matched. The
 * getters read a category's pairs back in insertion order, as interim results, as query features,
 * or as the flattened feature vector ids of those features. Each getter returns null for a
 * category that was never added.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.nlp.categorizer.feature.CategoryIdFeatureVectorIdPair;
import com.ibm.takmi.nlp.categorizer.search.query.SearchQueryFeature;
import com.ibm.takmi.util.IntBuffer;
import com.ibm.takmi.util.IntHashSet;
import com.ibm.takmi.util.IntKeyHashTable;

import java.util.ArrayList;
import java.util.List;

public class OnlineSearchResult {
	private boolean found = false;
	private IntKeyHashTable categoryIdToInterimResultMap = new IntKeyHashTable();
	private IntHashSet foundCategoryIdSet = new IntHashSet();
	
	/**
	 * Positions inside each two-element Object[] pair stored in the per-category lists; the
	 * getters depend on addInterimResult writing them in this order.
	 */
	private static final int SEARCH_QUERY_FEATURE_INDEX = 0;
	private static final int INTERIM_RESULT_INDEX = 1;

	/**
	 * A category counts as applied after any call, but as found only if at least one of its
	 * results matched. The found flag is never reset to false once set.
	 */
	public void addInterimResult(int categoryId, SearchQueryFeature queryFeature, OnlineSearchInterimResult result) {
		List list = (List)categoryIdToInterimResultMap.get(categoryId);
		if (list == null) {
			list = new ArrayList();
			categoryIdToInterimResultMap.put(categoryId, list);
		}
		
		if (result.isMatched()) {
			this.found = true;
			foundCategoryIdSet.add(categoryId);
		}
		
		list.add(new Object[] { queryFeature, result });
	}
	
	public int[] getFoundCategoryIds() {
		return foundCategoryIdSet.values();
	}
	
	public int[] getAppliedCategoryIds() {
		return categoryIdToInterimResultMap.keys();
	}

	public OnlineSearchInterimResult[] getInterimResults(int categoryId) {
		List list = (List)categoryIdToInterimResultMap.get(categoryId);
		if (list == null) {
			return null;
		}
		OnlineSearchInterimResult[] array = new OnlineSearchInterimResult[list.size()];
		for (int i = 0; i < list.size(); ++i) {
			array[i] = (OnlineSearchInterimResult)((Object[])list.get(i))[INTERIM_RESULT_INDEX];
		}
		return array;
	}
	
	public SearchQueryFeature[] getSearchQueryFeatures(int categoryId) {
		List list = (List)categoryIdToInterimResultMap.get(categoryId);
		if (list == null) {
			return null;
		}
		SearchQueryFeature[] array = new SearchQueryFeature[list.size()];
		for (int i = 0; i < list.size(); ++i) {
			array[i] = (SearchQueryFeature)((Object[])list.get(i))[SEARCH_QUERY_FEATURE_INDEX];
		}
		return array;
	}
	
	/**
	 * Walks every stored query feature of the category in insertion order and appends the feature
	 * vector id of each of its pairs. A feature whose pair array is null contributes nothing.
	 */
	public int[] getFeatureIdVector(int categoryId) {
		List list = (List)categoryIdToInterimResultMap.get(categoryId);
		if (list == null) {
			return null;
		}
		IntBuffer buffer = new IntBuffer();
		for (int i = 0; i < list.size(); ++i) {
			SearchQueryFeature queryFeature = (SearchQueryFeature)((Object[])list.get(i))[SEARCH_QUERY_FEATURE_INDEX];
			CategoryIdFeatureVectorIdPair[] pairs = queryFeature.getCategoryIdFeatureVectorIdPairList();
			for (int j = 0; pairs != null && j < pairs.length; ++j) {
				buffer.append(pairs[j].getFeatureVectorId());
			}
		}
		return buffer.toIntArray();
	}
	
	public boolean isFound() {
		return found;
	}
}
