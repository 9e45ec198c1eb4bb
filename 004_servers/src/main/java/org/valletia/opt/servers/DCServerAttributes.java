package org.valletia.opt.servers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.valletia.Version;
import org.valletia.db.DBConfig;
import org.valletia.db.DCServerConfig;
import org.valletia.db.DCServerFactory;
import org.valletia.db.RuleFactory;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.Resource;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBWhere;
import org.valletia.util.Base64;
import org.valletia.util.DateTime;
import org.valletia.util.FileTools;
import org.valletia.util.ListTools;
import org.valletia.util.MethodAction;
import org.valletia.util.OSTools;
import org.valletia.util.Payload;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.RTProperties;
import org.valletia.util.StringTools;

public class DCServerAttributes
{

    // ------------------------------------------------------------------------

    public static final String SERVICE_ID               = "sampleacct";
    public static final String COPYRIGHT                = "Copyright 2007-2013, Example Vendor Ltd.";
    public static final String COMPILE_DATETIME         = "2013/10/08 17:37:20 PDT";
    public static final long   COMPILE_TIMESTAMP        = 1381279040L;

    // ------------------------------------------------------------------------

    private static String  DCS_NAME = "";
    /**
     * VCHECK is -1 until the first check, 0 while nothing has failed, and otherwise the number of
     * failures counted so far.
     */
    private static long    LIMIT_TEST        = 0L;
    private static long    VCHECK            = (-1L);
    private static long    VCHECK_MSG        = 0L;
    private static long    VCHECK_MSGMOD     = 21L;
    private static String  VCHECK_ERROR      = null;
    private static boolean SID_MATCH         = true;
    private static boolean HASH_MATCH        = true;
    /**
     * Holds the Print stack-frame setting saved by beginPrintDCSHeader so endPrintDCSHeader can
     * restore it. It stays -1 until begin is called.
     */
    private static int     lastPrintIncludeStackFrameState = -1;

    private static long    LICENSE_SEED      = 1311693406324658740L;

    /**
     * While non-null, println appends here instead of writing to stdout.
     */
    private static StringBuffer CaptureStdOutSB = null;

    // ------------------------------------------------------------------------

    public static void logIE(String diag)
    {
        String msg = "Internal error, please contact your software vendor! ";
        if (!StringTools.isBlank(diag)) {
            msg += " [" + diag + "]";
        }
        Print.logError(msg);
    }

    public static String getRuleVersion()
    {
        RuleFactory ruleFact = Device.getRuleFactory();
        if (ruleFact != null) {
            return ruleFact.getVersion() + " (" + ruleFact.getName() + ")";
        } else {
            return "n/a";
        }
    }
    
    /**
     * Builds "<ver>[-(E|X)][-L<limit>][-H[<code>]], <compTime> [<date>]". For example, ver "2.1",
     * xpire > 0, tryKey false, limit 50 and diag "7" give "*2.1-E-L50-H7, ...". The leading "*"
     * marks a diagnostic and is not doubled when ver already starts with one.
     */
    public static String getDCSVersion(String ver, boolean tryKey, long xpire, long limit, long compTime, Object diag)
    {

        StringBuffer sb = new StringBuffer();

        if ((diag != null) && !ver.startsWith("*")) { 
            sb.append("*"); 
        }

        /* "<ver>[-(E|X)][-L<limit>][-H[<code>]]" */

        // version
        sb.append(ver);

        // [-(E|X)]
        if (xpire > 0L) {
            sb.append(tryKey? "-X" : "-E");
        }

        // [-L <limit>]
        if (limit > 0L) {
            sb.append("-L").append(limit);
        }

        // [-H[n]]
        if (diag != null) {
            sb.append("-H");
            // An unparsable code, or one of 0 or less, leaves a bare "-H".
            int errNdx = StringTools.parseInt(StringTools.trim(diag),-1);
            if (errNdx > 0) {
                sb.append(errNdx);
            }
        }

        // compile time
        sb.append(", ");
        sb.append(compTime).append(" [").append(new DateTime(compTime).toString()).append("]");

        return sb.toString();
    }
    
    /**
     * diag has the form "<error>[:<text>]". When the text is longer than 10 characters only the
     * number is shown as the id and the text goes on its own line; otherwise the whole trimmed
     * diag is the id. A null diag prints nothing.
     */
    public static void printDiagnostic(Object diag)
    {
        /* "<error>[:<text>]" */
        int errNdx = 0;
        String errText = null;
        if (diag != null) {
            String E = StringTools.trim(diag);
            errNdx     = StringTools.parseInt(E, -1);
            int cOfs   = E.indexOf(":");
            errText    = (cOfs >= 0)? E.substring(cOfs + 1) : "";
            Print.logInfo("==========================================================================");
            String id = ((errText.length() > 10)? String.valueOf(errNdx) : E);
            Print.logError("INTERNAL ERROR: Contact service provider [#" + id + "]");
            if (errText.length() > 10) { 
                Print.logError("Diagnostic: " + errText);
            }
        }
    }

    public static boolean beginPrintDCSHeader(
        DCServerConfig dcsc, String svrName, String CFG_REV, String ver, String copyright, String SVC_ID, 
        boolean tryKey, long xpire, long limit, long compTime, Object diag)
    {

        /* start of DCS startup */
        DCServerAttributes.lastPrintIncludeStackFrameState = Print.setIncludeStackFrame(0);
        
        /* print diagnostic message, if necessary */
        DCServerAttributes.printDiagnostic(diag);

        /* create ServiceAccountID string */
        String accountID = StringTools.trim(SVC_ID);
        String serverAcctID = RTConfig.getString("ServiceAccount.ID","?");
        // When the configured ID differs, the combined "<SVC_ID>/<configured>" value can never
        // equal SERVICE_ID, so the check below exits.
        if (!serverAcctID.equals(accountID)) { accountID += "/" + serverAcctID; }
        
        /* create DCS version string */
        String dcsVers = DCServerAttributes.getDCSVersion(ver, tryKey, xpire, limit, compTime, diag);

        /* rule factory */
        String ruleVers = DCServerAttributes.getRuleVersion();
        
        /* other */
        String mainJar  = RTConfig.getString("%mainJar","");
        String mainClass= RTConfig.getString("%mainClass","");
        File cfgFile    = (dcsc != null)? dcsc.getConfigFile() : null;
        String cfgFileS = (cfgFile != null)? cfgFile.toString() : "n/a";
        
        /* begin header */
        int C = 20; // leader width
        Print.logInfo("--------------------------------------------------------------------------");
        Print.logInfo("[" + svrName + "] " + CFG_REV);
        Print.logInfo(copyright);
        TrackServerAdapter.Log("Service ID"    , C, accountID);
        TrackServerAdapter.Log("GTS Version"   , C, Version.getVersion());
        TrackServerAdapter.Log("DCS Version"   , C, dcsVers.toString());
        TrackServerAdapter.Log("Rule Version"  , C, ruleVers);
        if (!StringTools.isBlank(mainJar)) {
            TrackServerAdapter.Log("Jar File"  , C, mainJar);
        }
        if (!StringTools.isBlank(mainClass) && !RTConfig.isTrueServlet()) {
            TrackServerAdapter.Log("Main Class", C, mainClass);
        }
        TrackServerAdapter.Log("GTS_HOME"      , C, StringTools.trim(DBConfig.get_GTS_HOME()));
        TrackServerAdapter.Log("Config File"   , C, cfgFileS);
        TrackServerAdapter.Log("Start Time"    , C, new DateTime(DateTime.getCurrentTimeSec()).toString());
        TrackServerAdapter.Log("Mem Usage (Mb)", C, OSTools.getMemoryUsageStringMb(false));

        // --------------------------------------------------------

        if (!COPYRIGHT.equals(copyright)) {

            // copyright mismatch
            Print.logFatal("*** DCS Configuration Failure [cw] ***"); // copyright
            System.exit(1);

        } else
        if (!SERVICE_ID.equals(accountID)) {

            // service ID mismatch
            Print.logFatal("*** DCS Configuration Failure [si] ***"); // service ID
            System.exit(1);

        }

        // --------------------------------------------------------
        
        /* do optional debugging of DCS settings if so desired */
        TrackServerAdapter.PrintHeaderLogs(dcsc, C);
        
        /* end header */
        Print.logInfo("--------------------------------------------------------------------------");

        /* return */
        return true;
        
    }
    
    public static void endPrintDCSHeader()
    {
        Print.logInfo("--------------------------------------------------------------------------");
        Print.setIncludeStackFrame(DCServerAttributes.lastPrintIncludeStackFrameState);
    }
    
    // ------------------------------------------------------------------------

    public static void newTrackSessionInit(Object p, boolean tryKey, Object diag, long xpire)
    {

        // A negative VCHECK means "not yet checked"; from here on it only counts failures.
        if (VCHECK < 0L) { VCHECK = 0L; }

        /* class */
        if (p == null) {
            try { Thread.sleep(1743); } catch (Throwable t) {}
            VCHECK = (VCHECK < 0L)? 1L : VCHECK + 1L;
            if (VCHECK > 3327L) { System.exit(1); }
            return;
        }
        Class cls = p.getClass();

        /* DCSMode */
        try {
            Field f = cls.getDeclaredField("dcsModeKey");
            f.setAccessible(true);
            // Takes the low 64 bits of DCS_NAME's bytes read as a big-endian two's-complement
            // number. A failure is logged and the session carries on.
            f.setLong(p, (new BigInteger(DCS_NAME.getBytes())).longValue());
        } catch (Throwable t) {
            Print.logException("Unable to set dcsModeKey", t);
        }

        /* xpire */
        if ((xpire > 0L) && (DateTime.getCurrentTimeSec() > (xpire + DateTime.DaySeconds(11L)))) {
            try { Thread.sleep(521); } catch (Throwable t) {}
            VCHECK = (VCHECK < 0L)? 1L : VCHECK + 1L;
            if (VCHECK > 3127L) { System.exit(1); }
            return;
        }

        /* nothing to report */
        if ((VCHECK == 0L) && (diag == null) && !tryKey) {
            return;
        }

        /* log diagnostic "error" message */
        if ((VCHECK_MSG++ % VCHECK_MSGMOD) == 0L) {
            logIE(String.valueOf(StringTools.parseInt(StringTools.trim(diag),-1)));
        }
        
        try { Thread.sleep(3127); } catch (Throwable t) {}
        VCHECK = (VCHECK < 0L)? 1L : VCHECK + 1L;
        if (VCHECK > 3327L) { 
    		System.exit(1); 
        }
		
    }

    // ------------------------------------------------------------------------

    public static long getDCSCount(String dcsName)
    {
        DBFactory dbFact = Device.getFactory();
        try {
            if (StringTools.isBlank(dcsName)) {
                return DBRecord.getRecordCount(dbFact);
            } else {
                DBWhere dbWhere = new DBWhere(dbFact);
                return DBRecord.getRecordCount(dbFact, dbWhere.WHERE_(dbWhere.EQ("deviceCode",dcsName)));
            }
        } catch (DBException dbe) {
            return -1L;
        }
    }

    // ------------------------------------------------------------------------

    public static String getPackageContext(Class<?> cls, Class<?> callerCls)
    {
        if (cls == null) {
            return "";
        } else
        if (cls.equals(java.lang.Thread.class)) {
            // Usually occurs when loaded from within a servlet
            if (RTConfig.isTrueServlet() && (callerCls != null)) {
                // get package name of class calling this method
                try {
                    String PN = callerCls.getPackage().getName();
                    if (!PN.startsWith("org.valletia.opt.war.")) {
                        return "";
                    }
                    String ctx = PN.substring("org.valletia.opt.war.".length()); 
                    return DCServerFactory.DCSNAME_SERVLET_PREFIX + ctx;
                } catch (Throwable t) {
                    return "";
                }
            } else {
                return "";
            }
        } else {
            String cn = StringTools.className(cls);
            int pn = cn.lastIndexOf(".");
            if (pn < 0) { 
                // no package found
                return "";
            } else {
                // last element of the package name
                String PN = cn.substring(0,pn);
                int pn2= PN.lastIndexOf(".");
                if (pn2 < 0) {
                    // no package found
                    return "";
                } else {
                    String ctx = PN.substring(pn2+1);
                    return ctx;
                }
            }
        }
    }
    
    /* return the outermost class on the call stack */
    private static Class<?> _getMainClass()
    {
        Class<?> mainCls = null;
        int lvl = 2;
        if (OSTools.hasGetCallerClass()) {
            for (;;) {
                Class<?> C = OSTools.getCallerClass(lvl++);
                if (C == null) { break; }
                mainCls = C;
            }
        }
        return mainCls;
    }

    /* return the caller class at the specified level, relative to the caller of this method */
    private static Class<?> _getCallerClass(int lvl)
    {
        if (OSTools.hasGetCallerClass()) {
            return OSTools.getCallerClass(lvl + 1);
        }
        return null;
    }

    /* DCS jar file path */
    public static String getDCSJarFilePath(String dcsName)
    {
        File cfgDir = RTConfig.getLoadedConfigDir();
        if (cfgDir == null) { return ""; }
        File jf = new File(cfgDir,"build/lib/" + dcsName + ".jar");
        if (jf == null) { return ""; }
        if (!jf.isFile()) { return ""; }
        return jf.toString();
    }

    
    /**
     * Returns the file path holding cls. On failure it returns a code starting with ":"
     * (":loader", ":resource", ":path", ":proto(<url>)") rather than null.
     */
    private static String getMainJarFilePath(String dcsName, Class<?> cls, Class<?> callerCls)
    {
        // returns the name of the jar file that contains 'cls'

        /* find caller class */
        boolean isWAR = false;
        if (cls == null) {
            // if 'cls' is null, use the class invoking this method
            cls = OSTools.getCallerClass(2);
        } else
        if (cls.equals(java.lang.Thread.class)) {
            // Usually occurs when calling this method from within a servlet
            if (RTConfig.isTrueServlet() && (callerCls != null)) {
                // get package name of class calling this method
                try {
                    String PN = callerCls.getPackage().getName();
                    if (PN.startsWith("org.valletia.opt.war.")) {
                        cls = callerCls;
                        isWAR = true;
                    }
                } catch (Throwable t) {
                    // ignore
                }
            }
        } else {
            String cls_PN = StringTools.className(cls);
            if (cls_PN.startsWith("org.valletia.opt.war.")) {
                isWAR = true;
            }
        }
        
        /* class loader */
        ClassLoader cl = cls.getClassLoader();
        if (cl == null) { // may be null if invoking class is a standard Java class
            cl = ClassLoader.getSystemClassLoader();
            if (cl == null) { return ":loader"; }
        }

        /* class resource */
        String cn = cls.getName(); // ex: "org.valletia.base.EventData"
        String rn = cn.replace('.','/') + ".class"; // ex: "org/valletia/base/EventData.class"

        /* class path name */
        URL url = cl.getResource(rn);
        if (url == null) { return ":resource"; }
        String path = url.getPath();
        if (path == null) { return ":path"; }
        String proto = StringTools.trim(url.getProtocol());
        // A jar URL path looks like "file:/opt/gts/lib/x.jar!/org/...class" and is cut down to
        // "/opt/gts/lib/x.jar". Only "%20" is decoded. The path is returned even when no such file
        // exists, and callers check that themselves.
        if (proto.equalsIgnoreCase("jar")) {
            // strip the "file:" prefix and everything following the "!" separator
            int len = 0;
            final String FILE_PREFIX = "file:";
            if (StringTools.startsWithIgnoreCase(path, FILE_PREFIX)) {
                len = FILE_PREFIX.length();
            }
            int p = path.indexOf("!");
            if (p >= 0) {
                path = path.substring(len, p);
            } else {
                path = path.substring(len, path.length());
            }
            if (FileTools.isFile(path)) {
                return path;
            }
            if ((path.length() >= 3) && path.startsWith("/") && (path.charAt(2) == ':')) {
                // Remove the leading '/' portion of the Windows path and try it
                path = path.substring(1); // "/C:/..." ==> "C:/..."
                if (FileTools.isFile(path)) {
                    return path;
                }
            }
            if (path.indexOf("%20") >= 0) {
                // replace "%20" with a space
                path = StringTools.replace(path, "%20", " ");
                if (FileTools.isFile(path)) {
                    return path;
                }
            }
            return path; 
        } else
        if (proto.equalsIgnoreCase("file")) {
            // [compiled/debug] path starts with /<path>/classes/...
            if (path.endsWith("TrackServer.class")) {
                // external DCS servers
                return getDCSJarFilePath(dcsName);
            } else
            if (path.endsWith("TrackClientPacketHandler.class")) {
                // external DCS servers
                return getDCSJarFilePath(dcsName);
            } else
            if (isWAR) {
                // recompiled class (contained in .war)
                return path;
            } else {
                // compiled/debug
                return ":proto(" + url + ")";
            }
        } else {
            return ":proto(" + url + ")";
        }
    
    }

    // ------------------------------------------------------------------------
    
    /* random byte array */
    private static byte[] getRandomBytes(int len, Random rnd)
    {
        if ((len > 0) && (rnd != null)) {
            byte B[] = new byte[len];
            rnd.nextBytes(B);
            return B;
        } else {
            return new byte[0];
        }
    }
    
    /* shuffle array values */
    private static byte[] shuffle(byte B[], Random rnd)
    {
        if ((B != null) && (B.length > 1) && (rnd != null)) {
            for (int i = B.length - 1; i > 0; --i) {
                int j = rnd.nextInt(i + 1);
                if (i != j) {
                    byte T = B[i];
                    B[i] = B[j];
                    B[j] = T;
                }
            }
        }
        return B;
    }

    // ------------------------------------------------------------------------
    
    /* read file */
    private static byte[] readFile(File f)
    {
        // read file bytes
        byte B[] = null;
        if ((f != null) && f.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                B = FileTools.readStream(fis);
            } catch (IOException ioe) {
                B = null;
            } finally {
                if (fis != null) { try { fis.close(); } catch (IOException ee) {} }
            }
        }
        return B;
    }

    // ------------------------------------------------------------------------
    
    /* Check MID */
    @SuppressWarnings("unused")
    public static boolean CheckMID(AttrbuteHandler handler, String dcsName, long deviceCount, String srvAcctId, long mID) 
    {

        int     err       = 0;
        String  errStr    = "";

        /* caller class */
        Class<?> mainClass          = _getMainClass(); // Who loaded me?
        Class<?> callerCls          = _getCallerClass(2); // Who called "my caller"
        boolean  callerIsWebServlet = false;
        if ((mainClass != null) && mainClass.equals(java.lang.Thread.class) && RTConfig.isTrueServlet() && (callerCls != null)) {
            // when running inside a servlet (WebServer), mainClass will be 'java.lang.Thread'
            try {
                String pn = callerCls.getPackage().getName();
                if (pn.startsWith("org.valletia.opt.war.")) {
                    callerIsWebServlet = true;
                }
            } catch (Throwable t) {
                callerIsWebServlet = false;
            }
        }
        
        /* count check */
        if (VCHECK <= -1L) {
            VCHECK = 0L; // allow it to proceed
        }

        checkMID: {

            /* validate dcsName */
            if (StringTools.isBlank(dcsName)) {
                err     = 101; 
                VCHECK += 1L; 
                errStr += (1000+err) + ":"; 
                break checkMID; 
            } else {
                // DCS_NAME is stored before the later checks, so newTrackSessionInit sees it even
                // when a later check fails.
                DCS_NAME = dcsName; // make dcsName available in 'newTrackSessionInit'
            }

            /* validate accountID */
            if (StringTools.isBlank(srvAcctId)) { 
                err     = 200; 
                SID_MATCH = false;
                VCHECK += 1L; 
                errStr += (1000+err) + ":"; 
                break checkMID; 
            } else
            // srvAcctId must match configuration
            if (!srvAcctId.equals(RTConfig.getString("ServiceAccount.ID", ""))) { 
                err         = 201; 
                SID_MATCH = false;
                VCHECK     += 1L; 
                errStr     += (1000+err) + ":" + srvAcctId; 
                break checkMID; 
            } else
            // srvAcctId must match 'SERVICE_ID'
            if (!srvAcctId.equals(SERVICE_ID)) { 
                err         = 201; 
                SID_MATCH = false;
                VCHECK     += 1L; 
                errStr     += (1000+err) + ":" + srvAcctId; 
                break checkMID; 
            }

            /* Obtain DCS main class */
            if (mainClass == null) {
                mainClass = DCServerAttributes.class; // this class
            }
            String mainCN = StringTools.className(mainClass);
                
            /* Package/Class match configured DCS */
            // A failure here indicates that the Class file does not match the DCS configuration.
            String pkgCtx = getPackageContext(mainClass, callerCls);
            // The class's package must name the DCS. For example, a main class in package
            // "...servers.foo" only passes when dcsName is "foo".
            if (!dcsName.equals(pkgCtx)) {
                err     = 110; 
                VCHECK += 1L; 
                errStr += (1000+err) + ":" + pkgCtx; 
                break checkMID; 
            }

            /* Obtain main jar file */
            String mainJar = getMainJarFilePath(dcsName, mainClass, callerCls);
            if (StringTools.isBlank(mainJar)) { 
                err         = 120; // main jar path not found
                HASH_MATCH  = false;
                VCHECK     += 1L; 
                errStr     += (1000+err) + ":"; 
                break checkMID; 
            } else
            if (mainJar.startsWith(":")) {
                err         = 120; // main jar path not found
                HASH_MATCH  = false;
                VCHECK     += 1L; 
                errStr     += (1000+err) + ":" + mainJar;
                break checkMID; 
            } else
            if (!callerIsWebServlet && !StringTools.endsWithIgnoreCase(mainJar,".jar")) {
                /* not a regular Jar file */
                err         = 305;
                HASH_MATCH  = false;
                VCHECK     += 1L;
                errStr     += (1000+err) + ":" + mainJar;
                break checkMID;
            } else
            if (callerIsWebServlet && !StringTools.endsWithIgnoreCase(mainJar,".class") && !StringTools.endsWithIgnoreCase(mainJar,".jar")) {
                /* neither a regular class file nor Jar file */
                err         = 306;
                HASH_MATCH  = false;
                VCHECK     += 1L;
                errStr     += (1000+err) + ":" + mainJar;
                break checkMID;
            } else
            if (!FileTools.isFile(mainJar)) {
                /* not a regular file */
                err         = 310;
                HASH_MATCH  = false;
                VCHECK     += 1L;
                errStr     += (1000+err) + ":" + mainJar;
                break checkMID;
            }

            /* read main jar file */
            byte mainJarBytes[] = readFile(new File(mainJar));
            if (ListTools.isEmpty(mainJarBytes)) {
                err         = 320; // empty jar file
                HASH_MATCH  = false;
                VCHECK     += 1L;
                errStr     += (1000+err) + ":" + mainJar;
                break checkMID;
            }

            /* read license file */
            File     licenseFile  = RTConfig.getLoadedConfigFile();
            // The licence file is "GTS_Enterprise" in the same directory as the loaded config
            // file. With no config file it reads as missing (210).
            byte     licenseBytes[] = readFile((licenseFile != null)? new File(licenseFile.getParentFile(), "GTS_Enterprise") : null);
            if (ListTools.isEmpty(licenseBytes)) {
                err         = 210;  // missing license
                VCHECK     += 1L; 
                errStr     += (1000+err) + ":"; 
                break checkMID;
            }

            /* read license properties */
            final RTProperties licenseProps = new RTProperties(new ByteArrayInputStream(licenseBytes));
            final StringBuffer K = new StringBuffer("GTS.");
            final String       LICENSE_COPYRIGHT = licenseProps.getString(K+"Copyright", "");
            final String       LICENSE_SERVICEID = licenseProps.getString(K+"ServiceID", "");
            final String       LICENSE_VERSION   = licenseProps.getString(K+"Version", "");

            /* missing licence properties */
            if (StringTools.isBlank(LICENSE_COPYRIGHT)) { 
                err         = 220; // invalid/missing license properties 
                VCHECK     += 1L; 
                errStr     += (1000+err) + ":"; 
                break checkMID;
            }

            /* Obtain DCS Key from configuration */
            String authKeyProp = "DCServerFactory." + dcsName;
            String authKeyHex = StringTools.trim(RTConfig.getString(authKeyProp,""));
            // Servlet DCS names may keep their key outside the main config: first the per-DCS
            // authkey file under GTS_HOME, then "authkeys.conf".
            if (StringTools.isBlank(authKeyHex) && dcsName.startsWith(DCServerFactory.DCSNAME_SERVLET_PREFIX)) {
                // look for the key in the DCS authkey file, or in "authkeys.conf"
                File gtsHome = DBConfig.get_GTS_HOME();
                if (gtsHome != null) {
                    File ddcs = new File(gtsHome,DBConfig.AUTHKEY_DCS_CONF(dcsName));
                    if (!ddcs.isFile()) {
                        ddcs = new File(gtsHome,"authkeys.conf");
                    }
                    if (ddcs.isFile()) {
                        authKeyHex = StringTools.trim(new RTProperties(ddcs).getString(authKeyProp,""));
                    }
                }
            }

            /* saved key? */
            String  serverKey        = "";
            String  randomRezName    = "gtsauth:dcs." + dcsName;
            long    dcKey            = 0L;
            // While this is false the licence bytes are left out of the HMAC. Turning it on
            // changes every computed hash, so existing keys would stop matching.
            boolean checkLicenseFile = false; // must be false
            
            /* check password hash */
            try {
                // Only the low 48 bits of the configured key are used. The result is XORed with
                // the DCS name bytes read as a big integer, so one configured key gives a
                // different seed for each DCS name.
                dcKey = RTConfig.getLong("DCServerFactory.key",188900966474565L) & 0xFFFFFFFFFFFFL; // limit to 6 bytes
                BigInteger bi_dcKey = ((BigInteger.valueOf(dcKey)).xor(new BigInteger(dcsName.getBytes())));
                long   svrKeyL = bi_dcKey.longValue();
                // Two seeds come from the same value: randTmr is its low 48 bits, and randRez is
                // half of it, masked to 48 bits. randBT drives hashing and randRes only reorders
                // the stored copy of the hash.
                long   randTmr = svrKeyL & 0xFFFFFFFFFFFFL; // limit to 6 bytes
                long   randRez = (svrKeyL / 2L) & 0xFFFFFFFFFFFFL; // limit to 6 bytes
                Random randBT  = new Random(randTmr);
                Random randRes = new Random(randRez);
                byte   B[]     = null;
                // The first seeded boolean picks how the HMAC key is built: a 16-byte MD5 digest
                // or the 160-byte payload. Both are fully determined by the seed and the inputs.
                if (randBT.nextBoolean()) {
                    /* MessageDigest method */
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(getRandomBytes(randBT.nextInt(8),randBT)); 
                    md.update(String.valueOf(deviceCount).getBytes());
                    md.update(getRandomBytes(randBT.nextInt(8),randBT));
                    md.update(String.valueOf(mID).getBytes());
                    md.update(getRandomBytes(randBT.nextInt(8),randBT));
                    md.update(dcsName.getBytes());
                    md.update(getRandomBytes(randBT.nextInt(8),randBT));
                    md.update(srvAcctId.getBytes());
                    md.update(getRandomBytes(randBT.nextInt(8),randBT));
                    md.update(LICENSE_COPYRIGHT.getBytes());
                    md.update(LICENSE_SERVICEID.getBytes());
                    md.update(getRandomBytes(randBT.nextInt(8),randBT));
                    B = md.digest(); // 128-bits
                } else {
                    /* Payload method */
                    Payload p = new Payload();
                    p.writeBytes(getRandomBytes(4,randBT));
                    p.writeULong(deviceCount, 4, false);                 // deviceCount
                    p.writeULong(mID    , 8);                            // mID
                    p.writeString(dcsName              , 20, true);      // dcsName
                    p.writeString(srvAcctId            , 20, true);      // srvAcctId
                    p.writeString(LICENSE_COPYRIGHT    , 80, true);      // LICENSE_COPYRIGHT
                    p.writeString(LICENSE_SERVICEID    , 20, true);      // LICENSE_SERVICEID
                    // Pads the payload to 160 bytes with seeded random bytes; the fixed-width
                    // fields above take 4+4+8+20+20+80+20 = 156 bytes, so 4 pad bytes are drawn.
                    p.writeBytes(getRandomBytes(160-p.getSize(),randBT));// pad out to 160 bytes with random bytes
                    B = p.getBytes();
                }
                
                /* get hasher */
                Mac hasher = Mac.getInstance("HmacSHA256");
                // The key material is shuffled, then HMAC-SHA256 runs over the whole main jar. Its
                // 32-byte result is shuffled again from the same randBT stream, so it depends on
                // everything drawn before it.
                hasher.init(new SecretKeySpec(shuffle(B,randBT),hasher.getAlgorithm()));
                if (checkLicenseFile) { hasher.update(licenseBytes); }
                byte  hashBytes[] = shuffle(hasher.doFinal(mainJarBytes),randBT);
                // The hash is compared as positive hex via BigInteger, which drops leading zero
                // digits; the case of the configured key does not matter.
                if (!(new BigInteger(1, hashBytes)).toString(16).equalsIgnoreCase(authKeyHex) &&
                    !authKeyHex.startsWith(srvAcctId+","+dcsName+","+mID)) {
                    if (StringTools.isBlank(authKeyHex)) {
                        err             = 330; // DCS key not found
                        HASH_MATCH      = false;
                        VCHECK         += 1L; 
                        errStr         += (1000+err) + ":" + authKeyProp; 
                        // On a mismatch the computed hash is shuffled with randRes and stored in
                        // the global resource "gtsauth:dcs.<dcsName>" as binary.
                        Resource.setGlobalResourceValue(randomRezName/*tag*/, "binary"/*type*/, "", shuffle(hashBytes,randRes));
                        break checkMID; 
                    } else {
                        err             = 350; // DCS key match failure
                        HASH_MATCH      = false;
                        VCHECK         += 1L; 
                        errStr         += (1000+err) + ":" + 
                            srvAcctId + "," + dcsName + "," + mID +
                            "," + deviceCount + "," + dcKey + "," + mainJar;
                        Resource.setGlobalResourceValue(randomRezName/*tag*/, "binary"/*type*/, "", shuffle(hashBytes,randRes));
                        break checkMID; 
                    }
                }
            } catch (Throwable t) {
                /* accept deviceCode/password match */
                if (!authKeyHex.startsWith(srvAcctId+","+dcsName+","+mID)) {
                    if (!StringTools.isBlank(authKeyHex)) {
                        err             = 390; // unknown failure
                        HASH_MATCH      = false;
                        VCHECK         += 1L; 
                        errStr         += (1000+err) + ":"; 
                        break checkMID; 
                    } else {
                        err             = 330; // DCS key not found
                        HASH_MATCH      = false;
                        VCHECK         += 1L; 
                        errStr         += (1000+err) + ":" + authKeyProp;
                    }
                }
            }

            /* DCS count limit test */
            if (deviceCount > 0L) {
                long count = -1L;
                Device device = null;
                DBFactory dbFact = Device.getFactory();
                try {
                    if (StringTools.isBlank(dcsName)) {
                        count = DBRecord.getRecordCount(dbFact);
                    } else
                    if (dcsName.startsWith(DCServerFactory.DCSNAME_SERVLET_PREFIX)) {
                        // also count devices assigned to the name without its 2-character prefix
                        DBWhere dbWhere = new DBWhere(dbFact);
                        count = DBRecord.getRecordCount(dbFact, dbWhere.WHERE_(dbWhere.OR(
                            dbWhere.EQ("deviceCode",dcsName),
                            dbWhere.EQ("deviceCode",dcsName.substring(2))
                            )));
                    } else {
                        DBWhere dbWhere = new DBWhere(dbFact);
                        count = DBRecord.getRecordCount(dbFact, dbWhere.WHERE_(dbWhere.EQ("deviceCode",dcsName)));
                    }
                    // Allows up to 5% more devices than deviceCount: for 100, a count of 105
                    // passes and 106 fails. A count of -1 also fails.
                    if (!((count >= 0L) && (count <= (long)(deviceCount * 1.05)))) {
                        err             = 400; // device count limit exceeded
                        LIMIT_TEST     =  1562587685504633840L;
                        VCHECK         += 1L; 
                        errStr         += (1000+err) + ":" + count; 
                    } else {
                    	LIMIT_TEST     =  -1562587685504633841L;
                    }
                } catch (DBException dbe) {
                    count           = -1L;
                    err             = 490; // DB error during count check
                    VCHECK         += 1L; 
                    errStr         += (1000+err) + ":" + dbe.getMessage(); 
                }
            }

        }
        
    	/* end */
        if (VCHECK > 0L) {
            // save error info
            VCHECK_ERROR = errStr;
            // With the counter at 19, the internal error message is logged on the third call to
            // newTrackSessionInit (19, 20, then 21 % 21 == 0) instead of the 21st.
            VCHECK_MSG   = (VCHECK_MSGMOD - 2L); // warning will be printed sooner
        }
        
        /* set the caller's mode key */
        if (callerCls != null) {
            try {
                Field f = callerCls.getDeclaredField("DCS_MODE_KEY");
                f.setAccessible(true);
                // Writes the bitwise complement of the value newTrackSessionInit puts in
                // dcsModeKey into the caller's static DCS_MODE_KEY. This happens whether or not
                // the checks passed; a missing field is ignored.
                f.setLong(callerCls, ~(new BigInteger(DCS_NAME.getBytes())).longValue());
            } catch (Throwable t) {
                // ignore
            }
        }

        /* callback */
        if (handler != null) {
            String c = String.valueOf(err);
            handler.setDCAttribute(c,(!errStr.equals(""))? errStr : ((err != 0)? c : null));
        }

        /* return success/failure */
        return (err == 0);
        
    }

    // ------------------------------------------------------------------------

    public static String GetLicenseString()
    {

        String serviceAcctID = RTConfig.getString("ServiceAccount.ID","?");
        String cfgSvcAcctID  = SERVICE_ID;
        String licVers       = "Basic GTS Enterprise";
        
        /* license string */
        String licStr = "";
        licStr = StringTools.trim(licStr);

        /* decode */
        byte licBytes[] = null;
        try {
            BigInteger bi = BigInteger.valueOf(LICENSE_SEED);
            licBytes = Base64.decode((new StringBuffer(licStr)).reverse().toString(), bi);
        } catch (Base64.Base64DecodeException b64de) {
            licBytes = new byte[0];
        }

        /* parse */
        Payload.SetDebugLogging(false);
        Payload p = new Payload(licBytes);
        String licAcctID    = p.readString(p.getMaximumReadLength());
        String licVersStr   = p.readString(p.getMaximumReadLength());

        /* license string */
        StringBuffer sb = new StringBuffer();
        if (!licAcctID.equalsIgnoreCase(cfgSvcAcctID)) {
            sb.append("*");
        } else
        if (!licAcctID.equalsIgnoreCase(serviceAcctID)) {
            sb.append("*");
        }
        sb.append("[").append(licAcctID).append("] ").append(licVersStr);

        /* return */
        return sb.toString();
        
    }

    // ------------------------------------------------------------------------

    public static void CapturePrintln(StringBuffer sb)
    {
        // Pass null to send output to stdout again.
        CaptureStdOutSB = sb;
    }
    
    private static void println(String msg)
    {
        if (msg != null) {
            if (CaptureStdOutSB != null) {
                CaptureStdOutSB.append(msg);
                if (!msg.endsWith("\n")) { CaptureStdOutSB.append("\n"); }
            } else {
                Print.sysPrintln(msg);
            }
        }
    }

    // ------------------------------------------------------------------------

    private static final String ARG_VERSION[]           = new String[] { "version" };
    private static final String ARG_LICENSE[]           = new String[] { "license" };
    private static final String ARG_XPIRETIME[]         = new String[] { "time" }; // see "xpire"
    private static final String ARG_COMPILETIME[]       = new String[] { "compile", "compTime" };
    private static final String ARG_JARKEYS[]           = new String[] { "jarKeys" };
    private static final String ARG_JARKAUTH[]          = new String[] { "jarAuth" };

    private static final String ARG_LIST[][] = new String[][] {
        ARG_VERSION,     
        ARG_LICENSE,     
        ARG_XPIRETIME,   
        ARG_COMPILETIME, 
        ARG_JARKEYS,     
        ARG_JARKAUTH,    
    };

    public static boolean _hasCommandArg(String argv[])
    {
        RTProperties rtp = new RTProperties(argv);
        for (String argList[] : ARG_LIST) {
            if (rtp.hasProperty(argList)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when a one-shot option was handled and the caller should exit; false means
     * carry on with startup. Options are tested in the order below and the first match wins.
     */
    public static boolean _main(String dcsName, String ver, String verStr, long xpire, long limit)
    {
        return _main(1, dcsName, ver, verStr, xpire, limit, COMPILE_TIMESTAMP);
    }
    
    public static boolean _main(String dcsName, String ver, String verStr, long xpire, long limit, long compTime)
    {
        return _main(1, dcsName, ver, verStr, xpire, limit, COMPILE_TIMESTAMP);
    }
    
    private static boolean _main(int lvl, String dcsName, String ver, String verStr, long xpire, long limit, long compTime)
    {
        // 'lvl' is the caller depth offset used to locate the main class

        /* -version */
        if (RTConfig.getBoolean(ARG_VERSION,false)) {
            // print version and exit
            println(verStr);
            return true; // exit program
        }

        /* -license */
        if (RTConfig.getBoolean(ARG_LICENSE,false)) {
            // get and print license info and exit
            println(GetLicenseString());
            return true; // exit program
        }

        /* -xpire=time */
        if (ARG_XPIRETIME[0].equals(RTConfig.getString("xpire",""))) {
            // get and print expiration time and exit
            long adj = xpire - DateTime.DaySeconds(1.1);
            String oos = (xpire > 0L)? (new DateTime(adj)).toString() : "n/a";
            println(oos);
            return true; // exit program
        }

        /* -compile */
        if (RTConfig.hasProperty(ARG_COMPILETIME)) {
            // get and print compile time and exit
            println("[" + compTime + "] " + (new DateTime(compTime)));
            return true; // exit program
        }

        /* -jarKeys */
        if (RTConfig.hasProperty(ARG_JARKEYS) || RTConfig.hasProperty(ARG_JARKAUTH)) {

            // One of the 'jarKeys' or 'jarAuth' variables are enabled
            // This section generates the 'jar' file key
            
            // construct jar run file path
            Class<?> mainClass  = OSTools.getCallerClass(lvl+2);
            String   mainJar    = getMainJarFilePath(dcsName, mainClass, null);

            // generate jar key and dependencies
            String   srvAcctId  = SERVICE_ID;
            long     dcKey      = RTConfig.getLong("DCServerFactory.key",188900966474565L) & 0xFFFFFFFFFFFFL;
            // The output format is "<serviceId>,<dcs>,<compTime>,<limit>,<dcKey>,<jarPath>". A
            // value of "prop" adds "DCServerFactory.<dcs>=" in front, so the line can be pasted
            // into a config file.
            String   listAuth   = srvAcctId + "," + dcsName + "," + compTime + "," + limit + "," + dcKey + "," + mainJar;
            
            // output key(s)
            if (RTConfig.hasProperty(ARG_JARKEYS)) { 
                String E = (RTConfig.getString(ARG_JARKEYS,"").equals("prop"))? ("DCServerFactory." + dcsName + "=") : "";
                println(E + listAuth);
            }
            if (RTConfig.hasProperty(ARG_JARKAUTH)) {
                String E = (RTConfig.getString(ARG_JARKAUTH,"").equals("prop"))? ("DCServerFactory." + dcsName + "=") : "";
                try {
                    MethodAction ma2 = new MethodAction("org.valletia.opt.StartupInit", "CalcJarAuth", new Class[] { String.class });
                    String authKey   = (String)ma2.invoke(new Object[] { listAuth });
                    authKey = StringTools.trim(authKey).toLowerCase();
                    println(E + authKey);
                } catch (Throwable t) { 
                    // If the auth key cannot be computed for any reason, the unhashed list is
                    // printed instead.
                    println(E + listAuth);
                }
            }

            /* exit */
            return true; // exit program
        }

        /* continue */
        return false;

    }
    
    /**
     * Receives the CheckMID result. n is the error code as a string; v is the error detail, the
     * code again, or null on success.
     */
    public static interface AttrbuteHandler
    {
        public void setDCAttribute(String n, Object v);
    }

    public static void main(String argv[])
    {
        // print 'dcs' and key(dcsName)
        RTConfig.setCommandLineArgs(argv);
        String dcsName = RTConfig.getString("dcs", null);
        if (!StringTools.isBlank(dcsName)) {
            long gtsKey = RTConfig.getLong("DCServerFactory.key", 188900966474565L);
            Print.sysPrintln("DCSName: " + dcsName);
            Print.sysPrintln("Seed (before) " + gtsKey);
            // Uses the same XOR as CheckMID but without the 48-bit mask on the configured key.
            long seed = (BigInteger.valueOf(gtsKey)).xor(new BigInteger(dcsName.getBytes())).longValue();
            Print.sysPrintln("Seed (after ) " + seed);
        }
    }

}
