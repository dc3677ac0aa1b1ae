/*
 * Declares the result of a two-axis map query. For each axis it holds subcategories, keywords and
 * frequencies. It adds an int frequency matrix and a double correlation matrix across the two
 * axes, plus the query and the search result.
 */
package com.ibm.takmi.mining.twodmapview;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.search.SearchResult;


public interface TwoDMapViewResult extends MiningResult {

    public TwoDMapViewQuery getQuery();

    public SearchResult getSearchResult();

    public Category[] getVerticalSubcategories();

    public String[] getVerticalKeywords();

    public int[] getVerticalFreqs();

	public Category[] getHorizontalSubcategories();

	public String[] getHorizontalKeywords();

	public int[] getHorizontalFreqs();

	public int[][] getFreqMatrix();

	public double[][] getCorrMatrix();

}
