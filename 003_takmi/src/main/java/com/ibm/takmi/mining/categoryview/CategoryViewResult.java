/*
 * Result of a category view: subcategories, keywords, frequencies, base frequencies and
 * correlations, plus the query and both search results returned with it.
 */
package com.ibm.takmi.mining.categoryview;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.search.SearchResult;

public interface CategoryViewResult extends MiningResult {

	CategoryViewQuery getQuery();
	
	Category[] getSubcategories();

	String[] getKeywords();

	int[] getFreqs();

	int[] getBaseFreqs();
	
	double[] getCorrs();
	
	SearchResult getSearchSearchResult();
	
	SearchResult getBaseSearchResult();
	
}
