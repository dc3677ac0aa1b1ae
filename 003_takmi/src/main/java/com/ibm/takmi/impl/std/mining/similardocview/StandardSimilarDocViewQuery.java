package com.ibm.takmi.impl.std.mining.similardocview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.mining.similardocview.SimilarDocViewQuery;
import com.ibm.takmi.search.query.SearchQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link com.ibm.takmi.mining.similardocview.SimilarDocViewQuery} implementation.
 * <p>
 * <code>StandardSimilarDocViewQuery</code> has a search query, the text to which documents
 * are compared, and a range of the ranked documents that will be retrieved.
 * </p>
 */
public class StandardSimilarDocViewQuery implements SimilarDocViewQuery {

	/**
	 * Logging object.
	 */
	private static final Logger logger = Logger.getLogger( StandardSimilarDocViewQuery.class.getName() );

	/**
	 * Search query whose results are compared with the text.
	 */
	private SearchQuery searchQuery;
	/**
	 * Text to which documents are compared.
	 */
	private String text;
	/**
	 * fromIndex to specifies a range of the ranked documents that will be retrieved.
	 */
	private int fromIndex;
	/**
	 * pageSize to specifies a range of the ranked documents that will be retrieved.
	 */
	private int pageSize;

	/**
	 *  Specify the search query, the text and a range of the ranked documents.<br>
	 *  The size of range is pageSize.
	 *  </p>
	 *  @param query a <code>SearchQuery</code> object, or null for all documents.
	 *  @param text the text to which documents are compared.
	 *  @param fromIndex a fromIndex.
	 *  @param pageSize a pageSize.
	 *  @throws InternalMilneException if any error occured.
	 */
	public void setParameters(SearchQuery query, String text, int fromIndex, int pageSize) throws InternalMilneException {
		// As in the document list query, nothing is assigned when a check fails.
		if ( text==null ) {
			// The text is checked first, so a call with several bad arguments reports only the
			// null text.
			logger.log( Level.SEVERE, "IUSS0680E Invalid parameter: text is null." );
			throw new InternalMilneException("Invalid parameter: text is null.");
		}
		if ( fromIndex<0 ) {
			logger.log( Level.SEVERE, new StringBuffer("IUSS0681E Negative fromIndex : ").append( fromIndex ).toString() );
			throw new InternalMilneException("Negative fromIndex : "+fromIndex);
		}
		// Zero passes both checks: a fromIndex of 0 starts at the first ranked document, and a
		// pageSize of 0 asks for an empty page.
		if ( pageSize<0 ) {
			logger.log( Level.SEVERE, new StringBuffer("IUSS0682E Negative pageSize : ").append( pageSize ).toString() );
			throw new InternalMilneException("Negative pageSize : "+pageSize);
		}
		// The query is stored without a check; null means every document is compared with the
		// text.
		this.searchQuery = query;
		this.text = text;
		this.fromIndex = fromIndex;
		this.pageSize = pageSize;
	}

	public SearchQuery getSearchQuery() {
		return this.searchQuery;
	}

	public String getText() {
		return this.text;
	}

	public int getFromIndex() {
		return this.fromIndex;
	}

	public int getPageSize() {
		return this.pageSize;
	}
}
