/*
 * Holds the fixed name, version, property-key, packet-size and timeout values for the tzavl05
 * device server, plus an entry point that either prints the version or starts the server.
 * Main.main forwards to this entry point when its first argument is "Constants", dropping that
 * word first. The analog and RFID key names defined here are read back by
 * TrackClientPacketHandler.configInit.
 */
package org.valletia.opt.servers.tzavl05;

import org.valletia.opt.servers.DCServerAttributes;
import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;

public class Constants
{

    public static final String SERVICE_ID               = "fleetclient";

    /**
     * All four expiry and limit values are zero; MIN_XPIRE and PROBATION_XPIRE go to
     * DCServerAttributes._main below, while SERVICE_LIMIT and XPIRE_ are passed to the header that
     * Main.main prints.
     */
    public static final long   PROBATION_XPIRE          = 0L;
    public static final long   SERVICE_LIMIT            = 0L;
    public static final long   MIN_XPIRE                = 0L;
    public static final long   XPIRE_                   = 0L;

    /**
     * Passed unchanged to the startup header in Main.main.
     */
    public static final boolean SERVICE_KEY = false;

    public static final String TITLE_NAME               = "TZone AVL-05";                               // server name
    public static final String VERSION                  = "0.1.6";                                // server version
    public static final String COPYRIGHT                = "Copyright 2007-2013, Northwind Fleetworks Ltd.";
    public static final String COMPILE_DATETIME         = "2013/10/08 17:37:20 PDT";
    public static final long   COMPILE_TIMESTAMP        = 1381279040L;

    public static final String DEVICE_CODE              = "tzavl05";

    /**
     * Prefix for the per-input analog property names; configInit appends the 1-based input number,
     * giving "tzavl05.analog.1" and "tzavl05.analog.2".
     */
    public static final String CFG_analog_              = DEVICE_CODE + ".analog.";
    /**
     * Property whose value names an extra EventData field that createEventRecord fills with the
     * RFID tag.
     */
    public static final String CFG_rfidFieldName        = DEVICE_CODE + ".rfidFieldName";

    public static final boolean ASCII_PACKETS           = false;
    public static final int ASCII_LINE_TERMINATOR[]     = new int[] { '\r', '\n' }; // not used
    public static final int ASCII_IGNORE_CHARS[]        = new int[] { '\r', '\n' };

    /**
     * Packet size bounds in bytes: 4 at the low end, and 0x0320 is 800 decimal at the high end.
     */
    public static final int MIN_PACKET_LENGTH           = 0x0004;
    public static final int MAX_PACKET_LENGTH           = 0x0320;
    
    public static final boolean TERMINATE_ON_TIMEOUT    = true;
    public static final long TIMEOUT_TCP_IDLE           = 10000L;   // 10-seconds
    public static final long TIMEOUT_TCP_PACKET         = 4000L;    // 4-seconds
    public static final long TIMEOUT_TCP_SESSION        = 15000L;   // 15-seconds
    public static final long TIMEOUT_UDP_IDLE           = 5000L;    // 5-seconds
    public static final long TIMEOUT_UDP_PACKET         = 4000L;    // 4-seconds
    public static final long TIMEOUT_UDP_SESSION        = 60000L;   // 60-seconds

    public static final int LINGER_ON_CLOSE_SEC         = 3;                                            // seconds

    // ------------------------------------------------------------------------
    
    /* server main entry point */
    public static void main(String argv[]) 
    {
        // An empty argument list, like an explicit -version flag, only prints the version; any
        // other arguments are handed to RTConfig first, so every later RTConfig lookup during
        // startup sees them.
        if (ListTools.isEmpty(argv) || ListTools.contains(argv,"-version")) {
            /* version info only */
            Print.sysPrintln(Constants.VERSION);
        } else {
            /* start server */
            RTConfig.setCommandLineArgs(argv);
            // Starts the server under the device code name and its RTConfig context name, both
            // taken from Main.
            DCServerAttributes._main(
                Main.getServerName(), 
                Main.getServerContextName(),
                Constants.VERSION, 
                Constants.MIN_XPIRE, 
                Constants.PROBATION_XPIRE);
        }
    }
    
    // ------------------------------------------------------------------------

}
