/*
 * Parameters of a category-view mining run: a search query, a base query, a category, a
 * subcategory flag, a sort key, a line limit and an optional text entry.
 */
package com.ibm.takmi.mining.categoryview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.search.query.SearchQuery;

public interface CategoryViewQuery extends MiningQuery {
    
    void setParameters(SearchQuery searchSq, SearchQuery baseSq,
                                Category cat, boolean subcategoryFlag, String sort,
                                int maxLinesToDisplay, String textEntry) throws InternalMilneException;
    
    /**
     * Same as the overload above but without textEntry; setTextEntry can supply that value
     * separately.
     */
    void setParameters(SearchQuery searchSq, SearchQuery baseSq,
            Category cat, boolean subcategoryFlag, String sort,
            int maxLinesToDisplay) throws InternalMilneException;
    
    SearchQuery getSearchSearchQuery();

    SearchQuery getBaseSearchQuery();
    
    Category getCategory();
    
    boolean isSubcategoryFlag();
    
    String getSort();
    
    int getMaxLinesToDisplay();
    
    void setTextEntry(String textEntry);
    
    String getTextEntry();
	
    /**
     * Sort keys are plain string constants, and SORTS groups all four so callers can enumerate
     * them or check a value against them.
     */
    static final String SORT_FREQ   = "sort_freq";
    static final String SORT_CORR   = "sort_corr";
    static final String SORT_ALPHA   = "sort_alpha";
    static final String SORT_INTVAL   = "sort_intval";
    static final String[] SORTS   =
	{ SORT_FREQ, SORT_CORR, SORT_ALPHA, SORT_INTVAL };
}
