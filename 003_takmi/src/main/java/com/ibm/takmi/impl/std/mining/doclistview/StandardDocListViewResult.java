package com.ibm.takmi.impl.std.mining.doclistview;

import com.ibm.takmi.document.Document;
import com.ibm.takmi.mining.doclistview.DocListViewResult;
import com.ibm.takmi.search.SearchResult;

/**
 * {@link com.ibm.takmi.mining.doclistview.DocListViewResult} implementation.
 * </p>
 */
public class StandardDocListViewResult implements DocListViewResult {

	private SearchResult searchResult = null;
	
	private Document[] documents = null;

	private float[] scores = null;
	
	/**
	 * documents and scores are parallel arrays of equal length; searchResult may be null when the
	 * listing came from a text entry alone.
	 */
	public StandardDocListViewResult( SearchResult searchResult, Document[] documents, float[] scores ) {
		this.searchResult = searchResult;
		this.documents = documents;
		this.scores = scores;
	}
	
	/**
	 * Get search result
	 * @return SearchResult object
	 */
	public SearchResult getSearchResult() {
		return this.searchResult;
	}
	
	/**
	 * Get documents
	 * @return Document[] object
	 */
	public Document[] getDocuments() {
		return this.documents;
	}

	/**
	 * Get relevance score
	 * @return float[] object
	 */
	public float[] getScores() {
		return this.scores;
	}
	
}
