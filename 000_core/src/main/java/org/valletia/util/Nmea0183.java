/*
 * Parses one NMEA-0183 RMC sentence into a position fix inside the constructor, leaving the
 * results for the getters. The constructor can check the "*hh" checksum, then strips it, splits
 * the comma fields and passes them to parseRMC. parseRMC converts the coordinates, speed, course
 * and UTC time. A rejected or unsupported sentence keeps the defaults: not valid, zero time and
 * position, heading -1.
 */
package org.valletia.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
*** NMEA-0183 sentence parser ($GPRMC)
**/
public class Nmea0183
{

    // ------------------------------------------------------------------------

    public static final double KILOMETERS_PER_KNOT = 1.852;

    private boolean validGPS  = false;
    private long    fixtime   = 0L;
    private double  latitude  = 0.0;
    private double  longitude = 0.0;
    private double  speedKPH  = 0.0;
    private double  heading   = -1.0;

    /* parses the sentence; ignoreChecksum false requires a matching "*hh" checksum */
    public Nmea0183(String sentence, boolean ignoreChecksum)
    {
        String s = (sentence != null)? sentence.trim() : "";
        int cs = s.indexOf('*');
        if (!ignoreChecksum) {
            // cs < 1 covers both a missing '*' and one at the very start, so a checksum must be
            // present whenever it is checked.
            if ((cs < 1) || !Nmea0183.checksumOK(s, cs)) {
                Print.logWarn("NMEA checksum error: " + s);
                return;
            }
        }
        // The checksum is dropped even when it is ignored, so it never ends up inside the last
        // field.
        if (cs >= 0) { s = s.substring(0, cs); }
        String f[] = s.split(",", -1);
        // Any talker prefix ending in RMC is accepted, and at least ten fields are needed because
        // parseRMC reads up to index 9.
        if (f[0].endsWith("RMC") && (f.length >= 10)) {
            this.parseRMC(f);
        } else {
            Print.logWarn("Unsupported NMEA sentence: " + sentence);
        }
    }

    /* XOR of the chars between '$' and '*' */
    private static boolean checksumOK(String s, int cs)
    {
        int x = 0;
        // The XOR starts after a leading '$' and stops before '*'; a bad hex value gives -1, which
        // can never equal the non-negative x.
        for (int i = s.startsWith("$")? 1 : 0; i < cs; i++) { x ^= s.charAt(i); }
        return (StringTools.parseHexInt(s.substring(cs + 1), -1) == x);
    }

    /* $GPRMC,hhmmss.ss,A,ddmm.mmmm,N,dddmm.mmmm,E,knots,course,ddmmyy,... */
    private void parseRMC(String f[])
    {
        this.latitude  = Nmea0183.parseDegrees(f[3], f[4], "S");
        this.longitude = Nmea0183.parseDegrees(f[5], f[6], "W");
        // Knots to km/h, e.g. 10 knots gives 18.52.
        this.speedKPH  = StringTools.parseDouble(f[7], 0.0) * KILOMETERS_PER_KNOT;
        this.heading   = f[8].isEmpty()? -1.0 : StringTools.parseDouble(f[8], -1.0);
        this.fixtime   = Nmea0183.parseFixtime(f[1], f[9]);
        // Only status "A" with a parsed time and in-range coordinates counts as a valid fix.
        this.validGPS  = f[2].equals("A") && (this.fixtime > 0L) &&
            (Math.abs(this.latitude) <= 90.0) && (Math.abs(this.longitude) <= 180.0);
    }

    /* "ddmm.mmmm" + hemisphere to signed decimal degrees */
    private static double parseDegrees(String v, String hemi, String neg)
    {
        double dm  = StringTools.parseDouble(v, 0.0);
        // The hundreds are degrees and the rest are minutes, e.g. "4916.45" gives 49 + 16.45/60 =
        // 49.2742.
        double deg = Math.floor(dm / 100.0) + ((dm % 100.0) / 60.0);
        return hemi.equalsIgnoreCase(neg)? -deg : deg;
    }

    /* "hhmmss[.ss]" + "ddmmyy" (UTC, yy 80-99 = 19yy) to epoch seconds (0 if invalid) */
    private static long parseFixtime(String hms, String dmy)
    {
        // Any fractional seconds after hhmmss are ignored.
        if ((hms.length() < 6) || (dmy.length() != 6)) {
            return 0L;
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes the milliseconds and every field not set below.
        c.clear();
        int yy = StringTools.parseInt(dmy.substring(4, 6), 0);
        // Two-digit years pivot at 80, e.g. "05" gives 2005 and "94" gives 1994; Calendar months
        // are zero-based, hence the - 1.
        c.set(((yy < 80)? 2000 : 1900) + yy, StringTools.parseInt(dmy.substring(2, 4), 1) - 1,
            StringTools.parseInt(dmy.substring(0, 2), 1), StringTools.parseInt(hms.substring(0, 2), 0),
            StringTools.parseInt(hms.substring(2, 4), 0), StringTools.parseInt(hms.substring(4, 6), 0));
        return c.getTimeInMillis() / 1000L;
    }

    // ------------------------------------------------------------------------

    public boolean isValidGPS()
    {
        return this.validGPS;
    }

    /* fix time in epoch seconds */
    public long getFixtime()
    {
        return this.fixtime;
    }

    public double getLatitude()
    {
        return this.latitude;
    }

    public double getLongitude()
    {
        return this.longitude;
    }

    public double getSpeedKPH()
    {
        return this.speedKPH;
    }

    /* degrees, or -1 when not reported */
    public double getHeading()
    {
        return this.heading;
    }

}
