package org.valletia.opt.servers;

import java.net.BindException;
import java.net.DatagramSocket;

import org.valletia.Version;
import org.valletia.db.CommandPacketHandler;
import org.valletia.db.DBConfig;
import org.valletia.db.DCServerConfig;
import org.valletia.db.DCServerFactory;
import org.valletia.db.RuleFactory;
import org.valletia.db.tables.Device;
import org.valletia.util.ClientPacketHandler;
import org.valletia.util.DateTime;
import org.valletia.util.ListTools;
import org.valletia.util.MethodAction;
import org.valletia.util.OrderedMap;
import org.valletia.util.PosixSignalHandler;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.ServerSocketThread;
import org.valletia.util.StringTools;

public abstract class TrackServerAdapter
{

    // ------------------------------------------------------------------------
    
    public static boolean TEST_MODE              = false;
    
    /**
     * Default TCP timeouts, used when there is no DCServerConfig or it does not supply its own.
     */
    public static final long  TIMEOUT_TCP_IDLE   = (10 * 1000L); // 10 seconds
    public static final long  TIMEOUT_TCP_PACKET = ( 4 * 1000L); //  4 seconds
    public static final long  TIMEOUT_TCP_SESSION= (15 * 1000L); // 15 seconds

    /**
     * Default UDP timeouts, used in the same way as the TCP defaults above.
     */
    public static final long  TIMEOUT_UDP_IDLE   = (1 * 1000L); // 1 second
    public static final long  TIMEOUT_UDP_PACKET = (1 * 1000L); // 1 second
    public static final long  TIMEOUT_UDP_SESSION= (2 * 1000L); // 2 seconds

    public static final int   LINGER_ON_CLOSE_SEC= 3;
    
    public static final String SEP_DASH = "--------------------------------------------------------------------------";
    public static final String SEP_EQUAL= "==========================================================================";
    public static final String SEP_STAR = "**************************************************************************";
    public static final String SEP      = SEP_DASH;

    // PrintHeader Utilities ----------------------------------------------------

    private static int lastPrintIncludeStackFrameState = -1; // initial state, unset

    public static void Log(String label, int labelWidth, String value)
    {
        // Labels are padded to at least 20 characters, so a smaller width still lines up with the
        // header.
        String lbl = StringTools.leftAlign(label, ((labelWidth < 20)? 20 : labelWidth));
        Print.logInfo(lbl + ": " + value);
    }

    public static void PrintHeaderLogs(DCServerConfig dcs, int width)
    {
        // A null config prints nothing beyond the caller's own lines.
        if (dcs == null) { return; }

        /* unique ID prefix */
        if (!StringTools.isBlank(TrackServerAdapter.getUniqueIDPrefixString(dcs))) {
            TrackServerAdapter.Log("Unique-ID Prefix(s)", width, TrackServerAdapter.getUniqueIDPrefixString(dcs));
        }

        /* TCP parameters */
        if (!RTConfig.isWebApp()) {
            // Timeout lines are skipped when running inside a web application.
            TrackServerAdapter.Log("TCP Timeouts [ms]", width,
                "Idle="    + TrackServerAdapter.getTcpIdleTimeoutMS(dcs) + ", " +
                "Packet="  + TrackServerAdapter.getTcpPacketTimeoutMS(dcs) + ", " +
                "Session=" + TrackServerAdapter.getTcpSessionTimeoutMS(dcs));
            TrackServerAdapter.Log("UDP Timeouts [ms]", width,
                "Idle="    + TrackServerAdapter.getUdpIdleTimeoutMS(dcs) + ", " +
                "Packet="  + TrackServerAdapter.getUdpPacketTimeoutMS(dcs) + ", " +
                "Session=" + TrackServerAdapter.getUdpSessionTimeoutMS(dcs));
        }

    }
    
    /**
    *** Prints initial DCS (Device Communication Server) header to the Event-Log
    **/
    public static boolean beginPrintDCSHeader(DCServerConfig dcs, String dcsName, String plDesc, String dcsVersion)
    {
        // The previous stack-frame setting is saved here for endPrintDCSHeader to restore. A
        // second call before the end call overwrites the saved value.
        TrackServerAdapter.lastPrintIncludeStackFrameState = Print.setIncludeStackFrame(0);

        /* copyright */
        long buildTime = 1381279040L;
        String copyright = "Copyright 2007-2013, Sample Tracking Corp.";

        /* service account */
        String svcAcct = StringTools.trim(RTConfig.getString("ServiceAccount.ID",""));

        /* build DCS version identifier */
        StringBuffer ver = new StringBuffer();
        // Produces a string of the form "dcsVersion, buildTime [formatted time] S".
        ver.append(dcsVersion).append(", ").append(buildTime).append(" [").append((new DateTime(buildTime)).toString()).append("] S");

        /* rule version */
        String ruleVersion = "n/a";
        // Without a rule factory, "n/a" is logged as the rule version.
        RuleFactory rf = Device.getRuleFactory();
        if (rf != null) {
            ruleVersion = rf.getVersion() + " (" + rf.getName() + ")";
        }

        /* shared Log function */
        int labelLen = 20;

        /* DCS header */
        Print.logInfo(TrackServerAdapter.SEP_DASH);
        Print.logInfo("["+dcsName+"] "+plDesc);
        Print.logInfo(copyright);
        TrackServerAdapter.Log("Service ID", labelLen, svcAcct);
        TrackServerAdapter.Log("GTS Version", labelLen, Version.getVersion());
        TrackServerAdapter.Log("DCS Version", labelLen, ver.toString());
        TrackServerAdapter.Log("Rule Version", labelLen, ruleVersion);
        TrackServerAdapter.Log("Jar File", labelLen, RTConfig.getString("%mainJar","?"));
        TrackServerAdapter.Log("GTS_HOME", labelLen, StringTools.trim(DBConfig.get_GTS_HOME()));

        /* other header logs */
        TrackServerAdapter.PrintHeaderLogs(dcs, labelLen);
        Print.logInfo(TrackServerAdapter.SEP_DASH);

        /* return true */
        return true;
    }

    public static void endPrintDCSHeader()
    {
        Print.logInfo(TrackServerAdapter.SEP_DASH);
        // This restores the value saved by beginPrintDCSHeader. If begin was never called, the
        // initial -1 is passed.
        Print.setIncludeStackFrame(TrackServerAdapter.lastPrintIncludeStackFrameState);
    }

    // TrackServer Static -----------------------------------------------

    public static final long SHUTDOWN_TIMEOUT = 4000L;          // shutdown timeout (4 seconds)
    /**
     * This is the default signal list when none is configured or an empty list is passed to
     * ShutdownHandler.
     */
    public static final String SHUTDOWN_SIGNALS[] = { "SIGTERM" };

    /* return list of shutdown-signals */
    public static String[] getShutdownSignals(DCServerConfig dcs) {
        // The shared default array is returned by reference, so callers must not modify it.
        return TrackServerAdapter.SHUTDOWN_SIGNALS;
    }

    /* return list of shutdown-signals */
    public String[] getShutdownSignals() {
        return TrackServerAdapter.getShutdownSignals(this.dcsConfig);
    }

    /* return shutdown timeout */
    public static long getShutdownTimeoutMS(DCServerConfig dcs) {
        return TrackServerAdapter.SHUTDOWN_TIMEOUT;
    }

    /* return shutdown timeout */
    public long getShutdownTimeoutMS() {
        return TrackServerAdapter.getShutdownTimeoutMS(this.dcsConfig);
    }


    // TrackServer Client-Packet-Handler Factory ------------------------

    /**
    *** Gets the ClientPacketHandler class to instantiate based on the specified adapter class,
    *** or the ClientPacketHandler associated with this device communication server.
    *** @param cpc  The desired ClientPacketHandler class, which may be overridden by an
    ***             associated ClientPacketHandler.
    *** @return The ClientPacketHandler class
    **/
    public Class<? extends ClientPacketHandler> getClientPacketHandler(Class<? extends ClientPacketHandler> cpc)
    {
        DCServerConfig dcs = this.getDCServerConfig();
        // The DCServerConfig may substitute its own handler class. Without a config, cpc is
        // returned unchanged.
        return (dcs != null)? dcs.getClientPacketHandlerClass(cpc) : cpc;
    }

    // TrackServer Singleton mechanism ----------------------------------

    /**
    *** Starts the track server
    *** @param dcsc                The DCServerConfig that describes this TrackServer
    *** @param adapterClass        The TrackServerAdapter subclass to instantiate
    *** @param cmdHandlerClass     The class implementing the command handler to be used
    *** @param asynchronous        False to return right after creating the instance, true to
    ***                            install the shutdown handler and wait forever
    *** @return True to indicate the TrackServer started, false otherwise
    **/
    public static boolean startTrackServer(
        DCServerConfig dcsc, 
        Class<?> adapterClass, 
        Class<? extends CommandPacketHandler> cmdHandlerClass, 
        boolean asynchronous)
    {
        // adapterClass    - the specific TrackServer subclass to instantiate
        // cmdHandlerClass - commands supported by the supported ClientPacketHandler instance
        // asynchronous    - false to return immediately (for testing)

        /* DCSConfig specified? */
        if (dcsc != null) {
            // Note: DCSConfig may override specified TrackServerAdapter and CommandPacketHandler
            adapterClass    = dcsc.getTrackServerAdapterClass(TrackServerAdapter.class, adapterClass);
            // The DCServerConfig may replace both the adapter class and the command handler class
            // given by the caller.
            cmdHandlerClass = dcsc.getCommandPacketHandlerClass(cmdHandlerClass);
        }

        /* no adapter? */
        if (adapterClass == null) {
            Print.logError("Specified TrackServer class is null");
            return false;
        }

        /* disable "stack-frame" display for all log messages */
        int prevIncStackSFState = Print.setIncludeStackFrame(0);

        /* create instance */
        if (TrackServerAdapter.trackServerInstance == null) {
            try {
                MethodAction ma = new MethodAction(adapterClass, 
                    new Class[] { DCServerConfig.class, Class.class });
                // The adapter subclass must have a public (DCServerConfig, Class) constructor. Any
                // exception it throws is reported below as a creation failure.
                TrackServerAdapter.trackServerInstance = (TrackServerAdapter)ma.invoke(
                    new Object[] { dcsc, cmdHandlerClass });
            } catch (Throwable t) {
                // The stack-frame setting is restored before returning on the failure path, so a
                // failed start leaves logging as it was before.
                Print.setIncludeStackFrame(prevIncStackSFState);
                Print.logException("Unable to create TrackServer subclass: " + adapterClass, t);
                return false;
            }
        }
        // The synchronous path returns before the closing separator and before the shutdown
        // handler is installed. startTestSessionServer depends on this so that it does not block.
        if (!asynchronous) {
            Print.setIncludeStackFrame(prevIncStackSFState);
            return true;
        }

        /* end of DCS header */
        Print.logInfo(TrackServerAdapter.SEP_DASH);
        Print.setIncludeStackFrame(prevIncStackSFState);

        /* install ShutdownHandler */
        try {
            // An instance is known to exist here, because the creation above either succeeded or
            // had already happened.
            TrackServerAdapter tsa = TrackServerAdapter.getInstance();
            String shutdownSignals[] = tsa.getShutdownSignals();
            long shutdownTimeoutMS = tsa.getShutdownTimeoutMS();
            // The constructor registers the handler, so no reference to it needs to be kept.
            new ShutdownHandler(shutdownSignals,shutdownTimeoutMS);
        } catch (IllegalArgumentException iae) {
            Print.logException("Unable to install Signal Handler", iae);
            // continue
        }

        /* wait here for ever */
        TrackServerAdapter.sleepWaitForever();
        // sleepWaitForever never returns. This throw exists only so the boolean method has no path
        // that falls off the end.
        throw new RuntimeException("Control should never reach here");

    }

    /**
    *** Sleep forever
    **/
    public static void sleepWaitForever()
    {
        long STD_SLEEP = DateTime.MinuteSeconds(60L);
        for (;;) {
            // Interrupts and every other Throwable are swallowed, so this loop never exits.
            try { Thread.sleep(STD_SLEEP); } catch (Throwable th) {/*ignore*/}
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the currently instantiated TrackServerAdapter
    **/
    public static TrackServerAdapter getInstance()
    {
        // may be null
        return TrackServerAdapter.trackServerInstance;
    }
    
    private static TrackServerAdapter trackServerInstance = null;

    /**
    *** Handles the shutdown signals
    **/
    public static class ShutdownHandler
        extends PosixSignalHandler
    {
        /**
         * These initial values are always replaced by the constructor.
         */
        private String shutdownSignals[] = TrackServerAdapter.SHUTDOWN_SIGNALS;
        private long   shutdownTimeoutMS = TrackServerAdapter.SHUTDOWN_TIMEOUT;
    
        public ShutdownHandler()
            throws IllegalArgumentException
        {
            // Null and -1 both select the defaults in the two-argument constructor.
            this(null, -1L);
        }
        
        public ShutdownHandler(String shutdownSig[], long shutdownTimeoutMS)
            throws IllegalArgumentException
        {
            // shutdownSig -- array of shutdown signals to handle (null or empty == default)
            // shutdownTimeoutMS -- timeout for shutting down TCP/UDP sessions
            this.shutdownSignals = !ListTools.isEmpty(shutdownSig)? shutdownSig : TrackServerAdapter.SHUTDOWN_SIGNALS;
            // Timeouts under 1000 ms fall back to SHUTDOWN_TIMEOUT, including the -1 passed by the
            // no-arg constructor. For example, 500 becomes 4000 and 1000 stays 1000.
            this.shutdownTimeoutMS = (shutdownTimeoutMS >= 1000L)? shutdownTimeoutMS : TrackServerAdapter.SHUTDOWN_TIMEOUT;

            /* register */
            try {
                // handleSignal may reject a signal name with IllegalArgumentException. The
                // exception is rethrown, and startTrackServer logs it and keeps running without a
                // handler.
                this.handleSignal(this.shutdownSignals);
                Print.logInfo("Installed Signal Handler(s): " + StringTools.join(this.shutdownSignals,","));
            } catch (IllegalArgumentException iae) {
                throw iae;
            }
        }

        /**
        *** For SIGTERM, start shutdown procedures
        **/
        protected void signal_TERM()
        {
            Print.logWarn("Received termination signal, starting shutdown procedure ...");
            try {
                // The exit code reflects whether all socket threads stopped within the timeout: 0
                // for a normal stop, 1 otherwise.
                if (ServerSocketThread.shutdownAll(this.shutdownTimeoutMS)) { // true == normal shutdown
                    Print.logWarn("Normal shutdown ...");
                    System.exit(0);
                } else {
                    Print.logError("Forced shutdown ...");
                    System.exit(1); // forced shutdown
                }
            } catch (Throwable th) {
                // Any failure during shutdown still ends the process, with exit code 1.
                Print.logException("Shutdown error, forcing shutdown ...", th);
                System.exit(1); // forced shutdown
            }
        }

    }

    // ------------------------------------------------------------------------

    private DCServerConfig                      dcsConfig        = null;
    
    // TCP
    private OrderedMap<Integer,ServerSocketThread> tcpThread     = null;

    // UDP
    private OrderedMap<Integer,ServerSocketThread> udpThread     = null;
    private OrderedMap<Integer,DatagramSocket>     udpSocket     = null;

    // Command
    private ServerSocketThread                  cmdThread        = null;

    /**
    *** Creates a TrackServer for capturing tracking packets received on the configured ports.
    ***
    *** Note: 'TrackServerAdapter' is an 'abstract' class and cannot be instantiated directly.  However, the static
    *** method 'startTrackServer' may be used to start black-box style TrackServer.  However, for this to function
    *** properly, an appropriate subclass of 'TrackServerAdapter' and an appropriate subclass of 'CommandPacketHandler'
    *** must exist.
    ***
    *** @param dcs The DCServerConfig that describes this TrackServer
    *** @param commandListener The CommandPacketHandler implementation (or 'null' for no command handler)
    **/
    @SuppressWarnings("unchecked")
    public TrackServerAdapter(
        DCServerConfig dcs, 
        Class<?> commandListener)
        throws Throwable
    {
        
        /* save DCServerConfig */
        this.dcsConfig = dcs;

        /* no dcsConfig? return here */
        if ((this.dcsConfig == null) && !TrackServerAdapter.TEST_MODE) {
            // With no DCServerConfig outside test mode, the instance is still created but starts
            // no listeners. All getters then return the built-in defaults.
            Print.logWarn("Missing DCServerConfig instance (additional errors may follow)");
            return;
        }

        /* in test mode? return here */
        if (TrackServerAdapter.TEST_MODE) {
            Print.logWarn("Running in test-mode, listeners will not be started");
            return;
        }

        /* TCP listen ports */
        int ports[] = (this.dcsConfig != null)? this.dcsConfig.getTcpPorts() : null;
        // Counts listeners that bound successfully across both TCP and UDP. The warning fires only
        // when the total is zero.
        int started = 0;
        if (!ListTools.isEmpty(ports)) {
            this.tcpThread = new OrderedMap<Integer,ServerSocketThread>();
            for (int p = 0; p < ports.length; p++) {
                int port = ports[p];
                // An invalid port aborts construction with an exception, after closing the
                // listeners already started. startTrackServer reports that as a creation failure,
                // while a bind failure on a valid port is only logged and skipped.
                if (!ServerSocketThread.isValidPort(port)) {
                    ServerSocketThread.shutdownAll(0L);
                    throw new Exception("TCP: Invalid port number: " + port);
                }
                try {
                    ServerSocketThread sst = this._startTCP(port);
                    this.tcpThread.put(new Integer(port), sst);
                    started++;
                } catch (BindException be) {
                    Print.logError("TCP: Error binding to port: %d", port);
                    // -continue
                }
            }
        }

        /* UDP listen ports */
        ports = (this.dcsConfig != null)? this.dcsConfig.getUdpPorts() : null;
        if (!ListTools.isEmpty(ports)) {
            this.udpThread = new OrderedMap<Integer,ServerSocketThread>();
            this.udpSocket = new OrderedMap<Integer,DatagramSocket>();
            for (int p = 0; p < ports.length; p++) {
                int port = ports[p];
                if (!ServerSocketThread.isValidPort(port)) {
                    ServerSocketThread.shutdownAll(0L);
                    throw new Exception("UDP: Invalid port number: " + port);
                }
                try {
                    ServerSocketThread sst = this._startUDP(port);
                    this.udpThread.put(new Integer(port), sst);
                    // udpSocket uses the same keys as udpThread, so a port lookup in either map
                    // refers to the same listener.
                    this.udpSocket.put(new Integer(port), sst.getDatagramSocket());
                    started++;
                } catch (BindException be) {
                    Print.logError("UDP: Error binding to port: %d", port);
                    // -continue
                }
            }
        }

        /* was anything started? */
        if (started <= 0) {
            Print.logWarn("No active device communication listeners!");
        }

        /* command listener */
        int cmdPort = (this.dcsConfig != null)? this.dcsConfig.getCommandDispatcherPort() : 0;
        // A port of zero or less disables the command listener. A positive port with no handler
        // class only logs an error and does not abort construction.
        if (cmdPort <= 0) {
            // no command port, command listener disabled
        } else
        if (commandListener == null) {
            Print.logError("Command: Command port specified, but CommandListener is null");
        } else {
            if (!ServerSocketThread.isValidPort(cmdPort)) {
                ServerSocketThread.shutdownAll(0L);
                throw new Exception("Command: Invalid port number: " + cmdPort);
            }
            try {
                // This unchecked cast does not verify that commandListener is a
                // CommandPacketHandler subclass.
                this._startCommand(cmdPort, (Class<CommandPacketHandler>)commandListener);
            } catch (BindException be) {
                Print.logError("Command: Error binding to port: %d", cmdPort);
            }
        }
        
    }

    // ------------------------------------------------------------------------

    public DCServerConfig getDCServerConfig() 
    {
        return this.dcsConfig;
    }

    // ------------------------------------------------------------------------
    // Unique-ID Prefixes

    public static String getUniqueIDPrefixString(DCServerConfig dcs)
    {
        // Yields an empty string when there is no config, which suppresses the prefix line in
        // PrintHeaderLogs.
        return (dcs != null)? DCServerFactory.getUniquePrefixString(dcs.getUniquePrefix()) : "";
    }

    public String getUniqueIDPrefixString()
    {
        return TrackServerAdapter.getUniqueIDPrefixString(this.dcsConfig);
    }

    // ------------------------------------------------------------------------
    // Command Port
    
    public static int getCommandDispatcherPort(DCServerConfig dcs)
    {
        // Zero means no command port. The constructor treats zero or less as a disabled command
        // listener.
        return (dcs != null)? dcs.getCommandDispatcherPort() : 0; // may be zero
    }

    public int getCommandDispatcherPort()
    {
        return TrackServerAdapter.getCommandDispatcherPort(this.dcsConfig);
    }

    // ------------------------------------------------------------------------
    // TCP Ports

    /**
    *** Gets the list of TCP ports for which this TrackServer is listening
    *** @return The list of TCP ports (may be null or empty)
    **/
    public static int[] getTcpPorts(DCServerConfig dcs)
    {
        return (dcs != null)? dcs.getTcpPorts() : null;
    }
    
    /**
    *** Gets the list of TCP ports for which this TrackServer is listening
    *** @return The comma separated list of TCP ports (may be a blank string)
    **/
    public static String getTcpPortsString(DCServerConfig dcs)
    {
        // Yields an empty string when there is no config.
        return (dcs != null)? StringTools.join(dcs.getTcpPorts(),",") : "";
    }
    
    /**
    *** Gets the list of TCP ports for which this TrackServer is listening
    *** @return The list of TCP ports (may be null or empty)
    **/
    public int[] getTcpPorts()
    {
        return TrackServerAdapter.getTcpPorts(this.dcsConfig);
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the TCP idle-timeout
    *** @return The TCP idle timeout in milliseconds
    **/
    public static long getTcpIdleTimeoutMS(DCServerConfig dcs)
    {
        long idleMS = TrackServerAdapter.TIMEOUT_TCP_IDLE;
        return (dcs != null)? dcs.getTcpIdleTimeoutMS(idleMS) : idleMS;
    }
    
    /**
    *** Gets the TCP idle-timeout
    *** @return The TCP idle timeout in milliseconds
    **/
    public long getTcpIdleTimeoutMS()
    {
        return TrackServerAdapter.getTcpIdleTimeoutMS(this.dcsConfig);
    }

    /**
    *** Gets the TCP packet timeout
    *** @return The TCP packet timeout in milliseconds
    **/
    public static long getTcpPacketTimeoutMS(DCServerConfig dcs)
    {
        long pktMS = TrackServerAdapter.TIMEOUT_TCP_PACKET;
        return (dcs != null)? dcs.getTcpPacketTimeoutMS(pktMS) : pktMS;
    }
    
    /**
    *** Gets the TCP packet timeout
    *** @return The TCP packet timeout in milliseconds
    **/
    public long getTcpPacketTimeoutMS()
    {
        return TrackServerAdapter.getTcpPacketTimeoutMS(this.dcsConfig);
    }

    /**
    *** Gets the TCP session timeout
    *** @return The TCP session timeout in milliseconds
    **/
    public static long getTcpSessionTimeoutMS(DCServerConfig dcs)
    {
        long sesMS = TrackServerAdapter.TIMEOUT_TCP_SESSION;
        return (dcs != null)? dcs.getTcpSessionTimeoutMS(sesMS) : sesMS;
    }
    
    /**
    *** Gets the TCP session timeout
    *** @return The TCP session timeout in milliseconds
    **/
    public long getTcpSessionTimeoutMS()
    {
        return TrackServerAdapter.getTcpSessionTimeoutMS(this.dcsConfig);
    }
    
    // ------------------------------------------------------------------------

    public int getLingerOnCloseSec()
    {
        return LINGER_ON_CLOSE_SEC;
    }

    // ------------------------------------------------------------------------

    /**
    *** Get the ServerSocketThread that is started on the specified port
    *** @param listenPort The listen port of the ServerSocketThread to return
    *** @return The ServerSocketThread that is started on the specified port
    **/
    public ServerSocketThread getServerSocketThread_tcp(int listenPort)
    {
        // there may not be any TCP threads
        if (ListTools.isEmpty(this.tcpThread)) {
            return null;
        }

        /* return the first ServerSocketThread */
        if (listenPort <= 0) {
            // A port of zero or less selects the first entry, which is the first TCP port in
            // configuration order that bound successfully.
            return this.tcpThread.getFirstValue();
        }

        /* return the port matching ServerSocketThread */
        ServerSocketThread sst = this.tcpThread.get(new Integer(listenPort));
        if (sst != null) {
            return sst;
        } else {
            // An unmatched port falls back to the first listener, so callers cannot tell a match
            // from a fallback except by this warning.
            Print.logWarn("TCP 'Listen' port["+listenPort+"] not found, returning first ServerSocketThread");
            return this.tcpThread.getFirstValue();
        }
        
    }

    // ------------------------------------------------------------------------
    // Active Sessions

    /**
    *** Appends all active TCP/UDP sessions for all ServerSocketThreads
    *** @param sb The StringBuffer to which the output will be appended.  If the StringBuffer
    ***           is null, then nothing is done.
    **/
    public static void GetActiveSessionsLog(StringBuffer sb)
    {
        // A null buffer does nothing here, unlike logActiveSessions(null), which logs through
        // Print.
        if (sb != null) {
            TrackServerAdapter tsa = TrackServerAdapter.getInstance();
            if (tsa != null) {
                tsa.logActiveSessions(sb);
            }
        }
    }

    /**
    *** Logs all active TCP/UDP sessions for all ServerSocketThreads
    *** @param sb The StringBuffer to which the output will be appended.  If the StringBuffer
    ***           is null, then the output session information will be logged via Print.
    **/
    public void logActiveSessions(StringBuffer sb)
    {

        /* log active TCP sessions */
        if (!ListTools.isEmpty(this.tcpThread)) {
            for (Integer L : this.tcpThread.keySet()) {
                ServerSocketThread sst = this.tcpThread.get(L);
                if (sst != null) {
                    sst.logActiveSessions("Active TCP Sessions:",sb);
                }
            }
        }

        /* log active UDP sessions */
        if (!ListTools.isEmpty(this.udpThread)) {
            for (Integer L : this.udpThread.keySet()) {
                ServerSocketThread sst = this.udpThread.get(L);
                if (sst != null) {
                    sst.logActiveSessions("Active UDP Sessions:",sb);
                }
            }
        }

    }

    /**
    *** Logs all active TCP/UDP sessions for all ServerSocketThreads to the Event-Log
    **/
    public void logActiveSessions()
    {
        // Passing null sends the session output to the Event-Log instead of a buffer.
        this.logActiveSessions(null);
    }

    /**
    *** Logs all active TCP/UDP sessions for all ServerSocketThreads to the System-Print log
    **/
    public void sysPrintActiveSessions()
    {
        // The output is collected in a buffer and printed once, rather than logged line by line.
        StringBuffer sb = new StringBuffer();
        this.logActiveSessions(sb);
        Print.sysPrintln(sb.toString());
    }

    // ------------------------------------------------------------------------

    /**
    *** Starts a TCP listener on the specified port.
    *** @param port The TCP port.
    **/
    protected ServerSocketThread _startTCP(int port) throws Throwable
    {
        
        /* start thread */
        ServerSocketThread sst = null;
        try {
            // may throw BindException
            sst = this.dcsConfig.createServerSocketThread_TCP(port);
            // The thread name carries the listen port, so threads can be told apart in logs.
            sst.setName("TCPListener_" + port);
        } catch (java.net.BindException be) {
            Print.logException("(TCP) Unable to bind to port ["+port+"]", be);
            // The BindException is rethrown as-is so the constructor can skip this port and
            // continue.
            throw be;
        } catch (Throwable th) {
            Print.logException("(TCP) ServerSocket error [port "+port+"]", th);
            throw th;
        }
        
        /* subclass initialization */
        this.initTCP(sst);
        
        /* start */
        DCServerConfig.startServerSocketThread(sst, "Event");

        /* return */
        return sst;
        
    }
    
    /**
     * Subclass hook, called before the thread is started. Callers ignore the returned value, so an
     * override must configure the given instance in place.
     */
    protected ServerSocketThread initTCP(ServerSocketThread sst) throws Throwable
    {
        // overridden by subclass
        return sst;
    }

    // ------------------------------------------------------------------------
    // UDP Ports

    /**
    *** Gets the list of UDP ports for which this TrackServer is listening
    *** @return The list of UDP ports (may be null or empty)
    **/
    public static int[] getUdpPorts(DCServerConfig dcs)
    {
        return (dcs != null)? dcs.getUdpPorts() : null;
    }
    
    /**
    *** Gets the list of UDP ports for which this TrackServer is listening
    *** @return The comma separated list of UDP ports (may be empty)
    **/
    public static String getUdpPortsString(DCServerConfig dcs)
    {
        return (dcs != null)? StringTools.join(dcs.getUdpPorts(),",") : "";
    }
    
    /**
    *** Gets the list of UDP ports for which this TrackServer is listening
    *** @return The list of UDP ports (may be null or empty)
    **/
    public int[] getUdpPorts()
    {
        return TrackServerAdapter.getUdpPorts(this.dcsConfig);
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the UDP idle-timeout
    *** @return The UDP idle timeout in milliseconds
    **/
    public static long getUdpIdleTimeoutMS(DCServerConfig dcs)
    {
        long idleMS = TrackServerAdapter.TIMEOUT_UDP_IDLE;
        return (dcs != null)? dcs.getUdpIdleTimeoutMS(idleMS) : idleMS;
    }
    
    /**
    *** Gets the UDP idle-timeout
    *** @return The UDP idle timeout in milliseconds
    **/
    public long getUdpIdleTimeoutMS()
    {
        return TrackServerAdapter.getUdpIdleTimeoutMS(this.dcsConfig);
    }

    /**
    *** Gets the UDP packet timeout
    *** @return The UDP packet timeout in milliseconds
    **/
    public static long getUdpPacketTimeoutMS(DCServerConfig dcs)
    {
        long pktMS = TrackServerAdapter.TIMEOUT_UDP_PACKET;
        return (dcs != null)? dcs.getUdpPacketTimeoutMS(pktMS) : pktMS;
    }
    
    /**
    *** Gets the UDP packet timeout
    *** @return The UDP packet timeout in milliseconds
    **/
    public long getUdpPacketTimeoutMS()
    {
        return TrackServerAdapter.getUdpPacketTimeoutMS(this.dcsConfig);
    }

    /**
    *** Gets the UDP session timeout
    *** @return The UDP session timeout in milliseconds
    **/
    public static long getUdpSessionTimeoutMS(DCServerConfig dcs)
    {
        long sesMS = TrackServerAdapter.TIMEOUT_UDP_SESSION;
        return (dcs != null)? dcs.getUdpSessionTimeoutMS(sesMS) : sesMS;
    }
    
    /** 
    *** Gets the UDP session timeout
    *** @return The UDP session timeout in milliseconds
    **/
    public long getUdpSessionTimeoutMS()
    {
        return TrackServerAdapter.getUdpSessionTimeoutMS(this.dcsConfig);
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Get the ServerSocketThread that is started on the specified (UDP) port
    *** @param listenPort The UDP listen port of the ServerSocketThread to return
    *** @return The ServerSocketThread that is started on the specified port
    **/
    public ServerSocketThread getServerSocketThread_udp(int listenPort)
    {

        // there may not be any UDP threads
        if (ListTools.isEmpty(this.udpThread)) {
            return null;
        }

        /* return the first ServerSocketThread */
        if (listenPort <= 0) {
            return this.udpThread.getFirstValue();
        }

        /* return the port matching ServerSocketThread */
        ServerSocketThread sst = this.udpThread.get(new Integer(listenPort));
        if (sst != null) {
            return sst;
        } else { 
            // An unmatched port falls back to the first UDP listener. Only this warning marks the
            // fallback.
            Print.logWarn("UDP 'Listen' port["+listenPort+"] not found, returning first ServerSocketThread");
            return this.udpThread.getFirstValue();
        }

    }

    /**
    *** Get the DatagramSocket that is started on the specified port
    *** @param listenPort The listen port of the DatagramSocket to return
    *** @return The DatagramSocket that is started on the specified port
    **/
    public DatagramSocket getUdpDatagramSocket(int listenPort)
    {

        // there may not be any UDP sockets
        if (ListTools.isEmpty(this.udpSocket)) {
            return null;
        }

        /* return the first DatagramSocket */
        if (listenPort <= 0) {
            return this.udpSocket.getFirstValue();
        }

        /* return the port matching DatagramSocket */
        DatagramSocket ds = this.udpSocket.get(new Integer(listenPort));
        if (ds != null) {
            return ds;
        } else { 
            // As with the thread lookup, an unknown port returns the first socket rather than
            // null.
            Print.logWarn("'Listen' port["+listenPort+"] not found, returning first DatagramSocket");
            return this.udpSocket.getFirstValue();
        }

    }
    
    // ------------------------------------------------------------------------

    /**
    *** Starts a UDP listener on the specified port.
    *** @param port The UDP port.
    **/
    protected ServerSocketThread _startUDP(int port) throws Throwable
    {

        /* start thread */
        ServerSocketThread sst = null;
        try {
            // may throw BindException
            sst = this.dcsConfig.createServerSocketThread_UDP(port);
            // The thread name carries the UDP listen port.
            sst.setName("UDPListener_" + port);
        } catch (java.net.BindException be) {
            Print.logException("(UDP) Unable to bind to port ["+port+"]", be);
            // The BindException is rethrown so the constructor can skip this UDP port.
            throw be;
        } catch (Throwable th) {
            Print.logException("(UDP) ServerSocket error [port "+port+"]", th);
            throw th;
        }
        
        /* subclass initialization */
        this.initUDP(sst);
        
        /* start */
        DCServerConfig.startServerSocketThread(sst, "Event");

        /* return */
        return sst;
        
    }

    /**
     * Subclass hook, called before the UDP thread starts, both for configured ports and for the
     * input-stream listener. Its return value is ignored.
     */
    protected ServerSocketThread initUDP(ServerSocketThread sst) throws Throwable
    {
        // overridden by subclass
        return sst;
    }

    // ------------------------------------------------------------------------
    // InputStream --
    
    /**
    *** Starts a UDP listener on a dynamically assigned port (port zero), used to
    *** record data received via a test session.
    **/
    public ServerSocketThread _startInputStream() throws Throwable
    {

        /* start thread */
        int port = 0; // zero == assigned dynamically
        ServerSocketThread sst = null;
        try {
            // may throw BindException
            sst = this.dcsConfig.createServerSocketThread_UDP(port);
            // The name always ends in "_0", because port 0 asks for a dynamically assigned port
            // and the actual port is not known here.
            sst.setName("InputStreamListener_" + port);
        } catch (java.net.BindException be) {
            Print.logException("(InputStream) Unable to bind to port ["+port+"]", be);
            throw be;
        } catch (Throwable th) {
            Print.logException("(InputStream) ServerSocket error [port "+port+"]", th);
            throw th;
        }
        
        /* subclass initialization */
        this.initUDP(sst);
        
        /* start */
        DCServerConfig.startServerSocketThread(sst, "Event");

        /* return */
        return sst;
        
    }
    
    /**
    *** Creates the TrackServer instance and starts a UDP listener on a dynamically
    *** assigned port, used to record data received via a test session.
    **/
    public static ServerSocketThread startTestSessionServer(
        DCServerConfig  dcsConfig, 
        Class<?>        adapterCls)
    {
        
        /* start track server */
        try {
            // The boolean result is not checked. If no instance exists, the call below throws and
            // this method returns null.
            TrackServerAdapter.startTrackServer(dcsConfig, adapterCls, null, false);
        } catch (Throwable t) {
            Print.logStackTrace("ERROR", t); // unlikely
            return null;
        }

        /* start UDP listener */
        try {
            return TrackServerAdapter.getInstance()._startInputStream();
        } catch (Throwable t) {
            Print.logStackTrace("ERROR",t);
            return null;
        }

    }
    
    // ------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    protected void _startCommand(int port, Class<? extends CommandPacketHandler> handlerClass) throws Throwable
    {
    
        /* start command thread */
        this.cmdThread = DCServerConfig.startCommandHandler(port, handlerClass);

    }
    
}
