/*
 * Checks record keys, where clauses, column repair, partial updates, the factory tree and device
 * event logic against a MariaDB database of its own, handled as root. setUp recreates the
 * database, points DBConfig at it and creates the tables before any test runs; the final argument
 * to initTables is expected to add the sysadmin account, which two tests load. All tests share
 * that database, and rows they insert stay until tearDown drops it. Direct SQL is used both to
 * arrange table state and to check what the DB layer wrote.
 */
package org.valletia.dbtools;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.db.AccountRecord;
import org.valletia.db.DBConfig;
import org.valletia.db.StatusCodes;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.util.GeoPoint;

/**
*** Rules of the DB layer against MariaDB (a database of its own, as root)
**/
public class DBRulesTest
{

    private static final String DB = "gts_dbrulestest";

    /**
     * Connects without a default database, so statements name the table as database.table.
     */
    private static void sql(String... stmts) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "root");
             Statement s = c.createStatement()) {
            for (String q : stmts) { s.executeUpdate(q); }
        }
    }

    private static String query(String q) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DB, "root", "root");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(q)) {
            // Only the first column of the first row is read; no rows gives null.
            return rs.next()? rs.getString(1) : null;
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        sql("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB);
        // The db.sql settings are set before initTables, so the tables are created in this
        // database.
        DBConfig.cmdLineInit(new String[] { "-db.sql.dbname=" + DB, "-db.sql.user=root", "-db.sql.password=root" }, false);
        assertTrue(DBConfig.initTables(null, null, true));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        sql("DROP DATABASE IF EXISTS " + DB);
    }

    // ------------------------------------------------------------------------

    @Test
    public void keysAndWhereClauses() throws Exception {
        // The quote in the account ID tests escaping in the generated SQL.
        DBRecordKey key = new EventData.Key("o'x", "d1", 1700000000L, 0xF020);
        key.getDBRecord().insert();
        assertTrue(key.exists());
        // latitude is not part of the key, so the key refuses it.
        assertFalse(key.setFieldValue("latitude", 1.0)); // not a key field
        /* partial: the leading keys with values, up to the first gap */
        DBRecordKey part = EventData.getFactory().createKey();
        part.setFieldValue("accountID", "o'x");
        // deviceID stays unset, leaving a gap after accountID.
        part.setFieldValue("timestamp", "1700000000");
        String where = part.getWhereClause(DBWhere.KEY_PARTIAL_FIRST);
        // The clause stops at the gap, so timestamp is left out; the quote is escaped with a
        // backslash.
        assertEquals("WHERE `accountID`='o\\'x'", where);
        assertEquals(1L, EventData.getFactory().getRecordCount(where, false));
        // A key with no values gives an empty string rather than a bare "WHERE".
        assertEquals("", EventData.getFactory().createKey().getWhereClause(DBWhere.KEY_PARTIAL_FIRST));
        try {
            part.getWhereClause(DBWhere.KEY_FULL);
            fail("full key with a gap");
        } catch (DBException dbe) { /* expected */ }
        try {
            // Reading with true needs every key field, so the gap makes it throw.
            part.getDBRecord(true);
            fail("read with an incomplete key");
        } catch (DBException dbe) { /* expected */ }
        try {
            // Non-numeric text for a numeric field throws rather than defaulting.
            EventData.getFactory().getField("statusCode").parseStringValue("abc");
            fail("bad number");
        } catch (DBException dbe) { /* expected */ }
        /* read back, delete */
        assertEquals(Integer.valueOf(0xF020), key.getDBRecord(true).getFieldValue("statusCode"));
        key.delete();
        assertNull(key.getDBRecord(true));
    }

    @Test
    public void columnValidation() throws Exception {
        DBFactory<Device> fact = Device.getFactory();
        // One column is removed and another shrunk, so both repair paths are needed.
        sql("ALTER TABLE " + DB + ".Device DROP COLUMN uniqueID", "ALTER TABLE " + DB + ".Device MODIFY deviceCode VARCHAR(10)");
        // With no flags the check only reports a mismatch and changes nothing.
        assertFalse(fact.validateColumns(0, true));
        assertFalse(fact.getTableColumnTypes().containsKey("uniqueID"));
        // Adding columns alone is not enough, since deviceCode still has the wrong type.
        assertFalse(fact.validateColumns(DBFactory.VALIDATE_ADD_COLUMNS, true)); // type still differs
        assertEquals("varchar(40)", fact.getTableColumnTypes().get("uniqueID"));
        // With both flags the table matches again and the result turns true.
        assertTrue(fact.validateColumns(DBFactory.VALIDATE_ADD_COLUMNS | DBFactory.VALIDATE_ALTER_COLUMNS, true));
        assertEquals("varchar(24)", fact.getTableColumnTypes().get("deviceCode"));
        assertTrue(DBAdmin.verifyTablesExist());
    }

    @Test
    public void passwordUpdateWritesOnlyThePasswordEncoded() throws Exception {
        Account acct = AccountRecord.getSystemAdminAccount();
        // The password is stored encoded, not as the plain text.
        acct.setDecodedPassword(null, "s3cret");
        // This change is only in memory, since description is not in the update list below.
        acct.setFieldValue("description", "not saved");
        acct.update(new String[] { "password" });
        String stored = query("SELECT password FROM Account WHERE accountID='sysadmin'");
        // The stored value has the form "sha256:salt:digest", with salt and digest in hex.
        String p[] = stored.split(":");
        assertEquals("sha256", p[0]);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(hex(p[1])); // salt
        // The digest covers the salt bytes then the password bytes; %064x keeps leading zeros so
        // it matches the 64-digit stored hex.
        assertEquals(p[2], String.format("%064x", new java.math.BigInteger(1, md.digest("s3cret".getBytes("UTF-8")))));
        // The description is unchanged, proving only the listed field was written.
        assertEquals("System Administrator", query("SELECT description FROM Account WHERE accountID='sysadmin'"));
    }

    private static byte[] hex(String h) {
        byte b[] = new byte[h.length() / 2];
        // Two hex digits make each byte, so "0aff" gives {10, -1}.
        for (int i = 0; i < b.length; i++) { b[i] = (byte)Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16); }
        return b;
    }

    @Test
    public void factoryTreeLevels() throws Exception {
        DBFactoryTree root[] = DBFactoryTree.getDBFactoryTree(DBAdmin.getTableFactory(Account.TABLE_NAME()));
        // Account is the only root of its tree.
        assertEquals(1, root.length);
        DBFactoryTree acct = root[0];
        assertEquals(0, acct.getLevel());
        assertTrue(acct.hasParentDBRecord());
        assertEquals("[User, Device, Geozone]", java.util.Arrays.toString(acct.getChildren()));
        DBFactoryTree dev = acct.getChildren()[1], evt = dev.getChildren()[0];
        assertEquals("EventData", evt.toString());
        assertEquals(2, evt.getLevel());
        assertFalse(evt.hasChildren());
        /* the open parent records preset the leading key values */
        assertFalse(dev.hasParentDBRecord());
        acct.setDBRecord(AccountRecord.getSystemAdminAccount());
        DBRecordKey dk = Device.getFactory().createKey();
        dk.setFieldValue("accountID", "sysadmin");
        dk.setFieldValue("deviceID", "car1");
        dev.setDBRecord(dk.getDBRecord());
        Map<DBField,Object> km = evt.getKeyMap();
        // The four EventData key values come in key order: the first two are taken from the
        // records open in the ancestor nodes, and the others stay null.
        assertEquals("[sysadmin, car1, null, null]", km.values().toString());
        // The map keys are the node's own field objects, checked by identity.
        assertSame(evt.getField("timestamp"), km.keySet().toArray()[2]);
    }

    @Test
    public void deviceEventsGeozonesAndOdometer() throws Exception {
        // The rows go in by SQL, so the device is found below only through its uniqueID.
        sql("INSERT INTO " + DB + ".Device (accountID,deviceID,uniqueID) VALUES ('acme','truck','imei_7')",
            "INSERT INTO " + DB + ".Geozone (accountID,geozoneID,latitude,longitude,radius) VALUES ('acme','yard',10.0,20.0,500)");
        Device dev = Device.loadDeviceByUniqueID("imei_7");
        assertNull(Device.loadDeviceByUniqueID("imei_8"));
        GeoPoint inYard = new GeoPoint(10.001, 20.0), away = new GeoPoint(10.1, 20.0);
        assertNull(dev.getLastValidLocation());
        /* first fix inside the zone: arrive */
        List<Device.GeozoneTransition> gt = dev.checkGeozoneTransitions(1000L, inYard);
        assertEquals(1, gt.size());
        assertEquals(StatusCodes.STATUS_GEOFENCE_ARRIVE, gt.get(0).getStatusCode());
        // A key that is not read from the database gives a new record to fill in.
        EventData ev = (EventData)new EventData.Key("acme", "truck", 1000L, 0xF020).getDBRecord();
        ev.setGeoPoint(inYard);
        ev.setOdometerKM(dev.getNextOdometerKM(inYard));
        assertTrue(dev.insertEventData(ev));
        // A second insert with the same key is refused with false, not an exception.
        assertFalse(dev.insertEventData(ev)); // same key again
        // Staying inside the zone gives null, not an empty list.
        assertNull(dev.checkGeozoneTransitions(1001L, inYard));
        // 0.0001 degrees of latitude is about 11 m, inside the 50 m limit.
        assertTrue(dev.isNearLastValidLocation(new GeoPoint(10.0011, 20.0), 50.0));
        /* leaving: depart, and the odometer grows by the distance (about 11 km) */
        assertEquals(StatusCodes.STATUS_GEOFENCE_DEPART, dev.checkGeozoneTransitions(2000L, away).get(0).getStatusCode());
        // The move is 0.099 degrees of latitude, about 11.0 km, within 10.9 ± 0.2.
        assertEquals(10.9, dev.getNextOdometerKM(away), 0.2);
        dev.setIpAddressCurrent("127.0.0.1");
        // Writes the changed device fields, including the last valid latitude from the inserted
        // event.
        dev.updateChangedEventFields();
        assertEquals("127.0.0.1/10.001", query("SELECT CONCAT(ipAddressCurrent,'/',lastValidLatitude) FROM Device WHERE deviceID='truck'"));
    }

}
