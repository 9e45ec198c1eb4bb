/*
 * Configures the tzavl05 listener threads and starts them through the shared TrackServerAdapter.
 * The TCP and UDP setups both pass through one method that sets the packet framing, the three
 * timeouts and TrackClientPacketHandler as the handler class. They differ only in which timeout
 * getters they read and in the linger time that TCP alone gets.
 */
package org.valletia.opt.servers.tzavl05;

import org.valletia.db.DCServerConfig;
import org.valletia.opt.servers.TrackServerAdapter;
import org.valletia.util.ServerSocketThread;

/**
*** TrackServer: the tzavl05 TCP/UDP listeners (binary packets)
**/

public class TrackServer
    extends TrackServerAdapter
{

    // ------------------------------------------------------------------------

    /* initialize server configuration */
    public static void configInit()
    {
        // Loads the server configuration through Main; the returned value is not kept here.
        Main.getServerConfig();
    }

    /* start the listeners on the configured ports (the arguments are the configured ports) */
    public static boolean startTrackServer(int tcpPorts[], int udpPorts[], int commandPort)
    {
        // The port arguments are not read: the adapter gets Main's configuration, no command
        // handler class and false.
        return TrackServerAdapter.startTrackServer(Main.getServerConfig(), TrackServer.class, null, false);
    }

    // ------------------------------------------------------------------------

    /* constructor */
    public TrackServer(DCServerConfig dcs, Class<?> c) throws Throwable
    {
        super(dcs, c);
    }

    // ------------------------------------------------------------------------

    /* common listener settings */
    private ServerSocketThread _init(ServerSocketThread sst, long idle, long pkt, long ses)
    {
        // A null listener is returned unchanged with nothing set.
        if (sst != null) {
            sst.setTextPackets( Constants.ASCII_PACKETS );
            sst.setBackspaceChar( null );
            sst.setLineTerminatorChar( Constants.ASCII_LINE_TERMINATOR );
            sst.setIgnoreChar( Constants.ASCII_IGNORE_CHARS );
            sst.setMaximumPacketLength( Constants.MAX_PACKET_LENGTH );
            sst.setMinimumPacketLength( Constants.MIN_PACKET_LENGTH );
            sst.setIdleTimeout( idle );
            sst.setPacketTimeout( pkt );
            sst.setSessionTimeout( ses );
            sst.setTerminateOnTimeout( Constants.TERMINATE_ON_TIMEOUT );
            sst.setClientPacketHandlerClass( TrackClientPacketHandler.class );
            // The line terminator is left out of each packet passed to the handler.
            sst.setIncludePacketLineTerminator( false );
        }
        return sst;
    }

    /* init TCP port configuration */
    @Override
    protected ServerSocketThread initTCP(ServerSocketThread sst) throws Throwable
    {
        if (sst != null) {
            // Linger on close applies to TCP sockets only, so it is set here and not in _init.
            sst.setLingerTimeoutSec( Constants.LINGER_ON_CLOSE_SEC );
        }
        return this._init(sst, this.getTcpIdleTimeoutMS(), this.getTcpPacketTimeoutMS(), this.getTcpSessionTimeoutMS());
    }

    /* init UDP port configuration */
    @Override
    protected ServerSocketThread initUDP(ServerSocketThread sst) throws Throwable
    {
        return this._init(sst, this.getUdpIdleTimeoutMS(), this.getUdpPacketTimeoutMS(), this.getUdpSessionTimeoutMS());
    }

}
