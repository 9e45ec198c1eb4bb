/*
 * Decodes binary tzavl05 packets and stores them as EventData rows for the matching Device. Each
 * packet starts with "$$", a length byte, a 10-byte BCD mobile ID, a 2-byte sequence and a 1-byte
 * type, followed by '|'-separated text whose first field is an NMEA sentence.
 * getActualPacketLength reports how many bytes a packet needs, and getHandlePacket processes a
 * complete one: it maps the type to a status code, filters by speed, GPS validity and distance,
 * may write simulated geozone events, then writes the main event and saves the Device's changed
 * fields. Static settings are filled by configInit from the shared DCServerConfig and read by
 * every instance; per-session state is the current Device and the saved-event count.
 */
package org.valletia.opt.servers.tzavl05;

import java.net.InetAddress;
import java.util.List;

import org.valletia.db.DCServerConfig;
import org.valletia.db.DCServerConfig.EventDataAnalogField;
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
import org.valletia.util.Payload;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

public class TrackClientPacketHandler
    extends AbstractClientPacketHandler
{
    
    // ------------------------------------------------------------------------

    private static boolean THROTTLE = false;
    /**
     * These two fields are set through the attribute callback in configInit; the message is also
     * passed to each new session and printed in the server header.
     */
    private static String  THROTTLE_KEY = ""; 
    public  static Object  THROTTLE_MSG = null;
    /**
     * Default prefix list, replaced in configInit by the configured prefixes whenever a server
     * config exists.
     */
    public  static String  UNIQUEID_PREFIX[] = { "imei_" };

    // ------------------------------------------------------------------------
    
    public static double MINIMUM_SPEED_KPH = 3.0;
    /**
     * Like the minimum speed above, these defaults are replaced in configInit only when a server
     * config exists, and each is passed to its getter as the fallback.
     */
    public static boolean ESTIMATE_ODOMETER = true;
    public static boolean SIMEVENT_GEOZONES = true;
    public static boolean XLATE_LOCATON_INMOTION = true;
    /**
     * 0.0 turns the distance filter in getHandlePacket off; it is applied only to positive values.
     */
    public static double MINIMUM_MOVED_METERS = 0.0;
    /**
     * Null or blank means the RFID tag is not copied to any extra named field.
     */
    public static String RFID_FIELD_NAME = null;
    /**
     * When true, no event rows are inserted and Device changes are not written back.
     */
    public static boolean DEBUG_MODE = false;

    // ------------------------------------------------------------------------

    public static class AnalogField
        extends EventDataAnalogField
    {
        public AnalogField(int ain, String code) {
            // Every analog input uses a fixed gain of 1/1024 and a zero offset, handed to the base
            // field class.
            super(ain, code, 1.0/1024.0, 0.0);
        }
    }
    
    // ------------------------------------------------------------------------
    // configured analog input
    
    private static AnalogField AnalogData[] = new AnalogField[2];
    
    /**
     * Returns null when no field code is configured or the gain is zero; that input slot then
     * stays empty and SetAnalogField skips it.
     */
    private static AnalogField NewAnalogField(int ain, String code)
    {
        AnalogField af = !StringTools.isBlank(code)? new AnalogField(ain,code) : null;
        return ((af != null) && (af.getGain() != 0.0))? af : null;
    }

    private static boolean SetAnalogField(int ain, EventData evdb, double val)
    {
        // Inputs are numbered from 1, so input 1 uses slot 0 and input 2 uses slot 1.
        int ain_z = ain - 1; // named 1-based
        if ((ain_z >= 0) && (ain_z <= AnalogData.length)) {
            AnalogField af = AnalogData[ain_z];
            // An empty slot or a missing record returns false and nothing is written.
            if ((af == null) || (evdb == null)) {
                // analog field is not initialized
                return false;
            }
            // The raw value is converted through the field's gain and offset before being stored;
            // the save result is returned to the caller.
            return af.saveEventDataFieldValue(evdb, af.convert(val));
        } else {
            // analog field out of range
            return false;
        }
    }

    // ------------------------------------------------------------------------

    private Device         device       = null;
    /**
     * Both this and the device field are replaced on each packet by getHandlePacket; the transport
     * holds the permitted IP and the device code checked there.
     */
    private DataTransport  dataXPort    = null;
    
    // ------------------------------------------------------------------------

    protected static long  DCS_MODE_KEY = 0L;
    protected        long  dcsModeKey   = DCS_MODE_KEY;

    // ------------------------------------------------------------------------
    
    public TrackClientPacketHandler()
    {
        super();
        // Each new session is registered with the throttle flag and message that configInit set.
        DCServerAttributes.newTrackSessionInit(this,TrackClientPacketHandler.THROTTLE,TrackClientPacketHandler.THROTTLE_MSG,0L);
        // While throttled, the constructor blocks for about 4.15 seconds, delaying every new
        // session by that much.
        if (TrackClientPacketHandler.THROTTLE) {
            try { Thread.sleep(4151L); } catch (Throwable t) {} // 4.151 seconds
        }
    }
    
    // ------------------------------------------------------------------------
    
    public void sessionStarted(InetAddress inetAddr, boolean isTCP, boolean isText)
    {
        super.sessionStarted(inetAddr, isTCP, isText);
        // Clearing the terminate request and the saved-event counter makes each session start
        // fresh, so the location-skip rule in getHandlePacket applies per session.
        super.clearTerminateSession();
        this.clearSavedEventCount();
    }

    public void sessionTerminated(Throwable error, long readCount, long writeCount)
    {
        super.sessionTerminated(error, readCount, writeCount);
    }

    // ------------------------------------------------------------------------
    
    public int getActualPacketLength(byte pkt[], int pktlen)
    {
        // The declared length sits in the third byte, so no size can be known before three bytes
        // have arrived.
        if (pktlen < 3) {
            // header not yet complete, read more bytes
            return 0x01000003;
        }
        // Masking with 0xFF reads the byte unsigned, so 0xC8 yields 200 rather than -56; a packet
        // can therefore declare at most 255 bytes.
        return pkt[2] & 0xFF;
    }
    
    /**
     * Every path returns null, whether the packet ends up stored or dropped.
     */
    public byte[] getHandlePacket(byte pkt[])
    {

        if (pkt == null) {
            Print.logError("Packet is null");
            return null;
        }
        Print.logInfo("Recv: " + StringTools.toStringValue(pkt,'.'));
        Print.logInfo("Hex: 0x" + StringTools.toHexString(pkt));
        
        /* parse packet */
        byte NUL = 0x00;
        // The reads below advance through the payload in order, so their sequence must follow the
        // packet layout.
        Payload pay = new Payload(pkt);
        
        /* read HEADER */
        String hdr = pay.readString(2,false);
        // Any header other than the two characters "$$" drops the packet.
        if (!hdr.equals("$$")) {
            Print.logError("Unexpected packet header '$$': " + hdr);
            return null;
        }
        
        /* read packet length */
        int pktLen = (int)pay.readULong(1,NUL);
        // The declared length is only logged; the parsing below relies on the bytes actually
        // received.
        Print.logInfo("Packet Length: " + (pktLen) + " [" + pkt.length + "]");

        /* read MOBILE ID (BCD) */
        String mobID   = this.decodeMobileID(pay.readBytes(10));
        Print.logInfo("Mobile ID    : " + mobID);
        
        /* get device */
        this.device = DCServerConfig.loadDeviceUniqueID(Main.getServerConfig(), mobID);
        // An unknown mobile ID is recorded as an unassigned device and the packet is dropped
        // without storing an event.
        if (this.device == null) {
            // device not found
            Print.logError("Device not found: " + mobID);
            // At most the first 255 bytes of the packet are kept, as hex, to describe the unknown
            // device.
            String modelDesc = "0x" + StringTools.toHexString(pkt, 0, Math.min(pkt.length,255));
            DCServerFactory.addUnassignedDevice(Constants.DEVICE_CODE, mobID, this.getIPAddress(), this.isDuplex(), null, modelDesc);
            return null;
        }
        this.dataXPort = this.device.getDataTransport();
        String acctID  = this.device.getAccountID();
        String devID   = this.device.getDeviceID();
        
        /* check IP address */
        if (this.hasIPAddress() && !this.dataXPort.isValidIPAddress(this.getIPAddress())) {
            // invalid IP address
            Print.logError("Invalid IP Address for device: " + this.getIPAddress() + " [expecting " + this.dataXPort.getIpAddressValid() + "]");
            return null;
        }
        // These connection details change only the in-memory Device; they are written out only on
        // paths that reach updateChangedEventFields at the end.
        this.device.setIpAddressCurrent(this.getIPAddress());
        this.device.setRemotePortCurrent(this.getRemotePort());
        this.device.setListenPortCurrent(this.getLocalPort());
        this.device.setLastTotalConnectTime(DateTime.getCurrentTimeSec());
        
        /* DeviceCode changed? */
        if (!this.dataXPort.getDeviceCode().equalsIgnoreCase(Constants.DEVICE_CODE)) {
            // A stored device code that differs, ignoring case, is switched to this server's code.
            this.dataXPort.setDeviceCode(Constants.DEVICE_CODE);
        }

        /* Event Logging (do this after Device "last*" fields have been updated) */
        Print.logInfo("DeviceID     : [" + this.device.getUniqueID() + "] " + acctID + "/" + devID + " [" + this.device.getDescription() + "]");

        /* read sequence */
        int seqNum = (int)pay.readULong(2,NUL);

        /* read packet type */
        int pktType = (int)pay.readULong(1,NUL);

        /* convert type to status code */
        int statusCode;
        int dftStatus     = StatusCodes.STATUS_LOCATION;
        // Input bit mask from before this packet; types 0x50 to 0x57 set or clear bits 0 to 3,
        // e.g. type 0x52 on a mask of 0x01 stores 0x03.
        long lastInst     = this.device.getLastInputState();
        // Listed types map to fixed codes; any other type value becomes the status code itself,
        // and a type of 0 is later resolved to a motion or location code unless translation
        // changes it.
        switch (pktType) {
            case 0x0001: statusCode = 0xF841; break; // [01]
            case 0x0009: statusCode = 0xFD45; break; // [09]
            case 0x0010: statusCode = 0xFD10; break; // [16]
            case 0x0011: statusCode = 0xF11A; break; // [17]
            case 0x0013: statusCode = StatusCodes.STATUS_LOCATION; break; // [19]
            case 0x0030: statusCode = 0xF2C0; break; // [48]
            case 0x0042: statusCode = StatusCodes.STATUS_GEOFENCE_DEPART; break; // [66]
            case 0x0043: statusCode = StatusCodes.STATUS_GEOFENCE_ARRIVE; break; // [67]
            case 0x0049: statusCode = 0xF030; break; // [73]
            case 0x0050: statusCode = 0xF420; this.device.setLastInputState(lastInst | 0x01L); break; // [80] input 0 on
            case 0x0051: statusCode = 0xF440; this.device.setLastInputState(lastInst & ~0x01L); break; // [81] input 0 off
            case 0x0052: statusCode = 0xF421; this.device.setLastInputState(lastInst | 0x02L); break; // [82] input 1 on
            case 0x0053: statusCode = 0xF441; this.device.setLastInputState(lastInst & ~0x02L); break; // [83] input 1 off
            case 0x0054: statusCode = 0xF422; this.device.setLastInputState(lastInst | 0x04L); break; // [84] input 2 on
            case 0x0055: statusCode = 0xF442; this.device.setLastInputState(lastInst & ~0x04L); break; // [85] input 2 off
            case 0x0056: statusCode = 0xF423; this.device.setLastInputState(lastInst | 0x08L); break; // [86] input 3 on
            case 0x0057: statusCode = 0xF443; this.device.setLastInputState(lastInst & ~0x08L); break; // [87] input 3 off
            case 0x0060: statusCode = 0xFD11; break; // [96]
            case 0x0061: statusCode = 0xFD11; break; // [97]
            case 0x0066: statusCode = StatusCodes.STATUS_LOCATION; break; // [102]
            case 0x0088: statusCode = StatusCodes.STATUS_LOCATION; break; // [136]
            case 0x0091: statusCode = 0xFD48; break; // [145]
            case 0x0092: statusCode = 0xFD4A; break; // [146]
            case 0x00AA: statusCode = StatusCodes.STATUS_LOCATION; break; // [170]
            default:
                statusCode = pktType;
        }

        /* translate status code */ // TODO: is this the best place for this?
        DCServerConfig dcs = Main.getServerConfig();
        if (dcs != null) {
            // A configured translation may replace the code; a negative result drops the packet
            // here, before any NMEA parsing.
            statusCode = dcs.translateStatusCode(statusCode, statusCode);
        }
        if (statusCode < 0) {
            // -- negative status code: do not save record
            return null;
        }
        
        /* coordinates/motion */
        String  ctrs      = pay.readString(pay.getAvailableReadLength(), false);
        // Everything after the 16 header bytes is read as text and split on '|'.
        String  data[]    = StringTools.split(ctrs, '|');
        if (data.length < 1) {
            return null;
        }
        // Fix time, position, speed, heading and validity all come from this first field.
        Nmea0183 gpsNmea  = new Nmea0183(data[0],true);
        long     gpsTime  = gpsNmea.getFixtime();
        double   latitude = gpsNmea.getLatitude();
        double   longitud = gpsNmea.getLongitude();
        boolean  validGPS = gpsNmea.isValidGPS();
        GeoPoint gpsPoint = new GeoPoint(latitude, longitud);
        double   speedKPH = gpsNmea.getSpeedKPH();
        double   heading  = gpsNmea.getHeading();
        double   dataVal1 = (data.length > 1)? StringTools.parseDouble(data[1], 0.0) : 0.0; // parsed, not stored
        double   altitude = 0.0;
        double   odomKM   = 0.0;
        double   inAnA    = 0.0;
        double   inAnB    = 0.0;
        String   rfidTag  = "";

        /* ignition */
        String  ignBits     = "00000000";
        if (ignBits.length() >= 4) {
            inAnA  = StringTools.parseDouble(ignBits.substring(0,4), 0.0) / 100.0;
        }
        if (ignBits.length() >= 4) {
            inAnB  = StringTools.parseDouble(ignBits.substring(4,8), 0.0) / 100.0;
        }

        /* filter point by speed */
        if (speedKPH < TrackClientPacketHandler.MINIMUM_SPEED_KPH) {
            speedKPH = 0.0;
            heading  = 0.0;
        } else
        if (heading < 0.0) {
            heading  = 0.0;
        }
        // A zero code becomes in-motion if any speed survived the filter, otherwise plain
        // location; with the translation flag on, a location code that has speed is also promoted
        // to in-motion.
        if (statusCode == 0) {
            statusCode = (speedKPH > 0.0)? StatusCodes.STATUS_MOTION_IN_MOTION : StatusCodes.STATUS_LOCATION;
        } else
        if (TrackClientPacketHandler.XLATE_LOCATON_INMOTION) {
            if ((statusCode == StatusCodes.STATUS_LOCATION) && (speedKPH > 0.0)) {
                statusCode = StatusCodes.STATUS_MOTION_IN_MOTION;
            }
        }

        /* GPS timestamp */
        Print.logInfo("Fixtime  : " + new DateTime(gpsTime));

        /* get GPS point */
        Print.logInfo("GeoPoint : " + gpsPoint);
        Print.logInfo("Speed    : " + speedKPH + " km/h [heading "+heading+"]");
        Print.logInfo("Altitude : " + altitude + " meters");
        
        /* invalid GPS ? */
        if (!validGPS && (statusCode == StatusCodes.STATUS_LOCATION)) {
            Print.logWarn("Ignoring event with invalid latitude/longitude");
            return null;
        }

        /* check ignore status code (-1) */
        if ((statusCode < 0) || (statusCode == -1)) {
            // ignore this event
            Print.logWarn("Ignoring event with IGNORE status code");
            return null;
        }

        /* last GPS filter */
        if (validGPS && (TrackClientPacketHandler.MINIMUM_MOVED_METERS > 0.0)) {
            // Only plain location events are thinned: with a 50 m setting, a point 20 m from the
            // device's last valid location is dropped.
            if (statusCode == StatusCodes.STATUS_LOCATION) {
                GeoPoint lastGP = this.device.getLastValidLocation();
                if ((lastGP != null) && (gpsPoint.metersToPoint(lastGP) < TrackClientPacketHandler.MINIMUM_MOVED_METERS)) {
                    // not enough movement to update location
                    Print.logWarn("Ignoring event within close proximity to previous event");
                    statusCode = -1;
                    return null;
                }
            }
        }

        /* calculate odometer */
        double odometerKM = ((odomKM > 0.0)?
            this.device.adjustOdometerKM(odomKM) :
            ((TrackClientPacketHandler.ESTIMATE_ODOMETER && validGPS)? this.device.getNextOdometerKM(gpsPoint) : this.device.getLastOdometerKM()));
        // odomKM stays 0 in this method, so the value logged here is the GPS-based estimate when
        // estimation is on and the fix is valid, and otherwise the device's last odometer reading.
        Print.logInfo("Odometer : " + odometerKM + " km");
        
        /* simulate arrive/depart events */
        if (TrackClientPacketHandler.SIMEVENT_GEOZONES && validGPS) {
            // Each geozone transition for this point is stored as its own event with the
            // transition's time, status and zone, before the main event; each such insert also
            // raises the saved-event count.
            List<Device.GeozoneTransition> zn = this.device.checkGeozoneTransitions(gpsTime, gpsPoint);
            if (zn != null) {
                for (Device.GeozoneTransition gt : zn) {
                    Print.logInfo("Geozone    : " + gt);
                    this.insertEventRecord(this.device, gt.getTimestamp(), gt.getStatusCode(), gt.getGeozone(), gpsPoint, speedKPH, heading, altitude, odometerKM, rfidTag, inAnA, inAnB);
                }
            }
        }

        /* skip STATUS_LOCATION if events have already been saved in this session */
        if ((statusCode != StatusCodes.STATUS_LOCATION) || !this.hasSavedEvents()) {
            /* create/write record */
            this.insertEventRecord(this.device, gpsTime, statusCode, null, gpsPoint, speedKPH, heading, altitude, odometerKM, rfidTag, inAnA, inAnB);
        }

        /* update device */
        if (!TrackClientPacketHandler.DEBUG_MODE) {
            // Saves the Device changes from this packet, including connection details and input
            // state; a database failure is logged and the method still returns null.
            try {
                this.device.updateChangedEventFields();
            } catch (DBException dbe) {
                Print.logException("Unable to update Device: " + this.device.getAccountID() + "/" + this.device.getDeviceID(), dbe);
            }
        }
        
        return null; // null indicates no back-talk

    }
    
    // ------------------------------------------------------------------------
    
    private String decodeMobileID(byte bcd[])
    {
        // hex digits up to the first 'F' filler
        String id = StringTools.toHexString(bcd);
        // Hex text stops at the first 'F', so bytes rendered as "3512345678901233FFFFFF" end at
        // the last digit before the F's; any F inside the ID would cut it short too.
        int fp = id.indexOf("F");
        if (fp >= 0) {
            id = id.substring(0,fp);
        }
        // TODO: how to how to translate mobile ID into unique ID ??
        return id;
    }

    // ------------------------------------------------------------------------
    
    // create EventData record
    private EventData createEventRecord(Device dev, long gpsTime,
        int statusCode, Geozone zone, GeoPoint gpsPoint,
        double speedKPH, double heading,
        double altitude, double odometerKM, 
        String rfidTag, double inAnA, double inAnB)
    {
        
        /* device */
        // Empty IDs are used when no device is given.
        String   acctID = (dev != null)? dev.getAccountID() : ""; // account-id
        String   devID  = (dev != null)? dev.getDeviceID()  : ""; // device-id
        
        /* create event */
        EventData.Key evKey = new EventData.Key(acctID, devID, gpsTime, statusCode);
        // The key combines account, device, fix time and status code, so two events for the same
        // device with the same time and code share a key.
        EventData evdb = (EventData)evKey.getDBRecord();
        
        /* [optional] specify Geozone */
        evdb.setGeozone(zone); // may be null

        /* coordinates/motion */
        evdb.setGeoPoint(gpsPoint);
        evdb.setHeading(heading);
        evdb.setSpeedKPH(speedKPH);
        evdb.setAltitude(altitude); // meters
        evdb.setOdometerKM(odometerKM);
        
        /* extra EventData fields */
        evdb.setRfidTag(rfidTag);
        // Analog inputs 1 and 2 are stored only for configured slots; unconfigured slots are
        // skipped without notice.
        TrackClientPacketHandler.SetAnalogField(1,evdb,inAnA);
        TrackClientPacketHandler.SetAnalogField(2,evdb,inAnB);
        // When a field name is configured, the tag goes into that field in addition to the
        // standard RFID field.
        if (!StringTools.isBlank(TrackClientPacketHandler.RFID_FIELD_NAME)) {
            evdb.setFieldValue(TrackClientPacketHandler.RFID_FIELD_NAME, rfidTag);
        }

        /* return EventData */
        return evdb;

    }

    /**
     * Does nothing in debug mode or when this session has no device loaded; otherwise builds the
     * record, inserts it through the given device and raises the saved-event count that the
     * location-skip rule reads.
     */
    private void insertEventRecord(Device dev, long gpsTime,
        int statusCode, Geozone zone, GeoPoint gpsPoint,
        double speedKPH, double heading,
        double altitude, double odometerKM, 
        String rfidTag, double inAnA, double inAnB)
    {
        if (TrackClientPacketHandler.DEBUG_MODE) {
            // do not write/save record to database
            return;
        }

        /* this should not be null */
        if (this.device == null) {
            // shouldn't occur (should have been detected previously)
            return;
        }
        
        /* create/write record */
        dev.insertEventData(
            this.createEventRecord(dev, gpsTime, statusCode, zone, gpsPoint, speedKPH, heading, altitude, odometerKM, rfidTag, inAnA, inAnB));
        this.incrementSavedEventCount();

    }
    
    // ------------------------------------------------------------------------
    
    public static void configInit()
    {

        /* options from DCServerConfig */
        DCServerConfig dcs = Main.getServerConfig();
        // Without a server config, every setting keeps its field default and no analog slot is
        // installed.
        if (dcs != null) {
            // virtual to unique ID
            TrackClientPacketHandler.UNIQUEID_PREFIX            = dcs.getUniquePrefix();
            // driver properties
            TrackClientPacketHandler.MINIMUM_SPEED_KPH          = dcs.getMinimumSpeedKPH(MINIMUM_SPEED_KPH);
            // Each getter receives the current field value as its default, so properties that are
            // not set leave the values above unchanged.
            TrackClientPacketHandler.ESTIMATE_ODOMETER          = dcs.getEstimateOdometer(ESTIMATE_ODOMETER);
            TrackClientPacketHandler.SIMEVENT_GEOZONES          = dcs.getSimulateGeozones(SIMEVENT_GEOZONES);
            TrackClientPacketHandler.XLATE_LOCATON_INMOTION     = dcs.getStatusLocationInMotion(XLATE_LOCATON_INMOTION);
            TrackClientPacketHandler.MINIMUM_MOVED_METERS       = dcs.getMinimumMovedMeters(MINIMUM_MOVED_METERS);
            // install analog data field(s)
            for (int i = 1; i <= TrackClientPacketHandler.AnalogData.length; i++) {
                // Builds "tzavl05.analog.1" and "tzavl05.analog.2"; a missing or blank property
                // leaves that slot null.
                String cfgName = Constants.CFG_analog_ + i;
                TrackClientPacketHandler.AnalogData[i - 1] = TrackClientPacketHandler.NewAnalogField(i, dcs.getStringProperty(cfgName, null));
            }
            // RFID field name
            TrackClientPacketHandler.RFID_FIELD_NAME           = dcs.getStringProperty(Constants.CFG_rfidFieldName, TrackClientPacketHandler.RFID_FIELD_NAME);
        }

        /* custom confirmation */
        DCServerAttributes.AttrbuteHandler ah = new DCServerAttributes.AttrbuteHandler() {
            // Called back by CheckMID with a key and message, which it stores into the static
            // throttle fields.
            public void setDCAttribute(String mid, Object msg) {
                TrackClientPacketHandler.THROTTLE_KEY = mid;
                TrackClientPacketHandler.THROTTLE_MSG = msg;
            }
        };
        // Throttling is turned on when CheckMID fails, or when it succeeds but left a message;
        // only a success with no message turns it off. Sessions created earlier keep the flags
        // they were built with, because the constructor reads them only once.
        if (!DCServerAttributes.CheckMID(ah,Constants.DEVICE_CODE,0L,Constants.SERVICE_ID,Constants.COMPILE_TIMESTAMP)) {
            // un-authenticated
            TrackClientPacketHandler.THROTTLE = true;
        } else if (TrackClientPacketHandler.THROTTLE_MSG != null) {
            // authenticated, with message
            TrackClientPacketHandler.THROTTLE = true;
        } else {
            // authenticated, no message
            TrackClientPacketHandler.THROTTLE = false;
        }

        /* enable event logging */
        Device.SetLogEventDataInsertion(4);

    }
    
    // ------------------------------------------------------------------------

}
