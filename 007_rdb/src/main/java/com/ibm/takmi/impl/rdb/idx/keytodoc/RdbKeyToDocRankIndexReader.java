/*
 * Ranks the keywords of one category by how many documents they share with a given set, reading a
 * KEY_TO_DOC table through JDBC. Each row of that table holds a keyword, its document count and a
 * blob of its document ids, and the queries return rows in descending count order. With no
 * document set, the first rows are returned as they come. With a set, an optional first scan reads
 * only the counts and uses a binomial estimate to return null when the work looks too large. A
 * second scan then intersects each row's ids with the set and keeps the best max rows in a
 * TreeSet, stopping early once no later row can qualify. Each call opens its own connection and
 * closes it, with its statements and result sets, in a finally block.
 */
package com.ibm.takmi.impl.rdb.idx.keytodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.rdb.idx.config.RdbIndexerFactoryImpl;
import com.ibm.takmi.impl.std.idx.VirtualIntArray;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.util.BinomialDistribution;
import com.ibm.takmi.util.IdSetOperationUtil;
import com.ibm.takmi.util.IntBuffer;
import com.ibm.takmi.util.IntIntHashTable;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads KEYTODOC_RDBINDEX through RDB.
 *
 * RDB側でのキー単位でのソーティングを利用した実装.
 */
public class RdbKeyToDocRankIndexReader {
	
	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";
	private static final Logger logger = Logger.getLogger(RdbKeyToDocRankIndexReader.class.getName(), RESOURCE_BUNDLE_NAME);
	/** query */
	private final static String SQL_SELECT =
			"SELECT KEYWORD, DOC_COUNT FROM KEY_TO_DOC WHERE CATEGORY = ? ORDER BY DOC_COUNT DESC FOR READ ONLY";

	/** query */
	private final static String SQL_SELECT_WITH_DOC_ARRAY =
			"SELECT KEYWORD, DOC_COUNT, DOC_ARRAY FROM KEY_TO_DOC WHERE CATEGORY = ? ORDER BY DOC_COUNT DESC FOR READ ONLY";

	/** estimation constant */
	private static final long COMPARISON_FACTOR = 20000;
	/** estimation constant */
	private static final int ESTIMATION_INTERVAL = 0x10000;

	/** factory */
	private RdbIndexerFactoryImpl indexerFactory;
	/** document count */
	private int docCount;

	/**
	 * Constructor.
	 *
	 * @param configuration DatabaseConfiguration.
	 * @throws InternalMilneException If an unknown error.
	 */
	public RdbKeyToDocRankIndexReader(DatabaseConfiguration configuration) throws InternalMilneException{
		// The cast fails with a ClassCastException if the "Indexer" factory is of another type;
		// every query gets its connection from this factory.
		this.indexerFactory = (RdbIndexerFactoryImpl)configuration.getFactory("Indexer");
		// Total document count, used as the population in the estimate: the sampling ratio is
		// docIds.length / docCount.
		this.docCount = configuration.getDocCount();
	}

	/**
	 * 1) docIdsがnullの場合，頻度順に対応を返す.
	 * 2) docIdsが非nullの場合，docIdsとの積集合の大きさ順に上位max件の対応を返す.
	 *    baseDocIdsが非nullの場合，基準頻度はbaseDocIdsとの積集合の大きさになる.
	 *
	 * 比較回数が多すぎると推定された場合はnullを返す.
	 */
	public FreqArray getKeywordDistribution(int category, int[] docIds, int[] baseDocIds, int max, boolean hasNonText) throws InternalMilneException {
		// With no filter set, baseDocIds and hasNonText are ignored and the rows come back in
		// plain DOC_COUNT order.
		if (docIds == null) 
			return getIdDistribution(category, max);
		
		Connection conn = null;
		// for docArray
		PreparedStatement distState = null;
		ResultSet distRS = null;
		// for only keyword/docCount
		PreparedStatement distState2 = null;
		ResultSet distRS2 = null;
		
		try {
			// The finally block closes this connection even on the early returns below.
			conn = indexerFactory.getConnection();
			
			// 1st scan
			if(!hasNonText){
				// The first scan runs only when hasNonText is false, and it reads counts only,
				// with no blobs.
				distState2 = conn.prepareStatement(SQL_SELECT);
				distState2.setInt(1, category);
				distRS2 = distState2.executeQuery();
	
				// query result buffers
				long maxEstimatedCmpTimes = (long)docIds.length * COMPARISON_FACTOR;
				// The comparison budget is docIds.length * COMPARISON_FACTOR, so 50 ids allow a
				// summed DOC_COUNT of 1,000,000. Each row's count is charged as the cost of
				// intersecting its id array.
				VirtualIntArray keyBuf = new VirtualIntArray(ESTIMATION_INTERVAL);
				VirtualIntArray baseBuf = new VirtualIntArray(ESTIMATION_INTERVAL);
				long estimateCmpTimes = 0;
				int bufLen = 0;
				// for estimation
				IntIntHashTable table = new IntIntHashTable();
				int curMinFreq = Integer.MIN_VALUE;
				
				// The budget is checked before each row, so the row that crosses it is still
				// buffered and counted.
				while (distRS2.next() && estimateCmpTimes <= maxEstimatedCmpTimes) {
					int key = distRS2.getInt(1);
					int baseFreq = distRS2.getInt(2);
					
					keyBuf.set(bufLen, key);
					baseBuf.set(bufLen, baseFreq);
					estimateCmpTimes += baseFreq;
					bufLen++;
					
					// for estimation
					table.add(baseFreq, 1);
					// By Java precedence this reads ((bufLen + 1) & 0xFFFF) == 0, so the estimate
					// runs once every 65536 rows. The scan stops when the estimated threshold for
					// the top max is at least the count of the last row read.
					if ((bufLen + 1 & ESTIMATION_INTERVAL - 1) == 0
							&& estimateUndermostFreq(docIds.length, docCount, table, max) >= baseBuf.get(bufLen - 1))
						break;
				}
				
				// An empty category gives an empty result. The next test returns null only when
				// the budget ran out and the estimated threshold is still below the last count
				// read, since unread rows might then still rank.
				if(bufLen == 0)
					return new FreqArray();
				// too many comparisons are estimated
				if ( !hasNonText && estimateCmpTimes > maxEstimatedCmpTimes && estimateUndermostFreq(docIds.length, docCount, table, max) < baseBuf.get(bufLen - 1))
					return null;
			}
			
			// 2nd scan
			distState = conn.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY);
			// The second scan queries again from the top, now with DOC_ARRAY; the first scan's
			// buffers are not reused.
			distState.setInt(1, category);
			distRS = distState.executeQuery();
	
			// Entries are ordered by DistributionLineImpl.compareTo: larger intersection first,
			// ties by smaller key. So last() is always the weakest kept entry.
			SortedSet queue = new TreeSet();
			// This stays at MIN_VALUE until the set holds max entries, then tracks the weakest
			// kept intersection size.
			int curMinFreq = Integer.MIN_VALUE;
			int key, baseFreq;
			
			while (distRS.next()){
				key = distRS.getInt(1);
				baseFreq = distRS.getInt(2);
				// An intersection cannot exceed DOC_COUNT, and counts only fall from here on. Once
				// the set holds max entries, a row whose count is at or below curMinFreq ends the
				// scan. For example, with max=2 and kept sizes 7 and 5, a row with count 5 stops
				// it.
				if (baseFreq > curMinFreq) {
					//該当テーブルschema:(KEYWORD,DOC_COUNT,DOC_ARRAY)
					//docArrayに対象文書集合があらかじめ作成されている.
					Blob binary = distRS.getBlob(3);
					// The blob must hold at least DOC_COUNT big-endian ints; a shorter one makes
					// readInt throw EOFException, which ends up as InternalMilneException.
					DataInputStream stream = new DataInputStream(binary.getBinaryStream());
					int[] array = new int[baseFreq];
					for (int i = 0; i < baseFreq; i++)
						array[i] = stream.readInt();				
					
					//andの算出数が得られればqueueに追加する.
					int countVal = IdSetOperationUtil.andNum(array, docIds);
					// Zero intersections are never kept. When the set is full, a count must beat
					// curMinFreq, and addToSortedList checks this again against the weakest entry.
					if (countVal > 0 && (countVal > curMinFreq || queue.size() < max)) {
						int baseCount = baseFreq;
						// By default the base count is the full DOC_COUNT; when baseDocIds is
						// given it is replaced by the intersection with that set.
						if (baseDocIds != null) {
							baseCount = IdSetOperationUtil.andNum(array, baseDocIds);
						}
						//curMinFreqを越えるようでしたら,queueに格納
						curMinFreq = addToSortedList(queue, countVal, new DistributionLineImpl(key, countVal, baseCount), max, curMinFreq);
					}
				} else {
					// DOC_COUNT降順なので以降の行は上位に入らない
					break;
				}
			}
			
			// result
			Iterator iter = queue.iterator();
			// The arrays are filled in the set's order, so index 0 is the best-ranked keyword.
			int[] keys = new int[queue.size()];
			int[] freqs = new int[queue.size()];
			int[] baseFreqs = new int[queue.size()];
			DistributionLineImpl tmpLine;
			int idx = 0;
			while (iter.hasNext()) {
				tmpLine = (DistributionLineImpl)iter.next();
				keys[idx] = tmpLine.key;
				freqs[idx] = tmpLine.freq;
				baseFreqs[idx] = tmpLine.baseFreq;
				idx++;
			}
			
			return new FreqArray(keys, freqs, baseFreqs);
		} catch (IOException ex) {
			// A missing message is logged as "" rather than null before the exception is wrapped.
			logger.log(Level.SEVERE, ex.getMessage() != null ? ex.getMessage() : "", ex);
			throw new InternalMilneException(ex);
		} catch (SQLException ex) {
			logger.log(Level.SEVERE, ex.getMessage() != null ? ex.getMessage() : "", ex);
			throw new InternalMilneException(ex);
		} finally {
			try {
				// Each close sits in its own nested try, so a failure in one still lets the others
				// run; close failures are discarded.
				if (conn != null && !conn.isClosed())
					conn.close();
			} catch (SQLException ignore) {
				ignore = null;
			} finally {
				try {
					if (distState2 != null)
						distState2.close();
				} catch (SQLException ignore) {
					ignore = null;
				} finally {
					try {
						if (distState != null)
							distState.close();
					} catch (SQLException ignore) {
						ignore = null;
					} finally {
						try {
							if (distRS2 != null)
								distRS2.close();
						} catch (SQLException ignore) {
							ignore = null;
						} finally {
							try {
								if (distRS != null)
									distRS.close();
							} catch (SQLException ignore) {
								ignore = null;
							}
						}
					}
				}
			}
			
			distRS2 = null;
			distState2 = null;
			distRS = null;
			distState = null;
			conn = null;
		}
	}

	/**
	 * Returns the first num rows, meaning the keywords with the largest DOC_COUNT, together with
	 * their counts and no base frequencies.
	 */
	private FreqArray getIdDistribution(int category, int num) throws InternalMilneException {
		Connection conn = null;
		PreparedStatement distState = null;
		ResultSet distRS = null;

		try {
			conn = indexerFactory.getConnection();
			distState = conn.prepareStatement(SQL_SELECT);
			distState.setInt(1, category);
			distRS = distState.executeQuery();

			// int key, int baseFreq;
			IntBuffer keyBuf = new IntBuffer();
			IntBuffer baseBuf = new IntBuffer();
			
			// num is checked before next(), so num <= 0 reads nothing and gives empty arrays.
			for (int i = 0; i < num && distRS.next(); i++){
				keyBuf.append(distRS.getInt(1));
				baseBuf.append(distRS.getInt(2));
			}
			
			return new FreqArray(keyBuf.toIntArray(), baseBuf.toIntArray());
		} catch (SQLException ex) {
			logger.log(Level.SEVERE, ex.getMessage() != null ? ex.getMessage() : "", ex);
			throw new InternalMilneException(ex);
		} finally {
			try {
				if (conn != null && !conn.isClosed())
					conn.close();
			} catch (SQLException ignore) {
				ignore = null;
			} finally {
				try {
					if (distState != null)
						distState.close();
				} catch (SQLException ignore) {
					ignore = null;
				} finally {
					try {
						if (distRS != null)
							distRS.close();
					} catch (SQLException ignore) {
						ignore = null;
					}
				}
			}
			
			distRS = null;
			distState = null;
			conn = null;
		}
	}

	/**
	 * docIdsがnullの場合，頻度順に上位num件のキーと文書集合を返す.
	 * そうでなければ，docIdsとの積集合の大きさ順に上位max件のキーと積集合を返す.
	 * 比較回数が多すぎると推定された場合はnullを返す.
	 */
	public DocSetArray getKeywordDistributionWithDocs(int category, int[] docIds, int max, boolean hasNonText) throws InternalMilneException {
		// Same two-scan flow as getKeywordDistribution, except that each kept entry carries its
		// intersected id array instead of counts.
		if (docIds == null) 
			return getIdDistributionWithDocs(category, max);
		
		Connection conn = null;
		// for docArray
		PreparedStatement distState = null;
		ResultSet distRS = null;
		// for only keyword/docCount
		PreparedStatement distState2 = null;
		ResultSet distRS2 = null;
		
		try {
			conn = indexerFactory.getConnection();
			
			// 1st scan
			if(!hasNonText){
				distState2 = conn.prepareStatement(SQL_SELECT);
				distState2.setInt(1, category);
				distRS2 = distState2.executeQuery();
	
				// query result buffers
				long maxEstimatedCmpTimes = (long)docIds.length * COMPARISON_FACTOR;
				// id and df play the roles of keyBuf and baseBuf above, with the same budget and
				// the same 65536-row estimation interval.
				VirtualIntArray id = new VirtualIntArray(ESTIMATION_INTERVAL);
				VirtualIntArray df = new VirtualIntArray(ESTIMATION_INTERVAL);
				long estimateCmpTimes = 0;
				int bufLen = 0;
				// for estimation
				IntIntHashTable table = new IntIntHashTable();
				int curMinFreq = Integer.MIN_VALUE;		
				
				while (distRS2.next() && estimateCmpTimes <= maxEstimatedCmpTimes) {
					int tmpID = distRS2.getInt(1);
					int freq = distRS2.getInt(2);
					
					id.set(bufLen, tmpID);
					df.set(bufLen, freq);
					estimateCmpTimes += freq;
					bufLen++;
					
					// for estimation
					table.add(freq, 1);
					// Same masked test as in the keyword version: the estimate runs when bufLen +
					// 1 is a multiple of 65536.
					if ((bufLen + 1 & ESTIMATION_INTERVAL - 1) == 0
							&& estimateUndermostFreq(docIds.length, docCount, table, max) >= df.get(bufLen - 1))
						break;
					}					
				// An empty category gives an empty DocSetArray before the budget test runs.
				if(bufLen == 0){
					return new DocSetArray();
				}
				// too many comparisons are estimated
				if ( !hasNonText && estimateCmpTimes > maxEstimatedCmpTimes && estimateUndermostFreq(docIds.length, docCount, table, max) < df.get(bufLen - 1))
					return null;
			}
			
			// 2nd scan
			distState = conn.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY);
			distState.setInt(1, category);
			distRS = distState.executeQuery();
	
			// Ordered by DistributionLineWithDocArrayImpl.compareTo, meaning longer intersection
			// first, then smaller key.
			SortedSet queue = new TreeSet();
			int curMinFreq = Integer.MIN_VALUE;
	
			while (distRS.next()){
				int key = distRS.getInt(1);
				int baseFreq = distRS.getInt(2);
				
				// The same early stop applies: a keyword's intersection can be no longer than its
				// DOC_COUNT.
				if (baseFreq > curMinFreq) {
					Blob bin = distRS.getBlob(3);
					DataInputStream stream = new DataInputStream(bin.getBinaryStream());
					int[] array = new int[baseFreq];
					for (int i = 0; i < baseFreq; i++)
						array[i] = stream.readInt();				
					// The intersection array itself is kept, and its length is the rank value.
					int[] newArray = IdSetOperationUtil.and(array, docIds);
					
					// Empty intersections are skipped. When the set is full, only lengths above
					// curMinFreq are offered.
					if (newArray.length > 0 && (newArray.length > curMinFreq || queue.size() < max))
						curMinFreq = addToSortedList(queue, newArray.length, new DistributionLineWithDocArrayImpl(key, newArray), max, curMinFreq);
				} else {
					// DOC_COUNT降順なので以降の行は上位に入らない
					break;
				}
			}
			
			// result
			Iterator iter = queue.iterator();
			int[] keys = new int[queue.size()];
			// Each entry is the intersection with docIds, not the keyword's full id list.
			int[][] docArrays = new int[queue.size()][];
			DistributionLineWithDocArrayImpl tmpLine;
			
			int index = 0;
			while (iter.hasNext()) {
				tmpLine = (DistributionLineWithDocArrayImpl)iter.next();
				keys[index] = tmpLine.key;
				docArrays[index] = tmpLine.docs;
				index ++;
			}
			
			return new DocSetArray(keys, docArrays);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, ex.getMessage() != null ? ex.getMessage() : "", ex);
			throw new InternalMilneException(ex);
		} catch (SQLException iex) {
			logger.log(Level.SEVERE, iex.getMessage() != null ? iex.getMessage() : "", iex);
			throw new InternalMilneException(iex);
		} finally {
			try {
				if (conn != null && !conn.isClosed())
					conn.close();
			} catch (SQLException ignore) {
				ignore = null;
			} finally {
				try {
					if (distState2 != null)
						distState2.close();
				} catch (SQLException ignore) {
					ignore = null;
				} finally {
					try {
						if (distState != null)
							distState.close();
					} catch (SQLException ignore) {
						ignore = null;
					} finally {
						try {
							if (distRS2 != null)
								distRS2.close();
						} catch (SQLException ignore) {
							ignore = null;
						} finally {
							try {
								if (distRS != null)
									distRS.close();
							} catch (SQLException ignore) {
								ignore = null;
							}
						}
					}
				}
			}
			
			distRS2 = null;
			distState2 = null;
			distRS = null;
			distState = null;
			conn = null;
		}
	}

	/**
	 * Returns the first num rows with their full id arrays read from DOC_ARRAY, without any
	 * intersection.
	 */
	private DocSetArray getIdDistributionWithDocs(int category, int num) throws InternalMilneException {
		Connection conn = null;
		PreparedStatement distState = null;
		ResultSet distRS = null;

		try {
			conn = indexerFactory.getConnection();
			distState = conn.prepareStatement(SQL_SELECT_WITH_DOC_ARRAY);
			distState.setInt(1, category);
			distRS = distState.executeQuery();

			// buffers
			int tmpID;
			int freq;
			IntBuffer keyBuf = new IntBuffer();
			ArrayList arrBuf = new ArrayList(); 
			
			for (int i = 0; i < num && distRS.next(); i++){
				tmpID = distRS.getInt(1);
				freq = distRS.getInt(2);

				Blob bin = distRS.getBlob(3);
				DataInputStream stream = new DataInputStream(bin.getBinaryStream());
				// The array length comes from DOC_COUNT, so the blob must supply that many ints.
				int[] array = new int[freq];
				for (int j = 0; j < freq; j++)
					array[j] = stream.readInt();
				
				keyBuf.append(tmpID);
				arrBuf.add(array);
			}
			
			int[] key = keyBuf.toIntArray();
			// The rows were buffered in an ArrayList because their number is not known until the
			// result set runs out or num is reached.
			int[][] doc = new int[arrBuf.size()][];
			for (int i = 0; i < doc.length; i ++)
				doc[i] = (int[])arrBuf.get(i);
			
			return new DocSetArray(key, doc);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, ex.getMessage() != null ? ex.getMessage() : "", ex);
			throw new InternalMilneException(ex);
		} catch (SQLException iex) {
			logger.log(Level.SEVERE, iex.getMessage() != null ? iex.getMessage() : "", iex);
			throw new InternalMilneException(iex);
		} finally {
			try {
				if (conn != null && !conn.isClosed())
					conn.close();
			} catch (SQLException ignore) {
				ignore = null;
			} finally {
				try {
					if (distState != null)
						distState.close();
				} catch (SQLException ignore) {
					ignore = null;
				} finally {
					try {
						if (distRS != null)
							distRS.close();
					} catch (SQLException ignore) {
						ignore = null;
					}
				}
			}
			
			distRS = null;
			distState = null;
			conn = null;
		}
	}

	/** 二項分布を用いて，上位max件に入る頻度の下限を二分探索で推定する. */
	private static int estimateUndermostFreq(int sampleDocCount, int allDocCount, IntIntHashTable freqDocCounts, int max){
		// The histogram's keys are the distinct DOC_COUNT values, and its values are the weights
		// used for each.
		int[] tmpKey = freqDocCounts.keys();
		int len = tmpKey.length;
		int[] tmpValue = new int[len];
		for(int i = 0; i < len; i++)
			tmpValue[i] = freqDocCounts.get(tmpKey[i]);
		// This is the chance that a given document falls in the sample; for example, 1000 of
		// 100000 gives 0.01.
		double p = (double)sampleDocCount / (double)allDocCount;
		int sampleSize = sampleDocCount;		
		int curK;
		int candK = 0;
		// The search range is [0, sampleSize], because a keyword cannot share more documents with
		// the sample than it has.
		int nominalK = sampleSize;
		double expected;
		double expectedCand = estimateNumberOfSourcesOverOrEqualToK(p, tmpKey, tmpValue, candK);
		double expectedNominal = estimateNumberOfSourcesOverOrEqualToK(p, tmpKey, tmpValue, nominalK);
		
		// If even threshold 0 yields at most max expected keywords, 0 is returned, and the
		// caller's test against a positive count then never stops the scan.
		if(expectedCand <= max)
			return candK;
		if(expectedNominal >= max)
			return nominalK;
		// binary search
		while(candK + 1 < nominalK){
			curK = (candK + nominalK) / 2;
			expected = estimateNumberOfSourcesOverOrEqualToK(p, tmpKey, tmpValue, curK);
			if(expected > max)
				candK = curK;
			else 
				nominalK = curK;
		}
		return candK;
	}

	/**
	 * For each distinct count, integralFromK(count, p, k) is weighted by that count's histogram
	 * value and summed.
	 */
	private static double estimateNumberOfSourcesOverOrEqualToK(double p, int[] kumi, int[] consts, int k) {
		double sum = 0;
		for (int i = 0; i < kumi.length; i++)
			sum += BinomialDistribution.integralFromK(kumi[i], p, k) * consts[i];
		return sum;
	}

	/*
		リストに追加して, max件を超えたら最小スコアを1つ取り除く.
		リストがmax件に達していればその最小スコアを返す.
	 */
	private int addToSortedList(SortedSet queue, int countVal, DistributionLine line, int max, int curMinKeyHits) {
		// countVal equals line.getFreq() at both call sites.
		int currentSize = queue.size();
		
		if (currentSize == 0){
			queue.add(line);
			
			// The first entry never sets a threshold, so with max=1 curMinFreq stays at MIN_VALUE
			// until a second offer.
			return Integer.MIN_VALUE;
		} else if (currentSize == max && ((DistributionLine)queue.last()).getFreq() >= countVal) {
			return curMinKeyHits;
		} else {
			// TreeSet drops a line that compares equal (same key and freq) to one already present.
			queue.add(line);
			
			int addedSize = queue.size();			
			// Example with max=3 and kept sizes {9,6,4}: offering 5 gives {9,6,5,4}, 4 is removed,
			// and 5 is returned as the new threshold.
			if (addedSize > max){
				queue.remove(queue.last());
				
				return ((DistributionLine)queue.last()).getFreq();
			} else if (addedSize == max){
				return ((DistributionLine)queue.last()).getFreq();
			}
		}
		
		return curMinKeyHits;
	}

	/**
	 * getFreq is the rank value that addToSortedList compares against the weakest entry.
	 */
	private interface DistributionLine extends Comparable {
		public int getKey();
		public int getFreq();
	}

	private class DistributionLineWithDocArrayImpl implements DistributionLine {
		int key;
		int[] docs;

		DistributionLineWithDocArrayImpl(int key, int[] docs){
			this.key = key;
			this.docs = docs;
		}

		public int getKey(){
			return key;
		}

		public int getFreq(){
			return docs.length;
		}

		public int compareTo(Object obj) {
			return compareTo((DistributionLineWithDocArrayImpl)obj);
		}

		/**
		 * Descending docs.length, then ascending key, so no two distinct keys compare equal.
		 */
		public int compareTo(DistributionLineWithDocArrayImpl obj) {
			if (docs.length != obj.docs.length)
				return obj.docs.length - docs.length;
			else
				return key - obj.key;
		}

		public boolean equals(Object obj) {
			return equals((DistributionLineWithDocArrayImpl)obj);
		}

		/**
		 * Matches compareTo returning 0, which keeps the TreeSet's behaviour consistent.
		 */
		public boolean equals(DistributionLineWithDocArrayImpl obj) {
			return key == obj.key && docs.length == obj.docs.length;
		}

		public int hashCode() {
			return key + docs.length;
		}
	}

	/**
	 * freq is the intersection size and decides the rank; baseFreq is only carried through to the
	 * result.
	 */
	private class DistributionLineImpl implements DistributionLine  {
		int key;
		int freq;
		int baseFreq;

		DistributionLineImpl(int key, int freq, int baseFreq){
			this.key = key;
			this.freq = freq;
			this.baseFreq = baseFreq;
		}

		public int getKey(){
			return key;
		}

		public int getFreq(){
			return freq;
		}

		public int compareTo(Object obj) {
			return compareTo((DistributionLineImpl)obj);
		}

		/**
		 * Descending freq, then ascending key, so the set's last() is the lowest-frequency entry.
		 */
		public int compareTo(DistributionLineImpl obj) {
			if (freq != obj.freq)
				return obj.freq - freq;
			else
				return key - obj.key;
		}

		public boolean equals(Object obj) {
			return equals((DistributionLineImpl)obj);
		}

		public boolean equals(DistributionLineImpl obj) {
			return key == obj.key && freq == obj.freq;
		}

		public int hashCode() {
			return key + freq;
		}
	}

	/**
	 * Nothing is held between calls: every method opens and closes its own connection.
	 */
	public void close() {

	}
}
