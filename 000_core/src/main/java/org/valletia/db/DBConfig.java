package org.valletia.db;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.db.tables.Geozone;
import org.valletia.db.tables.Resource;
import org.valletia.db.tables.SystemProps;
import org.valletia.db.tables.User;
import org.valletia.dbtools.DBAdmin;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBProvider;
import org.valletia.dbtools.DBRecord;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
*** Runtime/database initialisation of every program, and the table set-up tool:
*** DBConfig -initTables -tables=tca [-rootUser=U -rootPass=P] [-createSysAdmin]
**/

public class DBConfig
{

    // ------------------------------------------------------------------------

    public  static final String PROP_GTS_HOME       = "GTS_HOME";
    public  static final String CONFIG_FILE_NAME    = "config.conf";

    public  static final String ARG_initTables      = "initTables";
    public  static final String ARG_tables          = "tables";
    public  static final String ARG_rootUser        = "rootUser";
    public  static final String ARG_rootPass        = "rootPass";
    public  static final String ARG_createSysAdmin  = "createSysAdmin";

    // ------------------------------------------------------------------------

    /**
    *** GTS_HOME: '-GTS_HOME=', else the environment variable GTS_HOME, else "."
    **/
    public static File get_GTS_HOME()
    {
        String home = RTConfig.getString(PROP_GTS_HOME, null);
        if (StringTools.isBlank(home)) {
            home = System.getenv(PROP_GTS_HOME);
        }
        return new File(StringTools.isBlank(home)? "." : home);
    }

    /**
    *** True when GTS_HOME holds config.conf (logs a warning otherwise)
    **/
    public static boolean check_GTS_HOME()
    {
        File cfg = new File(DBConfig.get_GTS_HOME(), CONFIG_FILE_NAME);
        if (!cfg.isFile()) {
            Print.logWarn("GTS_HOME has no " + CONFIG_FILE_NAME + ": " + cfg.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
    *** The file (relative to GTS_HOME) that may hold the key of a DCS
    **/
    public static String AUTHKEY_DCS_CONF(String dcsName)
    {
        return "authkey_" + dcsName + ".conf";
    }

    // ------------------------------------------------------------------------

    /**
    *** Takes the command line, loads config.conf from GTS_HOME (unless '-conf=' names another
    *** file) and registers the tables. It does not connect: a database that is down shows up at
    *** the first access. 'interactive' is true for the user programs (GUIs, tools).
    **/
    public static void cmdLineInit(String argv[], boolean interactive)
    {
        RTConfig.setCommandLineArgs(argv); // also loads the config file
        DBProvider.closeConnection(); // settings may have changed
        DBConfig.initTableFactories();
    }

    /**
    *** Registers the table factories (once), parents before children
    **/
    public static void initTableFactories()
    {
        synchronized (DBAdmin.class) {
            if (!tablesRegistered) {
                tablesRegistered = true;
                DBAdmin.addTableFactory(Account.getFactory());
                DBAdmin.addTableFactory(User.getFactory());
                DBAdmin.addTableFactory(Device.getFactory());
                DBAdmin.addTableFactory(EventData.getFactory());
                DBAdmin.addTableFactory(Geozone.getFactory());
                DBAdmin.addTableFactory(Resource.getFactory());
                DBAdmin.addTableFactory(SystemProps.getFactory());
            }
        }
    }

    private static boolean tablesRegistered = false;

    // ------------------------------------------------------------------------

    /**
    *** With a root login, creates the database and the configured user; then creates missing
    *** tables and columns (rows stay), records the version, and with 'createSysAdmin' creates the
    *** SystemAdmin account and its admin user. Returns true on success.
    **/
    public static boolean initTables(String rootUser, String rootPass, boolean createSysAdmin)
    {
        try {
            if (!StringTools.isBlank(rootUser)) {
                DBConfig.createDatabaseAndUser(rootUser, rootPass);
            }
            boolean ok = true;
            for (DBFactory<? extends DBRecord> fact : DBAdmin.getTableFactoryMap().values()) {
                if (!fact.tableExists()) {
                    fact.createTable();
                } else
                if (!fact.validateColumns(DBFactory.VALIDATE_ADD_COLUMNS | DBFactory.VALIDATE_ALTER_COLUMNS, true)) {
                    ok = false;
                }
            }
            SystemProps.updateVersions();
            if (createSysAdmin) {
                boolean isNew = (AccountRecord.getSystemAdminAccount() == null);
                AccountRecord.createSystemAdminAccount("");
                if (isNew) {
                    Print.logInfo("Account '" + AccountRecord.getSystemAdminAccountID() + "' created, with a blank password: set it in GTSConfig ('Create/Change SystemAdmin password')");
                }
            }
            Print.logInfo(ok? "Tables are up to date" : "Some columns could not be updated");
            return ok;
        } catch (DBException dbe) {
            Print.logException("Table initialization failed", dbe);
            return false;
        }
    }

    /* CREATE DATABASE / USER / GRANT as the root user */
    private static void createDatabaseAndUser(String rootUser, String rootPass)
        throws DBException
    {
        String dbName = DBProvider.getDBName();
        String dbUser = DBProvider.getDBUser();
        if (!dbName.matches("[A-Za-z0-9_]+")) {
            throw new DBException("Invalid database name: " + dbName);
        }
        try (Connection conn = DBProvider.openConnection(null, rootUser, rootPass)) {
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + dbName + "` DEFAULT CHARACTER SET utf8mb4");
            }
            Print.logInfo("Database: " + dbName);
            if (dbUser.equals(rootUser)) {
                return;
            }
            for (String host : new String[] { "localhost", "127.0.0.1" }) {
                try (PreparedStatement ps = conn.prepareStatement("CREATE USER IF NOT EXISTS ?@? IDENTIFIED BY ?")) {
                    ps.setString(1, dbUser);
                    ps.setString(2, host);
                    ps.setString(3, DBProvider.getDBPassword());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = conn.prepareStatement("GRANT ALL PRIVILEGES ON `" + dbName + "`.* TO ?@?")) {
                    ps.setString(1, dbUser);
                    ps.setString(2, host);
                    ps.executeUpdate();
                }
            }
            Print.logInfo("User: " + dbUser + " (all privileges on " + dbName + ")");
        } catch (SQLException sqe) {
            throw new DBException("Creating database/user as " + rootUser, sqe);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** The tool; returns the exit code
    **/
    public static int _main(String argv[])
    {
        DBConfig.cmdLineInit(argv, false);
        String tables = RTConfig.getString(ARG_tables, "tca");
        if (!RTConfig.getBoolean(ARG_initTables, false) || !tables.equalsIgnoreCase("tca")) {
            Print.logError("Usage: DBConfig -initTables -tables=tca [-rootUser=USER -rootPass=PASS] [-createSysAdmin]");
            return 1;
        }
        Print.logInfo("Initializing tables of " + DBProvider.getDBName() + " at " + DBProvider.getDBHost() + ":" + DBProvider.getDBPort());
        boolean ok = DBConfig.initTables(RTConfig.getString(ARG_rootUser, ""), RTConfig.getString(ARG_rootPass, ""),
            RTConfig.getBoolean(ARG_createSysAdmin, false));
        return ok? 0 : 1;
    }

    public static void main(String argv[])
    {
        System.exit(DBConfig._main(argv));
    }

}
