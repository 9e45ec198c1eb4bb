/*
 * Configures each listener socket the shared server adapter sets up for this device type. initTCP
 * and initUDP apply the packet framing and length limits from Constants, take their timeouts from
 * the adapter's getters, and route incoming data to TrackClientPacketHandler. configInit only
 * makes sure the shared server configuration is loaded. Both hooks return the socket thread they
 * were given, so a null argument comes back as null.
 */
package org.valletia.opt.servers.tzavl08;

import org.valletia.db.DCServerConfig;
import org.valletia.opt.servers.TrackServerAdapter;
import org.valletia.util.ServerSocketThread;

/**
*** TrackServer
**/

public class TrackServer
    extends TrackServerAdapter
{

    // ------------------------------------------------------------------------

    /* initialize server configuration */
    public static void configInit()
    {
        // The result is discarded, because this call only forces the cached configuration in Main
        // to load.
        Main.getServerConfig(null);
    }
    
    // ------------------------------------------------------------------------

    /* constructor */
    public TrackServer(DCServerConfig dcs, Class c) throws Throwable
    {
        // The configuration and class are passed unchanged to the adapter, which calls the two
        // init hooks below.
        super(dcs, c);
    }

    // ------------------------------------------------------------------------

    /* init TCP port configuration */
    @Override
    protected ServerSocketThread initTCP(ServerSocketThread sst) throws Throwable
    {
        // A null socket thread skips all setup and is returned as null.
        if (sst != null) {
            // ASCII vs BINARY protocol
            sst.setTextPackets( Constants.ASCII_PACKETS );
            sst.setBackspaceChar( null );
            // packet lengths
            sst.setLineTerminatorChar( Constants.ASCII_LINE_TERMINATOR );
            sst.setIgnoreChar( Constants.ASCII_IGNORE_CHARS );
            sst.setMaximumPacketLength( Constants.MAX_PACKET_LENGTH );
            sst.setMinimumPacketLength( Constants.MIN_PACKET_LENGTH );
            // timeouts
            sst.setIdleTimeout(    this.getTcpIdleTimeoutMS()    );
            sst.setPacketTimeout(  this.getTcpPacketTimeoutMS()  );
            sst.setSessionTimeout( this.getTcpSessionTimeoutMS() );
            // A linger time is set only for TCP, since the UDP hook sets none.
            sst.setLingerTimeoutSec( this.getLingerOnCloseSec() );
            sst.setTerminateOnTimeout( Constants.TERMINATE_ON_TIMEOUT );
            // client packet handler
            sst.setClientPacketHandlerClass( TrackClientPacketHandler.class );
            sst.setIncludePacketLineTerminator( false );
        }
        return sst;
    }

    /* init UDP port configuration */
    @Override
    protected ServerSocketThread initUDP(ServerSocketThread sst) throws Throwable
    {
        if (sst != null) {
            // ASCII vs BINARY protocol
            sst.setTextPackets( Constants.ASCII_PACKETS );
            sst.setBackspaceChar( null );
            // packet lengths
            sst.setLineTerminatorChar( Constants.ASCII_LINE_TERMINATOR );
            sst.setIgnoreChar( Constants.ASCII_IGNORE_CHARS );
            sst.setMaximumPacketLength( Constants.MAX_PACKET_LENGTH );
            sst.setMinimumPacketLength( Constants.MIN_PACKET_LENGTH );
            // timeouts
            sst.setIdleTimeout(    this.getUdpIdleTimeoutMS()    );
            sst.setPacketTimeout(  this.getUdpPacketTimeoutMS()  );
            sst.setSessionTimeout( this.getUdpSessionTimeoutMS() );
            // Unlike the TCP hook, no linger timeout is set here.
            sst.setTerminateOnTimeout( Constants.TERMINATE_ON_TIMEOUT );
            // client packet handler
            sst.setClientPacketHandlerClass( TrackClientPacketHandler.class );
            sst.setIncludePacketLineTerminator( false );
        }
        return sst;
    }

}
