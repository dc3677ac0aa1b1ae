/*
 * Stand-in for the DB2 JDBC driver's pooled data source (com.ibm.db2.jcc), which cannot be had
 * here. It takes the setters the RDB back end calls and hands the connections on to PostgreSQL.
 * The pooled connections, connections, statements and result sets it gives out turn the DB2 SQL
 * and JDBC behaviour that the RDB back end uses into PostgreSQL's:
 * - SELECT IDENTITY_VAL_LOCAL() FROM t becomes SELECT LASTVAL();
 * - CREATE INDEX ... ALLOW REVERSE SCANS COLLECT STATISTICS becomes CREATE INDEX IF NOT EXISTS ...
 *   (where DB2 refuses an existing index name with SQLCODE -601, which the rerun skips);
 * - SET SCHEMA = s becomes SET search_path = s;
 * - an updatable SELECT ... WHERE k = ? ... FOR UPDATE also selects the key columns k, after the
 *   others, as PostgreSQL's driver needs them to update or delete the row;
 * - a duplicate key (SQLSTATE 23505) carries the DB2 SQLCODE -803, and the transaction goes on
 *   after it (a savepoint is set before each statement);
 * - getBlob and getClob read binary and text columns.
 */
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.PooledConnection;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.postgresql.ds.PGConnectionPoolDataSource;
import org.postgresql.jdbc.AutoSave;

public class DB2ConnectionPoolDataSource extends PGConnectionPoolDataSource {

	private static final Pattern UPDATABLE_SELECT =
		Pattern.compile("SELECT (.+) FROM (\\w+) WHERE (.+) FOR UPDATE");
	private static final Pattern KEY_COLUMN = Pattern.compile("(\\w+) = \\?");

	public DB2ConnectionPoolDataSource() {
		setAutosave(AutoSave.ALWAYS);
	}

	/** The DB2 driver type (2 or 4) has no counterpart in PostgreSQL. */
	public void setDriverType(int driverType) {
	}

	public PooledConnection getPooledConnection() throws SQLException {
		return (PooledConnection)wrap(super.getPooledConnection(), PooledConnection.class);
	}

	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
		return (PooledConnection)wrap(super.getPooledConnection(user, password), PooledConnection.class);
	}

	private static String toPostgreSQL(String sql) {
		sql = sql.replaceFirst("^SELECT IDENTITY_VAL_LOCAL\\(\\) FROM \\w+ FOR READ ONLY$", "SELECT LASTVAL()")
			.replaceFirst("^SET SCHEMA = ", "SET search_path = ");
		if (sql.endsWith(" ALLOW REVERSE SCANS COLLECT STATISTICS")) {
			sql = sql.replaceFirst("^CREATE INDEX ", "CREATE INDEX IF NOT EXISTS ")
				.replaceFirst(" ALLOW REVERSE SCANS COLLECT STATISTICS$", "");
		}
		Matcher select = UPDATABLE_SELECT.matcher(sql);
		if (select.matches()) {
			StringBuilder columns = new StringBuilder(select.group(1));
			for (Matcher key = KEY_COLUMN.matcher(select.group(3)); key.find();) {
				columns.append(", ").append(key.group(1));
			}
			sql = "SELECT " + columns + " FROM " + select.group(2) + " WHERE " + select.group(3) + " FOR UPDATE";
		}
		return sql;
	}

	private static Object wrap(Object target, Class type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new Handler(target));
	}

	/** Passes each call on to the PostgreSQL object, wrapping the JDBC objects it returns. */
	private static class Handler implements InvocationHandler {
		private final Object target;

		Handler(Object target) {
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			try {
				if (target instanceof Connection && name.equals("prepareStatement")) {
					// Only SQL passed to prepareStatement is turned into PostgreSQL's. SQL given
					// to a Statement's execute methods or to prepareCall goes through unchanged,
					// whereas the DB2 driver takes DB2 SQL on every path.
					args[0] = toPostgreSQL((String)args[0]);
				}
				if (target instanceof ResultSet && (name.equals("getBlob") || name.equals("getClob"))) {
					Object value = ResultSet.class.getMethod(name.equals("getBlob") ? "getBytes" : "getString",
						method.getParameterTypes()).invoke(target, args);
					if (value == null) {
						return null;
					}
					return value instanceof byte[] ? (Object)new SerialBlob((byte[])value)
						: new SerialClob(((String)value).toCharArray());
				}
				Class type = method.getReturnType();
				Object result = method.invoke(target, args);
				if (result != null && (type == Connection.class || Statement.class.isAssignableFrom(type)
						|| type == ResultSet.class)) {
					return wrap(result, type);
				}
				return result;
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof SQLException && "23505".equals(((SQLException)cause).getSQLState())) {
					throw new SQLException(cause.getMessage(), "23505", -803, cause);
				}
				throw cause;
			}
		}
	}
}
