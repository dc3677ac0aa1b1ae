/*
 * Tallies, for each pair of category ID and feature vector ID that a feature carries, how many
 * times it was annotated positively and how many times negatively. Both addFeatureAnnotation
 * overloads walk the feature's pair list and raise one of two counters in a nested table, creating
 * entries the first time a pair appears. The three getters read the same table and return
 * NO_COUNT_AVAILABLE when either the category or the vector has no entry.
 */
package com.ibm.takmi.ie.categorizer.feature;

import com.ibm.takmi.nlp.categorizer.feature.AbstractFeature;
import com.ibm.takmi.nlp.categorizer.feature.CategoryIdFeatureVectorIdPair;
import com.ibm.takmi.nlp.categorizer.search.query.SearchQueryFeature;
import com.ibm.takmi.util.IntKeyHashTable;

import java.util.logging.Logger;

/**
 * Counts positive and negative annotations per category ID and feature vector ID.
 */
public class AnnotatedFeatureInfo {
    private static final Logger logger = Logger.getLogger(AnnotatedFeatureInfo.class.getName(),
            "com.ibm.takmi.docat.resource.Messages");

    /* Return value to indicate there is no count available */
    public static final int NO_COUNT_AVAILABLE = -1;

    /**
     * Outer table keyed by category ID. Each value is an inner IntKeyHashTable keyed by feature
     * vector ID, whose values are int[2] arrays holding the positive count at index 0 and the
     * negative count at index 1. Entries are only ever added, never removed.
     */
    private IntKeyHashTable categoryIdToFeatureAnnotationMap = new IntKeyHashTable();

    public AnnotatedFeatureInfo() {
    }

    /**
     * A null feature is ignored. Each pair in the feature's list gets one increment, so a feature
     * carrying pairs for categories 3 and 7 raises one counter under each. isNot picks the
     * negative counter; otherwise the positive one is raised.
     */
    public void addFeatureAnnotation(AbstractFeature feature, boolean isNot) {
        if (feature == null) {
            return;
        }

        CategoryIdFeatureVectorIdPair[] pairArray =
            feature.getCategoryIdFeatureVectorIdPairList();
        for (int i = 0; i < pairArray.length; i++) {
            int categoryId = pairArray[i].getCategoryId();
            int featureVectorId = pairArray[i].getFeatureVectorId();
            // The inner table for the category is created when first needed and stored before use,
            // so later pairs for the same category find and reuse it.
            IntKeyHashTable featureVectorIdToAnnotationCountMap =
                (IntKeyHashTable) categoryIdToFeatureAnnotationMap.get(categoryId);
            if (featureVectorIdToAnnotationCountMap == null) {
                featureVectorIdToAnnotationCountMap = new IntKeyHashTable();
                categoryIdToFeatureAnnotationMap.put(categoryId, featureVectorIdToAnnotationCountMap);
            }

            // A fresh array starts at {0, 0}, so the first annotation leaves it at {1, 0} or {0,
            // 1}.
            int[] apCountArray = (int[]) featureVectorIdToAnnotationCountMap.get(featureVectorId);
            if (apCountArray == null) {
                apCountArray = new int[2]; // [0]: positive count, [1]: negative count
                featureVectorIdToAnnotationCountMap.put(featureVectorId, apCountArray);
            }

            if (isNot) {
                ++apCountArray[1]; // not count
            } else {
                ++apCountArray[0]; // positive count
            }
        }
    }

    /**
     * Does the same counting as the AbstractFeature overload, applied to the pair list of a search
     * query feature. Both overloads write into the same table, so their counts add together.
     */
    public void addFeatureAnnotation(SearchQueryFeature feature, boolean isNot) {
        if (feature == null) {
            return;
        }

        CategoryIdFeatureVectorIdPair[] pairArray =
            feature.getCategoryIdFeatureVectorIdPairList();
        for (int i = 0; i < pairArray.length; i++) {
            int categoryId = pairArray[i].getCategoryId();
            int featureVectorId = pairArray[i].getFeatureVectorId();
            IntKeyHashTable featureVectorIdToAnnotationCountMap =
                (IntKeyHashTable) categoryIdToFeatureAnnotationMap.get(categoryId);
            if (featureVectorIdToAnnotationCountMap == null) {
                featureVectorIdToAnnotationCountMap = new IntKeyHashTable();
                categoryIdToFeatureAnnotationMap.put(categoryId, featureVectorIdToAnnotationCountMap);
            }

            int[] apCountArray = (int[]) featureVectorIdToAnnotationCountMap.get(featureVectorId);
            if (apCountArray == null) {
                apCountArray = new int[2]; // [0]: positive count, [1]: negative count
                featureVectorIdToAnnotationCountMap.put(featureVectorId, apCountArray);
            }

            if (isNot) {
                ++apCountArray[1]; // not count
            } else {
                ++apCountArray[0]; // positive count
            }
        }
    }

    /**
     * Sums both counters. For example, after two positive and one negative annotation on category
     * 3, vector 0, this returns 3, while the positive and negative getters return 2 and 1.
     */
    public int getAnnotationCount(int categoryId, int featureVectorId) {
        // categoryId included in the given category tree?
        IntKeyHashTable featureVectorIdToAnnotationCountMap =
            (IntKeyHashTable) categoryIdToFeatureAnnotationMap.get(categoryId);
        // A missing category and a missing vector both give -1. Counters only grow from zero, so a
        // real count is never negative and cannot be confused with this value.
        if (featureVectorIdToAnnotationCountMap == null) {
            return NO_COUNT_AVAILABLE;
        }

        // a given feature also included in the given category tree?
        int[] apCountArray =
            (int[]) featureVectorIdToAnnotationCountMap.get(featureVectorId);
        if (apCountArray == null) {
            return NO_COUNT_AVAILABLE;
        }

        return apCountArray[0] + apCountArray[1];
    }

    /**
     * Reads index 0 of the same array, behind the same two lookups as getAnnotationCount.
     */
    public int getPositiveAnnotationCount(int categoryId, int featureVectorId) {
        // categoryId included in the given category tree?
        IntKeyHashTable featureVectorIdToAnnotationCountMap =
            (IntKeyHashTable) categoryIdToFeatureAnnotationMap.get(categoryId);
        if (featureVectorIdToAnnotationCountMap == null) {
            return NO_COUNT_AVAILABLE;
        }

        // a given feature also included in the given category tree?
        int[] apCountArray =
            (int[]) featureVectorIdToAnnotationCountMap.get(featureVectorId);
        if (apCountArray == null) {
            return NO_COUNT_AVAILABLE;
        }

        return apCountArray[0]; // positive count
    }

    /**
     * Reads index 1, the counter raised when isNot was true.
     */
    public int getNegativeAnnotationCount(int categoryId, int featureVectorId) {
        // categoryId included in the given category tree?
        IntKeyHashTable featureVectorIdToAnnotationCountMap =
            (IntKeyHashTable) categoryIdToFeatureAnnotationMap.get(categoryId);
        if (featureVectorIdToAnnotationCountMap == null) {
            return NO_COUNT_AVAILABLE;
        }

        // a given feature also included in the given category tree?
        int[] apCountArray =
            (int[]) featureVectorIdToAnnotationCountMap.get(featureVectorId);
        if (apCountArray == null) {
            return NO_COUNT_AVAILABLE;
        }

        return apCountArray[1]; // not count
    }
}
