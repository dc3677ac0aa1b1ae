/*
 * Bundles the outcome of a time-series view: the search result used, the time values, their
 * frequencies and the date category. The arrays are kept and returned as given, with no copy, so
 * freqs[i] belongs to timeValues[i] and any change to an array shows through the getters.
 */
package com.ibm.takmi.impl.std.mining.timeseriesview;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.timeseriesview.TimeSeriesViewResult;
import com.ibm.takmi.search.SearchResult;

public class StandardTimeSeriesViewResult implements TimeSeriesViewResult {
  private SearchResult searchResult;
  private int[] timeValues;
  private int[] freqs;
  private Category category;

  /**
   * searchResult may be null when the query had no search query.
   */
  public StandardTimeSeriesViewResult(SearchResult searchResult,
                                      int[] timeValues,
                                      int[] freqs,
                                      Category category) {
    this.searchResult = searchResult;
    this.timeValues = timeValues;
    this.freqs = freqs;
    this.category = category;
  }

  public SearchResult getSearchResult() {
    return searchResult;
  }

  public int[] getTimeValues() {
    return timeValues;
  }

  public int[] getFreqs() {
    return freqs;
  }

  public Category getCategory() {
    return category;
  }
}
