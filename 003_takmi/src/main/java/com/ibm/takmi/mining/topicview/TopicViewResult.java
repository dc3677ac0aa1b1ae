/*
 * Result of a topic view: a vertical category with subcategories, keywords and counts, a time
 * category with values and counts, frequency and topic-indicator matrices, and the search result.
 */
package com.ibm.takmi.mining.topicview;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.search.SearchResult;

public interface TopicViewResult extends MiningResult {

	Category getVerticalCategory();
	
	Category[] getSubcategories();
	
	String[] getKeywords();
	
	int[] getVerticalFreqs();
	
	int[] getTimeValues();
	
	Category getTimeCategory();
	
	int[] getTimeFreqs();
	
	int[][] getFreqMatrix();
	
	float[][] getTopicIndicatorMatrix();
	
	SearchResult getSearchResult();
	
}
