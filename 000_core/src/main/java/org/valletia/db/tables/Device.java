/*
 * Holds one row per tracked device and serves as that device's own DataTransport, so a device
 * server reads the allowed addresses, server code and input state from the record itself. Incoming
 * events go through insertEventData. It stores each event and, for a located event no older than
 * the last fix, moves the last valid location and raises the odometer. Like the connection fields,
 * these last-state fields are only set on the record; updateChangedEventFields writes whichever
 * fields were set since the read. checkGeozoneTransitions compares a new point with the stored
 * last location, so it must run before insertEventData replaces that location.
 */
package org.valletia.db.tables;

import java.util.ArrayList;
import java.util.List;

import org.valletia.db.DataTransport;
import org.valletia.db.RuleFactory;
import org.valletia.db.StatusCodes;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordKey;
import org.valletia.util.GeoPoint;
import org.valletia.util.Print;

/**
*** Table Device: the tracked devices of an account (key accountID, deviceID), with the
*** "last" state the device servers keep (connection, inputs, last valid location, odometer)
**/

public class Device
    extends DBRecord
    implements DataTransport
{

    // ------------------------------------------------------------------------

    public  static final String _TABLE_NAME               = "Device";

    public  static final String FLD_accountID             = "accountID";
    public  static final String FLD_deviceID              = "deviceID";
    public  static final String FLD_uniqueID              = "uniqueID";
    public  static final String FLD_deviceCode            = "deviceCode";
    public  static final String FLD_description           = "description";
    public  static final String FLD_ipAddressValid        = "ipAddressValid";
    public  static final String FLD_ipAddressCurrent      = "ipAddressCurrent";
    public  static final String FLD_remotePortCurrent     = "remotePortCurrent";
    public  static final String FLD_listenPortCurrent     = "listenPortCurrent";
    public  static final String FLD_lastTotalConnectTime  = "lastTotalConnectTime";
    public  static final String FLD_lastInputState        = "lastInputState";
    public  static final String FLD_lastValidLatitude     = "lastValidLatitude";
    public  static final String FLD_lastValidLongitude    = "lastValidLongitude";
    public  static final String FLD_lastGPSTimestamp      = "lastGPSTimestamp";
    public  static final String FLD_lastOdometerKM        = "lastOdometerKM";
    public  static final String FLD_lastCommandTime       = "lastCommandTime";
    public  static final String FLD_lastCommandID         = "lastCommandID";
    public  static final String FLD_lastCommandState      = "lastCommandState";

    private static DBFactory<Device> factory = null;

    /**
     * Built lazily and synchronized, like the other tables' factories. The key is accountID plus
     * deviceID, and Account is named as the parent table.
     */
    public static synchronized DBFactory<Device> getFactory()
    {
        if (factory == null) {
            factory = new DBFactory<Device>(_TABLE_NAME, Account._TABLE_NAME, Device::new,
                new DBField(FLD_accountID           , String.class ,  32, "Account ID"              , true),
                new DBField(FLD_deviceID            , String.class ,  32, "Device ID"               , true),
                new DBField(FLD_uniqueID            , String.class ,  40, "Unique ID"               , false),
                new DBField(FLD_deviceCode          , String.class ,  24, "Server ID (DCS)"         , false),
                new DBField(FLD_description         , String.class , 128, "Description"             , false),
                new DBField(FLD_ipAddressValid      , String.class , 128, "Valid IP Addresses"      , false),
                new DBField(FLD_ipAddressCurrent    , String.class ,  32, "Current IP Address"      , false),
                new DBField(FLD_remotePortCurrent   , Integer.class,   0, "Current Remote Port"     , false),
                new DBField(FLD_listenPortCurrent   , Integer.class,   0, "Current Listen Port"     , false),
                new DBField(FLD_lastTotalConnectTime, Long.class   ,   0, "Last Connect Time"       , false),
                new DBField(FLD_lastInputState      , Long.class   ,   0, "Last Input State"        , false),
                new DBField(FLD_lastValidLatitude   , Double.class ,   0, "Last Valid Latitude"     , false),
                new DBField(FLD_lastValidLongitude  , Double.class ,   0, "Last Valid Longitude"    , false),
                new DBField(FLD_lastGPSTimestamp    , Long.class   ,   0, "Last Valid GPS Time"     , false),
                new DBField(FLD_lastOdometerKM      , Double.class ,   0, "Last Odometer km"        , false),
                new DBField(FLD_lastCommandTime     , Long.class   ,   0, "Last Command Time"       , false),
                new DBField(FLD_lastCommandID       , String.class ,  64, "Last Command"            , false),
                new DBField(FLD_lastCommandState    , String.class ,  32, "Last Command Result"     , false));
        }
        return factory;
    }

    private Device()
    {
        super();
    }

    // ------------------------------------------------------------------------

    private static int LogEventDataInsertion = 0;

    /**
    *** Logs each inserted event when 'level' is above 0
    **/
    public static void SetLogEventDataInsertion(int level)
    {
        // The field is static, so the level applies to every device in the process, not just to
        // this record.
        LogEventDataInsertion = level;
    }

    /**
    *** The rule engine (none in this program)
    **/
    public static RuleFactory getRuleFactory()
    {
        // Callers must handle null, because no rule engine is ever returned.
        return null;
    }

    public static boolean exists(String acctID, String devID)
        throws DBException
    {
        DBRecordKey key = Device.getFactory().createKey();
        key.setFieldValue(FLD_accountID, acctID);
        key.setFieldValue(FLD_deviceID, devID);
        // Both key columns are set, so the check matches one device of one account.
        return key.exists();
    }

    /**
    *** The device with this unique ID (null if there is none)
    **/
    public static Device loadDeviceByUniqueID(String uniqueID)
        throws DBException
    {
        // uniqueID is not part of the key; if several rows share a unique ID, LIMIT 1 returns only
        // one of them.
        List<Device> list = DBRecord.select(Device.getFactory(), " WHERE uniqueID=? LIMIT 1", uniqueID);
        return list.isEmpty()? null : list.get(0);
    }

    // ------------------------------------------------------------------------

    public String getAccountID()        { return this.getStringValue(FLD_accountID); }
    public String getDeviceID()         { return this.getStringValue(FLD_deviceID); }
    public String getUniqueID()         { return this.getStringValue(FLD_uniqueID); }
    public String getDescription()      { return this.getStringValue(FLD_description); }

    public String getIpAddressCurrent()             { return this.getStringValue(FLD_ipAddressCurrent); }
    public void   setIpAddressCurrent(String ip)    { this.setFieldValue(FLD_ipAddressCurrent, ip); }
    /**
     * The column holds an Integer but is read through the long getter and narrowed back to int.
     */
    public int    getRemotePortCurrent()            { return (int)this.getLongValue(FLD_remotePortCurrent); }
    public void   setRemotePortCurrent(int port)    { this.setFieldValue(FLD_remotePortCurrent, port); }
    public int    getListenPortCurrent()            { return (int)this.getLongValue(FLD_listenPortCurrent); }
    public void   setListenPortCurrent(int port)    { this.setFieldValue(FLD_listenPortCurrent, port); }
    public long   getLastTotalConnectTime()         { return this.getLongValue(FLD_lastTotalConnectTime); }
    public void   setLastTotalConnectTime(long ts)  { this.setFieldValue(FLD_lastTotalConnectTime, ts); }
    public double getLastOdometerKM()               { return this.getDoubleValue(FLD_lastOdometerKM); }

    // ------------------------------------------------------------------------
    // DataTransport: the device is its own transport

    public DataTransport getDataTransport()
    {
        // Returns the record itself, so setting the device code or input state through the
        // transport changes this record's fields.
        return this;
    }

    public String getIpAddressValid()               { return this.getStringValue(FLD_ipAddressValid); }
    public String getDeviceCode()                   { return this.getStringValue(FLD_deviceCode); }
    public void   setDeviceCode(String code)        { this.setFieldValue(FLD_deviceCode, code); }
    public long   getLastInputState()               { return this.getLongValue(FLD_lastInputState); }
    public void   setLastInputState(long mask)      { this.setFieldValue(FLD_lastInputState, mask); }

    /**
    *** True when 'ipAddressValid' is blank, or one of its comma-separated entries is 'ip' or,
    *** ending with '*', a prefix of 'ip'
    **/
    public boolean isValidIPAddress(String ip)
    {
        // A blank list means no restriction: any address is accepted, including null.
        String valid = this.getIpAddressValid().trim();
        if (valid.equals("")) {
            return true;
        }
        for (String v : valid.split(",")) {
            v = v.trim();
            if (v.endsWith("*")? ((ip != null) && ip.startsWith(v.substring(0, v.length() - 1))) : v.equals(ip)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------

    /**
    *** The last valid GPS location (null if none is known)
    **/
    public GeoPoint getLastValidLocation()
    {
        double lat = this.getDoubleValue(FLD_lastValidLatitude);
        double lon = this.getDoubleValue(FLD_lastValidLongitude);
        // A stored position of exactly 0,0 counts as unknown, which matches how EventData reads
        // its own location.
        return ((lat == 0.0) && (lon == 0.0))? null : new GeoPoint(lat, lon);
    }

    /**
    *** True when 'gp' lies less than 'meters' from the last valid location
    **/
    public boolean isNearLastValidLocation(GeoPoint gp, double meters)
    {
        GeoPoint last = this.getLastValidLocation();
        // Returns false, not an error, when 'meters' is 0 or less or either point is unknown. The
        // bound is strict, so a point exactly 'meters' away is not near.
        return (meters > 0.0) && (last != null) && (gp != null) && (gp.metersToPoint(last) < meters);
    }

    /**
    *** The odometer the device reported (kept as it is)
    **/
    public double adjustOdometerKM(double odomKM)
    {
        return odomKM;
    }

    /**
    *** The odometer estimated from the last one plus the distance from the last valid location
    **/
    public double getNextOdometerKM(GeoPoint gp)
    {
        GeoPoint last = this.getLastValidLocation();
        double   odom = this.getLastOdometerKM();
        // Example: a last odometer of 120.0 km and a new point 2500 m from the last location give
        // 122.5 km. If either point is unknown, the last odometer is returned unchanged.
        return ((last != null) && (gp != null))? (odom + (last.metersToPoint(gp) / 1000.0)) : odom;
    }

    /**
    *** Departures from and arrivals into the account's geozones between the last valid location
    *** and 'gp' (departures first), or null when there are none
    **/
    public List<GeozoneTransition> checkGeozoneTransitions(long timestamp, GeoPoint gp)
    {
        Geozone zones[];
        try {
            // A read failure is logged and then returns null, the same as having no transitions,
            // so callers cannot tell the two apart.
            zones = Geozone.getGeozones(this.getAccountID());
        } catch (DBException dbe) {
            Print.logException("Unable to read geozones of " + this.getAccountID(), dbe);
            return null;
        }
        GeoPoint last = this.getLastValidLocation();
        List<GeozoneTransition> depart = new ArrayList<GeozoneTransition>();
        List<GeozoneTransition> arrive = new ArrayList<GeozoneTransition>();
        for (Geozone gz : zones) {
            // With no last location, no zone counts as departed, so every zone that contains 'gp'
            // is reported as an arrival.
            boolean wasIn = (last != null) && gz.isInside(last);
            // Geozone.isInside returns false for a null 'gp', so a missing point can only produce
            // departures.
            boolean isIn  = gz.isInside(gp);
            if (wasIn && !isIn) {
                depart.add(new GeozoneTransition(timestamp, StatusCodes.STATUS_GEOFENCE_DEPART, gz));
            } else
            if (!wasIn && isIn) {
                arrive.add(new GeozoneTransition(timestamp, StatusCodes.STATUS_GEOFENCE_ARRIVE, gz));
            }
        }
        // Departures come before arrivals, and within each group the zones keep the geozoneID
        // order from getGeozones. A zone that holds both points, or neither, produces nothing.
        depart.addAll(arrive);
        return depart.isEmpty()? null : depart;
    }

    // ------------------------------------------------------------------------

    /**
    *** Inserts an event of this device; a later valid GPS event becomes the last valid location
    *** and odometer. Errors are logged; false when the event was not stored.
    **/
    public boolean insertEventData(EventData ev)
    {
        if (ev == null) {
            return false;
        }
        try {
            // The event row is written first; if that write fails, the device's last state stays
            // as it was.
            ev.insert();
        } catch (DBException dbe) {
            Print.logException("EventData insert failed", dbe);
            return false;
        }
        if (LogEventDataInsertion > 0) {
            Print.logInfo("EventData inserted: " + ev);
        }
        GeoPoint gp = ev.getGeoPoint();
        // The '>=' lets an event with the same timestamp as the last fix replace it, while an
        // older event never moves the location back. An event without a location leaves these
        // fields alone.
        if ((gp != null) && (ev.getTimestamp() >= this.getLongValue(FLD_lastGPSTimestamp))) {
            this.setFieldValue(FLD_lastValidLatitude , gp.getLatitude());
            this.setFieldValue(FLD_lastValidLongitude, gp.getLongitude());
            this.setFieldValue(FLD_lastGPSTimestamp  , ev.getTimestamp());
            // The odometer only grows: a reported 0 after a stored 500.0 km leaves 500.0.
            if (ev.getOdometerKM() > this.getLastOdometerKM()) {
                this.setFieldValue(FLD_lastOdometerKM, ev.getOdometerKM());
            }
        }
        return true;
    }

    /**
    *** Writes the fields set since the device was read (connection, inputs, last location ...)
    **/
    public void updateChangedEventFields()
        throws DBException
    {
        String changed[] = this.getChangedFieldNames();
        if (changed.length > 0) {
            // Only the changed columns are passed, so fields left untouched since the read are not
            // rewritten.
            this.update(changed);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** An arrival into or departure from a geozone
    **/
    public static class GeozoneTransition
    {
        /**
         * Set once by the constructor; the class has no setters, so a transition never changes
         * after it is created.
         */
        private long    timestamp  = 0L;
        private int     statusCode = 0;
        private Geozone geozone    = null;
        public GeozoneTransition(long timestamp, int statusCode, Geozone geozone) {
            this.timestamp  = timestamp;
            this.statusCode = statusCode;
            this.geozone    = geozone;
        }
        public long getTimestamp() {
            return this.timestamp;
        }
        public int getStatusCode() {
            return this.statusCode;
        }
        public Geozone getGeozone() {
            return this.geozone;
        }
        public String toString() {
            // Any code other than STATUS_GEOFENCE_ARRIVE is printed as "Depart".
            String type = (this.statusCode == StatusCodes.STATUS_GEOFENCE_ARRIVE)? "Arrive" : "Depart";
            return type + " " + this.geozone + " at " + this.timestamp;
        }
    }

}
