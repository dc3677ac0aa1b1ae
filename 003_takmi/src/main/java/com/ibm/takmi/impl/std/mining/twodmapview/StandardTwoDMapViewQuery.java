/*
 * Holds and validates the parameters of a two-axis map query: an optional search query, then a
 * category, child-category flag, sort mode and row limit for each axis, and an optional text
 * entry. setParameters checks the vertical axis and then the horizontal one: the category must not
 * be null, the sort must be listed in TwoDMapViewQuery.SORTS, and the limit must be above zero. It
 * throws InternalMilneException at the first failure. The getters return what was stored and are
 * read by StandardTwoDMapViewFunction.execute.
 */
package com.ibm.takmi.impl.std.mining.twodmapview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery;
import com.ibm.takmi.search.query.SearchQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TwoDMapViewQuery class for a standard configuration.
 *
 */
/*
 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery
 */
public class StandardTwoDMapViewQuery
		implements TwoDMapViewQuery {

	/**
	 * Used only to log each validation failure before it is thrown.
	 */
	private static final Logger logger = Logger.getLogger( StandardTwoDMapViewQuery.class.getName() );

	/**
	 * May stay null; execute then runs no search and uses the engine's total unit count.
	 */
	private SearchQuery searchQuery;
	private Category verticalCategory;
	/**
	 * True makes the child categories of verticalCategory the rows; false makes the keywords under
	 * it the rows.
	 */
	private boolean verticalSubcategoryFlag;
	/**
	 * Holds one of TwoDMapViewQuery.SORTS once setParameters has succeeded.
	 */
	private String verticalSort;
	private int verticalMaxLinesToDisplay;
	private Category horizontalCategory;
	private boolean horizontalSubcategoryFlag;
	private String horizontalSort;
	private int horizontalMaxLinesToDisplay;
	/**
	 * Not validated; null means execute applies no text-entry restriction.
	 */
	private String textEntry;

	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#setParameters(SearchQuery,Category,boolean,String,int,Category,boolean,String,int)
	 */
	public void setParameters(
		SearchQuery searchQuery,
		Category verticalCategory,
		boolean verticalSubcategoryFlag,
		String verticalSort,
		int verticalMaxLinesToDisplay,
		Category horizontalCategory,
		boolean horizontalSubcategoryFlag,
		String horizontalSort,
		int horizontalMaxLinesToDisplay )
			throws InternalMilneException {
		// Passes null as the text entry, so calling this overload clears any value set earlier
		// through setTextEntry.
		setParameters(searchQuery,
			verticalCategory, verticalSubcategoryFlag, verticalSort, verticalMaxLinesToDisplay,
			horizontalCategory, horizontalSubcategoryFlag, horizontalSort, horizontalMaxLinesToDisplay, null);
	}
	public void setParameters(
		SearchQuery searchQuery,
		Category verticalCategory,
		boolean verticalSubcategoryFlag,
		String verticalSort,
		int verticalMaxLinesToDisplay,
		Category horizontalCategory,
		boolean horizontalSubcategoryFlag,
		String horizontalSort,
		int horizontalMaxLinesToDisplay,
		String textEntry )
			throws InternalMilneException {
		// Fields are assigned as each check passes, so if a later check throws, the earlier fields
		// already hold the new values while the rest keep their old ones.
		this.searchQuery = searchQuery;

		// Vertical
		if( verticalCategory == null ) {
			logger.log( Level.SEVERE,
			            "IUSS0655E Invalid parameters: The verticalCategory parameter is null." );
			throw new InternalMilneException( "Invalid parameters: The verticalCategory parameter is null" );
		}
		this.verticalCategory = verticalCategory;
		this.verticalSubcategoryFlag = verticalSubcategoryFlag;

		// Check vertical sort conditions
		int flg = 0;
		// Looks for an exact match against each listed sort mode; a null sort matches none and is
		// rejected.
		for( int i = 0; i < TwoDMapViewQuery.SORTS.length; i++ ) {
			if( TwoDMapViewQuery.SORTS[ i ].equals( verticalSort ) )
				flg = 1;
		}

		if( flg == 0 ) {
			logger.log( Level.SEVERE,
			            "IUSS0656E Invalid parameters: Unsupported sort type is specified. vertical_sort="+verticalSort );
			throw new InternalMilneException( "Invalid parameters: Unsupported sort type is specified. vertical_sort="+verticalSort );
		}
		else {
			this.verticalSort = verticalSort;
		}

		// Zero or negative limits are rejected; the value is later passed to the index queries as
		// the vertical line limit.
		if( verticalMaxLinesToDisplay <= 0 ) {
			logger.log( Level.SEVERE,
			            "IUSS0657E Invalid parameters: The verticalMaxLinesToDisplay parameter must be more than 0. vertical_max_lines_to_display="+verticalMaxLinesToDisplay );
			throw new InternalMilneException( "Invalid parameters: The verticalMaxLinesToDisplay parameter must be more than 0. vertical_max_lines_to_display="+verticalMaxLinesToDisplay );
		}
		this.verticalMaxLinesToDisplay = verticalMaxLinesToDisplay;

		// Horizontal
		if( horizontalCategory == null ) {
			logger.log( Level.SEVERE,
			            "IUSS0658E Invalid parameters: The horizontalCategory parameter is null." );
			throw new InternalMilneException( "Invalid parameters: The horizontalCategory parameter is null" );
		}
		this.horizontalCategory = horizontalCategory;
		this.horizontalSubcategoryFlag = horizontalSubcategoryFlag;

		// Check horizontal sort conditions
		flg = 0;
		// Same membership check as for the vertical sort, with flg reset just above.
		for( int i = 0; i < TwoDMapViewQuery.SORTS.length; i++ ) {
			if( TwoDMapViewQuery.SORTS[ i ].equals( horizontalSort ) )
				flg = 1;
		}

		if( flg == 0 ) {
			logger.log( Level.SEVERE,
			            "IUSS0659E Invalid parameters: Unsupported sort type is specified. horizontal_sort="+horizontalSort );
			throw new InternalMilneException( "Invalid parameters: Unsupported sort type is specified. horizontal_sort="+horizontalSort );
		}
		else {
			this.horizontalSort = horizontalSort;
		}

		// Same positive-limit rule as the vertical axis.
		if( horizontalMaxLinesToDisplay <= 0 ) {
			logger.log( Level.SEVERE,
			            "IUSS0660E Invalid parameters: The horizontalMaxLinesToDisplay parameter must be more than 0. horizontal_max_lines_to_display="+horizontalMaxLinesToDisplay );
			throw new InternalMilneException( "Invalid parameters: The horizontalMaxLinesToDisplay parameter must be more than 0. horizontal_max_lines_to_display="+horizontalMaxLinesToDisplay );
		}
		this.horizontalMaxLinesToDisplay = horizontalMaxLinesToDisplay;
		// Stored without checks; setTextEntry can replace it later.
		this.textEntry = textEntry;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#getSearchQuery()
	 */
	public SearchQuery getSearchQuery() {
		return searchQuery;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#getVerticalCategory()
	 */
	public Category getVerticalCategory() {
		return verticalCategory;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#isVerticalSubcategoryFlag()
	 */
	public boolean isVerticalSubcategoryFlag() {
		return verticalSubcategoryFlag;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#getVerticalSort()
	 */
	public String getVerticalSort() {
		return verticalSort;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#getVerticalMaxLinesToDisplay()
	 */
	public int getVerticalMaxLinesToDisplay() {
		return verticalMaxLinesToDisplay;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#getHorizontalCategory()
	 */
	public Category getHorizontalCategory() {
		return horizontalCategory;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#isHorizontalSubcategoryFlag()
	 */
	public boolean isHorizontalSubcategoryFlag() {
		return horizontalSubcategoryFlag;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#getHorizontalSort()
	 */
	public String getHorizontalSort() {
		return horizontalSort;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#getHorizontalMaxLinesToDisplay()
	 */
	public int getHorizontalMaxLinesToDisplay() {
		return horizontalMaxLinesToDisplay;
	}

	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#setTextEntry(String)
	 */
	public void setTextEntry(String textEntry) {
		// Skips all of setParameters' validation and changes only the text entry.
		this.textEntry = textEntry;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery#getTextEntry()
	 */
	public String getTextEntry() {
		return textEntry;
	}
}
