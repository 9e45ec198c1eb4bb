package org.valletia.util;

/**
*** IP address tools
**/

public class IPTools
{

    // ------------------------------------------------------------------------

    /**
    *** Returns true if 'ip' is a dotted IPv4 address ("a.b.c.d", each 0..255)
    **/
    public static boolean isValidIPAddress(String ip)
    {
        String p[] = (ip != null)? ip.trim().split("\\.", -1) : new String[0];
        if (p.length != 4) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!p[i].matches("[0-9]{1,3}") || (Integer.parseInt(p[i]) > 255)) { return false; }
        }
        return true;
    }

}
