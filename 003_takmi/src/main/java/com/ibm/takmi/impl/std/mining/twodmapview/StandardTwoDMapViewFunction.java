/*
 * Builds a two-axis cross table of document counts and mutual-information scores for one mining
 * query. After init stores the category tree, search engine and index reader, execute can narrow
 * the documents with a search. It then fills each axis in the same way. An axis either expands a
 * category into its child categories through a CatToDoc index query, or takes the keywords under
 * it through a KeyAndDoc query followed by a KeyId query, and its labels are then sorted. Finally
 * every row's document list is intersected with every column's to fill both matrices, which go
 * into a StandardTwoDMapViewResult.
 */
package com.ibm.takmi.impl.std.mining.twodmapview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.DefaultSearchEngine;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocQueryDocSetArray;
import com.ibm.takmi.impl.std.idx.keyanddoc.KeyAndDocQueryDocSetArray;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdQueryIdToStr;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.KeyStrArray;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.mining.twodmapview.TwoDMapViewFunction;
import com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.util.IdSetOperationUtil;
import com.ibm.takmi.util.MutualInformation;
import com.ibm.takmi.util.QuickSort;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TwoDMapViewFunction class for a standard configuration.
 *
 */
/*
 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewFunction
 */
public class StandardTwoDMapViewFunction
		extends TwoDMapViewFunction {

	/**
	 * Shared by all instances; each error path logs at SEVERE before throwing, and integer labels
	 * that fail to parse are logged at WARNING.
	 */
	private static final Logger logger = Logger.getLogger( StandardTwoDMapViewFunction.class.getName() );

	/**
	 * The category tree.
	 */
	private CategoryTree categoryTree;


	/**
	 * The search engine.
	 */
	protected SearchEngine searchEngine;


	/**
	 * The index reader.
	 */
	protected IndexReader indexReader;


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewFunction#init(DatabaseConfiguration,CategoryTree,SearchEngine,IndexReader)
	 */
	public void init( DatabaseConfiguration dbConfig,
	                       CategoryTree categoryTree,
	                       SearchEngine searchEngine,
	                       IndexReader indexReader )
		throws InternalMilneException {
		// init must run before execute, because execute dereferences these fields, starting with
		// categoryTree in the sort-mode check, and would otherwise fail with a
		// NullPointerException.
		this.categoryTree = categoryTree;
		this.searchEngine = searchEngine;
		this.indexReader = indexReader;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewFunction#execute(MiningQuery)
	 */
	public MiningResult execute( MiningQuery query ) throws InternalMilneException {
		// Check the query
		if( query == null ) {
			logger.log( Level.SEVERE,
			            "IUSS0648E Invalid query: query=null" );
			// Reports a null query as this checked exception instead of a NullPointerException at
			// the first getter call below.
			throw new InternalMilneException( "Invalid query: query=null" );
		}

		// Declare variables.
		SearchQuery searchQuery;

		Category verticalCategory;
		String verticalSort;
		Category horizontalCategory;
		String horizontalSort;

		SearchResult searchResult;
		int[] searchedDocIds;

		Category[] verticalCategories;
		String[] verticalKeywords;
		Category[] sortedVerticalCategories;
		String[] sortedVerticalKeywords;
		int[] sortedVerticalFreqs;
		DocSetArray verticalDocSet;
		CatToDocQueryDocSetArray verticalCatQuery;
		KeyAndDocQueryDocSetArray verticalKeyQuery;
		KeyIdQueryIdToStr verticalKeyIdQuery;

		Category[] verticalChildren;
		int[] verticalChildCatIds;
		int[] verticalSortedChildCatIds;
		int[] verticalSortedChildCatIdIdx;

		Category[] horizontalCategories;
		String[] horizontalKeywords;
		Category[] sortedHorizontalCategories;
		String[] sortedHorizontalKeywords;
		int[] sortedHorizontalFreqs;
		DocSetArray horizontalDocSet;
		CatToDocQueryDocSetArray horizontalCatQuery;
		KeyAndDocQueryDocSetArray horizontalKeyQuery;
		KeyIdQueryIdToStr horizontalKeyIdQuery;

		// Reused for both axes; it holds whichever values the chosen sort mode orders by.
		int[] sortValues;
		int[] tmpVerticalPointers;
		// verticalPointers[i] is the position, in the unsorted DocSetArray order, of the row shown
		// at sorted position i; every per-row array below is read through it.
		int[] verticalPointers;
		int[] tmpHorizontalPointers;
		int[] horizontalPointers;

		int totalUnitIdNum;
		// Indexed [sorted vertical row][sorted horizontal column], and sized by the index results,
		// not by the child-category count.
		int[][] horizontalAndVerticalFreqs;
		double[][] mutualInfos;
		Category[] horizontalChildren;
		int[] horizontalChildCatIds;
		int[] horizontalSortedChildCatIds;
		int[] horizontalSortedChildCatIdIdx;

		// Extract the query parameters
		StandardTwoDMapViewQuery twoDMapViewQuery = ( StandardTwoDMapViewQuery )query;
		// May be null; then no search runs and searchedDocIds stays null.
		searchQuery = twoDMapViewQuery.getSearchQuery();

		verticalCategory = twoDMapViewQuery.getVerticalCategory();
		verticalSort = twoDMapViewQuery.getVerticalSort();
		horizontalCategory = twoDMapViewQuery.getHorizontalCategory();
		horizontalSort = twoDMapViewQuery.getHorizontalSort();

		// Check the sort modes
		if( !categoryTree.isIntegerCategory( verticalCategory ) && ( "sort_intval".equals( verticalSort ) ) ) {
			// Parsing labels as integers is allowed only when the category tree marks the category
			// as an integer category; the other sort modes pass for any category.
			logger.log( Level.SEVERE,
			            "IUSS0649E Inconsistent vertical sort mode: category!=integer, sort=intval" );
			throw new InternalMilneException( "Inconsistent vertical sort mode: category!=integer, sort=intval" );
		}
		if( !categoryTree.isIntegerCategory( horizontalCategory ) && ( "sort_intval".equals( horizontalSort ) ) ) {
			logger.log( Level.SEVERE,
			            "IUSS0650E Inconsistent vertical sort mode: category!=integer, sort=intval" );
			throw new InternalMilneException( "Inconsistent sort mode: category!=integer, sort=intval" );
		}

		// Do search
		searchResult = null;
		searchedDocIds = null;
		// With no search query, a null id list is given to the index queries as is, and later
		// switches the population total to the engine-wide unit count.
		if( searchQuery != null ) {
			searchResult = searchEngine.search( searchQuery );
			// A text entry further limits the hits to the ids the engine lists for that entry;
			// this needs the engine to be a DefaultSearchEngine, or the cast throws
			// ClassCastException.
			if ( twoDMapViewQuery.getTextEntry()!=null ){
				searchedDocIds = IdSetOperationUtil.and(searchResult.getIdList(), ((DefaultSearchEngine)searchEngine).getTotalUnitIdList(twoDMapViewQuery.getTextEntry()));
			}else{
				searchedDocIds = searchResult.getIdList();
			}
		}

		verticalCategories = null;
		verticalKeywords = null;
		sortedVerticalCategories = null;
		sortedVerticalKeywords = null;
		sortedVerticalFreqs = null;

		// CATEGORY IS SPECIFIED
		if( twoDMapViewQuery.isVerticalSubcategoryFlag() ) {
			// get child categories
			verticalChildren =
				categoryTree.getChildren(
					verticalCategory );
			// get child category ids
			verticalChildCatIds = new int[ verticalChildren.length ];
			for( int i = 0; i < verticalChildren.length; i++ ) {
				verticalChildCatIds[ i ] =
					verticalChildren[ i ].getCategoryId();
			}
			// sort category
			verticalSortedChildCatIdIdx = QuickSort.sort( verticalChildCatIds );
			// QuickSort.sort returns index pointers rather than sorted values, so the ids are
			// copied out in pointer order; for ids {7,3,5} with pointers {1,2,0} the copy is
			// {3,5,7}.
			verticalSortedChildCatIds = new int[ verticalChildCatIds.length ];
			for( int i = 0; i < verticalSortedChildCatIdIdx.length; i++ ) {
				verticalSortedChildCatIds[ i ] =
					verticalChildCatIds[ verticalSortedChildCatIdIdx[ i ] ];
			}
			// do CatToDoc query
			verticalCatQuery =
				new CatToDocQueryDocSetArray(
					verticalSortedChildCatIds,
					searchedDocIds,
					twoDMapViewQuery.getVerticalMaxLinesToDisplay() );
			verticalCatQuery.setTextEntry( twoDMapViewQuery.getTextEntry() );
			// The index result gives, for each item it keeps, an id, a frequency and a document
			// list; the max-lines value is part of the query, and getSize sets the row count from
			// here on.
			verticalDocSet =
				( DocSetArray )indexReader.execute(
					verticalCatQuery );
			// get category names
			verticalCategories = new Category[ verticalDocSet.getSize() ];
			verticalKeywords = new String[ verticalDocSet.getSize() ];
			for( int i = 0; i < verticalDocSet.getIds().length; i++ ) {
				// Every returned id must map back to a category in the tree; one that does not
				// aborts the whole query.
				Category category = categoryTree.getCategory( verticalDocSet.getIds()[ i ] );
				if( category == null ) {
					logger.log( Level.SEVERE,
					            "IUSS0651E Unexisting category id found. category_id="+verticalDocSet.getIds()[ i ] );
					throw new InternalMilneException( "Unexisting category id found. category_id="+verticalDocSet.getIds()[ i ] );
				}
				verticalCategories[ i ] = category;
				// Names are kept alongside the categories so the string and integer sort modes
				// work the same way in both modes.
				verticalKeywords[ i ] = category.getName();
			}
		}
		// KEYWORD IS SPECIFIED
		else {
			// do KeyAndDoc query
			verticalKeyQuery =
				new KeyAndDocQueryDocSetArray(
					verticalCategory.getCategoryId(),
					searchedDocIds,
					twoDMapViewQuery.getVerticalMaxLinesToDisplay() );
			// In keyword mode the selected category's own id is sent, and the keyword ids come
			// back as the result ids with their documents.
			verticalKeyQuery.setTextEntry( twoDMapViewQuery.getTextEntry() );
			verticalDocSet =
				( DocSetArray )indexReader.execute(
					verticalKeyQuery );
			// get keywords
			verticalKeyIdQuery =
				new KeyIdQueryIdToStr(
					verticalDocSet.getIds() );
			// A second index query turns the keyword ids into strings; these are read by the same
			// positions as verticalDocSet below, so they must come back in id order.
			verticalKeywords =
				( ( KeyStrArray )indexReader.execute(
					verticalKeyIdQuery ) ).getKeyStrs();
		}
		// initialize
		if( twoDMapViewQuery.isVerticalSubcategoryFlag() ) {
			// Only one of the two sorted label arrays is built, so the result carries null for the
			// other mode's array.
			sortedVerticalCategories = new Category[ verticalDocSet.getSize() ];
		}
		else {
			sortedVerticalKeywords = new String[ verticalDocSet.getSize() ];
		}
		sortedVerticalFreqs = new int[ verticalDocSet.getSize() ];
		// sort
		if( "sort_freq".equals( verticalSort ) ) {
			sortValues = verticalDocSet.getFreqs();
			// Frequencies are sorted into pointers, and QuickSort.reversePointers is applied to
			// that pointer array to give the frequency row order.
			tmpVerticalPointers = QuickSort.sort( sortValues );
			verticalPointers = QuickSort.reversePointers( tmpVerticalPointers );
		}
		else if( "sort_intval".equals( verticalSort ) ) {
			sortValues = new int[ verticalDocSet.getSize() ];
			for( int i = 0; i < verticalDocSet.getSize(); i++ ) {
				try {
					// A label that is not an integer leaves its slot at the array default 0 and is
					// only logged, so it sorts as 0; labels {"10","x","2"} give values {10,0,2}.
					sortValues[ i ] = Integer.valueOf(
						verticalKeywords[ i ] ).intValue();
				}
				catch( Exception e ) {
					logger.log( Level.WARNING,
					            "IUSS0652W Not int value (skipped): "+verticalKeywords[ i ] );
				}
			}
			verticalPointers = QuickSort.sort( sortValues );
		}
		else {
			// Any other accepted sort mode orders rows by their label strings, which are category
			// names in subcategory mode.
			verticalPointers = QuickSort.sort( verticalKeywords );
		}
		// put the sorted values into new arrays
		for( int i = 0; i < verticalPointers.length; i++ ) {
			if( twoDMapViewQuery.isVerticalSubcategoryFlag() ) {
				sortedVerticalCategories[ i ] =
					verticalCategories[ verticalPointers[ i ] ];
			}
			else {
				sortedVerticalKeywords[ i ] =
					verticalKeywords[ verticalPointers[ i ] ];
			}
			// Frequencies follow the same pointers so they stay aligned with their labels.
			sortedVerticalFreqs[ i ] =
				verticalDocSet.getFreqs()[ verticalPointers[ i ] ];
		}

		// The horizontal axis repeats the vertical steps with its own flag, sort mode and line
		// limit, so a change to one axis's logic must be copied to the other.
		horizontalCategories = null;
		horizontalKeywords = null;
		sortedHorizontalCategories = null;
		sortedHorizontalKeywords = null;
		sortedHorizontalFreqs = null;

		// CATEGORY IS HORIZONTALLY SPECIFIED
		if( twoDMapViewQuery.isHorizontalSubcategoryFlag() ) {
			// get child categories
			horizontalChildren =
				categoryTree.getChildren(
					horizontalCategory );
			// get child category ids
			horizontalChildCatIds = new int[ horizontalChildren.length ];
			for( int i = 0; i < horizontalChildren.length; i++ ) {
				horizontalChildCatIds[ i ] =
					horizontalChildren[ i ].getCategoryId();
			}
			// sort category
			horizontalSortedChildCatIdIdx = QuickSort.sort( horizontalChildCatIds );
			horizontalSortedChildCatIds = new int[ horizontalChildCatIds.length ];
			for( int i = 0; i < horizontalSortedChildCatIdIdx.length; i++ ) {
				horizontalSortedChildCatIds[ i ] =
					horizontalChildCatIds[ horizontalSortedChildCatIdIdx[ i ] ];
			}
			// do CatToDoc query
			horizontalCatQuery =
				new CatToDocQueryDocSetArray(
					horizontalSortedChildCatIds,
					searchedDocIds,
					twoDMapViewQuery.getHorizontalMaxLinesToDisplay() );
			horizontalCatQuery.setTextEntry( twoDMapViewQuery.getTextEntry() );
			horizontalDocSet =
				( DocSetArray )indexReader.execute(
					horizontalCatQuery );
			// get category names
			horizontalCategories = new Category[ horizontalDocSet.getSize() ];
			horizontalKeywords = new String[ horizontalDocSet.getSize() ];
			for( int i = 0; i < horizontalDocSet.getIds().length; i++ ) {
				Category category = categoryTree.getCategory( horizontalDocSet.getIds()[ i ] );
				if( category == null ) {
					logger.log( Level.SEVERE,
					            "IUSS0653E Unexisting category id found. category_id="+horizontalDocSet.getIds()[ i ] );
					throw new InternalMilneException( "Unexisting category id found. category_id="+horizontalDocSet.getIds()[ i ] );
				}
				horizontalCategories[ i ] = category;
				horizontalKeywords[ i ] = category.getName();
			}
		}
		// KEYWORD IS SPECIFIED
		else {
			// do KeyAndDoc query
			horizontalKeyQuery =
				new KeyAndDocQueryDocSetArray(
					horizontalCategory.getCategoryId(),
					searchedDocIds,
					twoDMapViewQuery.getHorizontalMaxLinesToDisplay() );
			horizontalKeyQuery.setTextEntry( twoDMapViewQuery.getTextEntry() );
			horizontalDocSet =
				( DocSetArray )indexReader.execute(
					horizontalKeyQuery );
			// get keywords
			horizontalKeyIdQuery =
				new KeyIdQueryIdToStr(
					horizontalDocSet.getIds() );
			horizontalKeywords =
				( ( KeyStrArray )indexReader.execute(
					horizontalKeyIdQuery ) ).getKeyStrs();
		}
		// initialize
		if( twoDMapViewQuery.isHorizontalSubcategoryFlag() ) {
			sortedHorizontalCategories = new Category[ horizontalDocSet.getSize() ];
		}
		else {
			sortedHorizontalKeywords = new String[ horizontalDocSet.getSize() ];
		}
		sortedHorizontalFreqs = new int[ horizontalDocSet.getSize() ];
		// sort

		if( "sort_freq".equals( horizontalSort ) ) {
			sortValues = horizontalDocSet.getFreqs();
			tmpHorizontalPointers = QuickSort.sort( sortValues );
			// Same frequency ordering as the vertical axis, applied to the columns.
			horizontalPointers = QuickSort.reversePointers( tmpHorizontalPointers );
		}
		else if( "sort_intval".equals( horizontalSort ) ) {
			sortValues = new int[ horizontalDocSet.getSize() ];
			for( int i = 0; i < horizontalDocSet.getSize(); i++ ) {
				try {
					sortValues[ i ] = Integer.valueOf(
						horizontalKeywords[ i ] ).intValue();
				}
				catch( Exception e ) {
					logger.log( Level.WARNING,
					            "IUSS0654W Not int value (skipped): "+horizontalKeywords[ i ] );
				}
			}
			horizontalPointers = QuickSort.sort( sortValues );
		}
		else {
			horizontalPointers = QuickSort.sort( horizontalKeywords );
		}
		// put the sorted values into new arrays
		for( int i = 0; i < horizontalPointers.length; i++ ) {
			if( twoDMapViewQuery.isHorizontalSubcategoryFlag() ) {
				sortedHorizontalCategories[ i ] =
					horizontalCategories[ horizontalPointers[ i ] ];
			}
			else {
				sortedHorizontalKeywords[ i ] =
					horizontalKeywords[ horizontalPointers[ i ] ];
			}
			sortedHorizontalFreqs[ i ] =
				horizontalDocSet.getFreqs()[ horizontalPointers[ i ] ];
		}

		// Number of total packets (unit id)
		if( searchedDocIds == null ) {
			// Without a search, the total is the engine's unit count for the text entry; with one,
			// it is the hit count after any text-entry intersection. Either way it is the
			// population size for the mutual-information step.
			totalUnitIdNum =
				searchEngine.getTotalUnitNum(twoDMapViewQuery.getTextEntry());
		}
		else {
			totalUnitIdNum =
				searchedDocIds.length;
		}

		// Calculate h&v freq
		horizontalAndVerticalFreqs =
			new int[ (verticalDocSet.getSize()) ][ (horizontalDocSet.getSize()) ];
		mutualInfos =
			new double[ (verticalDocSet.getSize()) ][ (horizontalDocSet.getSize()) ];
		int[] tmpVDocs;
		int[] tmpHDocs;
		// Rows and columns run in sorted order, while getDocs is indexed through the pointers to
		// reach the unsorted lists, so cell [i][j] lines up with sorted vertical label i and
		// sorted horizontal label j.
		for(int i=0; i<verticalDocSet.getSize(); i++) {
			tmpVDocs = verticalDocSet.getDocs()[verticalPointers[i]];
			for(int j=0; j<horizontalDocSet.getSize(); j++) {
				tmpHDocs = horizontalDocSet.getDocs()[horizontalPointers[j]];
				// The cell count is the number of ids the two document lists share; lists {1,4,9}
				// and {4,9,12} give 2.
				horizontalAndVerticalFreqs[i][j] =
					IdSetOperationUtil.andNum(
					tmpVDocs, tmpHDocs );
				// Takes the joint count, the row and column document-list lengths and the total
				// unit count, in that order.
				mutualInfos[i][j] =
					MutualInformation.getMutualInformation(
					horizontalAndVerticalFreqs[i][j],
					tmpVDocs.length, tmpHDocs.length,
					totalUnitIdNum );
			}
		}

		// The label arrays go in with the null counterparts set above, and the search result is
		// null when no search query was given.
		return new StandardTwoDMapViewResult(
			twoDMapViewQuery,
			searchResult,
			sortedVerticalCategories,
			sortedVerticalKeywords,
			sortedVerticalFreqs,
			sortedHorizontalCategories,
			sortedHorizontalKeywords,
			sortedHorizontalFreqs,
			horizontalAndVerticalFreqs,
			mutualInfos );
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewFunction#getQueryClass()
	 */
	public Class getQueryClass() {
		// Names the concrete query type that execute casts to.
		return StandardTwoDMapViewQuery.class;
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewFunction#getRequiredIndexReaderFunctions()
	 */
	public Class[] getRequiredIndexReaderFunctions() {
		// Lists the three index-reader functions from the packages whose query classes execute
		// sends to the index reader.
		return new Class[] {
			com.ibm.takmi.impl.std.idx.keyid.KeyIdFunction.class,
			com.ibm.takmi.impl.std.idx.keyanddoc.KeyAndDocFunction.class,
			com.ibm.takmi.impl.std.idx.cattodoc.CatToDocFunction.class
		};
	}


	/*
	 * @see	com.ibm.takmi.mining.twodmapview.TwoDMapViewFunction#newTwoDMapQuery()
	 */
	protected TwoDMapViewQuery newTwoDMapQuery() {
		// Creates the concrete query type that execute's cast expects.
		return new StandardTwoDMapViewQuery();
	}
}
