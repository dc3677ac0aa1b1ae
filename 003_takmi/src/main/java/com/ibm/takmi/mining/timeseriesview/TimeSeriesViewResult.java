/*
 * Result of a time-series view: int arrays of time values and frequencies, a category and the
 * search result.
 */
package com.ibm.takmi.mining.timeseriesview;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.search.SearchResult;

public interface TimeSeriesViewResult extends MiningResult {

	int[] getTimeValues();
	
	int[] getFreqs();
	
	Category getCategory();
	
	SearchResult getSearchResult();
	
}
