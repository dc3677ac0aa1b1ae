/*
 * Carries the single search query for a top-view request. setParameters stores it without checks,
 * so null is accepted and leads the function to skip searching.
 */
package com.ibm.takmi.impl.std.mining.topview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.mining.topview.TopViewQuery;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.query.SearchQuery;

public class StandardTopViewQuery implements TopViewQuery {
    private SearchQuery searchQuery;
    protected SearchEngine searchEngine;

    public StandardTopViewQuery() {
    }

    public void setParameters(SearchQuery searchQuery) throws InternalMilneException {
        this.searchQuery = searchQuery;
    }

    public SearchQuery getSearchQuery() {
        return searchQuery;
    }
}
