/*
 * Result of a document-list view: the search result, the documents and a float score array.
 */
package com.ibm.takmi.mining.doclistview;

import com.ibm.takmi.document.Document;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.search.SearchResult;

public interface DocListViewResult extends MiningResult {

	SearchResult getSearchResult();
	
	Document[] getDocuments();
	
	float[] getScores();
	
}
