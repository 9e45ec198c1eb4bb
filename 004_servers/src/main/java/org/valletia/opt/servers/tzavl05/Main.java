/*
 * Command-line launcher for the tzavl05 server: main loads properties, configures the packet
 * handler and track server, prints a header, checks the database tables and, given -start, passes
 * the TCP, UDP and command ports to TrackServer before parking the main thread for good. A lazily
 * created DCServerConfig, cached in a static field, is the shared source for ports, the unique-ID
 * prefix list and the handler's settings, so every getter here and
 * TrackClientPacketHandler.configInit read the same instance. The call order in main matters:
 * property init precedes every RTConfig lookup, and configInit runs before the header prints the
 * handler's settings.
 */
package org.valletia.opt.servers.tzavl05;

import org.valletia.db.DBConfig;
import org.valletia.db.DCServerConfig;
import org.valletia.db.DCServerFactory;
import org.valletia.dbtools.DBAdmin;
import org.valletia.opt.servers.DCServerAttributes;
import org.valletia.util.DateTime;
import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

public class Main
{
    
    // ------------------------------------------------------------------------

    // command line arguments:
    public static final String  ARG_HELP[]             = new String[] { "help", "h" };
    /**
     * Each array lists alternative spellings of one option; the whole array goes to RTConfig, so
     * either name is accepted.
     */
    public static final String  ARG_CMD_PORT[]         = new String[] { "command", "cmd" };
    public static final String  ARG_START[]            = new String[] { "start" };
    
    // ------------------------------------------------------------------------
    
    // Required by DCServerFactory in order to create a new instance of the Main Run-time object
    public static String DCServerFactory_LoadName()
    {
        // The factory loads this server under its context name, not the bare device code.
        return Main.getServerContextName();
    }
    
    // ------------------------------------------------------------------------

    /* return the name of this server */
    public static String getServerName() 
    {
        return Constants.DEVICE_CODE;
    }
    
    /* return the server id for this server */
    public static String getServerContextName() 
    {
        // Derived from the device code by RTConfig; this name is the lookup key for the
        // DCServerConfig below.
        return RTConfig.getContextName(Main.getServerName());
    }
    
    // ------------------------------------------------------------------------
    
    /* return DCServerConfig instance for this server */
    private static DCServerConfig dcServerCfg = null;
    public static DCServerConfig getServerConfig()
    {
        // The first call creates the config (createNew is true) and starts remote logging once;
        // later calls return the cached instance. If the factory hands back null, the field stays
        // null and the next call tries again.
        if (Main.dcServerCfg == null) {
            Main.dcServerCfg = DCServerFactory.getServerConfig(Main.getServerContextName(), true/*createNew*/);
            DCServerConfig.startRemoteLogging(Main.dcServerCfg);
        }
        return Main.dcServerCfg;
    }
    
    /* return array of TCP ports that this server will listen on */
    public static int[] getTcpPorts() 
    {
        DCServerConfig dcs = Main.getServerConfig();
        if (dcs != null) {
            // When no config exists, null is returned after logging; the UDP getter below follows
            // the same rule.
            return dcs.getTcpPorts();
        } else {
            Print.logError("DCServerConfig not found for server: " + Main.getServerName());
            return null;
        }
    }
    
    /* return array of UDP ports that this server will listen on */
    public static int[] getUdpPorts() 
    {
        DCServerConfig dcs = Main.getServerConfig();
        if (dcs != null) {
            return dcs.getUdpPorts();
        } else {
            Print.logError("DCServerConfig not found for server: " + Main.getServerName());
            return null;
        }
    }
    
    /* return command dispatcher port */
    public static int getCommandDispatcherPort()
    {
        DCServerConfig dcs = Main.getServerConfig();
        // The cmd/command option, defaulting to 0, is used only when no server config is
        // available.
        return (dcs != null)? 
            dcs.getCommandDispatcherPort() : 
            RTConfig.getInt(ARG_CMD_PORT,0);
    }
    
    // ------------------------------------------------------------------------
    
    /* return comma-separate list of unique IDs that this server will handle */
    public static String getUniqueIDPrefixList()
    {
        DCServerConfig dcs = Main.getServerConfig();
        // Yields an empty string rather than null when there is no config.
        return (dcs != null)? DCServerFactory.getUniquePrefixString(dcs.getUniquePrefix()) : "";
    }
    
    // ------------------------------------------------------------------------

    private static void usage(String msg)
    {
        // The defaults shown in the help text come from the configured ports, so printing usage
        // also triggers the config load.
        String tcExample = StringTools.join(Main.getTcpPorts(),",");
        String udExample = StringTools.join(Main.getUdpPorts(),",");
        if (msg != null) { Print.logInfo(msg); }
        Print.logInfo("");
        Print.logInfo("Usage:");
        Print.logInfo("  java ... " + Main.class.getName() + " {options}");
        Print.logInfo("Options:");
        Print.logInfo("  [-h[elp]]           Print this help");
        Print.logInfo("  [-port=<p>[,<p>]]   Server TCP/UDP port(s) to listen");
        Print.logInfo("  [-tcp=<p>[,<p>]]    Server TCP port(s) to listen on [dft="+tcExample+"]");
        Print.logInfo("  [-udp=<p>[,<p>]]    Server UDP port(s) to listen on [dft="+udExample+"]");
        Print.logInfo("  -start              Start server on the specified port");
        Print.logInfo("");
        // usage never returns: status 1 ends the process, so nothing after a call to it in main
        // runs.
        System.exit(1);
    }
    
    // ------------------------------------------------------------------------
    
    public static void main(String argv[])
    {
    
        /* "Constants" sub-command? */
        if (!ListTools.isEmpty(argv) && argv[0].equalsIgnoreCase("Constants")) {
            // -- remove the argv[0] "Constants" entry, it is no longer needed
            Constants.main(ListTools.toArray(argv,1,(argv.length - 1)));
            // Exits with 0 right after the sub-command so that the regular server startup below
            // does not also run.
            System.exit(0);
        }
        
        /* init system properties */
        DBConfig.cmdLineInit(argv,false);  // main
        // Placed before every RTConfig read below, which depend on the properties loaded here.
        DBConfig.check_GTS_HOME();

        /* expired? */
        if ("time".equals(RTConfig.getString("xpire",""))) {
            // If the "xpire" property equals "time", the process stops with status 1 before any
            // configuration or port setup.
            Print.logInfo("n/a");
            System.exit(1);
        }
        
        /* config/properties init */
        TrackClientPacketHandler.configInit();
        // Handler settings are loaded before the header so that the three lines logged after it
        // show configured values rather than field defaults.
        TrackServer.configInit();
        
        /* display configuration */
        DateTime.getCurrentTimeSec();
        // THROTTLE_MSG is assigned inside TrackClientPacketHandler.configInit, which is why that
        // call has to come first.
        DCServerAttributes.beginPrintDCSHeader(
            Main.getServerConfig(), Main.getServerContextName(),
            Constants.TITLE_NAME, Constants.VERSION, Constants.COPYRIGHT,
            Constants.SERVICE_ID,
            Constants.SERVICE_KEY, 
            Constants.SERVICE_LIMIT,
            Constants.XPIRE_, 
            Constants.COMPILE_TIMESTAMP,
            TrackClientPacketHandler.THROTTLE_MSG);
        Print.logInfo("Minimum Speed (km/h)  : " + TrackClientPacketHandler.MINIMUM_SPEED_KPH);
        Print.logInfo("Estimate GPS Odometer : " + TrackClientPacketHandler.ESTIMATE_ODOMETER);
        Print.logInfo("Simulate Arrive/Depart: " + TrackClientPacketHandler.SIMEVENT_GEOZONES);
        DCServerAttributes.endPrintDCSHeader();
        
        /* arguments */
        if (RTConfig.getBoolean(ARG_HELP,false)) {
            // A help request ends the process here through usage, before the database check.
            Main.usage("Help ...");
        }
        
        /* check tables */
        if (!DBAdmin.verifyTablesExist()) {
            // Missing tables stop the process with status 1 before any port is opened.
            Print.logFatal("MySQL database has not yet been properly initialized");
            System.exit(1);
        }
        
        /* start servers */
        if (RTConfig.getBoolean(ARG_START,false)) {
            try {
                // A startup failure is only logged; the process still falls through to the endless
                // wait below.
                TrackServer.startTrackServer(Main.getTcpPorts(), Main.getUdpPorts(), Main.getCommandDispatcherPort());
            } catch (Throwable t) {
                Print.logError("Error: " + t);
            }
            Print.logInfo("--------------------------------------------------------------------------");
            // The main thread sleeps in one-hour steps forever, ignoring any exception, so main
            // never returns once the server has been started.
            for (;;) { // wait forever - do not process anything after this point
                try { Thread.sleep(3600L * 1000L); } catch (Throwable th) { /* keep waiting */ }
            }
        } else {
            // Without -start, usage prints the help text and exits with status 1.
            Main.usage("Missing '-start' ...");
        }

        System.exit(99);
        
    }
    
    // ------------------------------------------------------------------------

}
