/*
 * Declares a mining query built from a search condition plus two axes, vertical and horizontal.
 * Each axis has a category, a subcategory flag, a sort key and a maximum line count. Each
 * setParameters overload sets all of these in one call; the second also takes a text entry, which
 * can otherwise be set and read on its own.
 */
package com.ibm.takmi.mining.twodmapview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.search.query.SearchQuery;


public interface TwoDMapViewQuery extends MiningQuery {

    /**
     * Sort key names; SORTS gathers all three into one array, in this order, for callers that list
     * or check them.
     */
    public static final String SORT_FREQ = "sort_freq";
    public static final String SORT_ALPHA = "sort_alpha";
    public static final String SORT_INTVAL = "sort_intval";
    public static final String[] SORTS =
        { SORT_FREQ, SORT_ALPHA, SORT_INTVAL};

	public void setParameters(
		SearchQuery search_condition,
        Category v_category,
        boolean v_has_sub_category,
        String v_sort,
        int v_max_lines,
        Category h_category,
        boolean h_has_sub_category,
		String h_sort,
		int h_max_lines)
		throws InternalMilneException;

	/**
	 * Takes the same axis values as the overload above, plus the text entry that setTextEntry
	 * would otherwise supply.
	 */
	public void setParameters(
	    SearchQuery search_condition,
	    Category v_category,
	    boolean v_has_sub_category,
	    String v_sort,
	    int v_max_lines,
	    Category h_category,
	    boolean h_has_sub_category,
	    String h_sort,
	    int h_max_lines,
	    String text_entry)
	    throws InternalMilneException;

    public SearchQuery getSearchQuery();

    public Category getVerticalCategory();

    public boolean isVerticalSubcategoryFlag();

    public String getVerticalSort();

    public int getVerticalMaxLinesToDisplay();

    public Category getHorizontalCategory();

    public boolean isHorizontalSubcategoryFlag();

    public String getHorizontalSort();

    public int getHorizontalMaxLinesToDisplay();

    public void setTextEntry(String text_entry);

    public String getTextEntry();

}
