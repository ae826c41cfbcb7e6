package eu.ixtator.core.sql;

import eu.ixtator.core.TaigaPlugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One database connection (auto-commit off) with one prepared statement at a time. Once
 * connected, an SQLException is logged instead of thrown.
 */
public final class SQLManager {
	public enum DataType { MYSQL, MARIADB, SQLITE }
	
	public final DataType dataType;
	private final TaigaPlugin plugin;
	private final Connection connection;
	/**
	 * Set by prepareStatement and cleared by closeStatement; the add methods, get() and update()
	 * all act on it.
	 */
	private PreparedStatement statement = null;
	
	private SQLManager(TaigaPlugin plugin, DataType dataType, String driver, String url, String user, String password) throws SQLException {
		this.plugin = plugin;
		this.dataType = dataType;
		try {
			// Loading the class lets the driver register with DriverManager. A missing driver is
			// reported as an SQLException, like any other failure to connect.
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new SQLException("No JDBC driver " + driver, e);
		}
		connection = DriverManager.getConnection(url, user, password);
		// With auto-commit off, update() changes stay uncommitted until commit(); fastExecute()
		// commits on its own.
		connection.setAutoCommit(false);
	}
	
	public static final SQLManager connectMySQL(TaigaPlugin plugin, String host, int port, String user, String password, String database) throws SQLException {
		return new SQLManager(plugin, DataType.MYSQL, "com.mysql.cj.jdbc.Driver", "jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
	}
	
	public static final SQLManager connectMariaDB(TaigaPlugin plugin, String host, int port, String user, String password, String database) throws SQLException {
		return new SQLManager(plugin, DataType.MARIADB, "org.mariadb.jdbc.Driver", "jdbc:mariadb://" + host + ":" + port + "/" + database, user, password);
	}
	
	/** @param path the database file */
	public static final SQLManager connectSQLite(TaigaPlugin plugin, String path) throws SQLException {
		// SQLite takes no user or password.
		return new SQLManager(plugin, DataType.SQLITE, "org.sqlite.JDBC", "jdbc:sqlite:" + path, null, null);
	}
	
	public final void prepareStatement(String sql) {
		// When preparing fails, the assignment never happens and statement keeps its earlier
		// value.
		run(() -> statement = connection.prepareStatement(sql), null);
	}
	
	public final void addString(int index, String value) {
		// Indexes are 1-based, as in JDBC.
		run(() -> { statement.setString(index, value); return null; }, null);
	}
	
	public final void addInt(int index, int value) {
		run(() -> { statement.setInt(index, value); return null; }, null);
	}
	
	public final void addLong(int index, long value) {
		run(() -> { statement.setLong(index, value); return null; }, null);
	}
	
	/** Runs the statement as a query; null when it fails. */
	public final SQLResult get() {
		// The result keeps this manager, so its reads also log instead of throwing.
		return run(() -> new SQLResult(this, statement.executeQuery()), null);
	}
	
	public final void update() {
		// The row count is dropped.
		run(statement::executeUpdate, 0);
	}
	
	public final void commit() {
		run(() -> { connection.commit(); return null; }, null);
	}
	
	/** Closes the statement and its result. */
	public final void closeStatement() {
		run(() -> { statement.close(); return null; }, null);
		// Cleared even when closing failed, so the next use must prepare a statement first.
		statement = null;
	}
	
	/** Executes and commits an SQL text with no parameters. */
	public final void fastExecute(String sql) {
		run(() -> {
			// A statement of its own, so the prepared one is left untouched.
			try (Statement statement = connection.createStatement()) {
				statement.execute(sql);
			}
			connection.commit();
			return null;
		}, null);
	}
	
	/** Runs a JDBC call; a failure is logged and gives the fallback. */
	final <T> T run(Call<T> call, T fallback) {
		try {
			return call.call();
		} catch (SQLException e) {
			plugin.logger.error("SQL error", e);
			return fallback;
		}
	}
	
	/**
	 * Like Callable but limited to SQLException, so JDBC method references fit directly.
	 */
	interface Call<T> {
		T call() throws SQLException;
	}
}
