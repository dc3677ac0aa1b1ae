/*
 * Stand-in for the DB2 JDBC driver's pooled data source (com.ibm.db2.jcc), which cannot be had
 * here. It takes the setters the RDB back end calls and hands the connections on to PostgreSQL.
 */
package com.ibm.db2.jcc;

import java.sql.SQLException;

import javax.sql.PooledConnection;

import org.postgresql.ds.PGConnectionPoolDataSource;

public class DB2ConnectionPoolDataSource extends PGConnectionPoolDataSource {

	/** The DB2 driver type (2 or 4) has no counterpart in PostgreSQL. */
	public void setDriverType(int driverType) {
	}

	public PooledConnection getPooledConnection() throws SQLException {
		return super.getPooledConnection();
	}
}
