/*
 * Deletes documents from a database-backed index as a command-line batch job and exits with
 * SUCCESS or FAIL. main reads a configuration file, a selector flag and the path of a list file,
 * then optional connection overrides, a batch size and an auto-commit switch. It gets the
 * "Indexer" factory from the configuration, builds an RdbIndexer, applies the overrides and opens
 * one connection. It then reads the list file line by line, looks up the matching documents and
 * deletes them either one at a time or in batches. After each delete or batch it commits, unless
 * auto-commit was requested.
 */
package com.ibm.takmi.impl.rdb.batch.index;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.ApplicationFactory;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.rdb.idx.RdbIndexer;
import com.ibm.takmi.impl.rdb.idx.config.RdbIndexerFactoryImpl;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RdbRemoveIndexBatch {
	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages"; //$NON-NLS-1$
	private static final Logger logger = Logger.getLogger(RdbRemoveIndexBatch.class.getName(), RESOURCE_BUNDLE_NAME);
	/**
	 * Batch size used when no bare number follows the list path, so without one, deletions are
	 * grouped 1000 documents per deleteDocuments call and commit.
	 */
	private static final int DEFAULT_DOC_COUNT_PER_TRANSACTION = 1000;

	private static final String ID_PARAM = "-id"; //$NON-NLS-1$
	private static final String DOC_ID_PARAM = "-doc_id"; //$NON-NLS-1$
	private static final String DATABASE_NAME_PARAM = "-databaseName"; //$NON-NLS-1$
	private static final String DRIVER_TYPE_PARAM = "-driverType"; //$NON-NLS-1$
	private static final String SERVER_NAME_PARAM = "-serverName"; //$NON-NLS-1$
	private static final String PORT_NUMBER_PARAM = "-portNumber"; //$NON-NLS-1$
	private static final String USER_PARAM = "-user"; //$NON-NLS-1$
	private static final String PASSWORD_PARAM = "-password"; //$NON-NLS-1$
	private static final String SCHEMA_PARAM = "-schema"; //$NON-NLS-1$
	private static final String AUTO_COMMIT_PARAM = "-autoCommit"; //$NON-NLS-1$

	/**
	 * Process exit codes passed to System.exit.
	 */
	public static final int SUCCESS = 0;
	public static final int FAIL = 1;

	private static void printUsage() {
		String usage = logger.getResourceBundle().getString("TAKMI_RDB_REMOVE_INDEX_USAGE");
		System.out.println(usage);
	}

	/**
	 * Builds an ordinal from the physical line number by adding a suffix: 1, 2 and 3 get "st",
	 * "nd" and "rd", and every other number gets "th", e.g. 4 gives "4th". Used for lines that are
	 * skipped while the run continues.
	 */
	private static void printWarning(int lineNumber, File docFile, String line) {
		Object[] arguments = new Object[3];
		if (lineNumber == 1)
			arguments[0] = new StringBuffer().append(lineNumber).append("st").toString();
		else if (lineNumber == 2)
			arguments[0] = new StringBuffer().append(lineNumber).append("nd").toString();
		else if (lineNumber == 3)
			arguments[0] = new StringBuffer().append(lineNumber).append("rd").toString();
		else
			arguments[0] = new StringBuffer().append(lineNumber).append("th").toString();
		arguments[1] = docFile.getAbsolutePath();
		arguments[2] = line;
		// Message arguments in order: ordinal line number, absolute path of the list file, raw
		// line text.
		String message = MessageFormat.format(logger.getResourceBundle().getString("RDB_REMOVE_INDEX_WARNING"), arguments);
		logger.log(Level.WARNING, message);
	}

	/**
	 * Same formatting as printWarning but logged at SEVERE. Called just before an unexpected
	 * exception is rethrown and ends the run.
	 */
	private static void printError(int lineNumber, File docFile, String line) {
		Object[] arguments = new Object[3];
		if (lineNumber == 1)
			arguments[0] = new StringBuffer().append(lineNumber).append("st").toString();
		else if (lineNumber == 2)
			arguments[0] = new StringBuffer().append(lineNumber).append("nd").toString();
		else if (lineNumber == 3)
			arguments[0] = new StringBuffer().append(lineNumber).append("rd").toString();
		else
			arguments[0] = new StringBuffer().append(lineNumber).append("th").toString();
		arguments[1] = docFile.getAbsolutePath();
		arguments[2] = line;
		String message = MessageFormat.format(logger.getResourceBundle().getString("RDB_REMOVE_INDEX_ERROR"), arguments);
		logger.log(Level.SEVERE, message);
	}

	public static void main(String[] args) {
		// Expected layout is args[0] the configuration path, args[1] the selector flag, args[2]
		// the list file path; anything shorter prints usage and exits.
		if (args.length < 3) {
			printUsage();
			System.exit(FAIL);
		}

		File configFile = new File(args[0]);
		File idFile = null;
		File docIdFile = null;
		// Exactly one of idFile and docIdFile is non-null after this check, and later code picks
		// the parsing mode by testing idFile.
		if (ID_PARAM.equals(args[1])) {
			idFile = new File(args[2]);
		} else if (DOC_ID_PARAM.equals(args[1])) {
			docIdFile = new File(args[2]);
		} else {
			printUsage();
			System.exit(FAIL);
		}

		int docCountPerTransaction = DEFAULT_DOC_COUNT_PER_TRANSACTION;
		String databaseName = null;
		String driverType = null;
		String serverName = null;
		String portNumber = null;
		String user = null;
		String password = null;
		String schema = null;
		boolean autoCommit = false;

		try {
			// Options start at index 3. Options that take a value advance i to read it, so a
			// trailing option with no value raises ArrayIndexOutOfBoundsException, which is caught
			// below and shown as usage.
			int i = 3;
			for (i = 3; i < args.length; i++) {
				if (DATABASE_NAME_PARAM.equals(args[i])) {
					i++;
					databaseName = args[i];
				} else if (DRIVER_TYPE_PARAM.equals(args[i])) {
					i++;
					driverType = args[i];
				} else if (SERVER_NAME_PARAM.equals(args[i])) {
					i++;
					serverName = args[i];
				} else if (PORT_NUMBER_PARAM.equals(args[i])) {
					i++;
					portNumber = args[i];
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
				} else if (i == 3) {
					 docCountPerTransaction = Integer.parseInt(args[i]);
					 if (docCountPerTransaction <= 0) {
						 printUsage();
						 System.exit(FAIL);
					 }
				} else {
					printUsage();
					System.exit(FAIL);
				}
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			printUsage();
			System.exit(FAIL);
		} catch (NumberFormatException e) {
			printUsage();
			System.exit(FAIL);
		}

		RdbIndexer indexer = null;
		Connection connection = null;
		try {
			DatabaseConfiguration databaseConfiguration = new DatabaseConfiguration(configFile, "");
			databaseConfiguration.initFactory();
			ApplicationFactory factory = null;
			factory = databaseConfiguration.getFactory("Indexer"); //$NON-NLS-1$
			RdbIndexerFactoryImpl factoryImpl = null;
			// If the configured factory is not RdbIndexerFactoryImpl, the cast fails. The factory
			// class name and the configuration path are then wrapped in an InternalMilneException,
			// which reaches the outer catch and ends the run with FAIL.
			try {
				factoryImpl = (RdbIndexerFactoryImpl) factory;
			} catch (ClassCastException e) {
				File confFile = new File(databaseConfiguration.getFilePath());
				Object[] arguments = new Object[2];
				arguments[0] = factory.getClass().getName();
				arguments[1] = confFile.getAbsolutePath();
				String message = MessageFormat.format(logger.getResourceBundle().getString("INVALID_INDEXER_FACTORY"), arguments);
				throw new InternalMilneException(message, e);
			}

			CategoryTree categoryTree = factoryImpl.newCategoryTree(databaseConfiguration);
			indexer = new RdbIndexer(databaseConfiguration, categoryTree);

			// Overrides are set on the factory before getConnection below, so the connection is
			// opened with them.
			if (databaseName != null) {
				factoryImpl.setDatabaseName(databaseName);
			}
			if (driverType != null) {
				// driverType and portNumber are only parsed here, so a non-numeric value fails
				// inside the main try and is logged as an error rather than shown as usage.
				factoryImpl.setDriverType(Integer.parseInt(driverType));
			}
			if (serverName != null) {
				factoryImpl.setServerName(serverName);
			}
			if (portNumber != null) {
				factoryImpl.setPortNumber(Integer.parseInt(portNumber));
			}
			if (user != null) {
				factoryImpl.setUser(user);
			}
			if (password != null) {
				factoryImpl.setPassword(password);
			}
			if (schema != null) {
				factoryImpl.setSchema(schema);
			}
			connection = factoryImpl.getConnection();
			// autoCommit is false unless -autoCommit was given. In that case, the explicit commits
			// below are what make each deletion permanent.
			connection.setAutoCommit(autoCommit);

			// Exactly one of the two files is set, so lnr is non-null from here on.
			LineNumberReader lnr = null;
			if (idFile != null) {
				lnr = new LineNumberReader(new FileReader(idFile));
			} else if (docIdFile != null) {
				lnr = new LineNumberReader(new FileReader(docIdFile));
			}
			String message = null;
			message = logger.getResourceBundle().getString("RDB_REMOVE_INDEX_START");
			System.out.println(message);
			logger.log(Level.INFO, message);

			String line = null;

			// Elapsed time covers only the read-and-delete loop and is logged at FINE.
			long startTime = System.currentTimeMillis();
			// A batch size of 1 deletes each document separately through deleteDocument and
			// commits after each one. Other sizes use the buffered branch below.
			if (docCountPerTransaction == 1) {
				while ((line = lnr.readLine()) != null) {
					// Blank lines are skipped, but LineNumberReader still counts them, so reported
					// line numbers match the file.
					if (line.length() == 0) {
						continue;
					}

					try {
						if (idFile != null) {
							try {
								// Splitting on "-" gives one part for a single id ("42") and two
								// parts for an inclusive range ("10-20"). "-5" gives an empty
								// first part and "5". Lines with more parts, such as "1-2-3", or
								// with non-numeric parts are logged as warnings and skipped.
								String[] index = line.split("-");
								if (index.length == 1) {
									if (index[0].length() != 0) {
										Document labDocument = indexer.getDocument(connection, Integer.parseInt(index[0]));
										// An id with no stored document is skipped silently. A dot
										// is printed for each document deleted.
										if (labDocument != null) {
											indexer.deleteDocument(connection, labDocument);
											if (!autoCommit) {
												connection.commit();
											}
											System.out.print(".");
										}
									} else {
										printWarning(lnr.getLineNumber(), idFile, line);
									}
								} else if (index.length == 2) {
									if (index[0].length() != 0 && index[1].length() != 0) {
										int startDocId = Integer.parseInt(index[0]);
										int endDocId = Integer.parseInt(index[1]);
										// The range is inclusive at both ends and each id is
										// looked up separately. "20-10" looks up nothing, because
										// start exceeds end.
										for (int j = startDocId; j <= endDocId; j++) {
											Document labDocument = indexer.getDocument(connection, j);
											if (labDocument != null) {
												indexer.deleteDocument(connection, labDocument);
												if (!autoCommit) {
													connection.commit();
												}
												System.out.print(".");
											}
										}
									} else if (index[0].length() != 0 && index[1].length() == 0) {
										Document labDocument = indexer.getDocument(connection, Integer.parseInt(index[0]));
										if (labDocument != null) {
											indexer.deleteDocument(connection, labDocument);
											if (!autoCommit) {
												connection.commit();
											}
											System.out.print(".");
										}
									} else if (index[0].length() == 0 && index[1].length() != 0) {
										// A line such as "-5" ends up here and deletes id 5.
										Document labDocument = indexer.getDocument(connection, Integer.parseInt(index[1]));
										if (labDocument != null) {
											indexer.deleteDocument(connection, labDocument);
											if (!autoCommit) {
												connection.commit();
											}
											System.out.print(".");
										}
									} else {
										printWarning(lnr.getLineNumber(), idFile, line);
									}
								} else {
									printWarning(lnr.getLineNumber(), idFile, line);
								}
							} catch (NumberFormatException e) {
								printWarning(lnr.getLineNumber(), idFile, line);
							}
						} else {
							// In doc_id mode the whole line is passed to getDocuments and may
							// match several documents. A null result means nothing matched.
							Document[] labDocuments = indexer.getDocuments(connection, line);
							if (labDocuments != null) {
								for (int i = 0; i < labDocuments.length; i++) {
									Document labDocument = labDocuments[i];
									indexer.deleteDocument(connection, labDocument);
									if (!autoCommit) {
										connection.commit();
									}
									System.out.print(".");
								}
							}
						}
					} catch (Exception e) {
						// Any other failure, such as an SQL error, is logged with the file and
						// line and then rethrown, which ends the run. Deletions already committed
						// stay committed.
						if (idFile != null) {
							printError(lnr.getLineNumber(), idFile, line);
						} else if (docIdFile != null) {
							printError(lnr.getLineNumber(), docIdFile, line);
						}
						throw e;
					}
				}
				System.out.println();

			} else {
				// Found documents accumulate here and are flushed whenever the buffer reaches
				// docCountPerTransaction. With a size of 1000 and 2500 matches, flushes happen at
				// 1000 and 2000, and the last 500 are flushed after the loop. A dot is printed per
				// flushed batch, not per document.
				ArrayList labDocuments = new ArrayList();
				while ((line = lnr.readLine()) != null) {

					if (line.length() == 0) {
						continue;
					}

					try {
						if (idFile != null) {
							try {
								String[] index = line.split("-");
								if (index.length == 1) {
									if (index[0].length() != 0) {
										Document labDocument = indexer.getDocument(connection, Integer.parseInt(index[0]));
										if (labDocument != null) {
											labDocuments.add(labDocument);
											if (labDocuments.size() == docCountPerTransaction) {
												// The buffer is cleared only after the batch is
												// deleted and committed, so a failure leaves those
												// documents uncommitted.
												indexer.deleteDocuments(connection, (Document[]) labDocuments.toArray(new Document[0]));
												if (!autoCommit) {
													connection.commit();
												}
												System.out.print(".");
												labDocuments.clear();
											}
										}
									} else {
										printWarning(lnr.getLineNumber(), idFile, line);
									}		
								} else if (index.length == 2) {
									if (index[0].length() != 0 && index[1].length() != 0) {
										int startDocId = Integer.parseInt(index[0]);
										int endDocId = Integer.parseInt(index[1]);
										for (int j = startDocId; j <= endDocId; j++) {
											Document labDocument = indexer.getDocument(connection, j);
											if (labDocument != null) {
												labDocuments.add(labDocument);
												if (labDocuments.size() == docCountPerTransaction) {
													indexer.deleteDocuments(connection, (Document[]) labDocuments.toArray(new Document[0]));
													if (!autoCommit) {
														connection.commit();
													}
													System.out.print(".");
													labDocuments.clear();
												}
											}
										}
									} else if (index[0].length() != 0 && index[1].length() == 0) {
										Document labDocument = indexer.getDocument(connection, Integer.parseInt(index[0]));
										if (labDocument != null) {
											labDocuments.add(labDocument);
											if (labDocuments.size() == docCountPerTransaction) {
												indexer.deleteDocuments(connection, (Document[]) labDocuments.toArray(new Document[0]));
												if (!autoCommit) {
													connection.commit();
												}
												System.out.print(".");
												labDocuments.clear();
											}
										}
									} else if (index[0].length() == 0 && index[1].length() != 0) {
										Document labDocument = indexer.getDocument(connection, Integer.parseInt(index[1]));
										if (labDocument != null) {
											labDocuments.add(labDocument);
											if (labDocuments.size() == docCountPerTransaction) {
												indexer.deleteDocuments(connection, (Document[]) labDocuments.toArray(new Document[0]));
												if (!autoCommit) {
													connection.commit();
												}
												System.out.print(".");
												labDocuments.clear();
											}
										}
									} else {
										printWarning(lnr.getLineNumber(), idFile, line);
									}
								} else {
									printWarning(lnr.getLineNumber(), idFile, line);
								}
							} catch (NumberFormatException e) {
								printWarning(lnr.getLineNumber(), idFile, line);
							}
						} else {
							Document[] docs = indexer.getDocuments(connection, line);
							if (docs != null) {
								for (int i = 0; i < docs.length; i++) {
									Document labDocument = docs[i];

									labDocuments.add(labDocument);
									if (labDocuments.size() == docCountPerTransaction) {
										indexer.deleteDocuments(connection, (Document[]) labDocuments.toArray(new Document[0]));
										if (!autoCommit) {
											connection.commit();
										}
										System.out.print(".");
										labDocuments.clear();
									}
								}
							}
						}
					} catch (Exception e) {
						if (idFile != null) {
							printError(lnr.getLineNumber(), idFile, line);
						} else if (docIdFile != null) {
							printError(lnr.getLineNumber(), docIdFile, line);
						}
						throw e;
					}
				}
				// Flushes the remainder that never reached a full batch. If the buffer is empty,
				// nothing is deleted and no dot is printed.
				if (labDocuments.isEmpty() == false) {
					indexer.deleteDocuments(connection, (Document[]) labDocuments.toArray(new Document[0]));
					if (!autoCommit) {
						connection.commit();
					}
					System.out.print(".");
				}
				System.out.println();
			}
			long endTime = System.currentTimeMillis();
			logger.log(Level.FINE, new StringBuffer().append("Elaps time: ").append(endTime - startTime).append(" ms.").toString());

			// The reader is closed here only when the loop finishes without an exception.
			lnr.close();

			message = logger.getResourceBundle().getString("RDB_REMOVE_INDEX_END");
			System.out.println(message);
			logger.log(Level.INFO, message);

		} catch (Throwable e) {
			// Every failure from setup or deletion ends here, is logged at SEVERE with its stack
			// trace and exits with FAIL. An empty string stands in when the exception has no
			// message.
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			System.exit(FAIL);
		} finally {
			// Rolls back whatever is still uncommitted before closing. Once a commit has happened
			// this has no effect on that work. SQLException during cleanup is ignored so the
			// indexer still gets closed.
			try {
				if (connection != null && !connection.isClosed()) {
					if (!autoCommit) {
						connection.rollback();
					}
					connection.close();
				}
			} catch (SQLException e1) {
				// ignored while cleaning up
			}
			try {
				if (indexer != null) {
					indexer.close();
				}
			} catch (InternalMilneException e1) {
				// ignored while cleaning up
			}
		}
		// Reached only after the cleanup above, when the whole list file was processed.
		System.exit(SUCCESS);
	}
}
