/*
 * Holds the process-wide array of Database objects built from the global configuration.
 * getInstance creates the single instance lazily, and its constructor immediately reads the global
 * configuration through resetAllDatabases. That creates one Database per configured entry, in list
 * order, without starting any of them. Lookups by name scan that array.
 */
package com.ibm.takmi.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.GlobalConfiguration;
import com.ibm.takmi.config.GlobalConfigurationReader;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DatabaseManager simply manages database list.
 *
 */
public class DatabaseManager {

    /** デバッグ用出力ストリーム */
    private static final Logger logger = Logger.getLogger(DatabaseManager.class
            .getName());

    /**
     * Set only by getInstance; if construction throws, it stays null and the next call tries
     * again.
     */
    private static DatabaseManager databaseManager = null;

    /** グローバルなアプリケーション設定情報 */
    private GlobalConfiguration glConfig = null;

    private Database[] databases = null;

    private DatabaseManager() throws InternalMilneException {
        resetAllDatabases();
    }

    /**
     * Returns the database with the specified name.
     * @param name database name
     * @return database, or null if name is null
     * @throws InternalMilneException when no database has the name
     */
    public Database getDatabaseByName(String name) throws InternalMilneException {
        // A null name returns null instead of throwing. For a name listed twice, the first in list
        // order wins.
        if (name == null)
            return null;
        for (int i = 0; i < databases.length; i++) {
            if (name.equals(databases[i].getDbConfig().getName())) {
                return databases[i];
            }
        }
        String msg = "Database not found. name=" + name;
        logger.log(Level.SEVERE, "IUSS0061E " + msg);
        throw new InternalMilneException(msg);
    }

    /**
     * Returns the singleton instance, creating it on first call.
     * @return the DatabaseManager instance
     * @throws InternalMilneException
     */
    public static synchronized DatabaseManager getInstance()
            throws InternalMilneException {
        if (databaseManager == null) {
            databaseManager = new DatabaseManager();
        }
        return databaseManager;
    }

    /**
     * Initializes databases (closes the current ones and rereads the global configuration).
     * @throws InternalMilneException
     */
    public synchronized void resetAllDatabases() throws InternalMilneException {

        // Every current database is closed before the configuration is reread. An exception from
        // any close propagates, so later databases are not closed and the old array stays in
        // place.
        if (databases != null) {
            for (int i = 0; i < databases.length; i++) {
                databases[i].close();
            }
        }

        // A fresh GlobalConfiguration replaces the old one, so entries removed from the file
        // disappear from the array.
        GlobalConfigurationReader reader = new GlobalConfigurationReader();
        glConfig = new GlobalConfiguration();
        reader.read(glConfig);

        ArrayList list = glConfig.getDbConfigList();
        databases = new Database[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // New Database objects start in STATUS_NOT_INITIALIZED, and callers must start each
            // one.
            databases[i] = new Database((DatabaseConfiguration) list.get(i));
        }
    }

    public synchronized void close() throws InternalMilneException {
        // Every database's close is attempted even when some fail; only the last failure is
        // rethrown.
        InternalMilneException ime = null;
        if (databases != null) {
            for (int i = 0; i < databases.length; i++) {
                try {
                    databases[i].close();
                } catch (InternalMilneException e) {
                    String msg = "Failed to close the database. name=" 
                        + databases[i].getDbConfig().getName();
                    logger.log(Level.SEVERE, "IUSS0062E " + msg, e);
                    ime = e;
                }
            }
        }
        if (ime != null) {
            throw ime;
        }
    }

    /**
     * Returns the internal array itself, which resetAllDatabases replaces with a new one.
     */
    public Database[] getDatabases() {
        return databases;
    }

    public GlobalConfiguration getGlConfig() {
        return glConfig;
    }

}
