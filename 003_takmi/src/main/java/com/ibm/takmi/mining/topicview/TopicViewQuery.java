/*
 * Parameters for a topic view over time and a vertical category: search query, time scale,
 * indicator, category, subcategory flag, sort key, line limit, an optional sort pivot time and an
 * optional text entry.
 */
package com.ibm.takmi.mining.topicview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.search.query.SearchQuery;

public interface TopicViewQuery extends MiningQuery {
    
    /**
     * Four overloads cover each combination of sortPivotTime and textEntry being given or left
     * out; this one takes both.
     */
    void setParameters(SearchQuery sq, String timeScale, String indicator, 
                                Category verticalCategory, boolean subcategoryFlag, String sort,
                                int maxLinesToDisplay, int sortPivotTime, String textEntry) throws InternalMilneException;
    
    void setParameters(SearchQuery sq, String timeScale, String indicator, 
            Category verticalCategory, boolean subcategoryFlag, String sort,
            int maxLinesToDisplay, int sortPivotTime) throws InternalMilneException;
    
    void setParameters(SearchQuery sq, String timeScale, String indicator, 
            Category verticalCategory, boolean subcategoryFlag, String sort,
            int maxLinesToDisplay, String textEntry) throws InternalMilneException;
    
    /**
     * Shortest overload, with neither sortPivotTime nor textEntry; setTextEntry can still supply
     * the text later.
     */
    void setParameters(SearchQuery sq, String timeScale, String indicator, 
            Category verticalCategory, boolean subcategoryFlag, String sort,
            int maxLinesToDisplay) throws InternalMilneException;
    
    SearchQuery getSearchQuery();
    
    String getIndicator();
    
    String getTimeScale();
    
    Category getCategory();

    boolean isSubcategoryFlag();
    
    String getSort();
    
    int getMaxLinesToDisplay();
    
    int getSortPivotTime();
    
    void setTextEntry(String textEntry);
    
    String getTextEntry();
    
    /**
     * Time scale strings; the six date_category values equal those in TimeSeriesViewQuery, and
     * TYPES lists all six in declaration order.
     */
    static final String TYPE_YYYYMMDD   = "date_category_yyyymmdd";
    static final String TYPE_YYYYMM     = "date_category_yyyymm";
    static final String TYPE_YYYYWW   	= "date_category_yyyyww";
    static final String TYPE_YYYY   	= "date_category_yyyy";
    static final String TYPE_DAYOFWEEK  = "date_category_day_of_week";
    static final String TYPE_DAYOFMONTH = "date_category_day_of_month";
    static final String[] TYPES   =
	{ TYPE_YYYYMMDD, TYPE_YYYYMM, TYPE_YYYYWW, TYPE_YYYY, TYPE_DAYOFWEEK, TYPE_DAYOFMONTH };
    
    /**
     * Indicator kinds, and INDICATORS lists all three in declaration order.
     */
    static final String INDICATOR_TOPIC   = "topic";
    static final String INDICATOR_DIFF   = "diff";
    static final String INDICATOR_ALERT   = "alert";
    static final String[] INDICATORS   =
    { INDICATOR_TOPIC, INDICATOR_DIFF, INDICATOR_ALERT };
	
    /**
     * Sort keys; SORTS lists all four but puts SORT_INTVAL before SORT_ALERT, so code that indexes
     * into SORTS must follow that order rather than the declaration order.
     */
    static final String SORT_FREQ   = "sort_freq";
    static final String SORT_ALPHA   = "sort_alpha";
    static final String SORT_ALERT   = "sort_alert";
    static final String SORT_INTVAL   = "sort_intval";
    static final String[] SORTS   =
	{ SORT_FREQ, SORT_ALPHA, SORT_INTVAL, SORT_ALERT };
}
