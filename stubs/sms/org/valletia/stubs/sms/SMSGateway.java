package org.valletia.stubs.sms;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
*** STAND-IN SMS gateway (no SMS gateway exists on this machine): it sends nothing, it appends
*** each message as "<time> to=<recipient> <text>" to GTS_HOME/logs/sms.log and reports success.
*** Loaded by DCServerFactory.SendSMSCommand (config key DCServerFactory.smsGatewayClass).
**/
public class SMSGateway
{

    public static boolean sendSMS(String to, String text)
    {
        String home = System.getProperty("GTS_HOME", (System.getenv("GTS_HOME") != null)? System.getenv("GTS_HOME") : ".");
        File log = new File(home, "logs/sms.log");
        log.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(log, true)) {
            w.write(System.currentTimeMillis() / 1000L + " to=" + to + " " + text + "\n");
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

}
