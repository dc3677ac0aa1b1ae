/*
 * Holds the hit ids of one search in the order given, with optional per-hit scores and the query
 * that produced them; the hit count is fixed at construction from the id array's length.
 */
package com.ibm.takmi.impl.common.search;

import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.SearchQuery;

public class SearchResultImpl implements SearchResult {
    public static final float UNDEFINED_SCORE = Float.NaN;
    private SearchQuery searchQuery;
    /**
     * Hit ids and scores are transient, so Java serialization writes the size and query but not
     * these arrays.
     */
    private transient int[]
	hitIdList;
    private transient float[] scoreList;
    private int size;
    
    public SearchResultImpl(int[] hitIdList) {
        if (hitIdList == null) {
            throw new NullPointerException("Null id list.");
        }
        
        this.hitIdList   = hitIdList;
        this.size   = hitIdList.length;
    }
    
    public SearchQuery getSearchQuery() {
        return searchQuery;
    }
    public void setSearchQuery(SearchQuery searchQuery) {
        this.searchQuery = searchQuery;
    }
    public int[] getIdList() {
        return hitIdList;
    }
    public float[] getScoreList() {
        return scoreList;
    }
    public int size() {
        return size;
    }
    public int getId(int i) {
        return hitIdList[i];
    }
    /**
     * Until any score is set every hit reads NaN; after the first setScore, hits never given a
     * score read 0.0 from the new array.
     */
    public float getScore(int i) {
        if (scoreList == null) {
            // No scores have been set.
            return Float.NaN;
        }
        
        return scoreList[i];
    }
    
    /**
     * Sets the score of the i-th hit, allocating the score list on first use.
     */
    public void setScore(int i, float score) {
        if (scoreList == null) {
            scoreList = new float[hitIdList.length];
        }
        
        scoreList[i] = score;
    }
}
