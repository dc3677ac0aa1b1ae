package com.ibm.takmi.impl.std.idx.numtodoc;

import com.ibm.takmi.idx.IndexReaderQuery;

/**
 * Query class to use when user needs frequency data of the document IDs
 * for a category, optionally limited by lower and upper bounds.
 */

public class NumToDocQueryFreqArray implements IndexReaderQuery {

    private int categoryID;
    private int [] docIdList;
    /**
     * Null means no bound has been set; getters return null in that case rather than a default
     * value.
     */
    private Integer lowerBound;
    private Integer upperBound;
    /**
     * Starts as false; the reader receiving this query sets it.
     */
    private boolean isReduced;
    private String textEntry;

    /**
     * The caller must specify the target category ID.
     * @param categoryID The target category ID defined on the category tree used to construct the query.
     */
    public NumToDocQueryFreqArray(int categoryID) {
        this.categoryID = categoryID;
    }

    /**
     * Constructs the query by specifying the user-defined 
     * category ID and document ID.
     * @param categoryID The target category ID defined on the category tree used to construct the query.
     * @param docID      The target document IDs.
     */
    public NumToDocQueryFreqArray(int categoryID, int [] docID) {
        this(categoryID);
        // The array is kept as passed, so later changes by the caller are visible through
        // getDocIdList.
        this.docIdList = docID;
    }

    /**
     * The caller must specify the target category ID, its document ID, and its lower and upper bounds.
     * @param categoryID The target category ID defined on the category tree used to construct the query.
     * @param docID      The target document IDs.
     * @param lower      The lower bound for document value of the target category.
     * @param upper      The upper bound for document value of the target category. 
     */
    public NumToDocQueryFreqArray(int categoryID, int [] docID, int lower, int upper) {
        this(categoryID);
        this.docIdList = docID;
        // Both bounds are set together here; the one-argument and two-argument constructors leave
        // them null.
        this.lowerBound = new Integer(lower);
        this.upperBound = new Integer(upper);
    }

    /**
     * Returns the category ID on the category tree that the caller specified when
     * the query was constructed.
     * @return <b>int</b> value of the category ID on the category tree that the caller specified when
     * the query was constructed.
     */
    public int getCategoryId() {
        return (this.categoryID);
    }

    /**
     * Returns the lower bound of <b>document value</b> for the target category. 
     * @return The lower bound of <b>document value</b> for the target category.
     */
    public Integer getLowerBound() {
        return (this.lowerBound);
    }

    /**
     * Sets the lower bound for <b>document value</b> for the target category.
     * @param lower The lower bound for <b>document value</b> for the target category.
     */
    public void setLowerBound(int lower) {
        this.lowerBound = new Integer(lower);
    }

    /**
     * Returns the upper bound of <b>document value</b> for the target category.
     * @return The upper bound of <b>document value</b> for the target category.
     */
    public Integer getUpperBound() {
        return (this.upperBound);
    }

    /**
     * Sets the upper bound for <b>document value</b> for the target category.
     * @param upper The upper bound for <b>document value</b> for the target category.
     */
    public void setUpperBound(int upper) {
        this.upperBound = new Integer(upper);
    }

    /**
     * Reflects whether this query has been already reduced according to the 
     * lower and upper bound values or not in the IndexReader that received this query.
     * @param reduced <b>true</b> if the result set has been already reduced.
     */
    public void setIsReduced(boolean reduced) {
        this.isReduced = reduced;
    }

    /**
     * Reflects whether this query has been already reduced according to the 
     * lower and upper bounds or not in the IndexReader that received this query.
     * @return <b>true</b> if the query result set have already reduced in the IndexReader.
     */
    public boolean getIsReduced() {
        return (this.isReduced);
    }

    /**
     * Returns the list of document IDs held by this query.
     * The returned document IDs are <b>local document ID</b> that are the same as the <b>InnerDocument</b> ID.
     * @return The list of document IDs held by this query.
     */
    public int [] getDocIdList() {
        // May be null when the one-argument constructor was used.
        return (this.docIdList);
    }

    /**
     * @return The name of the target text entry.
     */
    public String getTextEntry() {
        return this.textEntry;
    }

    /**
     * @param entryName The name of the target text entry.
     */
    public void setTextEntry(String entryName) {
        this.textEntry = entryName;
    }    
}
