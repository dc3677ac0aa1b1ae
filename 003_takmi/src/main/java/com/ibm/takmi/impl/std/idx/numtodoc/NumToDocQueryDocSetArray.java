package com.ibm.takmi.impl.std.idx.numtodoc;

import com.ibm.takmi.idx.IndexReaderQuery;

/**
 * Query class to use when user need a set of document IDs in the range specified by the lower and upper bounds.
 */

public class NumToDocQueryDocSetArray implements IndexReaderQuery {

    /**
     * All query state except the text entry is held by this delegate.
     */
    private NumToDocQueryFreqArray query;
    /**
     * Kept here, not in the delegate, so the delegate's own text entry stays null.
     */
    private String textEntry;
    
    /**
     * The caller must specify the target category ID and its lower and upper bounds.
     * @param categoryID The target category ID defined on the category tree used to construct the query.
     * @param docID      The list of document IDs.
     * @param lower      The lower bound for the value of the target category.
     * @param upper      The upper bound for the value of the target category. 
     */
    public NumToDocQueryDocSetArray(int categoryID, int [] docID, int lower, int upper) {
        // The bounds are stored as Integer objects in the delegate and are never null after this
        // constructor.
        this.query = new NumToDocQueryFreqArray(categoryID, docID, lower, upper);
    }

    /**
     * The caller must specify the target category ID.
     * @param categoryID The target category ID defined on the category tree used to construct the query.
     * @param docID      The list of document IDs.
     */
    public NumToDocQueryDocSetArray(int categoryID, int [] docID) {
        // Without bounds the delegate returns null from getLowerBound and getUpperBound until set.
        this.query = new NumToDocQueryFreqArray(categoryID, docID);
    }

    /**
     * Returns the category ID on the category tree that the caller specified when
     * the query was constructed.
     * @return The category ID on the category tree that the caller specified when
     * the query was constructed.
     */
    public int getCategoryId() {
        return (this.query.getCategoryId());
    }

    /**
     * Returns the lower bound of the values for the target category. 
     * @return The lower bound of the values for the target category.
     */
    public Integer getLowerBound() {
        return (this.query.getLowerBound());
    }

    /**
     * Sets the lower bound for the value of the target category.
     * @param lower The lower bound for the value of the target category.
     */
    public void setLowerBound(int lower) {
        this.query.setLowerBound(lower);
    }

    /**
     * Returns the upper bound of the values for the target category.
     * @return The upper bound of the values for the target category.
     */
    public Integer getUpperBound() {
        return (this.query.getUpperBound());
    }

    /**
     * Sets the upper bound for the value of the target category.
     * @param upper The upper bound for the value of the target category.
     */
    public void setUpperBound(int upper) {
        this.query.setUpperBound(upper);
    }

    /**
     * Reflects whether this query has been already reduced according to the 
     * lower and upper bounds or not in the IndexReader that received this query.
     * @param reduced <b>true</b> if the result set is already reduced.
     */
    public void setIsReduced(boolean reduced) {
        this.query.setIsReduced(reduced);
    }

    /**
     * Reflects whether this query has been already reduced according to the 
     * lower and upper bounds or not in the IndexReader that received this query.
     * @return <b>true</b> if the query result set have already reduced by the IndexReader.
     */
    public boolean getIsReduced() {
        return (this.query.getIsReduced());
    }

    /**
     * Returns the list of document IDs held by this query.
     * The returned document IDs are <b>local document ID</b> that is the same as the <b>InnerDocument</b> ID.
     * @return The list of document IDs held by this query.
     */
    public int [] getDocIdList() {
        // Returns the array passed to the constructor, possibly null, rather than a copy.
        return (this.query.getDocIdList());
    }

    /**
     * @return The name of the target text entry.
     */
    public String getTextEntry() {
        // Null until setTextEntry is called.
        return this.textEntry;
    }

    /**
     * @param entryName The name of the target text entry.
     */
    public void setTextEntry(String entryName) {
        this.textEntry = entryName;
    }
}
