package com.ibm.takmi.impl.std.mining.iddocview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.mining.iddocview.IdDocViewFunction;
import com.ibm.takmi.mining.iddocview.IdDocViewQuery;
import com.ibm.takmi.search.SearchEngine;

public class StandardIdDocViewFunction extends IdDocViewFunction {


	/**
	 * Engine to search.
	 */
	private SearchEngine searchEngine;
	
	
	
	/**
	 * Specify engine used to convert document IDs to documents.
	 * </p>
	 * @param dbconfig a <code>DatabaseConfiguration</code> object.
	 * @param categoryTree a <code>CategoryTree</code> object.
	 * @param searchEngine a <code>SearchEngine</code> object.
	 * @param indexReader a <code>IndexReader</code> object.
	 * @throws InternalMilneException if any error has occcurred during initialization.
	 */
	public void init ( DatabaseConfiguration dbconfig, CategoryTree categoryTree, SearchEngine searchEngine, IndexReader indexReader ) throws InternalMilneException {
		this.searchEngine = searchEngine;
	}

	
	
	
	/**
	 * Convert the document IDs of the given query to <code>Document</code>s.
	 * </p>
	 * @param query an <code>IdDocViewQuery</code> object.
	 * @return an <code>IdDocViewResult</code> object.
	 * @throws InternalMilneException if any error has occured during the query.
	 */
	public MiningResult execute ( MiningQuery query ) throws InternalMilneException {
		// A query of any other type fails here with ClassCastException, and a query whose
		// parameters were never set has a null id array and fails on its length.
		IdDocViewQuery qry = (IdDocViewQuery)query;
		int[] ids = qry.getDocIdArray();
		// Output keeps the order and duplicates of the given ids; an empty array yields an empty
		// result.
		Document[] docArray = new Document[ids.length];
		for ( int i=0; i<ids.length; i++ ) {
			docArray[i] = (Document)searchEngine.getDataUnit( ids[i] );
		}
		
		return (MiningResult)new StandardIdDocViewResult( docArray );
	}
	
	
	
	
	/**
	 * Get <code>Class</code> of 
	 * <code>StandardIdDocViewQuery</code>.
	 * @return the <code>java.lang.Class</code> object.
	 */
	public Class getQueryClass() {
		// Loaded once and cached in the static field below.
		return idDocViewQueryClass==null? (idDocViewQueryClass = loadClass("com.ibm.takmi.impl.std.mining.iddocview.StandardIdDocViewQuery")): idDocViewQueryClass;
	}
	
	
	/**
	 * Get list of <code>Class</code>s of index functions used by this mining.
	 * No IndexReader functions are required (0 element).
	 * @return a <code>java.lang.Class</code> array.
	 */
	public Class[] getRequiredIndexReaderFunctions() {
		// Only the search engine is used to resolve ids, so no index functions are requested.
		return new Class[0];
	}
	
	
	
	/**
	 * Creates new <code>StandardIdDocViewQuery</code> object.
	 * @return a <code>StandardIdDocViewQuery</code> object.
	 */
	protected IdDocViewQuery newIdDocViewQuery(){
		return new StandardIdDocViewQuery();
	}
	
	
	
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
			// Turns a missing class into an unchecked error for callers that do not declare
			// ClassNotFoundException.
			throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause( cnfex ));
		}
	}
	
	
	
	static Class idDocViewQueryClass;
}
