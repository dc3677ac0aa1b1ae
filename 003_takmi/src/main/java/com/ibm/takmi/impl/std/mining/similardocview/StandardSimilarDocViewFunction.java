package com.ibm.takmi.impl.std.mining.similardocview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.DefaultSearchEngine;
import com.ibm.takmi.impl.std.idx.idtodoc.IdToDocFunction;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;
import com.ibm.takmi.impl.std.idx.strsearch.StrSearchFunction;
import com.ibm.takmi.impl.std.idx.strsearch.StrSearchQueryGetDocs;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.mining.similardocview.SimilarDocViewFunction;
import com.ibm.takmi.mining.similardocview.SimilarDocViewQuery;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.util.QuickSort;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link com.ibm.takmi.mining.similardocview.SimilarDocViewFunction} implementation.
 * <p>
 * The text is cut into words at every character that is neither a letter nor a digit. Each word
 * is looked up in the string search index, and a document of the search result scores the sum of
 * log(1 + N / df) over the words it contains, where N is the number of documents of the database
 * and df the number of documents containing the word. Documents that score above 0 are ranked by
 * score, highest first, and one page of them is returned.
 * </p>
 */
public class StandardSimilarDocViewFunction extends SimilarDocViewFunction {

	/**
	 * Logging object.
	 */
	private static final Logger logger = Logger.getLogger( StandardSimilarDocViewFunction.class.getName() );

	/**
	 * Engine to search.
	 */
	protected SearchEngine searchEngine;

	/**
	 * object to access the index.
	 */
	protected IndexReader indexReader;

	/**
	 * Specify engine to search documents and the index reader to look up words.
	 * @param dbconfig a <code>DatabaseConfiguration</code> object.
	 * @param categoryTree a <code>CategoryTree</code> object.
	 * @param searchEngine a <code>SearchEngine</code> object.
	 * @param indexReader a <code>IndexReader</code> object.
	 * @throws InternalMilneException if any error has occurred during initialization.
	 */
	public synchronized void init(DatabaseConfiguration dbconfig, CategoryTree categoryTree, SearchEngine searchEngine, IndexReader indexReader) throws InternalMilneException {
		// dbconfig and categoryTree are not used by this function.
		this.searchEngine = searchEngine;
		this.indexReader = indexReader;
	}

	/**
	 * Rank the documents of the search result by their similarity to the text of the query.
	 * @param query a <code>SimilarDocViewQuery</code> object.
	 * @return a <code>SimilarDocViewResult</code> object.
	 * @throws InternalMilneException if any error has occurred during the query.
	 */
	public MiningResult execute ( MiningQuery query ) throws InternalMilneException {

		if ( query==null ) {
			logger.log( Level.SEVERE, "IUSS0683E Null MiningQuery." );
			throw new InternalMilneException("Null MiningQuery.");
		}
		SimilarDocViewQuery qry = null;
		try {
			// Any other MiningQuery type is rejected with an InternalMilneException.
			qry = (SimilarDocViewQuery)query;
		}
		catch ( ClassCastException ccex ) {
			logger.log( Level.SEVERE, "IUSS0684E Invalid type of query.", ccex );
			throw new InternalMilneException("Invalid type of query.", ccex);
		}

		// the documents to compare: the search result, or every document without a search query
		SearchQuery sQuery = qry.getSearchQuery();
		SearchResult result = null;
		int[] idArray = null;
		if ( sQuery != null ) {
			result = searchEngine.search( sQuery );
			idArray = result.getIdList();
		}
		else {
			// Without a search query, searchEngine must be a DefaultSearchEngine, or this cast
			// throws ClassCastException.
			idArray = ((DefaultSearchEngine)searchEngine).getTotalUnitIdList( null );
		}

		// the distinct words of the text, in the order they appear
		LinkedHashSet words = new LinkedHashSet();
		String text = qry.getText();
		int begin = -1;
		// The loop runs one step past the end so that a word ending the text is still added. For
		// example, "ab, c" gives "ab" and "c". A null text throws NullPointerException.
		for ( int i=0; i<=text.length(); i++ ) {
			if ( i<text.length() && Character.isLetterOrDigit( text.charAt(i) ) ) {
				if ( begin<0 ) begin = i;
			}
			else if ( begin>=0 ) {
				words.add( text.substring( begin, i ) );
				begin = -1;
			}
		}

		// scores[i] is the score of idArray[i]; the ids are ascending, so a binary search finds them
		int totalNum = searchEngine.getTotalUnitNum();
		float[] scores = new float[idArray.length];
		for ( Iterator it=words.iterator(); it.hasNext(); ) {
			SearchedDocs docs = (SearchedDocs)indexReader.execute( new StrSearchQueryGetDocs( (String)it.next() ) );
			int[] docIds = docs.getDocs();
			// A word found in no document is skipped, which also keeps df above zero in the weight
			// below.
			if ( docIds.length==0 ) {
				continue;
			}
			// For example, N = 1000 and df = 10 give log(101), about 4.62. df counts the whole
			// database, not only idArray.
			float weight = (float)Math.log( 1.0+(double)totalNum/docIds.length );
			for ( int i=0; i<docIds.length; i++ ) {
				int pos = Arrays.binarySearch( idArray, docIds[i] );
				// Documents of the word that are outside the compared set are ignored.
				if ( pos>=0 ) {
					scores[pos] += weight;
				}
			}
		}

		// the documents that share a word with the text, highest score first
		int hitCount = 0;
		for ( int i=0; i<scores.length; i++ ) {
			// Every weight is above 0 when totalNum is above 0. With totalNum 0, every weight is
			// log(1) = 0, so nothing is a hit.
			if ( scores[i]>0 ) hitCount++;
		}
		int[] hitIds = new int[hitCount];
		double[] hitScores = new double[hitCount];
		for ( int i=0, j=0; i<scores.length; i++ ) {
			if ( scores[i]>0 ) {
				hitIds[j] = idArray[i];
				hitScores[j++] = scores[i];
			}
		}
		int[] sortMap = QuickSort.reversePointers( QuickSort.sort( hitScores ) );

		// one page, clamped as in the document list view
		int fromIndex = qry.getFromIndex();
		// The long sum keeps a large page size from overflowing. For example, from 20, size 10 and
		// 25 hits give 5 documents. A fromIndex past hitCount gives an empty page.
		int toIndex = (int)Math.min( (long)fromIndex+qry.getPageSize(), hitCount );
		if ( fromIndex>toIndex ) {
			fromIndex = toIndex;
		}
		Document[] docArray = new Document[toIndex-fromIndex];
		float[] scoreArray = new float[toIndex-fromIndex];
		for ( int i=fromIndex; i<toIndex; i++ ) {
			docArray[i-fromIndex] = (Document)searchEngine.getDataUnit( hitIds[sortMap[i]] );
			scoreArray[i-fromIndex] = (float)hitScores[sortMap[i]];
		}
		// The top of the sorted order is the highest score, and the score is 0 when nothing
		// matched.
		float maxScore = hitCount>0 ? (float)hitScores[sortMap[0]] : 0;
		// result is null when the query had no search query.
		return new StandardSimilarDocViewResult( result, hitCount, docArray, scoreArray, maxScore );
	}

	/**
	 * Get list of <code>Class</code>s of the index functions used by this mining: the string
	 * search to look up words, and id to doc to open the documents.
	 * @return a <code>java.lang.Class</code> array.
	 */
	public Class[] getRequiredIndexReaderFunctions() {
		return new Class[] { StrSearchFunction.class, IdToDocFunction.class };
	}

	/**
	 * Get <code>Class</code> of <code>StandardSimilarDocViewQuery</code>.
	 * @return the <code>java.lang.Class</code> object.
	 */
	public Class getQueryClass() {
		return StandardSimilarDocViewQuery.class;
	}

	/**
	 * Creates new <code>StandardSimilarDocViewQuery</code> object.
	 * @return a <code>SimilarDocViewQuery</code> object.
	 */
	protected SimilarDocViewQuery newSimilarDocViewQuery() {
		return new StandardSimilarDocViewQuery();
	}
}
