/*
 * Sends one message with a plain-text attachment through SendMail to a minimal SMTP server on a
 * loopback socket, and checks the commands and content that server received. It then checks
 * SendMail's address-list validation. smtpServer answers a single connection on its own thread and
 * records every client line in a shared StringBuffer, which the test reads after joining that
 * thread.
 */
package org.valletia.opt.config.views;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.valletia.util.HTMLTools;
import org.valletia.util.RTConfig;
import org.valletia.util.SendMail;

/** E-mail of the UpdateTables/CheckInstall output, as the pages send it, to an SMTP socket on this machine */
public class EMailTest
{

    /* a one-message SMTP server; returns what the client sent */
    private static Thread smtpServer(final ServerSocket ss, final StringBuffer got)
    {
        Thread t = new Thread() { public void run() {
            try (Socket s = ss.accept()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                Writer w = new OutputStreamWriter(s.getOutputStream());
                // The 220 greeting is sent first, since the client waits for it before sending any
                // command.
                w.write("220 test\r\n"); w.flush();
                boolean data = false;
                for (String l = r.readLine(); l != null; l = r.readLine()) {
                    got.append(l).append("\n");
                    // Inside DATA every line is only recorded until the lone '.', which ends the
                    // message and gets 250. DATA itself gets 354, QUIT gets 221 and ends the loop,
                    // and any other command gets 250.
                    if (data) { if (l.equals(".")) { data = false; w.write("250 ok\r\n"); } }
                    else if (l.startsWith("DATA")) { data = true; w.write("354 go\r\n"); }
                    else if (l.startsWith("QUIT")) { w.write("221 bye\r\n"); w.flush(); break; }
                    else { w.write("250 ok\r\n"); }
                    // Each reply is flushed at once, because the client waits for it before its
                    // next line.
                    w.flush();
                }
            } catch (Exception e) {
                // An error is recorded instead of thrown, so it shows in the test's failure
                // message.
                got.append("ERROR ").append(e);
            }
        }};
        t.start();
        return t;
    }

    @Test
    public void testSendsLogAsAttachment() throws Exception
    {
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        StringBuffer got = new StringBuffer();
        Thread server = smtpServer(ss, got);
        RTConfig.setString("smtp.host", "127.0.0.1");
        RTConfig.setString("smtp.port", String.valueOf(ss.getLocalPort()));
        SendMail.SetThreadModel("current");
        SendMail.Attachment attach = new SendMail.Attachment("CheckInstall log output".getBytes(), "checkInstall.out", HTMLTools.MIME_PLAIN());
        assertTrue(SendMail.send("gts@localhost", "support@localhost", "[demo] Demo - checkInstall.out", "Attached:\ncheckInstall.out", attach, null));
        // Waits up to 5 s for the session to end, so 'got' is complete before the checks.
        server.join(5000L);
        ss.close();
        String mail = got.toString();
        assertTrue(mail, mail.contains("RCPT TO:<support@localhost>"));
        assertTrue(mail, mail.contains("Subject: [demo] Demo - checkInstall.out"));
        // The attachment appears as a MIME part named by its filename, and its plain text arrives
        // as a line of its own.
        assertTrue(mail, mail.contains("filename=checkInstall.out"));
        assertTrue(mail, mail.contains("\nCheckInstall log output\n"));
    }

    @Test
    public void testToAddressRules()
    {
        // A comma-separated list of valid addresses passes, but empty input, a name without '@'
        // and an address containing a space are refused.
        assertTrue(SendMail.validateAddresses("support@localhost, ops@example.org"));
        assertFalse(SendMail.validateAddresses(""));
        assertFalse(SendMail.validateAddresses("support"));
        assertFalse(SendMail.validateAddresses("a b@c"));
    }

}
