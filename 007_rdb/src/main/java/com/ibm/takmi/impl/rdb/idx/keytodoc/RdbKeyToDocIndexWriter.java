/*
 * Maintains the KEY_TO_DOC table, which holds one row per category and keyword pair with a
 * document count and a packed, ascending list of document ids. Single-document insert and delete
 * read the document's category/keyword features, lock each matching row with a SELECT ... FOR
 * UPDATE through an updatable cursor, and then rewrite, create or delete that row. Batch insert
 * and delete first group document ids by feature in a sorted map via getKeyToDocMap, then merge or
 * subtract each group against its row in one pass. Each public operation prepares its own
 * statements on the caller's connection and closes them before returning, so no statement or
 * cursor outlives a call.
 */
package com.ibm.takmi.impl.rdb.idx.keytodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.rdb.document.RdbCatKeyFeatureElement;
import com.ibm.takmi.impl.rdb.idx.RdbIndexerComponent;
import com.ibm.takmi.impl.rdb.idx.idtodoc.RdbIdToDocIndexWriter;
import com.ibm.takmi.impl.rdb.idx.keyanddoc.RdbKeyAndDocIndexWriter;
import com.ibm.takmi.impl.rdb.idx.keyid.RdbKeyIdIndexWriter;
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * タブルのキーまたは ID からドキュメントを参照するためのインデックスです．
 */
public class RdbKeyToDocIndexWriter extends RdbKeyAndDocIndexWriter implements RdbIndexerComponent
{
	/**
	 * Logger messages are looked up in this resource bundle.
	 */
	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";
	private static final Logger logger = Logger.getLogger(RdbKeyToDocIndexWriter.class.getName(), RESOURCE_BUNDLE_NAME);

	/**
	 * DOC_ARRAY holds DOC_COUNT ids, each written by DataOutputStream as a 4-byte big-endian int,
	 * so for rows this class writes its length is always 4 × DOC_COUNT.
	 */
	private static final String SQL_INSERT = "INSERT INTO KEY_TO_DOC (CATEGORY, KEYWORD, DOC_COUNT, DOC_ARRAY) VALUES (?, ?, ?, ?)";
	/**
	 * FOR UPDATE together with a CONCUR_UPDATABLE cursor locks the row and lets it be rewritten or
	 * deleted in place through updateRow and deleteRow, without a separate UPDATE statement.
	 */
	private static final String SQL_SELECT = "SELECT DOC_COUNT, DOC_ARRAY FROM KEY_TO_DOC WHERE CATEGORY = ? AND KEYWORD = ? FOR UPDATE";

	/*
	 *
	 * TAKMI FrameWork Component Implementation.
	 *
	 */

	/**
	 * TAKMI コンポーネントの初期化処理です．
	 */
	public void init(DatabaseConfiguration config, CategoryTree categoryTree) throws InternalMilneException
	{
		// All setup is delegated to the parent writer.
		super.init(config, categoryTree);
	}

	public Class[] requiredIndexers()
	{
		// Lists the indexer classes this component declares as prerequisites.
		return new Class[] { RdbIdToDocIndexWriter.class, RdbKeyIdIndexWriter.class };
	}

	/*
	 *
	 * RDB Indexer Implementation.
	 *
	 */

	/**
	 * ドキュメントをインデックスに追加します．
	 */
	public void insertDocument(Connection con, Document doc) throws InternalMilneException
	{
		PreparedStatement insert_pstmt = null;
		PreparedStatement select_pstmt = null;
		ResultSet rs = null;

		long start_time = System.currentTimeMillis();

		try
		{
			// Both statements are prepared once and reused for every feature of the document.
			insert_pstmt = con.prepareStatement(SQL_INSERT);
			select_pstmt = con.prepareStatement(SQL_SELECT, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			int doc_id = doc.getID();

			// Each element pairs a category id with a keyword id; one KEY_TO_DOC row is touched
			// per element.
			RdbCatKeyFeatureElement[] feature_array = getCatKeyFeature(doc).getElements();

			for (int i = 0; i < feature_array.length; i++)
			{
				int cat_id = feature_array[i].getCat();
				int key_id = feature_array[i].getKey();

				// The loop normally runs once; it repeats only when the insert branch hits a
				// duplicate-key error, so that the row created meanwhile is read and updated
				// instead.
				sql_event_loop:

				while (true)
				{
					byte[] doc_array = null;
					int doc_count, new_doc_array[];

					try
					{
						select_pstmt.setInt(1, cat_id);
						select_pstmt.setInt(2, key_id);
						rs = select_pstmt.executeQuery();

						if (rs.next())
						{
							doc_count = rs.getInt(1);

							DataInputStream din;
							din = new DataInputStream(rs.getBinaryStream(2));
							// The stored ids must be ascending for the binary search below; a blob
							// shorter than doc_count ints makes readInt throw an EOFException,
							// which is handled as an IOException.
							int db_doc_array[] = new int[doc_count];

							for (int j = 0; j < doc_count; j++)
								db_doc_array[j] = din.readInt();

							// A non-negative result means the document is already listed, and the
							// row is left untouched, so inserting the same document again changes
							// nothing.
							int index = Arrays.binarySearch(db_doc_array, doc_id);

							if (index < 0)
							{
								// -(index + 1) is the insertion point. Example: stored [3, 7, 9]
								// and doc_id 5 give index -3, insertion point 2, and the new array
								// [3, 5, 7, 9], which stays ascending.
								new_doc_array = new int[db_doc_array.length + 1];
								System.arraycopy(db_doc_array, 0, new_doc_array, 0, -(index + 1));
								new_doc_array[-(index + 1)] = doc_id;
								System.arraycopy(db_doc_array, -(index + 1), new_doc_array, -(index + 1) + 1, db_doc_array.length - -(index + 1));
								ByteArrayOutputStream baos;
								baos = new ByteArrayOutputStream();
								DataOutputStream dout;
								dout = new DataOutputStream(baos);
								for (int j = 0; j < new_doc_array.length; j++)
								{
									dout.writeInt(new_doc_array[j]);
								}

								doc_array = baos.toByteArray();
								ByteArrayInputStream bais;
								bais = new ByteArrayInputStream(doc_array);

								// Count and blob are updated together so DOC_COUNT keeps matching
								// the number of packed ids.
								rs.updateInt(1, doc_count + 1);
								rs.updateBinaryStream(2, bais, doc_array.length);
								rs.updateRow();
							}
						}
						else
						{
							// No row exists yet, so one is created holding just this id with a
							// count of one.
							try
							{
								ByteArrayOutputStream baos;
								baos = new ByteArrayOutputStream();
								DataOutputStream dout;
								dout = new DataOutputStream(baos);
								dout.writeInt(doc_id);

								doc_array = baos.toByteArray();
								ByteArrayInputStream bais;
								bais = new ByteArrayInputStream(doc_array);

								insert_pstmt.setInt(1, cat_id);
								insert_pstmt.setInt(2, key_id);
								insert_pstmt.setInt(3, 1);
								insert_pstmt.setBinaryStream(4, bais, doc_array.length);
								insert_pstmt.executeUpdate();
							}
							catch (SQLException e1)
							{
								// a concurrent insert created the row; retry with the select
								if (e1.getErrorCode() == -803 && "23505".equals(e1.getSQLState()))
									continue sql_event_loop;
								else
									throw e1;
							}
						}
					}
					finally
					{
						// Closing the result set here releases the cursor before a retry or the
						// next feature; a failure to close is ignored so it cannot replace the
						// original error.
						try
						{
							if (rs != null)
							{
								rs.close();
								rs = null;
							}
						}
						catch (SQLException ignore)
						{
							rs = null;
						}
					}

					// Reached after a successful update, insert or no-op; leaves the retry loop
					// for this feature.
					break;
				}
			}
		}
		catch (IOException e)
		{
			// IOException comes from reading or writing the id streams; like SQL errors it is
			// logged and wrapped.
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		}
		catch (SQLException e)
		{
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		}
		finally
		{
			// Each statement is closed in its own try, so a failure closing one still lets the
			// other close.
			try
			{
				if (insert_pstmt != null)
				{
					insert_pstmt.close();
					insert_pstmt = null;
				}
			}
			catch (SQLException ignore)
			{
				insert_pstmt = null;
			}
			try
			{
				if (select_pstmt != null)
				{
					select_pstmt.close();
					select_pstmt = null;
				}
			}
			catch (SQLException ignore)
			{
				select_pstmt = null;
			}
		}

		long end_time = System.currentTimeMillis();

		// Only reached on success, since every failure path above throws.
		logger.log(Level.FINEST, "Elaps time: " + (end_time - start_time) + " ms.");
	}

	
	/**
	 * ドキュメントをインデックスに追加します．
	 */
	public void insertDocuments(Connection con, Document[] docs) throws InternalMilneException
	{
		// Grouping first means each affected row is read and written once for the whole batch
		// rather than once per document.
		SortedMap tuple_map = getKeyToDocMap(docs);

		insertKeyToDocMap(con, tuple_map);
	}

	/**
	 * ドキュメントをインデックスから削除します．
	 */
	public void deleteDocument(Connection con, Document doc) throws InternalMilneException
	{
		PreparedStatement select_pstmt = null;
		ResultSet rs = null;

		long start_time = System.currentTimeMillis();

		try
		{
			// Deletion never inserts, so only the locking select is prepared and no retry loop is
			// needed.
			select_pstmt = con.prepareStatement(SQL_SELECT, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			int doc_id = doc.getID();

			RdbCatKeyFeatureElement[] feature_array = getCatKeyFeature(doc).getElements();

			for (int i = 0; i < feature_array.length; i++)
			{
				try
				{
					int cat_id = feature_array[i].getCat();
					int key_id = feature_array[i].getKey();

					byte[] doc_array = null;
					int doc_count, new_doc_array[];

					select_pstmt.setInt(1, cat_id);
					select_pstmt.setInt(2, key_id);
					rs = select_pstmt.executeQuery();

					if (rs.next())
					{
						doc_count = rs.getInt(1);
						DataInputStream din;
						din = new DataInputStream(rs.getBinaryStream(2));
						int db_doc_array[] = new int[doc_count];

						for (int j = 0; j < doc_count; j++)
							db_doc_array[j] = din.readInt();

						int index = Arrays.binarySearch(db_doc_array, doc_id);

						// An id not in the list leaves the row unchanged; a missing row is ignored
						// as well.
						if (index >= 0)
						{
							if (doc_count > 1)
							{
								// Example: stored [3, 5, 9] with doc_id 5 found at index 1 copies
								// [3] and then [9], giving [3, 9] and a count of 2.
								new_doc_array = new int[db_doc_array.length - 1];
								System.arraycopy(db_doc_array, 0, new_doc_array, 0, index);
								System.arraycopy(db_doc_array, index + 1, new_doc_array, index, db_doc_array.length - 1 - index);
								ByteArrayOutputStream baos;
								baos = new ByteArrayOutputStream();
								DataOutputStream dout;
								dout = new DataOutputStream(baos);
								for (int j = 0; j < new_doc_array.length; j++)
								{
									dout.writeInt(new_doc_array[j]);
								}

								doc_array = baos.toByteArray();

								ByteArrayInputStream bais;
								bais = new ByteArrayInputStream(doc_array);

								rs.updateInt(1, doc_count - 1);
								rs.updateBinaryStream(2, bais, doc_array.length);
								rs.updateRow();
							}
							else
							{
								// Removing the only id deletes the whole row rather than storing
								// an empty list.
								rs.deleteRow();
							}
						}
					}
				}
				finally
				{
					try
					{
						if (rs != null)
						{
							rs.close();
							rs = null;
						}
					}
					catch (SQLException ignore)
					{
						rs = null;
					}
				}
			}
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		}
		catch (SQLException e)
		{
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		}
		finally
		{
			try
			{
				if (select_pstmt != null)
				{
					select_pstmt.close();
					select_pstmt = null;
				}
			}
			catch (SQLException ignore)
			{
				select_pstmt = null;
			}
		}

		long end_time = System.currentTimeMillis();

		logger.log(Level.FINEST, "Elaps time: " + (end_time - start_time) + " ms.");
	}

	
	/**
	 * ドキュメントをインデックスから削除します．
	 */
	public void deleteDocuments(Connection con, Document[] docs) throws InternalMilneException
	{
		// Same grouping as insertDocuments, so each affected row is visited once for the whole
		// batch.
		SortedMap tuple_map = getKeyToDocMap(docs);

		deleteKeyToDocMap(con, tuple_map);
	}

	/*
	 *
	 * Miscellaneous Functions.
	 *
	 */

	public void close() throws InternalMilneException
	{
	}

	/**
	 * Starts from an empty TreeMap with natural ordering, so the feature elements used as keys
	 * must be mutually comparable.
	 */
	public SortedMap getKeyToDocMap(Document[] docs) throws InternalMilneException
	{
		return getKeyToDocMap(new TreeMap(), docs);
	}

    /**
     * Adds to tuple_map, which may already hold buffers, so several calls can build up one batch.
     * Ids are appended in document order and are neither sorted nor deduplicated; a document
     * listed twice, or a feature repeated within one document, yields repeated ids, which
     * insertKeyToDocMap and deleteKeyToDocMap both tolerate.
     */
    public SortedMap getKeyToDocMap(SortedMap tuple_map, Document[] docs) throws InternalMilneException
	{
		long start_time = System.currentTimeMillis();

		for (int i = 0; i < docs.length; i++)
		{
			int doc_id = docs[i].getID();

			RdbCatKeyFeatureElement[] feature_array = getCatKeyFeature(docs[i]).getElements();

			for (int j = 0; j < feature_array.length; j++)
			{
				// The TreeMap finds equal features from different documents by comparison, so they
				// share one buffer.
				IntBuffer doc_array_buffer = (IntBuffer)tuple_map.get(feature_array[j]);

				if (doc_array_buffer != null)
				{
					doc_array_buffer.append(doc_id);
					tuple_map.put(feature_array[j], doc_array_buffer);
				}
				else
				{
					doc_array_buffer = new IntBuffer();
					doc_array_buffer.append(doc_id);
					tuple_map.put(feature_array[j], doc_array_buffer);
				}
			}
		}

		long end_time = System.currentTimeMillis();

		logger.log(Level.FINEST, "Elaps time: " + (end_time - start_time) + " ms.");

		return tuple_map;
	}

	/**
	 * Expects a map shaped like the output of getKeyToDocMap: RdbCatKeyFeatureElement keys and
	 * IntBuffer values.
	 */
	public void insertKeyToDocMap(Connection con, SortedMap tuple_map) throws InternalMilneException
	{
		PreparedStatement insert_pstmt = null;
		PreparedStatement select_pstmt = null;
		ResultSet rs = null;

		long start_time = System.currentTimeMillis();

		try
		{
			insert_pstmt = con.prepareStatement(SQL_INSERT);
			select_pstmt = con.prepareStatement(SQL_SELECT, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			for (Iterator i = tuple_map.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry entry = (Map.Entry)i.next();
				RdbCatKeyFeatureElement feature = (RdbCatKeyFeatureElement)entry.getKey();
				int cat_id = feature.getCat();
				int key_id = feature.getKey();
				int new_doc_array[] = ((IntBuffer)entry.getValue()).toIntArray();
				// Sorting places duplicates next to each other, so below they are skipped with a
				// single comparison to the previous element.
				Arrays.sort(new_doc_array);

				sql_event_loop:

				while (true)
				{
					byte[] doc_array = null;
					int doc_count, merge_doc_array[];

					try
					{
						select_pstmt.setInt(1, cat_id);
						select_pstmt.setInt(2, key_id);
						rs = select_pstmt.executeQuery();

						if (rs.next())
						{
							doc_count = rs.getInt(1);
							DataInputStream din;
							din = new DataInputStream(rs.getBinaryStream(2));
							int db_doc_array[] = new int[doc_count];

							for (int j = 0; j < doc_count; j++)
								db_doc_array[j] = din.readInt();

							// Sized for the worst case, where every batch id is new; p counts the
							// slots actually used.
							merge_doc_array = new int[db_doc_array.length + new_doc_array.length];
							int p = 0;

							System.arraycopy(db_doc_array, 0, merge_doc_array, 0, db_doc_array.length);
							p += db_doc_array.length;

							for (int j = 0; j < new_doc_array.length; j++)
							{
								// Example: stored [2, 8] and batch [3, 3, 8]: the second 3 is
								// skipped as a duplicate and 8 is already stored, so the merge
								// holds [2, 8, 3] with p = 3, which is sorted below to [2, 3, 8].
								if (j == 0 || new_doc_array[j - 1] != new_doc_array[j])
								{
									int index = Arrays.binarySearch(db_doc_array, new_doc_array[j]);

									if (index < 0)
										merge_doc_array[p++] = new_doc_array[j];
								}
							}

							// Only the first p entries are meaningful; the unused zero tail must
							// stay out of the sort and the blob.
							Arrays.sort(merge_doc_array, 0, p);

							ByteArrayOutputStream baos;
							baos = new ByteArrayOutputStream();
							DataOutputStream dout;
							dout = new DataOutputStream(baos);
							for (int j = 0; j < p; j++)
							{
								dout.writeInt(merge_doc_array[j]);
							}

							doc_array = baos.toByteArray();

							ByteArrayInputStream bais;
							bais = new ByteArrayInputStream(doc_array);

							// p is written even when no id was new; the row is then rewritten with
							// its old content.
							rs.updateInt(1, p);
							rs.updateBinaryStream(2, bais, doc_array.length);
							rs.updateRow();
						}
						else
						{
							// Uses the same duplicate skipping as the merge path, so a new row
							// never holds repeated ids.
							try
							{
								ByteArrayOutputStream baos;
								baos = new ByteArrayOutputStream();
								DataOutputStream dout;
								dout = new DataOutputStream(baos);
								for (int j = 0; j < new_doc_array.length; j++)
								{
									if (j == 0 || new_doc_array[j - 1] != new_doc_array[j])
										dout.writeInt(new_doc_array[j]);
								}

								doc_array = baos.toByteArray();
								ByteArrayInputStream bais;
								bais = new ByteArrayInputStream(doc_array);

								insert_pstmt.setInt(1, cat_id);
								insert_pstmt.setInt(2, key_id);
								// The initial count is the number of distinct ids in the sorted
								// batch array for this feature.
								insert_pstmt.setInt(3, doc_array.length / 4);
								insert_pstmt.setBinaryStream(4, bais, doc_array.length);
								insert_pstmt.executeUpdate();
							}
							catch (SQLException e1)
							{
								// a concurrent insert created the row; retry with the select
								if (e1.getErrorCode() == -803 && "23505".equals(e1.getSQLState()))
									continue sql_event_loop;
								else
									throw e1;
							}
						}
					}
					finally
					{
						try
						{
							if (rs != null)
							{
								rs.close();
								rs = null;
							}
						}
						catch (SQLException ignore)
						{
							rs = null;
						}
					}

					break;
				}
			}
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		}
		catch (SQLException e)
		{
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		}
		finally
		{
			try
			{
				if (insert_pstmt != null)
				{
					insert_pstmt.close();
					insert_pstmt = null;
				}
			}
			catch (SQLException ignore)
			{
				insert_pstmt = null;
			}
			try
			{
				if (select_pstmt != null)
				{
					select_pstmt.close();
					select_pstmt = null;
				}
			}
			catch (SQLException ignore)
			{
				select_pstmt = null;
			}
		}

		long end_time = System.currentTimeMillis();

		logger.log(Level.FINEST, "Elaps time: " + (end_time - start_time) + " ms.");
	}

	/**
	 * Removes every id in each group from its row and deletes rows that end up empty; groups with
	 * no row are skipped.
	 */
	public void deleteKeyToDocMap(Connection con, SortedMap tuple_map) throws InternalMilneException
	{
		PreparedStatement select_pstmt = null;
		ResultSet rs = null;

		long start_time = System.currentTimeMillis();

		try
		{
			select_pstmt = con.prepareStatement(SQL_SELECT, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			for (Iterator i = tuple_map.entrySet().iterator(); i.hasNext();)
			{
				try
				{
					Map.Entry entry = (Map.Entry)i.next();
					RdbCatKeyFeatureElement feature = (RdbCatKeyFeatureElement)entry.getKey();
					int cat_id = feature.getCat();
					int key_id = feature.getKey();
					int remove_doc_array[] = ((IntBuffer)entry.getValue()).toIntArray();
					// Sorted so each stored id can be checked against the removal set with a
					// binary search.
					Arrays.sort(remove_doc_array);

					byte[] doc_array = null;
					int doc_count;

					select_pstmt.setInt(1, cat_id);
					select_pstmt.setInt(2, key_id);
					rs = select_pstmt.executeQuery();

					if (rs.next())
					{
						doc_count = rs.getInt(1);
						DataInputStream din;
						din = new DataInputStream(rs.getBinaryStream(2));
						// At most doc_count slots are filled; p counts the ids kept from the row.
						int remain_doc_array[] = new int[doc_count + remove_doc_array.length];
						int p = 0;

						// Streams the stored ids once and keeps those not in the removal set, so
						// the kept ids stay in their stored ascending order. Example: stored [1,
						// 4, 6] and removal [4, 9] keep [1, 6] with p = 2; an id that is not
						// stored, such as 9, is ignored.
						for (int p2 = 0; p2 < doc_count; p2++)
						{
							int db_doc_id = din.readInt();

							int index = Arrays.binarySearch(remove_doc_array, db_doc_id);

							if (index < 0)
								remain_doc_array[p++] = db_doc_id;
						}

						// p of 0 means every stored id was removed, so the row is deleted instead
						// of being left with an empty list.
						if (p != 0)
						{
							ByteArrayOutputStream baos;
							baos = new ByteArrayOutputStream();
							DataOutputStream dout;
							dout = new DataOutputStream(baos);
							for (int j = 0; j < p; j++)
							{
								dout.writeInt(remain_doc_array[j]);
							}

							doc_array = baos.toByteArray();

							ByteArrayInputStream bais;
							bais = new ByteArrayInputStream(doc_array);

							rs.updateInt(1, p);
							rs.updateBinaryStream(2, bais, doc_array.length);
							rs.updateRow();
						}
						else
						{
							rs.deleteRow();
						}
					}
				}
				finally
				{
					// The cursor is closed after each group, including groups whose row was
					// missing, before the next select runs.
					try
					{
						if (rs != null)
						{
							rs.close();
							rs = null;
						}
					}
					catch (SQLException ignore)
					{
						rs = null;
					}
				}
			}
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		}
		catch (SQLException e)
		{
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		}
		finally
		{
			try
			{
				if (select_pstmt != null)
				{
					select_pstmt.close();
					select_pstmt = null;
				}
			}
			catch (SQLException ignore)
			{
				select_pstmt = null;
			}
		}

		long end_time = System.currentTimeMillis();

		// Like the other operations, timing is logged only when every group was processed without
		// error.
		logger.log(Level.FINEST, "Elaps time: " + (end_time - start_time) + " ms.");
	}
}
