/*
 * An immutable latitude/longitude point in degrees. It has a validity check, a haversine
 * great-circle distance on a spherical earth of the given radius, and a five-decimal text form.
 */
package org.valletia.util;

/**
*** A latitude/longitude point (degrees)
**/
public class GeoPoint
{

    // ------------------------------------------------------------------------

    public static final double EARTH_RADIUS_METERS = 6371009.0;

    private double latitude  = 0.0;
    private double longitude = 0.0;

    public GeoPoint(double latitude, double longitude)
    {
        this.latitude  = latitude;
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return this.latitude;
    }

    public double getLongitude()
    {
        return this.longitude;
    }

    /* a point within the valid range, and not 0/0 */
    public boolean isValid()
    {
        // Bounds are inclusive, and 0/0 counts as invalid.
        return (Math.abs(this.latitude) <= 90.0) && (Math.abs(this.longitude) <= 180.0) &&
            ((this.latitude != 0.0) || (this.longitude != 0.0));
    }

    /* great-circle distance in meters (haversine) */
    public double metersToPoint(GeoPoint gp)
    {
        double lat1 = Math.toRadians(this.latitude), lat2 = Math.toRadians(gp.latitude);
        double dLat = lat2 - lat1, dLon = Math.toRadians(gp.longitude - this.longitude);
        double a = Math.pow(Math.sin(dLat / 2.0), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2.0), 2);
        // min(1.0) keeps asin in range when rounding pushes sqrt(a) just above 1. One degree of
        // latitude gives about 111195 meters.
        return 2.0 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    public String toString()
    {
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format("%.5f/%.5f", this.latitude, this.longitude);
    }

}
