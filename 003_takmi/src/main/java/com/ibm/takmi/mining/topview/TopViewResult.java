/*
 * Declares a mining result exposing its top-view query along with a search result.
 */
package com.ibm.takmi.mining.topview;

import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.search.SearchResult;


public interface TopViewResult extends MiningResult {

    public TopViewQuery getQuery();

    public SearchResult getSearchResult();

}
