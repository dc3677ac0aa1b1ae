/*
 * Holds and validates the settings for a topic-view mining request. Callers use one of four
 * setParameters overloads, and all of them forward to the nine-argument version. That version
 * checks the indicator, the time scale, the category, the sort and the line count in that order.
 * It throws InternalMilneException at the first bad value, after logging it at SEVERE. The getters
 * then read back whatever the last call stored.
 */
package com.ibm.takmi.impl.std.mining.topicview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.topicview.TopicViewQuery;
import com.ibm.takmi.search.query.SearchQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StandardTopicViewQuery implements TopicViewQuery {
    /**
     * Named after this class through the standardTopicViewQueryClass lookup in the static block at
     * the end of the class.
     */
    private static final Logger logger;
    private SearchQuery searchQuery;
    private String indicator;
    private String timeScale;
    private Category category;
    private boolean subcategoryFlag;
    private String sort;
    private int maxLinesToDisplay;
    private int sortPivotTime;
    private String textEntry;
    /**
     * Cache for this class's Class object, filled the first time the static block runs.
     */
    static Class standardTopicViewQueryClass;

    public StandardTopicViewQuery() {
        // Integer.MIN_VALUE means no pivot time was given, and the overloads without a
        // sortPivotTime argument pass the same value.
        sortPivotTime = Integer.MIN_VALUE;
    }

    public void setParameters(SearchQuery searchQuery, String timeScale, String indicator, Category category, boolean subcategoryFlag, String sort, int maxLinesToDisplay) throws InternalMilneException {
        // Passes MIN_VALUE as the pivot time and null as the text entry, so any text entry from an
        // earlier setTextEntry call is cleared.
        setParameters(searchQuery, timeScale, indicator, category, subcategoryFlag, sort, maxLinesToDisplay, Integer.MIN_VALUE, null);
    }

    public void setParameters(SearchQuery searchQuery, String timeScale, String indicator, Category category, boolean subcategoryFlag, String sort, int maxLinesToDisplay, String textEntry) throws InternalMilneException {
        setParameters(searchQuery, timeScale, indicator, category, subcategoryFlag, sort, maxLinesToDisplay, Integer.MIN_VALUE, textEntry);
    }

    public void setParameters(SearchQuery searchQuery, String timeScale, String indicator, Category category, boolean subcategoryFlag, String sort, int maxLinesToDisplay, int sortPivotTime) throws InternalMilneException {
        // This overload also resets textEntry to null, because every call writes all fields
        // through the full overload.
        setParameters(searchQuery, timeScale, indicator, category, subcategoryFlag, sort, maxLinesToDisplay, sortPivotTime, null);
    }

    /**
     * Each check stores its field before the next check runs. A call that fails partway therefore
     * leaves the earlier fields updated and the later ones unchanged.
     */
    public void setParameters(SearchQuery searchQuery, String timeScale, String indicator, Category category, boolean subcategoryFlag, String sort, int maxLinesToDisplay, int sortPivotTime, String textEntry) throws InternalMilneException {
        this.searchQuery = searchQuery;
        boolean indicatorValid = false;
        // INDICATORS is not declared here, so it comes from the implemented interface. The loop
        // keeps scanning after a match. A null indicator matches no entry and is rejected.
        for (int k = 0; k < INDICATORS.length; k++) {
            if (INDICATORS[k].equals(indicator)) {
                indicatorValid = true;
            }
        }
        if (indicatorValid) {
            this.indicator = indicator;
            boolean timeScaleValid = false;
            // Same membership test against the inherited TYPES array. The timeScale value is
            // stored only if it appears there.
            for (int k = 0; k < TYPES.length; k++) {
                if (TYPES[k].equals(timeScale)) {
                    timeScaleValid = true;
                }
            }
            if (timeScaleValid) {
                this.timeScale = timeScale;
                // A null category is rejected. subcategoryFlag is stored only after this check
                // passes.
                if (category != null) {
                    this.category = category;
                    this.subcategoryFlag = subcategoryFlag;
                    boolean sortValid = false;
                    for (int k = 0; k < SORTS.length; k++) {
                        if (SORTS[k].equals(sort)) {
                            sortValid = true;
                        }
                    }
                    if (sortValid) {
                        this.sort = sort;
                        // Zero and negative values are both rejected, so a value of 0 throws with
                        // the message ending "max_lines_to_display=0". The value 1 is the smallest
                        // accepted.
                        if (maxLinesToDisplay <= 0) {
                            logger.log(Level.SEVERE, (new StringBuffer()).append("IUSS0647E Invalid parameters: The maxLinesToDisplay parameter must be more than 0. max_lines_to_display=").append(maxLinesToDisplay).toString());
                            throw new InternalMilneException((new StringBuffer()).append("Invalid parameters: The maxLinesToDisplay parameter must be more than 0. max_lines_to_display=").append(maxLinesToDisplay).toString());
                        }
                        this.maxLinesToDisplay = maxLinesToDisplay;
                        // Stored without any range check, so Integer.MIN_VALUE passes through
                        // unchanged as the "not given" marker.
                        this.sortPivotTime = sortPivotTime;
                        this.textEntry = textEntry;
                    } else {
                        // The log text carries a message code and the exception text omits it.
                        // Both end with the rejected value, which may be the text "null".
                        logger.log(Level.SEVERE, (new StringBuffer()).append("IUSS0646E Invalid parameters: Unsupported sort type is specified. sort_type=").append(sort).toString());
                        throw new InternalMilneException((new StringBuffer()).append("Invalid parameters: Unsupported sort type is specified. sort_type=").append(sort).toString());
                    }
                } else {
                    logger.log(Level.SEVERE, "IUSS0645E Invalid parameters: The category parameter is null.");
                    throw new InternalMilneException("Invalid parameters: The category parameter is null");
                }
            } else {
                logger.log(Level.SEVERE, (new StringBuffer()).append("IUSS0644E Invalid parameter: Unsupported time_scale is specified. time_scale=").append(timeScale).toString());
                throw new InternalMilneException((new StringBuffer()).append("Invalid parameter: Unsupported time_scale is specified. time_scale=").append(timeScale).toString());
            }
        } else {
            logger.log(Level.SEVERE, (new StringBuffer()).append("IUSS0643E Invalid parameters: Unsupported indicator is specified. indicator=").append(indicator).toString());
            throw new InternalMilneException((new StringBuffer()).append("Invalid parameters: Unsupported indicator is specified. indicator=").append(indicator).toString());
        }
    }

    public SearchQuery getSearchQuery() {
        return searchQuery;
    }

    public String getIndicator() {
        return indicator;
    }

    public String getTimeScale() {
        return timeScale;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isSubcategoryFlag() {
        return subcategoryFlag;
    }

    public String getSort() {
        return sort;
    }

    public int getMaxLinesToDisplay() {
        return maxLinesToDisplay;
    }

    public int getSortPivotTime() {
        return sortPivotTime;
    }

    /**
     * Only overwrites textEntry. A later setParameters call resets it, to null when the chosen
     * overload has no textEntry argument.
     */
    public void setTextEntry(String textEntry) {
        this.textEntry = textEntry;
    }

    public String getTextEntry() {
        return textEntry;
    }

    static  {
        // Looks up this class by its fully qualified name, caches the Class object, and uses its
        // name as the logger name.
        logger = Logger.getLogger((standardTopicViewQueryClass != null ? standardTopicViewQueryClass : (standardTopicViewQueryClass = loadClass("com.ibm.takmi.impl.std.mining.topicview.StandardTopicViewQuery"))).getName());
    }

    static Class loadClass(String className) {
        Class theClass = null;
        try {
            theClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError and
            // keeps the original as its cause. This lets the helper run from a static initializer.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
        return theClass;
    }
}
