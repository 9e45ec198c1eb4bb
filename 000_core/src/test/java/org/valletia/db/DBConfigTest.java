/*
 * Runs DBConfig._main as a command-line "-initTables" job against a local MariaDB server, using a
 * root/root login for admin work. The database and the user share one name and are dropped before
 * and after the class, so each run starts from an empty server. Each test checks the result as the
 * configured user by logging in with its password and reading tables and rows back.
 */
package org.valletia.db;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
*** The 'DBConfig -initTables' job against MariaDB, in a database and user of its own
**/
public class DBConfigTest
{

    private static final String DB  = "gts_initdbtest";
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/";

    /**
     * Every run carries the same database, user and password, so query() can log in as that user;
     * the extra options are appended after these.
     */
    private static String[] args(String... more) {
        String base[] = { "-initTables", "-db.sql.dbname=" + DB, "-db.sql.user=" + DB, "-db.sql.password=pw1" };
        String all[] = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    /**
     * The first column of every row is joined with commas, so a multi-row result is compared as
     * one string in the query's order.
     */
    private static String query(String user, String pass, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL + DB, user, pass);
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            StringBuffer sb = new StringBuffer();
            while (rs.next()) { sb.append((sb.length() > 0)? "," : "").append(rs.getString(1)); }
            return sb.toString();
        }
    }

    private static void root(String... stmts) throws Exception {
        // No database is named in the URL, so the statements can drop databases and users that may
        // not exist yet.
        try (Connection c = DriverManager.getConnection(URL, "root", "root"); Statement s = c.createStatement()) {
            for (String q : stmts) { s.executeUpdate(q); }
        }
    }

    @BeforeClass
    public static void emptyServer() throws Exception {
        // The user is dropped for both host forms a local login may use; IF EXISTS keeps the first
        // run from failing.
        root("DROP DATABASE IF EXISTS " + DB, "DROP USER IF EXISTS '" + DB + "'@'localhost'", "DROP USER IF EXISTS '" + DB + "'@'127.0.0.1'");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        emptyServer();
    }

    // ------------------------------------------------------------------------

    @Test
    public void initTablesCreatesDatabaseUserTablesAndSysAdmin() throws Exception {
        // Exit code 0 means the job succeeded; the root login lets it create the database and the
        // user as well as the tables.
        assertEquals(0, DBConfig._main(args("-tables=tca", "-rootUser=root", "-rootPass=root", "-createSysAdmin")));
        /* the configured user logs in and sees every table */
        assertEquals("Account,Device,EventData,Geozone,Resource,SystemProps,User", query(DB, "pw1",
            "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() ORDER BY TABLE_NAME"));
        assertEquals("sysadmin", query(DB, "pw1", "SELECT accountID FROM Account"));
        assertEquals("sysadmin/admin", query(DB, "pw1", "SELECT CONCAT(accountID,'/',userID) FROM User"));
        assertEquals("1.2.2", query(DB, "pw1", "SELECT value FROM SystemProps WHERE propertyID='version.gts'"));
    }

    @Test
    public void initTablesRerunKeepsRowsAndAddsDroppedColumn() throws Exception {
        // The options are given with ':' instead of '=', and _main must accept both.
        assertEquals(0, DBConfig._main(args("-tables:tca", "-rootUser:root", "-rootPass:root")));
        // A row is inserted and a column dropped behind the job's back, so the rerun must restore
        // the column without losing the row.
        root("INSERT INTO " + DB + ".Device (accountID,deviceID,uniqueID) VALUES ('a1','d1','imei_42')",
             "ALTER TABLE " + DB + ".Device DROP COLUMN description");
        /* without a root login: tables and columns only */
        assertEquals(0, DBConfig._main(args("-tables:tca", "-createSysAdmin")));
        // CONCAT yields NULL if any argument is NULL, so "imei_42/" shows the row survived and the
        // re-added column holds an empty string.
        assertEquals("imei_42/", query(DB, "pw1", "SELECT CONCAT(uniqueID,'/',description) FROM Device"));
        /* an unknown -tables value is refused */
        assertEquals(1, DBConfig._main(args("-tables=x")));
    }

}
