package org.valletia.db;

import java.util.Map;

import org.valletia.util.OrderedMap;

/**
*** Event status codes
**/
public class StatusCodes
{

    // ------------------------------------------------------------------------

    public static final int STATUS_LOCATION             = 0xF020;
    public static final int STATUS_MOTION_IN_MOTION     = 0xF112;
    public static final int STATUS_GEOFENCE_ARRIVE      = 0xF210;
    public static final int STATUS_GEOFENCE_DEPART      = 0xF230;

    /* digital input 'n' turned on / off */
    public static final int InputStatusCodes_ON[]  = { 0xF420, 0xF421, 0xF422, 0xF423, 0xF424, 0xF425, 0xF426, 0xF427 };
    public static final int InputStatusCodes_OFF[] = { 0xF440, 0xF441, 0xF442, 0xF443, 0xF444, 0xF445, 0xF446, 0xF447 };

    // ------------------------------------------------------------------------

    /* "F020" */
    public static String GetHex(int code)
    {
        return String.format("%04X", code & 0xFFFF);
    }

    /* a digital input on/off code ('inclOther' is kept for callers: there are no other input codes) */
    public static boolean IsDigitalInput(int code, boolean inclOther)
    {
        return ((code >= InputStatusCodes_ON[0])  && (code <= InputStatusCodes_ON[InputStatusCodes_ON.length - 1])) ||
               ((code >= InputStatusCodes_OFF[0]) && (code <= InputStatusCodes_OFF[InputStatusCodes_OFF.length - 1]));
    }

    /* code -> description of the known status codes (the private label is not used) */
    public static Map<Integer,String> GetDescriptionMap(Object privLabel)
    {
        Map<Integer,String> map = new OrderedMap<Integer,String>();
        map.put(STATUS_LOCATION        , "Location");
        map.put(STATUS_MOTION_IN_MOTION, "In Motion");
        map.put(STATUS_GEOFENCE_ARRIVE , "Geozone Arrive");
        map.put(STATUS_GEOFENCE_DEPART , "Geozone Depart");
        for (int i = 0; i < InputStatusCodes_ON.length; i++) {
            map.put(InputStatusCodes_ON[i] , "Input " + i + " On");
            map.put(InputStatusCodes_OFF[i], "Input " + i + " Off");
        }
        return map;
    }

}
