/*
 * Turns text packets from a tracking device into stored location and status events. Bytes go first
 * to getActualPacketLength, which tells the session how many bytes belong to one packet.
 * getHandlePacket then checks the "$$" header and splits the body on '|'. _handle_packet finds the
 * device from the first field and maps the two-digit command code to a status code. It then reads
 * position and sensor values from the remaining fields and inserts events through
 * insertEventRecord. Per-session state kept between packets is the current device, its data
 * transport and the hex of discarded bytes.
 */
package org.valletia.opt.servers.tzavl08;

import java.net.InetAddress;
import java.util.List;

import org.valletia.cellid.CellTower;
import org.valletia.db.DCServerConfig;
import org.valletia.db.DCServerFactory;
import org.valletia.db.DataTransport;
import org.valletia.db.StatusCodes;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.db.tables.Geozone;
import org.valletia.dbtools.DBException;
import org.valletia.opt.servers.DCServerAttributes;
import org.valletia.util.AbstractClientPacketHandler;
import org.valletia.util.DateTime;
import org.valletia.util.GeoPoint;
import org.valletia.util.Nmea0183;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** tzavl08 packet handler
**/

public class TrackClientPacketHandler
    extends AbstractClientPacketHandler
{

    // --------------------------------------------------------------------------------------------

    private static boolean THROTTLE          = false;
    /**
     * Filled in by the attribute callback that configInit registers; no other shown code reads it.
     */
    private static String  THROTTLE_KEY      = "";
    /**
     * Also set by the configInit callback and passed to newTrackSessionInit by each new handler;
     * when it is non-null, THROTTLE is forced on.
     */
    public static  Object  THROTTLE_MSG      = null;
    
    // --------------------------------------------------------------------------------------------
    // configurable

    public static String[] UNIQUEID_PREFIX   = new String[] { "imei_" };
    /**
     * Speeds below this are treated as stopped: _handle_packet sets both speed and heading to 0,
     * so 2.5 km/h is stored as 0.0.
     */
    public static double   MINIMUM_SPEED_KPH = 3.0;
    public static boolean  ESTIMATE_ODOMETER = true;
    public static boolean  SIMEVENT_GEOZONES = true;
    /**
     * Bit mask of digital inputs whose changes produce simulated input events; configInit cuts it
     * to 8 bits, and a value of 0 turns the simulation off.
     */
    public static long     SIMEVENT_DIGITAL_INPUTS = 0xFF;  // 255
    /**
     * When set, a plain location status with a speed above zero is stored as in-motion.
     */
    public static boolean  XLATE_LOCATON_INMOTION  = true;
    /**
     * A location event is stored only if the device is not within this many meters of its last
     * valid location.
     */
    public static double   MINIMUM_MOVED_METERS    = 0.0;
    /**
     * Battery-volt range given to DCServerConfig.CalculateBatteryLevel; configInit may replace the
     * whole array.
     */
    public static double[] BATTERY_LEVEL_RANGE     = new double[] { 3.4, 4.2 };
    /**
     * If not blank, each event also writes the RFID tag to the event column with this name.
     */
    public static String   RFID_FIELD_NAME         = null;

    // --------------------------------------------------------------------------------------------

    public  static boolean DEBUG_MODE        = false;

    // --------------------------------------------------------------------------------------------
    
    public static final int CMD_LoginConfirmation  = 0x4000;
    public static final int CMD_Login              = 0x5000;
    public static final int CMD_TrackOnDemand      = 0x4101;
    public static final int CMD_TrackByInterval    = 0x4102;
    public static final int CMD_Authorization      = 0x4103;
    public static final int CMD_LowPowerAlarm      = 0x4104;
    public static final int CMD_SpeedingAlarm      = 0x4105;
    public static final int CMD_MovementAlarm      = 0x4106;
    public static final int CMD_GeofenceDepart     = 0x4107;
    public static final int CMD_GeofenceArrive     = 0x4207;
    public static final int CMD_ExtendedSettings   = 0x4108;
    public static final int CMD_Reserved_2         = 0x4109;
    public static final int CMD_Initialization     = 0x4110;
    public static final int CMD_Reserved_3         = 0x4111;
    public static final int CMD_Reserved_4         = 0x4112;
    public static final int CMD_SleepMode          = 0x4113;
    public static final int CMD_OutputControl_10kph= 0x4114;
    public static final int CMD_OutputControl_20kph= 0x5114;
    public static final int CMD_OutputControl_unlimited = 0x4115;
    public static final int CMD_TriggeredAlarms    = 0x4116;
    public static final int CMD_PowerDown          = 0x4126;
    public static final int CMD_VoiceListen        = 0x4130;
    public static final int CMD_LogByInterval      = 0x4131;
    public static final int CMD_TimeZone           = 0x4132;
    public static final int CMD_VeerReport         = 0x4136;
    public static final int CMD_GpsAntennaOpen     = 0x4150;
    public static final int CMD_RebootGPS          = 0x4902;
    public static final int CMD_Heartbeat          = 0x5199;
    public static final int CMD_Format             = 0x5503;
    
    public static final int CMD_Reserved_5         = 0x9000;
    public static final int CMD_SerialNumberIMEI   = 0x9001;
    public static final int CMD_ReadInterval       = 0x9002;
    public static final int CMD_ReadAuthorization  = 0x9003;
    public static final int CMD_ReadOverSpeedAlarm = 0x9005;
    public static final int CMD_ReadGeofenceAlarm  = 0x9006;
    public static final int CMD_ReadExtendedFtn    = 0x9008;
    public static final int CMD_ReadPowerSavingMode= 0x9013;
    public static final int CMD_ReadOutputPortStatus=0x9014;
    public static final int CMD_ReadLoggedData     = 0x9016;
    
    public static final int CMD_PositionReport     = 0x9955;
    public static final int CMD_Alarms             = 0x9999;
    
    // --------------------------------------------------------------------------------------------

    private static AnalogField AnalogData[]  = new AnalogField[2];
    
    /**
     * Loaded by each packet in _handle_packet from its mobile ID, so getSessionID returns null
     * until a packet for a known device has arrived.
     */
    private Device       device              = null;
    /**
     * Taken from the device when it is found; the IP check and the simulated-input state both
     * depend on it.
     */
    private DataTransport dataXPort          = null;
    /**
     * Holds the hex of any 1- or 2-byte packets until the next real packet logs them and clears
     * the buffer.
     */
    private StringBuffer discardHex          = new StringBuffer();
    
    // DCS mode
    protected static long DCS_MODE_KEY      = 0L;
    protected       long dcsModeKey         = 0L;

    // --------------------------------------------------------------------------------------------

    private static double CalculateBatteryLevel(double batVolt)
    {
        // Converts the main battery voltage to a level using the current BATTERY_LEVEL_RANGE; the
        // result is logged times 100 as a percentage.
        return DCServerConfig.CalculateBatteryLevel(batVolt, BATTERY_LEVEL_RANGE);
    }

    // --------------------------------------------------------------------------------------------

    public static class AnalogField
        extends DCServerConfig.EventDataAnalogField
    {
      
        /**
         * Passes the fixed factors 1/1024 and 0.0 to the base event-data field for input number
         * ain, with desc as the field description.
         */
        public AnalogField(int ain, String desc) {
            super(ain, desc, 1.0 / 1024.0, 0.0);
        }
        
    }
    
    /**
     * Returns null when the configured description is blank or the resulting gain is 0.0, so only
     * inputs that are set up get a field; configInit stores the result in AnalogData.
     */
    private static AnalogField NewAnalogField(int ain, String desc) {
        AnalogField aif = !StringTools.isBlank(desc)? new AnalogField(ain,desc) : null;
        if ((aif != null) && (aif.getGain() != 0.0)) {
            return aif;
        } else {
            return null;
        }
    }
    
    /**
     * Input numbers start at 1: 1 and 2 map to the two AnalogData slots, while 0 or anything above
     * 2 gives null.
     */
    public static AnalogField GetAnalogField(int ain) {
        int ai = ain - 1;
        if ((ai < 0) || (ai >= AnalogData.length)) {
            return null;
        } else {
            return AnalogData[ai];
        }
    }
    
    /**
     * Always stores the raw voltage in the event's analog slot (ain - 1). It returns the result of
     * saving the converted value when a configured AnalogField exists for that input, and false
     * otherwise.
     */
    private static boolean SetAnalogField(int ain, EventData ev, double analogV) {
        int ai = ain - 1;
        if ((ai < 0) || (ai > AnalogData.length) || (ev == null)) {
            return false;
        } else {
            ev.setAnalog(ai, analogV);
            AnalogField aif = AnalogData[ai];
            if (aif != null) {
                return aif.saveEventDataFieldValue(ev, aif.convert(analogV));
            } else {
                return false;
            }
        }
    }

    // --------------------------------------------------------------------------------------------

    public TrackClientPacketHandler()
    {
        // The session-init call uses the static throttle state set by configInit, so configInit
        // has to run before handlers are created for that state to apply.
        super();

        /* init */
        DCServerAttributes.newTrackSessionInit(this, THROTTLE, THROTTLE_MSG, 0L);
        // When throttled, every new handler blocks its thread for about 4.15 seconds before it is
        // used; an interrupt is swallowed and construction goes on.
        if (THROTTLE) {
            try {
                Thread.sleep(4151L);
            } catch (Throwable th) {
                // ignore
            }
        }

    }

    // --------------------------------------------------------------------------------------------

    public void sessionStarted(InetAddress inetAddr, boolean isTCP, boolean asDuplex)
    {
        // Clearing the terminate flag and the saved-event count lets a reused handler start each
        // session fresh, so earlier sessions do not affect the location-event check in
        // _handle_packet.
        super.sessionStarted(inetAddr, isTCP, asDuplex);
        super.clearTerminateSession();
        this.clearSavedEventCount();
    }

    public void sessionTerminated(Throwable error, long readCount, long writeCount)
    {
        super.sessionTerminated(error, readCount, writeCount);
    }

    // --------------------------------------------------------------------------------------------

    public String getSessionID()
    {
        // Relies on this.device having been set by an earlier packet in this session.
        if (this.device != null) {
            return DCServerFactory.createTcpSessionID(this.device);
        } else {
            return null;
        }
    }

    // ------------------------------------------------

    public int getActualPacketLength(byte packet[], int packetLen)
    {
        // Note: devices may send 1 byte at a time, or combine packets together into 
        // one packet (even duplicates), so be on the lookout for packets that may need
        // to be split, and/or unwanted bytes between packets (such as "\r" or "\n").
        
        /* skip '\r' or '\n' */
        if (packetLen == 1) {
            // A lone CR or LF is returned as its own one-byte packet, so getHandlePacket receives
            // it and stores it in discardHex.
            if (packet[0] == '\r') {
                /* single carriage-return */
                return packetLen;
            } else
            if (packet[0] == '\n') {
                /* single line-feed */
                return packetLen;
            } else
            if (packet[0] == '$') {
                /* optional header not yet available */
                return 0x01000002;
            } else {
                /* unknown/unexpected single byte packet */
                return packetLen;
            }
        }
        
        /* check header */
        if (packetLen == 2) {
            // Two bytes are enough to tell a "$$" data packet from a "$U" packet; any other pair
            // is passed on as-is and later discarded.
            if ((packet[0] == '$') && (packet[1] == '$')) {
                /* start of new packet, but do not know packet size yet */
                return 0x01000004;
            } else
            if ((packet[0] == '$') && (packet[1] == 'U')) {
                /* camera packet: split packets */
                return -1; // split
            } else {
                /* unknown packet */
                return packetLen;
            }
        }
        
        /* check for packet completion */
        if (packetLen < 4) {
            /* unknown packet - shouldn't reach this point! */
            return 0x01000004;
        } 
        
        /* get packet length */
        int len = ((StringTools.hexIndex((char)packet[2]) & 0xFF) << 4) | 
                  ((StringTools.hexIndex((char)packet[3]) & 0xFF)     );
        // The two characters after "$$" are read as hex digits, high digit first: "$$3A" gives
        // 3*16 + 10 = 58.
        return len;
        
    }

    // ------------------------------------------------

    public byte[] getHandlePacket(byte pkt[])
    {
        
        /* check packet */
        if ((pkt == null) || (pkt.length <= 0)) {
            // Null or empty input is logged and dropped without touching the discard buffer.
            Print.logError("Packet is null/empty");
            return null;
        } else
        if (pkt.length <= 2) {
            // Short fragments such as a stray "\r\n" are kept only as hex, to be logged with the
            // next real packet.
            this.discardHex.append(StringTools.toHexString(pkt));
            return null;
        }
        
        /* print any previously saved skipped bytes */
        if (this.discardHex.length() > 0) {
            // Discarded bytes are logged just before the packet that follows them, so the log
            // keeps the order in which bytes arrived.
            Print.logInfo("Discard: 0x" + this.discardHex);
            this.discardHex.setLength(0);
        }
        
        /* ASCII output of entire packet */
        Print.logInfo("Recv: " + StringTools.toStringValue(pkt,'.')); 
        Print.logInfo("Hex: 0x" + StringTools.toHexString(pkt));

        /* parse packet header */
        if (pkt.length < 10) {
            // Packets shorter than 10 bytes are rejected before any index-based parsing of the
            // header.
            Print.logError("Unexpected packet length: " + pkt.length);
            return null;
        }
        // s ends at the first byte after any leading CR/LF, and all header checks below are made
        // relative to it.
        int s = 0;
        // handle optional header "\r\n" at start of packet
        while ((pkt[s] == '\r') || (pkt[s] == '\n')) {
            s++; // skip "\r\n"
        }
        
        /* camera packet? */
        if ((pkt[s] == '$') && (pkt[s+1] == 'U')) { 
            // "$U" packets are logged and dropped here as well as being split off in
            // getActualPacketLength.
            Print.logError("Camera packet found - not yet supported");
            return null;
        } else
        if ((pkt[s] != '$') || (pkt[s+1] != '$')) {
            Print.logError("Invalid start of packet (expected '$$')");
            return null;
        }
        
        /* current location data */
        String csv = StringTools.toStringValue(pkt, s + 4); // ignore packet-length
        // Starts 4 bytes after s, skipping "$$" and the two length digits. Field 0 is then the
        // mobile ID and field 1 holds the two-hex-digit command code followed by the NMEA
        // sentence.
        String[] pp = StringTools.split(csv, '|');
        if (pp.length < 2) {
            Print.logError("Invalid number of fields");
            return null;
        } else 
        if ((pp[0].length() < 5) || (pp[1].length() < 9)) {
            // A mobile ID shorter than 5 characters, or a command-plus-NMEA field shorter than 9,
            // cannot be parsed, so the packet is dropped.
            Print.logError("Invalid field lengths");
            return null;
        } else
        if (pp[1].startsWith("AA00")) {
            // [AA00??????]: Invalid location
            Print.logInfo("Ignoring packets with invalid location information");
            // Any field 1 starting with "AA00" is dropped before a device lookup, so such packets
            // do not update the device record.
            return null;
        }
        
        /* process packet */
        return this._handle_packet(pp);
        
    }

    // ------------------------------------------------

    private byte[] _handle_packet(String pp[])
    {

        /* Global values */
        int    cmd_statusCode;
        GeoPoint cmd_geoPoint    = null;
        double cmd_odomKM        = 0.0;    // km
        double cmd_heading       = -1.0;   // degrees 
        double cmd_speedKPH      = 0.0;    // KPH
        double cmd_altitude      = 0.0;    // meters
        CellTower cmd_celltower  = null;
        
        /* ID */
        String mobileID = pp[0];
        Print.logInfo("Mobile ID: " + mobileID);
        // Looks the device up through the server config using the raw mobile ID. An unknown ID is
        // recorded as unassigned and the packet dropped, unless DEBUG_MODE is on; in that case
        // parsing goes on with a null device and nothing is stored.
        this.device = DCServerConfig.loadDeviceUniqueID(Main.getServerConfig(null), mobileID);
        if (this.device == null) {
            Print.logError("Device not found: " + mobileID);
            if (!DEBUG_MODE) {
                DCServerFactory.addUnassignedDevice(Constants.DEVICE_CODE, mobileID, this.getIPAddress(), this.isDuplex(), null);
                return null;
            }
        } else {
            this.dataXPort = this.device.getDataTransport();
        }
        // Placeholders keep the log line readable when DEBUG_MODE lets an unknown device through.
        String acctID   = (this.device != null)? this.device.getAccountID() : "???";
        String devID    = (this.device != null)? this.device.getDeviceID()  : "???";
        String uniqueID = (this.device != null)? this.device.getUniqueID()  : "???";
        
        /* check IP address */
        if (this.hasIPAddress() && (this.dataXPort != null)) {
            // When both a peer address and a transport are known, a packet from an address the
            // transport does not accept is dropped before any device field changes.
            if (!this.dataXPort.isValidIPAddress(this.getIPAddress())) {
                Print.logError("Invalid IP Address for device: " + this.getIPAddress() + " [expecting " + this.dataXPort.getIpAddressValid() + "]");
                return null;
            }
        }
        
        /* update device */
        if (this.device != null) {
            // Connection details are set on the in-memory device only; _updateDevice saves changed
            // fields at the end of processing or when the status is ignored.
            this.device.setIpAddressCurrent(this.getIPAddress());  // may be null/blank
            this.device.setRemotePortCurrent(this.getRemotePort());
            this.device.setListenPortCurrent(this.getLocalPort());
            this.device.setLastTotalConnectTime(DateTime.getCurrentTimeSec());
            // Keeps the transport's device code equal to this server's code, so a device moved
            // from another server type is relabeled by its first packet here.
            if (!dataXPort.getDeviceCode().equalsIgnoreCase(Constants.DEVICE_CODE)) {
                this.dataXPort.setDeviceCode(Constants.DEVICE_CODE);
            }
        }
        
        /* log */
        Print.logInfo("DeviceID : [" + uniqueID + "] " + acctID + "/" + devID);

        /* Identify the command */
        int packetCmd = StringTools.parseHexInt(pp[1].substring(0,2), 0);
        // Snapshot taken once before the switch; the input cases below build the new state from
        // it.
        long lastInputs = ((this.device != null)? this.device.getLastInputState() : 0L);
        switch (packetCmd) {
            // Each listed command has its own default status code, which _translateStatusCode may
            // replace with a configured mapping.
            case 0x01: cmd_statusCode = _translateStatusCode(packetCmd, 0xF841); break;
            case 0x09: cmd_statusCode = _translateStatusCode(packetCmd, 0xFD45); break;
            case 0x10: cmd_statusCode = _translateStatusCode(packetCmd, 0xFD10); break;
            case 0x11: cmd_statusCode = _translateStatusCode(packetCmd, 0xF11A); break;
            case 0x13: cmd_statusCode = _translateStatusCode(packetCmd, 0xF11C); break;
            case 0x14: cmd_statusCode = _translateStatusCode(packetCmd, 0xF126); break;
            case 0x15: cmd_statusCode = _translateStatusCode(packetCmd, 0xF123); break;
            case 0x30: cmd_statusCode = _translateStatusCode(packetCmd, 0xF2C0); break;
            case 0x42: cmd_statusCode = _translateStatusCode(packetCmd, StatusCodes.STATUS_GEOFENCE_DEPART); break;
            case 0x43: cmd_statusCode = _translateStatusCode(packetCmd, StatusCodes.STATUS_GEOFENCE_ARRIVE); break;
            case 0x49: cmd_statusCode = _translateStatusCode(packetCmd, 0xF030); break;

            // input state changes
            case 0x50:
                // Codes 0x50 to 0x57 come in pairs. The even code sets an input bit and the odd
                // code clears it: 0x50/0x51 act on bit 0, and so on up to 0x56/0x57 on bit 3.
                // Every case starts from the same lastInputs snapshot.
                cmd_statusCode = _translateStatusCode(packetCmd, 0xF420);
                if (this.device != null) { this.device.setLastInputState(lastInputs | 0x0001L); }
                break;
            case 0x51:
                cmd_statusCode = _translateStatusCode(packetCmd, 0xF440);
                if (this.device != null) { this.device.setLastInputState(lastInputs & ~0x0001L); }
                break;
            case 0x52:
                cmd_statusCode = _translateStatusCode(packetCmd, 0xF421);
                if (this.device != null) { this.device.setLastInputState(lastInputs | 0x0002L); }
                break;
            case 0x53:
                cmd_statusCode = _translateStatusCode(packetCmd, 0xF441);
                if (this.device != null) { this.device.setLastInputState(lastInputs & ~0x0002L); }
                break;
            case 0x54:
                cmd_statusCode = _translateStatusCode(packetCmd, 0xF422);
                if (this.device != null) { this.device.setLastInputState(lastInputs | 0x0004L); }
                break;
            case 0x55:
                cmd_statusCode = _translateStatusCode(packetCmd, 0xF442);
                if (this.device != null) { this.device.setLastInputState(lastInputs & ~0x0004L); }
                break;
            case 0x56:
                cmd_statusCode = _translateStatusCode(packetCmd, 0xF423);
                if (this.device != null) { this.device.setLastInputState(lastInputs | 0x0008L); }
                break;
            case 0x57:
                cmd_statusCode = _translateStatusCode(packetCmd, 0xF443);
                if (this.device != null) { this.device.setLastInputState(lastInputs & ~0x0008L); }
                break;

            case 0x60: cmd_statusCode = _translateStatusCode(packetCmd, 0xFD0E); break;
            case 0x61: cmd_statusCode = _translateStatusCode(packetCmd, 0xFD0F); break;
            case 0x66: cmd_statusCode = _translateStatusCode(packetCmd, 0xF829); break;
            case 0x77: cmd_statusCode = _translateStatusCode(packetCmd, 0xF937); break;
            case 0x88: cmd_statusCode = _translateStatusCode(packetCmd, 0xF060); break;
            case 0x91: cmd_statusCode = _translateStatusCode(packetCmd, 0xFD48); break;
            case 0x92: cmd_statusCode = _translateStatusCode(packetCmd, 0xFD4A); break;
            // 0xAA is the plain location report; with XLATE_LOCATON_INMOTION set and speed above
            // zero, it later becomes in-motion.
            case 0xAA: cmd_statusCode = _translateStatusCode(packetCmd, StatusCodes.STATUS_LOCATION); break;
                                               
            default              :
                // An unlisted command gets the code with bit 0x1000 added, for example 0x21
                // becomes 0x1021, unless the config maps the command to something else.
                cmd_statusCode = packetCmd | 0x1000;
                cmd_statusCode = _translateStatusCode(packetCmd, cmd_statusCode); // default
                break;
        }
        // A negative code, from the config or from the default path, drops the packet, but
        // connection details already set on the device are still saved.
        if (cmd_statusCode < 0) {
            // ignore packets with no/ignored (i.e. we need at least a valid status code to proceed)
            this._updateDevice();
            return null;
        }
        
        /* NMEA */
        Nmea0183 nmea = new Nmea0183(pp[1].substring(2), true);
        long fixtime    = nmea.getFixtime();
        double lat      = nmea.getLatitude();
        double lon      = nmea.getLongitude();
        boolean validGPS= nmea.isValidGPS();
        cmd_geoPoint    = new GeoPoint(lat, lon);
        cmd_speedKPH    = nmea.getSpeedKPH();
        cmd_heading     = nmea.getHeading();

        /* event status */
        double eventCode      = (pp.length > 2)?  StringTools.parseDouble(pp[2],0.0) : 0.0;
        double cellInfo       = (pp.length > 3)?  StringTools.parseDouble(pp[3],0.0) : 0.0;
        double gsmStrength    = (pp.length > 4)?  StringTools.parseDouble(pp[4],0.0) : 0.0;
        String inputStatus    = (pp.length > 5)?  pp[5] : "";
        String threshold      = (pp.length > 6)?  pp[6] : "";
        String batVolts       = (pp.length > 7)?  pp[7] : "";
            // Fixed-width field: for "x3750420", chars 1-3 "375" give 3.75 V for the main battery
            // and chars 4-7 "0420" give 4.20 V for the charge voltage; a shorter field gives 0.0.
            double vbV = ((batVolts.length() >= 4)? StringTools.parseDouble(batVolts.substring(1,4),0.0) : 0.0) / 100.0; // ex: "320"=3.20V, "420"=4.20V
            double bV  = ((batVolts.length() >= 8)? StringTools.parseDouble(batVolts.substring(4,8),0.0) : 0.0) / 100.0; // ex: "375"=3.75V
            double b   = CalculateBatteryLevel(vbV);
        String analog         = (pp.length > 8)?  pp[8] : "";
            // Two four-digit values in hundredths of a volt: "01200250" gives 1.20 V on input 1
            // and 2.50 V on input 2.
            double a1v = ((analog.length() >= 4)? StringTools.parseDouble(analog.substring(0,4),0.0) : 0.0) / 100.0; // ex: "120"=1.20V
            double a2v = ((analog.length() >= 8)? StringTools.parseDouble(analog.substring(4,8),0.0) : 0.0) / 100.0; // ex: "120"=1.20V
        String servCell       = (pp.length > 9)?  pp[9] : "";
            // "12340567" gives area code 1234 and cell 567; a short or unparsable field gives -1,
            // which blocks the cell-tower record below.
            int lac = ((servCell.length() >= 4)? StringTools.parseInt(servCell.substring(0,4),-1) : -1);
            int cid = ((servCell.length() >= 8)? StringTools.parseInt(servCell.substring(4,8),-1) : -1);
            int mcc = 0;
            int mnc = 0;
        // Tenths of a degree: "253" gives 25.3 C. A missing field gives -999.0, and so does an
        // unparsable one (-9990/10); either is outside the range createEventRecord stores, so no
        // temperature is written.
        double currTemper     = (pp.length > 10)? StringTools.parseDouble(pp[10],-9990.0)/10.0 : -999.0;
        double totalMileage   = (pp.length > 11)? StringTools.parseDouble(pp[11],0.0) : 0.0;
        int    conditionCode  = (pp.length > 12)? StringTools.parseInt(pp[12],0) : 0;
        String rfidTag        = (pp.length > 13)? pp[13] : "";
        
        /* adjust values */
        if (cmd_speedKPH < MINIMUM_SPEED_KPH) {
            // Heading is cleared with speed so a stopped device does not report a direction.
            cmd_speedKPH      = 0.0;
            cmd_heading       = 0.0;
        } else
        if (cmd_heading < 0.0) {
            cmd_heading       = 0.0; // cannot determine heading
        }
        // A status of 0 can only come from the config mapping a command to 0; it is then chosen by
        // speed.
        if (cmd_statusCode == 0) {
            // no status code: moving (0xF112) or location (0xF020)
            cmd_statusCode = (cmd_speedKPH > 0.0)? StatusCodes.STATUS_MOTION_IN_MOTION : StatusCodes.STATUS_LOCATION;
        } else
        if ((XLATE_LOCATON_INMOTION) && (cmd_statusCode == StatusCodes.STATUS_LOCATION) && (cmd_speedKPH > 0.0)) {
            cmd_statusCode = StatusCodes.STATUS_MOTION_IN_MOTION;
        }

        /* celltower */
        if ((mcc >= 0) && (mnc >= 0) && (lac >= 0) && (cid > 0)) {
            // Country and network codes stay 0, so whether a tower is attached depends only on lac
            // >= 0 and cid > 0.
            cmd_celltower = new CellTower();
            cmd_celltower.setMobileCountryCode(mcc);
            cmd_celltower.setMobileNetworkCode(mnc);
            cmd_celltower.setLocationAreaCode(lac);
            cmd_celltower.setCellTowerID(cid);
        }

        /* digital inputs */
        long gpioMask = -1L;
        long gpioMode = -1L;
        // Characters 0-3 map to bits 4-7 and characters 4-7 to bits 0-3, so "000110100000" gives
        // 0x80 | 0x05 = 0x85. Characters 8-11 go into gpioMode instead.
        if (!StringTools.isBlank(inputStatus) && (inputStatus.length() >= 12)) {
            gpioMask = 0L;
            if (inputStatus.charAt( 4) == '1') { gpioMask |= 0x0001L; } // DIN0
            if (inputStatus.charAt( 5) == '1') { gpioMask |= 0x0002L; } // DIN1
            if (inputStatus.charAt( 6) == '1') { gpioMask |= 0x0004L; } // DIN2
            if (inputStatus.charAt( 7) == '1') { gpioMask |= 0x0008L; } // DIN3
            if (inputStatus.charAt( 0) == '1') { gpioMask |= 0x0010L; } // DIN4
            if (inputStatus.charAt( 1) == '1') { gpioMask |= 0x0020L; } // DIN5
            if (inputStatus.charAt( 2) == '1') { gpioMask |= 0x0040L; } // DIN6
            if (inputStatus.charAt( 3) == '1') { gpioMask |= 0x0080L; } // DIN7
            gpioMode = 0L;
            if (inputStatus.charAt( 8) == '1') { gpioMode |= 0x0001L; } // DIN8
            if (inputStatus.charAt( 9) == '1') { gpioMode |= 0x0002L; } // DIN9
            if (inputStatus.charAt(10) == '1') { gpioMode |= 0x0004L; } // DIN10
            if (inputStatus.charAt(11) == '1') { gpioMode |= 0x0008L; } // DIN11
        }

        /* dump event data */
        Print.logInfo("Fixtime   : " + new DateTime(fixtime));
        Print.logInfo("GeoPoint  : " + cmd_geoPoint);
        Print.logInfo("Speed     : " + cmd_speedKPH  + " km/h [heading " + cmd_heading + "]");
        Print.logInfo("Altitude  : " + cmd_altitude  + " meters");
        Print.logInfo("Battery V : " + vbV           + " volts");
        Print.logInfo("Battery Lv: " + (b * 100.0)   + " %");
        Print.logInfo("Charge V  : " + bV            + " volts");
        Print.logInfo("Temp C    : " + currTemper    + " C");
        Print.logInfo("Analog-1 V: " + a1v           + " volts");
        Print.logInfo("Analog-2 V: " + a2v           + " volts");
        // Logged as a byte, so with no input data the -1 mask shows as all ones.
        Print.logInfo("GPIO      : " + StringTools.toBinaryString((byte)gpioMask));
        if (cmd_celltower != null) {
            Print.logInfo("CellTower : " + cmd_celltower);
        }
        
        /* device/vehicle info */
        if (this.device != null) {
            // cmd_odomKM is still 0.0 here. The odometer is estimated from the new point when
            // estimation is on and the fix is valid; otherwise the device's last odometer is
            // reused.
            if (cmd_odomKM <= 0.0) {
                cmd_odomKM = (ESTIMATE_ODOMETER && validGPS)? this.device.getNextOdometerKM(cmd_geoPoint) : this.device.getLastOdometerKM();
            } else {
                cmd_odomKM = this.device.adjustOdometerKM(cmd_odomKM);
            }
        }
        Print.logInfo("Odometer  : " + cmd_odomKM + " km");
        
        /* time */
        this.getSessionStartTime();

        /* simulated geozone events */
        if (SIMEVENT_GEOZONES && validGPS && (this.device != null)) {
            // Each geozone crossing found for this fix is inserted with its own timestamp and
            // status code, before the main event.
            List<Device.GeozoneTransition> gtList = this.device.checkGeozoneTransitions(fixtime, cmd_geoPoint);
            if (gtList != null) {
                for (Device.GeozoneTransition gt : gtList) {
                    Geozone   gz = gt.getGeozone();
                    int    stCode= gt.getStatusCode();
                    long   ts    = gt.getTimestamp();
                    insertEventRecord(
                        device, ts, stCode, gz, 
                        cmd_geoPoint, cmd_speedKPH, cmd_heading, cmd_altitude, cmd_odomKM, vbV, b, bV, currTemper, a1v, a2v, 
                        gpioMask, rfidTag, cmd_celltower);
                    Print.logInfo("Geozone    : " + gt);
                    // If a crossing already produced the packet's own status code, the main event
                    // is suppressed by setting the code to -1, so it is not stored twice.
                    if (stCode == cmd_statusCode) { // remove if we've already inserted it 
                        // if this event exists, we don't want to insert another one down below
                        Print.logDebug("StatusCode already inserted: 0x" + StatusCodes.GetHex(cmd_statusCode));
                        cmd_statusCode = -1;
                    }
                }
            }
        }
        
        /* simulated DigitalInput event */
        long inpMask = SIMEVENT_DIGITAL_INPUTS;
        int insCount = 0;
        if ((gpioMask >= 0L) && (this.dataXPort != null)) {
            if (inpMask > 0L) {
                // XOR with the last stored state, limited to the enabled inputs: last 0x01 and now
                // 0x03 give diff 0x02, so input 1 gets an ON event.
                long diff = (this.dataXPort.getLastInputState() ^ gpioMask) & inpMask; // GPIO bits that have changed state
                if (diff != 0L) {
                    // Only the low 8 bits are checked, matching the size of the ON/OFF status-code
                    // lookups used here.
                    for (int i = 0; i <= 7; i++) {
                        long inx = 1L << i;
                        if ((diff & inx) != 0L) { // this GPIO changed state
                            int stc = (gpioMask & inx) != 0L? StatusCodes.InputStatusCodes_ON[i] : StatusCodes.InputStatusCodes_OFF[i];
                            insertEventRecord(
                                device, fixtime, stc, null, 
                                cmd_geoPoint, cmd_speedKPH, cmd_heading, cmd_altitude, cmd_odomKM, vbV, b, bV, currTemper, a1v, a2v, 
                                gpioMask, rfidTag, cmd_celltower);
                            insCount++;
                            if (stc == cmd_statusCode) { // clear if we've already inserted it
                                // if this event exists, we don't want to insert another one down below
                                cmd_statusCode = -1;
                            }
                        }
                    }
                }
            }
            // Stored after the events are inserted so the next packet is compared with this one;
            // bits above 0xFF are dropped.
            this.dataXPort.setLastInputState(gpioMask & 0xFF); // _after_ inserting the events
        }

        /* simulated DigitalInput override */
        if ((inpMask > 0L) && (insCount > 0) && StatusCodes.IsDigitalInput(cmd_statusCode,false)) {
            // no need to insert if this is a DigitalInput event AND we've also simulated DigitalInput events
            cmd_statusCode = -1;
        }

        /* insert event */
        if (cmd_statusCode >= 0) {
            // A plain location is skipped when this session has already stored an event, as
            // counted by the session's saved events.
            if ((cmd_statusCode == StatusCodes.STATUS_LOCATION) && this.hasSavedEvents()) {
                // there was an earlier event, so don't record another generic location event
            } else
            if (cmd_statusCode == StatusCodes.STATUS_LOCATION) {
                // check minimum distance moved
                if (validGPS && (this.device != null)) {
                    // A location is stored only with a valid fix and a known device, and only when
                    // the point is farther than MINIMUM_MOVED_METERS from the last valid location.
                    if (!this.device.isNearLastValidLocation(cmd_geoPoint,MINIMUM_MOVED_METERS)) {
                        insertEventRecord(
                            device, fixtime, cmd_statusCode, null,
                            cmd_geoPoint, cmd_speedKPH, cmd_heading, cmd_altitude, cmd_odomKM, vbV, b, bV, currTemper, a1v, a2v, 
                            gpioMask, rfidTag, cmd_celltower);
                    } // else, don't add event record
                }
            } else {
                // Any other status code is stored without distance or duplicate checks.
                insertEventRecord(
                    device, fixtime, cmd_statusCode, null,
                    cmd_geoPoint, cmd_speedKPH, cmd_heading, cmd_altitude, cmd_odomKM, vbV, b, bV, currTemper, a1v, a2v, 
                    gpioMask, rfidTag, cmd_celltower);
            }
        }
        
        /* update device */
        this._updateDevice();

        /* nothing is sent back to the client */
        return null;

    }
    
    // ------------------------------------------------

    private int _translateStatusCode(int c, int dft)
    {
        // unhandled commands, status codes already assigned, etc
        DCServerConfig dcscfg = Main.getServerConfig(null);
        // With no server config the given default is used as-is.
        if (dcscfg != null) {
            // -9999 is the "no mapping" sentinel: any negative result means the raw command has no
            // usable mapping of its own.
            int sc = dcscfg.translateStatusCode(c, -9999);
            if (sc >= 0) {
                return sc;
            } else {
                // The default code is itself passed through the config mapping, falling back to
                // the default; a negative mapping here makes _handle_packet drop the packet.
                return dcscfg.translateStatusCode(dft, dft);
            }
        } else {
            return dft;
        }
    }

    // ------------------------------------------------

    private void _updateDevice()
    {
        // Nothing is written in DEBUG_MODE or for an unknown device; a database error is logged
        // and does not stop processing.
        if (!DEBUG_MODE && (this.device != null)) {
            String acctID = this.device.getAccountID();
            String devID  = this.device.getDeviceID();
            try {
                this.device.updateChangedEventFields();
            } catch (DBException dbe) {
                Print.logException("Unable to update Device: " + acctID + "/" + devID, dbe);
            }
        }
    }

    // ------------------------------------------------

    private EventData createEventRecord(
        Device device, long fixtime, int statusCode, Geozone geozone,
        GeoPoint geoPoint, double speedKPH, double heading, double altitude, double odometerKM,
        double batteryVolts, double batteryLevel, double vBatteryVolts,
        double ntempC, double a01V, double a02V, 
        long digitalIn, String rfidTag, CellTower cellTower)
    {
        String acctID = (device != null)? device.getAccountID() : "";
        String devID  = (device != null)? device.getDeviceID()  : "";

        /* create event record */
        EventData.Key evKey = new EventData.Key(acctID, devID, fixtime, statusCode);
        // The record is keyed by account, device, fix time and status code, and its field values
        // are filled in below.
        EventData  evdb     = (EventData)evKey.getDBRecord();

        /* save fields */
        evdb.setGeozone(geozone);
        evdb.setGeoPoint(geoPoint);
        evdb.setHeading(heading);
        evdb.setSpeedKPH(speedKPH);
        evdb.setAltitude(altitude);
        evdb.setOdometerKM(odometerKM);
        evdb.setBatteryVolts(batteryVolts);
        evdb.setBatteryLevel(batteryLevel);
        evdb.setVBatteryVolts(vBatteryVolts);

        evdb.setRfidTag(rfidTag);
       
        /* temperature */
        if ((ntempC >= -99.9) && (ntempC <= 500.0)) {
            // Only temperatures from -99.9 to 500.0 C are stored, so the -999.0 "missing" value
            // never reaches the record.
            evdb.setThermoAverage0(ntempC);
        }

        /* analog */
        SetAnalogField(1, evdb, a01V);
        // Each input keeps its raw voltage in an analog slot, and a scaled copy goes to a
        // configured field when one exists.
        SetAnalogField(2, evdb, a02V);

        /* RFID */
        if (!StringTools.isBlank(RFID_FIELD_NAME)) {
            // The tag is set on the standard RFID field and, when a name is configured, on that
            // extra column too.
            evdb.setFieldValue(RFID_FIELD_NAME, rfidTag);
        }

        /* inputMask */
        evdb.setInputMask(digitalIn);
        evdb.setRfidTag(rfidTag);
        
        /* set serving cell tower */
        evdb.setServingCellTower(cellTower);

        /* return record */
        return evdb;

    }

    private void insertEventRecord(
        Device device, long fixtime, int statusCode, Geozone geozone,
        GeoPoint geoPoint, double speedKPH, double heading, double altitude, double odometerKM,
        double batteryVolts, double batteryLevel, double vBatteryVolts,
        double ntempC, double a01V, double a02V, 
        long digitalIn, String rfidTag, CellTower cellTower)
    {
        // In DEBUG_MODE or without a device this method does nothing and the saved-event count
        // does not change.
        if (!DEBUG_MODE && (device != null)) {
            this.getSessionStartTime();
            EventData  ev   = this.createEventRecord(
                device, fixtime, statusCode, geozone,
                geoPoint, speedKPH, heading, altitude, odometerKM,
                batteryVolts, batteryLevel, vBatteryVolts,
                ntempC, a01V, a02V, 
                digitalIn, rfidTag, cellTower);
            // The insert is followed by a count update; the location-event check in _handle_packet
            // reads the saved-event state.
            device.insertEventData(ev);
            this.incrementSavedEventCount();
        }
    }
    
    // --------------------------------------------------------------------------------------------

    /**
    *** Static initialization
    **/
    public static void configInit()
    {
        // Each setting falls back to its current value, so with no server config the defaults
        // declared above stay in effect.
        DCServerConfig dcs = Main.getServerConfig(null);
        if (dcs != null) {
            UNIQUEID_PREFIX   = dcs.getUniquePrefix();
            MINIMUM_SPEED_KPH = dcs.getMinimumSpeedKPH(MINIMUM_SPEED_KPH);
            ESTIMATE_ODOMETER = dcs.getEstimateOdometer(ESTIMATE_ODOMETER);
            SIMEVENT_GEOZONES = dcs.getSimulateGeozones(SIMEVENT_GEOZONES);
            // Limited to 8 bits to match the eight inputs that _handle_packet checks.
            SIMEVENT_DIGITAL_INPUTS = dcs.getSimulateDigitalInputs(SIMEVENT_DIGITAL_INPUTS) & 0xFF;
            XLATE_LOCATON_INMOTION  = dcs.getStatusLocationInMotion(XLATE_LOCATON_INMOTION);
            MINIMUM_MOVED_METERS    = dcs.getMinimumMovedMeters(MINIMUM_MOVED_METERS);
            // A new two-element array copied from the current range is passed as the fallback.
            BATTERY_LEVEL_RANGE = dcs.getBatteryLevelRange(new double[] { BATTERY_LEVEL_RANGE[0], BATTERY_LEVEL_RANGE[1] });
            // Analog inputs 1 and 2 read their descriptions from properties named with CFG_analog_
            // followed by the input number; a missing or blank one leaves that slot null.
            for (int a=1; a<=AnalogData.length; a++) {
                int up = a - 1;
                String cfgName = Constants.CFG_analog_ + a;
                AnalogData[up] = NewAnalogField(a, dcs.getStringProperty(cfgName,null));
            }
            RFID_FIELD_NAME   = dcs.getStringProperty(Constants.CFG_rfidFieldName, RFID_FIELD_NAME);
        }
        // THROTTLE is on when CheckMID returns false or when its callback has supplied a message;
        // the callback also fills THROTTLE_KEY.
        THROTTLE = !DCServerAttributes.CheckMID(
            new DCServerAttributes.AttrbuteHandler() {
                public void setDCAttribute(String dcsID, Object msg) {
                    THROTTLE_KEY = dcsID;
                    THROTTLE_MSG = msg;
                }
            },
            "tzavl08",
            0L,
            "examplecustomer",
            0x5254A540L) || (THROTTLE_MSG != null);
        // Sets Device's event-insertion logging to level 4, once at startup.
        Device.SetLogEventDataInsertion(4);
    }
  
}
