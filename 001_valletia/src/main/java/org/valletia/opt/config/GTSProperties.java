/*
 * Holds global settings for a command-line configuration tool and drives the loading, listing,
 * interactive editing and saving of a private ".conf" property file. A single shared instance is
 * created on the first getInstance call or on direct construction. It resolves the home
 * directories, the ant command and a classpath from runtime config. It then loads the property
 * groups described by an XML file and merges each visible item with any value already in the conf
 * file. listConfig prints the merged values, editConfig prompts on stdin for each item and sets
 * change flags, and save rewrites the matching "key=" lines in the file and keeps a ".bak" copy of
 * the old one.
 */
package org.valletia.opt.config;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.valletia.Version;
import org.valletia.util.ColorTools;
import org.valletia.util.FileTools;
import org.valletia.util.IPTools;
import org.valletia.util.ListTools;
import org.valletia.util.OSTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.RTProperties;
import org.valletia.util.StringTools;

/**
*** GTS configuration properties
**/

public class GTSProperties
{
    
    // ------------------------------------------------------------------------
    
    private static final boolean COMMENT_DEFAULT_VALUES         = false;
    
    // ------------------------------------------------------------------------
    
    public  static final String  APP_VERSION                    = "1.2.2";
    public  static final String  APP_COPYRIGHT                  = "Copyright 2007-2013, Acme Systems, Inc.";
    public  static final String  APP_URL                        = "http://www.acme-systems.example";
    
    public  static final String  GTS_COMPILED_VERSION           = "E2.5.3-B05";
    /**
     * Unlike the literal compiled version above, this value is taken from Version when the class
     * is initialized.
     */
    public  static final String  GTS_LIBRARY_VERSION            = Version.getVersion();
    
    // ------------------------------------------------------------------------
    
    public static boolean         CONFIG_MODE   = false; // "ant config"

    /**
     * Both homes keep their default "." until initConfig replaces them from the GTS_HOME and
     * CATALINA_HOME arguments, and the CLASSPATH entries are built from them.
     */
    public static String          GTS_HOME      = ".";   // "$GTS_HOME" directory for this gts server
    public static String          CATALINA_HOME = ".";   // "$CATALINA_HOME" directory
    /**
     * Stays null until an instance has run initConfig.
     */
    public static String[]        CLASSPATH     = null;  // server classpath
    
    /**
     * initConfig fills in both fields; ANT_HOME goes back to empty whenever no ANT_HOME argument
     * is given.
     */
    public static String          ANT_HOME      = "";
    public static String          ANT_EXEC      = "";
    
    public static final String    ANT_COMMAND_SH  = "ant";          // Unix "ant"
    public static final String    ANT_COMMAND_BAT = "ant.bat";      // Windows "ant.bat"
    
    // ------------------------------------------------------------------------
    // -- Service Account group
    
    public static final String GROUP_SERVICE_ACCOUNT    = "ServiceAccount";
    /**
     * These group names are compared exactly, case included, against PropertyGroup names by the
     * default validator in initPropertyGroupValidators.
     */
    public static final String GROUP_HOST_ADDRESS       = "HostAddress";
    public static final String GROUP_SMTP               = "SMTP";
    
    // ------------------------------------------------------------------------
    // -- ServiceAccount properties
    
    public static final String PROP_ServiceAccount_ID   = "ServiceAccount.ID";
    public static final String PROP_ServiceAccount_Name = "ServiceAccount.Name";
    
    public static final String PROP_PROVIDER_EMAIL      = "ServiceProvider.email";
    
    public static final String PROP_DOMAIN_EMAIL        = "Domain.EMailAddress";
    
    public static final String PROP_HOST_IP             = "Host.IP";
    public static final String PROP_HOST_NAME           = "Host.Name";
    
    // ------------------------------------------------------------------------

    // -- config files
    public  static final String[] ARG_CONFIG_XML    = new String[] { "configXML"        };
    /**
     * Each array lists alternative names for one argument, and the whole array is passed to
     * RTConfig as the lookup key.
     */
    public  static final String[] ARG_CONFIG_CONF   = new String[] { "configConf"       };
    public  static final String[] ARG_LIST_CONFIG   = new String[] { "listConfig"       };
    public  static final String[] ARG_EDIT_CONFIG   = new String[] { "editConfig"       };
    /**
     * CONFIG_MODE is read through this list, so "listConfig" and "editConfig" are among the names
     * it checks.
     */
    public  static final String[] ARG_LOAD_CONFIG   = new String[] { "loadConfig","config","listConfig","editConfig" };

    // -- logging arguments
    public  static final String[] ARG_LOG           = new String[] { "log", "logLevel"  };
    public  static final String[] ARG_VERSION       = new String[] { "v", "version"     };
    public  static final String[] ARG_HOST          = new String[] { "host"             };
    public  static final String[] ARG_LOGFILE       = new String[] { "logFile","installLog"     };

    // -- "ant" defaults
    public  static final String[] ARG_UNIX          = new String[] { "unix", "linux"    };
    public  static final String[] ARG_WINDOWS       = new String[] { "windows"          };
    public  static final String[] ARG_GTS_HOME      = new String[] { "GTS_HOME"         };
    public  static final String[] ARG_ANT_HOME      = new String[] { "ANT_HOME"         };
    public  static final String[] ARG_CATALINA_HOME = new String[] { "CATALINA_HOME"    };

    // -- WAR servlets
    public  static final String[] ARG_WARSERVLETS   = new String[] { "servlets", "wars" };
    
    // -- config paths
    public  static final String   FILE_CONFIG_XML   = "./config/config.xml";
    /**
     * Both paths are relative to the working directory and are used only when configXML or
     * configConf is not given.
     */
    public  static final String   FILE_CONFIG_CONF  = "./config.conf";

    // ------------------------------------------------------------------------

    /* constructor */
    public GTSProperties()
    {
        super();
        // The instance is stored before initConfig runs, so getInstance returns this object from
        // then on; constructing again replaces the shared instance and reloads everything.
        SingletonInstance = this;
        this.initConfig();
    }
    
    // ------------------------------------------------------------------------

    public static boolean hasProperty(String key)
    {
        return RTConfig.hasProperty(key);
    }
    
    // ------------------------------------------------------------------------

    public static void setString(String key, String val)
    {
        // If no instance exists yet, this creates one and runs the full load first. Only the
        // private RTProperties change; the PropertyItem values, which save writes, are not
        // touched.
        GTSProperties instance = GTSProperties.getInstance();
        if (instance.getPrivateConf() != null) {
            instance.getPrivateConf().setString(key, val);
        }
    }

    public static String getString(String key, String dft)
    {
        // Reads through RTConfig and returns dft when the key is absent.
        return RTConfig.getString(key, dft);
    }
    
    // ------------------------------------------------------------------------
    
    public static String getServiceAccountID()
    {
        // Returns an empty string when ServiceAccount.ID is not set.
        return GTSProperties.getString(GTSProperties.PROP_ServiceAccount_ID, "");
    }
    
    public static String getServiceAccountName()
    {
        return GTSProperties.getString(GTSProperties.PROP_ServiceAccount_Name, "");
    }
    
    // ------------------------------------------------------------------------

    public  static boolean isUnixOrMac()
    {
        // Is true when the "unix" or "linux" argument forces it or the OS is detected as Linux or
        // macOS; because an argument can force either check, both isUnixOrMac and isWindows may be
        // true together.
        return RTConfig.getBoolean(GTSProperties.ARG_UNIX, false) ||
               OSTools.isLinux() || 
               OSTools.isMacOSX();
    }
    
    public  static boolean isWindows()
    {
        return RTConfig.getBoolean(GTSProperties.ARG_WINDOWS, false) ||
               OSTools.isWindows();
    }
    
    // ------------------------------------------------------------------------

    private static GTSProperties SingletonInstance = null;
    /**
     * The first call runs the constructor, which stores itself in SingletonInstance and loads
     * everything before this returns.
     */
    public static GTSProperties getInstance() 
    {
        if (SingletonInstance == null) {
            new GTSProperties();
        }
        return SingletonInstance;
    }
    
    // ------------------------------------------------------------------------
        
    /* instance fields */
    private RTProperties       privateConf       = null;     // private properties
    /**
     * After initConfig this holds the canonical path of the conf file, or the path as given if
     * canonicalizing failed; save reads, backs up and rewrites this file.
     */
    private File               privateConfFile   = null;
    private PropertyItemLoader propItemLoader    = null;
    /**
     * Maps group name to PropertyGroup as built by the loader; its iteration order sets the group
     * numbers in editConfig and the page numbers that save reports.
     */
    private Map<String,PropertyGroup> propGroupMap = null;
    
    /* initialize configuration */
    private void initConfig()
    {
        
        /* establish GTS_HOME and CATALINA_HOME */
        GTSProperties.GTS_HOME      = RTConfig.getString(ARG_GTS_HOME     , GTS_HOME     );
        // The current static values serve as the defaults, so an argument overrides them and
        // otherwise the last values stay.
        GTSProperties.CATALINA_HOME = RTConfig.getString(ARG_CATALINA_HOME, CATALINA_HOME);

        /* are we in configuration mode? */
        GTSProperties.CONFIG_MODE = RTConfig.getBoolean(ARG_LOAD_CONFIG, false);

        /* ant values */
        String antHome = RTConfig.getString(ARG_ANT_HOME, "");
        // For example, "/opt/ant" on Unix gives ANT_EXEC "/opt/ant/bin/ant".
        if (!StringTools.isBlank(antHome)) {
            StringBuffer sb = new StringBuffer();
            sb.append(antHome);
            sb.append(File.separator); // Unix "/", Windows "\"
            sb.append("bin");
            sb.append(File.separator); // Unix "/", Windows "\"
            // This uses isWindows, so the "windows" argument selects "ant.bat" even when the OS is
            // detected as something else.
            if (isWindows()) {
                sb.append(GTSProperties.ANT_COMMAND_BAT); // Windows "ant.bat"
            } else {
                sb.append(GTSProperties.ANT_COMMAND_SH); // Unix "ant"
            } 
            GTSProperties.ANT_EXEC = sb.toString();
            GTSProperties.ANT_HOME = antHome;
        } else {
            // Without ANT_HOME, "/usr/bin/ant" is used only on a non-Windows system where that
            // file exists; otherwise the bare command name is used and must be found on the
            // command path.
            if (!isWindows() && (new File("/usr/bin/ant")).exists()) {
                GTSProperties.ANT_EXEC = "/usr/bin/ant";
            } else
            if (isWindows()) {
                // assume that "ant(.bat)" is on the command path
                GTSProperties.ANT_EXEC = GTSProperties.ANT_COMMAND_BAT; // Windows "ant.bat"
            } else {
                // assume that "ant" is on the command path
                GTSProperties.ANT_EXEC = GTSProperties.ANT_COMMAND_SH; // Unix "ant"
            }
            GTSProperties.ANT_HOME = "";
        }

        /* set CLASSPATH entries */
        String gtsBuild    = GTS_HOME + File.separator + "build" + File.separator;
        // With GTS_HOME "/opt/gts" on Unix, gtsLibDir is "/opt/gts/build/lib/", giving for example
        // "/opt/gts/build/lib/tools.jar".
        String gtsLibDir   = gtsBuild + "lib" + File.separator;
        // Is a directory of classes rather than a jar and ends with a separator.
        String gtsTrack    = (gtsBuild + "track" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator);
        // With CATALINA_HOME "/opt/tomcat" this gives "/opt/tomcat/common/lib/", where
        // servlet-api.jar is looked for.
        String tomcatDir   = CATALINA_HOME + File.separator + "common" + File.separator + "lib" + File.separator;
        GTSProperties.CLASSPATH = new String[] {
            gtsLibDir  + "tools.jar",
            gtsLibDir  + "gtsdb.jar",
            gtsLibDir  + "gtsutils.jar",
            gtsLibDir  + "optdb.jar",
            gtsLibDir  + "opttrack.jar",
            gtsLibDir  + "ruledb.jar",
            gtsLibDir  + "ruletrack.jar",
            gtsLibDir  + "wartools.jar",
            gtsLibDir  + "warmaps.jar",
            tomcatDir  + "servlet-api.jar",
            gtsTrack,
        };

        /* **************************************************** */
        /* private properties */
        this.privateConfFile = RTConfig.getFile(ARG_CONFIG_CONF, new File(FILE_CONFIG_CONF));
        try {
            // If canonicalizing throws, the file keeps the path from the configConf argument or
            // the default.
            this.privateConfFile = this.privateConfFile.getCanonicalFile();
        } catch (Throwable t) { // IOException, SecurityException
            // ignore
        }
        Print.logInfo("Loading conf: " + privateConfFile);
        this.privateConf = new RTProperties(this.privateConfFile);
        // The private properties are loaded and handed to RTConfig before the groups are merged
        // below.
        RTConfig._setServletContextProperties(this.privateConf);

        /* **************************************************** */
        /* default properties */
        this.propItemLoader = new PropertyItemLoader(RTConfig.getFile(ARG_CONFIG_XML, new File(FILE_CONFIG_XML)));
        // Groups come from the configXML argument, or from "./config/config.xml" when it is not
        // given.
        this.propGroupMap   = this.getPropertyItemLoader().getPropertyGroupMap();
        // Installs the default validator after the groups exist and before any editing can ask for
        // it.
        this.initPropertyGroupValidators();
        
        /* load private properties that are already saved */
        for (PropertyGroup pg : this.propGroupMap.values()) {
            // Hidden items are neither merged nor copied into the private properties.
            for (PropertyItem pi : pg.getPropertyList().values()) {
                if (pi.isHidden()) { continue; }
                // ---
                String piKey = pi.getKey();
                String piVal = pi.getValue();
                // A key already in the conf file wins over the XML default, and the item is not
                // marked changed because the file already holds it.
                if (this.privateConf.hasProperty(piKey)) {
                    String cfVal = this.privateConf.getString(piKey, piVal);
                    pi.setValue(cfVal);
                    pi.setChanged(false);
                } else {
                    // Otherwise the value comes from RTConfig, or the XML default if RTConfig has
                    // none, and is copied into the private properties. The item is marked changed
                    // so that editConfig offers to save it. For example, with default "25" and an
                    // RTConfig value of "587", the change is logged; when the two values are equal
                    // the item is still marked changed but nothing is logged.
                    String cfVal = RTConfig.getString(piKey, piVal);
                    this.privateConf.setString(piKey, cfVal);
                    pi.setValue(cfVal);
                    pi.setChanged(true);
                    if (!piVal.equals(cfVal)) { Print.logInfo("Property change on load: " + piKey + " [default='" + piVal + "', new='" + cfVal + "']"); }
                }
            }
        }
        
    }

    // ------------------------------------------------------------------------
    
    public RTProperties getPrivateConf()
    {
        return this.privateConf;
    }
    
    public File getPrivateConfFile()
    {
        return this.privateConfFile;
    }

    // ------------------------------------------------------------------------
    
    public PropertyItemLoader getPropertyItemLoader()
    {
        return this.propItemLoader;
    }
    
    /**
     * Returns the instance's own map, so changes to its groups and items are seen by listConfig,
     * editConfig and save.
     */
    public Map<String,PropertyGroup> getPropertyGroup()
    {
        return this.propGroupMap;
    }

    // ------------------------------------------------------------------------
    
    protected void initPropertyGroupValidators()
    {

        // "PropertyGroupValidator" returns an error message if validation fails
        PropertyGroupValidator.SetDefaultValidator(new PropertyGroupValidator() {
            @Override
            public String getValidateMessage(PropertyGroup pg, String piName) {
                // A null result means valid. A blank piName checks every rule of the group in
                // turn, and a non-blank piName checks only the rule for that key. For example,
                // with piName "Host.IP" and value "abc", the gateway IP message is returned.
                if (pg == null) {
                    return null; // property group not found
                }
                String pgName = pg.getName();
                if (pgName.equals(GROUP_SERVICE_ACCOUNT)) {
                    // Service Account ID required
                    String sid = pg.getValue(PROP_ServiceAccount_ID);
                    // Fails only when the ServiceAccount.ID value is blank.
                    if ((( StringTools.isBlank(piName) ||  piName.equals(PROP_ServiceAccount_ID)) && StringTools.isBlank(sid)) ) {
                        return "Please enter a valid Service Account ID";
                    }
                } else
                if (pgName.equals(GROUP_HOST_ADDRESS)) {
                    // Host/IP address required
                    String hostIP = pg.getValue(PROP_HOST_IP);
                    String hostNM = pg.getValue(PROP_HOST_NAME);
                    // Host.IP must pass IPTools.isValidIPAddress.
                    if ((( StringTools.isBlank(piName) ||  piName.equals(PROP_HOST_IP )) && !IPTools.isValidIPAddress(hostIP)) ) {
                        return "Please enter a valid Gateway IP address";
                    }
                } else
                if (pgName.equals(GROUP_SMTP)) {
                    // SMTP properties required
                    String smtpHost = pg.getValue("smtp.host");
                    // A missing or non-numeric port is parsed as 0 and so fails the "smtpPort <=
                    // 0" check below.
                    int    smtpPort = StringTools.parseInt(pg.getValue("smtp.port"), 0);
                    boolean ssl     = StringTools.parseBoolean(pg.getValue("smtp.enableSSL"), false);
                    String smtpUser = pg.getValue("smtp.user");
                    String smtpPass = pg.getValue("smtp.password");
                    String smtpEmail= pg.getValue("smtp.user.emailAddress");
                    // The checks run in the order host, port and 'From' address, and the first one
                    // that fails gives the message.
                    if (( StringTools.isBlank(piName) ||  piName.equals("smtp.host"   )) && StringTools.isBlank(smtpHost ) ) {
                        return "Please enter a valid SMTP host";
                    } else
                    if (( StringTools.isBlank(piName) ||  piName.equals("smtp.port"   )) && (smtpPort <= 0)                    ) {
                        return "Please enter a valid SMTP port";
                    } else
                    if (( StringTools.isBlank(piName) ||  piName.equals("smtp.user.emailAddress")) && StringTools.isBlank(smtpEmail)) {
                        return "Please enter a valid Notification 'From' Email address";
                    }
                }
                return null;
            }
        });

    }

    // ------------------------------------------------------------------------

    public void listConfig()
    {
        // Prints each visible item as "key=value", the same form that save writes, grouped under
        // "# --- name: description" headers in map order.
        Print.sysPrintln("");
        Print.sysPrintln("# --------------------------------------------------");
        Print.sysPrintln("# Listing Config Property settings");
        Print.sysPrintln("# --------------------------------------------------");
        for (Iterator g = this.getPropertyGroup().entrySet().iterator(); g.hasNext();) {
            Map.Entry ge = (Map.Entry)g.next();
            PropertyGroup pg      = (PropertyGroup)ge.getValue();
            Print.sysPrintln("");
            Print.sysPrintln("# --- %s: %s", pg.getName(), pg.getDescription());
            for (Iterator i = pg.getPropertyList().entrySet().iterator(); i.hasNext();) {
                Map.Entry ie = (Map.Entry)i.next();
                PropertyItem pi    = (PropertyItem)ie.getValue();
                if (pi.isHidden()) { continue; }
                String piKey = pi.getKey();
                String piVal = pi.getValue();
                Print.sysPrintln("%s=%s", piKey, piVal);
            }
        }
        Print.sysPrintln("");
    }

    // ------------------------------------------------------------------------
    
    public void editConfig()
    {
        Print.sysPrintln("");
        try {
            
            /* groups */
            int groupNdx = 0;
            // The label lets "exit" leave every group at once and go straight on to the save
            // prompt.
            groupLoop:
            for (Iterator g = this.getPropertyGroup().entrySet().iterator(); g.hasNext();) {
                // Group numbers shown to the user start at 1, like the group index that
                // save reports.
                groupNdx++;
                Map.Entry ge = (Map.Entry)g.next();
                PropertyGroup pg = (PropertyGroup)ge.getValue();
                String groupName = pg.getName();
                // The validator is looked up by group name and is asked for a message each time an
                // empty line is entered for an item.
                PropertyGroupValidator groupValidator = PropertyGroupValidator.GetValidator(groupName);

                /* group header */
                Print.sysPrintln("");
                Print.sysPrintln("-------------------------------------------------------");
                Print.sysPrintln("%d] [%s] %s", groupNdx, groupName, pg.getDescription());
                Print.sysPrintln("-------------------------------------------------------");
                
                /* property items */
                int itemNdx = 0;
                // An item with a blank title takes the last non-blank title seen in the same
                // group, and this is updated before the hidden check, so titles on hidden items
                // also carry forward.
                String lastTitle = "";
                for (Iterator e = pg.getPropertyList().entrySet().iterator(); e.hasNext();) {
                    
                    /* init */
                    Map.Entry me = (Map.Entry)e.next();
                    PropertyItem pi = (PropertyItem)me.getValue();
                    int    piType = pi.getType();
                    String piTitl = _trimTags(pi.getTitle());
                    if (!StringTools.isBlank(piTitl)) { lastTitle = piTitl; } else { piTitl = lastTitle; }
                    
                    /* hidden? */
                    if (pi.isHidden() || (piType == PropertyItem.TYPE_NONE)) { continue; }
                    
                    /* display */
                    itemNdx++;
                    String piKey = pi.getKey();
                    String piVal = pi.getValue();
                    String piLabl= _trimTags(pi.getLabel());
                    String piHelp= _trimTags(pi.getHelp());
                    // Tags are stripped from the title and label first; with title "SMTP" and
                    // label "Port" the text shown is "SMTP\nPort".
                    String descr = StringTools.trim(piTitl + "\n" + piLabl);
                    Print.sysPrintln("");
                    // itemNdx counts only the items that are shown, so "2.3" means the third
                    // visible item of the second group.
                    Print.sysPrintln("%d.%d] %s", groupNdx, itemNdx, descr);
                    
                    /* enter values */
                    for (;;) {
                        /* prompt */
                        Print.sysPrintln(">  %s=%s", piKey, piVal);
                        switch (piType) {
                            case PropertyItem.TYPE_STRING   :
                                Print.sysPrint("Enter new value [String] : ");
                                break;
                            case PropertyItem.TYPE_PASSWORD :
                                Print.sysPrint("Enter new value [Password] : ");
                                break;
                            case PropertyItem.TYPE_LIST     :
                            {
                                // Selection keys are the labels shown to the user and the map
                                // values are what gets stored; entries are numbered from 1 in map
                                // order.
                                Map<String,String> list = pi.getSelection();
                                int ndx = 1;
                                for (String item : list.keySet()) {
                                    Print.sysPrintln("  %d) [%s] %s", ndx, list.get(item), item);
                                    ndx++;
                                }
                                Print.sysPrint("Enter new value [Select] : ");
                                break;
                            }
                            case PropertyItem.TYPE_BOOLEAN  :
                                Print.sysPrint("Enter new value [Boolean] : ");
                                break;
                            case PropertyItem.TYPE_LONG     :
                                Print.sysPrint("Enter new value [Long] : ");
                                break;
                            case PropertyItem.TYPE_DOUBLE   :
                                Print.sysPrint("Enter new value [Double] : ");
                                break;
                            case PropertyItem.TYPE_COLOR    :
                                Print.sysPrint("Enter new value [Color] : ");
                                break;
                            default                         :
                                Print.sysPrint("Enter new value [unknown] : ");
                                break;
                        }
                        /* read input line */
                        String line = FileTools.readLine_stdin().trim();
                        // An empty line accepts the current value and leaves the item only once
                        // the validator passes for this key, otherwise it shows the error and asks
                        // again. A non-empty line is parsed below and the same item is offered
                        // again, so each item is left by entering an empty line.
                        if (!StringTools.isBlank(line)) {
                            if (line.equalsIgnoreCase("exit")) {
                                break groupLoop; // stop editing, continue with save prompt
                            }
                        } else {
                            // pg.getValue reads the item values already set by earlier input, so
                            // the check sees what was just entered.
                            String valMsg = groupValidator.getValidateMessage(pg, piKey);
                            if (StringTools.isBlank(valMsg)) {
                                break; // valid 
                            }
                            Print.sysPrintln("ERROR: " + valMsg);
                            continue;
                        }
                        /* set new property value */
                        switch (piType) {
                            case PropertyItem.TYPE_STRING   :
                                piVal = line;
                                break;
                            case PropertyItem.TYPE_PASSWORD :
                                piVal = line;
                                break;
                            case PropertyItem.TYPE_LIST     :
                                // For example, "2" stores the value of the second selection entry.
                                // A number outside 1 to the list size, or text that is not an
                                // integer, leaves piVal unchanged and prints a message.
                                if (StringTools.isInt(line,true)) {
                                    int sel = StringTools.parseInt(line, -1);
                                    Map<String,String> list = pi.getSelection();
                                    int ndx = 1;
                                    for (String item : list.keySet()) {
                                        if (sel == ndx++) {
                                            piVal = list.get(item);
                                            break;
                                        }
                                    }
                                    if ((sel < 1) || (sel > list.size())) { Print.sysPrintln("Invalid List selection"); }
                                } else {
                                    Print.sysPrintln("Invalid List selection");
                                }
                                break;
                            case PropertyItem.TYPE_BOOLEAN  :
                                // "T"/"Y" and "F"/"N" are shortcuts in any case; other text is
                                // accepted when StringTools.isBoolean accepts it and is stored as
                                // "true" or "false".
                                if (line.equalsIgnoreCase("T") || line.equalsIgnoreCase("Y")) {
                                    piVal = "true";
                                } else
                                if (line.equalsIgnoreCase("F") || line.equalsIgnoreCase("N")) {
                                    piVal = "false";
                                } else
                                if (StringTools.isBoolean(line,true)) {
                                    piVal = (StringTools.parseBoolean(line,false)? "true" : "false");
                                } else {
                                    Print.sysPrintln("Invalid Boolean entry");
                                }
                                break;
                            case PropertyItem.TYPE_LONG     :
                                if (StringTools.isLong(line,true)) {
                                    // The value is kept as the text typed, not reformatted.
                                    piVal = line;
                                } else {
                                    Print.sysPrintln("Invalid Long entry");
                                }
                                break;
                            case PropertyItem.TYPE_DOUBLE   :
                                if (StringTools.isDouble(line,true)) {
                                    piVal = line;
                                } else {
                                    Print.sysPrintln("Invalid Double entry");
                                }
                                break;
                            case PropertyItem.TYPE_COLOR    :
                                if (ColorTools.isColor(line)) {
                                    piVal = line;
                                } else {
                                    Print.sysPrintln("Invalid Color entry");
                                }
                                break;
                            default                         :
                                // For an unknown type the raw input is stored without checking.
                                piVal = line;
                                break;
                        }
                        /* set "changed" */
                        if (!piVal.equals(pi.getValue())) {
                            // The change flag is set only when the value differs, so typing the
                            // current value again does not mark the item changed.
                            pi.setValue(piVal);
                            pi.setChanged(true);
                        }
                    }
                }
            }

            /* save changes? */
            Print.sysPrintln("");
            Print.sysPrintln("-------------------------------------------------------");
            // The save prompt appears only when some item is flagged as changed, and it repeats
            // until "yes" or "no" is entered, in any case.
            if (this.hasChanged()) {
                for (;;) {
                    Print.sysPrintln("Configuration has Changed.  Save? [yes|no] ");
                    String line = FileTools.readLine_stdin().trim();
                    if (line.equalsIgnoreCase("yes")) {
                        // save returns null on success and otherwise a page number and a message.
                        String saveErrMsg[] = this.save();
                        if (saveErrMsg != null) {
                            // A generic text is used when the message element is null.
                            String errMsg = (saveErrMsg[1] != null)? saveErrMsg[1] : "An error occurred while attempting to save the Configuration.";
                            Print.sysPrintln("ERROR: " + errMsg);
                        }
                        break;
                    } else
                    if (line.equalsIgnoreCase("no")) {
                        break;
                    }
                }
            } else {
                Print.sysPrintln("No changes have been made");
            }

            Print.sysPrintln("");
            // Ends the process after editing, whether or not the changes were saved.
            System.exit(0);

        } catch (IOException ioe) {
            Print.logException("Error on STDIN", ioe);
            // A failure reading stdin ends the process with status 99.
            System.exit(99);
        }

    }

    /**
     * Turns markup text into plain text. Each "<...>" tag is replaced by a space, or by a newline
     * when its first two letters are B and R in any case; numeric "&#NNN;" references become the
     * character they give. Example: "Port<br>&#65;" gives "Port\nA".
     */
    private static String _trimTags(String s)
    {
        char ch[] = StringTools.trim(s).toCharArray();
        StringBuffer sb = new StringBuffer();
        int inTag = 0;
        for (int i = 0; i < ch.length; i++) {
            // A reference needs at least three more characters after the '&'.
            if ((inTag == 0) && (ch[i] == '&') && (i + 3 < ch.length) && (ch[i+1] == '#')) {
                int c = i + 2;
                String v = "";
                // Collects at most three characters after "&#" and stops early at ';', so "&#65;"
                // yields v = "65" and appends 'A'. A zero or non-numeric value falls through, and
                // the '&' is kept as plain text.
                while ((c < (i + 5)) && (c < ch.length) && (ch[c] != ';')) { v += ch[c++]; }
                int code = StringTools.parseInt(v, 0);
                // When ';' ends the reference, setting i to c lets the loop's increment step past
                // it.
                if (code > 0) { sb.append((char)code); i = c; continue; }
            }
            if (ch[i] == '<') {
                // '<' is counted so that text stays hidden until each '<' has a matching '>'.
                inTag++;
                if ((i + 2 < ch.length) && (Character.toUpperCase(ch[i + 1]) == 'B') && (Character.toUpperCase(ch[i + 2]) == 'R')) {
                    sb.append("\n");
                } else {
                    sb.append(" ");
                }
            } else
            if (ch[i] == '>') {
                // A stray '>' with no open tag is dropped and the count does not go below zero.
                if (--inTag < 0) { inTag = 0; }
            } else
            if (inTag == 0) {
                sb.append(ch[i]);
            }
        }
        return sb.toString().trim();
    }

    // ------------------------------------------------------------------------
    
    public boolean hasChanged()
    {
        // The groups are read from the shared instance, not from this; the result is true when any
        // item in any group is flagged as changed.
        GTSProperties gtsp = GTSProperties.getInstance();
        for (Iterator g = gtsp.getPropertyGroup().entrySet().iterator(); g.hasNext();) {
            Map.Entry ge = (Map.Entry)g.next();
            PropertyGroup pg = (PropertyGroup)ge.getValue();
            if (pg.hasChanged()) { return true; }
        }
        return false;
    }
    
    public void clearChanged()
    {
        // Clears the flags on the shared instance's groups; save calls this only after a
        // successful write.
        GTSProperties gtsp = GTSProperties.getInstance();
        for (Iterator g = gtsp.getPropertyGroup().entrySet().iterator(); g.hasNext();) {
            Map.Entry ge = (Map.Entry)g.next();
            PropertyGroup pg = (PropertyGroup)ge.getValue();
            pg.clearChanged();
        }
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Save The configuration file
    **/
    public String[] save()
    {
        byte pcd[];
        
        /* current file lines */
        String pc[] = StringTools.split(StringTools.toStringValue(FileTools.readFile(this.getPrivateConfFile())),'\n');
        if (ListTools.isEmpty(pc)) { 
            Print.logError("New file: " + this.getPrivateConfFile());
            pc = new String[0];
        }
        
        /* save control variables */
        int cfgViewCnt = 1;
        String error[] = null;
        boolean addedNewProps = false;
        
        /* for each property group */
        for (Iterator g = this.getPropertyGroup().entrySet().iterator(); g.hasNext();) {
            Map.Entry ge = (Map.Entry)g.next();
            PropertyGroup pg = (PropertyGroup)ge.getValue();
            
            /* save control variables */
            String pageNumber = String.valueOf(cfgViewCnt++);
            
            /* update property value */
            for (Iterator i = pg.getPropertyList().entrySet().iterator(); i.hasNext();) {
                Map.Entry ie = (Map.Entry)i.next();
                PropertyItem pi    = (PropertyItem)ie.getValue();
                // Hidden and TYPE_NONE items are never written to the file.
                if (pi.isHidden() || (pi.getType() == PropertyItem.TYPE_NONE)) { continue; }
                /* get setting */
                String key = pi.getKey();
                String key_ = key + "=";
                String _key_ = "#" + key_;
                String val = StringTools.trim(pi.getValue(true));
                String rcd = key_ + val;
                /* check for blanks */
                if (StringTools.isBlank(val) && !pi.getBlankOK()) {
                    // The first blank item that does not allow blanks stops the whole save. The
                    // first element is the 1-based group index (page "config_N"), in map iteration order.
                    error = new String[] { pageNumber, "The following configuration property must not be blank: \n\"" + pi.getTitle() + "\"" };
                    // This ends the item loop, and the check below ends the group loop, so no file
                    // is written.
                    break;
                }
                /* set (or reset) value */
                boolean found = false;
                // The first line that starts with "key=" or "#key=" is replaced, so a
                // commented-out default becomes active. For example, "#smtp.port=25" with value
                // 587 becomes "smtp.port=587".
                for (int r = 0; r < pc.length; r++) {
                    if (pc[r].startsWith(key_) || pc[r].startsWith(_key_)) {
                        pc[r] = rcd;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // A key with no matching line is appended at the end of the file.
                    pc = ListTools.add(pc, rcd);
                    addedNewProps = true;
                }
            }
            if (addedNewProps) {
                // Adds an empty line after a group once any record has been appended.
                pc = ListTools.add(pc, "");
            }
            if (error != null) {
                break;
            }
        }
        
        /* error detected? */
        if (error != null) {
            return error;
        }
        
        /* rename file */
        if (this.getPrivateConfFile().exists() && this.getPrivateConfFile().isFile()) {
            // The existing file is renamed to "<name>.bak", and an older backup is deleted first.
            File bakFile = new File(this.getPrivateConfFile().toString() + ".bak");
            if (bakFile.exists() && bakFile.isFile()) {
                bakFile.delete();
            }
            this.getPrivateConfFile().renameTo(bakFile);
        }
        
        /* write changes */
        pcd = StringTools.join(pc,"\n").getBytes();
        try {
            FileTools.writeFile(pcd, this.getPrivateConfFile());
            Print.logInfo("File saved: %s", this.getPrivateConfFile());
            // The flags are cleared only after a successful write, so hasChanged stays true if
            // writing fails.
            this.clearChanged();
            return null;
        } catch (IOException ioe) {
            String fileName = StringTools.trim(this.getPrivateConfFile());
            String errorMsg = "Unable to save file: " + fileName;
            Print.logException(errorMsg, ioe);
            // The first element is null because this failure does not belong to any group page.
            return new String[] { null, errorMsg };
        }
        
    }
    
}
