/*
 * Runs either a TCP accept loop or a UDP receive loop, chosen by the constructor, and turns
 * incoming bytes into packets for per-session ClientPacketHandler instances created from the
 * configured class. Each TCP connection gets its own thread. UDP datagrams are grouped into
 * sessions keyed by sender address and port, and all of them are handled on the listener thread.
 * readPacket frames packets using the idle, packet and session timeouts, the ignore and terminator
 * characters, and lengths supplied by the handler; bytes read beyond a packet are kept in the
 * session's pending buffer for the next packet. A static registry of listeners lets shutdownAll
 * close every socket and wait for threads and sessions to end.
 */
package org.valletia.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
*** TCP/UDP listener thread: one ClientPacketHandler instance per session, packets
*** framed by the handler's getActualPacketLength and the line-terminator settings
**/
public class ServerSocketThread
    extends Thread
{

    // ------------------------------------------------------------------------

    public static final int  LENGTH_INCREMENTAL  = 0x01000000;
    /**
     * Receive timeout of the UDP socket, so the loop wakes at least this often to sweep timed-out
     * sessions and re-check 'running'.
     */
    public static final long UDP_SWEEP_MS        = 500L;

    /**
     * Guarded by its own monitor. The constructors add to it, and run's finally block removes from
     * it.
     */
    private static final List<ServerSocketThread> allThreads = new ArrayList<ServerSocketThread>();

    /* true for a port 1..65535 */
    public static boolean isValidPort(int port)
    {
        return (port > 0) && (port <= 65535);
    }

    /* creates a bound DatagramSocket (port 0 = ephemeral) */
    public static DatagramSocket createDatagramSocket(int port)
        throws SocketException
    {
        return new DatagramSocket(port);
    }

    /* closes all listeners and sessions, waits up to 'ms'; true if all stopped in time */
    public static boolean shutdownAll(long ms)
    {
        List<ServerSocketThread> list;
        synchronized (allThreads) {
            // A snapshot lets shutdown and join run outside the lock that run() needs for its own
            // removal.
            list = new ArrayList<ServerSocketThread>(allThreads);
        }
        for (ServerSocketThread sst : list) {
            sst.shutdown();
        }
        // One deadline is shared by all listeners, so 'ms' bounds the whole wait, not the wait for
        // each thread.
        long endMS = System.currentTimeMillis() + ms;
        boolean ok = true;
        for (ServerSocketThread sst : list) {
            try {
                // At least 1 ms, because join(0) would wait forever.
                sst.join(Math.max(1L, endMS - System.currentTimeMillis()));
            } catch (InterruptedException ie) {
                // continue
            }
            // TCP sessions run on their own threads, so a finished listener can still have live
            // sessions; they are polled every 10 ms until the deadline.
            while ((sst.sessionCount() > 0) && (System.currentTimeMillis() < endMS)) {
                try { Thread.sleep(10L); } catch (InterruptedException ie) { break; }
            }
            // False if any listener is still alive or still has sessions at the deadline.
            ok = ok && !sst.isAlive() && sst.sessionCount() == 0;
        }
        return ok;
    }

    // ------------------------------------------------------------------------

    private ServerSocket   serverSocket    = null;
    private DatagramSocket datagramSocket  = null;
    /**
     * Volatile because shutdown clears it from another thread while the loops read it.
     */
    private volatile boolean running       = true;

    private Class<? extends ClientPacketHandler> handlerClass = null;
    private boolean        textPackets     = false;
    private Integer        backspaceChar   = null;
    /**
     * Defaults to newline. An empty array means no byte is treated as a terminator.
     */
    private int            lineTerminator[]= new int[] { '\n' };
    private int            ignoreChar[]    = null;
    private boolean        includeTerm     = false;
    private int            minPacketLen    = 1;
    private int            maxPacketLen    = 1024;
    /**
     * For this timeout and the two below, 0 disables the limit: socket timeout 0 blocks
     * indefinitely, and sweepUDP checks only positive values.
     */
    private long           idleTimeoutMS   = 0L;
    private long           packetTimeoutMS = 0L;
    private long           sessionTimeoutMS= 0L;
    /**
     * A negative value leaves SO_LINGER untouched.
     */
    private int            lingerSec       = -1;
    /**
     * When true, any timeout ends the session. When false, an idle timeout yields an empty packet,
     * and a packet timeout returns the bytes read so far.
     */
    private boolean        terminateOnTimeout = true;

    private final List<Session>        tcpSessions = new ArrayList<Session>();
    /**
     * Keyed by "host:port"; guarded by synchronizing on the map itself, just as tcpSessions is on
     * its list.
     */
    private final Map<String,Session>  udpSessions = new LinkedHashMap<String,Session>();

    /* TCP listener on 'port' */
    public ServerSocketThread(int port)
        throws IOException
    {
        super("TCPListener_" + port);
        this.serverSocket = new ServerSocket(port);
        // Registered before start(), so shutdownAll also reaches a listener that has not started
        // yet.
        ServerSocketThread.register(this);
    }

    /* UDP listener on a bound DatagramSocket */
    public ServerSocketThread(DatagramSocket ds)
    {
        super("UDPListener_" + ((ds != null)? ds.getLocalPort() : 0));
        this.datagramSocket = ds;
        ServerSocketThread.register(this);
    }

    /* listed from creation on, so shutdownAll also stops a thread that has not run yet */
    private static void register(ServerSocketThread sst)
    {
        synchronized (allThreads) {
            allThreads.add(sst);
        }
    }

    // ------------------------------------------------------------------------

    public DatagramSocket getDatagramSocket()
    {
        return this.datagramSocket;
    }

    public int getLocalPort()
    {
        // For a UDP listener this requires the datagram socket to be non-null.
        return (this.serverSocket != null)? this.serverSocket.getLocalPort() : this.datagramSocket.getLocalPort();
    }

    public void setClientPacketHandlerClass(Class<? extends ClientPacketHandler> cls)
    {
        this.handlerClass = cls;
    }

    /* text packets: every packet ends at a line terminator */
    public void setTextPackets(boolean text)
    {
        this.textPackets = text;
    }

    public void setBackspaceChar(Integer bs)
    {
        this.backspaceChar = bs;
    }

    public void setLineTerminatorChar(int term[])
    {
        // Null becomes an empty array, so text packets then end only at the maximum length or the
        // end of the stream.
        this.lineTerminator = (term != null)? term : new int[0];
    }

    /* chars skipped before the first byte of a packet */
    public void setIgnoreChar(int ignore[])
    {
        this.ignoreChar = ignore;
    }

    public void setIncludePacketLineTerminator(boolean incl)
    {
        this.includeTerm = incl;
    }

    public void setMinimumPacketLength(int len)
    {
        // Values below 1 are clamped to 1; the maximum length below is clamped the same way.
        this.minPacketLen = Math.max(1, len);
    }

    public void setMaximumPacketLength(int len)
    {
        this.maxPacketLen = Math.max(1, len);
    }

    /* max wait for the first byte of a packet */
    public void setIdleTimeout(long ms)
    {
        this.idleTimeoutMS = ms;
    }

    /* max wait between the bytes of a packet */
    public void setPacketTimeout(long ms)
    {
        this.packetTimeoutMS = ms;
    }

    /* max length of a session */
    public void setSessionTimeout(long ms)
    {
        this.sessionTimeoutMS = ms;
    }

    public void setLingerTimeoutSec(int sec)
    {
        this.lingerSec = sec;
    }

    public void setTerminateOnTimeout(boolean term)
    {
        this.terminateOnTimeout = term;
    }

    // ------------------------------------------------------------------------

    public void run()
    {
        try {
            if (this.serverSocket != null) {
                this.runTCP();
            } else {
                this.runUDP();
            }
        } finally {
            synchronized (allThreads) {
                allThreads.remove(this);
            }
        }
    }

    /* accept loop: one session thread per connection */
    private void runTCP()
    {
        while (this.running) {
            try {
                // accept blocks until a connection arrives. shutdown closes the server socket,
                // which makes accept throw so the loop can see 'running' is false.
                Socket sock = this.serverSocket.accept();
                // The session is listed before its thread starts, so shutdown can close its socket
                // even then.
                final Session s = new Session(sock.getInetAddress(), sock.getPort());
                s.socket = sock;
                synchronized (this.tcpSessions) {
                    this.tcpSessions.add(s);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() { ServerSocketThread.this.runTCPSession(s); }
                }, this.getName() + "_" + sock.getInetAddress().getHostAddress());
                t.start();
            } catch (IOException ioe) {
                // Errors after shutdown are expected and are not logged.
                if (this.running) {
                    Print.logException("TCP accept error", ioe);
                }
            }
        }
    }

    private void runTCPSession(Session s)
    {
        Throwable err = null;
        try {
            if (this.lingerSec >= 0) {
                s.socket.setSoLinger(true, this.lingerSec);
            }
            s.in  = new BufferedInputStream(s.socket.getInputStream());
            s.out = s.socket.getOutputStream();
            // Creates the handler. If no handler class is set, this throws, the catch logs it, and
            // the session closes.
            s.start(true);
            // The initial packet is sent before anything is read; write skips null or empty data.
            s.write(s.handler.getInitialPacket());
            while (this.running) {
                byte pkt[] = this.readPacket(s, s.in);
                // null means end of stream, a session timeout, or another timeout when
                // terminateOnTimeout is set.
                if (pkt == null) {
                    break; // closed or timed out
                } else
                if (pkt.length == 0) {
                    continue; // idle timeout, session kept
                }
                s.write(s.handler.getHandlePacket(pkt));
                if (s.handler.getTerminateSession()) {
                    break;
                }
            }
            // Reached only when the loop exits normally; after an exception no final packet is
            // sent.
            s.write(s.handler.getFinalPacket(false));
        } catch (Throwable th) {
            if (this.running) {
                err = th;
                Print.logException("TCP session error", th);
            }
        } finally {
            try { s.socket.close(); } catch (IOException ioe) { /* ignore */ }
            // Removing the session lets sessionCount reach zero for shutdownAll.
            synchronized (this.tcpSessions) {
                this.tcpSessions.remove(s);
            }
            // The handler is null if start failed before creating it, and then no termination
            // callback runs.
            if (s.handler != null) {
                s.handler.sessionTerminated(err, s.readCount, s.writeCount);
            }
        }
    }

    /* receive loop: datagrams grouped into sessions by remote address */
    private void runUDP()
    {
        // At least 1500 bytes, so a typical datagram fits. DatagramSocket discards whatever does
        // not fit.
        byte buf[] = new byte[Math.max(this.maxPacketLen, 1500)];
        try {
            this.datagramSocket.setSoTimeout((int)UDP_SWEEP_MS);
        } catch (SocketException se) {
            Print.logException("UDP socket error", se);
        }
        while (this.running) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                this.datagramSocket.receive(dp);
            } catch (SocketTimeoutException ste) {
                // Sessions are swept both on each receive timeout and after each datagram.
                this.sweepUDP(false);
                continue;
            } catch (IOException ioe) {
                if (this.running) {
                    Print.logException("UDP receive error", ioe);
                }
                // After shutdown closes the socket, receive throws and the loop ends on the
                // cleared 'running' flag.
                continue;
            }
            this.sweepUDP(false);
            // The same host with a different port forms a separate session.
            String key = dp.getAddress().getHostAddress() + ":" + dp.getPort();
            Session s;
            synchronized (this.udpSessions) {
                s = this.udpSessions.get(key);
            }
            try {
                if (s == null) {
                    s = new Session(dp.getAddress(), dp.getPort());
                    s.start(false);
                    synchronized (this.udpSessions) {
                        this.udpSessions.put(key, s);
                    }
                }
                s.lastReadMS = System.currentTimeMillis();
                // Each datagram is parsed as its own stream. readPacket returns null at its end,
                // but bytes left pending from earlier datagrams are read first. s.socket is null
                // for UDP, so readByte sets no timeouts; UDP timeouts come only from sweepUDP.
                InputStream in = new ByteArrayInputStream(dp.getData(), dp.getOffset(), dp.getLength());
                byte pkt[];
                while ((pkt = this.readPacket(s, in)) != null) {
                    s.write(s.handler.getHandlePacket(pkt));
                    if (s.handler.getTerminateSession()) {
                        // The session is removed here, so the next datagram from the same address
                        // starts a new session with a new handler.
                        this.endUDPSession(key, s, null);
                        break;
                    }
                }
            } catch (Throwable th) {
                Print.logException("UDP session error", th);
                if (s != null) {
                    this.endUDPSession(key, s, th);
                }
            }
        }
        // When the loop ends, every remaining UDP session receives its final packet and
        // termination callback.
        this.sweepUDP(true);
    }

    /* ends UDP sessions that have been idle or open too long (all if 'all') */
    private void sweepUDP(boolean all)
    {
        long now = System.currentTimeMillis();
        List<String> keys;
        synchronized (this.udpSessions) {
            keys = new ArrayList<String>(this.udpSessions.keySet());
        }
        for (String k : keys) {
            Session s;
            synchronized (this.udpSessions) {
                s = this.udpSessions.get(k);
            }
            // A limit of 0 disables each check. For example, with a 30000 ms idle timeout and a
            // last read 31 s ago, the session is idle.
            boolean idle = (this.idleTimeoutMS > 0L) && ((now - s.lastReadMS) > this.idleTimeoutMS);
            boolean old  = (this.sessionTimeoutMS > 0L) && ((now - s.startMS) > this.sessionTimeoutMS);
            // With terminateOnTimeout false, sessions end only through their handler, an error or
            // shutdown.
            if (all || ((idle || old) && this.terminateOnTimeout)) {
                this.endUDPSession(k, s, null);
            }
        }
    }

    private void endUDPSession(String key, Session s, Throwable err)
    {
        synchronized (this.udpSessions) {
            // The removal acts as a guard, so each session is terminated at most once.
            if (this.udpSessions.remove(key) == null) {
                return;
            }
        }
        try {
            // The final packet is flagged true when the session ends on an error. Write failures
            // are ignored so that sessionTerminated still runs.
            s.write(s.handler.getFinalPacket(err != null));
        } catch (Throwable th) {
            // ignore
        }
        s.handler.sessionTerminated(err, s.readCount, s.writeCount);
    }

    // ------------------------------------------------------------------------

    private boolean isTerminator(int b)
    {
        for (int t : this.lineTerminator) {
            if (t == b) { return true; }
        }
        return false;
    }

    private boolean isIgnored(int b)
    {
        if (this.ignoreChar != null) {
            for (int t : this.ignoreChar) {
                if (t == b) { return true; }
            }
        }
        return false;
    }

    /* reads one byte (-1 = end), 'first' selects the idle timeout, else the packet timeout */
    private int readByte(Session s, InputStream in, boolean first)
        throws IOException
    {
        if (s.pending.length > s.pendingOfs) {
            // Pending bytes come first, without a timeout, and are not counted again: readCount
            // already counted them when they were first read.
            return s.pending[s.pendingOfs++] & 0xFF;
        }
        if (s.socket != null) {
            // The first byte uses the idle timeout and later bytes the packet timeout; the session
            // limit caps both. For example, with a 5000 ms packet timeout and 58 s of a 60 s
            // session used, left=2000 and tmo=2000.
            long tmo = first? this.idleTimeoutMS : this.packetTimeoutMS;
            if (this.sessionTimeoutMS > 0L) {
                long left = s.startMS + this.sessionTimeoutMS - System.currentTimeMillis();
                // Past the session limit this throws with the message that readPacket checks for,
                // so the session always ends.
                if (left <= 0L) { throw new SocketTimeoutException("session timeout"); }
                tmo = (tmo > 0L)? Math.min(tmo, left) : left;
            }
            s.socket.setSoTimeout((int)Math.max(0L, tmo));
        }
        int b = in.read();
        if (b >= 0) { s.readCount++; }
        return b;
    }

    /* reads the next packet, null at end of stream or on timeout (when terminating on timeout) */
    private byte[] readPacket(Session s, InputStream in)
        throws IOException
    {
        // No packet can exceed maxPacketLen bytes.
        byte buf[] = new byte[this.maxPacketLen];
        int n = 0;
        try {

            /* first byte, skipping ignored chars */
            int b;
            do {
                b = this.readByte(s, in, true);
            } while ((b >= 0) && this.isIgnored(b));
            if (b < 0) {
                return null;
            }
            buf[n++] = (byte)b;

            /* text packets: read to the line terminator */
            if (this.textPackets) {
                // Text packets bypass both the minimum length and the handler's length.
                return this.readToTerminator(s, in, buf, n);
            }

            /* minimum length */
            while (n < Math.min(this.minPacketLen, this.maxPacketLen)) {
                if ((b = this.readByte(s, in, false)) < 0) { break; }
                buf[n++] = (byte)b;
            }

            /* length from the handler */
            for (;;) {
                int len = s.handler.getActualPacketLength(buf, n);
                // A length of 0 or less means the handler cannot tell, so the packet ends at a
                // line terminator instead.
                if (len <= 0) {
                    return this.readToTerminator(s, in, buf, n);
                }
                // For example, 0x01000010 gives a target of 16 with the incremental flag set.
                int target = Math.min(len & 0x00FFFFFF, this.maxPacketLen);
                while (n < target) {
                    if ((b = this.readByte(s, in, false)) < 0) { break; }
                    buf[n++] = (byte)b;
                }
                if ((len & LENGTH_INCREMENTAL) != 0) {
                    // An incremental read stops when the stream ended short or the buffer is full;
                    // otherwise the handler is asked again with the longer prefix.
                    if ((n < target) || (n >= this.maxPacketLen)) { return this.copy(s, buf, n, n); }
                    continue;
                }
                // If the handler's length is shorter than what was already read (minimum 8, length
                // 5), the 3 extra bytes go to pending. At least one byte is returned, since one
                // has been read.
                return this.copy(s, buf, n, Math.max(1, target));
            }

        } catch (SocketTimeoutException ste) {
            // A session timeout always ends the session; other timeouts end it only when
            // terminateOnTimeout is set.
            if (this.terminateOnTimeout || "session timeout".equals(ste.getMessage())) {
                Print.logInfo("Session timeout: " + s.address.getHostAddress());
                return null;
            } else
            if (n == 0) {
                // An idle timeout with nothing read yields an empty packet, which runTCPSession
                // skips while keeping the session.
                return new byte[0];
            }
            return this.copy(s, buf, n, n);
        }
    }

    /* reads to a line terminator (or the maximum length) */
    private byte[] readToTerminator(Session s, InputStream in, byte buf[], int n)
        throws IOException
    {
        // Bytes already read, for the minimum length or the handler, may already contain a
        // terminator. The packet ends there, and the rest of those bytes go to pending.
        for (int i = 0; i < n; i++) {
            if (this.isTerminator(buf[i] & 0xFF)) {
                // Used only to move the bytes after the terminator into pending; its return value
                // is discarded, and strip builds the packet.
                this.copy(s, buf, n, i + 1);
                return this.strip(buf, i + 1);
            }
        }
        while (n < this.maxPacketLen) {
            int b = this.readByte(s, in, false);
            if (b < 0) {
                break;
            } else
            if ((this.backspaceChar != null) && (b == this.backspaceChar.intValue())) {
                // A backspace drops the previous byte and is not stored itself, so "ab<BS>c\n"
                // gives "ac".
                n = Math.max(0, n - 1);
            } else {
                buf[n++] = (byte)b;
                if (this.isTerminator(b)) {
                    return this.strip(buf, n);
                }
            }
        }
        // No terminator was found before the maximum length or the end of stream, so all bytes are
        // returned unstripped.
        return this.copy(s, buf, n, n);
    }

    /* removes the trailing terminator unless it is to be included */
    private byte[] strip(byte buf[], int n)
    {
        // For example, "OK\n" has n=3 and becomes "OK" unless the terminator is included.
        int len = (this.includeTerm || (n == 0))? n : (n - 1);
        byte p[] = new byte[len];
        System.arraycopy(buf, 0, p, 0, len);
        return p;
    }

    /* returns the first 'len' bytes, keeps the rest of the 'n' read bytes for the next packet */
    private byte[] copy(Session s, byte buf[], int n, int len)
    {
        len = Math.min(len, n);
        byte p[] = new byte[len];
        System.arraycopy(buf, 0, p, 0, len);
        if (n > len) {
            // Leftover bytes are placed ahead of any pending bytes not yet read, so the bytes keep
            // their arrival order.
            byte rest[] = new byte[(n - len) + (s.pending.length - s.pendingOfs)];
            System.arraycopy(buf, len, rest, 0, n - len);
            System.arraycopy(s.pending, s.pendingOfs, rest, n - len, s.pending.length - s.pendingOfs);
            s.pending    = rest;
            s.pendingOfs = 0;
        }
        return p;
    }

    // ------------------------------------------------------------------------

    /* writes to the live TCP session whose handler has the given session ID */
    public boolean tcpWriteToSessionID(String sessionID, byte data[])
    {
        if ((sessionID == null) || (data == null)) {
            return false;
        }
        List<Session> list;
        synchronized (this.tcpSessions) {
            // Works on a snapshot so the write happens outside the list lock. Session.write
            // synchronizes on the session, so this write does not interleave with the session
            // thread's writes.
            list = new ArrayList<Session>(this.tcpSessions);
        }
        for (Session s : list) {
            // Only TCP sessions are searched, and the first match wins; sessions whose handler
            // does not exist yet are skipped.
            if ((s.handler != null) && sessionID.equals(s.handler.getSessionID())) {
                try {
                    s.write(data);
                    return true;
                } catch (IOException ioe) {
                    Print.logException("Write to session " + sessionID + " failed", ioe);
                    return false;
                }
            }
        }
        return false;
    }

    /* appends the active sessions to 'sb', or logs them when 'sb' is null */
    public void logActiveSessions(String title, StringBuffer sb)
    {
        List<Session> list = new ArrayList<Session>();
        synchronized (this.tcpSessions) {
            list.addAll(this.tcpSessions);
        }
        synchronized (this.udpSessions) {
            list.addAll(this.udpSessions.values());
        }
        StringBuffer out = (sb != null)? sb : new StringBuffer();
        out.append(title).append(" [").append(this.getName()).append("] ").append(list.size()).append("\n");
        for (Session s : list) {
            String id = (s.handler != null)? s.handler.getSessionID() : null;
            out.append("  ").append(s.address.getHostAddress()).append(":").append(s.port);
            out.append(" id=").append(StringTools.trim(id)).append(" read=").append(s.readCount);
            out.append(" written=").append(s.writeCount).append("\n");
        }
        if (sb == null) {
            Print.logInfo(out.toString().trim());
        }
    }

    private int sessionCount()
    {
        synchronized (this.tcpSessions) {
            // Returns the TCP count if there are any TCP sessions, else the UDP count; shutdownAll
            // only tests it against zero.
            if (!this.tcpSessions.isEmpty()) { return this.tcpSessions.size(); }
        }
        synchronized (this.udpSessions) {
            return this.udpSessions.size();
        }
    }

    /* stops this listener and closes its sessions */
    private void shutdown()
    {
        this.running = false;
        try {
            if (this.serverSocket != null) {
                // Closing the socket unblocks accept or receive in the listener loop.
                this.serverSocket.close();
            } else
            if (this.datagramSocket != null) {
                this.datagramSocket.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
        synchronized (this.tcpSessions) {
            for (Session s : this.tcpSessions) {
                // Closing each session socket makes its blocked read throw. With 'running' already
                // false, the error is not logged and sessionTerminated receives null.
                try { s.socket.close(); } catch (IOException ioe) { /* ignore */ }
            }
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** One client session (TCP connection or UDP remote address)
    **/
    private class Session
    {
        private InetAddress         address    = null;
        private int                 port       = 0;
        private Socket              socket     = null;
        private InputStream         in         = null;
        private OutputStream        out        = null;
        private ClientPacketHandler handler    = null;
        /**
         * The session timeout is measured from this moment.
         */
        private long                startMS    = System.currentTimeMillis();
        private long                lastReadMS = this.startMS;
        private long                readCount  = 0L;
        private long                writeCount = 0L;
        /**
         * Bytes read past the end of an earlier packet; the next reads start at pendingOfs.
         */
        private byte                pending[]  = new byte[0];
        private int                 pendingOfs = 0;

        private Session(InetAddress addr, int port)
        {
            this.address = addr;
            this.port    = port;
        }

        /* creates the handler and starts the session */
        private void start(boolean isTCP)
            throws Exception
        {
            ServerSocketThread sst = ServerSocketThread.this;
            if (sst.handlerClass == null) {
                throw new IllegalStateException("No ClientPacketHandler class set");
            }
            // A fresh handler for each session, created through its no-argument constructor;
            // reflection errors propagate to the caller.
            this.handler = sst.handlerClass.getDeclaredConstructor().newInstance();
            this.handler.setSessionInfo(this.port, sst.getLocalPort());
            this.handler.sessionStarted(this.address, isTCP, sst.textPackets);
        }

        /* writes a response (TCP: to the session, UDP: to the sender) */
        private void write(byte data[])
            throws IOException
        {
            if ((data == null) || (data.length == 0)) {
                return;
            }
            // TCP replies go to the connection. UDP replies are sent from the listener's datagram
            // socket back to the sender's address and port.
            if (this.out != null) {
                synchronized (this) {
                    this.out.write(data);
                    this.out.flush();
                }
            } else {
                ServerSocketThread.this.datagramSocket.send(new DatagramPacket(data, data.length, this.address, this.port));
            }
            // Counts bytes, not packets.
            this.writeCount += data.length;
        }
    }

}
