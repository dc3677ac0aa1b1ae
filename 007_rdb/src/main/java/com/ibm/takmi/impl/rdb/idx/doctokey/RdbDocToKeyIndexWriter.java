/*
 * Maintains the DOC_TO_KEY rows that link a document ID to each (category, keyword) pair taken
 * from the document's feature elements. The insert methods prepare one INSERT and run it once per
 * element, skipping duplicate-key failures. The delete methods remove all rows for a document ID.
 * Every method uses a connection supplied by the caller, closes only its own statement and issues
 * no commit, so transaction control stays with the caller. SQL errors are logged at SEVERE and
 * rethrown as InternalMilneException.
 */
package com.ibm.takmi.impl.rdb.idx.doctokey;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.rdb.document.RdbCatKeyFeatureElement;
import com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent;
import com.ibm.takmi.impl.rdb.idx.idtodoc.RdbIdToDocIndexWriter;
import com.ibm.takmi.impl.rdb.idx.keyanddoc.RdbKeyAndDocIndexWriter;
import com.ibm.takmi.impl.rdb.idx.keyid.RdbKeyIdIndexWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DOC_TO_KEY 更新クラスです。
 */
public class RdbDocToKeyIndexWriter extends RdbKeyAndDocIndexWriter implements RdbIndexerComponent {
	/** リソースバンドル名 */
	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";
	
	/** ロガー */
	private static final Logger logger =
		Logger.getLogger(
			RdbDocToKeyIndexWriter.class.getName(),
			RESOURCE_BUNDLE_NAME);

	/** インサート SQL */
	private static final String SQL_INSERT =
		"INSERT INTO DOC_TO_KEY (DOCUMENT, CATEGORY, KEYWORD) "
		+ "VALUES (?, ?, ?)";
	
	/** 削除 SQL */
	private static final String SQL_DELETE = "DELETE FROM DOC_TO_KEY WHERE DOCUMENT = ?";
	
	////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * インスタンスを構築します。
	 */
	public RdbDocToKeyIndexWriter() {
		super();
	}
	
	/*
	 * @see com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent#init(com.ibm.takmi.config.DatabaseConfiguration, com.ibm.takmi.category.CategoryTree)
	 */
	public void init(DatabaseConfiguration configuration, CategoryTree catTree) throws InternalMilneException {
		// All setup belongs to the superclass; this class adds no state of its own.
		super.init(configuration, catTree);
	}

	/*
	 * @see com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent#requiredIndexers()
	 */
	public Class[] requiredIndexers() {
		// Declares the two writer classes this component lists as its prerequisites.
		return new Class[] {
			RdbIdToDocIndexWriter.class,
			RdbKeyIdIndexWriter.class
		};
	}

	/**
	 * 新たな文書を DOC_TO_KEY に登録します。
	 * 
	 * @param connection JDBC コネクション
	 * @param document 文書
	 * @throws InternalMilneException Milne 内部例外
	 */
	public void insertDocument(Connection connection, Document document) throws InternalMilneException {
		PreparedStatement statement = null;
		
		long start = System.currentTimeMillis();
		try {
			// One prepared statement is reused for every element, with its three parameters set
			// again before each execution.
			statement = connection.prepareStatement(SQL_INSERT);
			
			int docID = document.getID();
			// Each element yields one row of (document ID, category, keyword); an empty element
			// list inserts nothing.
			RdbCatKeyFeatureElement[] catKeyFeatureElements =
				getCatKeyFeature(document).getElements();
			
			for (int i = 0; i < catKeyFeatureElements.length; ++i) {
				int cat = catKeyFeatureElements[i].getCat();
				int key = catKeyFeatureElements[i].getKey();
				
				try {
					statement.setInt(1, docID);
					statement.setInt(2, cat);
					statement.setInt(3, key);
					statement.executeUpdate();
				} catch (SQLException e) {
					// SQLSTATE 23505 is the standard unique-constraint violation and -803 is its
					// vendor error code. Only when both match is the row taken as already present
					// and skipped, so re-inserting a document does not fail. Any other error
					// leaves the loop and abandons the remaining elements.
					if (-803 == e.getErrorCode() && "23505".equals(e.getSQLState())) {
						// 何もしない
					} else {
						throw e;
					}
				}
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			// Rows inserted before the failure stay in the caller's transaction; undoing them is
			// left to the caller.
			throw new InternalMilneException(e);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
			} finally {
				statement = null;
			}
		}
		// The elapsed-time log runs only on success, because an exception leaves the method after
		// the finally block.
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (end - start) + " ms.");
		
		return;
	}

	/**
	 * 複数の文書を DOC_TO_KEY に登録します。
	 * 
	 * @param connection JDBC コネクション
	 * @param documents 文書
	 * @throws InternalMilneException Milne 内部例外
	 */
	public void insertDocuments(Connection connection, Document[] documents) throws InternalMilneException {
		PreparedStatement statement = null;
		
		long start = System.currentTimeMillis();
		try {
			statement = connection.prepareStatement(SQL_INSERT);
			
			// All documents share one statement. An error other than a duplicate key on any
			// document stops the whole batch, leaving earlier documents' rows in place until the
			// caller commits or rolls back.
			for (int i = 0; i < documents.length; ++i) {
				int docID = documents[i].getID();
				RdbCatKeyFeatureElement[] catKeyFeatureElements =
					getCatKeyFeature(documents[i]).getElements();
				
				for (int j = 0; j < catKeyFeatureElements.length; ++j) {
					int cat = catKeyFeatureElements[j].getCat();
					int key = catKeyFeatureElements[j].getKey();
					
					try {
						statement.setInt(1, docID);
						statement.setInt(2, cat);
						statement.setInt(3, key);
						statement.executeUpdate();
					} catch (SQLException e) {
						if (-803 == e.getErrorCode() && "23505".equals(e.getSQLState())) {
							// 何もしない
						} else {
							throw e;
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
			} finally {
				statement = null;
			}
		}
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (end - start) + " ms.");
		
		return;
	}
	
	/**
	 * DOC_TO_KEY から文書 ID 指定で文書を削除します。
	 * 
	 * @param connection JDBC コネクション
	 * @param document 文書
	 * @throws InternalMilneException Milne 内部例外
	 */
	public void deleteDocument(Connection connection, Document document) throws InternalMilneException {
		PreparedStatement statement = null;
		
		long start = System.currentTimeMillis();
		try {
			statement = connection.prepareStatement(SQL_DELETE);
			// Deletes every DOC_TO_KEY row of this document across all categories; removing zero
			// rows is not an error.
			statement.setInt(1, document.getID());
			statement.executeUpdate();
		} catch (SQLException e) {
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
			} finally {
				statement = null;
			}
		}
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (end - start) + " ms.");
		
		return;
	}

	/**
	 * DOC_TO_KEY から文書 ID 指定で複数の文書を削除します。
	 * 
	 * @param connection JDBC コネクション
	 * @param documents 文書
	 * @throws InternalMilneException Milne 内部例外
	 */
	public void deleteDocuments(Connection connection, Document[] documents) throws InternalMilneException {
		PreparedStatement statement = null;
		
		long start = System.currentTimeMillis();
		try {
			statement = connection.prepareStatement(SQL_DELETE);
			
			// One DELETE runs per document, by ID alone; a duplicate ID in the array simply
			// deletes nothing the second time.
			for (int i = 0; i < documents.length; ++i) {
				statement.setInt(1, documents[i].getID());
				statement.executeUpdate();
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
			} finally {
				statement = null;
			}
		}
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (end - start) + " ms.");
		
		return;
	}

	/**
	 * オブジェクトを閉じます。
	 * 
	 * @throws InternalMilneException Milne 内部例外
	 */
	public void close() throws InternalMilneException {
		// 何もしない
		return;
	}
}
