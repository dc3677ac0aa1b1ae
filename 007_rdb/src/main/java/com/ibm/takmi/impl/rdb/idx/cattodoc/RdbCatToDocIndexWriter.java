/*
 * Maintains a CAT_TO_DOC table that maps each category ID to a DOC_COUNT and a DOC_ARRAY blob of
 * document IDs, kept ascending as consecutive 4-byte big-endian ints written by DataOutputStream.
 * For each document, getCategorySet gathers the root, every category named by its standard and
 * keyword features, and all their ancestors. The single-document insert and delete then lock each
 * category row with SELECT ... FOR UPDATE and add or remove the ID in place. Batch operations
 * first fold many documents into a category-to-IntBuffer map with getCatToDocMap, then merge that
 * map into the table with insertCatToDocMap or strip it out with deleteCatToDocMap. init must run
 * before any of these, and no method here commits; each one opens and closes its own statements on
 * the caller's connection.
 */
package com.ibm.takmi.impl.rdb.idx.cattodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.common.document.KeywordFeature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent;
import com.ibm.takmi.util.IntBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * カテゴリIDからそのカテゴリを含む文書IDを格納するインデクスです。
 */
public class RdbCatToDocIndexWriter implements RdbIndexerComponent {

	/**
	 * Bundle behind the logger; getCategorySet reads the CATEGORY_PATH_NOT_FOUND pattern from it
	 * through logger.getResourceBundle().
	 */
	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";

	private static final Logger logger = Logger.getLogger(
		com.ibm.takmi.impl.rdb.idx.cattodoc.RdbCatToDocIndexWriter.class.getName(),
		RESOURCE_BUNDLE_NAME);

	/**
	 * Creates a category row; used only when the locking select finds no row for the category.
	 */
	private static final String SQL_INSERT =
		"INSERT INTO CAT_TO_DOC (CATEGORY, DOC_COUNT, DOC_ARRAY) VALUES (?, ?, ?)";

	/**
	 * FOR UPDATE locks the row while it is read and rewritten; callers prepare this forward-only
	 * and updatable so the same result set can updateRow or deleteRow it.
	 */
	private static final String SQL_SELECT =
		"SELECT DOC_COUNT, DOC_ARRAY FROM CAT_TO_DOC WHERE CATEGORY = ? FOR UPDATE";

	/**
	 * カテゴリーツリーです。
	 */
	private CategoryTree categoryTree;

	/**
	 * ルートカテゴリーIDです。
	 */
	private int rootCategoryID;

	/* (非 Javadoc)
	 * @see com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent#init(com.ibm.takmi.config.DatabaseConfiguration, com.ibm.takmi.category.CategoryTree)
	 */
	public void init(DatabaseConfiguration conf, CategoryTree categoryTree)
		throws InternalMilneException {

		// Both fields feed getCategorySet, so init has to run before any insert, delete or
		// getCatToDocMap call.
		this.categoryTree = categoryTree;
		// The root ID is added to every document's category set, so every indexed document also
		// lands in the root row.
		this.rootCategoryID = categoryTree.getRootCategory().getCategoryId();
	}

	/* (非 Javadoc)
	 * @see com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent#close()
	 */
	public void close() throws InternalMilneException {}

	/*
	 * (非 Javadoc)
	 * @see com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent#requiredIndexers()
	 */
	public Class[] requiredIndexers() {
		// Declares the ID-to-document index writer as the one component this one requires.
		return new Class[] {
			com.ibm.takmi.impl.rdb.idx.idtodoc.RdbIdToDocIndexWriter.class};
	}
	/* (非 Javadoc)
	 * @see com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent#insertDocument(java.sql.Connection, com.ibm.takmi.document.Document)
	 */
	public void insertDocument(Connection con, Document doc)
		throws InternalMilneException {

		// Both statements are prepared once per call and reused for every category of the
		// document; the outer finally closes them and ignores close errors.
		PreparedStatement stmtIns = null, stmtSel = null;
		ResultSet rs = null;

		// for debug
		long start = System.currentTimeMillis();

		try {
			stmtIns = con.prepareStatement(SQL_INSERT);
			stmtSel = con.prepareStatement(SQL_SELECT,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			int docID = doc.getID();
			// Sorted, duplicate-free set of the root, the document's categories and their
			// ancestors; each entry becomes one row update or insert.
			Set categorySet = getCategorySet(doc);
			Iterator catIt = categorySet.iterator();
			while (catIt.hasNext()) {
				int catID = ((Integer) catIt.next()).intValue();

				// A second pass runs only when the insert below collides with a row another writer
				// created after the select found none; the continue then re-runs the select and
				// takes the update path instead.
				boolean loop = true;
				while (loop) {
					try {
						stmtSel.setInt(1, catID);
						rs = stmtSel.executeQuery();
						// Existing row: decode DOC_COUNT ints from the blob into an array that is
						// stored ascending.
						if (rs.next()) {
							int docCount = rs.getInt(1);
							DataInputStream in = new DataInputStream(
								rs.getBinaryStream(2));
							int[] docArray = new int[docCount];
							for (int i = 0; i < docCount; i++) {
								docArray[i] = in.readInt();
							}
							// binarySearch needs the stored ascending order; a hit means the
							// document is already indexed, and the row is left untouched.
							int index = Arrays.binarySearch(docArray, docID);
							if (index < 0) {
								int[] newDocArray = new int[docCount + 1];
								// binarySearch returns -(p+1) for insertion point p; for stored
								// [3,7,9] and docID 5, index is -2 and p is 1, so this copies [3],
								// slot 1 gets 5, and the next copy moves docCount+(index+1)=2
								// elements [7,9], giving [3,5,7,9].
								System.arraycopy(
									docArray, 0, newDocArray, 0, -(index + 1));
								newDocArray[-(index + 1)] = docID;
								System.arraycopy(
									docArray,
									-(index + 1),
									newDocArray,
									-(index + 1) + 1,
									docCount + (index + 1));
								// Re-encode the grown array and write the count and blob back
								// through the locked row.
								ByteArrayOutputStream bo =
									new ByteArrayOutputStream();
								DataOutputStream out =
									new DataOutputStream(bo);
								for (int i = 0; i < docCount + 1; i++) {
									out.writeInt(newDocArray[i]);
								}
								byte[] newBytes = bo.toByteArray();
								ByteArrayInputStream bi =
									new ByteArrayInputStream(newBytes);
								rs.updateInt(1, docCount + 1);
								rs.updateBinaryStream(
									2, bi, newBytes.length);
								rs.updateRow();
							}
						} else {
							// No row yet: insert one with count 1 and a single-int blob.
							try {
								ByteArrayOutputStream bo =
									new ByteArrayOutputStream();
								DataOutputStream out = new DataOutputStream(bo);
								out.writeInt(docID);
								byte[] newBytes = bo.toByteArray();
								ByteArrayInputStream bi =
									new ByteArrayInputStream(newBytes);
								stmtIns.setInt(1, catID);
								stmtIns.setInt(2, 1);
								stmtIns.setBinaryStream(
									3, bi, newBytes.length);
								stmtIns.executeUpdate();
							} catch (SQLException sqle) {
								// A duplicate-key failure, SQLState 23505 with vendor code -803,
								// means another writer created the row first; any other SQL error
								// propagates.
								if (sqle.getErrorCode() == -803 &&
									"23505".equals(sqle.getSQLState())) {
									// Jumps to the loop test with loop still true, after the
									// finally has closed the result set, so the select runs again
									// and the ID is merged into the other writer's row.
									continue;
								} else {
									throw sqle;
								}
							}
						}
					} finally {
						// Each result set is closed before the next query or retry, and close
						// errors are ignored so they cannot mask the main outcome.
						try {
							if (rs != null) {
								rs.close();
								rs = null;
							}
						} catch (SQLException ign) {}
					}
					// Reached only when no retry was requested, ending the work for this category.
					loop = false;
				}
			}
		} catch (IOException ioe) {
			// Blob I/O and SQL failures are logged at SEVERE with their message, or an empty
			// string when it is null, and rethrown wrapped.
			logger.log(Level.SEVERE,
				ioe.getMessage() != null ? ioe.getMessage() : "", ioe);
			throw new InternalMilneException(ioe);
		} catch (SQLException sqle) {
			logger.log(Level.SEVERE,
				sqle.getMessage() != null ? sqle.getMessage() : "", sqle);
			throw new InternalMilneException(sqle);
		} finally {
			try {
				if (stmtIns != null) {
					stmtIns.close();
					stmtIns = null;
				}
			} catch (SQLException ign) {}
			try {
				if (stmtSel != null) {
					stmtSel.close();
					stmtSel = null;
				}
			} catch (SQLException ign) {}
		}

		// for debug
		long end = System.currentTimeMillis();
		// Elapsed time goes to FINEST only.
		logger.log(Level.FINEST, "Elaps time: " + (end - start) + " ms.");
	}

	/* (非 Javadoc)
	 * @see com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent#insertDocuments(java.sql.Connection, com.ibm.takmi.document.Document[])
	 */
	public void insertDocuments(Connection con, Document[] doc)
		throws InternalMilneException {

		// Batch form: build the whole category-to-documents map in memory, then do one
		// read-merge-write per category rather than one per document and category.
		insertCatToDocMap(con, getCatToDocMap(doc));
	}

	/* (非 Javadoc)
	 * @see com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent#deleteDocument(java.sql.Connection, com.ibm.takmi.document.Document)
	 */
	public void deleteDocument(Connection con, Document doc)
		throws InternalMilneException {

		PreparedStatement stmtSel = null;
		ResultSet rs = null;

		// for debug
		long start = System.currentTimeMillis();

		try {
			// Deletion never inserts, so it needs only the locking select and no retry loop.
			stmtSel = con.prepareStatement(SQL_SELECT,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			int docID = doc.getID();
			Set categorySet = getCategorySet(doc);
			Iterator catIt = categorySet.iterator();
			while (catIt.hasNext()) {
				try {
					int catID = ((Integer) catIt.next()).intValue();
					stmtSel.setInt(1, catID);
					rs = stmtSel.executeQuery();
					// No row for the category means there is nothing to remove.
					if (rs.next()) {
						int docCount = rs.getInt(1);
						DataInputStream in = new DataInputStream(
							rs.getBinaryStream(2));
						int[] docArray = new int[docCount];
						for (int i = 0; i < docCount; i++) {
							docArray[i] = in.readInt();
						}
						int index = Arrays.binarySearch(docArray, docID);
						// An absent ID leaves the row as it is.
						if (index >= 0) {
							// Example: stored [3,5,7], docID 5, index 1; the first copy takes [3],
							// the second takes docCount-1-index=1 element [7], giving [3,7], still
							// ascending.
							if (docCount > 1) {
								int[] newDocArray = new int[docCount - 1];
								System.arraycopy(
									docArray, 0, newDocArray, 0, index);
								System.arraycopy(docArray, index + 1,
									newDocArray, index, docCount - 1 - index);
								ByteArrayOutputStream bo =
									new ByteArrayOutputStream();
								DataOutputStream out = new DataOutputStream(bo);
								for (int i = 0; i < docCount - 1; i++) {
									out.writeInt(newDocArray[i]);
								}
								byte[] newBytes = bo.toByteArray();
								ByteArrayInputStream bi =
									new ByteArrayInputStream(newBytes);
								rs.updateInt(1, docCount - 1);
								rs.updateBinaryStream(2, bi, newBytes.length);
								rs.updateRow();
							} else { // DOC_COUNT == 1
								// Removing the last ID deletes the row rather than leaving a zero
								// count, so a row exists only while its category has documents.
								rs.deleteRow();
							}
						}
					}
				} finally {
					try {
						if (rs != null) {
							rs.close();
							rs = null;
						}
					} catch (SQLException ignore) {}
				}
			}
		} catch (IOException ioe) {
			logger.log(Level.SEVERE,
				ioe.getMessage() != null ? ioe.getMessage() : "", ioe);
			throw new InternalMilneException(ioe);
		} catch (SQLException sqle) {
			logger.log(Level.SEVERE,
				sqle.getMessage() != null ? sqle.getMessage() : "", sqle);
			throw new InternalMilneException(sqle);
		} finally {
			try {
				if (stmtSel != null) {
					stmtSel.close();
					stmtSel = null;
				}
			} catch (SQLException ignore) {}
		}

		// for debug
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (end - start) + " ms.");
	}

	/* (非 Javadoc)
	 * @see com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent#deleteDocuments(java.sql.Connection, com.ibm.takmi.document.Document[])
	 */
	public void deleteDocuments(Connection con, Document[] doc)
		throws InternalMilneException {

		deleteCatToDocMap(con, getCatToDocMap(doc));
	}

	/**
	 * 文書と紐付いたカテゴリIDセット(重複無し)を取得します。
	 * @param doc 文書
	 * @return カテゴリIDセット
	 * @throws InternalMilneException 内部エラーが発生した場合
	 */
	private SortedSet getCategorySet(Document doc)
		throws InternalMilneException {

		// TreeSet drops duplicates and yields ascending IDs, so an ancestor shared by several
		// features is handled once per document.
		SortedSet categorySet = new TreeSet();
		categorySet.add(new Integer(rootCategoryID));
		// Either feature may be missing; a document with neither still maps to the root.
		StandardFeature sf = (StandardFeature) doc.getFeature(
			StandardFeature.class);
		if (sf != null) {
			KeywordFeatureElement[] kf_ary = sf.getFeatureElements();
			for (int i = 0; i < kf_ary.length; i++) {
				String path = kf_ary[i].getCategory();
				// An unresolved path aborts the call with the formatted CATEGORY_PATH_NOT_FOUND
				// message, before the caller writes any row for this document.
				Category category = categoryTree.getCategory(path);
                if (category == null) {
                	Object[] params1 = new Object[1];
                	params1[0] = path;
                    String msg = MessageFormat.format(
                        logger.getResourceBundle().getString("CATEGORY_PATH_NOT_FOUND"), //$NON-NLS-1$
                        params1);
                    throw new InternalMilneException(msg);
                }
				int catID = category.getCategoryId();
				categorySet.add(new Integer(catID));
				// Walk upward adding each ancestor, stopping once the parent is the root, which is
				// already in the set; for root>A>B>C this adds C, then B, then A.
				if (!categoryTree.isRootCategory(category)) {
					Category current = category;
					while (true) {
						Category parent = categoryTree.getParent(current);
						if (categoryTree.isRootCategory(parent)) {
							break;
						}
						int parentID = parent.getCategoryId();
						categorySet.add(new Integer(parentID));

						current = parent;
					}
				}
			}
		}
		// Keyword features are resolved exactly like standard features, so a category reached by
		// both is indexed once.
		KeywordFeature kwf = (KeywordFeature) doc.getFeature(
			KeywordFeature.class);
		if (kwf != null) {
			KeywordFeatureElement[] kf_ary = kwf.getFeatureElements();
			for (int i = 0; i < kf_ary.length; i++) {
				String path = kf_ary[i].getCategory();
				Category category = categoryTree.getCategory(path);
                if (category == null) {
                	Object[] params1 = new Object[1];
                	params1[0] = path;
                    String msg = MessageFormat.format(
                        logger.getResourceBundle().getString("CATEGORY_PATH_NOT_FOUND"), //$NON-NLS-1$
                        params1);
                    throw new InternalMilneException(msg);
                }
				int catID = category.getCategoryId();
				categorySet.add(new Integer(catID));
				if (!categoryTree.isRootCategory(category)) {
					Category current = category;
					while (true) {
						Category parent = categoryTree.getParent(current);
						if (categoryTree.isRootCategory(parent)) {
							break;
						}
						int parentID = parent.getCategoryId();
						categorySet.add(new Integer(parentID));

						current = parent;
					}
				}
			}
		}

		return categorySet;
	}

	/**
	 * Convenience form that starts from an empty sorted map.
	 */
	public SortedMap getCatToDocMap(Document[] documents) throws InternalMilneException {
		return getCatToDocMap(new TreeMap(), documents);
	}

	/**
	 * Accumulates into the given map and returns it, so passing an earlier result merges batches;
	 * values are IntBuffers in document order and repeat an ID when the same document appears
	 * twice in the array.
	 */
	public SortedMap getCatToDocMap(SortedMap cat_to_doc, Document[] documents) throws InternalMilneException {
		long start = System.currentTimeMillis();

		// 1. TreeMap に詰めます
		for (int i = 0; i < documents.length; i++) {
			int docID = documents[i].getID();
			// An unknown category path throws here, leaving entries from earlier documents already
			// in the map.
			Set categorySet = getCategorySet(documents[i]);
			Iterator catIt = categorySet.iterator();
			while (catIt.hasNext()) {
				// 各カテゴリーについて
				Integer catID = (Integer) catIt.next();

				// 文書IDをIntBufferにappendしてcattodocに追加
				IntBuffer docArray = (IntBuffer) cat_to_doc.get(catID);
				if (docArray != null) {
					docArray.append(docID);
					cat_to_doc.put(catID, docArray);
				} else {
					docArray = new IntBuffer();
					docArray.append(docID);

					cat_to_doc.put(catID, docArray);
				}
			}
		}

		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (end - start) + " ms.");

		return cat_to_doc;
	}

	public void insertCatToDocMap(Connection con, SortedMap cat_to_doc) throws InternalMilneException {
		PreparedStatement stmtIns = null, stmtSel = null;
		ResultSet rs = null;

		// for debug
		long start = System.currentTimeMillis();

		// 2. ソート済みのデータをDBに入れます
		try {
			stmtIns = con.prepareStatement(SQL_INSERT);
			stmtSel = con.prepareStatement(SQL_SELECT,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			Iterator entrySet = cat_to_doc.entrySet().iterator();
			while (entrySet.hasNext()) {
				Map.Entry entry = (Map.Entry) entrySet.next();
				int catID = ((Integer)entry.getKey()).intValue();
				// IntBuffer keeps append order, so the batch is sorted here; the neighbour
				// duplicate checks below depend on it.
				int[] docArray = ((IntBuffer)entry.getValue()).toIntArray();
				Arrays.sort(docArray);

				boolean loop = true;
				while (loop) {
					try {
						stmtSel.setInt(1, catID);
						rs = stmtSel.executeQuery();
						if (rs.next()) {
							int docCount = rs.getInt(1);
							DataInputStream in = new DataInputStream(rs.getBinaryStream(2));
							int[] docs = new int[docCount];
							for (int i = 0; i < docCount; i++) {
								docs[i] = in.readInt();
							}
							// Sized for the case where every batch ID is new; docIdx counts the
							// used slots, starting after the copied stored IDs.
							int[] docArrayUpd = new int[docCount + docArray.length];
							int docIdx = docCount;
							System.arraycopy(docs, 0, docArrayUpd, 0, docCount);
							for (int i = 0; i < docArray.length; i++) {
								// A batch ID is appended only if it differs from its predecessor
								// and is not already stored; for stored [2,8] and batch [3,3,8]
								// only the first 3 is added, giving [2,8,3].
								if ((i == 0 || docArray[i-1] != docArray[i]) &&
									(Arrays.binarySearch(docs, docArray[i]) < 0)) {
									docArrayUpd[docIdx++] = docArray[i];
								}
							}
							// Only the used prefix is sorted and written, so [2,8,3] becomes
							// [2,3,8] and restores the ascending order binary searches rely on.
							Arrays.sort(docArrayUpd, 0, docIdx);
							ByteArrayOutputStream bo = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(bo);
							for (int i = 0; i < docIdx; i++) {
								out.writeInt(docArrayUpd[i]);
							}
							byte[] newBytes = bo.toByteArray();
							ByteArrayInputStream bi = new ByteArrayInputStream(newBytes);
							// DOC_COUNT is set to docIdx, not the array length, so unused tail
							// slots are never stored.
							rs.updateInt(1, docIdx);
							rs.updateBinaryStream(2, bi, newBytes.length);
							rs.updateRow();
						} else {
							try {
								ByteArrayOutputStream bo = new ByteArrayOutputStream();
								DataOutputStream out = new DataOutputStream(bo);
								// A new row takes the sorted batch, keeping only the first of
								// equal neighbours as the merge path above does.
								int newCount = 0;
								// A new row takes the batch with equal neighbours dropped, so for
								// [3,3,8] it stores [3,8].
								for (int i = 0; i < docArray.length; i++) {
									if (i == 0 || docArray[i-1] != docArray[i]) {
										out.writeInt(docArray[i]);
										newCount++;
									}
								}
								byte[] newBytes = bo.toByteArray();
								ByteArrayInputStream bi = new ByteArrayInputStream(newBytes);
								stmtIns.setInt(1, catID);
								// The count of distinct IDs actually written, so DOC_COUNT equals
								// the blob length divided by four.
								stmtIns.setInt(2, newCount);
								stmtIns.setBinaryStream(
									3, bi, newBytes.length);
								stmtIns.executeUpdate();
							} catch (SQLException sqle) {
								if (sqle.getErrorCode() == -803 &&
									"23505".equals(sqle.getSQLState())) {
									// As in insertDocument, a duplicate-key insert re-runs the
									// select so this batch is merged into the row another writer
									// created.
									continue;
								} else {
									throw sqle;
								}
							}
						}
					} finally {
						try {
							if (rs != null) {
								rs.close();
								rs = null;
							}
						} catch (SQLException ign) {}
					}
					loop = false;
				}
			}
		} catch (IOException ioe) {
			logger.log(Level.SEVERE,
				ioe.getMessage() != null ? ioe.getMessage() : "", ioe);
			throw new InternalMilneException(ioe);
		} catch (SQLException sqle) {
			logger.log(Level.SEVERE,
				sqle.getMessage() != null ? sqle.getMessage() : "", sqle);
			throw new InternalMilneException(sqle);
		} finally {
			try {
				if (stmtIns != null) {
					stmtIns.close();
					stmtIns = null;
				}
			} catch (SQLException ign) {}
			try {
				if (stmtSel != null) {
					stmtSel.close();
					stmtSel = null;
				}
			} catch (SQLException ign) {}
		}

		// for debug
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (end - start) + " ms.");
	}

	public void deleteCatToDocMap(Connection con, SortedMap cat_to_doc) throws InternalMilneException {
		PreparedStatement stmtSel = null;
		ResultSet rs = null;

		// for debug
		long start = System.currentTimeMillis();

		// 指定された文書IDをDBの各カテゴリから取り除きます
		try {
			stmtSel = con.prepareStatement(SQL_SELECT,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			Iterator entrySet = cat_to_doc.entrySet().iterator();
			while (entrySet.hasNext()) {
				try {
					Map.Entry entry = (Map.Entry) entrySet.next();
					int catID = ((Integer)entry.getKey()).intValue();
					int[] docArray = ((IntBuffer)entry.getValue()).toIntArray();
					// Sorted so each stored ID can be tested against the batch with binarySearch.
					Arrays.sort(docArray);

					stmtSel.setInt(1, catID);
					rs = stmtSel.executeQuery();
					if (rs.next()) {
						int docCount = rs.getInt(1);
						DataInputStream in = new DataInputStream(
							rs.getBinaryStream(2));
						// Survivors can number at most docCount; newIdx counts them, and only that
						// prefix is written.
						int[] newDocId = new int[docCount + docArray.length];
						int newIdx = 0;
						// Stored IDs are streamed in order and kept unless they are in the batch,
						// so the result stays ascending; stored [1,4,6,9] with batch [4,9,12]
						// keeps [1,6] and newIdx becomes 2, while 12 is simply never matched.
						for (int i = 0; i < docCount; i++) {
							int docId = in.readInt();
							if (Arrays.binarySearch(docArray, docId) >= 0) {
								continue;
							} else {
								newDocId[newIdx++] = docId;
							}
						}
						// If every stored ID was removed the row is deleted, matching
						// deleteDocument's handling of the last ID.
						if (newIdx != 0) {
							ByteArrayOutputStream bo =
								new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(bo);
							for (int i = 0; i < newIdx; i++) {
								out.writeInt(newDocId[i]);
							}
							byte[] newBytes = bo.toByteArray();
							ByteArrayInputStream bi =
								new ByteArrayInputStream(newBytes);
							rs.updateInt(1, newIdx);
							rs.updateBinaryStream(2, bi, newBytes.length);
							rs.updateRow();
						} else {
							rs.deleteRow();
						}
					}
				} finally {
					try {
						if (rs != null) {
							rs.close();
							rs = null;
						}
					} catch (SQLException ignore) {}
				}
			}
		} catch (IOException ioe) {
			logger.log(Level.SEVERE,
				ioe.getMessage() != null ? ioe.getMessage() : "", ioe);
			throw new InternalMilneException(ioe);
		} catch (SQLException sqle) {
			logger.log(Level.SEVERE,
				sqle.getMessage() != null ? sqle.getMessage() : "", sqle);
			throw new InternalMilneException(sqle);
		} finally {
			try {
				if (stmtSel != null) {
					stmtSel.close();
					stmtSel = null;
				}
			} catch (SQLException ign) {}
		}

		// for debug
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (end - start) + " ms.");
	}
}
