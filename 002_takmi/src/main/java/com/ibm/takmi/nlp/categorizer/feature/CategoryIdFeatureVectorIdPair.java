/*
 * Holds one link from a category id to a feature-vector id, with a flag marking the link as
 * negative; all fields are final, so a pair never changes after construction.
 */
package com.ibm.takmi.nlp.categorizer.feature;

public class CategoryIdFeatureVectorIdPair {
	private final int categoryId;
	private final int featureVectorId;
	private final boolean negative;
	
	public CategoryIdFeatureVectorIdPair(int categoryId,
													 int featureVectorId,
													 boolean negative) {
		this.categoryId = categoryId;
		this.featureVectorId = featureVectorId;
		this.negative = negative;
	}
	
	public int getCategoryId() {
		return categoryId;
	}
	
	public int getFeatureVectorId() {
		return featureVectorId;
	}
	
	public boolean isNegative() {
		return negative;
	}
}
