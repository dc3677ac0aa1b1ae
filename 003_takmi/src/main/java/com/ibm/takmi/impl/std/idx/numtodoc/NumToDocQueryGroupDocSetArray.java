package com.ibm.takmi.impl.std.idx.numtodoc;

import com.ibm.takmi.idx.IndexReaderQuery;

/**
 * Query class to use when user needs a set of document IDs extracted from specified part (range) of
 * document values.
 * This class delegates to <b>NumToDocQueryGroupFreqArray</b>.
 */

public class NumToDocQueryGroupDocSetArray implements IndexReaderQuery {

    private NumToDocQueryGroupFreqArray query;
    /**
     * Kept separately from the delegate, whose own text entry stays unset.
     */
    private String textEntry;
    
    /**
     * The caller must specify the target category ID, document ID list, offset, and width for the group.
     * @param categoryID The target category ID defined on the category tree used to construct the query.
     * @param docID        The list of document IDs.
     * @param offset        The offset of document value for the group.
     * @param width        The width of document value for the group.
     */
    public NumToDocQueryGroupDocSetArray(int categoryID, int [] docID, int offset, int width) {
        // Offset and width are passed unchanged to the delegate; any range logic lives there.
        this.query = new NumToDocQueryGroupFreqArray(categoryID, docID, offset, width);
    }

    /**
     * The caller must specify the target category ID, and its offset and width for the group.
     * @param categoryID The target category ID defined on the category tree used to construct the query.
     * @param offset        The offset of document value for the group.
     * @param width        The width of document value for the group.
     */
    public NumToDocQueryGroupDocSetArray(int categoryID, int offset, int width) {
        // No document ID list is given, so getDocIdList returns whatever the delegate holds for
        // this constructor.
        this.query = new NumToDocQueryGroupFreqArray(categoryID, offset, width);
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
     * Returns the offset of the values for the target category in the range.
     * @return The offset of the values for the target category in the range.
     */
    public int getOffset() {
        return (this.query.getOffset()); 
    }

    /**
     * Sets the offset of the value for the target category in the range.
     * @param offset The offset of the values for the target category in the range.
     */
    public void setOffset(int offset) {
        this.query.setOffset(offset);
    }

    /**
     * Returns the width of the value for the target category in the range.
     * @return The width of the value for the target category in the range.
     */
    public int getWidth() {
        return (this.query.getWidth());
    }

    /**
     * Sets the width of the value for the target category in the range.
     * @param width The width of the value for the target category in the range.
     */
    public void setWidth (int width) {
        this.query.setWidth(width);
    }

    /**
     * Reflects whether this query has been already reduced according to the 
     * lower and upper bounds or not in the IndexReader that received this query.
     * @param reduced True if the result set is already reduced.
     */
    public void setIsReduced(boolean reduced) {
        this.query.setIsReduced(reduced);
    }

    /**
     * Reflects whether this query has been already reduced according to the 
     * lower and upper bounds or not in the IndexReader that received this query.
     * @return True if the query result set have already reduced by the IndexReader.
     */
    public boolean getIsReduced() {
        return (this.query.getIsReduced());
    }

    /**
     * @return The list of document IDs held by this query.
     */
    public int [] getDocIdList() {
        // Returns the delegate's list as it stands, not a copy.
        return (this.query.getDocIdList());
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
