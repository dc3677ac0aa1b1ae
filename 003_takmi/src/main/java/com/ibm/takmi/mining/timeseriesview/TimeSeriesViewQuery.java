/*
 * Parameters for a time-series view: a search query, a time scale string, a sort string and an
 * optional text entry, with the constants below naming scale and sort values.
 */
package com.ibm.takmi.mining.timeseriesview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.search.query.SearchQuery;

public interface TimeSeriesViewQuery extends MiningQuery {
    
    void setParameters(SearchQuery sq, String timeScale, String sort, String textEntry) throws InternalMilneException;
    
    /**
     * Overload without textEntry; setTextEntry can set that value afterwards.
     */
    void setParameters(SearchQuery sq, String timeScale, String sort) throws InternalMilneException;
    
    SearchQuery getSearchQuery();
    
    String getTimeScale();
    
    String getSort();
    
    void setTextEntry(String textEntry);
    
    String getTextEntry();
    
    /**
     * The six date_category values equal those in TopicViewQuery, TYPE_QUARTER and TYPE_HALF exist
     * only here, and no TYPES array groups these values.
     */
    static final String TYPE_YYYYMMDD   = "date_category_yyyymmdd";
    static final String TYPE_YYYYMM     = "date_category_yyyymm";
    static final String TYPE_YYYYWW   	= "date_category_yyyyww";
    static final String TYPE_YYYY   	= "date_category_yyyy";
    static final String TYPE_DAYOFWEEK  = "date_category_day_of_week";
    static final String TYPE_DAYOFMONTH = "date_category_day_of_month";
    static final String TYPE_QUARTER = "date_quarter";
    static final String TYPE_HALF = "date_half";    
    
    static final String SORT_ASC    = "sort_asc";
    static final String SORT_DESC   = "sort_desc";
    
}
