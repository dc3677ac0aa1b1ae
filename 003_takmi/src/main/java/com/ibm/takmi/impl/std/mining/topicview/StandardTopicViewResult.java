/*
 * Immutable container for the outcome of a topic-view mining run. It holds the search result, the
 * vertical category with its per-row frequencies, the time category with its values and per-column
 * frequencies, and the frequency and indicator matrices. Rows are labelled either by subcategories
 * or by keywords, depending on the constructor used.
 */
package com.ibm.takmi.impl.std.mining.topicview;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.topicview.TopicViewResult;
import com.ibm.takmi.search.SearchResult;

public class StandardTopicViewResult implements TopicViewResult {
    private SearchResult searchResult;
    private Category verticalCategory;
    /**
     * Set only by the Category[] constructor. It is null when the result was built from keywords.
     */
    private Category subCategories[];
    /**
     * Set only by the String[] constructor, so either this field or subCategories is null, never
     * both set by one constructor.
     */
    private String keywords[];
    private int verticalFreqs[];
    private Category timeCategory;
    private int timeValues[];
    private int horizontalFreqs[];
    private int freqMatrix[][];
    private float indicatorMatrix[][];

    /**
     * Builds a result whose rows are subcategories. A bare null third argument would make the
     * choice between the two constructors ambiguous at compile time, so callers must cast it.
     */
    public StandardTopicViewResult(SearchResult searchResult, Category verticalCategory, Category subCategories[], int verticalFreqs[], Category timeCategory, int timeValues[], int horizontalFreqs[], int freqMatrix[][], float indicatorMatrix[][]) {
        this.searchResult = searchResult;
        this.verticalCategory = verticalCategory;
        this.subCategories = subCategories;
        keywords = null;
        this.verticalFreqs = verticalFreqs;
        this.timeCategory = timeCategory;
        this.timeValues = timeValues;
        this.horizontalFreqs = horizontalFreqs;
        // Arrays and matrices are stored by reference and handed back as-is by the getters, so
        // changes made by the caller show through.
        this.freqMatrix = freqMatrix;
        this.indicatorMatrix = indicatorMatrix;
    }

    /**
     * Builds a result whose rows are keyword strings. getSubcategories then returns null.
     */
    public StandardTopicViewResult(SearchResult searchResult, Category verticalCategory, String keywords[], int verticalFreqs[], Category timeCategory, int timeValues[], int horizontalFreqs[], int freqMatrix[][], float indicatorMatrix[][]) {
        this.searchResult = searchResult;
        this.verticalCategory = verticalCategory;
        subCategories = null;
        this.keywords = keywords;
        this.verticalFreqs = verticalFreqs;
        this.timeCategory = timeCategory;
        this.timeValues = timeValues;
        this.horizontalFreqs = horizontalFreqs;
        this.freqMatrix = freqMatrix;
        this.indicatorMatrix = indicatorMatrix;
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public Category getVerticalCategory() {
        return verticalCategory;
    }

    public Category[] getSubcategories() {
        return subCategories;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public int[] getVerticalFreqs() {
        return verticalFreqs;
    }

    public Category getTimeCategory() {
        return timeCategory;
    }

    public int[] getTimeValues() {
        return timeValues;
    }

    /**
     * Returns the horizontalFreqs array, which is the per-time-column counterpart of
     * getVerticalFreqs.
     */
    public int[] getTimeFreqs() {
        return horizontalFreqs;
    }

    public int[][] getFreqMatrix() {
        return freqMatrix;
    }

    public float[][] getTopicIndicatorMatrix() {
        return indicatorMatrix;
    }
}
