package com.ibm.takmi.impl.std.mining.iddocview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.mining.iddocview.IdDocViewQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link com.ibm.takmi.mining.iddocview.IdDocViewQuery} implementation.
 * </p>
 * <p>
 * <code>StandardIdDocViewQuery</code> has a array of document IDs which converted to Document object.
 * </p>
 */

public class StandardIdDocViewQuery implements IdDocViewQuery{

	/**
	 * Logging object.
	 */
	private static final Logger logger = Logger.getLogger( StandardIdDocViewQuery.class.getName() );
	
	/**
	 * Document IDs which will be converted to Document object.
	 */
	private int[] docIdArray;

	/**
	 *  Specify a array of document IDs.
	 *  </p>
	 *  @param docIdArray document IDs array
	 *  @throws InternalMilneException if docIdArray is null.
	 */

	public void setParameters( int[] docIdArray ) throws InternalMilneException {
		// Null is rejected here so execute can always read the array length; an empty array is
		// allowed.
		if ( docIdArray == null ) {
			String m = "Invalid parameter: docIdArray is null.";
			logger.log( Level.SEVERE, new StringBuffer("IUSS0627E ").append( m ).toString() );
			throw new InternalMilneException( m );
		}
		// The array is kept as given, so later changes by the caller show through.
		this.docIdArray = docIdArray;
	}

	/**
	 *  Get the array of document IDs.
	 *  </p>
	 *  @return an Document IDs array
	 */
	public int[] getDocIdArray() {
		return this.docIdArray;
	}

}
