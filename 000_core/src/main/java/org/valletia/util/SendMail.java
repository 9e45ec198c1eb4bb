/*
 * Builds and sends a MIME message over SMTP with Jakarta Mail. send takes the SMTP settings it is
 * given, or reads them from the runtime configuration, and then runs _send either inline or on a
 * new thread, depending on the static thread model. _send copies the settings into session
 * properties and assembles a multipart message: a text part plus an optional attachment part. It
 * sends with credentials only when a user name is set. Failures are logged and reported as false
 * rather than thrown.
 */
package org.valletia.util;

import java.util.Date;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/**
*** Sends e-mail through the configured SMTP server (runtime properties "smtp.*")
**/

public class SendMail
{

    // ------------------------------------------------------------------------

    public static final String THREAD_CURRENT   = "current";    // send in the calling thread
    public static final String THREAD_NEW       = "thread";     // send in a new thread

    /**
     * This is static and shared by every caller, so SetThreadModel changes the model for all later
     * sends.
     */
    private static String ThreadModel           = THREAD_CURRENT;

    /**
    *** Sets the thread model: "current" sends in the calling thread (send returns the result),
    *** anything else sends in a new thread (send returns true once started)
    **/
    public static void SetThreadModel(String model)
    {
        // A null or blank model restores "current". send compares case-insensitively, so "CURRENT"
        // also sends inline.
        SendMail.ThreadModel = StringTools.blankDefault(model, THREAD_CURRENT);
    }

    // ------------------------------------------------------------------------

    /**
    *** An e-mail attachment
    **/
    public static class Attachment
    {
        private byte   data[]   = null;
        private String name     = null;
        private String mimeType = null;
        public Attachment(byte data[], String name, String mimeType) {
            // Null data becomes an empty array, so the attachment part always has a data source.
            this.data     = (data != null)? data : new byte[0];
            this.name     = name;
            this.mimeType = mimeType;
        }
    }

    /**
    *** SMTP server settings, by default read from the runtime properties
    **/
    public static class SmtpProperties
    {
        /**
         * Each field is read from RTConfig when the object is constructed, so a new instance
         * reflects the configuration at that moment. For example, a missing smtp.port gives 25.
         */
        private String  host     = RTConfig.getString("smtp.host", "localhost");
        private int     port     = StringTools.parseInt(RTConfig.getString("smtp.port", null), 25);
        private boolean ssl      = StringTools.parseBoolean(RTConfig.getString("smtp.enableSSL", null), false);
        private String  user     = RTConfig.getString("smtp.user", "");
        private String  password = RTConfig.getString("smtp.password", "");
        public SmtpProperties() {
            super();
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if 'addrs' holds one or more valid, comma separated, e-mail addresses
    **/
    public static boolean validateAddresses(String addrs)
    {
        // Blank input is rejected before any parsing.
        if (StringTools.isBlank(addrs)) {
            return false;
        }
        try {
            // Strict parsing of the comma-separated list; any syntax error throws and yields
            // false.
            InternetAddress ia[] = InternetAddress.parse(addrs, true);
            for (int i = 0; i < ia.length; i++) {
                ia[i].validate();
                // Also requires a non-empty part before the '@': "a@b" has '@' at index 1 and
                // passes, "@b" has it at 0 and fails, and "ab" has none (-1) and fails.
                if (ia[i].getAddress().indexOf('@') <= 0) { return false; }
            }
            // Input that parses to no address at all gives false.
            return (ia.length > 0);
        } catch (Throwable th) { // AddressException
            return false;
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Sends an e-mail with an optional attachment
    *** @param smtp  The SMTP settings, null for the configured ones
    *** @return True if sent (or, with a new-thread model, started)
    **/
    public static boolean send(final String from, final String to, final String subject, final String body,
        final Attachment attach, SmtpProperties smtp)
    {
        // The default settings are read on the calling thread, before any new thread starts.
        final SmtpProperties sp = (smtp != null)? smtp : new SmtpProperties();
        if (!THREAD_CURRENT.equalsIgnoreCase(SendMail.ThreadModel)) {
            // The new thread's result is discarded: the caller gets true even if the send later
            // fails, and that failure is only logged.
            new Thread() { public void run() { SendMail._send(from, to, subject, body, attach, sp); } }.start();
            return true;
        }
        return SendMail._send(from, to, subject, body, attach, sp);
    }

    private static boolean _send(String from, String to, String subject, String body,
        Attachment attach, SmtpProperties sp)
    {
        Properties props = new Properties();
        props.put("mail.smtp.host", sp.host);
        props.put("mail.smtp.port", String.valueOf(sp.port));
        // Authentication is enabled exactly when a user is set, which matches the choice of
        // Transport.send call below.
        props.put("mail.smtp.auth", String.valueOf(!StringTools.isBlank(sp.user)));
        props.put("mail.smtp.ssl.enable", String.valueOf(sp.ssl));
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            msg.setFrom(new InternetAddress(from));
            // The To list is parsed strictly; an invalid address throws, and send then returns
            // false.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, true));
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            // The message is always multipart, even when there is no attachment.
            MimeMultipart multi = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body);
            multi.addBodyPart(text);
            if (attach != null) {
                MimeBodyPart file = new MimeBodyPart();
                file.setDataHandler(new DataHandler(new ByteArrayDataSource(attach.data, attach.mimeType)));
                file.setFileName(attach.name);
                multi.addBodyPart(file);
            }
            msg.setContent(multi);
            // Without a user, the message is sent using only the session properties; otherwise the
            // user and password are passed to the transport.
            if (StringTools.isBlank(sp.user)) {
                Transport.send(msg);
            } else {
                Transport.send(msg, sp.user, sp.password);
            }
            Print.logInfo("EMail sent to " + to + " via " + sp.host + ":" + sp.port);
            return true;
        } catch (Throwable th) { // MessagingException
            Print.logException("Unable to send EMail via " + sp.host + ":" + sp.port, th);
            return false;
        }
    }

}
