package org.valletia.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

public class ServerSocketThreadTest
{

    /* first byte 'T': read to the terminator, else the first byte is the length; echoes the packet */
    public static class EchoHandler
        extends AbstractClientPacketHandler
    {
        private String id = null;
        public int getActualPacketLength(byte p[], int n)
        {
            return (p[0] == 'T')? -1 : ((n < 2)? 0x01000002 : (p[1] & 0xFF));
        }
        public byte[] getHandlePacket(byte p[])
        {
            this.id = "dev1";
            return (new String(p, 1, p.length - 1) + ":" + this.getRemotePort() + "\n").getBytes();
        }
        public String getSessionID()
        {
            return this.id;
        }
    }

    private static ServerSocketThread init(ServerSocketThread sst)
    {
        sst.setClientPacketHandlerClass(EchoHandler.class);
        sst.setLineTerminatorChar(new int[] { '\n', '#' });
        sst.setIgnoreChar(new int[] { '\r' });
        sst.setMinimumPacketLength(1);
        sst.setMaximumPacketLength(100);
        sst.setIdleTimeout(3000L);
        sst.setPacketTimeout(3000L);
        sst.setSessionTimeout(10000L);
        sst.start();
        return sst;
    }

    @Test
    public void tcpFramesByLengthAndTerminatorAndWritesToSession() throws Exception
    {
        ServerSocketThread sst = init(new ServerSocketThread(0));
        try (Socket s = new Socket("127.0.0.1", sst.getLocalPort())) {
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            int rp = s.getLocalPort();
            out.write(new byte[] { 'L', 4, 'a', 'b', '\r', '\r', 'T', 'x', 'y', '#', 'L', 3, 'c' });
            out.flush();
            assertEquals("\u0004ab:" + rp, r.readLine());
            assertEquals("xy:" + rp, r.readLine());
            assertEquals("\u0003c:" + rp, r.readLine());
            assertTrue(sst.tcpWriteToSessionID("dev1", "cmd\n".getBytes()));
            assertFalse(sst.tcpWriteToSessionID("dev2", "cmd\n".getBytes()));
            assertEquals("cmd", r.readLine());
        }
        assertTrue(ServerSocketThread.shutdownAll(3000L));
    }

    @Test
    public void udpAnswersTheSender() throws Exception
    {
        ServerSocketThread sst = init(new ServerSocketThread(ServerSocketThread.createDatagramSocket(0)));
        try (DatagramSocket c = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            c.setSoTimeout(3000);
            byte b[] = new byte[] { 'L', 4, 'u', 'p' };
            c.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), sst.getLocalPort()));
            DatagramPacket dp = new DatagramPacket(new byte[100], 100);
            c.receive(dp);
            assertEquals("\u0004up:" + c.getLocalPort() + "\n", new String(dp.getData(), 0, dp.getLength()));
        }
        assertTrue(ServerSocketThread.shutdownAll(3000L));
    }

}
