/*
 * Holds the parameters of a time-series view request and checks the time scale and sort order
 * against fixed whitelists before storing them. The static maps list the accepted names, which
 * match the names the mining function maps to categories and accepts as sort orders. A new
 * instance returns null from every getter until setParameters or setTextEntry is called.
 */
package com.ibm.takmi.impl.std.mining.timeseriesview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.mining.timeseriesview.TimeSeriesViewQuery;
import com.ibm.takmi.search.query.SearchQuery;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandardTimeSeriesViewQuery implements TimeSeriesViewQuery {
  private static final Logger logger = Logger.getLogger(StandardTimeSeriesViewQuery.class.getName());

  private SearchQuery searchQuery;
  private String timeScale;
  private String sort;
  private String textEntry;

  /**
   * Keys are the accepted values and each maps to itself, and setParameters stores the map's
   * value. Hashtable does not accept null keys, so timeScale and sort must not be null here.
   */
  private static Map timeScaleMap = new Hashtable();
  private static Map sortMap = new Hashtable();

  static {
    timeScaleMap.put("date_category_day_of_month",  "date_category_day_of_month");
    timeScaleMap.put("date_category_day_of_week",   "date_category_day_of_week");
    timeScaleMap.put("date_category_yyyy",          "date_category_yyyy");
    timeScaleMap.put("date_category_yyyyww",        "date_category_yyyyww");
    timeScaleMap.put("date_category_yyyymm",        "date_category_yyyymm");
    timeScaleMap.put("date_category_yyyymmdd",      "date_category_yyyymmdd");
    timeScaleMap.put("date_half",                   "date_half");
    timeScaleMap.put("date_quarter",                "date_quarter");

    sortMap.put("sort_asc",  "sort_asc");
    sortMap.put("sort_desc", "sort_desc");
  }

  public StandardTimeSeriesViewQuery() {
  }

  /**
   * Leaves textEntry null unless setTextEntry is called afterwards.
   */
  public void setParameters(SearchQuery searchQuery,
                            String timeScale,
                            String sort)
      throws InternalMilneException {
    setParameters(searchQuery, timeScale, sort, null);
  }

  /**
   * Both values are checked before any field is assigned, so a rejected call leaves the earlier
   * parameters in place.
   */
  public void setParameters(SearchQuery searchQuery,
                            String timeScale,
                            String sort,
                            String textEntry)
      throws InternalMilneException {
    /* 入力されたtimeScaleをチェックする */
    if (!timeScaleMap.containsKey(timeScale)) {
      String message = new StringBuffer()
        .append("IUSS0634E ")
        .append("Invalid timeScale : ")
        .append(timeScale)
        .toString();
      logger.log(Level.SEVERE, message);
      throw new InternalMilneException(
          "Invalid timeScale : " + timeScale
          );
    }

    /* 入力されたsortをチェックする */
    if (!sortMap.containsKey(sort)) {
      String message = new StringBuffer()
        .append("IUSS0635E ")
        .append("Invalid sort : ")
        .append(sort)
        .toString();
      logger.log(Level.SEVERE, message);
      throw new InternalMilneException(
          "Invalid sort : " + sort
          );
    }

    this.searchQuery = searchQuery;
    this.timeScale = (String)timeScaleMap.get(timeScale);
    this.sort = (String)sortMap.get(sort);
    this.textEntry = textEntry;
  }

  public SearchQuery getSearchQuery() {
    return searchQuery;
  }

  public String getTimeScale() {
    return timeScale;
  }

  public String getSort() {
    return sort;
  }

  /**
   * Not validated; it can replace the entry given to setParameters.
   */
  public void setTextEntry(String textEntry) {
    this.textEntry = textEntry;
  }

  public String getTextEntry() {
    return textEntry;
  }
}
