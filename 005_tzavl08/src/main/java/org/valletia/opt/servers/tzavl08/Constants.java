/*
 * Holds the fixed settings of the tzavl08 server. These are the identity strings printed in the
 * startup header, the device code that prefixes configuration keys, the packet length and
 * terminator settings TrackServer applies to every TCP and UDP listener, and per-protocol timeout
 * values. The main method either prints the version string or hands the command-line arguments to
 * the shared attribute tool.
 */
package org.valletia.opt.servers.tzavl08;

import org.valletia.opt.servers.DCServerAttributes;
import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;

/**
*** AVL-08 Constants
**/

public class Constants
{

    // ------------------------------------------------------------------------

    /* service ID */
    public static final String SERVICE_ID                               = "kestrel";

    /* minimum expiration */
    public static final long MIN_XPIRE                                  = 0L;

    /* service expiration */
    public static final long XPIRE_                                     = 0L;

    /* probation expiration */
    public static final long PROBATION_XPIRE                            = 0L;

    /* service limit */
    public static final long SERVICE_LIMIT                              = 0L;

    /* service-key validation */
    public static final boolean SERVICE_KEY                             = false;

    /* miscellaneous constants */
    public  static final String TITLE_NAME                              = "TZone AVL-08";
    public  static final String VERSION                                 = "0.2.3";
    public  static final String COPYRIGHT                               = "Copyright 2007-2013, Sample Tracking Ltd.";
    public  static final String COMPILE_DATETIME                        = "2013/10/08 17:37:20 PDT";
    public  static final long   COMPILE_TIMESTAMP                       = 1381279040L;

    /* AVL device codes which are handled by this server */
    public  static final String DEVICE_CODE                             = "tzavl08";

    /* configuration property prefixes */
    public  static final String CFG_analog_                             = DEVICE_CODE + ".analog.";
    /**
     * The full key is the device code plus the suffix, e.g. "tzavl08.rfidFieldName". CFG_analog_
     * ends in a dot so that a further suffix can be appended to it.
     */
    public  static final String CFG_rfidFieldName                       = DEVICE_CODE + ".rfidFieldName";

    /* ascii packet properties */
    public  static final boolean     ASCII_PACKETS                      = false;
    /**
     * Terminators are given as int character codes and are set on both the TCP and the UDP
     * listeners, even though ASCII_PACKETS is false.
     */
    public  static final int []      ASCII_LINE_TERMINATOR              = new int[] { '\r', '\n', '#' };
    /**
     * Null here means no characters are listed to be ignored.
     */
    public  static final int []      ASCII_IGNORE_CHARS                 = null;
    /**
     * TrackServer passes these bounds of 1 to 10000 to every listener it configures.
     */
    public  static final int         MIN_PACKET_LENGTH                  = 1;
    public  static final int         MAX_PACKET_LENGTH                  = 10000;

    /* terminate on idle timeout */
    public  static final boolean     TERMINATE_ON_TIMEOUT               = true;

    /* TCP timeouts (milliseconds) */
    public  static final long        TIMEOUT_TCP_IDLE                   = 10000L; // inter-packet in-a-session 
    /**
     * In milliseconds, a TCP packet must finish within 4 s and the idle gap may reach 10 s, inside
     * a 15 s session.
     */
    public  static final long        TIMEOUT_TCP_PACKET                 = 4000L;  // time to complete a packet
    public  static final long        TIMEOUT_TCP_SESSION                = 15000L;

    /* UDP timeouts (milliseconds) */
    public  static final long        TIMEOUT_UDP_IDLE                   = 5000L;  // inter-packet in-a-session
    public  static final long        TIMEOUT_UDP_PACKET                 = 4000L;  // time to complete a packet
    /**
     * The UDP session limit of 60000 ms is twelve times the 5000 ms UDP idle limit.
     */
    public  static final long        TIMEOUT_UDP_SESSION                = 60000L;

    /* linger on close */
    public  static final int         LINGER_ON_CLOSE_SEC                = 3;

    // ------------------------------------------------------------------------

    /* main */
    public static void main(String argv[])
    {
        // The version is printed when there are no arguments or when any argument is "-version".
        // For example, "-version" alone prints only VERSION. Any other argument list is stored in
        // RTConfig first so that _main can read it.
        if (!ListTools.isEmpty(argv) && !ListTools.contains(argv,"-version")) {
            RTConfig.setCommandLineArgs(argv);
            // Passes the server name, the context name, the version and the two expiration values
            // defined above.
            DCServerAttributes._main(Main.getServerName(), Main.getServerContextName(),  Constants.VERSION, Constants.MIN_XPIRE, Constants.XPIRE_);
        } else {
            Print.sysPrintln(Constants.VERSION);
        }
    }

}
