/*
 * Runs the lifecycle of one database described by a DatabaseConfiguration. loadConfiguration moves
 * status from STATUS_NOT_INITIALIZED to STATUS_STOP. start builds the category tree, index reader,
 * search engine and mining engine through the configured IndexerFactory and registers the
 * configured function implementations, reaching STATUS_ACTIVE. stop closes the engines and returns
 * to STATUS_STOP, while close does the same but returns to STATUS_NOT_INITIALIZED, so the next
 * start rereads the configuration. Lifecycle methods are synchronized on the instance, and
 * application configurations sit in a separate map keyed by class.
 */
package com.ibm.takmi.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.ApplicationConfiguration;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.mining.MiningEngine;
import com.ibm.takmi.mining.MiningFunction;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.SearchFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * データベースの基本構成を保持するクラスです。
 * <p>
 * 設定に従ってSearchFunction, MiningFunctionのインスタンスを生成し、
 * SearchEngineとMiningEngineに登録します。
 *
 */
public class Database {

    /** デバッグ用出力ストリーム */
    private static final Logger logger = Logger.getLogger(Database.class
            .getName());

    private DatabaseConfiguration dbConfig = null;

    /**
     * Maps the concrete class of each ApplicationConfiguration to that object; see putAppConfig.
     */
    private HashMap appConfigMap = null;

    private CategoryTree categoryTree = null;

    /**
     * The components are null until the first start; stop and close set only the category tree
     * back to null.
     */
    private IndexReader indexReader = null;

    private SearchEngine searchEngine = null;

    private MiningEngine miningEngine = null;

    /**
     * Databaseの状態
     */
    private int status;

    /**
     * Lifecycle states held in status; getStatus exposes the raw int.
     */
    public static final int STATUS_NOT_INITIALIZED = 0;
    public static final int STATUS_STOP = 1;
    public static final int STATUS_ACTIVE = 2;

    /**
     * Only records the configuration; nothing is read from disk until loadConfiguration or start.
     */
    public Database(DatabaseConfiguration dbConfig) throws InternalMilneException {
        this.dbConfig = dbConfig;
        this.appConfigMap = new HashMap();
        this.status = STATUS_NOT_INITIALIZED;
    }

    public synchronized void loadConfiguration() throws InternalMilneException {

        // Closing first tears down any running engines, so reloading an active database leaves it
        // stopped. On a never-loaded database, close returns at once.
        close();
        // Reads the database's own configuration from its directory into this same dbConfig
        // object, which start then reads factories and function maps from.
        DatabaseConfigurationReader reader = new DatabaseConfigurationReader(
                dbConfig.getDirectory());
        reader.read(dbConfig);
        status = STATUS_STOP;
    }

    public synchronized void start() throws InternalMilneException {

        // Calling start on an active database does nothing. From STATUS_STOP, the stored
        // configuration is reused without being reread.
        if (status == STATUS_ACTIVE) {
            return;
        }
        if (status == STATUS_NOT_INITIALIZED) {
            loadConfiguration();
        }
        // The Indexer factory must be an IndexerFactory, or the cast throws ClassCastException.
        // Each component is built from the ones before it: the reader needs the tree, and the
        // engine needs both.
        IndexerFactory factory = (IndexerFactory) dbConfig.getFactory("Indexer");
        categoryTree = factory.newCategoryTree(dbConfig);
        indexReader = factory.newIndexReader(dbConfig, categoryTree);
        searchEngine = factory.newSearchEngine(dbConfig, categoryTree,
                indexReader);
        // Stored before any function's init runs, using the count reported by this search engine.
        dbConfig.setDocCount(searchEngine.getTotalUnitNum());
        // Keys are function interfaces and values are implementation classes; each implementation
        // is created through its no-argument constructor via Class.newInstance.
        HashMap map = dbConfig.getSearchFunctionImplMap();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Class cls = (Class) it.next();
            Class implCls = (Class) map.get(cls);
            try {
                // If the engine already holds a function for this interface, the new one is logged
                // and skipped, so the earlier registration stays.
                if (searchEngine.containsSearchFunction(cls)) {
                    logger
                            .log(
                                    Level.SEVERE,
                                    "IUSS0042E "
                                            + "Configuration error: multiple implementations are specified for a single interface. interface="
                                            + cls.getName());
                    continue;
                } else {
                    SearchFunction searchFunction = (SearchFunction) 
                        implCls.newInstance();
                    searchFunction.init(dbConfig, categoryTree, indexReader);
                    searchEngine.addSearchFunction(cls, searchFunction);
                    logger.log(Level.INFO, "IUSS0043I "
                        + "Search function added. abst_class=" 
                        + cls.getName()
                        + " impl=" + implCls.getName());
                }
            } catch (Exception e) {
                String msg = "Configuration error: failed to add search function. "
                + "interface=" + cls.getName()
                + " impl=" + implCls.getName();
                logger.log(Level.SEVERE, "IUSS0044E " + msg, e);
                throw new InternalMilneException(msg, e);
            }
        }
        // Built only after all search functions are registered, and it receives the search engine.
        miningEngine = factory.newMiningEngine(dbConfig, categoryTree,
                indexReader, searchEngine);
        map = dbConfig.getMiningFunctionImplMap();
        it = map.keySet().iterator();
        while (it.hasNext()) {
            Class cls = (Class) it.next();
            Class implCls = (Class) map.get(cls);
            try {
                // Same rule as for search functions: an interface the engine already holds is
                // logged and skipped.
                if (miningEngine.containsMiningFunction(cls)) {
                    logger.log(Level.SEVERE, "IUSS0045E "
                        + "Configuration error: multiple implementations "
                        + "are specified for a single interface. "
                        + "interface="
                        + cls.getName());
                    continue;
                } else {
                    MiningFunction miningFunction = 
                        (MiningFunction) implCls.newInstance();
                    miningFunction.init(dbConfig, categoryTree, searchEngine,
                        indexReader);
                    miningEngine.addMiningFunction(cls, miningFunction);
                    logger.log(Level.INFO, "IUSS0046I "
                        + "Mining function added. "
                        + "interface=" + cls.getName()
                        + " impl=" + implCls.getName());
                }
            } catch (Exception e) {
                String msg = "Configuration error: failed to add "
                + "mining function. "
                + "interface=" + cls.getName()
                + " impl=" + implCls.getName();
                logger.log(Level.SEVERE, "IUSS0047E " + msg, e);
                throw new InternalMilneException(msg, e);
            }
        }
        // Reached only if every function was added; otherwise an exception has already left the
        // method.
        status = STATUS_ACTIVE;
        logger.log(Level.INFO, "IUSS0048I "
            + "Database started. database_name=" + dbConfig.getName());

    }

    public synchronized void stop() throws InternalMilneException {
        // Only an active database is stopped; in any other state this returns without touching
        // anything.
        if (status != STATUS_ACTIVE) {
            return;
        }
        categoryTree = null;
        // Each component close is attempted even if an earlier one failed. When several fail, only
        // the last exception is kept, and it is thrown after status becomes STATUS_STOP.
        InternalMilneException e = null;
        if (searchEngine != null) {
            try {
                searchEngine.close();
                logger.log(Level.INFO, "IUSS0049I "
                    + "The search engine closed.");
            } catch (InternalMilneException me) {
                e = me;
            }
        }
        if (miningEngine != null) {
            try {
                miningEngine.close();
                logger.log(Level.INFO, "IUSS0050I "
                    + "The mining engine closed.");
            } catch (InternalMilneException me) {
                e = me;
            }
        }
        if (indexReader != null) {
            try {
                indexReader.close();
                logger.log(Level.INFO, "IUSS0051I "
                    + "The index reader engine closed.");
            } catch (InternalMilneException me) {
                e = me;
            }
        }
        status = STATUS_STOP;
        if (e != null) {
            throw e;
        }
    }

    public synchronized void close() throws InternalMilneException {
        // A database in STATUS_STOP still goes through this path, where the null checks skip
        // engines that were never built.
        if (status == STATUS_NOT_INITIALIZED) {
            return;
        }
        categoryTree = null;
        InternalMilneException e = null;
        if (searchEngine != null) {
            try {
                searchEngine.close();
                logger.log(Level.INFO, "IUSS0052I "
                    + "The search engine closed.");
            } catch (InternalMilneException me) {
                // Unlike stop, each failure here is logged with its cause before being kept.
                logger.log(Level.SEVERE, "IUSS0053E "
                    + "Failed to close the search engine.", me);
                e = me;
            }
        }
        if (miningEngine != null) {
            try {
                miningEngine.close();
                logger.log(Level.INFO, "IUSS0054I "
                    + "The mining engine closed.");
            } catch (InternalMilneException me) {
                logger.log(Level.SEVERE, "IUSS0055E "
                    + "Failed to close the mining engine.", me);
                e = me;
            }
        }
        if (indexReader != null) {
            try {
                indexReader.close();
                logger.log(Level.INFO, "IUSS0056I "
                    + "The index reader closed.");
            } catch (InternalMilneException me) {
                logger.log(Level.SEVERE, "IUSS0057E "
                    + "Failed to close the index reader.", me);
                e = me;
            }
        }
        // Set before rethrowing, so even a failed close makes the next start reload the
        // configuration.
        status = STATUS_NOT_INITIALIZED;
        if (e != null) {
            logger.log(Level.SEVERE, "IUSS0058E " 
                + "Failed to close the database.", e);
            throw e;
        } else {
            logger.log(Level.INFO, "IUSS0059I " 
                + "Database is closed. name=" 
                + dbConfig.getName());
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * True only when a configuration of exactly this class was put; a superclass or interface of
     * it does not match.
     */
    public boolean isLoaded(Class configClass) {
        return appConfigMap.containsKey(configClass);
    }

    /**
     * Returns the application configuration registered for the given class.
     * @param configClass class of the application configuration
     * @return application configuration, or null if not registered
     */
    public ApplicationConfiguration getAppConfig(Class configClass) {
        return (ApplicationConfiguration) appConfigMap.get(configClass);
    }

    /**
     * Adds an application configuration entry to this database.
     * @param appConfig application configuration to be added
     */
    public void putAppConfig(ApplicationConfiguration appConfig) {
        // Keyed by runtime class, so a second configuration of the same class replaces the first.
        appConfigMap.put(appConfig.getClass(), appConfig);
        logger.log(Level.INFO, "IUSS0060I "
            + "Application configuration entry is added: "
            + "config_class=" + appConfig.getClass().getName());
    }

    public DatabaseConfiguration getDbConfig() {
        return dbConfig;
    }

    /**
     * Null until start has run.
     */
    public IndexReader getIndexReader() {
        return indexReader;
    }

    public MiningEngine getMiningEngine() {
        return miningEngine;
    }

    public SearchEngine getSearchEngine() {
        return searchEngine;
    }

    public CategoryTree getCategoryTree() {
        return categoryTree;
    }
}
