package com.ibm.takmi.impl.std.mining.topview;

import com.ibm.takmi.mining.topview.TopViewQuery;
import com.ibm.takmi.mining.topview.TopViewResult;
import com.ibm.takmi.search.SearchResult;

/**
 * Pairs a top-view query with the search result produced for it. The search result is null when
 * the query had no search query.
 */
public class StandardTopViewResult implements TopViewResult {
    private TopViewQuery query;
    private SearchResult searchResult;

    public StandardTopViewResult(TopViewQuery query, SearchResult searchResult) {
        this.query = query;
        this.searchResult = searchResult;
    }

    public TopViewQuery getQuery() {
        return query;
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }
}
