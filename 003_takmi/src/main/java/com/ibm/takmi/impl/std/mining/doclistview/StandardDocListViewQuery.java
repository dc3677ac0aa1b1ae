package com.ibm.takmi.impl.std.mining.doclistview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.mining.doclistview.DocListViewQuery;
import com.ibm.takmi.search.query.SearchQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link com.ibm.takmi.mining.doclistview.DocListViewQuery} implementation.</br>
 * <p>
 * <code>StandardDocListViewQuery</code> has a search query and an offset
 * to specify a range of a search result that will be retrieved.
 * StandardDocListViewQuery offers standard text entry query parametes to use
 * this Query with <code>StandardDocListViewFunction</code>.
 * </p>
 */
public class StandardDocListViewQuery implements DocListViewQuery{

	/**
	 * Logging object.
	 */
	private static final Logger logger = Logger.getLogger( StandardDocListViewQuery.class.getName() );
	
	/**
	 * Search query whose results are listed.
	 */
	private SearchQuery searchQuery;
	/**
	 * fromIndex to specifies a range of a <code>SearchResult</code> that will be retrieved.
	 */
	private int fromIndex;
	/**
	 * pageSize to specifies a range of a <code>SearchResult</code> that will be retrieved.
	 */
	private int pageSize;
	
	/**
	 * query string
	 */
	private String textEntry;
	

	/**
	 *  Specify a range of a search result and the search query.<br>
	 *  The size of range is pageSize.
	 *  </p>
	 *  @param query a <code>SearchQuery</code> object.
	 *  @param fromIndex a fromIndex.
	 *  @param pageSize a pageSize.
	 *  @throws InternalMilneException if any error occured.
	 */
	public void setParameters(SearchQuery query, int fromIndex, int pageSize) throws InternalMilneException {
		// Clears any text entry set earlier, because null is passed on.
		setParameters( query, fromIndex, pageSize, null);
	}

	/**
	 * Specify a range of a search result and the search query and query string.
	 * The size of range is pageSize.
	 * @param query a <code>SearchQuery</code> object.
	 * @param fromIndex a fromIndex.
	 * @param pageSize a pageSize.
	 * @param textEntry a query string.
	 * @throws InternalMilneException if any error occured.
	 */
	public void setParameters(SearchQuery query, int fromIndex, int pageSize, String textEntry) throws InternalMilneException {
		// A range is rejected before any field is assigned, so a failed call leaves the previous
		// parameters in place.
		if ( fromIndex<0 ) {
			logger.log( Level.SEVERE, new StringBuffer("IUSS0625E Negative fromIndex : ").append( fromIndex ).toString() );
			throw new InternalMilneException("Negative fromIndex : "+fromIndex);
		}
		if ( pageSize<0 ) {
			logger.log( Level.SEVERE, new StringBuffer("IUSS0626E Negative pageSize : ").append( pageSize ).toString() );
			throw new InternalMilneException("Negative pageSize : "+pageSize);
		}
		
		// A null query is accepted; the function then lists documents by the text entry alone.
		this.searchQuery = query;
		this.fromIndex = fromIndex;
		this.pageSize = pageSize;
		this.textEntry = textEntry;
	}
	
	/**
	 * Get the search query
	 * @return a <code>SearchQuery</code> object.
	 */
	public SearchQuery getSearchQuery() {
		return this.searchQuery;
	}


	/**
	 *  Get the fromIndex.
	 *  </p>
	 *  @return an <code>integer</code> object: fromIndex.
	 */
	public int getFromIndex() {
		return this.fromIndex;
	}


	/**
	 *  Get the pageSize.
	 *  </p>
	 *  @return an <code>integer</code> object: pageSize.
	 */
	public int getPageSize() {
		return this.pageSize;
	}

	/**
	 * Set query string
	 * @param textEntry a query string
	 */
	public void setTextEntry( String textEntry ) {
		// Changes the text entry without touching the range or search query set earlier.
		this.textEntry = textEntry;
	}

	/**
	 * Get query string
	 * @return a String object: query string.
	 */
	public String getTextEntry() {
		return this.textEntry;
	}
}
