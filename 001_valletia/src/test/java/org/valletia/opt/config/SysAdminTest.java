/*
 * Exercises creating and changing the SystemAdmin password through AccountRecord, Account and User
 * against a scratch MariaDB database. init drops and recreates that database and its tables, and
 * CheckInstallTest calls it too. isPassword recomputes the stored salted SHA-256 hash to confirm
 * which plain password was saved. The last test points the port at one where nothing listens and
 * expects a DBException.
 */
package org.valletia.opt.config;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.db.AccountRecord;
import org.valletia.db.DBConfig;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.User;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.RTConfig;

/** Utilities > Create/Change SystemAdmin password, the DB path GTSConfig takes, against MariaDB (a scratch database) */
public class SysAdminTest
{

    @BeforeClass
    public static void init() throws Exception
    {
        DBConfig.cmdLineInit(new String[] { "-db.sql.dbname=gts_cfgtest" }, true);
        // Root credentials are needed to drop the database, and that connection is closed before
        // the tables are created.
        try (Connection c = DBProvider.openConnection(null, "root", "root")) {
            c.createStatement().executeUpdate("DROP DATABASE IF EXISTS `gts_cfgtest`");
        }
        // The tables are created anew, so every run starts with no SystemAdmin account.
        assertTrue(DBConfig.initTables("root", "root", false));
    }

    /* true if 'stored' ("sha256:SALT:HASH") is the encoding of 'pass' */
    private static boolean isPassword(Object stored, String pass) throws Exception
    {
        // The stored form has three ':'-separated parts: an algorithm tag, a hex salt and a hex
        // hash.
        String s[] = String.valueOf(stored).split(":");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The hash is SHA-256 over the salt bytes followed by the UTF-8 password, compared as
        // lowercase hex.
        md.update(java.util.HexFormat.of().parseHex(s[1]));
        return (s.length == 3) && java.util.HexFormat.of().formatHex(md.digest(pass.getBytes("UTF-8"))).equals(s[2]);
    }

    @Test
    public void testCreateThenChangePassword() throws Exception
    {
        /* none yet: "Create SystemAdmin Account" */
        assertNull(AccountRecord.getSystemAdminAccount());
        // Creating the account also sets the same password on its admin user, as the next two
        // checks show.
        AccountRecord.createSystemAdminAccount("first");
        Account acct = AccountRecord.getSystemAdminAccount();
        assertTrue(isPassword(acct.getFieldValue("password"), "first"));
        assertTrue(isPassword(User.getUser(acct, User.getAdminUserID()).getFieldValue("password"), "first"));
        /* exists: "Change SystemAdmin Password", for the account and its admin user */
        acct.setDecodedPassword(null, "second");
        // Only the password column is written. The account and its admin user are separate
        // records, and each needs its own update.
        acct.update(new String[] { "password" });
        User admin = User.getUser(acct, User.getAdminUserID());
        admin.setDecodedPassword(null, "second");
        admin.update(new String[] { "password" });
        assertTrue(isPassword(AccountRecord.getSystemAdminAccount().getFieldValue("password"), "second"));
        assertTrue(isPassword(User.getUser(acct, User.getAdminUserID()).getFieldValue("password"), "second"));
    }

    @Test
    public void testDatabaseDownThrows()
    {
        int port = DBProvider.getDBPort();
        RTConfig.setString("db.sql.port", "1"); // nothing listens there: the Utilities menu is left out
        // Drops the cached connection so the next call connects again, now using port 1.
        DBProvider.closeConnection();
        try {
            AccountRecord.getSystemAdminAccount();
            fail("DBException expected");
        } catch (DBException dbe) {
            // expected
        } finally {
            RTConfig.setString("db.sql.port", String.valueOf(port));
            // Restores the port and drops the failed connection, so later tests reconnect to the
            // real server.
            DBProvider.closeConnection();
        }
    }

}
