/*
 * Keeps a NUM_TO_DOC table that maps each (category id, integer key) pair to an ascending list of
 * document ids, stored as DOC_COUNT plus a DOC_ARRAY of 4-byte big-endian ints written by
 * DataOutputStream. getCatKeyFeature turns a document's features into such pairs: values of
 * integer categories, and for the configured date category, derived date parts. Single-document
 * insert and delete edit one row per pair through an updatable FOR UPDATE select. The batch paths
 * first group ids per pair with getNumToDocMap, then merge them in or subtract them with
 * insertNumToDocMap and deleteNumToDocMap. init must run first, because getCatKeyFeature reads the
 * category tree and date settings it stores.
 */
package com.ibm.takmi.impl.rdb.idx.numtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.idx.date.DateStringParser;
import com.ibm.takmi.idx.date.TAKMIDate;
import com.ibm.takmi.impl.common.document.KeywordFeature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.common.idx.date.DateStringParserImpl;
import com.ibm.takmi.impl.rdb.document.RdbCatKeyFeature;
import com.ibm.takmi.impl.rdb.document.RdbCatKeyFeatureElement;
import com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent;
import com.ibm.takmi.impl.rdb.idx.idtodoc.RdbIdToDocIndexWriter;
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
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Indexer component that keeps the number-to-document rows in step with added and removed
 * documents; it holds no statements or connections between calls, so each public method prepares
 * and closes its own.
 */
public class RdbNumToDocIndexWriter implements RdbIndexerComponent {

	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";

	private static final Logger logger = Logger.getLogger(
		RdbNumToDocIndexWriter.class.getName(),
		RESOURCE_BUNDLE_NAME);

	/**
	 * A new row's DOC_COUNT must equal the number of ints in DOC_ARRAY, because every reader in
	 * this class sizes its array from DOC_COUNT and then reads exactly that many ints from the
	 * stream.
	 */
	private static final String SQL_INSERT =
		"INSERT INTO NUM_TO_DOC (CATEGORY, KEYWORD, DOC_COUNT, DOC_ARRAY) VALUES (?, ?, ?, ?)";

	/**
	 * Used with CONCUR_UPDATABLE statements so the fetched row can be changed in place with
	 * updateRow or deleteRow; FOR UPDATE holds the row for the transaction while it is read,
	 * changed and written back.
	 */
	private static final String SQL_SELECT =
		"SELECT DOC_COUNT, DOC_ARRAY FROM NUM_TO_DOC WHERE CATEGORY = ? AND KEYWORD = ? FOR UPDATE";

	private CategoryTree categoryTree;

	/**
	 * When a standard feature's category path equals this value, that feature's value is also
	 * parsed as a date.
	 */
	private String dateCategoryPath;
	/**
	 * Stays null when the configuration gives no date formats, and then no value is ever parsed as
	 * a date.
	 */
	private DateStringParser[] dateStringParsers;

	/**
	 * Targets for the derived date parts; any of them may be null if its configured path has no
	 * category, and getCatKeyFeature then skips that part.
	 */
	private Category dateCategory_YYYYMMDD;
	private Category dateCategory_YYYYMM;
	private Category dateCategory_YYYYWW;
	private Category dateCategory_YYYY;
	private Category dateCategory_DAYOFWEEK;
	private Category dateCategory_DAYOFMONTH;

	public RdbNumToDocIndexWriter() {
	}

	/**
	 * Stores the tree and reads the date settings; the six date part categories are looked up once
	 * here rather than once per document.
	 */
	public void init(DatabaseConfiguration dbConfig, CategoryTree categoryTree)
		throws InternalMilneException {
		this.categoryTree = categoryTree;

		dateCategoryPath = dbConfig.getDateCategoryPath();

		DateFormat[] dateFormatEntries = dbConfig.getDateFormatEntries();
		// With no format entries, dateStringParsers keeps its null value and date handling is
		// switched off.
		if (dateFormatEntries != null) {
			dateStringParsers = new DateStringParser[dateFormatEntries.length];
			for (int i = 0; i < dateFormatEntries.length; i++) {
				dateStringParsers[i] = new DateStringParserImpl(dateFormatEntries[i]);
			}
		}

		dateCategory_YYYYMMDD = categoryTree.getCategory(
			dbConfig.getParam("common", "date_category_yyyymmdd"));
		dateCategory_YYYYMM = categoryTree.getCategory(
			dbConfig.getParam("common", "date_category_yyyymm"));
		dateCategory_YYYYWW = categoryTree.getCategory(
			dbConfig.getParam("common", "date_category_yyyyww"));
		dateCategory_YYYY = categoryTree.getCategory(
			dbConfig.getParam("common", "date_category_yyyy"));
		dateCategory_DAYOFWEEK = categoryTree.getCategory(
			dbConfig.getParam("common", "date_category_day_of_week"));
		dateCategory_DAYOFMONTH = categoryTree.getCategory(
			dbConfig.getParam("common", "date_category_day_of_month"));
	}

	/**
	 * Declares that the id-to-document indexer must be present alongside this one.
	 */
	public Class[] requiredIndexers() {
		return new Class[] { RdbIdToDocIndexWriter.class };
	}

	/**
	 * For each (cat, key) pair of the document, the row is selected and locked; if it exists, the
	 * id is inserted at its sorted place, and if not, a one-id row is inserted. A unique-key clash
	 * on that insert sends the loop back to the select.
	 */
	public void insertDocument(Connection connection, Document document)
		throws InternalMilneException {

		PreparedStatement insertStmt = null;
		PreparedStatement selectStmt = null;
		ResultSet resultSet = null;

		long starttime = System.currentTimeMillis();

		try {
			insertStmt = connection.prepareStatement(SQL_INSERT);
			selectStmt = connection.prepareStatement(
				SQL_SELECT,
				java.sql.ResultSet.TYPE_FORWARD_ONLY,
				java.sql.ResultSet.CONCUR_UPDATABLE);

			int docId = document.getID();

			RdbCatKeyFeature catKeyFeature = getCatKeyFeature(document);
			RdbCatKeyFeatureElement[] catKeyElems = catKeyFeature.getElements();
			for (int i = 0; i < catKeyElems.length; i++) {
				int cat = catKeyElems[i].getCat();
				int key = catKeyElems[i].getKey();

				boolean retry;
				do {
					retry = false;
					try {
						selectStmt.setInt(1, cat);
						selectStmt.setInt(2, key);
						resultSet = selectStmt.executeQuery();

						if (resultSet.next()) {
							int count = resultSet.getInt(1);

							DataInputStream dis = new DataInputStream(resultSet.getBinaryStream(2));
							int[] docids = new int[count];
							for (int j = 0; j < count; j++) {
								docids[j] = dis.readInt();
							}

							// The stored array must already be ascending for this to work. When
							// the id is absent the result is -(insertion point) - 1; for example,
							// docids [3,7,9] and docId 5 give pos -2, so the insertion point is 1.
							int pos = Arrays.binarySearch(docids, docId);

							// A non-negative pos means the document is already listed, and the row
							// is left unchanged.
							if (pos < 0) { // update
								int[] newDocIds = new int[count + 1];
								// Continuing the example: one id (3) is copied before the slot, 5
								// goes to index 1, and count + (pos + 1) = 3 - 1 = 2 ids (7, 9)
								// follow, giving [3,5,7,9].
								System.arraycopy(docids, 0, newDocIds, 0, -(pos + 1));
								newDocIds[-(pos + 1)] = docId;
								System.arraycopy(
									docids,
									-(pos + 1),
									newDocIds,
									-(pos + 1) + 1,
									count + (pos + 1));

								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(baos);
								for (int j = 0; j < count + 1; j++) {
									dos.writeInt(newDocIds[j]);
								}
								byte[] bytes = baos.toByteArray();
								ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

								// Count and bytes change together, so DOC_COUNT stays equal to
								// bytes.length / 4.
								resultSet.updateInt(1, count + 1);
								resultSet.updateBinaryStream(2, bais, bytes.length);
								resultSet.updateRow();
							}
						} else {
							// put the first data
							try {
								// No row yet for this pair, so a row with DOC_COUNT 1 holding only
								// this id is created.
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(baos);
								dos.writeInt(docId);
								byte[] bytes = baos.toByteArray();
								ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

								insertStmt.setInt(1, cat);
								insertStmt.setInt(2, key);
								insertStmt.setInt(3, 1);
								insertStmt.setBinaryStream(4, bais, bytes.length);
								insertStmt.executeUpdate();
							} catch (SQLException sqllex) {
								// Error code -803 with SQLSTATE 23505 is a unique-key violation:
								// another writer created the row between the select and this
								// insert. Retrying makes the select find that row and update it
								// instead. Any other SQL error is rethrown.
								if (sqllex.getErrorCode() == -803
									&& "23505".equals(sqllex.getSQLState())) {
									// the row already exists; select it again and update it
									retry = true;
								} else {
									throw sqllex;
								}
							}
						}
					} finally {
						// The result set is closed after every pass, including retries, so the
						// next executeQuery on the same statement starts fresh; close failures are
						// ignored.
						try {
							if (resultSet != null)
								resultSet.close();
						} catch (SQLException sqlex) {
						} finally {
							resultSet = null;
						}
					}
				} while (retry);
			}
		} catch (IOException ioex) {
			// IO and SQL failures are logged and wrapped in InternalMilneException; the outer
			// finally still closes both statements.
			logger.log(Level.SEVERE, ioex.getMessage() != null ? ioex.getMessage() : "", ioex);
			throw new InternalMilneException(ioex);
		} catch (SQLException sqlex) {
			logger.log(Level.SEVERE, sqlex.getMessage() != null ? sqlex.getMessage() : "", sqlex);
			throw new InternalMilneException(sqlex);
		} finally {
			try {
				if (insertStmt != null)
					insertStmt.close();
			} catch (SQLException sqlex) {
			} finally {
				insertStmt = null;
			}
			try {
				if (selectStmt != null)
					selectStmt.close();
			} catch (SQLException sqlex) {
			} finally {
				selectStmt = null;
			}
		}

		long endtime = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (endtime - starttime) + " ms.");
	}

	/**
	 * Groups every document's ids per pair first, so each row is read and written once per batch
	 * and not once per document.
	 */
	public void insertDocuments(Connection connection, Document[] documents)
		throws InternalMilneException {

		SortedMap map = getNumToDocMap(documents);
		insertNumToDocMap(connection, map);
	}

	/**
	 * Removes the document's id from each of its pairs' rows, and drops a row whose only id was
	 * this one; pairs without a row are skipped.
	 */
	public void deleteDocument(Connection connection, Document document)
		throws InternalMilneException {

		PreparedStatement selectStmt = null;
		ResultSet resultSet = null;

		long starttime = System.currentTimeMillis();

		try {
			selectStmt = connection.prepareStatement(
				SQL_SELECT,
				java.sql.ResultSet.TYPE_FORWARD_ONLY,
				java.sql.ResultSet.CONCUR_UPDATABLE);

			int docId = document.getID();

			RdbCatKeyFeature catKeyFeature = getCatKeyFeature(document);
			RdbCatKeyFeatureElement[] catKeyElems = catKeyFeature.getElements();
			for (int i = 0; i < catKeyElems.length; i++) {
				try {
					int cat = catKeyElems[i].getCat();
					int key = catKeyElems[i].getKey();

					selectStmt.setInt(1, cat);
					selectStmt.setInt(2, key);
					resultSet = selectStmt.executeQuery();

					if (resultSet.next()) {
						int count = resultSet.getInt(1);

						DataInputStream dis = new DataInputStream(resultSet.getBinaryStream(2));
						int[] docids = new int[count];
						for (int j = 0; j < count; j++) {
							docids[j] = dis.readInt();
						}

						int pos = Arrays.binarySearch(docids, docId);

						// An id not found in the row leaves it unchanged.
						if (pos >= 0) {
							if (count > 1) {
								int[] newDocIds = new int[count - 1];
								// Example: docids [3,5,7] with pos 1 copies [3], then count - 1 -
								// pos = 1 id starting at index 2, giving [3,7].
								System.arraycopy(docids, 0, newDocIds, 0, pos);
								System.arraycopy(
									docids,
									pos + 1,
									newDocIds,
									pos,
									count - 1 - pos);

								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(baos);
								for (int j = 0; j < count - 1; j++) {
									dos.writeInt(newDocIds[j]);
								}
								byte[] bytes = baos.toByteArray();
								ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

								resultSet.updateInt(1, count - 1);
								resultSet.updateBinaryStream(2, bais, bytes.length);
								resultSet.updateRow();
							} else {
								// Here count is 1 and that id is the one removed, so the row is
								// deleted instead of being left with DOC_COUNT 0.
								resultSet.deleteRow();
							}
						}
					}
				} finally {
					try {
						if (resultSet != null)
							resultSet.close();
					} catch (SQLException sqlex) {
					} finally {
						resultSet = null;
					}
				}
			}
		} catch (IOException ioex) {
			logger.log(Level.SEVERE, ioex.getMessage() != null ? ioex.getMessage() : "", ioex);
			throw new InternalMilneException(ioex);
		} catch (SQLException sqlex) {
			logger.log(Level.SEVERE, sqlex.getMessage() != null ? sqlex.getMessage() : "", sqlex);
			throw new InternalMilneException(sqlex);
		} finally {
			try {
				if (selectStmt != null)
					selectStmt.close();
			} catch (SQLException sqlex) {
			} finally {
				selectStmt = null;
			}
		}

		long endtime = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (endtime - starttime) + " ms.");
	}

	/**
	 * Batch counterpart of deleteDocument: ids are grouped per pair and each row is then rewritten
	 * once.
	 */
	public void deleteDocuments(Connection connection, Document[] documents)
		throws InternalMilneException {

		SortedMap map = getNumToDocMap(documents);
		deleteNumToDocMap(connection, map);
	}

	/**
	 * Nothing to release, since every statement is closed by the method that opened it.
	 */
	public void close() throws InternalMilneException {
	}

	/**
	 * An unknown category path in either feature throws InternalMilneException. Standard features
	 * give date parts for the date category and parsed values for integer categories. Keyword
	 * features give integer category values only.
	 */
	private RdbCatKeyFeature getCatKeyFeature(Document document)
		throws InternalMilneException {

		RdbCatKeyFeature catKeyFeature = new RdbCatKeyFeature();

		StandardFeature stdFeature = (StandardFeature) document.getFeature(StandardFeature.class);
		if (stdFeature != null) {
			KeywordFeatureElement[] stdElems = stdFeature.getFeatureElements();
			for (int i = 0; i < stdElems.length; i++) {
				String catpath = stdElems[i].getCategory();
				Category category = categoryTree.getCategory(catpath);
				if (category == null) {
					String message =
						MessageFormat.format(
							logger.getResourceBundle().getString("CATEGORY_PATH_NOT_FOUND"),
							new Object[] { catpath });
					throw new InternalMilneException(message);
				}
				int cat = category.getCategoryId();

				String strval = stdElems[i].getValue();

				// date
				if (dateCategoryPath != null && dateCategoryPath.equals(catpath)) {
					// insert Date Properties
					TAKMIDate takmidate = null;
					// Parsers are tried in the order of the configured formats, and the first
					// non-null result wins.
					if (dateStringParsers != null) {
						for (int j = 0; j < dateStringParsers.length; j++) {
							// e.g. takmidate can be null
							takmidate = dateStringParsers[j].parse(strval);
							if (takmidate != null) {
								break;
							}
						}
					}
					// A value that no parser accepts adds no date parts and raises no error.
					if (takmidate != null) {
						if (dateCategory_YYYYMMDD != null) {
							catKeyFeature.addElement(
								new RdbCatKeyFeatureElement(
									dateCategory_YYYYMMDD.getCategoryId(),
									takmidate.getYyyymmdd()));
						}
						if (dateCategory_YYYYMM != null) {
							catKeyFeature.addElement(
								new RdbCatKeyFeatureElement(
									dateCategory_YYYYMM.getCategoryId(),
									takmidate.getYyyymm()));
						}
						if (dateCategory_YYYYWW != null) {
							catKeyFeature.addElement(
								new RdbCatKeyFeatureElement(
									dateCategory_YYYYWW.getCategoryId(),
									takmidate.getYyyyww()));
						}
						if (dateCategory_YYYY != null) {
							catKeyFeature.addElement(
								new RdbCatKeyFeatureElement(
									dateCategory_YYYY.getCategoryId(),
									takmidate.getYyyy()));
						}
						if (dateCategory_DAYOFWEEK != null) {
							catKeyFeature.addElement(
								new RdbCatKeyFeatureElement(
									dateCategory_DAYOFWEEK.getCategoryId(),
									takmidate.getDayOfWeek()));
						}
						if (dateCategory_DAYOFMONTH != null) {
							catKeyFeature.addElement(
								new RdbCatKeyFeatureElement(
									dateCategory_DAYOFMONTH.getCategoryId(),
									takmidate.getDayOfMonth()));
						}
					}
				}

				// This check does not depend on the date branch, so a date category that is also
				// an integer category gives both its date parts and its own value.
				if (categoryTree.isIntegerCategory(catpath)) {
					RdbCatKeyFeatureElement element = null;
					try {
						element = new RdbCatKeyFeatureElement(cat, Integer.parseInt(strval));
					} catch (NumberFormatException nfex) {
						logger.log(Level.WARNING, nfex.getMessage() != null ? nfex.getMessage() : "", nfex);
						// A non-numeric value such as "12a" is logged, and the document is still
						// recorded, under key Integer.MIN_VALUE for that category.
						element = new RdbCatKeyFeatureElement(cat, Integer.MIN_VALUE);
					}

					catKeyFeature.addElement(element);
				}
			}
		}

		// Keyword features go through the same path lookup and integer parsing, but no date parts
		// are derived from them.
		KeywordFeature kwFeature = (KeywordFeature) document.getFeature(KeywordFeature.class);
		if (kwFeature != null) {
			KeywordFeatureElement[] kwElems = kwFeature.getFeatureElements();
			for (int i = 0; i < kwElems.length; i++) {
				String catpath = kwElems[i].getCategory();
				Category category = categoryTree.getCategory(catpath);
				if (category == null) {
					String message =
						MessageFormat.format(
							logger.getResourceBundle().getString("CATEGORY_PATH_NOT_FOUND"),
							new Object[] { catpath });
					throw new InternalMilneException(message);
				}
				int cat = category.getCategoryId();

				String strval = kwElems[i].getValue();

				if (categoryTree.isIntegerCategory(catpath)) {
					RdbCatKeyFeatureElement element = null;
					try {
						element = new RdbCatKeyFeatureElement(cat, Integer.parseInt(strval));
					} catch (NumberFormatException nfex) {
						logger.log(Level.WARNING, nfex.getMessage() != null ? nfex.getMessage() : "", nfex);
						element = new RdbCatKeyFeatureElement(cat, Integer.MIN_VALUE);
					}

					catKeyFeature.addElement(element);
				}
			}
		}

		return catKeyFeature;
	}

	/**
	 * The TreeMap has no comparator, so the RdbCatKeyFeatureElement keys must be mutually
	 * comparable; their order sets the order in which rows are visited later.
	 */
	public SortedMap getNumToDocMap(Document[] documents) throws InternalMilneException {
		SortedMap map = new TreeMap();
		return getNumToDocMap(map, documents);
	}

	/**
	 * Adds to the given map, so several batches can build one map before a single insert or delete
	 * pass. Ids go into each buffer in document order, unsorted, and may repeat if a document
	 * yields the same pair twice.
	 */
	public SortedMap getNumToDocMap(SortedMap map, Document[] documents)
		throws InternalMilneException {

		long starttime = System.currentTimeMillis();

		for (int i = 0; i < documents.length; i++) {
			int docId = documents[i].getID();
			RdbCatKeyFeature catKeyFeature = getCatKeyFeature(documents[i]);
			RdbCatKeyFeatureElement[] catKeyFeatureElems = catKeyFeature.getElements();
			for (int j = 0; j < catKeyFeatureElems.length; j++) {
				IntBuffer docIdsBuffer = (IntBuffer) map.get(catKeyFeatureElems[j]);
				if (docIdsBuffer != null) {
					docIdsBuffer.append(docId);
					map.put(catKeyFeatureElems[j], docIdsBuffer);
				} else {
					docIdsBuffer = new IntBuffer();
					docIdsBuffer.append(docId);
					map.put(catKeyFeatureElems[j], docIdsBuffer);
				}
			}
		}

		long endtime = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (endtime - starttime) + " ms.");

		return map;
	}

	/**
	 * For each pair in key order, the sorted added ids are merged into the existing row, or a new
	 * row is created. The same -803/23505 retry as insertDocument covers a row inserted
	 * concurrently.
	 */
	public void insertNumToDocMap(Connection connection, SortedMap map)
		throws InternalMilneException {
		PreparedStatement insertStmt = null;
		PreparedStatement selectStmt = null;
		ResultSet resultSet = null;

		long starttime = System.currentTimeMillis();

		try {
			insertStmt = connection.prepareStatement(SQL_INSERT);
			selectStmt = connection.prepareStatement(
				SQL_SELECT,
				java.sql.ResultSet.TYPE_FORWARD_ONLY,
				java.sql.ResultSet.CONCUR_UPDATABLE);

			Set sortedset = map.entrySet();
			Iterator iter = sortedset.iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				RdbCatKeyFeatureElement catKey = (RdbCatKeyFeatureElement) entry.getKey();
				int cat = catKey.getCat();
				int key = catKey.getKey();
				int[] addedDocIds = ((IntBuffer) entry.getValue()).toIntArray();

				// added docIds in sorted order
				Arrays.sort(addedDocIds);

				boolean retry;
				do {
					retry = false;
					try {
						selectStmt.setInt(1, cat);
						selectStmt.setInt(2, key);
						resultSet = selectStmt.executeQuery();

						if (resultSet.next()) {
							int count = resultSet.getInt(1);
							DataInputStream dis = new DataInputStream(resultSet.getBinaryStream(2));
							int[] docids = new int[count];
							for (int i = 0; i < count; i++) {
								docids[i] = dis.readInt();
							}

							// Sized for the case where every added id is new; only the first
							// newcount slots are used.
							int[] newDocIds = new int[count + addedDocIds.length];
							int newcount = count;
							System.arraycopy(docids, 0, newDocIds, 0, count);

							for (int i = 0; i < addedDocIds.length; i++) {
								// Skips repeats in the sorted added list, and the binary search
								// skips ids already stored. Example: stored [2,8] and added
								// [1,5,5,8] append 1 and 5, so newcount is 4.
								if (i != 0 && addedDocIds[i - 1] == addedDocIds[i]) {
									continue;
								}

								// Searches the original docids, which is sorted, and not
								// newDocIds, whose tail is not.
								if (Arrays.binarySearch(docids, addedDocIds[i]) < 0) {
									newDocIds[newcount++] = addedDocIds[i];
								}
							}

							// resort, because newly added docIds are appended
							Arrays.sort(newDocIds, 0, newcount);

							// Continuing the example, the sorted first four slots [1,2,5,8] are
							// written.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							for (int j = 0; j < newcount; j++) {
								dos.writeInt(newDocIds[j]);
							}
							byte[] bytes = baos.toByteArray();
							ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

							// The row is rewritten even when nothing was new, with the same
							// content.
							resultSet.updateInt(1, newcount);
							resultSet.updateBinaryStream(2, bais, bytes.length);
							resultSet.updateRow();
						} else {
							try {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(baos);
								// The new-row branch writes each distinct id of the sorted
								// addedDocIds once, and DOC_COUNT is set to the number written.
								int uniqueCount = 0;
								for (int i = 0; i < addedDocIds.length; i++) {
									if (i != 0 && addedDocIds[i - 1] == addedDocIds[i]) {
										continue;
									}
									dos.writeInt(addedDocIds[i]);
									uniqueCount++;
								}
								byte[] bytes = baos.toByteArray();
								ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

								insertStmt.setInt(1, cat);
								insertStmt.setInt(2, key);
								insertStmt.setInt(3, uniqueCount);
								insertStmt.setBinaryStream(4, bais, bytes.length);
								insertStmt.executeUpdate();
							} catch (SQLException sqllex) {
								// On retry the whole merge is rebuilt from a fresh select, so ids
								// added by the other writer are kept.
								if (sqllex.getErrorCode() == -803
									&& "23505".equals(sqllex.getSQLState())) {
									// the row already exists; select it again and merge into it
									retry = true;
								} else {
									throw sqllex;
								}
							}

						}
					} finally {
						try {
							if (resultSet != null)
								resultSet.close();
						} catch (SQLException sqlex) {
						} finally {
							resultSet = null;
						}
					}
				} while (retry);
			}
		} catch (IOException ioex) {
			logger.log(Level.SEVERE, ioex.getMessage() != null ? ioex.getMessage() : "", ioex);
			throw new InternalMilneException(ioex);
		} catch (SQLException sqlex) {
			logger.log(Level.SEVERE, sqlex.getMessage() != null ? sqlex.getMessage() : "", sqlex);
			throw new InternalMilneException(sqlex);
		} finally {
			try {
				if (insertStmt != null)
					insertStmt.close();
			} catch (SQLException sqlex) {
			} finally {
				insertStmt = null;
			}
			try {
				if (selectStmt != null)
					selectStmt.close();
			} catch (SQLException sqlex) {
			} finally {
				selectStmt = null;
			}
		}

		long endtime = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (endtime - starttime) + " ms.");
	}

	/**
	 * Subtracts each pair's ids from its row and deletes rows left empty; rows that do not exist
	 * are skipped, and no retry is needed since nothing is inserted.
	 */
	public void deleteNumToDocMap(Connection connection, SortedMap map)
		throws InternalMilneException {

		PreparedStatement selectStmt = null;
		ResultSet resultSet = null;

		long starttime = System.currentTimeMillis();

		try {
			selectStmt =
				connection.prepareStatement(
					SQL_SELECT,
					java.sql.ResultSet.TYPE_FORWARD_ONLY,
					java.sql.ResultSet.CONCUR_UPDATABLE);

			Iterator iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				try {
					Map.Entry entry = (Map.Entry) iter.next();
					RdbCatKeyFeatureElement catKey = (RdbCatKeyFeatureElement) entry.getKey();
					int cat = catKey.getCat();
					int key = catKey.getKey();
					int[] deletedDocIds = ((IntBuffer) entry.getValue()).toIntArray();

					// binary search below needs the deleted docIds in sorted order
					Arrays.sort(deletedDocIds);

					selectStmt.setInt(1, cat);
					selectStmt.setInt(2, key);
					resultSet = selectStmt.executeQuery();

					if (resultSet.next()) {
						int countIn = resultSet.getInt(1);
						DataInputStream dis = new DataInputStream(resultSet.getBinaryStream(2));

						int[] docIdsIn = new int[countIn + deletedDocIds.length];
						int countUpdated = 0;

						// Kept ids stay in stored order, so the rewritten array stays ascending.
						for (int i = 0; i < countIn; i++) {
							int docId = dis.readInt();
							// Example: stored [1,2,5,8] with deleted ids [1,5] keeps [2,8], so
							// countUpdated is 2.
							if (Arrays.binarySearch(deletedDocIds, docId) < 0) {
								docIdsIn[countUpdated++] = docId;
							}
						}

						// Zero survivors means every stored id was deleted, so the row is removed
						// instead of being stored empty.
						if (countUpdated != 0) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							for (int i = 0; i < countUpdated; i++) {
								dos.writeInt(docIdsIn[i]);
							}
							byte[] bytes = baos.toByteArray();
							ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

							resultSet.updateInt(1, countUpdated);
							resultSet.updateBinaryStream(2, bais, bytes.length);
							resultSet.updateRow();
						} else {
							resultSet.deleteRow();
						}
					}
				} finally {
					try {
						if (resultSet != null)
							resultSet.close();
					} catch (SQLException sqlex) {
					} finally {
						resultSet = null;
					}
				}
			}
		} catch (IOException ioex) {
			logger.log(Level.SEVERE, ioex.getMessage() != null ? ioex.getMessage() : "", ioex);
			throw new InternalMilneException(ioex);
		} catch (SQLException sqlex) {
			logger.log(Level.SEVERE, sqlex.getMessage() != null ? sqlex.getMessage() : "", sqlex);
			throw new InternalMilneException(sqlex);
		} finally {
			try {
				if (selectStmt != null)
					selectStmt.close();
			} catch (SQLException sqlex) {
			} finally {
				selectStmt = null;
			}
		}

		long endtime = System.currentTimeMillis();
		logger.log(Level.FINEST, "Elaps time: " + (endtime - starttime) + " ms.");
	}
}
