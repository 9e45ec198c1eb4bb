/*
 * Checks how Nmea0183 parses RMC sentences: a valid fix with north and east coordinates, a void
 * fix with south and west ones, and a bad checksum, which is refused or accepted depending on the
 * constructor's second argument.
 */
package org.valletia.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class Nmea0183Test
{

    @Test
    public void validFixGivesPositionSpeedHeadingAndTime()
    {
        Nmea0183 n = new Nmea0183("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", false);
        assertTrue(n.isValidGPS());
        assertEquals(764426119L, n.getFixtime());
        // Coordinates arrive as degrees and minutes: 48 + 7.038/60 = 48.1173, and for longitude
        // 011 + 31.000/60 = 11.516667.
        assertEquals(48.1173, n.getLatitude(), 1e-6);
        assertEquals(11.516667, n.getLongitude(), 1e-6);
        // The speed field is in knots, so 22.4 kn × 1.852 gives about 41.48 km/h.
        assertEquals(22.4 * 1.852, n.getSpeedKPH(), 1e-9);
        assertEquals(84.4, n.getHeading(), 1e-9);
    }

    @Test
    public void voidFixSouthWestAndChecksum()
    {
        String s = "$GPRMC,123519,V,3351.000,S,15112.000,W,010.0,,230394,,";
        Nmea0183 n = new Nmea0183(s + "*2A", false);
        assertFalse(n.isValidGPS());
        // South and west make the value negative: -(33 + 51/60) = -33.85 and -(151 + 12/60) =
        // -151.2.
        assertEquals(-33.85, n.getLatitude(), 1e-9);
        assertEquals(-151.2, n.getLongitude(), 1e-9);
        // An empty course field yields a negative heading rather than zero.
        assertTrue(n.getHeading() < 0.0);
        /* a wrong checksum is refused unless ignored */
        assertEquals(0.0, new Nmea0183(s + "*00", false).getLatitude(), 0.0);
        assertEquals(-33.85, new Nmea0183(s + "*00", true).getLatitude(), 1e-9);
    }

}
