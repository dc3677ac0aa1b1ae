/*
 * Declares a serializable search result of ids with float scores, readable as whole arrays or by
 * position below size, with its query attached.
 */
package com.ibm.takmi.search;

import com.ibm.takmi.search.query.SearchQuery;

import java.io.Serializable;


public interface SearchResult extends Serializable {

	public SearchQuery getSearchQuery();

	public void setSearchQuery(SearchQuery search_query);

	public int[] getIdList();

	public float[] getScoreList();

	public int size();

	public int getId(final int pos);

	public float getScore(final int pos);

}
