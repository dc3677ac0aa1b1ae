/*
 * Supplies the category tree, index reader, search engine and mining engine for a
 * relational-database back end, and opens JDBC connections for DB2 and Oracle. The connection
 * settings come from the "rdb" section of the database configuration or from setters, and are read
 * lazily. On the first connection request the settings are resolved. When a database name is
 * given, a pooled data source is built or taken from a static cache keyed by the settings;
 * otherwise a data source is looked up through JNDI. The resolved resource stays on the instance
 * and is reused until setDbConfig or any setter clears it, which forces resolution again on the
 * next request. Pooled connections are wrapped so that closing the connection handed out also
 * closes the physical one, and a configured schema is applied to every connection.
 */
package com.ibm.takmi.impl.rdb.idx.config;

import com.ibm.db2.jcc.DB2ConnectionPoolDataSource;
import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.impl.common.idx.IndexReaderImpl;
import com.ibm.takmi.impl.rdb.search.RdbSearchEngineImpl;
import com.ibm.takmi.impl.std.category.StandardCategoryTreeReader;
import com.ibm.takmi.impl.std.mining.StandardMiningEngineImpl;
import com.ibm.takmi.mining.MiningEngine;
import com.ibm.takmi.search.SearchEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

/**
 * Keeps per-instance setting caches (jndiName, conInfo, schema) and the resolved resources.
 * conInfo is created only in setDbConfig, so setDbConfig must run before any setter or connection
 * method dereferences it.
 */
public class RdbIndexerFactoryImpl extends IndexerFactory {

    
    // identifier for logger
    private static final Logger logger = 
        Logger.getLogger(RdbIndexerFactoryImpl.class.getName(), 
            "com.ibm.takmi.impl.rdb.resource.Messages");

    // property names
    private static final String JNDI_NAME = "jndi_name";
    /**
     * Keys looked up in the "rdb" section of the configuration. Each value is read only while the
     * matching cached field is still null.
     */
    private static final String DATABASE_NAME = "database_name";
    private static final String DRIVER_TYPE = "driver_type";    
    private static final String SERVER_NAME = "server_name";
    private static final String PORT_NUMBER = "port_number";
    private static final String USER = "user";    
    private static final String PASSWORD = "password";
    private static final String SCHEMA = "schema";                
    
    
    // default values
    private static final String DEFAULT_JNDI_NAME = "java:comp/env/jndi/takmi";
    /**
     * Fallbacks for a driver type or port that is missing, or that is not a valid integer in the
     * DB2 path. The Oracle driver type falls back to a text value instead.
     */
    private static final int DEFAULT_DRIVER_TYPE = 2;
    private static final String DEFAULT_DRIVER_TYPE_ORA = "thin";
    private static final int DEFAULT_PORT_NUMBER = 446;
    
    // cached configuration parameters
    private String jndiName;	
    /**
     * Connection settings, also used as the key into the static cache of pooled data sources.
     */
    private ConnectionInformation conInfo;	 
    private String schema;
    
    // resources
    private ConnectionPoolDataSource connectionPoolDataSource;
    /**
     * At most one of these two is non-null after resolution. Both being null means the next
     * connection request resolves the settings again.
     */
    private DataSource dataSource;
    
    

    public RdbIndexerFactoryImpl(){
        super();
    }
    
    
  /**
	 * Caches the connection pool data sources, keyed by the connection information.
	 * The values are of type DB2ConnectionPoolDataSource or OracleConnectionPoolDataSource.
	 */

	private static Map connectionPoolDataSourceMap = new Hashtable();
	
    /* (non-Javadoc)
     * @see com.ibm.takmi.idx.config.IndexerFactory#setDbConfig(com.ibm.takmi.config.DatabaseConfiguration)
     */
    public synchronized void setDbConfig(
            DatabaseConfiguration dbConfig) {
        // Everything below discards the settings and resources derived earlier, so the next
        // connection request reads them afresh from the new configuration.
        super.setDbConfig(dbConfig);
        // clear all the cached configuration parameters
        this.jndiName = null;              
        
		// A new ConnectionInformation replaces the old one instead of the old one being cleared,
		// so an instance already stored as a key in the static map keeps its values.
		this.conInfo = new ConnectionInformation();
		conInfo.databaseName = null;
		conInfo.driverType = null;
		conInfo.serverName = null;
		conInfo.portNumber = null;
		conInfo.user = null;
		conInfo.password = null;
        
        this.schema = null;
        
        // release the resources
        this.connectionPoolDataSource = null;
        this.dataSource = null;
    }

    /* (non-Javadoc)
     * @see com.ibm.takmi.idx.config.IndexerFactory#newCategoryTree(com.ibm.takmi.config.DatabaseConfiguration)
     */
    public CategoryTree newCategoryTree(
            DatabaseConfiguration dbConfig)
            throws InternalMilneException {
        // Each factory method returns a new object per call, and the parameter lists fix the order
        // of wiring: category tree, then index reader, then search engine, then mining engine. The
        // tree is read from the configuration's directory every time.
        StandardCategoryTreeReader reader = 
            new StandardCategoryTreeReader(dbConfig.getDirectory());
        CategoryTree categoryTree = reader.read(); 
        return categoryTree;
    }

    
    /* (non-Javadoc)
     * @see com.ibm.takmi.idx.config.IndexerFactory#newIndexReader(com.ibm.takmi.config.DatabaseConfiguration, com.ibm.takmi.category.CategoryTree)
     */
    public IndexReader newIndexReader(
            DatabaseConfiguration dbConfig,
            CategoryTree categoryTree)
            throws InternalMilneException {
        IndexReader indexReader = new IndexReaderImpl(dbConfig);
        return indexReader;
    }

    
    /* (non-Javadoc)
     * @see com.ibm.takmi.idx.config.IndexerFactory#newSearchEngine(com.ibm.takmi.config.DatabaseConfiguration, com.ibm.takmi.category.CategoryTree, com.ibm.takmi.idx.IndexReader)
     */
    public SearchEngine newSearchEngine(
            DatabaseConfiguration dbConfig,
            CategoryTree categoryTree, IndexReader indexReader)
            throws InternalMilneException {
        SearchEngine searchEngine = new RdbSearchEngineImpl(dbConfig, categoryTree, indexReader);
        return searchEngine;
    }



    /* (non-Javadoc)
     * @see com.ibm.takmi.idx.config.IndexerFactory#newMiningEngine(com.ibm.takmi.config.DatabaseConfiguration, com.ibm.takmi.category.CategoryTree, com.ibm.takmi.idx.IndexReader, com.ibm.takmi.search.SearchEngine)
     */
    public MiningEngine newMiningEngine(
            DatabaseConfiguration dbConfig,
            CategoryTree categoryTree, IndexReader indexReader,
            SearchEngine searchEngine) throws InternalMilneException {
        StandardMiningEngineImpl miningEngine = 
            new StandardMiningEngineImpl(dbConfig, categoryTree, indexReader, searchEngine);
        return miningEngine;
    }
    
    /**
     * Retrieves the JDBC connection for DB2
     */
	public synchronized Connection getConnection() throws InternalMilneException {
        Connection con = null;
        PreparedStatement pstmt = null;

		// Settings are resolved only when neither resource is cached. After that, each call just
		// opens a connection from the cached resource.
		try {
			// check for the configuration parameters needed for obtaining
			// the database connection
			
			// Retrieve the configuration parameters
				if (this.connectionPoolDataSource == null
						&& this.dataSource == null) {
					
					// A missing or empty JNDI name falls back to the default. The name is used
					// only when no database name is configured.
					if (this.jndiName == null) {
						this.jndiName = this.dbConfig.getParam("rdb", JNDI_NAME);
						if (this.jndiName == null || this.jndiName.length() == 0) {
							this.jndiName = DEFAULT_JNDI_NAME;
						}
					}
					
					// Each setting is read from configuration only while its field is still null,
					// so a value given through a setter before the first request wins. For
					// example, after setPortNumber(50000) the port_number parameter is never read.
					if (this.conInfo.databaseName == null){
						this.conInfo.databaseName = this.dbConfig.getParam("rdb", DATABASE_NAME);
					}

					// Driver type parsing: "4" gives 4, while "abc" or a missing parameter gives
					// the default 2.
					if (this.conInfo.driverType == null){
						String driverTypeStr = this.dbConfig.getParam("rdb", DRIVER_TYPE);
						if (driverTypeStr != null) {
							try {
								this.conInfo.driverType = new Integer(driverTypeStr);
							} catch (NumberFormatException e) {
								this.conInfo.driverType = new Integer(DEFAULT_DRIVER_TYPE);
							}
						} else {
							this.conInfo.driverType = new Integer(DEFAULT_DRIVER_TYPE);
						
						}
					}

					if (this.conInfo.serverName == null){
						this.conInfo.serverName = this.dbConfig.getParam("rdb", SERVER_NAME);
					}
               
					
					// Port parsing follows the same rule: a missing or non-numeric value gives
					// 446.
					if (this.conInfo.portNumber == null){
						String portNumberStr = this.dbConfig.getParam("rdb", PORT_NUMBER);					
						if (portNumberStr != null) {
							try {
								this.conInfo.portNumber = new Integer(portNumberStr);
							} catch (NumberFormatException e) {
								this.conInfo.portNumber = new Integer(DEFAULT_PORT_NUMBER);
							}
						} else {
							this.conInfo.portNumber = new Integer(DEFAULT_PORT_NUMBER);
						
						}
					}
					
				      
					if (this.conInfo.user == null){
						this.conInfo.user = this.dbConfig.getParam("rdb", USER);
					}  
					
					if (this.conInfo.password == null){
						this.conInfo.password = this.dbConfig.getParam("rdb", PASSWORD);
					}
					
					// The schema stays null when the parameter is absent, and then no schema
					// statement is issued.
					if (this.schema == null){
						this.schema = this.dbConfig.getParam("rdb", SCHEMA);
					}

					// A non-empty database name selects a pooled data source built by the driver.
					// A null or empty name sends resolution to the JNDI lookup instead.
					if (conInfo.databaseName != null
							&& conInfo.databaseName.length() != 0) {
						
						// create a Connection Pooled DataSource using the connection details
						
						String infoMessage = 
			                MessageFormat.format(logger.getResourceBundle().getString("GET_POOLED_CONNECTION"), 
			                    new Object[] {conInfo.databaseName, conInfo.driverType, conInfo.serverName, conInfo.portNumber });
			            logger.log(Level.INFO, infoMessage);
						 
						// The cache is static, so every instance with equal settings shares one
						// pooled data source. Equality covers database name, driver type, server,
						// port, user and password.
						if(connectionPoolDataSourceMap.containsKey(conInfo)){
							connectionPoolDataSource = (com.ibm.db2.jcc.DB2ConnectionPoolDataSource)connectionPoolDataSourceMap.get(conInfo);
						}
						else{
							// On a cache miss, a new DB2 pooled data source is configured from the
							// resolved settings and stored under this key.
							connectionPoolDataSource = new com.ibm.db2.jcc.DB2ConnectionPoolDataSource();
							((com.ibm.db2.jcc.DB2ConnectionPoolDataSource)connectionPoolDataSource).setDatabaseName(conInfo.databaseName);
							
							// The driver type is set for the database instance for which a connection is being established.
							 
							((com.ibm.db2.jcc.DB2ConnectionPoolDataSource)connectionPoolDataSource).setDriverType(conInfo.driverType.intValue());
														
							/*
							 * The address of the TCP/IP server on which the database instance resides.
							 */
							
							((com.ibm.db2.jcc.DB2ConnectionPoolDataSource)connectionPoolDataSource).setServerName(conInfo.serverName);
							
							// The port number on which the database connection needs to be established.	
														
							((com.ibm.db2.jcc.DB2ConnectionPoolDataSource)connectionPoolDataSource).setPortNumber(conInfo.portNumber.intValue());
														
							connectionPoolDataSourceMap.put(conInfo, connectionPoolDataSource);							
							
						}
						
						// Clearing the other resource keeps at most one of the two set.
						dataSource = null;

					} else {
						String infoMessage = 
			                MessageFormat.format(logger.getResourceBundle().getString("LOOKUP_DATA_SOURCE"), 
			                    new Object[] {this.jndiName});
			            logger.log(Level.INFO, infoMessage);
						
						try {
							// A naming failure is logged and rethrown as InternalMilneException.
							// Both resources stay unset, so the next call tries the whole
							// resolution again.
							InitialContext ctx = new InitialContext();
							Object obj = ctx.lookup(this.jndiName);
							dataSource = (DataSource) obj;							
						        
						} catch (NamingException e) {
				            logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
							throw new InternalMilneException(e);
						}
						connectionPoolDataSource = null;
					}
					
				}
				// For a pooled source, a non-empty user means the user and password are passed;
				// otherwise the source's own defaults apply. The pooled connection is wrapped so
				// that closing the returned connection also closes it.
				if (this.connectionPoolDataSource != null) {
					if (this.conInfo.user != null
							&& this.conInfo.user.length() != 0) {
						con = getClosingConnection(connectionPoolDataSource.getPooledConnection(
								this.conInfo.user, this.conInfo.password));  
						
					} else {
						con = getClosingConnection(connectionPoolDataSource.getPooledConnection());
						 
				    }
				} else
                if ( this.dataSource != null ) {
					// The same credential rule applies to a JNDI data source. Here the connection
					// is returned as the data source gives it, without the close-through wrapper.
					if (this.conInfo.user != null
							&& this.conInfo.user.length() != 0) {
						con = this.dataSource.getConnection(this.conInfo.user, this.conInfo.password);  
					} else {
						con = this.dataSource.getConnection();
					}
				}
                
                // set the schema if it is specified
                if ( this.schema != null ){
                    // The schema is a session setting, so it is applied to every connection handed
                    // out, not only to the one opened during resolution.
                    String sqlStmt = "SET SCHEMA = " + this.schema;

                    pstmt = con.prepareStatement(sqlStmt);
                    pstmt.executeUpdate();
                }
			
            
		}
        
		catch (SQLException e) {
            // Driver failures while opening the connection or setting the schema are logged at
            // SEVERE and wrapped in InternalMilneException.
            logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		} finally {
            // The statement is closed whether or not the update failed. A failure while closing is
            // ignored so that it cannot replace the result or the original exception.
            try {
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
            } catch (SQLException e) {
                // ignore this error
            }
		}

		// The caller owns the returned connection and must close it. For a pooled source, that
		// close also releases the physical connection through the listener.
		return con;
	}
	
	/**
	 * Returns the connection of a pooled connection that nothing else holds, so closing the
	 * connection also closes the pooled (physical) one.
	 */
	private static Connection getClosingConnection(PooledConnection pooledConnection) throws SQLException {
		// The listener fires when the logical connection is closed and then closes the pooled
		// connection that produced it. Failures while closing are swallowed.
		pooledConnection.addConnectionEventListener(new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent event) {
				try {
					((PooledConnection)event.getSource()).close();
				} catch (SQLException e) {
					// ignore this error
				}
			}

			// Driver error events are not acted on, so only a normal close releases the pooled
			// connection.
			public void connectionErrorOccurred(ConnectionEvent event) {
			}
		});
		// The listener is registered before the connection is obtained, so a close cannot happen
		// without it.
		return pooledConnection.getConnection();
	}
	
	/**
     * Retrieves the JDBC connection for Oracle
     */
	public synchronized Connection getConnectionOracle() throws InternalMilneException {
        Connection con = null;
        PreparedStatement pstmt = null;
        
		// Follows the same resolution and opening steps as getConnection and tests and fills the
		// same fields. Whichever of the two methods resolves first leaves a resource that the
		// other reuses, until a setter or setDbConfig clears it.
		try {
			// check for the configuration parameters needed for obtaining
			// the database connection
			
			// Retrieve the configuration parameters
				if (this.connectionPoolDataSource == null
						&& this.dataSource == null) {
					
					if (this.jndiName == null) {
						this.jndiName = this.dbConfig.getParam("rdb", JNDI_NAME);
						if (this.jndiName == null || this.jndiName.length() == 0) {
							this.jndiName = DEFAULT_JNDI_NAME;
						}
					}
					
					if (this.conInfo.databaseName == null){
						this.conInfo.databaseName = this.dbConfig.getParam("rdb", DATABASE_NAME);
					}

					// The Oracle driver type is kept as text in driverTypeOracle and defaults to
					// "thin" when the parameter is absent.
					if (this.conInfo.driverTypeOracle == null){
						String driverTypeStr = this.dbConfig.getParam("rdb", DRIVER_TYPE);
						if (driverTypeStr != null) {
							try {
								this.conInfo.driverTypeOracle = driverTypeStr;
							} catch (NumberFormatException e) {
								this.conInfo.driverType = new Integer(DEFAULT_DRIVER_TYPE_ORA);
							}
						} else {
							this.conInfo.driverTypeOracle = new String(DEFAULT_DRIVER_TYPE_ORA);
						
						}
					}

					if (this.conInfo.serverName == null){
						this.conInfo.serverName = this.dbConfig.getParam("rdb", SERVER_NAME);
					}
               
					
					// Port handling matches the DB2 path: a missing or non-numeric value gives
					// 446.
					if (this.conInfo.portNumber == null){
						String portNumberStr = this.dbConfig.getParam("rdb", PORT_NUMBER);					
						if (portNumberStr != null) {
							try {
								this.conInfo.portNumber = new Integer(portNumberStr);
							} catch (NumberFormatException e) {
								this.conInfo.portNumber = new Integer(DEFAULT_PORT_NUMBER);
							}
						} else {
							this.conInfo.portNumber = new Integer(DEFAULT_PORT_NUMBER);
						
						}
					}
					
				      
					if (this.conInfo.user == null){
						this.conInfo.user = this.dbConfig.getParam("rdb", USER);
					}  
					
					if (this.conInfo.password == null){
						this.conInfo.password = this.dbConfig.getParam("rdb", PASSWORD);
					}
					
					if (this.schema == null){
						this.schema = this.dbConfig.getParam("rdb", SCHEMA);
					}

					// Same choice as in the DB2 path: a non-empty database name builds a pooled
					// data source, otherwise the JNDI lookup is used.
					if (conInfo.databaseName != null
							&& conInfo.databaseName.length() != 0) {
						
						// create a Connection Pooled DataSource using the connection details
						
						String infoMessage = 
			                MessageFormat.format(logger.getResourceBundle().getString("GET_POOLED_CONNECTION"), 
			                    new Object[] {conInfo.databaseName, conInfo.driverTypeOracle, conInfo.serverName, conInfo.portNumber });
			            logger.log(Level.INFO, infoMessage);
																 
						// The shared static cache is checked first. A new Oracle pooled data
						// source is configured and stored only on a miss.
						if(connectionPoolDataSourceMap.containsKey(conInfo)){
							connectionPoolDataSource = (oracle.jdbc.pool.OracleConnectionPoolDataSource)connectionPoolDataSourceMap.get(conInfo);
						}
						else{
							connectionPoolDataSource = new oracle.jdbc.pool.OracleConnectionPoolDataSource();
							((oracle.jdbc.pool.OracleConnectionPoolDataSource)connectionPoolDataSource).setDatabaseName(conInfo.databaseName);
							
							// The driver type is set for the database instance for which a connection is being established.
							 
							((oracle.jdbc.pool.OracleConnectionPoolDataSource)connectionPoolDataSource).setDriverType(conInfo.driverTypeOracle);
														
							/*
							 * The address of the TCP/IP server on which the database instance resides.
							 */
							
							((oracle.jdbc.pool.OracleConnectionPoolDataSource)connectionPoolDataSource).setServerName(conInfo.serverName);
							
							// The port number on which the database connection needs to be established.	
														
							((oracle.jdbc.pool.OracleConnectionPoolDataSource)connectionPoolDataSource).setPortNumber(conInfo.portNumber.intValue());
														
							connectionPoolDataSourceMap.put(conInfo, connectionPoolDataSource);							
							
						}
						
						dataSource = null;

					} else {
						String infoMessage = 
			                MessageFormat.format(logger.getResourceBundle().getString("LOOKUP_DATA_SOURCE"), 
			                    new Object[] {this.jndiName});
			            logger.log(Level.INFO, infoMessage);
						
						try {
							// As in the DB2 path, a naming failure leaves both resources unset, so
							// a later call retries the lookup.
							InitialContext ctx = new InitialContext();
							Object obj = ctx.lookup(this.jndiName);
							dataSource = (DataSource) obj;							
						        
						} catch (NamingException e) {
				            logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
							throw new InternalMilneException(e);
						}
						connectionPoolDataSource = null;
					}
					
				}
				// The credential rule and the close-through wrapping are the same as in
				// getConnection.
				if (this.connectionPoolDataSource != null) {
					if (this.conInfo.user != null
							&& this.conInfo.user.length() != 0) {
						con = getClosingConnection(connectionPoolDataSource.getPooledConnection(
								this.conInfo.user, this.conInfo.password));  
						
					} else {
						con = getClosingConnection(connectionPoolDataSource.getPooledConnection());
						 
				    }
				} else
                if ( this.dataSource != null ) {
					if (this.conInfo.user != null
							&& this.conInfo.user.length() != 0) {
						con = this.dataSource.getConnection(this.conInfo.user, this.conInfo.password);  
					} else {
						con = this.dataSource.getConnection();
					}
				}
                
                // set the schema if it is specified
                if ( this.schema != null ){
                    // Applied to each connection, as in getConnection.
                    String sqlStmt = "SET SCHEMA = " + this.schema;

                    pstmt = con.prepareStatement(sqlStmt);
                    pstmt.executeUpdate();
                }
			
            
		}
        
		catch (SQLException e) {
            logger.log(Level.SEVERE, e.getMessage() != null ? e.getMessage() : "", e);
			throw new InternalMilneException(e);
		} finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }
            } catch (SQLException e) {
                // ignore this error
            }
		}

		return con;
	}
	
	
	/**
	 * Sets the jndiName. The jndi name to lookup the data source instance.
	 * 
	 * @param jndiName
	 *            The jndiName to set.
	 */
	public synchronized void setJndiName(String jndiName) {
		// Each setter stores its value and drops both resources, so the next connection request
		// resolves again using it. Passing null makes that request read the value from
		// configuration instead; for the JNDI name, an empty configured value then becomes the
		// default.
		this.jndiName = jndiName;
		this.connectionPoolDataSource = null;
		this.dataSource = null;
	}
	
	/**
     * @param databaseName The databaseName to set.
     */
    public synchronized void setDatabaseName(String databaseName) {
    	// An empty string selects the JNDI lookup on the next request, while null lets
    	// configuration supply the name.
    	this.conInfo.databaseName = databaseName;
    	this.connectionPoolDataSource = null;
        this.dataSource = null;
    }
    
    
    /**
     * @param driverType The driverType to set.
     */
    public synchronized void setDriverType(int driverType) {
    	// Boxed so that null can mark the value as not yet resolved. Read when building the DB2
    	// data source.
    	this.conInfo.driverType = new Integer(driverType);
    	this.connectionPoolDataSource = null;
        this.dataSource = null;
    }
    
    /**
     * @param driverTypeOracle The Oracle driver type to set.
     */
    public synchronized void setDriverTypeOracle(String driverTypeOracle) {
    	// Read when building the Oracle data source.
    	this.conInfo.driverTypeOracle = driverTypeOracle;
    	this.connectionPoolDataSource = null;
        this.dataSource = null;
    }
    
    
    /**
     * @param serverName The serverName to set.
     */
    public synchronized void setServerName(String serverName) {
    	this.conInfo.serverName = serverName;
    	this.connectionPoolDataSource = null;
        this.dataSource = null;
    }
    
    
    /**
     * @param portNumber The portNumber to set.
     */
    public synchronized void setPortNumber(int portNumber) {
    	// Boxed so that null can mark the port as not yet resolved, which lets configuration or
    	// the default 446 fill it in.
    	this.conInfo.portNumber = new Integer(portNumber);
    	this.connectionPoolDataSource = null;
        this.dataSource = null;
    }
    
    
    /**
     * @param user The user to set.
     */
    public synchronized void setUser(String user) {
    	// An empty user makes connections open without explicit credentials, while null lets
    	// configuration supply one.
    	this.conInfo.user = user;
    	this.connectionPoolDataSource = null;
        this.dataSource = null;
    }
    
    
    /**
     * @param password The password to set.
     */
    public synchronized void setPassword(String password) {
    	// The password is passed only together with a non-empty user.
    	this.conInfo.password = password;
    	this.connectionPoolDataSource = null;
        this.dataSource = null;
    }
    
	/**
     * @param schema The schema to set.
     */
    public synchronized void setSchema(String schema) {
        // Null here lets configuration supply a schema on the next request. If it is still null
        // after that, no schema statement runs.
        this.schema = schema;
        this.connectionPoolDataSource = null;
        this.dataSource = null;
    }
    
    /**
     * Compares two values, treating two nulls as equal.
     */
    private static boolean valueEquals(Object a, Object b) {
        // Example: (null, null) gives true, (null, "x") gives false, and ("x", "x") gives true
        // through equals.
        return a == null ? b == null : a.equals(b);
    }
    
    /**
     * Settings that identify a pooled data source. Its equals and hashCode make it usable as the
     * key of the static cache.
     */
    private class ConnectionInformation{
    	
    	private String databaseName;
    	private Integer driverType;
    	private String driverTypeOracle;
    	private String serverName;
    	private Integer portNumber;
    	private String user;
    	private String password;
    
    	public int hashCode(){
    		
    		// Sums the field hashes, with null contributing 0, over the same six fields that
    		// equals compares, so equal instances hash alike. For example, two instances with only
    		// databaseName "A" set both hash to "A".hashCode().
    		return (databaseName != null ? databaseName.hashCode() : 0) +
    		(driverType != null ? driverType.hashCode() : 0) +
    		(serverName != null ? serverName.hashCode() : 0 ) +
    		(portNumber != null ? portNumber.hashCode() : 0 ) +
    		(user != null ? user.hashCode() : 0) +
    		(password != null ? password.hashCode() : 0 );
    	}
    	
    	public boolean equals(Object obj){
    		// In the shown code only ConnectionInformation instances are stored as map keys, so
    		// map lookups reach the typed overload below.
    		return equals((ConnectionInformation)obj);
    	}
    	
    	public boolean equals(ConnectionInformation conInfo){
    		boolean result = true;
    		// The fields are compared by value, with two nulls counting as equal.
    		if(valueEquals(this.databaseName, conInfo.databaseName) &&
    		   valueEquals(this.driverType, conInfo.driverType) &&
    		   valueEquals(this.serverName, conInfo.serverName) &&
    		   valueEquals(this.portNumber, conInfo.portNumber) &&
    		   valueEquals(this.user, conInfo.user) &&
    		   valueEquals(this.password, conInfo.password))
    		{
    			result = true;
    		
    		}
    		else
    		{
    			result = false;
    		}
    		
    		return result;
    	}
    	
    	
    }
    
}
