package com.ibm.takmi.impl.std.mining.categoryview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.categoryview.CategoryViewQuery;
import com.ibm.takmi.search.query.SearchQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>StandardCategoryViewQuery</code> is a implementation for query object for Category View mining.
 */
public class StandardCategoryViewQuery implements CategoryViewQuery {

    /** Logger. */
    private static final Logger logger = Logger.getLogger(StandardCategoryViewQuery.class.getName());
    
    /** Search query. */
    private SearchQuery searchSearchQuery;

    /** Base query. */
    private SearchQuery baseSearchQuery;

    /** Category to execute Category View mining function. */
    private Category category;

    /** View subcategories instead of keywords. */
    private boolean subcategoryFlag;

    /** Sort type. */
    private String sort;

    /** Max rows to display. */
    private int maxLinesToDisplay;

    /** Text entry to narrow down the units. */
    private String textEntry;

    /**
     * Sets parameters without a text entry.
     * @param   searchSearchQuery   search query, which is used to separate documents.
     * @param   baseSearchQuery     base query, which is used to decide denominator when computing correlation value
     * @param   category            fixed category which represents a specific field in creating view
     * @param   subcategoryFlag     view subcategories instead of keywords
     * @param   sort                sort type
     * @param   maxLinesToDisplay   maximum # of rows in elementary view table, must be more than 0
     * @exception   InternalMilneException  wrong parameters
     * @see     com.ibm.takmi.mining.categoryview.CategoryViewQuery#SORTS
     */
    public void setParameters(SearchQuery searchSearchQuery, SearchQuery baseSearchQuery, Category category, boolean subcategoryFlag, String sort, int maxLinesToDisplay) throws InternalMilneException {
        // Delegates with a null text entry, so units are not narrowed; the checks in the full
        // method still apply.
        setParameters(searchSearchQuery, baseSearchQuery, category, subcategoryFlag, sort, maxLinesToDisplay, null);
    }
    
    /**
     * Sets parameters.
     * @param   searchSearchQuery           search query, which is used to separate documents.
     * @param   baseSearchQuery             base query, which is used to decide denominator when computing correlation value
     * @param   category                    fixed category which represents a specific field in creating view
     * @param   subcategoryFlag             view subcategories instead of keywords
     * @param   sort                        sort type
     * @param   maxLinesToDisplay           maximum # of rows in elementary view table, must be more than 0
     * @param   textEntry                   Text entry to narrow down the units.
     * @exception   InternalMilneException  wrong parameters
     * @see     com.ibm.takmi.mining.categoryview.CategoryViewQuery#SORTS
     */    
    public void setParameters(SearchQuery searchSearchQuery, SearchQuery baseSearchQuery, Category category, boolean subcategoryFlag, String sort, int maxLinesToDisplay, String textEntry) throws InternalMilneException {
        // Both search queries may be null; execute treats a null search query as correlation 1 and
        // a null base query as the full unit count.
        this.searchSearchQuery = searchSearchQuery;
        this.baseSearchQuery = baseSearchQuery;
        // The two query fields are set before this check, so a failing call leaves them changed
        // while the remaining fields keep their old values.
        if (category == null) {
            logger.log(Level.SEVERE, "IUSS0617E Invalid parameter: The category parameter is null.");
            throw new InternalMilneException("Invalid parameter: The category parameter is null");
        }
        this.category = category;
        this.subcategoryFlag = subcategoryFlag;
        boolean tmpbool = false;
        // Matching uses equals on the SORTS entries, so the check is case-sensitive and a null
        // sort is rejected.
        for (int i=0; i<CategoryViewQuery.SORTS.length; i++) {
            if (CategoryViewQuery.SORTS[i].equals(sort)) {
                tmpbool = true;
            }
        }
        if (tmpbool) {
            this.sort = sort;
        } else {
            logger.log(Level.SEVERE, "IUSS0618E Invalid parameters: Unsupported sort type is specified. sort_type=" + sort);
            throw new InternalMilneException("Invalid parameters: Unsupported sort type is specified. sort_type=" + sort);
        }
        // can not be zero
        if (maxLinesToDisplay > 0) {
            this.maxLinesToDisplay = maxLinesToDisplay;
        } else {
            logger.log(Level.SEVERE, "IUSS0619E Invalid parameters: The maxLinesToDisplay parameter must be more than 0. max_lines_to_display=" + maxLinesToDisplay);
            throw new InternalMilneException("Invalid parameters: The maxLinesToDisplay parameter must be more than 0. max_lines_to_display=" + maxLinesToDisplay);
        }
        // Stored last, so any earlier rejection leaves the previous text entry in place.
        this.textEntry = textEntry;
    }

    /**
     * Returns search query.
     * @return search query
     */
    public SearchQuery getSearchSearchQuery() {
        return searchSearchQuery;
    }
    
    /**
     * Returns base query.
     * @return base query
     */
    public SearchQuery getBaseSearchQuery() {
        return baseSearchQuery;
    }

    /**
     * Returns category.
     * @return category
     */
    public Category getCategory() {
        return category;
    }

    /**
     * Returns true if the function should report categories. false for keywords.
     * @return true for category
     */
    public boolean isSubcategoryFlag() {
        return subcategoryFlag;
    }
    
    /**
     * Returns the sort key.
     * @see com.ibm.takmi.mining.categoryview.CategoryViewQuery#SORTS
     * @return sort key
     */
    public String getSort() {
        return sort;
    }
    
    /**
     * Returns the maximum number of records in Category View to be displayed.
     * @return maximum number of records in Category View to be displayed
     */
    public int getMaxLinesToDisplay() {
        return maxLinesToDisplay;
    }

    /**
     * Set text entry.
     * @param text_entry text entry
     */
    public void setTextEntry(String text_entry) {
        // Unlike setParameters, this changes only the text entry, so the other parameters must
        // already be set before execute runs.
        this.textEntry = text_entry;
    }

    /**
     * Get text entry.
     * @return text entry
     */
    public String getTextEntry() {
        return textEntry;
    }
}
