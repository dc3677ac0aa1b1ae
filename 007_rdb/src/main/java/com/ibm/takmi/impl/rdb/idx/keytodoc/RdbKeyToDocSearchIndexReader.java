package com.ibm.takmi.impl.rdb.idx.keytodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.rdb.idx.config.RdbIndexerFactoryImpl;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**A reader class for key-to-document index data as read from RDB.
 *
 */
public class RdbKeyToDocSearchIndexReader {
	private RdbIndexerFactoryImpl indexerFactory;

	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages"; //$NON-NLS-1$
    private static final Logger logger = Logger.getLogger(RdbKeyToDocSearchIndexReader.class.getName(), RESOURCE_BUNDLE_NAME);

	/** SQL select statement
	 *
	 */
	private static final String SQL_SELECT = "SELECT DOC_COUNT, DOC_ARRAY FROM KEY_TO_DOC WHERE CATEGORY = ? AND KEYWORD = ? FOR READ ONLY";

	/**Creates a new <code>RdbKeyToDocSearchIndexReader</code>.
	 *
	 * @param dbConfig	a database configuration
	 * @throws com.ibm.takmi.InternalMilneException	the indexer factory could not be obtained
	 */
	public RdbKeyToDocSearchIndexReader(DatabaseConfiguration dbConfig) throws InternalMilneException {
		// The configuration must return an RdbIndexerFactoryImpl under the name "Indexer", or this
		// cast throws ClassCastException.
		indexerFactory = (RdbIndexerFactoryImpl)dbConfig.getFactory("Indexer");
	}

	/**Returns an <code>int</code> array containing all documents containing a given keyword.
	 *
	 * @param categoryId	the category
	 * @param keywordId		the keyword
	 * @return	an <code>int</code> array containing all documents containing the given keyword
	 * @throws com.ibm.takmi.InternalMilneException	a general error while accessing the database
	 */
	public int[] getDocumentsForKeyword(int categoryId, int keywordId) throws InternalMilneException {
		Connection db = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;

		int[] docArray;

		// Every failure is logged and rethrown as InternalMilneException, and the finally block
		// runs on success and failure alike.
		try {
			db = this.indexerFactory.getConnection();
			stmt = db.prepareStatement(SQL_SELECT);
			stmt.setInt(1, categoryId);
			stmt.setInt(2, keywordId);
			rset = stmt.executeQuery();
			if (rset.next()) {
				int docCount = rset.getInt(1);
				Blob docBlob = rset.getBlob(2);

				DataInputStream docStream = new DataInputStream(docBlob.getBinaryStream());

				// The row's DOC_COUNT sets the array length, and DOC_ARRAY is read as that many
				// 4-byte big-endian ints. For example, a count of 3 reads 12 bytes. A blob shorter
				// than count times 4 ends in EOFException, which surfaces as
				// InternalMilneException.
				docArray = new int[docCount];
				for (int i = 0; i < docCount; i++) {
					docArray[i] = docStream.readInt();
				}

				return docArray;
			} else {
				// A missing row for the category and keyword gives an empty array rather than
				// null, so callers can iterate without a null check.
				return new int[] {};
			}
		} catch (IOException ioe) {
            logger.log(Level.SEVERE, ioe.getMessage() != null ? ioe.getMessage() : "", ioe);
			throw new InternalMilneException(ioe);
		} catch (SQLException sqle) {
            logger.log(Level.SEVERE, sqle.getMessage() != null ? sqle.getMessage() : "", sqle);
			throw new InternalMilneException(sqle);
		} finally {
			// Clean up any remaining resources
			// Note execptions during cleanup are ignored
			try {
				if (db != null && !db.isClosed()) db.close();
				db = null;
			} catch (SQLException sqle) {
			}
			try {
				if (stmt!= null) stmt.close();
				stmt = null;
			} catch (SQLException sqle) {
			}
			try {
				if (rset != null) rset.close();
			} catch (SQLException sqle) {
			}
		}
	}

	/**Returns an 2-dimensional <code>int</code> array containing for each of the given keywordIds (in the same order)
	 * all documents containing that keyword.
	 *
	 * @param categoryId	the category
	 * @param keywordIds	the keywords
	 * @return 	an 2-dimensional <code>int</code> array containing for each of the given keyword ids all documents containing that keyword
	 * @throws com.ibm.takmi.InternalMilneException	a general error while accessing the database
	 */
	public int[][] getDocumentsForKeywords(int categoryId, int keywordIds[]) throws InternalMilneException {
		Connection db = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;

		int[][] docArray;

		try {
			db = this.indexerFactory.getConnection();
			// One prepared statement is reused for every keyword, and only the parameters change
			// per execution.
			stmt = db.prepareStatement(SQL_SELECT);

			// The result has one entry per keyword id, in the same order as the input, so
			// duplicate ids give duplicate entries. An empty input gives an empty outer array
			// without querying, and a null input throws NullPointerException.
			docArray = new int[keywordIds.length][];
			for (int j = 0; j < keywordIds.length; j++) {
				stmt.setInt(1, categoryId);
				stmt.setInt(2, keywordIds[j]);
				rset = stmt.executeQuery();
				if (rset.next()) {
					int docCount = rset.getInt(1);
					Blob docBlob = rset.getBlob(2);
					DataInputStream docStream = new DataInputStream(docBlob.getBinaryStream());
					docArray[j] = new int[docCount];
					for (int i = 0; i < docCount; i++) {
						docArray[j][i] = docStream.readInt();
					}
				} else {
					docArray[j] = new int[] {};
				}
				// Save resources between the statment executes
				rset.close();
				// Clearing the reference keeps the finally block from closing an already closed
				// result set.
				rset = null;
			}

			return docArray;
		} catch (IOException ioe) {
            logger.log(Level.SEVERE, ioe.getMessage() != null ? ioe.getMessage() : "", ioe); // $NON-NLS-1$
            throw new InternalMilneException(ioe);
		} catch (SQLException sqle) {
            logger.log(Level.SEVERE, sqle.getMessage() != null ? sqle.getMessage() : "", sqle); // $NON-NLS-1$
            throw new InternalMilneException(sqle);
		} finally {
			// Clean up any remaining resources
			// Note execptions during cleanup are ignored
			try {
				if (db != null && !db.isClosed()) db.close();
				db = null;
			} catch (SQLException sqle) {
			}
			try {
				if (stmt!= null) stmt.close();
				stmt = null;
			} catch (SQLException sqle) {
			}
			try {
				if (rset != null) rset.close();
			} catch (SQLException sqle) {
			}
		}
	}

	/**
	 * Connections are taken and released per call, so this reader holds nothing that needs
	 * releasing here.
	 */
	public void close() {
	}
}
