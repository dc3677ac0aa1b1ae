/*
 * Parameters for a similar-document view: a search query, a text string, and a page given by
 * fromIndex and pageSize.
 */
package com.ibm.takmi.mining.similardocview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.search.query.SearchQuery;

public interface SimilarDocViewQuery extends MiningQuery {

    void setParameters(SearchQuery sq, String text, int fromIndex, int pageSize) throws InternalMilneException;
    
    SearchQuery getSearchQuery();

    int getFromIndex();
    
    int getPageSize();
    
    String getText();
    
}
