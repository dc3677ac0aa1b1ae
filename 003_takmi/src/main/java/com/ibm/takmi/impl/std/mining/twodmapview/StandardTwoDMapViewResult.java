/*
 * Carries the output of one two-axis map query back to callers: the query, the optional search
 * result, the sorted labels and frequencies for each axis, and the two matrices. The constructor
 * keeps the arrays it is given by reference, and each getter returns the stored reference, so a
 * change made to a returned array is seen by every later caller.
 */
package com.ibm.takmi.impl.std.mining.twodmapview;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery;
import com.ibm.takmi.mining.twodmapview.TwoDMapViewResult;
import com.ibm.takmi.search.SearchResult;

/**
 * TwoDMapViewResult class for a standard configuration.
 *
 */
/*
 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewResult
 */
public class StandardTwoDMapViewResult
		implements TwoDMapViewResult {

	private TwoDMapViewQuery query;
	/**
	 * Null when the query had no search query.
	 */
	private SearchResult searchResult;

	/**
	 * Null when this axis was built from keywords; the keyword array is null when it was built
	 * from subcategories.
	 */
	private Category[] verticalSubcategories;
	private String[] verticalKeywords;
	private int[] verticalFreqs;
	private Category[] horizontalSubcategories;
	private String[] horizontalKeywords;
	private int[] horizontalFreqs;

	/**
	 * Indexed [vertical][horizontal], and each cell is the number of documents shared by that row
	 * and that column.
	 */
	private int[][] freqMatrix;
	/**
	 * Same shape as freqMatrix, and holds the mutual-information score for each cell.
	 */
	private double[][] corrMatrix;


	public StandardTwoDMapViewResult(
			TwoDMapViewQuery query,
			SearchResult searchResult,
			Category[] verticalSubcategories, String[] verticalKeywords, int[] verticalFreqs,
			Category[] horizontalSubcategories, String[] horizontalKeywords, int[] horizontalFreqs,
			int[][] freqMatrix, double[][] corrMatrix ) {
		this.query = query;
		this.searchResult = searchResult;
		this.verticalSubcategories = verticalSubcategories;
		this.verticalKeywords = verticalKeywords;
		this.verticalFreqs = verticalFreqs;
		this.horizontalSubcategories = horizontalSubcategories;
		this.horizontalKeywords = horizontalKeywords;
		this.horizontalFreqs = horizontalFreqs;

		this.freqMatrix = freqMatrix;
		this.corrMatrix = corrMatrix;
	}

	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewResult#getQuery()
	 */
	public TwoDMapViewQuery getQuery() {
		return query;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewResult#getSearchResult()
	 */
	public SearchResult getSearchResult() {
		return searchResult;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewResult#getVerticalSubcategories()
	 */
	public Category[] getVerticalSubcategories() {
		return verticalSubcategories;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewResult#getVerticalKeywords()
	 */
	public String[] getVerticalKeywords() {
		return verticalKeywords;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewResult#getVerticalFreqs()
	 */
	public int[] getVerticalFreqs() {
		return verticalFreqs;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewResult#getHorizontalSubcategories()
	 */
	public Category[] getHorizontalSubcategories() {
		return horizontalSubcategories;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewResult#getHorizontalKeywords()
	 */
	public String[] getHorizontalKeywords() {
		return horizontalKeywords;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewResult#getHorizontalFreqs()
	 */
	public int[] getHorizontalFreqs() {
		return horizontalFreqs;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewResult#getFreqMatrix()
	 */
	public int[][] getFreqMatrix() {
		return freqMatrix;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewResult#getCorrMatrix()
	 */
	public double[][] getCorrMatrix() {
		return corrMatrix;
	}
}
