package org.valletia.dbtools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.valletia.util.RTConfig;

/**
*** The database provider (MariaDB through JDBC): connection settings from the runtime config
*** (config.conf / command line) and the shared connection
**/

public class DBProvider
{

    // ------------------------------------------------------------------------

    public  static final String PROP_DB_HOST     = "db.sql.host";
    public  static final String PROP_DB_PORT     = "db.sql.port";
    public  static final String PROP_DB_NAME     = "db.sql.dbname";
    public  static final String PROP_DB_USER     = "db.sql.user";
    public  static final String PROP_DB_PASSWORD = "db.sql.password";

    private static final int    CONNECT_TIMEOUT_MS = 5000;

    private static DBProvider   provider   = new DBProvider();
    private static Connection   connection = null;

    // ------------------------------------------------------------------------

    public static DBProvider getProvider()
    {
        return provider;
    }

    public String getJDBCName()
    {
        return "MariaDB";
    }

    // ------------------------------------------------------------------------

    public static String getDBHost()
    {
        return RTConfig.getString(PROP_DB_HOST, "localhost");
    }

    public static int getDBPort()
    {
        return RTConfig.getInt(PROP_DB_PORT, 3306);
    }

    public static String getDBName()
    {
        return RTConfig.getString(PROP_DB_NAME, "gts");
    }

    public static String getDBUser()
    {
        return RTConfig.getString(PROP_DB_USER, "gts");
    }

    public static String getDBPassword()
    {
        return RTConfig.getString(PROP_DB_PASSWORD, "gts");
    }

    /**
    *** JDBC URL of the server, with the configured database, or without one ('dbName' null)
    **/
    public static String getJDBCUrl(String dbName)
    {
        return "jdbc:mariadb://" + getDBHost() + ":" + getDBPort() + "/" + ((dbName != null)? dbName : "") +
            "?connectTimeout=" + CONNECT_TIMEOUT_MS;
    }

    // ------------------------------------------------------------------------

    /**
    *** Opens a new connection to the server as the given user ('dbName' null: no database)
    **/
    public static Connection openConnection(String dbName, String user, String pass)
        throws DBException
    {
        try {
            return DriverManager.getConnection(getJDBCUrl(dbName), user, pass);
        } catch (SQLException sqe) {
            throw new DBException("Unable to connect to " + getDBHost() + ":" + getDBPort() + "/" + StringOf(dbName) + " as " + user, sqe);
        }
    }

    /**
    *** The shared connection to the configured database (reopened when closed)
    **/
    public static synchronized Connection getConnection()
        throws DBException
    {
        try {
            if ((connection == null) || connection.isClosed()) {
                connection = openConnection(getDBName(), getDBUser(), getDBPassword());
            }
            return connection;
        } catch (SQLException sqe) {
            throw new DBException("Connection check failed", sqe);
        }
    }

    /**
    *** Drops the shared connection (after an error, or when the settings change)
    **/
    public static synchronized void closeConnection()
    {
        if (connection != null) {
            try { connection.close(); } catch (SQLException sqe) { /* ignore */ }
            connection = null;
        }
    }

    private static String StringOf(String s)
    {
        return (s != null)? s : "";
    }

}
