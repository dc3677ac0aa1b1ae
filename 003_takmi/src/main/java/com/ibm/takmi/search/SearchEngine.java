/*
 * Declares a search engine that registers search functions keyed by search-condition node class.
 * It creates queries and node factories, fetches data units by id, and counts units overall or by
 * document type. It runs a query either for a full result or only for its hit frequency. An
 * optional query optimizer can be set and read back, and close ends the engine's use.
 */
package com.ibm.takmi.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.DataUnit;
import com.ibm.takmi.search.query.SearchConditionNodeFactory;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.search.query.SearchQueryOptimizer;

public interface SearchEngine {

	public void addSearchFunction(
			Class condition_class,
			SearchFunction function)
			throws InternalMilneException;

	/**
	 * Looks up the same Class key that addSearchFunction registers under, so callers can check
	 * before registering.
	 */
	boolean containsSearchFunction(Class condition_class);

	public SearchQuery newSearchQuery();

    public SearchConditionNodeFactory newSearchConditionNodeFactory();

	public DataUnit getDataUnit(final int unit_id)
							throws InternalMilneException;

	/**
	 * Array form of getDataUnit for fetching several units in one call.
	 */
	public DataUnit[] getDataUnit(final int[] unit_ids)
							throws InternalMilneException;

	public int getTotalUnitNum() throws InternalMilneException;

	/**
	 * Overload that counts only units of the given document type.
	 */
	public int getTotalUnitNum(final String document_type)
							throws InternalMilneException;

	public String getParam(final String param_name);

	public void setSearchQueryOptimizer(SearchQueryOptimizer opt);
    public SearchQueryOptimizer getSearchQueryOptimizer();

	public SearchResult search(SearchQuery query)
								throws InternalMilneException;

	public int getHitFrequency(SearchQuery query)
								throws InternalMilneException;


	public void close() throws InternalMilneException;

}
