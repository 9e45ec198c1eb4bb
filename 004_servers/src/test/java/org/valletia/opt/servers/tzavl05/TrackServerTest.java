/*
 * Runs the tzavl05 server against its own MariaDB database and checks that binary packets sent
 * over one TCP connection are stored as EventData rows. startServer recreates the database, builds
 * the tables, adds one device with an empty device code and starts the listeners. The test then
 * writes four packets and polls the table until two rows appear.
 */
package org.valletia.opt.servers.tzavl05;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.db.DBConfig;

/**
*** tzavl05 server behind the licence check: TCP binary packets in, EventData rows out
**/
public class TrackServerTest
{

    private static final String DB  = "gts_dcs2_t05";
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/";

    static String query(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL + DB, "root", "root");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            StringBuffer sb = new StringBuffer();
            // The first column of each row, joined by ";".
            while (rs.next()) { sb.append((sb.length() > 0)? ";" : "").append(rs.getString(1)); }
            return sb.toString();
        }
    }

    static void root(String... stmts) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", "root"); Statement s = c.createStatement()) {
            for (String q : stmts) { s.executeUpdate(q); }
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        root("DROP DATABASE IF EXISTS " + DB);
        // The TCP and UDP ports come from these settings, not from the arguments to
        // startTrackServer.
        DBConfig.cmdLineInit(new String[] { "-db.sql.dbname=" + DB, "-db.sql.user=root", "-db.sql.password=root",
            "-tzavl05.tcpPort=31305", "-tzavl05.udpPort=31305" }, false);
        assertTrue(DBConfig.initTables("root", "root", false));
        // The uniqueID is "imei_" plus the ID the packets carry; the empty deviceCode is what the
        // test later expects the server to fill in.
        root("INSERT INTO " + DB + ".Device (accountID,deviceID,uniqueID,deviceCode) VALUES ('demo','demo1','imei_352000000000001','')");
        assertTrue(TrackServer.startTrackServer(null, null, 0));
    }

    @AfterClass
    public static void dropDB() throws Exception {
        root("DROP DATABASE IF EXISTS " + DB);
    }

    /* "$$" len BCD-id(10) seq(2) type(1) NMEA "|" value */
    static byte[] packet(String hdr, String bcdId, int type, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte t[] = text.getBytes();
        // The length byte counts everything: 2 header bytes, the length byte, 10 ID bytes, 2
        // sequence bytes and the type byte make 16, plus the text; write keeps only the low 8
        // bits, so a packet must stay under 256 bytes.
        b.write(hdr.charAt(0)); b.write(hdr.charAt(1)); b.write(16 + t.length);
        // Twenty hex digits become ten bytes, two digits each: "352000000000001FFFFF" gives 35 20
        // 00 00 00 00 00 1F FF FF.
        for (int i = 0; i < 20; i += 2) { b.write(Integer.parseInt(bcdId.substring(i, i + 2), 16)); }
        // Sequence number 0x0001 in two bytes, then the type byte.
        b.write(0); b.write(1); b.write(type);
        b.write(t, 0, t.length);
        return b.toByteArray();
    }

    @Test
    public void packetsBecomeEventRows() throws Exception {
        String rmc = "$GPRMC,101500,A,4807.0380,N,01131.0000,E,022.4,084.4,150625,,|12.5";
        try (Socket s = new Socket("127.0.0.1", 31305)) {
            OutputStream out = s.getOutputStream();
            out.write(packet("XX", "352000000000001FFFFF", 0x13, rmc)); // bad header: dropped
            out.write(packet("$$", "999000000000009FFFFF", 0x13, rmc)); // unknown device: unassigned
            out.write(packet("$$", "352000000000001FFFFF", 0x13, rmc));
            out.write(packet("$$", "352000000000001FFFFF", 0x01, rmc.replace("101500", "101600")));
            out.flush();
            String rows = "";
            // Polls up to 50 times at 100 ms; an empty result also splits to one element, so the
            // loop waits for two real rows.
            for (int i = 0; (i < 50) && (rows.split(";").length < 2); i++) {
                Thread.sleep(100L);
                // The values follow from the RMC fields: 4807.0380 N is 48 + 7.038/60 = 48.1173,
                // 01131.0000 E is 11 + 31/60 = 11.5167, 22.4 knots × 1.852 = 41.5 km/h, and the
                // second packet's 101600 is 60 s after the first.
                rows = query("SELECT CONCAT(deviceID,',',timestamp,',',HEX(statusCode),',',ROUND(latitude,4),',',ROUND(longitude,4),',',ROUND(speedKPH,1),',',ROUND(heading,1)) FROM EventData ORDER BY timestamp");
            }
            // 2025-06-15 10:15:00 UTC; location with speed -> in motion (F112); type 01 -> F841
            assertEquals("demo1,1749982500,F112,48.1173,11.5167,41.5,84.4;demo1,1749982560,F841,48.1173,11.5167,41.5,84.4", rows);
            // deviceCode was inserted empty, so this shows the server stored its own name there.
            assertEquals("tzavl05", query("SELECT deviceCode FROM Device WHERE deviceID='demo1'"));
        }
    }

}
