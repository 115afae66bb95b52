package me.caltato.knapsacks.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import me.caltato.knapsacks.Knapsacks;

/**
 * The JDBC connection to the SQLite file Knapsacks.pluginPlayerDB. It is static, so every
 * SQLMethods subclass uses the one connection that SackData opens at start-up.
 */
public abstract class SQLUtils {

	private static Connection connection;

	public void connect() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection(Knapsacks.pluginPlayerDB);
		}
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	protected PreparedStatement prepare(String sql) throws SQLException {
		return getConnection().prepareStatement(sql);
	}

	public void cleanup() {
		try {
			if (connection != null) connection.close();
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		}
		connection = null;
	}
}
