/*
 * Base for the persisted objects: each instance has a path that keys its database row, a title and
 * a dirty flag, and all instances share one static SQLite connection. The static block opens the
 * database, creates both tables and registers a hook that closes the connection at JVM exit.
 * Subclasses run their SQL through stmt() and quote values with esc().
 */
package de.fenravex.cookbook.dao;

import de.fenravex.util.Files;
import de.fenravex.util.Logger;
import de.fenravex.util.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Data access object
 */
public abstract class Dao
{
	public final static Path DB_PATH;
	
	private static Connection connection;
	
	protected String path;
	protected String title;
	protected boolean dirty;

	static
	{
		try
		{
			String dbDir = System.getProperty("db.dir");
			// The db.dir system property wins; otherwise the file cb.db sits in the directory of
			// this class.
			DB_PATH = Paths.get(dbDir != null ? dbDir : Files.getCanonicalClassDirectory(Dao.class), "cb.db");
			Logger.getInstance().info(Dao.class, "Database path: " + DB_PATH);
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("Could not determine db path", ex);
		}
		try
		{
			Class.forName("org.sqlite.JDBC");
			Logger.getInstance().info(Dao.class, "Creating Connection to Database");
			// A failure to load the driver or connect is only logged, so connection can remain
			// null after this block.
			connection = DriverManager.getConnection("jdbc:sqlite:" + DB_PATH.toFile().getCanonicalPath());
			if (!connection.isClosed()) Logger.getInstance().info(Dao.class, "Connection established");

			try (Statement stmt = stmt())
			{
				// Columns are untyped and path is the primary key, which is what lets the REPLACE
				// INTO statements in save() overwrite the existing row for a path.
				stmt.executeUpdate("CREATE TABLE IF NOT EXISTS recipes (path, title, short_title, ingredients_addition, ingredients_left, ingredients_right, preparing_addition, preparing, section_path, primary key(path))");
				stmt.executeUpdate("CREATE TABLE IF NOT EXISTS sections (path, title, primary key(path))");
			}
		}
		catch (Exception ex)
		{
			Logger.getInstance().fatal(Dao.class, "Could not create DB connection", ex);
		}
		Runtime.getRuntime().addShutdownHook(new Thread() 
		{
			@Override
			public void run()
			{
				try
				{
					if (connection != null && !connection.isClosed())
					{
						connection.close();
						if (connection.isClosed()) Logger.getInstance().info(Dao.class, "Connection to Database closed");					
					}
				}
				catch (SQLException e) 
				{
					Logger.getInstance().error(Dao.class, "Could not close connection", e);
				}
			}
		});
	}
	
	protected Dao(String path) throws SQLException
	{
		this.path = path;
		// load() runs before the subclass's own fields and constructor body are set up. Because
		// dirty is assigned after load returns, the setters load calls leave it false when a row
		// exists, while an object without a row starts dirty.
		dirty = !load();
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setTitle(String title)
	{
		// A change is flagged only when the values differ after Strings.preventNull.
		if (!Strings.preventNull(this.title).equals(Strings.preventNull(title)))
		{
			this.title = title;
			dirty();
		}
	}
	
	public String getTitle()
	{
		return title;
	}
	
	protected void dirty()
	{
		this.dirty = true;
	}

	public abstract boolean load() throws SQLException;
	
	public abstract void save() throws SQLException;

	public abstract boolean delete() throws SQLException;
	
	static Statement stmt() throws SQLException
	{
		return connection.createStatement();
	}
	
	static String esc(String s)
	{
		if (s == null) return "";
		// Doubles single quotes for a SQL string literal, for example it's becomes it''s; null
		// becomes an empty string, so null fields are stored as ''.
		return s.replaceAll("'", "''");
	}
}
