package com.ibm.takmi.impl.std.mining.doclistview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.DefaultSearchEngine;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.mining.doclistview.DocListViewFunction;
import com.ibm.takmi.mining.doclistview.DocListViewQuery;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.util.IdSetOperationUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * {@link com.ibm.takmi.mining.doclistview.DocListViewFunction} implementation.
 * <p>
 * StandardDocListViewFunction can open <code>Document</code>s 
 * which are results of a search.
 */
public class StandardDocListViewFunction extends DocListViewFunction {
	
	/**
	 * Threshold of retrieving number of documents. 
	 */
	private final static int THRESHOLD_MANY_DOCUMENTS = 1000;
	
	/**
	 * Logging object.
	 */
	private static final Logger logger = Logger.getLogger( StandardDocListViewFunction.class.getName() );
	
	/**
	 * Engine to search.
	 */
	protected SearchEngine searchEngine;
	
	/**
	 * object to access the index.
	 */
	protected IndexReader indexReader;
	
	
	
	/**
	 * Specify engine to search documents and 
	 * IndexReader function to convert an ID to actual object.
	 * </p>
	 * @param dbconfig a <code>DatabaseConfiguration</code> object.
	 * @param categoryTree a <code>CategoryTree</code> object.
	 * @param searchEngine a <code>SearchEngine</code> object.
	 * @param indexReader a <code>IndexReader</code> object.
	 * @throws InternalMilneException if any error has occurred during initialization.
	 */
	public synchronized void init(DatabaseConfiguration dbconfig, CategoryTree categoryTree, SearchEngine searchEngine, IndexReader indexReader) throws InternalMilneException {
		// Both are stored without null checks; execute dereferences searchEngine on every call.
		this.searchEngine = searchEngine;
		this.indexReader = indexReader;
	}

	
	
	
	/**
	 * Execute listing of <code>Document</code>s according to the given query.
	 * </p>
	 * @param query a <code>DocListViewQuery</code> object.
	 * @return a <code>DocListViewResult</code> object.
	 * @throws InternalMilneException if any error has occurred during the query.
	 */
	public MiningResult execute ( MiningQuery query ) throws InternalMilneException {
		
		if ( query==null ) {
			logger.log( Level.SEVERE, "IUSS0620E Null MiningQuery." );
			throw new InternalMilneException("Null MiningQuery.");
		}
		DocListViewQuery qry = null;
		try {
			// Only DocListViewQuery instances are accepted; any other MiningQuery type is reported
			// as an InternalMilneException.
			qry = (DocListViewQuery)query;
		}
		catch ( ClassCastException ccex ) {
			logger.log( Level.SEVERE, "IUSS0621E Invalid type of query.", ccex );
			throw new InternalMilneException("Invalid type of query.", ccex);
		}
		
		
		int fromIndex = qry.getFromIndex();
		int pageSize = qry.getPageSize();
		// Checked again here because a DocListViewQuery from another implementation may not
		// validate its range.
		if ( fromIndex<0 ) {
			logger.log( Level.SEVERE, new StringBuffer("IUSS0622E Negative fromIndex : ").append( fromIndex ).toString() );
			throw new InternalMilneException("Negative fromIndex : "+fromIndex);
		}
		if ( pageSize<0 ) {
			logger.log( Level.SEVERE, new StringBuffer("IUSS0623E Negative pageSize : ").append( pageSize ).toString() );
			throw new InternalMilneException("Negative pageSize : "+pageSize);
		}
		
		
		SearchQuery sQuery = qry.getSearchQuery();
		SearchResult result = null;
		int[] idArray = null;
		float[] scoreArray = null;
		if( sQuery != null) {
			result = searchEngine.search( sQuery );
			// The text entry narrows the search hits by intersecting them with the units matching
			// that entry; this cast requires the engine to be a DefaultSearchEngine.
			if( qry.getTextEntry() != null ) {
				idArray = IdSetOperationUtil.and( result.getIdList(), ((DefaultSearchEngine)searchEngine).getTotalUnitIdList( qry.getTextEntry() ) );
			}
			else {
				idArray = result.getIdList();
			}
		}
		else {
			// With no search query the text entry alone selects the documents.
			idArray = ((DefaultSearchEngine)searchEngine).getTotalUnitIdList( qry.getTextEntry() );
		}
		
		// Without a score list every document gets score 0, and the array length matches idArray
		// so the page indexing below stays in bounds.
		if( result != null && result.getScoreList() != null )
			scoreArray = idArray==result.getIdList()? result.getScoreList(): alignScores( idArray, result.getIdList(), result.getScoreList() );
		else
			scoreArray = new float[idArray.length];
		
		
		
		// The sum is taken in long so a fromIndex near Integer.MAX_VALUE plus pageSize cannot wrap
		// negative; the min with idArray.length brings it back into int range. Example: fromIndex
		// 20, pageSize 50, 30 hits gives toIndex 30.
		int toIndex = (int)Math.min((long)fromIndex+pageSize, idArray.length);
		// A fromIndex past the end of the hits is clamped so size becomes 0 and an empty page is
		// returned instead of a negative array size.
		if ( fromIndex>toIndex ) {
			fromIndex = toIndex;
		}
		int size = toIndex-fromIndex;
		// Only a warning: a large page is still served in full.
		if ( size >= THRESHOLD_MANY_DOCUMENTS ) {
			logger.log( Level.WARNING, new StringBuffer("IUSS0624W Many documents(").append( size ).append(") are going to be retrieved at one time.").toString() );
		}
		
		
			
		Document[] docArray = new Document[size];
		float[] scoreArray2 = new float[size];
		// Output slots start at 0 while source positions start at fromIndex, so ids and scores at
		// the same position stay paired.
		for ( int i=fromIndex; i<toIndex; i++ ) {
			docArray[i-fromIndex] = (Document)searchEngine.getDataUnit( idArray[i] );
			scoreArray2[i-fromIndex] = scoreArray[i];
		}
		// result is null when no search query was given, so callers of getSearchResult must allow
		// null.
		return new StandardDocListViewResult( result, docArray, scoreArray2 );
	}

	
	

	/**
	 * Get list of <code>Class</code>s of the following index functions<br>
	 * which are used by this mining.
	 * <ul>
	 * <li><code>com.ibm.takmi.impl.std.idx.idtodoc.IdToDocFunction</code>
	 * <li><code>com.ibm.takmi.impl.std.idx.cattodoc.CatToDocFunction</code>
	 * </ul>
	 * @return a <code>java.lang.Class</code> array.
	 */
	public Class[] getRequiredIndexReaderFunctions() {
		Class[] c = new Class[2];
		// Each class is loaded once and cached in a static field; concurrent first calls may load
		// it twice, which yields the same Class object.
		c[0] = idToDocFunctionClass==null? (idToDocFunctionClass = loadClass("com.ibm.takmi.impl.std.idx.idtodoc.IdToDocFunction")): idToDocFunctionClass;
		c[1] = catToDocFunctionClass==null? (catToDocFunctionClass = loadClass("com.ibm.takmi.impl.std.idx.cattodoc.CatToDocFunction")): catToDocFunctionClass;
		return c;
	}

	
	
	/**
	 * Get <code>Class</code> of 
	 * <code>StandardDocListViewQuery</code>.
	 * @return the <code>java.lang.Class</code> object.
	 */
	public Class getQueryClass() {
		return docListViewQueryClass==null? (docListViewQueryClass = loadClass("com.ibm.takmi.impl.std.mining.doclistview.StandardDocListViewQuery")): docListViewQueryClass;
	}
	
	
	
	
	/**
	 * Creates new <code>StandardDocListViewQuery</code> object.
	 * @return a <code>DocListViewQuery</code> object.
	 */
	protected DocListViewQuery newDocListViewQuery(){
		return new StandardDocListViewQuery();
	}

	/**
	 * Picks the score of each id from the search result's id and score lists.
	 * @param ids ids to get scores for.
	 * @param srcIds id list of the search result.
	 * @param srcScores score list of the search result.
	 * @return scores in the order of ids.
	 */
	private static float[] alignScores( int[] ids, int[] srcIds, float[] srcScores ) {
		HashMap pos = new HashMap();
		for ( int i=0; i<srcIds.length && i<srcScores.length; i++ ) {
			pos.put( new Integer( srcIds[i] ), new Integer( i ) );
		}
		float[] scores = new float[ids.length];
		for ( int i=0; i<ids.length; i++ ) {
			Integer p = (Integer)pos.get( new Integer( ids[i] ) );
			if ( p!=null ) {
				scores[i] = srcScores[p.intValue()];
			}
		}
		return scores;
	}

	
	
	
	static Class idToDocFunctionClass;
	static Class catToDocFunctionClass;
	static Class docListViewQueryClass;
	
	
	
	
	/**
	 * Class loader wrapper.
	 * @param className class name.
	 * @return a <code>java.lang.Class</code> object.
	 */
	static Class loadClass( String className ) {
		try {
			return Class.forName( className );
		}
		catch ( ClassNotFoundException cnfex ) {
			// A missing implementation class is turned into an unchecked error, since callers do
			// not declare ClassNotFoundException.
			throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause( cnfex ));
		}
	}
	
	
	
}
