package com.ibm.takmi.impl.std.mining.similardocview;

import com.ibm.takmi.document.Document;
import com.ibm.takmi.mining.similardocview.SimilarDocViewResult;
import com.ibm.takmi.search.SearchResult;

/**
 * {@link com.ibm.takmi.mining.similardocview.SimilarDocViewResult} implementation.
 * </p>
 */
public class StandardSimilarDocViewResult implements SimilarDocViewResult {

	private SearchResult searchResult = null;

	private int hitCount;

	private Document[] documents = null;

	private float[] scores = null;

	private float maxScore;

	/**
	 * documents and scores are parallel arrays of one page; hitCount counts every document with a
	 * score above 0 and maxScore is the score of the first of them. searchResult is null when no
	 * search query was given.
	 */
	public StandardSimilarDocViewResult( SearchResult searchResult, int hitCount, Document[] documents, float[] scores, float maxScore ) {
		this.searchResult = searchResult;
		this.hitCount = hitCount;
		// The arrays are stored as given, and the getters hand back these same arrays, so a change
		// made by a caller is seen by every later reader of this result.
		this.documents = documents;
		this.scores = scores;
		this.maxScore = maxScore;
	}

	public int getHitCount() {
		return this.hitCount;
	}

	public SearchResult getSearchResult() {
		return this.searchResult;
	}

	public Document[] getDocuments() {
		return this.documents;
	}

	public float[] getScores() {
		return this.scores;
	}

	public float getMaxScore() {
		return this.maxScore;
	}
}
