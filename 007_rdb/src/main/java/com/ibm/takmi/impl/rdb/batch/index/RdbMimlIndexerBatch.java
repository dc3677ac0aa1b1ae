/*
 * Command-line batch that loads MIML-formatted documents from a file and inserts them into a
 * relational database through an indexer. The first two arguments are the configuration file and
 * the document file; the remaining ones are flags that override connection settings, plus an
 * optional batch size. The configuration supplies an indexer factory that builds the category tree
 * and opens the JDBC connection. Documents then flow from the iterator into the indexer one at a
 * time or in arrays, with a commit after each group. The process exits with SUCCESS or FAIL.
 */
package com.ibm.takmi.impl.rdb.batch.index;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.ApplicationFactory;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.DocumentIterator;
import com.ibm.takmi.impl.rdb.idx.RdbIndexer;
import com.ibm.takmi.impl.rdb.idx.config.RdbIndexerFactoryImpl;
import com.ibm.takmi.impl.std.document.DocumentIteratorImpl;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A batch program of indexing MIML formatted documents.
 * 
 */
public class RdbMimlIndexerBatch {

	private static final String RESOURCE_BUNDLE_NAME =
			"com.ibm.takmi.impl.rdb.resource.Messages";

	/**
	 * Bound to the message bundle, so the usage text and progress messages below are read through
	 * getResourceBundle() and must exist as keys there.
	 */
	static final private Logger logger = Logger.getLogger(RdbMimlIndexerBatch.class.getName(),
			RESOURCE_BUNDLE_NAME);

	/**
	 * Default document register count per transaction.
	 */
	private static final int DEFAULT_DOC_COUNT_PER_TRANSACTION = 1000;

	private static final String DATABASE_NAME_PARAM = "-databaseName";

	private static final String DRIVER_TYPE_PARAM = "-driverType";

	private static final String SERVER_NAME_PARAM = "-serverName";

	private static final String PORT_NUMBER_PARAM = "-portNumber";

	private static final String USER_PARAM = "-user";

	private static final String PASSWORD_PARAM = "-password";

	private static final String SCHEMA_PARAM = "-schema";

	private static final String AUTO_COMMIT_PARAM = "-autoCommit";

	/**
	 * Success
	 */
	public static final int SUCCESS = 0;

	/**
	 * Failure
	 */
	public static final int FAIL = 1;

	/**
	 * Displays usage message.
	 */
	static private void printUsage() {
		String usage = logger.getResourceBundle().getString("TAKMI_RDB_INDEX_USAGE");
		System.out.println(usage);
	}

	/**
	 * Main method.
	 * 
	 * @param args arguments to this program
	 */
	public static void main(String[] args) {
		// With fewer than two arguments the process exits before either path is read.
		if (args.length < 2) {
			printUsage();
			System.exit(FAIL);
		}
		File cfgFile = new File(args[0]);
		File docFile = new File(args[1]);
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
			// Options start after the two paths. A flag that takes a value advances i to consume
			// it, so a trailing flag with no value throws ArrayIndexOutOfBoundsException and is
			// caught below: "cfg docs -user" reads args[3] and prints usage.
			for (int i = 2; i < args.length; i++) {
				if (DATABASE_NAME_PARAM.equals(args[i])) {
					i += 1;
					databaseName = args[i];
				}
				else if (DRIVER_TYPE_PARAM.equals(args[i])) {
					i += 1;
					driverType = args[i];
					// verify that the value is a number
					Integer.parseInt(driverType);
				}
				else if (SERVER_NAME_PARAM.equals(args[i])) {
					i += 1;
					serverName = args[i];
				}
				else if (PORT_NUMBER_PARAM.equals(args[i])) {
					i += 1;
					portNumber = args[i];
					// verify that the value is a number
					Integer.parseInt(portNumber);
				}
				else if (USER_PARAM.equals(args[i])) {
					i += 1;
					user = args[i];
				}
				else if (PASSWORD_PARAM.equals(args[i])) {
					i += 1;
					password = args[i];
				}
				else if (SCHEMA_PARAM.equals(args[i])) {
					i += 1;
					schema = args[i];
				}
				else if (AUTO_COMMIT_PARAM.equals(args[i])) {
					// A switch only: it consumes no following value.
					autoCommit = true;
				}
				else if (i == 2) {
					docCountPerTransaction = Integer.parseInt(args[i]);
					// Zero and negative sizes are rejected because the batch-full test below could
					// never match them.
					if (docCountPerTransaction <= 0) {
						printUsage();
						System.exit(FAIL);
					}
				}
				else {
					printUsage();
					System.exit(FAIL);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {
			printUsage();
			System.exit(FAIL);
		}
		catch (NumberFormatException e) {
			printUsage();
			System.exit(FAIL);
		}

		// creates configuration
		RdbIndexer mi = null;
		Connection connection = null;
		try {
			DatabaseConfiguration configuration = new DatabaseConfiguration(cfgFile, "");
			configuration.initFactory();
			ApplicationFactory applicationFactory = configuration.getFactory("Indexer");
			RdbIndexerFactoryImpl indexerFactory = null;
			try {
				// A factory of the wrong type is rethrown with its class name and the absolute
				// configuration path.
				indexerFactory = (RdbIndexerFactoryImpl)applicationFactory;
			}
			catch (ClassCastException e) {
				Object[] arguments = { applicationFactory.getClass().getName(),
						new File(configuration.getFilePath()).getAbsolutePath() };
				String msg = MessageFormat.format(logger.getResourceBundle().getString(
						"INVALID_INDEXER_FACTORY"), arguments);
				throw new InternalMilneException(msg, e);
			}
			CategoryTree ct = indexerFactory.newCategoryTree(configuration);
			// The indexer is built before the overrides because those setters only change the
			// factory's connection settings, and getConnection reads them afterwards.
			mi = new RdbIndexer(configuration, ct);
			if (databaseName != null) {
				indexerFactory.setDatabaseName(databaseName);
			}
			if (driverType != null) {
				// The value was already checked as numeric during parsing, so this parse cannot
				// fail.
				indexerFactory.setDriverType(Integer.parseInt(driverType));
			}
			if (serverName != null) {
				indexerFactory.setServerName(serverName);
			}
			if (portNumber != null) {
				indexerFactory.setPortNumber(Integer.parseInt(portNumber));
			}
			if (user != null) {
				indexerFactory.setUser(user);
			}
			if (password != null) {
				indexerFactory.setPassword(password);
			}
			if (schema != null) {
				indexerFactory.setSchema(schema);
			}
			connection = indexerFactory.getConnection();
			// Auto-commit is off unless -autoCommit was given, so each group is committed
			// explicitly.
			connection.setAutoCommit(autoCommit);

			DocumentIterator di = new DocumentIteratorImpl(docFile, "UTF-8");
			String msg = logger.getResourceBundle().getString("RDB_INDEX_START");
			System.out.println(msg);
			logger.log(Level.INFO, msg);
			long startTimeMillis = System.currentTimeMillis();
			// With a batch size of 1, each document is inserted and committed on its own, and one
			// dot is printed for each commit.
			if (docCountPerTransaction == 1) {
				while (di.hasNext()) {
					Document doc = di.nextDocument();
					mi.insertDocument(connection, doc);
					if (!autoCommit) {
						connection.commit();
					}
					System.out.print(".");
				}
				System.out.println();
			}
			else {
				ArrayList documents = new ArrayList();
				while (di.hasNext()) {
					Document doc = di.nextDocument();
					documents.add(doc);
					// A batch is flushed exactly when it reaches the size. With 2500 documents and
					// a size of 1000, this makes two flushes here and leaves 500 for the remainder
					// block.
					if (documents.size() == docCountPerTransaction) {
						Document[] docs = (Document[])documents.toArray(new Document[0]);
						mi.insertDocuments(connection, docs);
						if (!autoCommit) {
							connection.commit();
						}
						System.out.print(".");
						documents.clear();
					}
				}
				if (!documents.isEmpty()) {
					Document[] docs = (Document[])documents.toArray(new Document[0]);
					mi.insertDocuments(connection, docs);
					if (!autoCommit) {
						connection.commit();
					}
					System.out.print(".");
				}
				System.out.println();
			}
			long endTimeMillis = System.currentTimeMillis();
			logger.log(Level.FINE, "Elaps time: " + (endTimeMillis - startTimeMillis) + " ms.");
			msg = logger.getResourceBundle().getString("RDB_INDEX_END");
			System.out.println(msg);
			logger.log(Level.INFO, msg);
		}
		catch (Throwable e) {
			// Any error is logged with its stack trace, using an empty message when it has none,
			// and the exit code is FAIL.
			logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			System.exit(FAIL);
		}
		finally {
			if (connection != null) {
				try {
					if (!connection.isClosed()) {
						if (!autoCommit) {
							// Discards work not yet committed. On normal completion every group
							// has already been committed, so nothing is lost.
							connection.rollback();
						}
						connection.close();
					}
					connection = null;
				}
				catch (SQLException e) {
					// Cleanup failures are ignored so the indexer is still closed.
					connection = null;
				}
			}
			if (mi != null) {
				try {
					mi.close();
				}
				catch (InternalMilneException e) {
				}
			}
		}
		// Reached only after cleanup on the normal path.
		System.exit(SUCCESS);
	}
}
