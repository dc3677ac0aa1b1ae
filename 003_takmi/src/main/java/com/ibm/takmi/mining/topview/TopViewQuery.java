/*
 * Declares a mining query whose only parameter is a search condition, set through setParameters
 * and read back by getSearchQuery.
 */
package com.ibm.takmi.mining.topview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.search.query.SearchQuery;


public interface TopViewQuery extends MiningQuery {

	public void setParameters(SearchQuery search_condition)
					throws InternalMilneException;

	public SearchQuery getSearchQuery();

}
