/*
 * Starts the tzavl08 server with its command handler against a database of its own, then acts as a
 * device over UDP and TCP and as a client on the command port. The UDP test checks stored events
 * and input state, then sends commands and reads the replies that arrive at the device socket or
 * in the SMS log. The TCP test checks that a command reaches a device over the TCP connection it
 * sent its packet on. Rows are read through plain JDBC with polling, since the server stores them
 * on its own threads.
 */
package org.valletia.opt.servers.tzavl08;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.db.DBConfig;
import org.valletia.opt.servers.TrackServerAdapter;

/**
*** tzavl08 server behind the licence check: ASCII packets by UDP and TCP, commands on the command port
**/
public class TrackServerTest
{

    private static final String DB  = "gts_dcs2_t08";
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/";

    static String query(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL + DB, "root", "root");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            StringBuffer sb = new StringBuffer();
            while (rs.next()) { sb.append((sb.length() > 0)? ";" : "").append(rs.getString(1)); }
            return sb.toString();
        }
    }

    static void root(String... stmts) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", "root"); Statement s = c.createStatement()) {
            for (String q : stmts) { s.executeUpdate(q); }
        }
    }

    static String rows(int n, String sql) throws Exception {
        String r = "";
        // Waits up to 50 × 100 ms for at least n rows; an empty result also splits to one element,
        // hence the isEmpty test.
        for (int i = 0; (i < 50) && (r.isEmpty() || (r.split(";").length < n)); i++) {
            Thread.sleep(100L);
            r = query(sql);
        }
        return r;
    }

    static String command(String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 31319)) {
            // A command is one line "account device config commandID"; the reply read back is one
            // status line such as SUCCESS.
            s.getOutputStream().write((line + "\n").getBytes());
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    /* "$$" + 2 hex digits of total length + text */
    static byte[] packet(String text) {
        // The two hex digits count the whole packet, including "$$" and themselves: a 10-character
        // text gives "$$0E" followed by it.
        return String.format("$$%02X%s", text.length() + 4, text).getBytes();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        root("DROP DATABASE IF EXISTS " + DB);
        DBConfig.cmdLineInit(new String[] { "-db.sql.dbname=" + DB, "-db.sql.user=root", "-db.sql.password=root",
            "-tzavl08.tcpPort=31318", "-tzavl08.udpPort=31318", "-tzavl08.commandPort=31319" }, false);
        assertTrue(DBConfig.initTables("root", "root", false));
        // uniqueID is "imei_" plus the IMEI the packets carry.
        root("INSERT INTO " + DB + ".Device (accountID,deviceID,uniqueID,deviceCode) VALUES ('demo','demo2','imei_352000000000002','')");
        // Started through the adapter with AVL08CommandHandler so the command port answers.
        assertTrue(TrackServerAdapter.startTrackServer(Main.getServerConfig(null), TrackServer.class, AVL08CommandHandler.class, false));
    }

    @AfterClass
    public static void dropDB() throws Exception {
        root("DROP DATABASE IF EXISTS " + DB);
    }

    @Test
    public void udpPacketsEventsAndCommands() throws Exception {
        String body = "|01$GPRMC,101500,A,4807.0380,N,01131.0000,E,000.0,084.4,150625,,|0|0|0|000000010000|0|0380|01200250|12340567|255|0|0|RFID01";
        // (configInit is not called: its licence check throttles each session)
        try (DatagramSocket dev = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            InetAddress lh = InetAddress.getByName("127.0.0.1");
            // A too-short packet, one with a bad ID, one from an unknown IMEI and one from demo2's
            // IMEI; the expected rows come from the last.
            for (byte p[] : new byte[][] { "$$08abcd".getBytes(), packet("xx" + body), packet("352999999999999" + body), packet("352000000000002" + body) }) {
                dev.send(new DatagramPacket(p, p.length, lh, 31318));
            }
            // input 3 turned on (F423), then the event 01 (F841) with battery, analog, cell tower, temperature, RFID
            assertEquals("F423;F841,3.8,0.5,1.2,2.5,lac=1234,cid=567,25.5,RFID01", rows(2,
                "SELECT IF(statusCode=0xF423,'F423',CONCAT(HEX(statusCode),',',batteryVolts,',',ROUND(batteryLevel,1),',',analog0,',',analog1,',',"
                + "SUBSTRING_INDEX(cellTower,',',-2),',',thermoAverage0,',',rfidTag)) FROM EventData WHERE timestamp=1749982500 ORDER BY statusCode"));
            // lastInputState 8 is 1 << 3, input 3 set, and the only device with a nonzero state.
            assertEquals("8", rows(1, "SELECT lastInputState FROM Device WHERE lastInputState>0"));

            // command by UDP to the address the device sent from
            assertEquals("SUCCESS", command("demo demo2 config LocateNow"));
            DatagramPacket in = new DatagramPacket(new byte[200], 200);
            // A three-second timeout, so a missing reply fails the test instead of blocking it.
            dev.setSoTimeout(3000);
            dev.receive(in);
            assertEquals("**r,imei_352000000000002,C00", new String(in.getData(), 0, in.getLength()));
            // The device row records the last command and its outcome.
            assertEquals("LocateNow,SUCCESS", query("SELECT CONCAT(lastCommandID,',',lastCommandState) FROM Device WHERE deviceID='demo2'"));
            assertEquals("INVALID_DEVICE", command("demo nosuch config LocateNow"));
            assertEquals("INVALID_COMMAND", command("demo demo2 config NoSuchCommand"));
            // Only UDP packets came from the device in this test, so no TCP session exists for it.
            assertEquals("NO_SESSION", command("demo demo2 config TcpLocateNow"));
            // SMS through the stand-in gateway (it appends to logs/sms.log)
            java.io.File sms = new java.io.File("logs/sms.log");
            // The log length before the command, so only the text it appends is searched.
            long len = sms.length();
            assertEquals("SUCCESS", command("demo demo2 config SmsLocateNow"));
            assertTrue(new String(java.nio.file.Files.readAllBytes(sms.toPath())).substring((int)len).contains("to=imei_352000000000002 **r,imei_352000000000002,C00"));
        }
    }

    @Test
    public void tcpSessionTakesCommand() throws Exception {
        String body = "|AA$GPRMC,101700,A,4807.0380,N,01131.0000,E,000.0,084.4,150625,,|0|0|0|000000000000|0|0380|01200250|12340567|255|0|0|";
        try (Socket dev = new Socket("127.0.0.1", 31318)) {
            // The packet opens a TCP session the server can later answer on.
            dev.getOutputStream().write(packet("352000000000002" + body));
            // Waits for the event at 10:17:00 (1749982500 + 120) so the session is known before
            // the command is sent.
            rows(1, "SELECT timestamp FROM EventData WHERE timestamp=1749982620");
            assertEquals("SUCCESS", command("demo demo2 config TcpLocateNow"));
            dev.setSoTimeout(3000);
            byte b[] = new byte[100];
            // The reply arrives on the same socket the device sent from.
            int n = dev.getInputStream().read(b);
            assertEquals("**r,imei_352000000000002,C00", new String(b, 0, n));
        }
    }

}
