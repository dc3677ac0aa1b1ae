/*
 * Result of a similar-document view: hit count, search result, documents with their float scores,
 * and the highest score.
 */
package com.ibm.takmi.mining.similardocview;

import com.ibm.takmi.document.Document;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.search.SearchResult;

public interface SimilarDocViewResult extends MiningResult {

	int getHitCount();
	
	SearchResult getSearchResult();
	
	Document[] getDocuments();
	
	float[] getScores();
	
	float getMaxScore();
	
}
