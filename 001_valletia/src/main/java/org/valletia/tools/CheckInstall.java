/*
 * Runs a fixed sequence of installation checks and prints one line per check through check(),
 * which also counts failures in a static counter. The configuration is loaded from the command
 * line first. Then the checks cover the Java runtime (feature version 17 or higher), the GTS_HOME
 * directory, config.conf, config/config.xml, the database server and tables, and the SMTP
 * settings, in that order. The process exits with 0 when the counter stayed at zero and with 1
 * otherwise.
 */
package org.valletia.tools;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.valletia.db.DBConfig;
import org.valletia.dbtools.DBAdmin;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;
import org.valletia.util.XMLTools;
import org.w3c.dom.Document;

/**
*** Reports on the installation: Java version, GTS_HOME, config files, database, SMTP settings.
*** Run by "bin/checkInstall.sh -full"; exits 0 if every check passed, else 1.
**/

public class CheckInstall
{

    // ------------------------------------------------------------------------

    private static int errorCount = 0;

    /* print one check and its result */
    private static boolean check(String title, boolean ok, String result)
    {
        // The title is left-aligned in 26 columns and OK or ERROR is padded to the same width, so
        // the report lines up and a caller can match "title +: OK".
        Print.sysPrintln("%-26s: %s  %s", title, (ok? "OK   " : "ERROR"), result);
        // Only failures are counted; the return value lets a caller make a later check depend on
        // this one.
        if (!ok) { CheckInstall.errorCount++; }
        return ok;
    }

    // ------------------------------------------------------------------------

    public static void main(String argv[])
    {
        // Loads the configuration from argv before any of the lookups below read it.
        DBConfig.cmdLineInit(argv, true);
        Print.sysPrintln("CheckInstall:");
        Print.sysPrintln("");

        /* Java */
        CheckInstall.check("Java version", (Runtime.version().feature() >= 17),
            System.getProperty("java.version") + " [" + System.getProperty("java.home") + "]");

        /* GTS_HOME and config files */
        File gtsHome = DBConfig.get_GTS_HOME();
        CheckInstall.check("GTS_HOME", ((gtsHome != null) && gtsHome.isDirectory()), String.valueOf(gtsHome));
        // If GTS_HOME is null, java.io.File treats the null parent as absent, so these files are
        // then looked up relative to the working directory.
        File confFile = new File(gtsHome, "config.conf");
        CheckInstall.check("config.conf", confFile.isFile(), confFile + (confFile.isFile()? "" : " (not found)"));
        File xmlFile = new File(gtsHome, "config" + File.separator + "config.xml");
        Document xmlDoc = xmlFile.isFile()? XMLTools.getDocument(xmlFile) : null;
        // A file that exists but does not parse gives a null document and fails just as a missing
        // file does; the root tag is compared ignoring case.
        boolean xmlOK = (xmlDoc != null) && xmlDoc.getDocumentElement().getTagName().equalsIgnoreCase("GTSConfig");
        CheckInstall.check("config/config.xml", xmlOK, xmlFile + (xmlOK? "" : " (missing, unreadable, or not a 'GTSConfig' file)"));

        /* database */
        String dbHost = DBProvider.getDBHost();
        int    dbPort = DBProvider.getDBPort();
        String dbAddr = DBProvider.getProvider().getJDBCName() + " at " + dbHost + ":" + dbPort;
        boolean dbUp = false;
        // This is only a TCP connect with a 3000 ms timeout. It shows that something listens on
        // host:port, not that the credentials or database name work; any failure leaves dbUp
        // false.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(dbHost, dbPort), 3000);
            dbUp = true;
        } catch (Throwable th) { // IOException
            // unreachable
        }
        // Tables are checked only when the server answered, so an unreachable database counts as
        // one failure, not two.
        if (CheckInstall.check("Database server", dbUp, dbAddr + (dbUp? "" : " is unreachable"))) {
            boolean tablesOK = DBAdmin.verifyTablesExist();
            CheckInstall.check("Database tables", tablesOK, tablesOK? "all tables exist" : "missing tables or no access (run UpdateTables)");
        }

        /* SMTP */
        String smtpHost = RTConfig.getString("smtp.host", "");
        // A missing or non-numeric smtp.port parses to 0, which fails the host:port check below.
        int    smtpPort = StringTools.parseInt(RTConfig.getString("smtp.port", null), 0);
        String smtpFrom = RTConfig.getString("smtp.user.emailAddress", "");
        CheckInstall.check("SMTP host:port", (!StringTools.isBlank(smtpHost) && (smtpPort > 0)), "smtp.host=" + smtpHost + ", smtp.port=" + smtpPort);
        CheckInstall.check("SMTP 'From' address", !StringTools.isBlank(smtpFrom), "smtp.user.emailAddress=" + smtpFrom);

        /* summary */
        Print.sysPrintln("");
        Print.sysPrintln((CheckInstall.errorCount == 0)? "All checks passed." : (CheckInstall.errorCount + " check(s) failed."));
        // The nonzero status lets a calling script or test detect any failed check.
        System.exit((CheckInstall.errorCount == 0)? 0 : 1);
    }

}
