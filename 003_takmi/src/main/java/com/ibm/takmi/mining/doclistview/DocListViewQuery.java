/*
 * Parameters for a document list: a search query, a starting fromIndex, a pageSize giving the
 * number of entries, and an optional text entry.
 */
package com.ibm.takmi.mining.doclistview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.search.query.SearchQuery;

public interface DocListViewQuery extends MiningQuery {
    
    void setParameters(SearchQuery sq, int fromIndex, int pageSize, String textEntry) throws InternalMilneException;
    
    /**
     * Overload without textEntry; setTextEntry can set that value on its own.
     */
    void setParameters(SearchQuery sq, int fromIndex, int pageSize) throws InternalMilneException;
    
    SearchQuery getSearchQuery();

    int getFromIndex();
    
    int getPageSize();
    
    void setTextEntry(String textEntry);
    
    String getTextEntry();
	
}
