package com.ericsson.bigdata.common.database.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Where a table lies: the JDBC URL with its user and password, the schema and the table name.
 */
public class DatabaseConfiguration
{
	private final JdbcConnection	jdbcConnection;
	private final String			schemaName;
	private final String			tableName;

	public DatabaseConfiguration( String jdbcUrl, String user, String password, String schemaName, String tableName )
	{
		this.jdbcConnection = new JdbcConnection( jdbcUrl, user, password );
		this.schemaName = schemaName;
		this.tableName = tableName;
	}

	public JdbcConnection getJdbcConnection()
	{
		return jdbcConnection;
	}

	public String getSchemaName()
	{
		return schemaName;
	}

	public String getTableName()
	{
		return tableName;
	}

	/**
	 * Opens a new connection on each call, with auto-commit off: its callers own it and commit
	 * their reads themselves.
	 */
	public static class JdbcConnection
	{
		private final String	url;
		private final String	user;
		private final String	password;

		JdbcConnection( String url, String user, String password )
		{
			this.url = url;
			this.user = user;
			this.password = password;
		}

		public Connection getConnection() throws SQLException
		{
			Connection connection = DriverManager.getConnection( url, user, password );
			connection.setAutoCommit( false );
			return connection;
		}
	}
}
