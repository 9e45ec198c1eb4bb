package org.valletia;

/**
*** The version of the shared library (also stored with the tables, see SystemProps)
**/

public class Version
{

    // ------------------------------------------------------------------------

    private static final String VERSION = "1.2.2";

    public static String getVersion()
    {
        return VERSION;
    }

}
