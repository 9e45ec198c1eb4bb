/*
 * Stores circular zones of an account, each a center point with a radius in meters, under Account
 * in the table tree. getGeozones loads all zones of one account in geozoneID order. Device calls
 * isInside on the old and the new location to find arrivals and departures.
 */
package org.valletia.db.tables;

import java.util.List;

import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.util.GeoPoint;

/**
*** Table Geozone: point-radius zones of an account (key accountID, geozoneID)
**/

public class Geozone
    extends DBRecord
{

    // ------------------------------------------------------------------------

    public  static final String _TABLE_NAME      = "Geozone";

    public  static final String FLD_accountID    = "accountID";
    public  static final String FLD_geozoneID    = "geozoneID";
    public  static final String FLD_description  = "description";
    public  static final String FLD_latitude     = "latitude";
    public  static final String FLD_longitude    = "longitude";
    public  static final String FLD_radius       = "radius";        // meters

    private static DBFactory<Geozone> factory = null;

    /**
     * Built lazily and synchronized; accountID plus geozoneID form the key.
     */
    public static synchronized DBFactory<Geozone> getFactory()
    {
        if (factory == null) {
            factory = new DBFactory<Geozone>(_TABLE_NAME, Account._TABLE_NAME, Geozone::new,
                new DBField(FLD_accountID  , String.class ,  32, "Account ID"    , true),
                new DBField(FLD_geozoneID  , String.class ,  32, "Geozone ID"    , true),
                new DBField(FLD_description, String.class , 128, "Description"   , false),
                new DBField(FLD_latitude   , Double.class ,   0, "Latitude"      , false),
                new DBField(FLD_longitude  , Double.class ,   0, "Longitude"     , false),
                new DBField(FLD_radius     , Integer.class,   0, "Radius Meters" , false));
        }
        return factory;
    }

    private Geozone()
    {
        super();
    }

    // ------------------------------------------------------------------------

    /**
    *** The geozones of an account
    **/
    public static Geozone[] getGeozones(String acctID)
        throws DBException
    {
        List<Geozone> list = DBRecord.select(Geozone.getFactory(), " WHERE accountID=? ORDER BY geozoneID", acctID);
        // An account without zones yields an empty array, not null, so callers can loop over the
        // result without a check.
        return list.toArray(new Geozone[list.size()]);
    }

    public String getGeozoneID()
    {
        return this.getStringValue(FLD_geozoneID);
    }

    /**
    *** True when the point lies within 'radius' meters of the zone's center
    **/
    public boolean isInside(GeoPoint gp)
    {
        // A radius of 0 or less makes the zone contain nothing, and a null point is never inside.
        if ((gp == null) || (this.getLongValue(FLD_radius) <= 0L)) {
            return false;
        }
        GeoPoint center = new GeoPoint(this.getDoubleValue(FLD_latitude), this.getDoubleValue(FLD_longitude));
        // The boundary is inclusive: with a radius of 100, a point 100.0 m from the center is
        // inside, and a point 100.5 m away is not.
        return center.metersToPoint(gp) <= (double)this.getLongValue(FLD_radius);
    }

    public String toString()
    {
        // Example: account "demo" and zone "home" print as "demo/home"; Device.GeozoneTransition
        // uses this text in its own toString.
        return this.getStringValue(FLD_accountID) + "/" + this.getGeozoneID();
    }

}
