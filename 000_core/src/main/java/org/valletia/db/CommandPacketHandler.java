/*
 * Turns one text request line into a device command. The line is split into account ID, device ID,
 * command type, command name and any arguments, and the device is loaded from the database. A
 * subclass's handleCommand then picks the ResultCode, and that code's name is sent back as the
 * reply. Subclasses also supply the server name and a UDP port setting.
 */
package org.valletia.db;

import org.valletia.db.DCServerFactory.ResultCode;
import org.valletia.db.tables.Device;
import org.valletia.dbtools.DBRecordKey;
import org.valletia.util.AbstractClientPacketHandler;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** Command dispatcher: one text line per request, "<account> <device> <type> <name> [<arg> ...]",
*** answered with the ResultCode name and a newline
**/
public abstract class CommandPacketHandler
    extends AbstractClientPacketHandler
{

    // ------------------------------------------------------------------------

    public CommandPacketHandler()
    {
        super();
    }

    public abstract String getServerName();

    public abstract int getClientCommandPort_udp(int dft);

    public abstract ResultCode handleCommand(Device device, String cmdType, String cmdName, String cmdArgs[]);

    // ------------------------------------------------------------------------

    public byte[] getHandlePacket(byte packet[])
    {
        // Tabs are turned into spaces so that the split on ' ' also separates tab-delimited words.
        String r[] = StringTools.parseArray(StringTools.trim(new String(packet)).replace('\t',' '), ' ');
        this.setTerminateSession();
        ResultCode rc;
        // Fewer than four words cannot name an account, a device, a type and a command, so the
        // reply is "INVALID_ARG\n" and no device is loaded.
        if (r.length < 4) {
            rc = ResultCode.INVALID_ARG;
        } else {
            // Words after the fourth become the arguments; e.g. "acme truck1 cfg setrate 30" gives
            // type "cfg", name "setrate" and args {"30"}.
            String args[] = new String[r.length - 4];
            System.arraycopy(r, 4, args, 0, args.length);
            // loadDevice yields null when the lookup throws, so handleCommand can receive a null
            // device.
            rc = this.handleCommand(CommandPacketHandler.loadDevice(r[0], r[1]), r[2], r[3], args);
        }
        Print.logInfo("Command [%s] -> %s", StringTools.join(r, " "), rc);
        return (rc.name() + "\n").getBytes();
    }

    /* the device account/device (null if there is none) */
    public static Device loadDevice(String acctID, String devID)
    {
        try {
            DBRecordKey key = Device.getFactory().createKey();
            key.setFieldValue(Device.FLD_accountID, acctID);
            key.setFieldValue(Device.FLD_deviceID, devID);
            return (Device)key.getDBRecord(true);
        } catch (Throwable th) {
            // A lookup error is logged and turned into a null device rather than thrown back to
            // getHandlePacket.
            Print.logException("Device load failed: " + acctID + "/" + devID, th);
            return null;
        }
    }

}
