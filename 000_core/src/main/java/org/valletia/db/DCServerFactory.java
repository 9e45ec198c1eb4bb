/*
 * Keeps one DCServerConfig per server name in a synchronized cache. An entry is created when
 * asked, or when config keys with that name prefix exist. The class also builds the list of
 * servers that declare TCP or UDP ports and logs devices that report in but are unknown. SMS
 * commands are sent by calling a static sendSMS method, through reflection, on a gateway class
 * looked up by name. ResultCode is the set of outcomes shared by command handling.
 */
package org.valletia.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valletia.db.tables.Device;
import org.valletia.util.GeoPoint;
import org.valletia.util.MethodAction;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
*** The device communication server settings by name, unassigned devices, SMS commands
**/
public class DCServerFactory
{

    // ------------------------------------------------------------------------

    /* prefix of the names of servlet-based servers */
    public static final String DCSNAME_SERVLET_PREFIX   = "w_";

    /* SMS gateway class used when a command names none (static boolean sendSMS(String to, String text)) */
    public static final String PROP_SMSGateway_class    = "DCServerFactory.smsGatewayClass";
    public static final String DFT_SMSGateway_class     = "org.valletia.stubs.sms.SMSGateway";

    public enum ResultCode { SUCCESS, INVALID_DEVICE, INVALID_COMMAND, INVALID_PROTO, INVALID_ARG, UNKNOWN_HOST, TRANSMIT_FAIL, NO_SESSION };

    // ------------------------------------------------------------------------

    private static Map<String,DCServerConfig> serverConfigMap = new HashMap<String,DCServerConfig>();

    /* a server is configured when any "<name>.*" key exists */
    private static boolean isConfigured(String name)
    {
        // Any key starting with "<name>." counts; e.g. a lone "gtsdev.minimumSpeedKPH" makes
        // "gtsdev" configured.
        return !RTConfig.getPropertyKeys(name + ".").isEmpty();
    }

    public static DCServerConfig getServerConfig(String name)
    {
        return DCServerFactory.getServerConfig(name, false);
    }

    /**
     * Synchronized so that concurrent callers share one instance per name. A name that is not
     * configured, asked for without createNew, is not cached and is checked again on the next
     * call.
     */
    public static synchronized DCServerConfig getServerConfig(String name, boolean createNew)
    {
        if (StringTools.isBlank(name)) {
            return null;
        }
        DCServerConfig dcs = serverConfigMap.get(name);
        if ((dcs == null) && (createNew || isConfigured(name))) {
            dcs = new DCServerConfig(name);
            serverConfigMap.put(name, dcs);
        }
        return dcs;
    }

    /* the servers with a "<name>.tcpPort" or "<name>.udpPort" key, in config order */
    public static List<DCServerConfig> getServerConfigList(boolean inclAll)
    {
        List<DCServerConfig> list = new ArrayList<DCServerConfig>();
        // Every key is scanned, and the server name is everything before the last dot, so
        // "a.b.tcpPort" yields server "a.b".
        for (String key : RTConfig.getPropertyKeys("")) {
            int p = key.lastIndexOf('.');
            String sfx = (p > 0)? key.substring(p + 1) : "";
            if (sfx.equals("tcpPort") || sfx.equals("udpPort")) {
                // createNew is true, so each name found gets a config. The cached instance is
                // reused, which lets contains() drop the second entry when one server has both
                // tcpPort and udpPort.
                DCServerConfig dcs = DCServerFactory.getServerConfig(key.substring(0, p), true);
                if (!list.contains(dcs)) {
                    list.add(dcs);
                }
            }
        }
        return list;
    }

    public static String getUniquePrefixString(String pfx[])
    {
        return StringTools.join(pfx, ",");
    }

    /* "<account>/<device>": the name a device's TCP session is registered under */
    public static String createTcpSessionID(Device device)
    {
        return (device != null)? (device.getAccountID() + "/" + device.getDeviceID()) : null;
    }

    // ------------------------------------------------------------------------

    public static void addUnassignedDevice(String dcs, String id, String ipAddr, boolean isDuplex, GeoPoint gp)
    {
        DCServerFactory.addUnassignedDevice(dcs, id, ipAddr, isDuplex, gp, null);
    }

    /* an unknown device: logged */
    public static void addUnassignedDevice(String dcs, String id, String ipAddr, boolean isDuplex, GeoPoint gp, String desc)
    {
        // Nothing is stored: the device is only logged as a warning, with the description in
        // brackets when one is given.
        Print.logWarn("Unassigned device: dcs=%s id=%s ip=%s duplex=%s%s", dcs, id, ipAddr, isDuplex,
            StringTools.isBlank(desc)? "" : (" [" + desc + "]"));
    }

    // ------------------------------------------------------------------------

    /* send a command text to the device by SMS, through the gateway class */
    public static ResultCode SendSMSCommand(String handler, Device device, String cmdStr)
    {
        if (device == null) {
            return ResultCode.INVALID_DEVICE;
        }
        // A handler named by the command is used first, then the configured gateway class, then
        // the default class.
        String cls = !StringTools.isBlank(handler)? handler : RTConfig.getString(PROP_SMSGateway_class, DFT_SMSGateway_class);
        try {
            MethodAction ma = new MethodAction(cls, "sendSMS", new Class<?>[] { String.class, String.class });
            // The device's unique ID is passed as the recipient, with the command text as the
            // message.
            Object ok = ma.invoke(new Object[] { device.getUniqueID(), cmdStr });
            // Only a Boolean true result counts as success; false, null or any other value gives
            // TRANSMIT_FAIL.
            return Boolean.TRUE.equals(ok)? ResultCode.SUCCESS : ResultCode.TRANSMIT_FAIL;
        } catch (Throwable th) {
            // Any Throwable from loading or invoking the gateway is logged and reported as
            // TRANSMIT_FAIL.
            Print.logException("SMS gateway failed: " + cls, th);
            return ResultCode.TRANSMIT_FAIL;
        }
    }

}
