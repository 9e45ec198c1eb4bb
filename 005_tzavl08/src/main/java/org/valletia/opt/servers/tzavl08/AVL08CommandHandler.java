package org.valletia.opt.servers.tzavl08;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.valletia.db.CommandPacketHandler;
import org.valletia.db.DCServerConfig;
import org.valletia.db.DCServerConfig.Command;
import org.valletia.db.DCServerConfig.CommandProtocol;
import org.valletia.db.DCServerFactory;
import org.valletia.db.DCServerFactory.ResultCode;
import org.valletia.db.tables.Device;
import org.valletia.util.DateTime;
import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.ServerSocketThread;
import org.valletia.util.StringTools;

/**
*** AVL-08 Command Handler
**/
public class AVL08CommandHandler
    extends CommandPacketHandler
{

    // ------------------------------------------------------------------------

    public AVL08CommandHandler() {
        super();
    }

    // ------------------------------------------------------------------------

    public String getServerName() {
        return Constants.DEVICE_CODE;
    }

    // ------------------------------------------------------------------------

    public int getClientCommandPort_udp(int dft) {
        DCServerConfig dcs = Main.getServerConfig(null);
        // Passing 0 as the default lets a configured port of zero or less fall back to the
        // caller's value. For example, no configured port and a device remote port of 31000 gives
        // 31000.
        int p = dcs.getClientCommandPort_udp(0);
        return (p > 0)? p : dft;
    }

    // ------------------------------------------------------------------------

    /**
    *** Handles a single device command
    *** @param device   The Device instance on which to operate
    *** @param cmdType  The device command type ("ping" is handled as "config LocateNow")
    *** @param cmdName  The device command name
    *** @param cmdArgs  The device command arguments
    *** @return The result code
    **/
    public ResultCode handleCommand(Device device, String cmdType, String cmdName, String cmdArgs[])
    {
        Print.logInfo("Recv Cmd: type=%s name=%s arg=%s", cmdType, cmdName, StringTools.join(cmdArgs,','));

        /* invalid device */
        if (device == null) {
            return ResultCode.INVALID_DEVICE;
        }

        /* convert type 'ping' to 'config LocateNow' */
        if (cmdType.equalsIgnoreCase("ping")) {
            cmdType = "config";
            cmdName = "LocateNow";
        }

        /* get command/cmd string */
        DCServerConfig dcs = Main.getServerConfig(null);
        Command cmd = dcs.getCommand(cmdName);
        if (cmd == null) {
            Print.logWarn("Command not found: " + cmdName);
            return ResultCode.INVALID_COMMAND;
        }
        String commandString = cmd.getCommandString(device, cmdArgs);

        /* get preferred command protocol */
        CommandProtocol cp = cmd.getCommandProtocol(CommandProtocol.UDP);
        if (cp == null) {
            return ResultCode.INVALID_PROTO;
        }

        /* send command */
        if (cp.equals(CommandProtocol.SMS)) {
            String cmdStr = StringTools.trim(commandString);
            ResultCode rc = DCServerFactory.SendSMSCommand(cmd.getCommandProtocolHandler(), device, cmdStr);
            // The result code is stored on the device whether the send succeeded or failed.
            cmd.setDeviceCommandAttributes(rc, device, cmdStr, true);
            return rc;
        } else
        if (!cmdType.equalsIgnoreCase("config")) {
            return ResultCode.INVALID_COMMAND;
        } else
        if (cp.equals(CommandProtocol.UDP)) {
            Print.logDebug("UDP ConfigCmd [device=%s, cmd=%s]", device.getDeviceID(), cmdName);
            String cmdStr = StringTools.trim(commandString);
            // getBytes() encodes with the platform default charset.
            ResultCode rc = this.sendCommandPacket_udp(device, cmdType, cmdStr.getBytes());
            cmd.setDeviceCommandAttributes(rc, device, cmdStr, true);
            return rc;
        } else
        if (cp.equals(CommandProtocol.TCP)) {
            Print.logDebug("TCP ConfigCmd [device=%s, cmd=%s]", device.getDeviceID(), cmdName);
            String cmdStr = StringTools.trim(commandString);
            ResultCode rc = this.sendCommandPacket_tcp(device, cmdType, cmdStr.getBytes());
            cmd.setDeviceCommandAttributes(rc, device, cmdStr, true);
            return rc;
        } else {
            return ResultCode.INVALID_PROTO;
        }

    }

    // ------------------------------------------------------------------------

    /**
    *** Sends the assembled UDP command packet back to the device
    *** @param device The device on which to send the command
    *** @param cmdType The command type (ie 'config')
    *** @param packet The command packet to be sent
    *** @return The result code
    **/
    private ResultCode sendCommandPacket_udp(Device device, String cmdType, byte packet[])
    {

        /* no packet? */
        if (ListTools.isEmpty(packet)) {
            Print.logError("Command packet is null/empty (%s)", cmdType);
            return ResultCode.INVALID_ARG;
        }

        /* device info */
        int    dcsPort = device.getListenPortCurrent();
        String dcsHost = StringTools.trim(device.getIpAddressCurrent());
        // A client command port from the server config takes precedence. The device's last remote
        // port is used only when no port is configured.
        int    ackPort = this.getClientCommandPort_udp(device.getRemotePortCurrent());
        // The connection age is used only in the log line below.
        long   diffSec = DateTime.getCurrentTimeSec() - device.getLastTotalConnectTime();

        /* no UDP return port? */
        if (StringTools.isBlank(dcsHost) || dcsHost.equals("0.0.0.0") || (ackPort <= 0)) {
            Print.logError("Device host:port not known> %s:%d", dcsHost, ackPort);
            return ResultCode.UNKNOWN_HOST;
        }

        /* send response */
        Print.logInfo("Send '%s:%d' (age %dsec) [%s] 0x%s", dcsHost, ackPort, diffSec, cmdType, StringTools.toStringValue(packet,'.'));
        // Catching Throwable also covers host-lookup and runtime failures. Each one becomes
        // TRANSMIT_FAIL and nothing propagates to the caller.
        try {
            this.sendDatagramMessage(dcsPort, dcsHost, ackPort, packet);
            return ResultCode.SUCCESS;
        } catch (Throwable t) {
            Print.logException("UDP transmit failure", t);
            return ResultCode.TRANSMIT_FAIL;
        }

    }

    /**
    *** Sends a datagram request to the specified host:port
    *** @param:  dcsPort   The DCS UDP listener port
    *** @param:  dcsHost   The destination IP address or dns-name
    *** @param:  destPort  The destination remote UDP port to receive the datagram
    *** @param:  packet    The data to send to remote UDP port
    *** @throws: IOException if the datagram could not be sent
    **/
    private void sendDatagramMessage(int dcsPort, String dcsHost, int destPort, byte packet[]) throws IOException
    {
        boolean closeUDP = false;
        // The listener socket bound to the device's current listen port is reused, so the datagram
        // leaves from the port the device sent to.
        DatagramSocket udpdb = TrackServer.getInstance().getUdpDatagramSocket(dcsPort);
        if (udpdb == null) {
            Print.logWarn("Creating temporary DatagramSocket for transmission");
            // Port 0 lets the OS choose an ephemeral port. This socket is closed after the send.
            udpdb = ServerSocketThread.createDatagramSocket(0);
            closeUDP = true;
        }
        try {
            // getByName may perform a DNS lookup. An unresolvable host throws UnknownHostException,
            // which is an IOException.
            DatagramPacket udpPacket = new DatagramPacket(packet, packet.length, InetAddress.getByName(dcsHost), destPort);
            Print.logInfo("Sending Datagram (from %s:%d) to %s:%d> 0x%s", 
                StringTools.trim(udpdb.getLocalAddress()), udpdb.getLocalPort(),
                dcsHost, destPort, StringTools.toHexString(packet));

            /* send UDP response packet */
            udpdb.send(udpPacket);  // IOException
        } finally {
            /* close udp port? (also when the lookup or send fails) */
            if (closeUDP) {
                udpdb.close();
            }
        }

    }

    // ------------------------------------------------------------------------

    /**
    *** Sends the assembled TCP command packet back to the device
    *** @param device The device on which to send the command
    *** @param cmdType The command type (ie 'config')
    *** @param packet The command packet to be sent
    *** @return The result code
    **/
    private ResultCode sendCommandPacket_tcp(Device device, String cmdType, byte packet[])
    {

        /* no packet? */
        if (ListTools.isEmpty(packet)) {
            Print.logError("Command packet is null/empty (%s)", cmdType);
            return ResultCode.INVALID_ARG;
        }

        /* account/device */
        DCServerConfig dcs = Main.getServerConfig(null);
        // The key must match the one the TCP session was registered under, e.g. "demo/unit01".
        String sessionID   = device.getAccountID() + "/" + device.getDeviceID();

        /* device info */
        int   dcsPort      = device.getListenPortCurrent();
        long  diffSec      = DateTime.getCurrentTimeSec() - device.getLastTotalConnectTime();

        /* send command */
        ServerSocketThread sst = TrackServer.getInstance().getServerSocketThread_tcp(dcsPort);
        if (sst != null) {
            // False means the device has no open TCP session on that port. The command is not
            // queued, and the result is NO_SESSION.
            return sst.tcpWriteToSessionID(sessionID, packet)? ResultCode.SUCCESS : ResultCode.NO_SESSION;
        } else {
            Print.logError("TCP commands not supported for this port: " + dcsPort);
            return ResultCode.TRANSMIT_FAIL;
        }

    }

    // ------------------------------------------------------------------------

    public static void main(String argv[])
    {
        RTConfig.setCommandLineArgs(argv);
        // Only loads command-line settings and constructs the handler; nothing is sent.
        new AVL08CommandHandler();
    }

}
