/*
 * Builds the feature set for categorization by turning labeled text ranges in a UIMA CAS into
 * string and lex features. The features are deduplicated in sorted lists inherited from the parent
 * class, and their category links and annotation counts are recorded. Each addStringFeature or
 * addLexFeature call builds a feature and keeps the stored copy if an equal one already exists. It
 * then links that feature to every label's category ID and counts the annotation in the shared
 * AnnotatedFeatureInfo.
 */
package com.ibm.takmi.ie.categorizer.feature;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.ie.model.LabeledPositions;
import com.ibm.takmi.nlp.categorizer.feature.AbstractFeature;
import com.ibm.takmi.nlp.categorizer.feature.LexFeature;
import com.ibm.takmi.nlp.categorizer.feature.StringFeature;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.apache.uima.jcas.JCas;

/**
 * Methods for building feature set.
 */
public class FeatureSetImpl extends com.ibm.takmi.nlp.categorizer.feature.FeatureSetImpl {
    private static final Logger logger = Logger.getLogger(FeatureSetImpl.class.getName(),
            "com.ibm.takmi.docat.resource.Messages");

    /**
     * Built from the category tree given to the constructor; string features use
     * StringFeatureBuilder statically instead.
     */
    private final LexFeatureBuilder lexFeatureBuilder;
    private final AnnotatedFeatureInfo annotatedFeatureInfo;

    public FeatureSetImpl(CategoryTree categoryTree) {
        this.lexFeatureBuilder = new LexFeatureBuilder(categoryTree);
        this.annotatedFeatureInfo = new AnnotatedFeatureInfo();
    }

    /**
     * Because add may return an already stored equal feature, category links and annotation counts
     * for repeated ranges build up on that one instance, not on the newly built one.
     */
    public StringFeature addStringFeature(Range range, LabeledPositions labeledPositions, JCas cas) {
        StringFeature stringFeature = add(
            StringFeatureBuilder.build(range, labeledPositions, cas));
        addCategoryId(stringFeature, labeledPositions);
        annotatedFeatureInfo.addFeatureAnnotation(stringFeature, labeledPositions.isNot());
        return stringFeature;
    }

    public LexFeature addLexFeature(Range range, LabeledPositions labeledPositions, JCas cas)
        throws InternalMilneException
    {
        LexFeature lexFeature = add(
            lexFeatureBuilder.build(range, labeledPositions, cas));
        addCategoryId(lexFeature, labeledPositions);
        annotatedFeatureInfo.addFeatureAnnotation(lexFeature, labeledPositions.isNot());
        return lexFeature;
    }

    /**
     * For each label, passes the category ID and the value currently held for it in
     * categoryIdToFeatureVectorIdSizeMap. When the feature reports the pair as added, that value
     * grows by one, so the next pair added for the category gets the next number.
     */
    private void addCategoryId(AbstractFeature feature, LabeledPositions labeledPositions) {
        List labels = labeledPositions.getLabels();
        for (int i = 0; i < labels.size(); i++)
        {
            int categoryId = ((Integer)labels.get(i)).intValue();
            if (feature.addCategoryIdFeatureVectorIdPair(
                categoryId, categoryIdToFeatureVectorIdSizeMap.get(categoryId),
                labeledPositions.isNot()))
            {
                categoryIdToFeatureVectorIdSizeMap.add(categoryId, 1);
            }
        }
    }

    public StringFeature add(StringFeature stringFeature) {
        // The binary search assumes stringFeatureList is kept sorted, and inserting at -(index +
        // 1) keeps it sorted: a result of -3 inserts at position 2. A new feature gets an ID only
        // when it is actually inserted.
        int index = Collections.binarySearch(stringFeatureList, stringFeature);
        if (0 <= index) {
            return (StringFeature)stringFeatureList.get(index);
        }

        index = -(index + 1);
        stringFeature.setId(createNextFeatureId());
        stringFeatureList.add(index, stringFeature);
        return stringFeature;
    }

    public LexFeature add(LexFeature lexFeature) {
        int index = Collections.binarySearch(lexFeatureList, lexFeature);
        if (0 <= index) {
            return (LexFeature)lexFeatureList.get(index);
        }

        index = -(index + 1);
        lexFeature.setId(createNextFeatureId());
        // Only the insertion of a new lex feature clears the compiled flag; an existing match
        // leaves it as it is.
        compiled = false;
        lexFeatureList.add(index, lexFeature);
        return lexFeature;
    }

    /**
     * Post-increment: with featureIdMax at 5 this returns 5 and leaves 6, so string and lex
     * features draw from one shared, increasing ID sequence.
     */
    private int createNextFeatureId() {
        return featureIdMax++;
    }

    public AnnotatedFeatureInfo getAnnotatedFeatureInfo() {
        return annotatedFeatureInfo;
    }
}
