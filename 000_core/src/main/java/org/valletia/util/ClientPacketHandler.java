package org.valletia.util;

import java.net.InetAddress;

/**
*** The per-session packet handler interface used by ServerSocketThread
**/
public interface ClientPacketHandler
{

    /* session life cycle */
    public void sessionStarted(InetAddress inetAddr, boolean isTCP, boolean isText);
    public void sessionTerminated(Throwable err, long readCount, long writeCount);

    /* remote/local session ports (set by ServerSocketThread before sessionStarted) */
    public void setSessionInfo(int remotePort, int localPort);

    /* initial packet sent when the session starts (null = none) */
    public byte[] getInitialPacket() throws Exception;

    /* packet length: n = whole packet, 0x01000000|n = read n bytes then ask again, -1 = to line terminator */
    public int getActualPacketLength(byte packet[], int packetLen);

    /* response for a packet (null = no response) */
    public byte[] getHandlePacket(byte packet[]) throws Exception;

    /* final packet sent before the session closes (null = none) */
    public byte[] getFinalPacket(boolean hasError) throws Exception;

    /* true when the handler asks the session to close */
    public boolean getTerminateSession();

    /* ID under which a TCP session may be addressed (null = none) */
    public String getSessionID();

}
