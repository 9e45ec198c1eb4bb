/*
 * Starts the tzavl08 device communication server from the command line. A leading "Constants"
 * argument hands off to Constants.main. Otherwise it initializes the database settings, loads the
 * server configuration, prints a header of settings, verifies that the tables exist and then
 * starts TrackServer with AVL08CommandHandler when "-start" is given. getServerConfig loads the
 * DCServerConfig on its first call and returns that same object to every later caller in the
 * package, including the command handler and TrackServer. Every path that does not start the
 * server ends in System.exit.
 */
package org.valletia.opt.servers.tzavl08;

import org.valletia.db.DBConfig;
import org.valletia.db.DCServerConfig;
import org.valletia.db.DCServerFactory;
import org.valletia.db.tables.Device;
import org.valletia.dbtools.DBAdmin;
import org.valletia.opt.servers.DCServerAttributes;
import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
*** TZone AVL-08 device communication server
*** <br>
*** To start:
*** org.valletia.opt.servers.tzavl08.Main -start <br>
**/

public class Main
{

    // ------------------------------------------------------------------------
    
    public static String DCServerFactory_LoadName()
    {
        // module name used by the server factory loader
        return getServerContextName();
    }
  
    // ------------------------------------------------------------------------

    public static  String           getServerName()
    {
        return Constants.DEVICE_CODE;
    }

    public static  String           getServerContextName()
    {
        return RTConfig.getContextName(getServerName());
    }

    /**
     * Null until the first getServerConfig call, after which that instance is reused for the rest
     * of the process.
     */
    private static  DCServerConfig  dcServerCfg = null;
    
    /**
     * The device argument is never read, so every caller gets the same configuration.
     */
    public  static  DCServerConfig  getServerConfig(Device device)
    {
        if (dcServerCfg == null) {
            dcServerCfg = DCServerFactory.getServerConfig(getServerContextName(), true);
            // Remote logging starts only on the load that fills the cache, so at most once per
            // process.
            DCServerConfig.startRemoteLogging(dcServerCfg);
        }
        return dcServerCfg;
    }

    // ------------------------------------------------------------------------

    public static final String ARG_HELP[]      = new String[] { "help", "h" };
    public static final String ARG_CMD_PORT[]  = new String[] { "command", "cmd" };
    public static final String ARG_START []    = new String[] { "start" };

    private static void usage(String errMsg)
    {
        // Usage loads the configuration only to show the default TCP and UDP port lists.
        String tcpPortList = TrackServer.getTcpPortsString(Main.getServerConfig(null));
        String udpPortList = TrackServer.getUdpPortsString(Main.getServerConfig(null));
        if (errMsg != null) {
            Print.logInfo(errMsg);
        }
        Print.logInfo("");
        Print.logInfo("Usage:");
        Print.logInfo("  java ... " + Main.class.getName() + " {options}");
        Print.logInfo("Options:");
        Print.logInfo("  [-h[elp]]           Print this help");
        Print.logInfo("  [-port=<p>[,<p>]]   Server TCP/UDP port(s) to listen");
        Print.logInfo("  [-tcp=<p>[,<p>]]    Server TCP port(s) to listen on [dft=" + tcpPortList + "]");
        Print.logInfo("  [-udp=<p>[,<p>]]    Server UDP port(s) to listen on [dft=" + udpPortList + "]");
        Print.logInfo("  -start              Start server on the specified port");
        Print.logInfo("");
        // Usage always exits with status 1, so every call, including the help request, ends the
        // process here.
        System.exit(1);
    }

    // ------------------------------------------------------------------------

    public static void main(String argv[])
    {

        /* "Constants" submodule */
        if (!ListTools.isEmpty(argv) && argv[0].equalsIgnoreCase("Constants")) {
            // -- org.valletia.opt.servers.tzavl08.Constants
            Constants.main(ListTools.toArray(argv, 1, argv.length - 1));
            // Exiting here keeps a Constants run from falling through into database
            // initialization.
            System.exit(0);
        }

        /* Database initialization */
        DBConfig.cmdLineInit(argv,false);        // main
        DBConfig.check_GTS_HOME();

        /* "-xpire=time" */
        if ("time".equals(RTConfig.getString("xpire",""))) {
            // The "-xpire=time" option only prints "n/a" and exits with status 1, without starting
            // anything.
            Print.logInfo("n/a");
            System.exit(1);
        }

        /* configuration init */
        DCServerConfig dcs = Main.getServerConfig(null);
        // Both configInit calls run after the configuration is already cached, so
        // TrackServer.configInit gets back the same object.
        TrackClientPacketHandler.configInit();
        TrackServer.configInit();

        /* App Header */
        DCServerAttributes.beginPrintDCSHeader(
            Main.getServerConfig(null),
            Main.getServerContextName(),
            Constants.TITLE_NAME,
            Constants.VERSION,
            Constants.COPYRIGHT,
            Constants.SERVICE_ID,
            Constants.SERVICE_KEY,
            0L,
            Constants.MIN_XPIRE,
            Constants.COMPILE_TIMESTAMP,
            TrackClientPacketHandler.THROTTLE_MSG);
        // These handler settings are printed between the begin and end header calls, so they
        // appear as part of the header block.
        Print.logInfo("Minimum Speed (km/h)  : " + TrackClientPacketHandler.MINIMUM_SPEED_KPH);
        Print.logInfo("Estimate GPS Odometer : " + TrackClientPacketHandler.ESTIMATE_ODOMETER);
        Print.logInfo("Simulate Arrive/Depart: " + TrackClientPacketHandler.SIMEVENT_GEOZONES);
        Print.logInfo("Battery Level Range   : " + StringTools.join(TrackClientPacketHandler.BATTERY_LEVEL_RANGE,","));
        Print.logInfo("Analog #1             : " + TrackClientPacketHandler.GetAnalogField(1));
        Print.logInfo("Analog #2             : " + TrackClientPacketHandler.GetAnalogField(2));
        DCServerAttributes.endPrintDCSHeader();

        /* -h[elp] */
        if (RTConfig.getBoolean(ARG_HELP, false)) {
            // Help is checked after the header is printed, so "-h" still shows the header before
            // the usage text.
            usage("Help ...");
        }

        /* check tables */
        if (!DBAdmin.verifyTablesExist()) {
            // The server refuses to start with status 1 when the tables check fails.
            Print.logFatal("MySQL database has not yet been properly initialized");
            System.exit(1);
        }
        
        /* start server */
        if (RTConfig.getBoolean(ARG_START,false)) { // "-start"
            // AVL08CommandHandler.class is passed so that commands sent to devices go through that
            // handler.
            TrackServer.startTrackServer(dcs, TrackServer.class, AVL08CommandHandler.class, true);
        }
        // Reached without "-start", and also whenever startTrackServer returns, because no exit or
        // return stands between them.
        usage("Missing '-start' ...");

    }

}
