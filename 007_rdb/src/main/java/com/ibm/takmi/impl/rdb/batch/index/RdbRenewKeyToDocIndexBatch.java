/*
 * Rebuilds the KEY_TO_DOC table from the rows of DOC_TO_KEY as a command-line batch. The first
 * argument is a database configuration file, and later options override the connection settings of
 * the RdbIndexerFactoryImpl it yields. The run creates a helper index on DOC_TO_KEY. It then walks
 * each distinct category/keyword pair, gathers that pair's document IDs, sorts them, packs them
 * into a binary array and inserts or overwrites one KEY_TO_DOC row per pair, committing in
 * batches. It finally drops the helper index and exits the JVM with SUCCESS or FAIL.
 */
package com.ibm.takmi.impl.rdb.batch.index;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.ApplicationFactory;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.rdb.idx.config.RdbIndexerFactoryImpl;
import com.ibm.takmi.util.IntBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DOC_TO_KEYテーブルの情報からKEY_TO_DOCテーブルを再生成するバッチクラスです
 */
public class RdbRenewKeyToDocIndexBatch {

	private static final String RESOURCE_BUNDLE_NAME = 
		"com.ibm.takmi.impl.rdb.resource.Messages";

	private static final Logger logger = Logger.getLogger(
		RdbRenewKeyToDocIndexBatch.class.getName(), RESOURCE_BUNDLE_NAME);
	
	/**
	 * The index covers the WHERE columns and the selected DOCUMENT column of the per-key lookup,
	 * and it exists only while the batch runs, being dropped by SQL_DROP_INDEX afterwards.
	 */
	private static final String SQL_CREATE_INDEX = 
		"CREATE INDEX IDX_DOC_TO_KEY_2 ON DOC_TO_KEY (CATEGORY, KEYWORD, DOCUMENT) ALLOW REVERSE SCANS COLLECT STATISTICS";

	private static final String SQL_DROP_INDEX = 
		"DROP INDEX IDX_DOC_TO_KEY_2";

	/**
	 * GROUP BY yields each category/keyword pair once, so each pair produces at most one
	 * KEY_TO_DOC write per run.
	 */
	private static final String SQL_SELECT_CATEGORY_KEYWORD_FROM_DOC_TO_KEY = 
		"SELECT CATEGORY, KEYWORD FROM DOC_TO_KEY GROUP BY (CATEGORY, KEYWORD) FOR READ ONLY";
	
	private static final String SQL_SELECT_DOCUMENT_FROM_DOC_TO_KEY = 
		"SELECT DOCUMENT FROM DOC_TO_KEY WHERE CATEGORY = ? AND KEYWORD = ? FOR READ ONLY";
	
	private static final String SQL_INSERT_INTO_KEY_TO_DOC = 
		"INSERT INTO KEY_TO_DOC (CATEGORY, KEYWORD, DOC_COUNT, DOC_ARRAY) VALUES (?, ?, ?, ?)";

	/**
	 * Run as an updatable cursor to overwrite a row that already exists when the insert hits a
	 * duplicate key.
	 */
	private static final String SQL_SELECT_FROM_KEY_TO_DOC = 
		"SELECT DOC_COUNT, DOC_ARRAY FROM KEY_TO_DOC WHERE CATEGORY = ? AND KEYWORD = ? FOR UPDATE";

	/**
	 * Applied unless the second command-line argument gives a positive number instead.
	 */
	private static final int DEFAULT_RECORD_COUNT_PER_TRANSACTION = 1000;
	
	private static final String DATABASE_NAME_PARAM = 
		"-databaseName";
		
	private static final String DRIVER_TYPE_PARAM =
		"-driverType";
		
	private static final String SERVER_NAME_PARAM =
		"-serverName";
		
	private static final String PORT_NUMBER_PARAM =
		"-portNumber";
		
	private static final String USER_PARAM =
		"-user";
		
	private static final String PASSWORD_PARAM =
		"-password";
		
	private static final String SCHEMA_PARAM =
		"-schema";

	private static final String AUTO_COMMIT_PARAM =
		"-autoCommit";

	/**
	 * Passed to System.exit as the process exit status.
	 */
	public static final int SUCCESS = 0;
	public static final int FAIL = 1;
	
	/**
	 * メインメソッドです
	 */
	public static void main(String[] args) {

		File databaseConfigurationFile = null;

		int recordCountPerTransaction = DEFAULT_RECORD_COUNT_PER_TRANSACTION;
		String databaseName = null;
		String driverType = null;
		String serverName = null;
		String portNumber = null;
		String user = null;
		String password = null;
		String schema = null;
		boolean autoCommit = false;

		// System.exit does not return, so parsing below only runs with at least the configuration
		// file path present.
		if (args.length < 1) {
			printUsage();
			System.exit(FAIL);
		}
		// 第一引数はデータベース設定ファイルパス
		databaseConfigurationFile = new File(args[0]);
		// 第一引数を除いた引数解析
		try {
			// Value-taking options advance i to consume their value; an option given as the last
			// argument makes args[i] throw ArrayIndexOutOfBoundsException, which is reported as a
			// usage error.
			for (int i = 1; i < args.length; i++) {
				if (DATABASE_NAME_PARAM.equals(args[i])) {
					i++;
					databaseName = args[i];
				} else if (DRIVER_TYPE_PARAM.equals(args[i])) {
					i++;
					driverType = args[i];
					// The parsed result is discarded; the call only rejects a non-numeric value
					// early through NumberFormatException, and the string is parsed again when
					// applied to the factory.
					Integer.parseInt(driverType);
				} else if (SERVER_NAME_PARAM.equals(args[i])) {
					i++;
					serverName = args[i];
				} else if (PORT_NUMBER_PARAM.equals(args[i])) {
					i++;
					portNumber = args[i];
					Integer.parseInt(portNumber);
				} else if (USER_PARAM.equals(args[i])) {
					i++;
					user = args[i];
				} else if (PASSWORD_PARAM.equals(args[i])) {
					i++;
					password = args[i];
				} else if (SCHEMA_PARAM.equals(args[i])) {
					i++;
					schema = args[i];
				} else if (AUTO_COMMIT_PARAM.equals(args[i])) {
					autoCommit = true;
				} else if (i == 1) {
					// 第二引数が数値
					recordCountPerTransaction = Integer.parseInt(args[i]);
					// A bare number is accepted only directly after the file path, for example
					// "conf.xml 500 -user x"; zero, a negative value or a bare token in any later
					// position prints usage and exits.
					if (recordCountPerTransaction <= 0) {
						printUsage();
						System.exit(FAIL);
					}
				} else {
					// 指定のないオプション
					printUsage();
					System.exit(FAIL);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// A missing option value and a non-numeric number are handled alike, by printing usage
			// and exiting with FAIL.
			printUsage();
			System.exit(FAIL);
		} catch (NumberFormatException e) {
			printUsage();
			System.exit(FAIL);
		}
		Connection con = null;
		try {
			DatabaseConfiguration config = new DatabaseConfiguration(
				databaseConfigurationFile, "");
			config.initFactory();
			// The connection settings come from the factory registered under "Indexer", which must
			// be the RDB implementation for the settings and connection calls below.
			ApplicationFactory factory = config.getFactory("Indexer");
			RdbIndexerFactoryImpl rdbIndexerFactory = null;
			try {
				rdbIndexerFactory = (RdbIndexerFactoryImpl)factory;
			} catch (ClassCastException e) {
				String[] args2 = {
					factory.getClass().getName(),
					new File(config.getFilePath()).getAbsolutePath()
				};
				// The message names the actual factory class and the absolute path of the
				// configuration file so the wrong setting can be located.
				String msg = MessageFormat.format(logger.getResourceBundle()
					.getString("INVALID_INDEXER_FACTORY"), (Object[])args2);
				throw new InternalMilneException(msg, e);
			}
			// Each setter runs only when its option was given, so the configured value is kept
			// otherwise.
			if (databaseName != null) {
				rdbIndexerFactory.setDatabaseName(databaseName);
			}
			if (driverType != null) {
				rdbIndexerFactory.setDriverType(Integer.parseInt(driverType));
			}
			if (serverName != null) {
				rdbIndexerFactory.setServerName(serverName);
			}
			if (portNumber != null) {
				rdbIndexerFactory.setPortNumber(Integer.parseInt(portNumber));
			}
			if (user != null) {
				rdbIndexerFactory.setUser(user);
			}
			if (password != null) {
				rdbIndexerFactory.setPassword(password);
			}
			if (schema != null) {
				rdbIndexerFactory.setSchema(schema);
			}
			con = rdbIndexerFactory.getConnection();
			// With autoCommit false, every explicit commit below defines a batch boundary; with it
			// true, those commits are skipped.
			con.setAutoCommit(autoCommit);
			String msg = logger.getResourceBundle().getString("RDB_RENEW_KEY_TO_DOC_INDEX_START");
			System.out.println(msg);
			logger.log(Level.INFO, msg);
			long start = System.currentTimeMillis();
			
			PreparedStatement psCreateIndex = null;
			PreparedStatement psDropIndex = null;
			PreparedStatement psSelectKeys = null;
			PreparedStatement psSelectDocs = null;
			PreparedStatement psInsert = null;
			PreparedStatement psUpdate = null;
			ResultSet rsKeys = null;
			ResultSet rsDocs = null;
			ResultSet rsUpdate = null;
						
			try {
				psCreateIndex = con.prepareStatement(SQL_CREATE_INDEX);
				psDropIndex = con.prepareStatement(SQL_DROP_INDEX);
				psSelectKeys = con.prepareStatement(SQL_SELECT_CATEGORY_KEYWORD_FROM_DOC_TO_KEY);
				psSelectDocs = con.prepareStatement(SQL_SELECT_DOCUMENT_FROM_DOC_TO_KEY);
				psInsert = con.prepareStatement(SQL_INSERT_INTO_KEY_TO_DOC);
				// TYPE_FORWARD_ONLY with CONCUR_UPDATABLE lets the fetched row be changed in place
				// through updateInt, updateBinaryStream and updateRow.
				psUpdate = con.prepareStatement(SQL_SELECT_FROM_KEY_TO_DOC, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				
				// インデックス作成
				msg = logger.getResourceBundle().getString("RDB_CREATE_INDEX_DOC_TO_KEY_2_START");
				System.out.println(msg);
				logger.log(Level.INFO, msg);
				long tempStart = System.currentTimeMillis();
				try {
					psCreateIndex.executeUpdate();
				} catch (SQLException e) {
					// SQLCODE -601 with SQLSTATE 42710 (index name already exists) is swallowed, so a
					// rerun after a failed drop can proceed; any other failure aborts the batch.
					if ((-601 != e.getErrorCode()) || (!"42710".equals(e.getSQLState()))) {
						throw e;
					}
				}
				// The index creation is committed before the long key loop starts.
				if (!autoCommit) {
					con.commit();
				}
				long tempEnd = System.currentTimeMillis();
				logger.log(Level.FINEST, "Create index IDX_DOC_TO_KEY_2 elaps time: " + (tempEnd - tempStart) + " ms.");
				msg = logger.getResourceBundle().getString("RDB_CREATE_INDEX_DOC_TO_KEY_2_END");
				System.out.println(msg);
				logger.log(Level.INFO, msg);

				// createIndex完了
				try {
					rsKeys = psSelectKeys.executeQuery();
					int recordCounter = 0;
					while (rsKeys.next()) {
						int category = rsKeys.getInt(1);
						int keyword = rsKeys.getInt(2);
						psSelectDocs.setInt(1, category);
						psSelectDocs.setInt(2, keyword);
						try {
							// A fresh buffer per key keeps document IDs of different pairs apart.
							IntBuffer buffer = new IntBuffer();
							rsDocs = psSelectDocs.executeQuery();
							while (rsDocs.next()) {
								buffer.append(rsDocs.getInt(1));
							}
							int[] docs = buffer.toIntArray();
							// A pair that returns no documents writes nothing and does not advance
							// the commit counter.
							if (docs.length != 0) {
								// 文書 ID ソート
								Arrays.sort(docs);
								// KEY_TO_DOC 作成
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(baos);
								for (int i = 0; i < docs.length; i++) {
									// DataOutputStream writes each ID as four big-endian bytes, so
									// sorted IDs {3, 7} give an 8-byte array stored with DOC_COUNT
									// 2.
									dos.writeInt(docs[i]);
								}
								byte[] array = baos.toByteArray();
								try {
									// The stream is built over the byte array, so its length
									// argument always matches the data.
									ByteArrayInputStream is = new ByteArrayInputStream(array);
									psInsert.setInt(1, category);
									psInsert.setInt(2, keyword);
									psInsert.setInt(3, docs.length);
									psInsert.setBinaryStream(4, is, array.length);
									psInsert.executeUpdate();
								} catch (SQLException e) {
									// Only SQLCODE -803 with SQLSTATE 23505, a duplicate key,
									// switches to overwriting the existing row; any other insert
									// error ends the batch.
									if ((-803 != e.getErrorCode()) || (!"23505".equals(e.getSQLState()))) {
										throw e;
									} else {
										psUpdate.setInt(1, category);
										psUpdate.setInt(2, keyword);
										rsUpdate = psUpdate.executeQuery();
										if (rsUpdate.next()) {
											// A new stream over the same bytes supplies the
											// update, independent of the one handed to the failed
											// insert.
											ByteArrayInputStream is = new ByteArrayInputStream(array);
											rsUpdate.updateInt(1, docs.length);
											rsUpdate.updateBinaryStream(2, is, array.length);
											rsUpdate.updateRow();
										} else {
											// 更新対象の行がない場合は次のキーへ
											continue;
										}
									}
								} finally {
									// Runs on every path, including the continue above, so the
									// update cursor never stays open into the next key; close
									// failures are ignored.
									try {
										if (rsUpdate != null) {
											rsUpdate.close();
											rsUpdate = null;
										}
									} catch (SQLException e) {
										rsUpdate = null;
									}
								}
								// コミット回数分かカウントアップ
								if (recordCounter == recordCountPerTransaction) {
									// コミット回数分です
									if (!autoCommit) {
										// The counter is checked before it is incremented, so with
										// the default of 1000 the first commit happens while
										// handling the 1001st written pair, after which counting
										// restarts from 0.
										con.commit();
									}
									// One dot is printed per committed batch as progress output.
									System.out.print(".");
									recordCounter = 0;
								} else {
									recordCounter++;
								}
							}
						} finally {
							try {
								if (rsDocs != null) {
									rsDocs.close();
									rsDocs = null;
								}
							} catch (SQLException e) {
								rsDocs = null;
							}
						}
						
					}
					// コミット
					if (recordCounter != 0) {
						// Commits the last partial batch; a counter of 0 means the previous commit
						// already covered every write.
						if (!autoCommit) {
							con.commit();
						}
						System.out.print(".");
					}
					System.out.println();
				} finally {
					try {
						if (rsKeys != null) {
							rsKeys.close();
							rsKeys = null;
						}
					} catch (SQLException e) {
						rsKeys = null;
					}
				}
				// インデックス削除
				msg = logger.getResourceBundle().getString("RDB_DROP_INDEX_DOC_TO_KEY_2_START");
				System.out.println(msg);
				logger.log(Level.INFO, msg);
				tempStart = System.currentTimeMillis();
				// Unlike creation, a failure here is not tolerated and reaches the outer handler,
				// which exits with FAIL.
				psDropIndex.executeUpdate();
				if (!autoCommit) {
					con.commit();
				}
				tempEnd = System.currentTimeMillis();
				logger.log(Level.FINEST, "Drop index IDX_DOC_TO_KEY_2 elaps time: " + (tempEnd - tempStart) + " ms.");
				msg = logger.getResourceBundle().getString("RDB_DROP_INDEX_DOC_TO_KEY_2_END");
				System.out.println(msg);
				logger.log(Level.INFO, msg);
			} finally {
				// Each statement is closed in its own try so one close failure does not stop the
				// others from closing.
				try {
					if (psCreateIndex != null) {
						psCreateIndex.close();
						psCreateIndex = null;
					}
				} catch (SQLException e) {
					psCreateIndex = null;
				}
				try {
					if (psDropIndex != null) {
						psDropIndex.close();
						psDropIndex = null;
					}
				} catch (SQLException e) {
					psDropIndex = null;
				}
				try {
					if (psSelectKeys != null) {
						psSelectKeys.close();
						psSelectKeys = null;
					}
				} catch (SQLException e) {
					psSelectKeys = null;
				}
				try {
					if (psSelectDocs != null) {
						psSelectDocs.close();
						psSelectDocs = null;
					}
				} catch (SQLException e) {
					psSelectDocs = null;
				}
				try {
					if (psInsert != null) {
						psInsert.close();
						psInsert = null;
					}
				} catch (SQLException e) {
					psInsert = null;
				}
				try {
					if (psUpdate != null) {
						psUpdate.close();
						psUpdate = null;
					}
				} catch (SQLException e) {
					psUpdate = null;
				}
			}
			
			long end = System.currentTimeMillis();
			logger.log(Level.FINE,
				"Elaps time: " + (end - start) + " ms.");
			msg = logger.getResourceBundle().getString("RDB_RENEW_KEY_TO_DOC_INDEX_END");
			System.out.println(msg);
			logger.log(Level.INFO, msg);

		} catch (Throwable e) {
			// The full stack trace is logged, with an empty message text when the throwable has
			// none.
			logger.log(Level.SEVERE,
				(e.getMessage() != null) ? e.getMessage() : "", e);
			System.exit(FAIL);
		} finally {
			try {
				// On the success path this releases the connection; rollback only discards work
				// left uncommitted, and close errors are swallowed.
				if ((con != null) && (!con.isClosed())) {
					con.rollback();
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		System.exit(SUCCESS);
	}

	/**
	 * Prints the usage text from the resource bundle; callers decide whether to exit afterwards.
	 */
	private static void printUsage() {
		String msg = logger.getResourceBundle().getString("TAKMI_RDB_RENEW_KEY_TO_DOC_INDEX_USAGE");
		System.out.println(msg);
		return;
	}
}
