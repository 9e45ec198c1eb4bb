/*
 * Stores the events a device reports, one row per account, device, second and status code, with
 * Device named as the parent table. Callers fill an event through the setters, which turn absent
 * values into column defaults (0,0 for no location, "" for no geozone or tower);
 * Device.insertEventData then inserts it. getGeoPoint reads the 0,0 default back as null, so an
 * event stored without a location comes back as unlocated. Analog inputs are addressed by index
 * through a fixed table of column names.
 */
package org.valletia.db.tables;

import org.valletia.cellid.CellTower;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordKey;
import org.valletia.util.GeoPoint;

/**
*** Table EventData: the events of a device (key accountID, deviceID, timestamp, statusCode)
**/

public class EventData
    extends DBRecord
{

    // ------------------------------------------------------------------------

    public  static final String _TABLE_NAME          = "EventData";

    public  static final String FLD_accountID        = "accountID";
    public  static final String FLD_deviceID         = "deviceID";
    public  static final String FLD_timestamp        = "timestamp";       // epoch seconds
    public  static final String FLD_statusCode       = "statusCode";
    public  static final String FLD_latitude         = "latitude";
    public  static final String FLD_longitude        = "longitude";
    public  static final String FLD_heading          = "heading";
    public  static final String FLD_speedKPH         = "speedKPH";
    public  static final String FLD_altitude         = "altitude";        // meters
    public  static final String FLD_odometerKM       = "odometerKM";
    public  static final String FLD_geozoneID        = "geozoneID";
    public  static final String FLD_rfidTag          = "rfidTag";
    public  static final String FLD_inputMask        = "inputMask";
    public  static final String FLD_batteryVolts     = "batteryVolts";
    public  static final String FLD_batteryLevel     = "batteryLevel";    // 0..1
    public  static final String FLD_vBatteryVolts    = "vBatteryVolts";
    public  static final String FLD_thermoAverage0   = "thermoAverage0";  // C
    public  static final String FLD_analog0          = "analog0";
    public  static final String FLD_analog1          = "analog1";
    public  static final String FLD_cellTower        = "cellTower";

    /**
     * Maps an analog index to its column: index 0 is analog0 and index 1 is analog1. Adding an
     * index needs a column name here and a matching DBField in the factory.
     */
    private static final String ANALOG_FIELDS[]      = { FLD_analog0, FLD_analog1 };

    private static DBFactory<EventData> factory = null;

    /**
     * Built lazily and synchronized. The four key columns mean that two events of one device with
     * the same second and status code share a key.
     */
    public static synchronized DBFactory<EventData> getFactory()
    {
        if (factory == null) {
            factory = new DBFactory<EventData>(_TABLE_NAME, Device._TABLE_NAME, EventData::new,
                new DBField(FLD_accountID     , String.class ,  32, "Account ID"       , true),
                new DBField(FLD_deviceID      , String.class ,  32, "Device ID"        , true),
                new DBField(FLD_timestamp     , Long.class   ,   0, "Timestamp"        , true),
                new DBField(FLD_statusCode    , Integer.class,   0, "Status Code"      , true),
                new DBField(FLD_latitude      , Double.class ,   0, "Latitude"         , false),
                new DBField(FLD_longitude     , Double.class ,   0, "Longitude"        , false),
                new DBField(FLD_heading       , Double.class ,   0, "Heading"          , false),
                new DBField(FLD_speedKPH      , Double.class ,   0, "Speed km/h"       , false),
                new DBField(FLD_altitude      , Double.class ,   0, "Altitude Meters"  , false),
                new DBField(FLD_odometerKM    , Double.class ,   0, "Odometer km"      , false),
                new DBField(FLD_geozoneID     , String.class ,  32, "Geozone ID"       , false),
                new DBField(FLD_rfidTag       , String.class ,  64, "RFID Tag"         , false),
                new DBField(FLD_inputMask     , Long.class   ,   0, "Input Mask"       , false),
                new DBField(FLD_batteryVolts  , Double.class ,   0, "Battery Volts"    , false),
                new DBField(FLD_batteryLevel  , Double.class ,   0, "Battery Level"    , false),
                new DBField(FLD_vBatteryVolts , Double.class ,   0, "Vehicle Battery Volts", false),
                new DBField(FLD_thermoAverage0, Double.class ,   0, "Temperature C"    , false),
                new DBField(FLD_analog0       , Double.class ,   0, "Analog 0"         , false),
                new DBField(FLD_analog1       , Double.class ,   0, "Analog 1"         , false),
                new DBField(FLD_cellTower     , String.class , 128, "Serving Cell Tower", false));
        }
        return factory;
    }

    private EventData()
    {
        super();
    }

    // ------------------------------------------------------------------------

    /**
    *** The key of an event
    **/
    public static class Key
        extends DBRecordKey
    {
        /**
         * Sets all four key columns; 'timestamp' is in epoch seconds, like the column.
         */
        public Key(String acctID, String devID, long timestamp, int statusCode) {
            super(EventData.getFactory());
            this.setFieldValue(FLD_accountID , acctID);
            this.setFieldValue(FLD_deviceID  , devID);
            this.setFieldValue(FLD_timestamp , timestamp);
            this.setFieldValue(FLD_statusCode, statusCode);
        }
    }

    // ------------------------------------------------------------------------

    public long getTimestamp()
    {
        // Epoch seconds. Device.insertEventData compares this with the last GPS time to decide
        // whether the event's location is newer.
        return this.getLongValue(FLD_timestamp);
    }

    public double getOdometerKM()
    {
        // Device.insertEventData keeps the larger of this value and the device's last odometer.
        return this.getDoubleValue(FLD_odometerKM);
    }

    /**
    *** The location (null when latitude and longitude are both 0)
    **/
    public GeoPoint getGeoPoint()
    {
        double lat = this.getDoubleValue(FLD_latitude);
        double lon = this.getDoubleValue(FLD_longitude);
        // Example: latitude 0.0 with longitude 0.0 gives null, while 0.0 with 12.5 gives a point;
        // a fix at exactly 0,0 reads as no location.
        return ((lat == 0.0) && (lon == 0.0))? null : new GeoPoint(lat, lon);
    }

    public void setGeoPoint(GeoPoint gp)
    {
        // Null stores 0,0, which getGeoPoint and Device both read back as no location.
        this.setFieldValue(FLD_latitude , (gp != null)? gp.getLatitude()  : 0.0);
        this.setFieldValue(FLD_longitude, (gp != null)? gp.getLongitude() : 0.0);
    }

    public void setGeozone(Geozone gz)
    {
        // Null clears the geozone column to an empty string.
        this.setFieldValue(FLD_geozoneID, (gz != null)? gz.getGeozoneID() : "");
    }

    public void setServingCellTower(CellTower ct)
    {
        // Stores the tower's string form; null clears the column.
        this.setFieldValue(FLD_cellTower, (ct != null)? ct.toString() : "");
    }

    public void setHeading(double deg)          { this.setFieldValue(FLD_heading, deg); }
    public void setSpeedKPH(double kph)         { this.setFieldValue(FLD_speedKPH, kph); }
    public void setAltitude(double meters)      { this.setFieldValue(FLD_altitude, meters); }
    public void setOdometerKM(double km)        { this.setFieldValue(FLD_odometerKM, km); }
    public void setRfidTag(String tag)          { this.setFieldValue(FLD_rfidTag, tag); }
    public void setInputMask(long mask)         { this.setFieldValue(FLD_inputMask, mask); }
    public void setBatteryVolts(double v)       { this.setFieldValue(FLD_batteryVolts, v); }
    public void setBatteryLevel(double level)   { this.setFieldValue(FLD_batteryLevel, level); }
    public void setVBatteryVolts(double v)      { this.setFieldValue(FLD_vBatteryVolts, v); }
    public void setThermoAverage0(double c)     { this.setFieldValue(FLD_thermoAverage0, c); }

    /**
    *** Sets analog input 'idx' (0-based; false for an input without a column)
    **/
    public boolean setAnalog(int idx, double value)
    {
        // An out-of-range index short-circuits before any write, so setAnalog(2, 3.3) returns
        // false and changes nothing. For an index in range, the result is whatever setFieldValue
        // reports.
        return (idx >= 0) && (idx < ANALOG_FIELDS.length) && this.setFieldValue(ANALOG_FIELDS[idx], value);
    }

}
