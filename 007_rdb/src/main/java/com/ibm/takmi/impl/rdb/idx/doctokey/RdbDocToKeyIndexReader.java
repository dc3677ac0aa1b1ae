/*
 * Reads the DOC_TO_KEY table to find which keywords of one category occur in a given set of
 * documents. Both query methods take a fresh connection from the factory fetched in the
 * constructor. They run the same prepared SELECT once per document ID and gather the keyword rows
 * in memory. They then return topN keywords taken from the end of a QuickSort index order. The
 * first returns per-keyword counts as a FreqArray; the second also collects the distinct documents
 * behind each keyword into a DocSetArray.
 */
package com.ibm.takmi.impl.rdb.idx.doctokey;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.rdb.idx.config.RdbIndexerFactoryImpl;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.util.IntHashSet;
import com.ibm.takmi.util.IntIntHashTable;
import com.ibm.takmi.util.IntKeyHashTable;
import com.ibm.takmi.util.QuickSort;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DOC_TO_KEY 索引リーダです。
 */
public class RdbDocToKeyIndexReader {
	/** リソースバンドル名 */
	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";
	
	/** ロガー */
	private static final Logger logger =
		Logger.getLogger(
			RdbDocToKeyIndexReader.class.getName(),
			RESOURCE_BUNDLE_NAME);
	
	/** DOC_TO_KEY 検索 SQL */
	private static final String SQL_SELECT =
		"SELECT KEYWORD FROM DOC_TO_KEY "
		+ "WHERE DOCUMENT = ? AND CATEGORY = ? "
		+ "FOR READ ONLY";
	
	/** インデクサファクトリ */
	private RdbIndexerFactoryImpl indexerFactory;
	
	////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * インスタンスを構築します。
	 * 
	 * @param configuration コンフィグレーション
	 * @throws InternalMilneException Milne 内部例外
	 */
	public RdbDocToKeyIndexReader(DatabaseConfiguration configuration)
		throws InternalMilneException {
		
		super();
		// The cast throws ClassCastException if the factory registered under "Indexer" is not an
		// RdbIndexerFactoryImpl, so construction needs the RDB indexer configuration.
		this.indexerFactory = (RdbIndexerFactoryImpl) configuration.getFactory("Indexer");
	}
	
	/**
	 * 文書集合のキーワード分布を返します。
	 * 
	 * @param cat カテゴリ
	 * @param docIDs 文書 ID
	 * @param topN 件数
	 * @return キーワード分布
	 * @throws InternalMilneException Milne 内部例外
	 */
	public FreqArray getKeywordDistribution(int cat, int[] docIDs, int topN) throws InternalMilneException {
		// A null ID array yields an empty result without touching the database; an empty array
		// still opens and closes a connection and returns zero entries.
		if (docIDs == null) {
			return new FreqArray();
		}
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		
		try {
			connection = indexerFactory.getConnection();
			statement = connection.prepareStatement(SQL_SELECT);
			// Every returned row counts, so a document ID listed twice in docIDs adds its keywords
			// twice; the WithDocs variant instead counts distinct documents.
			IntIntHashTable table = new IntIntHashTable();
			
			for (int i = 0; i < docIDs.length; ++i) {
				statement.setInt(1, docIDs[i]);
				statement.setInt(2, cat);
				resultSet = statement.executeQuery();

				while (resultSet.next()) {
					table.add(resultSet.getInt(1), 1);
				}
				
				// Closing each result set before the next executeQuery and clearing the reference
				// keeps the finally block from closing it a second time.
				resultSet.close();
				resultSet = null;
			}
			
			int[][] keysAndValues = table.keysAndValues();
			// sort yields an array of positions into the counts, which is then used to read
			// matching entries from both rows of keysAndValues.
			int[] indices = QuickSort.sort(keysAndValues[1]);
			
			// size is the smaller of the distinct keyword count and topN; for example 5 keywords
			// with topN 3 gives size 3, reading positions indices[4], indices[3] and indices[2].
			int size = keysAndValues[0].length < topN ? keysAndValues[0].length : topN;
			int[] keys = new int[size];
			int[] freqs = new int[size];
			
			for (int i = 0; i < size; ++i) {
				keys[i] = keysAndValues[0][indices[indices.length - i - 1]];
				freqs[i] = keysAndValues[1][indices[indices.length - i - 1]];
			}
			
			return new FreqArray(keys, freqs);
		} catch (SQLException e) {
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		} finally {
			// Each resource is closed in its own try so that a failing close neither replaces the
			// result or exception of the main block nor skips the remaining closes; close errors
			// are dropped.
			try {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
			} catch (SQLException e) {
			} finally {
				connection = null;
			}
			
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
			} finally {
				statement = null;
			}
			
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e) {
			} finally {
				resultSet = null;
			}
		}		
	}
	
	/**
	 * 文書集合のキーワード分布と各キーワードの分布領域を返します。
	 * 
	 * @param cat カテゴリ
	 * @param docIDs 文書 ID
	 * @param topN 件数
	 * @return キーワード分布
	 * @throws InternalMilneException Milne 内部例外
	 */
	public DocSetArray getKeywordDistributionWithDocs(int cat, int[] docIDs, int topN) throws InternalMilneException {
		if (docIDs == null) {
			return new DocSetArray();
		}
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		
		try {
			connection = indexerFactory.getConnection();
			statement = connection.prepareStatement(SQL_SELECT);
			// Maps each keyword to the set of document IDs that produced it, so a repeated ID
			// counts once per keyword; the set's size becomes that keyword's frequency.
			IntKeyHashTable table = new IntKeyHashTable();
			
			for (int i = 0; i < docIDs.length; ++i) {
				statement.setInt(1, docIDs[i]);
				statement.setInt(2, cat);
				resultSet = statement.executeQuery();

				while (resultSet.next()) {
					int key = resultSet.getInt(1);
					
					IntHashSet hashSet = (IntHashSet) table.get(key);
					if (hashSet == null) {
						// new key
						hashSet = new IntHashSet();
						table.put(key, hashSet);
					}
					
					hashSet.add(docIDs[i]);
				}
				
				resultSet.close();
				resultSet = null;
			}
			
			int[] keys = table.keys();
			int[] values = new int[keys.length];
			
			for (int i = 0; i < keys.length; ++i) {
				values[i] = ((IntHashSet) table.get(keys[i])).size();
			}
			int[] indices = QuickSort.sort(values);
			
			int size = keys.length < topN ? keys.length : topN;
			int[] keywords = new int[size];
			int[] freqs = new int[size];
			int[][] displays = new int[size][];
			
			for (int i = 0; i < keys.length; ++i) {
				// Stops at topN, so the loop fills exactly the size entries allocated above.
				if (i >= topN) {
					break;
				}
				keywords[i] = keys[indices[indices.length - i - 1]];
				freqs[i] = values[indices[indices.length - i - 1]];
				
				int[] displayDocs = ((IntHashSet) table.get(keys[indices[indices.length - i - 1]])).values();
				displays[i] = new int[displayDocs.length];
				
				// Each keyword's document list is written in the order given by sorting its IDs,
				// reading indices from the front rather than from the end.
				int[] displayIndices = QuickSort.sort(displayDocs);

				for (int j = 0; j < displayDocs.length; ++j) {
					displays[i][j] = displayDocs[displayIndices[j]];
				}
			}
			
			return new DocSetArray(keywords, displays);
		} catch (SQLException e) {
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		} finally {
			try {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
			} catch (SQLException e) {
			} finally {
				connection = null;
			}
			
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
			} finally {
				statement = null;
			}
			
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e) {
			} finally {
				resultSet = null;
			}
		}		
	}

	/**
	 * オブジェクトを閉じます。<br>
	 * 何もしません。
	 */
	public void close() {
		// Nothing to release here, because each query method opens and closes its own connection.
		return;
	}
}
