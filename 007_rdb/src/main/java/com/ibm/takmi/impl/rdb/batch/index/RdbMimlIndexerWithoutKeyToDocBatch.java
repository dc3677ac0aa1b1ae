/*
 * Reads documents from an input file and writes them as index rows into a relational database.
 * main validates the config path, the input path and the options, builds five index writers that
 * share one category tree from the "Indexer" factory, and opens a single connection. Documents are
 * handled in batches: id-to-doc, key-id and doc-to-key rows are inserted per batch, while
 * category-to-doc and number-to-doc entries build up in sorted maps that are inserted only once
 * the whole input has been read. Unless auto-commit is requested, each batch and each final map
 * insert is committed separately, and the process ends through System.exit with SUCCESS or FAIL.
 */
package com.ibm.takmi.impl.rdb.batch.index;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.ApplicationFactory;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.DocumentIterator;
import com.ibm.takmi.impl.rdb.idx.cattodoc.RdbCatToDocIndexWriter;
import com.ibm.takmi.impl.rdb.idx.config.RdbIndexerFactoryImpl;
import com.ibm.takmi.impl.rdb.idx.doctokey.RdbDocToKeyIndexWriter;
import com.ibm.takmi.impl.rdb.idx.idtodoc.RdbIdToDocIndexWriter;
import com.ibm.takmi.impl.rdb.idx.keyid.RdbKeyIdIndexWriter;
import com.ibm.takmi.impl.rdb.idx.numtodoc.RdbNumToDocIndexWriter;
import com.ibm.takmi.impl.std.document.DocumentIteratorImpl;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * このクラスは入力ファイルのドキュメントを元に RDB 上にインデックスを作成するツールです。
 */
public class RdbMimlIndexerWithoutKeyToDocBatch {

    private static final String RESOURCE_BUNDLE_NAME =
        "com.ibm.takmi.impl.rdb.resource.Messages";

	/**
	 * Logger named after this class and tied to the Messages bundle; the usage text, the start and
	 * end messages and the factory error are all looked up from this bundle, so it must define
	 * those keys. The Class object is resolved through class$ and cached in mimlIndexerClass.
	 */
	private static final Logger logger = Logger.getLogger(
        (RdbMimlIndexerWithoutKeyToDocBatch.mimlIndexerClass == null ?
        (RdbMimlIndexerWithoutKeyToDocBatch.mimlIndexerClass = class$("com.ibm.takmi.impl.rdb.batch.index.RdbMimlIndexerWithoutKeyToDocBatch")) : RdbMimlIndexerWithoutKeyToDocBatch.mimlIndexerClass).getName(), RESOURCE_BUNDLE_NAME);

    /**
     * Batch size used unless a positive integer is given as the third argument.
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
     * Process exit codes passed to System.exit.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;

    /**
     * 使用方法を出力します。
     */
    private static void printUsage(){
        // This is the bundle passed to Logger.getLogger; a missing key throws
        // MissingResourceException.
        ResourceBundle bundle = logger.getResourceBundle();
        String usage = bundle.getString("TAKMI_RDB_INDEX_WITHOUT_KEY_TO_DOC_USAGE");

        System.out.println(usage);
    }

	/**
	 * このプログラムのエントリポイントです。
	 * @param args 設定ファイル名、入力ファイル名、およびオプション
	 */
	public static void main(String[] args) {

        // At least the config file and the input file are required; otherwise usage is printed and
        // the exit code is 1.
        if (args.length < 2){
            printUsage();
            System.exit(FAIL);
        }

        File configFile = new File(args[0]);
        File inputFile = new File(args[1]);

        // 一つのトランザクション中で処理するドキュメント数
        int docCount = DEFAULT_DOC_COUNT_PER_TRANSACTION;

        String databaseName = null, driverType = null, serverName = null, portNumber = null, user = null, password = null, schema = null;
        boolean autoCommit = false;

        // オプションを解析
        try {
            // Each value-taking option consumes the next argument with ++i; if that argument is
            // missing, args[++i] throws ArrayIndexOutOfBoundsException, which is caught below. For
            // example, "conf in -user" reaches args[3] when only three arguments exist, prints
            // usage and exits.
            for (int i = 2; i < args.length; i++){
                if (DATABASE_NAME_PARAM.equals(args[i])){
                    databaseName = args[++i];
                } else if (DRIVER_TYPE_PARAM.equals(args[i])){
                    driverType = args[++i];
                    // Parsed only to reject non-numbers early; the value stays a string and is
                    // parsed again when it is applied to the factory.
                    Integer.parseInt(driverType);
                } else if (SERVER_NAME_PARAM.equals(args[i])){
                    serverName = args[++i];
                } else if (PORT_NUMBER_PARAM.equals(args[i])){
                    portNumber = args[++i];
                    Integer.parseInt(portNumber);
                } else if (USER_PARAM.equals(args[i])){
                    user = args[++i];
                } else if (PASSWORD_PARAM.equals(args[i])){
                    password = args[++i];
                } else if (SCHEMA_PARAM.equals(args[i])){
                    schema = args[++i];
                } else if (AUTO_COMMIT_PARAM.equals(args[i])){
                    // A flag with no value; it makes every commit below a no-op and leaves commits
                    // to the connection.
                    autoCommit = true;
                } else if (i == 2){
                    docCount = Integer.parseInt(args[i]);
                    if (docCount <= 0){
                        printUsage();
                        System.exit(FAIL);
                    }
                } else {
                    printUsage();
                    System.exit(FAIL);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e){
            printUsage();
            System.exit(FAIL);
        } catch (NumberFormatException e){
            printUsage();
            System.exit(FAIL);
        }

        RdbIdToDocIndexWriter idToDocWriter = null;
        RdbKeyIdIndexWriter keyIdWriter = null;
        RdbDocToKeyIndexWriter docToKeyWriter = null;
        RdbCatToDocIndexWriter catToDocWriter = null;
        RdbNumToDocIndexWriter numToDocWriter = null;
        Connection conn = null;
        
		try
		{
            DatabaseConfiguration config = new DatabaseConfiguration(configFile, "");
            config.initFactory();

            ApplicationFactory factory = config.getFactory("Indexer");
            RdbIndexerFactoryImpl indexerFactory = null;
            try {
                // If the cast fails, the message names the factory class and the absolute config
                // path. The InternalMilneException then reaches the outer catch and ends the run
                // with FAIL.
                indexerFactory = (RdbIndexerFactoryImpl)factory;
            } catch (ClassCastException e){
                Object[] args1 = new Object[]{ factory.getClass().getName(), new File(config.getFilePath()).getAbsolutePath() };
                String errorMessage = MessageFormat.format(logger.getResourceBundle().getString("INVALID_INDEXER_FACTORY"), args1);
                throw new InternalMilneException(errorMessage, e);
            }

            // One tree is built and passed to all five writers, so they categorize documents the
            // same way.
            CategoryTree tree = indexerFactory.newCategoryTree(config);

            idToDocWriter = new RdbIdToDocIndexWriter();
            idToDocWriter.init(config, tree);
            keyIdWriter = new RdbKeyIdIndexWriter();
            keyIdWriter.init(config, tree);
            docToKeyWriter = new RdbDocToKeyIndexWriter();
            docToKeyWriter.init(config, tree);
            catToDocWriter = new RdbCatToDocIndexWriter();
            catToDocWriter.init(config, tree);
            numToDocWriter = new RdbNumToDocIndexWriter();
            numToDocWriter.init(config, tree);

            // Overrides are applied after the writers are initialised but before getConnection, so
            // they only shape the connection; options that are absent keep the configured values.
            if (databaseName != null) indexerFactory.setDatabaseName(databaseName);
            if (driverType != null) indexerFactory.setDriverType(Integer.parseInt(driverType));
            if (serverName != null) indexerFactory.setServerName(serverName);
            if (portNumber != null) indexerFactory.setPortNumber(Integer.parseInt(portNumber));
            if (user != null) indexerFactory.setUser(user);
            if (password != null) indexerFactory.setPassword(password);
            if (schema != null) indexerFactory.setSchema(schema);

            conn = indexerFactory.getConnection();
            conn.setAutoCommit(autoCommit);
	
            // The input is always decoded as UTF-8.
            DocumentIterator it = new DocumentIteratorImpl(inputFile, "UTF-8");
			
			String message = logger.getResourceBundle().getString("RDB_INDEX_WITHOUT_KEY_TO_DOC_START");
			System.out.println(message);
			logger.log(Level.INFO,message);
			
			long startTime = System.currentTimeMillis();
			
			// docs holds the current batch only; the two maps carry over across batches and grow
			// with the whole input.
			List docs = new ArrayList();
            SortedMap catToDocMap = new TreeMap();
            SortedMap numToDocMap = new TreeMap();

			while (it.hasNext())
			{
                docs.add(it.nextDocument());

                // A full batch is flushed. With docCount 1000 and 2500 documents, the loop flushes
                // twice, the remaining 500 are flushed after the loop, and three dots are printed.
                // Each writer gets its own array from toArray.
                if (docs.size() == docCount){

                    idToDocWriter.insertDocuments(conn, (Document[])docs.toArray(new Document[]{}));
                    keyIdWriter.insertDocuments(conn, (Document[])docs.toArray(new Document[]{}));
                    docToKeyWriter.insertDocuments(conn, (Document[])docs.toArray(new Document[]{}));
                    // The returned map replaces the old reference, so the next batch and the final
                    // insert use whatever the writer hands back.
                    catToDocMap = catToDocWriter.getCatToDocMap(catToDocMap, (Document[])docs.toArray(new Document[]{}));
                    numToDocMap = numToDocWriter.getNumToDocMap(numToDocMap, (Document[])docs.toArray(new Document[]{}));
                    if (!autoCommit) conn.commit();

                    System.out.print(".");

                    docs.clear();
                }

			}

            // Flushes the last, partial batch; an empty input skips this and prints no dots.
            if (!docs.isEmpty()){

                idToDocWriter.insertDocuments(conn, (Document[])docs.toArray(new Document[]{}));
                keyIdWriter.insertDocuments(conn, (Document[])docs.toArray(new Document[]{}));
                docToKeyWriter.insertDocuments(conn, (Document[])docs.toArray(new Document[]{}));
                catToDocMap = catToDocWriter.getCatToDocMap(catToDocMap, (Document[])docs.toArray(new Document[]{}));
                numToDocMap = numToDocWriter.getNumToDocMap(numToDocMap, (Document[])docs.toArray(new Document[]{}));
                if (!autoCommit) conn.commit();

                System.out.print(".");

            }

            System.out.println();

            // The accumulated maps are written once, each followed by its own commit. If this step
            // fails, the earlier per-batch rows are already committed.
            catToDocWriter.insertCatToDocMap(conn, catToDocMap);
            if (!autoCommit) conn.commit();
            numToDocWriter.insertNumToDocMap(conn, numToDocMap);
            if (!autoCommit) conn.commit();

			long endTime = System.currentTimeMillis();
			logger.log(Level.FINE, "Elaps time: " + (endTime - startTime) + " ms.");
			
			message = logger.getResourceBundle().getString("RDB_INDEX_WITHOUT_KEY_TO_DOC_END");
			System.out.println(message);
			logger.log(Level.INFO,message);
		}
		catch (Throwable t)
		{
			// Any error, including a failed cast or an SQL failure, is logged with its message, or
			// an empty string when it has none, and exits with FAIL.
			logger.log(Level.SEVERE, (t.getMessage() != null ? t.getMessage() : ""), t);
            System.exit(FAIL);
		}
        finally
        {
            // When auto-commit is off, work that was not committed is rolled back before closing.
            // Each resource is released in its own try, so a failure in one does not skip the
            // rest.
            try { if (conn != null && !conn.isClosed()){ if (!autoCommit) conn.rollback(); conn.close(); } } catch (SQLException ignored){}
            try { if (idToDocWriter != null) idToDocWriter.close(); } catch (InternalMilneException ignored){}
            try { if (keyIdWriter != null) keyIdWriter.close(); } catch (InternalMilneException ignored){}
            try { if (docToKeyWriter != null) docToKeyWriter.close(); } catch (InternalMilneException ignored){}
            try { if (catToDocWriter != null) catToDocWriter.close(); } catch (InternalMilneException ignored){}
            try { if (numToDocWriter != null) numToDocWriter.close(); } catch (InternalMilneException ignored){}
        }

        // Reached only after a full run, once the finally block has released everything.
        System.exit(SUCCESS);
	}

    /*
     * ロガーの初期化で使うクラスを名前から読み込みます。
     */
    static Class class$( String name ){

        try
        {
            // Loads the class by name; a ClassNotFoundException is rethrown as
            // NoClassDefFoundError with the original exception as its cause.
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }


    /**
     * Set the first time the logger initializer runs, then reused instead of looking the class up
     * again.
     */
    static Class mimlIndexerClass;
}
