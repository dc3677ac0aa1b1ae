/*
 * Reads the NUM_TO_DOC rows of one category and turns them, in ascending KEYWORD order, into
 * per-value results: either document counts (NumberFreqArray) or document id sets
 * (NumberDocSetArray). Every public overload delegates to one of four full methods. Each of those
 * picks one of four SQL variants, depending on whether lower and upper are at the Integer
 * extremes, then binds the parameters and fills parallel buffers row by row. Variants taking
 * targetDocs decode the DOC_ARRAY blob and intersect it with targetDocs before counting or
 * storing. Each call opens and closes its own connection from the indexer factory, and
 * SQLException or IOException is logged at SEVERE and rethrown as InternalMilneException.
 */
package com.ibm.takmi.impl.rdb.idx.numtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.rdb.idx.config.RdbIndexerFactoryImpl;
import com.ibm.takmi.impl.std.idx.result.NumberDocSetArray;
import com.ibm.takmi.impl.std.idx.result.NumberFreqArray;
import com.ibm.takmi.util.IdSetOperationUtil;
import com.ibm.takmi.util.IntBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * データベース内のNUM_TO_DOCテーブル用のリーダークラス.
 * 
 */
public class RdbNumToDocIndexReader {
	/**
	 * Bundle handed to the logger, so message text passed to log calls is looked up in it as a key
	 * before being written.
	 */
	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";
	
	/** ロガー */
	private static final Logger logger = Logger.getLogger(RdbNumToDocIndexReader.class.getName(), RESOURCE_BUNDLE_NAME);
	
	/**
	 * Every query in this class sorts by KEYWORD, so the keyword arrays built from the rows come
	 * out in ascending order. The variants differ only in which bounds they apply and whether
	 * DOC_ARRAY is selected.
	 */
	private static final String SQL_SELECT = 
		"SELECT " +
		"KEYWORD, DOC_COUNT " +
		"FROM " +
		"NUM_TO_DOC " +
		"WHERE " +
		"CATEGORY = ? " +
		"ORDER BY " +
		"KEYWORD " +
		"FOR READ ONLY" ;
	
	/**
	 * The lower bound is inclusive and is bound as the second parameter, after CATEGORY.
	 */
	private static final String SQL_SELECT_LOWER = 
		"SELECT " +
		"KEYWORD, DOC_COUNT " +
		"FROM " +
		"NUM_TO_DOC " +
		"WHERE " +
		"CATEGORY = ? " +
		"AND " +
		"? <= KEYWORD " + 
		"ORDER BY " +
		"KEYWORD " +
		"FOR READ ONLY";
	
	/**
	 * The upper bound is inclusive and is bound as the second parameter, because no lower bound
	 * precedes it.
	 */
	private static final String SQL_SELECT_UPPER = 
		"SELECT " +
		"KEYWORD, DOC_COUNT " +
		"FROM " +
		"NUM_TO_DOC " +
		"WHERE " +
		"CATEGORY = ? " +
		"AND " +
		"KEYWORD <= ? " +
		"ORDER BY " +
		"KEYWORD " +
		"FOR READ ONLY";
	
	/**
	 * Parameter order is category, lower, upper, matching setInt indexes 1, 2 and 3 in the
	 * callers; both ends are inclusive.
	 */
	private static final String SQL_SELECT_LOWER_UPPER = 
		"SELECT " +
		"KEYWORD, DOC_COUNT " +
		"FROM " +
		"NUM_TO_DOC " +
		"WHERE " +
		"CATEGORY = ? " +
		"AND " +
		"( " +
		"? <= KEYWORD " +
		"AND " +
		"KEYWORD <= ? " +
		") ORDER BY " +
		"KEYWORD " +
		"FOR READ ONLY";
	
	/**
	 * Adds the DOC_ARRAY blob as column 3, which the readers decode as DOC_COUNT consecutive ints.
	 */
	private static final String SQL_SELECT_WITH_DOC_ARRAY = 
		"SELECT " +
		"KEYWORD, DOC_COUNT, DOC_ARRAY " +
		"FROM " +
		"NUM_TO_DOC " +
		"WHERE " +
		"CATEGORY = ? " +
		"ORDER BY " +
		"KEYWORD " +
		"FOR READ ONLY";
	
	private static final String SQL_SELECT_WITH_DOC_ARRAY_LOWER = 
		"SELECT " +
		"KEYWORD, DOC_COUNT, DOC_ARRAY " +
		"FROM " +
		"NUM_TO_DOC " +
		"WHERE " +
		"CATEGORY = ? " +
		"AND " +
		"? <= KEYWORD " + 
		"ORDER BY " +
		"KEYWORD " +
		"FOR READ ONLY";
	
	private static final String SQL_SELECT_WITH_DOC_ARRAY_UPPER = 
		"SELECT " +
		"KEYWORD, DOC_COUNT, DOC_ARRAY " +
		"FROM " +
		"NUM_TO_DOC " +
		"WHERE " +
		"CATEGORY = ? " +
		"AND " +
		"KEYWORD <= ? " +
		"ORDER BY " +
		"KEYWORD " +
		"FOR READ ONLY";
	
	private static final String SQL_SELECT_WITH_DOC_ARRAY_LOWER_UPPER = 
		"SELECT " +
		"KEYWORD, DOC_COUNT, DOC_ARRAY " +
		"FROM " +
		"NUM_TO_DOC " +
		"WHERE " +
		"CATEGORY = ? " +
		"AND " +
		"( " +
		"? <= KEYWORD " +
		"AND " +
		"KEYWORD <= ? " +
		") ORDER BY " +
		"KEYWORD " +
		"FOR READ ONLY";
	
	/**
	 * Sole instance state, set once in the constructor; every query method takes a fresh
	 * connection from it.
	 */
	private RdbIndexerFactoryImpl indexerFactory;
	
	public RdbNumToDocIndexReader(DatabaseConfiguration databaseConfiguration) throws InternalMilneException {
		// The cast throws ClassCastException if the configuration's "Indexer" factory is of
		// another type.
		indexerFactory = (RdbIndexerFactoryImpl) databaseConfiguration.getFactory("Indexer");
	}
	
	/**
	 * @param category カテゴリ
	 * @return 整数頻度分布
	 */
	public NumberFreqArray getIntegerFreqDistribution(int category) throws InternalMilneException {
		// Delegates with skipEmpty false, so values whose stored count is zero are kept.
		return getIntegerFreqDistribution(category, false);
	}
	
	/**
	 * @param category カテゴリ
	 * @param skipEmpty 出現数が0の値を無視する
	 * @return 整数頻度分布
	 */
	public NumberFreqArray getIntegerFreqDistribution(int category, boolean skipEmpty) throws InternalMilneException {
		// Integer.MIN_VALUE and Integer.MAX_VALUE act as "no bound" markers and select the
		// unbounded query below.
		return getIntegerFreqDistribution(category, skipEmpty, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	
	/**
	 * @param category カテゴリ
	 * @param lower 下限
	 * @param upper 上限
	 * @return 整数頻度分布
	 */
	public NumberFreqArray getIntegerFreqDistribution(int category, int lower, int upper) throws InternalMilneException {
		// Delegates with skipEmpty false, keeping zero-count values inside the range.
		return getIntegerFreqDistribution(category, false, lower, upper);
	}
	
	/**
	 * @param category カテゴリ
	 * @param skipEmpty 出現数が0の値を無視する
	 * @param lower 下限
	 * @param upper 上限
	 * @return 整数頻度分布
	 */
	public NumberFreqArray getIntegerFreqDistribution(int category, boolean skipEmpty, int lower, int upper) throws InternalMilneException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			connection = indexerFactory.getConnection();
			// The markers are tested one by one. For example, lower = Integer.MIN_VALUE with upper
			// = 100 takes the upper-only query, giving KEYWORD <= 100. A real bound equal to a
			// marker would exclude no int value anyway, so dropping it from the SQL does not
			// change the result.
			if (lower == Integer.MIN_VALUE && upper == Integer.MAX_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT);
				ps.setInt(1, category);
			}
			else if (lower == Integer.MIN_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT_UPPER);
				ps.setInt(1, category);
				ps.setInt(2, upper);
			}
			else if (upper == Integer.MAX_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT_LOWER);
				ps.setInt(1, category);
				ps.setInt(2, lower);
			}
			else {
				ps = connection.prepareStatement(SQL_SELECT_LOWER_UPPER);
				ps.setInt(1, category);
				ps.setInt(2, lower);
				ps.setInt(3, upper);
			}
			
			// Rows arrive sorted by KEYWORD, and appending in that order keeps the output
			// ascending.
			rs = ps.executeQuery();
			
			IntBuffer keywordBuffer = new IntBuffer();
			IntBuffer docCountBuffer = new IntBuffer();
			
			while (rs.next()) {
				int keyword = rs.getInt(1);
				int docCount = rs.getInt(2);
				
				// Filtering uses the stored DOC_COUNT column, and any count of zero or less is
				// dropped.
				if (skipEmpty && docCount <= 0) {
					continue;
				}
				
				keywordBuffer.append(keyword);
				docCountBuffer.append(docCount);
			}
			
			// Keyword and count arrays are parallel: index i of one belongs to index i of the
			// other. An empty result set yields two empty arrays, not null.
			NumberFreqArray returnFreqArray = new NumberFreqArray(keywordBuffer.toIntArray(), docCountBuffer.toIntArray());
			
			return returnFreqArray;
		}
		catch (SQLException e) {
			// Falls back to an empty string so the logger always receives a non-null message, and
			// the cause is kept in the rethrown exception.
			String message = (e.getMessage() != null) ? e.getMessage() : new String();
			logger.log(Level.SEVERE, message, e);
			throw new InternalMilneException(e);
		}
		finally {
			try {
				// Connection, statement and result set are each closed in their own try, so a
				// failure closing one still lets the others be attempted. Close errors are ignored
				// so they cannot hide the result or the original exception.
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
				connection = null;
			}
			catch (SQLException e) {}
			finally {
				connection = null;
			}
			try {
				if (ps != null) {
					ps.close();
				}
				ps = null;
			}
			catch (SQLException e) {}
			finally {
				ps = null;
			}
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) {}
			finally {
				rs = null;
			}
		}
	}
	
	/**
	 * @param category カテゴリ
	 * @param targetDocs 処理対象文書
	 * @return 整数頻度分布
	 */
	public NumberFreqArray getIntegerFreqDistribution(int category, int[] targetDocs) throws InternalMilneException {
		// Delegates with skipEmpty false, so values whose intersection with targetDocs is empty
		// are still returned with count 0.
		return getIntegerFreqDistribution(category, targetDocs, false);
	}
	
	/**
	 * @param category カテゴリ
	 * @param targetDocs 処理対象文書
	 * @param skipEmpty 出現数が0の値を無視する
	 * @return 整数頻度分布
	 */
	public NumberFreqArray getIntegerFreqDistribution(int category, int[] targetDocs, boolean skipEmpty) throws InternalMilneException {
		// Passes the no-bound markers, so the whole category is scanned.
		return getIntegerFreqDistribution(category, targetDocs, skipEmpty, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	
	/**
	 * @param category カテゴリ
	 * @param targetDocs 処理対象文書
	 * @param lower 下限
	 * @param upper 上限 
	 * @return 整数頻度分布
	 */
	public NumberFreqArray getIntegerFreqDistribution(int category, int[] targetDocs, int lower, int upper) throws InternalMilneException {
		return getIntegerFreqDistribution(category, targetDocs, false, lower, upper);
	}
	
	/**
	 * @param category カテゴリ
	 * @param targetDocs 処理対象文書
	 * @param skipEmpty 出現数が0の値を無視する
	 * @param lower 下限
	 * @param upper 上限
	 * @return 整数頻度分布
	 */
	public NumberFreqArray getIntegerFreqDistribution(int category, int[] targetDocs, boolean skipEmpty, int lower, int upper) throws InternalMilneException {
		// Same flow as the count-only variant, but the count reported per value is the size of
		// DOC_ARRAY intersected with targetDocs, not DOC_COUNT.
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			connection = indexerFactory.getConnection();
			if (lower == Integer.MIN_VALUE && upper == Integer.MAX_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY);
				ps.setInt(1, category);
			}
			else if (lower == Integer.MIN_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY_UPPER);
				ps.setInt(1, category);
				ps.setInt(2, upper);
			}
			else if (upper == Integer.MAX_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY_LOWER);
				ps.setInt(1, category);
				ps.setInt(2, lower);
			}
			else {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY_LOWER_UPPER);
				ps.setInt(1, category);
				ps.setInt(2, lower);
				ps.setInt(3, upper);
			}
			
			rs = ps.executeQuery();
			
			IntBuffer keywordBuffer = new IntBuffer();
			IntBuffer docCountBuffer = new IntBuffer();
			
			while (rs.next()) {
				int keyword = rs.getInt(1);
				int docCount = rs.getInt(2);
				
				// The blob holds the document ids of this KEYWORD; DOC_COUNT says how many 4-byte
				// ints to read from it.
				Blob blob = rs.getBlob(3);
				
				// DataInputStream.readInt reads 4 bytes in big-endian order, so docCount 3
				// consumes 12 bytes. A blob shorter than that raises EOFException, which is
				// handled by the IOException catch.
				DataInputStream objectInputStream = new DataInputStream(blob.getBinaryStream());
				
				int[] docArray = new int[docCount];
				for (int i = 0; i < docCount; i++) {
					docArray[i] = objectInputStream.readInt();
				}
				
				// 引数で指定された文書集合と抽出された文書集合との論理積をとる.
				int[] resultArray = IdSetOperationUtil.and(docArray, targetDocs);
				
				// Here skipEmpty tests the intersection size. For example, stored ids {1, 4, 7}
				// against targetDocs {4, 5} leave one id, so the value is kept with count 1 even
				// when most stored ids fall outside the target set.
				if (skipEmpty && resultArray.length <= 0) {
					continue;
				}
				
				keywordBuffer.append(keyword);
				// Records the intersected size, so the counts reflect only documents in
				// targetDocs.
				docCountBuffer.append(resultArray.length);
			}
			
			NumberFreqArray returnFreqArray = new NumberFreqArray(keywordBuffer.toIntArray(), docCountBuffer.toIntArray());
			
			return returnFreqArray;
		}
		catch (IOException e) {
			String message = (e.getMessage() != null) ? e.getMessage() : new String();
			logger.log(Level.SEVERE, message, e);
			throw new InternalMilneException(e);
		}
		catch (SQLException e) {
			String message = (e.getMessage() != null) ? e.getMessage() : new String();
			logger.log(Level.SEVERE, message, e);
			throw new InternalMilneException(e);
		}
		finally {
			try {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
				connection = null;
			}
			catch (SQLException e) {}
			finally {
				connection = null;
			}
			try {
				if (ps != null) {
					ps.close();
				}
			}
			catch (SQLException e) {}
			finally {
				ps = null;
			}
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) {}
			finally {
				rs = null;
			}
		}
	}
	
	/**
	 * @param category カテゴリ
	 * @return 整数出現分布
	 */
	public NumberDocSetArray getIntegerDistribution(int category) throws InternalMilneException {
		// Delegates with skipEmpty false, keeping values with empty document sets.
		return getIntegerDistribution(category, false);
	}
	
	/**
	 * @param category カテゴリ
	 * @param skipEmpty 出現数が0の値を無視する
	 * @return 整数出現分布
	 */
	public NumberDocSetArray getIntegerDistribution(int category, boolean skipEmpty) throws InternalMilneException {
		return getIntegerDistribution(category, skipEmpty, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	
	/**
	 * @param category カテゴリ
	 * @param lower 下限
	 * @param upper 上限
	 * @return 整数出現分布
	 */
	public NumberDocSetArray getIntegerDistribution(int category, int lower, int upper) throws InternalMilneException {
		return getIntegerDistribution(category, false, lower, upper);
	}
	
	/**
	 * @param category カテゴリ
	 * @param skipEmpty 出現数が0の値を無視する
	 * @param lower 下限
	 * @param upper 上限 
	 * @return 整数出現分布
	 */
	public NumberDocSetArray getIntegerDistribution(int category, boolean skipEmpty, int lower, int upper) throws InternalMilneException {
		// Returns the full stored document set of each value rather than a count, again in KEYWORD
		// order.
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			connection = indexerFactory.getConnection();
			if (lower == Integer.MIN_VALUE && upper == Integer.MAX_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY);
				ps.setInt(1, category);
			}
			else if (lower == Integer.MIN_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY_UPPER);
				ps.setInt(1, category);
				ps.setInt(2, upper);
			}
			else if (upper == Integer.MAX_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY_LOWER);
				ps.setInt(1, category);
				ps.setInt(2, lower);
			}
			else {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY_LOWER_UPPER);
				ps.setInt(1, category);
				ps.setInt(2, lower);
				ps.setInt(3, upper);
			}
			
			rs = ps.executeQuery();
			
			// Holds the KEYWORD of each kept row, despite its name.
			IntBuffer categoryBuffer = new IntBuffer();
			List<int[]> docSetList = new ArrayList<int[]>();
			
			while (rs.next()) {
				int keyword = rs.getInt(1);
				int docCount = rs.getInt(2);
				
				Blob blob = rs.getBlob(3);
				
				DataInputStream objectInputStream = new DataInputStream(blob.getBinaryStream());
				
				// The whole blob is decoded before the skip test. When docCount is zero the loop
				// reads nothing and the row is dropped only if skipEmpty is set.
				int[] docSet = new int[docCount];
				for (int i = 0; i < docCount; i++) {
					docSet[i] = objectInputStream.readInt();
				}
				
				// As in the count-only variant, emptiness is judged by the stored DOC_COUNT.
				if (skipEmpty && docCount <= 0) {
					continue;
				}
				
				categoryBuffer.append(keyword);
				docSetList.add(docSet);
			}
			
			int[] categories = categoryBuffer.toIntArray();
			// Copies the list into an int[][] in insertion order, so row i still pairs with
			// keyword i.
			int[][] docSetList2 = new int[docSetList.size()][];
			for (int i = 0; i < docSetList2.length; i++) {
				docSetList2[i] = docSetList.get(i);
			}
			
			// categories[i] is a KEYWORD value and docSetList2[i] is its decoded id array, read
			// straight from the blob in stored order.
			NumberDocSetArray returnDocSet = new NumberDocSetArray(categories, docSetList2);
			
			return returnDocSet;
		}
		catch (IOException e) {
			String message = (e.getMessage() != null) ? e.getMessage() : new String();
			logger.log(Level.SEVERE, message, e);
			throw new InternalMilneException(e);
		}
		catch (SQLException e) {
			String message = (e.getMessage() != null) ? e.getMessage() : new String();
			logger.log(Level.SEVERE, message, e);
			throw new InternalMilneException(e);
		}
		finally {
			try {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
				connection = null;
			}
			catch (SQLException e) {}
			finally {
				connection = null;
			}
			try {
				if (ps != null) {
					ps.close();
				}
			}
			catch (SQLException e) {}
			finally {
				ps = null;
			}
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) {}
			finally {
				rs = null;
			}
		}
	}
	
	/**
	 * @param category カテゴリ
	 * @param targetDocs 処理対象文書
	 * @return 整数出現分布
	 */
	public NumberDocSetArray getIntegerDistribution(int category, int[] targetDocs) throws InternalMilneException {
		// Delegates with skipEmpty false, so values whose intersection is empty appear with an
		// empty set.
		return getIntegerDistribution(category, targetDocs, false);
	}
	
	/**
	 * @param category カテゴリ
	 * @param targetDocs 処理対象文書
	 * @param skipEmpty 出現数が0の値を無視する
	 * @return 整数出現分布
	 */
	public NumberDocSetArray getIntegerDistribution(int category, int[] targetDocs, boolean skipEmpty) throws InternalMilneException {
		// Passes the no-bound markers, scanning every KEYWORD of the category.
		return getIntegerDistribution(category, targetDocs, skipEmpty, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	
	/**
	 * @param category カテゴリ
	 * @param targetDocs 処理対象文書
	 * @param lower 下限
	 * @param upper 上限
	 * @return 整数出現分布
	 */
	public NumberDocSetArray getIntegerDistribution(int category, int[] targetDocs, int lower, int upper) throws InternalMilneException {
		return getIntegerDistribution(category, targetDocs, false, lower, upper);
	}
	
	/**
	 * @param category カテゴリ
	 * @param targetDocs 処理対象文書
	 * @param skipEmpty 出現数が0の値を無視する
	 * @param lower 下限
	 * @param upper 上限 
	 * @return 整数出現分布
	 */
	public NumberDocSetArray getIntegerDistribution(int category, int[] targetDocs, boolean skipEmpty, int lower, int upper) throws InternalMilneException {
		// Combines both ideas: reads each value's stored ids and returns only those also present
		// in targetDocs, keyed by KEYWORD.
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			connection = indexerFactory.getConnection();
			if (lower == Integer.MIN_VALUE && upper == Integer.MAX_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY);
				ps.setInt(1, category);
			}
			else if (lower == Integer.MIN_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY_UPPER);
				ps.setInt(1, category);
				ps.setInt(2, upper);
			}
			else if (upper == Integer.MAX_VALUE) {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY_LOWER);
				ps.setInt(1, category);
				ps.setInt(2, lower);
			}
			else {
				ps = connection.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY_LOWER_UPPER);
				ps.setInt(1, category);
				ps.setInt(2, lower);
				ps.setInt(3, upper);
			}
			
			rs = ps.executeQuery();

			IntBuffer categoryBuffer = new IntBuffer();
			List<int[]> docSetList = new ArrayList<int[]>();
			
			while (rs.next()) {
				int keyword = rs.getInt(1);
				int docCount = rs.getInt(2);
				
				Blob blob = rs.getBlob(3);
				
				DataInputStream objectInputStream = new DataInputStream(blob.getBinaryStream());
				
				int[] docArray = new int[docCount];
				for (int i = 0; i < docCount; i++) {
					docArray[i] = objectInputStream.readInt();
				}
				
				// 引数で指定された文書集合と抽出された文書集合との論理積をとる.
				int[] resultArray = IdSetOperationUtil.and(docArray, targetDocs);
				
				// Drops a value only when its intersection is empty and skipEmpty is set;
				// otherwise an empty array is stored for it.
				if (skipEmpty && resultArray.length <= 0) {
					continue;
				}
				
				categoryBuffer.append(keyword);
				// Stores the intersected set, not the full docArray, so the sets and the KEYWORD
				// list stay aligned by index.
				docSetList.add(resultArray);
			}
			
			int[] categories = categoryBuffer.toIntArray();
			int[][] docSetList2 = new int[docSetList.size()][];
			for (int i = 0; i < docSetList2.length; i++) {
				docSetList2[i] = docSetList.get(i);
			}
			
			// Pairs each KEYWORD with its filtered id set. Both arrays are empty when no row
			// qualifies.
			NumberDocSetArray returnDocSet = new NumberDocSetArray(categories, docSetList2);
			
			return returnDocSet;
		}
		catch (IOException e) {
			String message = (e.getMessage() != null) ? e.getMessage() : new String();
			logger.log(Level.SEVERE, message, e);
			throw new InternalMilneException(e);
		}
		catch (SQLException e) {
			String message = (e.getMessage() != null) ? e.getMessage() : new String();
			logger.log(Level.SEVERE, message, e);
			throw new InternalMilneException(e);
		}
		finally {
			try {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
				connection = null;
			}
			catch (SQLException e) {}
			finally {
				connection = null;
			}
			try {
				if (ps != null) {
					ps.close();
				}
			}
			catch (SQLException e) {}
			finally {
				ps = null;
			}
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException e) {}
			finally {
				rs = null;
			}
		}
	}
	
	/**
	 * Nothing to release here, because each query method opens and closes its own connection,
	 * statement and result set.
	 */
	public void close() {
		// do nothing
	}
}
