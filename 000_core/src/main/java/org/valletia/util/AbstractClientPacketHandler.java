/*
 * Gives per-session handlers default behavior. It keeps the connection details, a
 * terminate-request flag and a saved-event counter, and its packet hooks send nothing.
 * setSessionInfo stores the ports, and sessionStarted records the address, transport and start
 * time and clears the terminate flag. The counter and ports are not reset by sessionStarted, so
 * the counter needs clearSavedEventCount. Subclasses override the packet methods to produce
 * responses.
 */
package org.valletia.util;

import java.net.InetAddress;

/**
*** Base class of the per-session packet handlers
**/
public abstract class AbstractClientPacketHandler
    implements ClientPacketHandler
{

    // ------------------------------------------------------------------------

    private InetAddress inetAddress      = null;
    /**
     * Reports duplex until sessionStarted stores the isTCP flag.
     */
    private boolean     isDuplex         = true;
    private int         remotePort       = 0;
    private int         localPort        = 0;
    private long        sessionStartTime = 0L;
    private boolean     terminateSession = false;
    private int         savedEventCount  = 0;

    public AbstractClientPacketHandler()
    {
        super();
    }

    // ------------------------------------------------------------------------

    public void sessionStarted(InetAddress inetAddr, boolean isTCP, boolean isText)
    {
        this.inetAddress      = inetAddr;
        this.isDuplex         = isTCP;
        this.sessionStartTime = DateTime.getCurrentTimeSec();
        // Clearing here keeps a terminate request made earlier on this instance from closing the
        // new session.
        this.terminateSession = false;
    }

    public void sessionTerminated(Throwable err, long readCount, long writeCount)
    {
        // nothing by default
    }

    public void setSessionInfo(int remotePort, int localPort)
    {
        this.remotePort = remotePort;
        this.localPort  = localPort;
    }

    // ------------------------------------------------------------------------

    public String getIPAddress()
    {
        // null until sessionStarted receives a non-null address.
        return (this.inetAddress != null)? this.inetAddress.getHostAddress() : null;
    }

    public boolean hasIPAddress()
    {
        return (this.inetAddress != null);
    }

    public int getRemotePort()
    {
        return this.remotePort;
    }

    public int getLocalPort()
    {
        return this.localPort;
    }

    /* TCP sessions can be written back to at any time */
    public boolean isDuplex()
    {
        return this.isDuplex;
    }

    public long getSessionStartTime()
    {
        return this.sessionStartTime;
    }

    // ------------------------------------------------------------------------

    public byte[] getInitialPacket() throws Exception
    {
        // No initial packet by default.
        return null;
    }

    public int getActualPacketLength(byte packet[], int packetLen)
    {
        // Returning packetLen treats whatever was read as one complete packet.
        return packetLen;
    }

    public byte[] getHandlePacket(byte packet[]) throws Exception
    {
        // No response to any packet by default.
        return null;
    }

    public byte[] getFinalPacket(boolean hasError) throws Exception
    {
        // No final packet by default.
        return null;
    }

    public String getSessionID()
    {
        // No session ID, so the session cannot be addressed by ID.
        return null;
    }

    // ------------------------------------------------------------------------

    /* closes the session after the current response */
    public void setTerminateSession()
    {
        this.terminateSession = true;
    }

    public void clearTerminateSession()
    {
        this.terminateSession = false;
    }

    public boolean getTerminateSession()
    {
        return this.terminateSession;
    }

    // ------------------------------------------------------------------------

    public void clearSavedEventCount()
    {
        this.savedEventCount = 0;
    }

    public void incrementSavedEventCount()
    {
        // Counts saved events until clearSavedEventCount; hasSavedEvents tests for any.
        this.savedEventCount++;
    }

    public boolean hasSavedEvents()
    {
        return (this.savedEventCount > 0);
    }

}
