/*
 * Reads one device communication server's settings on demand from runtime config keys prefixed
 * with its name. It parses ports, timeouts, hex or decimal numbers, class names, status-code
 * translations and command templates each time a getter is called, and holds nothing but the name.
 * Static helpers support the servers built on it: battery level scaling, device lookup by unique
 * ID with prefixes, starting listener threads (including a TCP command listener) and the log file
 * path. Command expands a configured template for a device and records the last command on it.
 * EventDataAnalogField scales an analog reading and stores it in an EventData column.
 */
package org.valletia.db;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.valletia.db.DCServerFactory.ResultCode;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.dbtools.DBException;
import org.valletia.util.ClientPacketHandler;
import org.valletia.util.DateTime;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.ServerSocketThread;
import org.valletia.util.StringTools;

/**
*** Settings of one device communication server, read from the runtime config keys "<name>.*"
**/
public class DCServerConfig
{

    // ------------------------------------------------------------------------

    /* battery volts -> level 0..1 within range {min,max} */
    public static double CalculateBatteryLevel(double volts, double range[])
    {
        // A missing or short range, or one whose max is not above its min, gives 0 rather than
        // dividing by zero or by a negative span.
        if ((range == null) || (range.length < 2) || (range[1] <= range[0])) {
            return 0.0;
        }
        // Linear position within the range; e.g. 3.9 volts with range {3.5,4.1} gives 0.4/0.6,
        // about 0.667.
        double lvl = (volts - range[0]) / (range[1] - range[0]);
        // Clamped to 0..1, so with that range 3.2 volts gives 0 and 4.3 gives 1.
        return (lvl < 0.0)? 0.0 : (lvl > 1.0)? 1.0 : lvl;
    }

    /* the device of a unique ID, tried with each configured prefix (null if none) */
    public static Device loadDeviceUniqueID(DCServerConfig dcs, String id)
    {
        if (StringTools.isBlank(id)) {
            return null;
        }
        // Without a server config the default prefixes "imei_" and then "" are tried, so ID 123 is
        // looked up as "imei_123" and then as "123".
        String pfx[] = (dcs != null)? dcs.getUniquePrefix() : DEFAULT_UNIQUEID_PREFIX;
        for (String p : pfx) {
            try {
                Device dev = Device.loadDeviceByUniqueID(p + id);
                if (dev != null) {
                    return dev;
                }
            } catch (Throwable th) {
                // A lookup error ends the search with null; the remaining prefixes are not tried.
                Print.logException("Device lookup failed: " + p + id, th);
                return null;
            }
        }
        return null;
    }

    /* start a listener thread */
    public static void startServerSocketThread(ServerSocketThread sst, String type)
    {
        // A null thread is skipped without logging.
        if (sst != null) {
            Print.logInfo("Starting %s listener: %s", type, sst.getName());
            sst.start();
        }
    }

    /* listen for command requests (one text line each) on a TCP port */
    public static ServerSocketThread startCommandHandler(int port, Class<? extends CommandPacketHandler> handlerClass)
        throws Throwable
    {
        ServerSocketThread sst = new ServerSocketThread(port);
        sst.setName("CommandListener_" + port);
        sst.setTextPackets(true);
        sst.setBackspaceChar(null);
        // A request line ends at either CR or LF, and the terminator is not passed on with the
        // packet.
        sst.setLineTerminatorChar(new int[] { '\r', '\n' });
        sst.setIgnoreChar(null);
        // Request lines are limited to between 1 and 1024 characters.
        sst.setMaximumPacketLength(1024);
        sst.setMinimumPacketLength(1);
        // Times are in milliseconds: 10 s of idle time or of waiting for a packet, and 20 s for
        // the whole session.
        sst.setIdleTimeout(10000L);
        sst.setPacketTimeout(10000L);
        sst.setSessionTimeout(20000L);
        sst.setTerminateOnTimeout(true);
        sst.setClientPacketHandlerClass(handlerClass);
        sst.setIncludePacketLineTerminator(false);
        // The thread is started here, so the caller receives it already running.
        DCServerConfig.startServerSocketThread(sst, "Command");
        return sst;
    }

    /* log to a remote log server: none is part of these programs, local logging stays */
    public static void startRemoteLogging(DCServerConfig dcs)
    {
        // no remote log server is configured
    }

    /* GTS_HOME/logs/<jar name>.log */
    public static File getLogFilePath(File jarPath)
    {
        // Without a jar path there is no log file path.
        if (jarPath == null) {
            return null;
        }
        String name = jarPath.getName();
        // Only a trailing ".jar" is removed; e.g. "myserver.jar" maps to logs/myserver.log under
        // GTS_HOME.
        name = name.endsWith(".jar")? name.substring(0, name.length() - 4) : name;
        // Made absolute and normalized, so a GTS_HOME of "." resolves against the working
        // directory.
        return new File(DBConfig.get_GTS_HOME(), "logs/" + name + ".log").toPath().toAbsolutePath().normalize().toFile();
    }

    // ------------------------------------------------------------------------

    public enum CommandProtocol { UDP, TCP, SMS };

    /**
    *** A configured device command: "<name>.command.<cmd>=<protocol>,<template>"
    *** ("${0}".. are the arguments; "${uniqueID}", "${deviceID}", "${accountID}"), SMS handler
    *** class in "<name>.command.<cmd>.smsHandler"
    **/
    public static class Command
    {
        private String name     = null;
        private String protocol = null;
        private String template = "";
        private String handler  = null;
        public Command(String name, String value, String handler) {
            this.name = name;
            // Only the first comma splits, so the template may itself contain commas; e.g.
            // "tcp,SET ${0},${1}" gives protocol "tcp" and template "SET ${0},${1}".
            int c = value.indexOf(',');
            // Without a comma the whole value is the template and the protocol is blank, which
            // makes getCommandProtocol return its default.
            this.protocol = (c >= 0)? value.substring(0, c).trim() : "";
            this.template = (c >= 0)? value.substring(c + 1) : value;
            this.handler  = handler;
        }
        public String getName() {
            return this.name;
        }
        /**
         * Device placeholders are filled first, then each argument by its position.
         */
        public String getCommandString(Device device, String args[]) {
            String s = this.template;
            if (device != null) {
                s = StringTools.replace(s, "${uniqueID}" , device.getUniqueID());
                s = StringTools.replace(s, "${deviceID}" , device.getDeviceID());
                s = StringTools.replace(s, "${accountID}", device.getAccountID());
            }
            for (int i = 0; (args != null) && (i < args.length); i++) {
                // Arguments are trimmed; e.g. template "RATE=${0}" with args {" 30 "} gives
                // "RATE=30".
                s = StringTools.replace(s, "${" + i + "}", StringTools.trim(args[i]));
            }
            // Numbered placeholders left without an argument are removed, so "A${0}B${1}" with the
            // single argument "x" gives "AxB". Named placeholders stay as written when no device
            // is given.
            return s.replaceAll("\\$\\{[0-9]+\\}", "");
        }
        public CommandProtocol getCommandProtocol(CommandProtocol dft) {
            if (StringTools.isBlank(this.protocol)) {
                return dft;
            }
            // Matching ignores case, so "udp" gives UDP. A non-blank name that matches no protocol
            // gives null, not the default.
            for (CommandProtocol cp : CommandProtocol.values()) {
                if (cp.name().equalsIgnoreCase(this.protocol)) {
                    return cp;
                }
            }
            return null;
        }
        public String getCommandProtocolHandler() {
            return this.handler;
        }
        /* records the command sent and its result on the device (and saves them when 'update') */
        public void setDeviceCommandAttributes(ResultCode rc, Device device, String cmdStr, boolean update) {
            // "<account>/<device>", or "?" when there is no device; it is used only in the log
            // line.
            String dev = (device != null)? DCServerFactory.createTcpSessionID(device) : "?";
            Print.logInfo("Command %s to %s: '%s' -> %s", this.name, dev, cmdStr, rc);
            if (device == null) {
                return;
            }
            // Time, command name and result name are always set in memory. Only with 'update' are
            // those three columns written, and a failed write is logged, not thrown.
            device.setFieldValue(Device.FLD_lastCommandTime , DateTime.getCurrentTimeSec());
            device.setFieldValue(Device.FLD_lastCommandID   , this.name);
            device.setFieldValue(Device.FLD_lastCommandState, String.valueOf(rc));
            if (update) {
                try {
                    device.update(new String[] { Device.FLD_lastCommandTime, Device.FLD_lastCommandID, Device.FLD_lastCommandState });
                } catch (DBException dbe) {
                    Print.logException("Unable to save the last command of " + dev, dbe);
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** An analog input stored in an EventData column: "<gain>,<offset>,<column>"
    *** (blank gain/offset take the defaults)
    **/
    public static class EventDataAnalogField
    {
        private int    ain    = 0;
        private double gain   = 0.0;
        private double offset = 0.0;
        private String field  = null;
        public EventDataAnalogField(int ain, String cfg, double dftGain, double dftOffset) {
            // A part that is not given falls back; e.g. "0.01" alone gives gain 0.01, the default
            // offset and no column.
            String v[] = StringTools.split(StringTools.trim(cfg), ',');
            this.ain    = ain;
            this.gain   = StringTools.parseDouble((v.length > 0)? v[0].trim() : null, dftGain);
            this.offset = StringTools.parseDouble((v.length > 1)? v[1].trim() : null, dftOffset);
            this.field  = (v.length > 2)? v[2].trim() : null;
        }
        public double getGain() {
            return this.gain;
        }
        public double getOffset() {
            return this.offset;
        }
        public double convert(double v) {
            // Linear scaling; e.g. gain 0.01 and offset -5 turn a raw 1200 into 7.0.
            return (v * this.gain) + this.offset;
        }
        public boolean saveEventDataFieldValue(EventData ev, double value) {
            // False when there is no event, no column is configured, or setFieldValue reports
            // failure. The value is stored as given, without convert being applied.
            return (ev != null) && !StringTools.isBlank(this.field) && ev.setFieldValue(this.field, value);
        }
        public String toString() {
            return "ain=" + this.ain + ",gain=" + this.gain + ",offset=" + this.offset + ",field=" + StringTools.trim(this.field);
        }
    }

    // ------------------------------------------------------------------------

    public static final String DEFAULT_UNIQUEID_PREFIX[] = { "imei_", "" };

    /**
     * The key prefix: every setting below is read as "<name>.<key>".
     */
    private String name = null;

    public DCServerConfig(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public File getConfigFile()
    {
        return RTConfig.getLoadedConfigFile();
    }

    /* value of "<name>.<key>" */
    private String _prop(String key, String dft)
    {
        return RTConfig.getString(this.name + "." + key, dft);
    }

    private long _long(String key, long dft)
    {
        String v = StringTools.trim(this._prop(key, null));
        // Hex needs a "0x" or "0X" prefix; e.g. "0x1F" gives 31, and bad hex digits give the
        // default.
        if (v.startsWith("0x") || v.startsWith("0X")) {
            try { return Long.parseLong(v.substring(2), 16); } catch (NumberFormatException nfe) { return dft; }
        }
        // Any other text goes to StringTools.parseLong with the same default.
        return StringTools.parseLong(v, dft);
    }

    private int[] _ports(String key)
    {
        // Comma-separated list; e.g. "31200, 0,31201" keeps 31200 and 31201, because entries that
        // do not parse to a positive number are dropped.
        String v[] = StringTools.split(StringTools.trim(this._prop(key, "")), ',');
        List<Integer> list = new ArrayList<Integer>();
        for (String p : v) {
            int port = StringTools.parseInt(p.trim(), 0);
            if (port > 0) { list.add(port); }
        }
        // Copied into a plain array, in the order given; an unset key gives an empty array.
        int ports[] = new int[list.size()];
        for (int i = 0; i < ports.length; i++) { ports[i] = list.get(i); }
        return ports;
    }

    /* full key, e.g. "tzavl08.analog.1" */
    public String getStringProperty(String key, String dft)
    {
        // Unlike the private getters, no server name is put in front of the key.
        return RTConfig.getString(key, dft);
    }

    // ------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> _class(String key, Class<T> base, Class<? extends T> dft)
    {
        // A blank class name silently means the default.
        String cn = this._prop(key, null);
        if (StringTools.isBlank(cn)) {
            return dft;
        }
        try {
            // Class.forName also initializes the class it loads, so its static initializers run
            // here.
            Class<?> c = Class.forName(cn.trim());
            // A null base accepts any class. Otherwise the class must be the base or a subtype of
            // it.
            if ((base == null) || base.isAssignableFrom(c)) {
                return (Class<? extends T>)c;
            }
        } catch (Throwable th) {
            // logged below
        }
        // Reached both when the class cannot be loaded and when it is not a subtype of the base;
        // the default is returned.
        Print.logError("Invalid class '%s' for %s.%s", cn, this.name, key);
        return dft;
    }

    public Class<? extends ClientPacketHandler> getClientPacketHandlerClass(Class<? extends ClientPacketHandler> dft)
    {
        return this._class("clientPacketHandlerClass", ClientPacketHandler.class, dft);
    }

    @SuppressWarnings("unchecked")
    public Class<?> getTrackServerAdapterClass(Class<?> base, Class<?> dft)
    {
        // The casts let an untyped base and default go through the typed helper; the subtype check
        // still uses the given base.
        return this._class("trackServerAdapterClass", (Class<Object>)base, (Class<Object>)dft);
    }

    public Class<? extends CommandPacketHandler> getCommandPacketHandlerClass(Class<? extends CommandPacketHandler> dft)
    {
        return this._class("commandPacketHandlerClass", CommandPacketHandler.class, dft);
    }

    // ------------------------------------------------------------------------

    public int[] getTcpPorts()                      { return this._ports("tcpPort"); }
    public int[] getUdpPorts()                      { return this._ports("udpPort"); }
    /**
     * Port keys also accept hex such as "0x7A12". The long is cast to int, and the value is 0 when
     * the key is unset.
     */
    public int   getCommandDispatcherPort()         { return (int)this._long("commandPort", 0L); }
    public int   getClientCommandPort_udp(int dft)  { return (int)this._long("clientCommandPort.udp", dft); }

    public String[] getUniquePrefix()
    {
        String p = this._prop("uniqueIdPrefix", null);
        // Only a missing key gives the defaults. A key that is present replaces them with its
        // comma-split parts.
        return (p == null)? DEFAULT_UNIQUEID_PREFIX : StringTools.split(p.trim(), ',');
    }

    public ServerSocketThread createServerSocketThread_TCP(int port) throws IOException
    {
        return new ServerSocketThread(port);
    }

    public ServerSocketThread createServerSocketThread_UDP(int port) throws IOException
    {
        // UDP listens on a datagram socket made for the port, while TCP passes just the port
        // number.
        DatagramSocket ds = ServerSocketThread.createDatagramSocket(port);
        return new ServerSocketThread(ds);
    }

    public long getTcpIdleTimeoutMS(long dft)       { return this._long("tcpIdleTimeoutMS", dft); }
    public long getTcpPacketTimeoutMS(long dft)     { return this._long("tcpPacketTimeoutMS", dft); }
    public long getTcpSessionTimeoutMS(long dft)    { return this._long("tcpSessionTimeoutMS", dft); }
    public long getUdpIdleTimeoutMS(long dft)       { return this._long("udpIdleTimeoutMS", dft); }
    public long getUdpPacketTimeoutMS(long dft)     { return this._long("udpPacketTimeoutMS", dft); }
    public long getUdpSessionTimeoutMS(long dft)    { return this._long("udpSessionTimeoutMS", dft); }

    // ------------------------------------------------------------------------

    public double  getMinimumSpeedKPH(double dft)           { return StringTools.parseDouble(this._prop("minimumSpeedKPH", null), dft); }
    public boolean getEstimateOdometer(boolean dft)         { return StringTools.parseBoolean(this._prop("estimateOdometer", null), dft); }
    public boolean getSimulateGeozones(boolean dft)         { return StringTools.parseBoolean(this._prop("simulateGeozones", null), dft); }
    public long    getSimulateDigitalInputs(long dft)       { return this._long("simulateDigitalInputs", dft); }
    public boolean getStatusLocationInMotion(boolean dft)   { return StringTools.parseBoolean(this._prop("statusLocationInMotion", null), dft); }
    public double  getMinimumMovedMeters(double dft)        { return StringTools.parseDouble(this._prop("minimumMovedMeters", null), dft); }

    /* "<min>,<max>" volts */
    public double[] getBatteryLevelRange(double dft[])
    {
        // Fewer than two parts keep the default; e.g. "3.5,4.2" gives {3.5,4.2}, which
        // CalculateBatteryLevel uses as min and max.
        String v[] = StringTools.split(StringTools.trim(this._prop("batteryLevelRange", "")), ',');
        if (v.length < 2) {
            return dft;
        }
        // An unparsable part becomes 0.0; e.g. "x,y" gives {0,0}, for which CalculateBatteryLevel
        // always returns 0.
        return new double[] { StringTools.parseDouble(v[0].trim(), 0.0), StringTools.parseDouble(v[1].trim(), 0.0) };
    }

    /* "<name>.statusCode.<hex code>=<hex code>" (a negative value ignores the event) */
    public int translateStatusCode(int code, int dft)
    {
        // The key holds the code in upper-case hex without padding; e.g. code 0xF020 is read from
        // "<name>.statusCode.F020".
        String v = this._prop("statusCode." + String.format("%X", code), null);
        if (StringTools.isBlank(v)) {
            return dft;
        }
        v = v.trim();
        // Any value starting with "-" gives -1, whatever follows it.
        if (v.startsWith("-")) {
            return -1;
        }
        // The value is read as hex; an unparsable one gives the default.
        return StringTools.parseHexInt(v, dft);
    }

    /* the command "<name>.command.<cmd>" (null if not configured) */
    public Command getCommand(String cmdName)
    {
        // A blank command name is never looked up and gives null.
        String v = StringTools.isBlank(cmdName)? null : this._prop("command." + cmdName, null);
        // The SMS handler key is optional and stays null when it is absent.
        return (v == null)? null : new Command(cmdName, v, this._prop("command." + cmdName + ".smsHandler", null));
    }

    // ------------------------------------------------------------------------

    /* the server jar named "<name>.jar" run by a Java process ("java ... -jar <path>") */
    public File[] getRunningJarPath()
    {
        String jarName = this.name + ".jar";
        List<File> list = new ArrayList<File>();
        // Scans the process entries under /proc. Where /proc is not a directory, listFiles returns
        // null and the result is empty.
        File procs[] = new File("/proc").listFiles();
        for (int i = 0; (procs != null) && (i < procs.length); i++) {
            // Only numeric entry names are processes.
            if (!procs[i].getName().matches("[0-9]+")) {
                continue;
            }
            try {
                // cmdline holds the arguments separated by NUL characters. A process that exits
                // during the scan throws IOException and is skipped.
                String a[] = new String(Files.readAllBytes(new File(procs[i], "cmdline").toPath()), StandardCharsets.UTF_8).split("\0");
                // The program file name must start with "java" (e.g. /usr/bin/java), and there
                // must be at least one argument.
                if ((a.length < 2) || !new File(a[0]).getName().startsWith("java")) {
                    continue;
                }
                for (int n = 1; n < a.length; n++) {
                    // Both "-jar=PATH" and "-jar PATH" are recognised; e.g. "java -jar
                    // lib/myserver.jar" yields lib/myserver.jar.
                    String jar = a[n].startsWith("-jar=")? a[n].substring(5) : (a[n].equals("-jar") && (n + 1 < a.length))? a[n + 1] : null;
                    // Jars are matched by file name only, so jars with that name in different
                    // directories are all listed. The same path seen in several processes is
                    // listed once.
                    if ((jar != null) && new File(jar).getName().equals(jarName) && !list.contains(new File(jar))) {
                        list.add(new File(jar));
                    }
                }
            } catch (IOException ioe) {
                // process ended
            }
        }
        return list.toArray(new File[list.size()]);
    }

}
