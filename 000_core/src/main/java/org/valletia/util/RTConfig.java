package org.valletia.util;

import java.io.File;
import java.util.Collection;
import java.util.TreeSet;

/**
*** Runtime configuration: command-line arguments win over the config file (config.conf at
*** GTS_HOME, or the file named by "-conf="), and the file over Java system properties
**/
public class RTConfig
{

    // ------------------------------------------------------------------------

    public static final String ARG_CONF         = "conf";
    public static final String ARG_GTS_HOME     = "GTS_HOME";
    public static final String CONFIG_FILE_NAME = "config.conf";

    private static RTProperties cmdLineProps    = new RTProperties();
    private static RTProperties runtimeProps    = new RTProperties();
    private static RTProperties configProps     = null;

    // ------------------------------------------------------------------------

    /* sets the command-line arguments, then loads the config file (if present) */
    public static void setCommandLineArgs(String argv[])
    {
        RTConfig.cmdLineProps = new RTProperties(argv);
        String conf = RTConfig.cmdLineProps.getString(ARG_CONF, null);
        File cfgFile = !StringTools.isBlank(conf)? new File(conf) : new File(RTConfig.getGtsHome(), CONFIG_FILE_NAME);
        RTConfig.setConfigFile(cfgFile);
    }

    /* GTS_HOME: "-GTS_HOME=", else the environment variable GTS_HOME, else "." */
    private static File getGtsHome()
    {
        String home = RTConfig.cmdLineProps.getString(ARG_GTS_HOME, System.getenv(ARG_GTS_HOME));
        return new File(StringTools.isBlank(home)? "." : home);
    }

    /* loads a "key=value" file as the config file layer (a missing file is logged) */
    public static void setConfigFile(File cfgFile)
    {
        if ((cfgFile != null) && cfgFile.isFile()) {
            RTConfig.configProps = new RTProperties(cfgFile);
        } else {
            Print.logDebug("Config file not found: " + cfgFile);
            RTConfig.configProps = null;
        }
    }

    /* uses these properties as the config file layer */
    public static void _setServletContextProperties(RTProperties props)
    {
        RTConfig.configProps = props;
    }

    /* rereads the config file */
    public static void reload()
    {
        File f = RTConfig.getLoadedConfigFile();
        if (f != null) {
            RTConfig.setConfigFile(f);
        }
    }

    public static File getLoadedConfigFile()
    {
        return (RTConfig.configProps != null)? RTConfig.configProps.getFile() : null;
    }

    public static File getLoadedConfigDir()
    {
        File f = RTConfig.getLoadedConfigFile();
        return (f != null)? f.getAbsoluteFile().getParentFile() : null;
    }

    public static RTProperties getCommandLineProperties()
    {
        return RTConfig.cmdLineProps;
    }

    // ------------------------------------------------------------------------

    /* all keys starting with 'prefix' (command line, runtime and config file) */
    public static Collection<String> getPropertyKeys(String prefix)
    {
        TreeSet<String> keys = new TreeSet<String>();
        for (RTProperties rtp : new RTProperties[] { RTConfig.cmdLineProps, RTConfig.runtimeProps, RTConfig.configProps }) {
            for (String k : (rtp != null)? rtp.getPropertyKeys() : new TreeSet<String>()) {
                if ((prefix == null) || k.startsWith(prefix)) { keys.add(k); }
            }
        }
        return keys;
    }

    public static boolean hasProperty(String key)
    {
        return RTConfig.getString(key, null) != null;
    }

    public static boolean hasProperty(String keys[])
    {
        return RTConfig.getString(keys, null) != null;
    }

    public static String getString(String key, String dft)
    {
        if (key == null) {
            return dft;
        } else if (RTConfig.cmdLineProps.hasProperty(key)) {
            return RTConfig.cmdLineProps.getString(key, dft);
        } else if (RTConfig.runtimeProps.hasProperty(key)) {
            return RTConfig.runtimeProps.getString(key, dft);
        } else if ((RTConfig.configProps != null) && RTConfig.configProps.hasProperty(key)) {
            return RTConfig.configProps.getString(key, dft);
        }
        return System.getProperty(key, dft);
    }

    /* the value of the first key that is set */
    public static String getString(String keys[], String dft)
    {
        for (int i = 0; (keys != null) && (i < keys.length); i++) {
            String v = RTConfig.getString(keys[i], null);
            if (v != null) { return v; }
        }
        return dft;
    }

    /* comma-separated values */
    public static String[] getStringArray(String keys[], String dft[])
    {
        String v = RTConfig.getString(keys, null);
        return (v != null)? StringTools.parseArray(v, ',') : dft;
    }

    public static File getFile(String keys[], File dft)
    {
        String v = RTConfig.getString(keys, null);
        return !StringTools.isBlank(v)? new File(v) : dft;
    }

    public static boolean getBoolean(String key)
    {
        return RTConfig.getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean dft)
    {
        return StringTools.parseBoolean(RTConfig.getString(key, null), dft);
    }

    public static boolean getBoolean(String keys[], boolean dft)
    {
        return StringTools.parseBoolean(RTConfig.getString(keys, null), dft);
    }

    public static int getInt(String key, int dft)
    {
        return StringTools.parseInt(RTConfig.getString(key, null), dft);
    }

    public static int getInt(String keys[], int dft)
    {
        return StringTools.parseInt(RTConfig.getString(keys, null), dft);
    }

    public static long getLong(String key, long dft)
    {
        return StringTools.parseLong(RTConfig.getString(key, null), dft);
    }

    /* sets a runtime value (between the command line and the config file) */
    public static void setString(String key, String val)
    {
        RTConfig.runtimeProps.setString(key, val);
    }

    // ------------------------------------------------------------------------

    public static boolean isDebugMode()
    {
        return RTConfig.getBoolean("debugMode", false) || RTConfig.getBoolean("debug", false);
    }

    /* the configured context name ("contextName"), else the default */
    public static String getContextName(String dft)
    {
        return RTConfig.getString("contextName", dft);
    }

    /* running inside a servlet container: never in these programs */
    public static boolean isWebApp()
    {
        return false;
    }

    public static boolean isTrueServlet()
    {
        return RTConfig.isWebApp();
    }

}
