/*
 * Builds and runs one Swing frame that guides the user through editing the GTS configuration and
 * also hosts installation, deployment and monitoring views in a list-driven viewer. main first
 * parses command-line options and may print the version, or list or edit the configuration, and
 * then exit. Otherwise it sets logging, host and look-and-feel properties, obtains the singleton
 * frame, shows it and opens the About dialog. The constructor loads GTSProperties, builds the menu
 * bar and fills the list viewer with pages whose string keys let save() jump back to a numbered
 * configuration page that failed. The static dialog helpers all parent their dialogs on the list
 * viewer's container through getInstance, so every dialog shares the one frame. save and exit read
 * GTSProperties state, and the SystemAdmin menu works on the database through AccountRecord and
 * User.
 */
package org.valletia.opt.config;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import org.valletia.db.AccountRecord;
import org.valletia.db.DBConfig;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.User;
import org.valletia.dbtools.DBException;
import org.valletia.opt.config.views.CheckInstall;
import org.valletia.opt.config.views.ConfigComplete;
import org.valletia.opt.config.views.ConfigProperties;
import org.valletia.opt.config.views.DCServerMonitor;
import org.valletia.opt.config.views.LogFile;
import org.valletia.opt.config.views.Tomcat;
import org.valletia.opt.config.views.TrackWar;
import org.valletia.opt.config.views.UpdateTables;
import org.valletia.opt.config.views.Welcome;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VFrame;
import org.valletia.opt.ui.VList;
import org.valletia.opt.ui.VListItem;
import org.valletia.opt.ui.VListViewer;
import org.valletia.opt.ui.VMenu;
import org.valletia.opt.ui.VMenuItem;
import org.valletia.opt.ui.VOptionPane;
import org.valletia.opt.ui.VScrollPane;
import org.valletia.util.FileTools;
import org.valletia.util.HTMLTools;
import org.valletia.util.ListTools;
import org.valletia.util.MethodAction;
import org.valletia.util.OSTools;
import org.valletia.util.OrderedSet;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
*** GTS GUI configuration application
**/

public class GTSConfig
    extends VFrame
{

    // ------------------------------------------------------------------------
    // Apple/MacOSX specifics
    
    private static final String PROP_APPLE_MENUBAR           = "apple.laf.useScreenMenuBar";
    private static final String PROP_APPLE_ABOUT_NAME        = "com.apple.mrj.application.apple.menu.about.name";
    private static final String PROP_APPLE_GROWBOX_INTRUDE   = "com.apple.mrj.application.growbox.intrudes";
    private static final String PROP_APPLE_LIVE_RESIZE       = "com.apple.mrj.application.live-resize";
    private static final String PROP_APPLE_SMALL_TABS        = "com.apple.macos.smallTabs";

    // ------------------------------------------------------------------------

    private static final String PAGE_WELCOME                 = "welcome";
    private static final String PAGE_CONFIG_                 = "config_";
    private static final String PAGE_SAVE                    = "save";
    private static final String PAGE_INSTALLOG               = "installLog";
    private static final String PAGE_UPDATETABLES            = "updateTables";
    private static final String PAGE_CHECKINSTALL            = "checkinstall";
    private static final String PAGE_TOMCATSTATUS            = "tomcat";
    private static final String PAGE_WAR_                    = "war_";
    /**
     * Resolves to "war_track", the key of the servlet deployment page.
     */
    private static final String PAGE_TRACKWAR                = PAGE_WAR_ + "track";
    private static final String PAGE_LOGFILE                 = "logFile";
    private static final String PAGE_DCSERVER                = "dcserver";

    // ------------------------------------------------------------------------

    public static final String PROP_SAMPLE_OPTION            = "gtsConfig.option";

    /**
     * Applied to the frame as its background in the constructor.
     */
    public static final Color  COLOR_BACKGROUND              = new Color(0xEE, 0xEE, 0xEE);

    // ------------------------------------------------------------------------

    public static void showInfoDialog(String msg, String title)
    {
        // Each dialog helper below parents its dialog on getViewContainer, which goes through
        // getInstance, so calling one before the frame exists builds the frame first.
        VOptionPane.showInfoDialog(GTSConfig.getViewContainer(), msg, title);
    }
    
    public static void showErrorDialog(String msg, String title)
    {
        VOptionPane.showErrorDialog(GTSConfig.getViewContainer(), msg, title);
    }
    
    public static boolean showConfirmDialog(String msg, String title)
    {
        return VOptionPane.showYesNoDialog(GTSConfig.getViewContainer(), msg, title);
    }
    
    public static boolean showOkCancelDialog(String msg, String title)
    {
        return VOptionPane.showOkCancelDialog(GTSConfig.getViewContainer(), msg, title);
    }
    
    public static String showPasswordConfirmInputDialog(String msg, String title)
    {
        return VOptionPane.showPasswordConfirmInputDialog(GTSConfig.getViewContainer(), msg, title);
    }
    
    public static String showTextInputDialog(String msg, String title)
    {
        return VOptionPane.showTextInputDialog(GTSConfig.getViewContainer(), msg, title);
    }

    public static String showTextInputDialog(String msg, String title, String dftText)
    {
        return VOptionPane.showTextInputDialog(GTSConfig.getViewContainer(), msg, title, dftText);
    }

    // ------------------------------------------------------------------------
    
    public static String getFormattedCommandDisplay(String cmd[])
    {
        // Renders a command array with one argument per line: the first element follows a "% "
        // prompt, later ones are indented six spaces, and the value after a "-classpath" argument
        // is split on the platform path separator with each entry indented ten spaces. For
        // {"java","-classpath","a.jar:b.jar","Main"} on a ':' platform this gives "% java", "
        // -classpath", "          a.jar", "          b.jar", "      Main" and a closing blank
        // line. cmd must hold at least one element.
        StringBuffer sb = new StringBuffer();
        sb.append("% " + cmd[0] + "\n");
        for (int i = 1; i < cmd.length; i++) {
            sb.append("      " + cmd[i] + "\n");
            if (cmd[i].equals("-classpath")) {
                // Consumes the classpath value here, so the outer loop does not print it a second
                // time as a plain argument.
                i++;
                String cp[] = StringTools.split(cmd[i], File.pathSeparatorChar);
                for (int p = 0; p < cp.length; p++) {
                    sb.append("          " + cp[p] + "\n");
                }
            }
        }
        sb.append("\n");
        return sb.toString();
    }

    // ------------------------------------------------------------------------
    
    private static GTSConfig SingletonInstance = null;
    /**
     * Lazily builds the frame; the constructor itself stores the new instance, which is why the
     * result of new is not assigned here.
     */
    public static GTSConfig getInstance() {
        if (SingletonInstance == null) {
            new GTSConfig();
        }
        return SingletonInstance;
    }

    // ------------------------------------------------------------------------

    private GTSListViewer              listViewer          = null;
    private VMenu                      contextMenu         = null;
    private VMenuItem                  sysAdminMenuItem    = null;
    private Vector<ConfigProperties>   configPropViewList  = null;

    /**
    *** Default Constructor
    **/
    private GTSConfig()
    {
        // initialize
        super("");
        // Stored before any view or menu is built, so calls to getInstance made during
        // construction return this frame instead of constructing another.
        SingletonInstance = this;
        
        // load properties
        GTSProperties.getInstance();
        
        // background color
        this.setBackground(COLOR_BACKGROUND);
        
        // Title
        super.setTitle("GTS Configuration v" + GTSProperties.APP_VERSION +
            " [" + GTSProperties.GTS_HOME + "]");

        // MenuBar
        this.initMenuBar();
        
        // setup initial context
        final VBox content = this.getContentBox();
        content.setGBCX(0.5, 0, 1); // Fill
        content.setGBCY(0.5, 0, 1); // Fill

        // list viewer
        this.listViewer = new GTSListViewer();
        // The viewer has to exist before initListViewer runs, because that method ends by handing
        // its item list to this field.
        content.add(this.listViewer, content.getDefaultGBC());
        
        // initialize ListViewer
        this.initListViewer();
        
        // On close
        this.setActionOnClose(
            new ActionListener() { public void actionPerformed(ActionEvent ae) { GTSConfig.this.exit(); } },
            "close"
            );
        
        this.centerOnScreen(950, 700);

    }

    // ------------------------------------------------------------------------
    // Add viewable item to List Viewer 

    /**
    *** Add a viewable list item
    *** @param it   The Collections list to which items are added
    *** @param key  The list item key (identifies the viewable item)
    *** @param t    The list item title
    *** @param ena  True to enable the list item 
    *** @param prv  True to allow the 'previous' navigation button 
    *** @param nxt  True to allow the 'next' navigation button 
    *** @param comp The list item component class
    **/
    protected VListItem addListItem(List<VListItem> it,
        String key, String t, boolean ena,
        boolean prv, boolean nxt,
        Component comp)
    {
        // Each item carries its key, title and view component; the prev and next flags govern the
        // navigation buttons for that item, and the list shows items in the order of the add
        // calls.
        VListItem item = new VListItem(key, t, comp);
        item.setEnabled(ena);
        item.setAllowSelectNext(nxt);
        item.setAllowSelectPrevous(prv);
        it.add(item);
        return item;
    }
    
    /**
    *** Initialize ListViewer
    **/
    protected void initListViewer()
    {

        /* list */
        List<VListItem> itemList = new Vector<VListItem>();
        // In configuration mode the list starts with the welcome page, one numbered page per
        // property group and the save page; otherwise only the tool and monitor pages below are
        // listed.
        if (GTSProperties.CONFIG_MODE) {

            /* Welcome page */
            this.addListItem(
                itemList,
                PAGE_WELCOME,
                "Welcome (Start Here)",
                true, true, true,
                new Welcome(this,
                    GTSProperties.getInstance().getPropertyItemLoader().getWelcome()));

            /* separator */
            this.addListItem(
                itemList,
                null, null, false, true, true,
                null);

            /* Configuration pages */
            // - need to maintain a list of all ConfigPage's for update purposes
            int cfgViewCnt = 1;
            // Kept beside the list items so each ConfigProperties view built here can later be
            // reached as a group.
            this.configPropViewList = new Vector<ConfigProperties>();
            // Pages are numbered from 1 in the iteration order of the property-group map; page n
            // gets key "config_n", which save() uses to select the page named in a save error.
            for (PropertyGroup pg : GTSProperties.getInstance().getPropertyGroup().values()) {
                String desc = cfgViewCnt + ") " + pg.getDescription();
                // Pads one-digit numbers with two spaces so that "  9) ..." lines up with "10)
                // ..." in the list.
                if (cfgViewCnt < 10) { desc = "  " + desc; }
                ConfigProperties cfgView = new ConfigProperties(this, pg,
                    GTSProperties.getInstance().getPrivateConf());
                this.addListItem(
                    itemList,
                    PAGE_CONFIG_ + cfgViewCnt,
                    desc,
                    false, // Click Select Enabled
                    true,  // Allow Previous
                    true,  // Allow Next
                    cfgView);
                this.configPropViewList.add(cfgView);
                cfgViewCnt++;
            }

            /* Save Configuration page */
            this.addListItem(
                itemList,
                PAGE_SAVE,
                "Save Configuration",
                false,
                true,  // Allow Previous
                false, // Allow Next
                new ConfigComplete(this,
                    GTSProperties.getInstance().getPropertyItemLoader().getCompletion()));
            
            /* separator */
            this.addListItem(
                itemList,
                null, null, false, // Click Select Disabled
                true,  // Allow Previous
                true,  // Allow Next
                null);
            // Separator items have a null key, title and component and are never enabled; two in a
            // row here close the configuration section.
            this.addListItem(
                itemList,
                null, null, false, // Click Select Disabled
                true,  // Allow Previous
                true,  // Allow Next
                null);

        }

        /* other pages */

        /* Installation Log */
        File installLogFile = RTConfig.getFile(GTSProperties.ARG_LOGFILE,null);
        // The installation log page is listed only when the log file argument is given and names
        // an existing regular file.
        if ((installLogFile != null) && installLogFile.isFile()) {
            this.addListItem(
                itemList,
                PAGE_INSTALLOG,
                "Installation Log",
                true, true, true, // enabled, prev, next
                new LogFile(this, installLogFile, -1L));
        }

        /* Update Tables */
        this.addListItem(
            itemList,
            PAGE_UPDATETABLES,
            "UpdateTables",
            true, false, true, // enabled, prev, next
            new UpdateTables(this));

        /* Check Install */
        this.addListItem(
            itemList,
            PAGE_CHECKINSTALL,
            "CheckInstall",
            true, true, true, // enabled, prev, next
            new CheckInstall(this));

        /* Tomcat Status */
        if (!GTSProperties.isWindows()) {
            // The Tomcat status and servlet deployment pages are built only on hosts that are not
            // Windows.
            this.addListItem(
                itemList,
                PAGE_TOMCATSTATUS,
                "Tomcat Status",
                true, true, true, // enabled, prev, next
                new Tomcat(this));
        }

        /* Servlet Deployment */
        if (!GTSProperties.isWindows()) {
            // The deployment page receives the servlet names collected by getServletWarNames.
            this.addListItem(
                itemList,
                PAGE_TRACKWAR,
                "Servlet Deployment",
                true, true, true, // enabled, prev, next
                new TrackWar(this, this.getServletWarNames()));
        }

        /* separator */
        this.addListItem(
            itemList,
            null, null, false, // Click Select Disabled
            true,  // Allow Previous
            true,  // Allow Next
            null);

        /* TrackWar.log */
        String trackWarLog =
              GTSProperties.GTS_HOME
            + File.separator
            + "logs"
            + File.separator
            + "TrackWar.log";
        // Built as GTS_HOME/logs/TrackWar.log and listed whether or not the file exists, unlike
        // the installation log above.
        File trackWarLogFile = new File(trackWarLog);
        this.addListItem(
            itemList,
            PAGE_LOGFILE,
            "LogFile Monitor",
            true, true, true, // enabled, prev, next
            new LogFile(this, trackWarLogFile, 80000L));

        /* DCServer Monitor */
        this.addListItem(
            itemList,
            PAGE_DCSERVER,
            "DCServer Monitor",
            true, true, true, // enabled, prev, next
            new DCServerMonitor(this));

        // initialize list with viewable items
        this.listViewer.setListItems(itemList);

    }

    /**
    *** Returns an OrderedSet of servlets which have a corresponding .war file
    **/
    protected OrderedSet<String> getServletWarNames()
    {

        /* look for servlet war files */
        File warDir = FileTools.toFile(GTSProperties.GTS_HOME, "build");
        // Collects the files with a "war" extension in GTS_HOME/build; when the result is null,
        // only the names added afterwards end up in the set.
        File warList[] = FileTools.getFiles(warDir, new String[] { "war" }, false);

        /* build/deployment war servlets */
        OrderedSet<String> warSet = new OrderedSet<String>(true);
        if (warList != null) {
            // Strips the ".war" suffix from each name; the names are then sorted and copied into
            // the ordered set, so build/track.war and build/events.war give events, track.
            String warNames[] = new String[warList.length];
            for (int f = 0; f < warList.length; f++) {
                String n = warList[f].getName();
                if (StringTools.endsWithIgnoreCase(n, ".war")) {
                    warNames[f] = n.substring(0, n.length() - ".war".length());
                }
            }
            ListTools.toSet(ListTools.sort(warNames, null), warSet);
        }
        // Makes sure track is in the set, inserting it first when no track.war was found, so that
        // with only events.war the set becomes track, events. Names from the war-servlets argument
        // are appended after this.
        if (!warSet.contains("track")) {
            warSet.add(0, "track");
        }

        /* analyze RTConfig argument */
        warSet.addAll(RTConfig.getStringArray(GTSProperties.ARG_WARSERVLETS,null));
        
        /* return set */
        return warSet;

    }

    // ------------------------------------------------------------------------
    // MenuBar

    protected void initMenuBar()
    {
        
        /* File/Windows menu */
        boolean macMenuBar = RTConfig.getBoolean(PROP_APPLE_MENUBAR,false);
        // The File menu is built in configuration mode or whenever the screen menu bar property
        // reads false; main sets that property on macOS before the frame is built.
        if (GTSProperties.CONFIG_MODE || !macMenuBar) {
        
            /* File menu */
            VMenu file = new VMenu("File", 'F');
            this.addMenu(file);
            
            /* Save configuration */
            if (GTSProperties.CONFIG_MODE) {
                // Save is offered only in configuration mode, where save() writes the edited
                // properties.
                file.add(new VMenuItem("Save", 
                    new ActionListener() { public void actionPerformed(ActionEvent ae) { GTSConfig.this.save(); } },
                    'S'));
            }
            
            /* Exit */
            if (!macMenuBar) {
                // Exit is left out when the screen menu bar is in use, where the quit command from
                // the macOS listener set up in main reaches exitApp instead. The separator appears
                // only when Save sits above it.
                if (GTSProperties.CONFIG_MODE) {
                    file.addSeparator();
                }
                file.add(new VMenuItem("Exit", 
                    new ActionListener() { public void actionPerformed(ActionEvent ae) { GTSConfig.this.exit(); } },
                    'x').setShortcut('Q'));
            }

        }
        
        /* Utilities menu */
        String sysAdminMenuTitle = this.getSysAdminMenuTitle();
        // A null title means the SystemAdmin lookup failed with a database error. In that case the
        // Utilities menu is left out entirely and sysAdminMenuItem stays null.
        if (!StringTools.isBlank(sysAdminMenuTitle)) {
            VMenu utils = new VMenu("Utilities", 'U');
            this.addMenu(utils);
            // Kept in a field so its text can be changed after a new SystemAdmin account is
            // created.
            this.sysAdminMenuItem = new VMenuItem(sysAdminMenuTitle, 
                new ActionListener() { public void actionPerformed(ActionEvent ae) { GTSConfig.this.changeSysAdminPassword(); } },
                'S');
            utils.add(this.sysAdminMenuItem);
        }

        /* Help menu */
        VMenu help = new VMenu("Help", 'H');
        this.addMenu(help);
        
        /* About */
        help.add(new VMenuItem("About ...", 
            new ActionListener() { public void actionPerformed(ActionEvent ae) { GTSConfig.showAbout(); } },
            'a'));
        
    }
    
    // ------------------------------------------------------------------------

    public static Container getViewContainer()
    {
        // The container in which list views are shown; every static dialog helper uses it as the
        // parent.
        return GTSConfig.getInstance().listViewer.getCustomContainer();
    }
    
    public GTSListViewer getList()
    {
        return this.listViewer;
    }
    
    public VListItem getSelectedItem()
    {
        return this.getList().getSelectedItem();
    }
    
    public void refreshSelectedItem()
    {
        // Refreshes the current page's view: a scroll pane is unwrapped to its viewport view, and
        // only a VBox, such as a GTSBox, is refreshed. Nothing happens when no item is selected.
        VListItem selItem = this.getSelectedItem();
        if (selItem != null) {
            Component comp = selItem.getCustomView();
           if (comp instanceof VScrollPane) {
               comp = ((VScrollPane)comp).getViewportView();
           }
           if (comp instanceof VBox) {
               ((VBox)comp).refresh();
           }
        }
    }

    // ------------------------------------------------------------------------

    private String getSysAdminMenuTitle()
    {
        // Picks the menu title from whether a SystemAdmin account exists, and returns null when
        // the database lookup throws.
        try {
            if (AccountRecord.getSystemAdminAccount() != null) {
                return "Change SystemAdmin Password";
            } else {
                return "Create SystemAdmin Account";
            }
        } catch (DBException dbe) {
            // ignore
        }
        return null;
    }

    private void changeSysAdminPassword()
    {

        /* get current 'SystemAdmin" account */
        Account sysAdminAccount = null;
        boolean createSysAdmin = false;
        String  password = null;
        try {
            // A null account means none exists yet, so this run creates one instead of changing a
            // password; a database error ends the method after an error dialog.
            sysAdminAccount = AccountRecord.getSystemAdminAccount();
            createSysAdmin = (sysAdminAccount == null);
        } catch (DBException dbe) {
            GTSConfig.showErrorDialog(
                "Database error occurred while attempting to read 'SystemAdmin' Account:\n" +
                dbe.getMessage(),
                "Error Reading SystemAdmin Account");
            return; // return on unhandled exception
        }

        /* loop until valid password */
        for (;;) {

            /* get new password */
            if (createSysAdmin) {
                password = GTSConfig.showPasswordConfirmInputDialog(
                    "Creating New SystemAdmin Account\nPlease enter a password:", 
                    "Enter SystemAdmin password");
            } else {
                password = GTSConfig.showPasswordConfirmInputDialog(
                    "Changing SystemAdmin Password\nPlease enter a new password:",
                    "Enter SystemAdmin password");
            }
            // Loop rules: null means the dialog was cancelled and nothing is saved, and a
            // non-blank entry is trimmed and accepted. A blank entry asks the user to retry, and
            // choosing Cancel there also ends the method.
            if (password == null) {
                // canceled
                return;
            } else
            if (!StringTools.isBlank(password)) {
                password = StringTools.trim(password);
                break;
            } else {
                boolean ok = GTSConfig.showOkCancelDialog(
                    "The SystemAdmin password must not be blank.\nPlease re-enter the password",
                    "Enter New SystemAdmin Password");
                if (!ok) { return; }
                // continue loop
            }

        }

        /* save new password to admin account */
        if (createSysAdmin) {
            try {
                // Creation needs only the password; the menu item is then retitled so that it
                // offers a password change next time.
                AccountRecord.createSystemAdminAccount(password);
                if (this.sysAdminMenuItem != null) {
                    this.sysAdminMenuItem.setText(this.getSysAdminMenuTitle());
                }
            } catch (DBException dbe) {
                GTSConfig.showErrorDialog(
                    "Unable to create SystemAdmin account",
                    "Error Creating SystemAdmin Account");
                return; // return on unhandled exception
            }
            GTSConfig.showInfoDialog(
                "New SystemAdmin account created: '"+AccountRecord.getSystemAdminAccountID()+"'",
                "Changed Password");
        } else {
            try {
                // Sets the password on the existing account and writes only the password column.
                sysAdminAccount.setDecodedPassword(null, password);
                sysAdminAccount.update(new String[] { "password" });
                Print.logInfo("Updated SysAdmin Account password");
            } catch (DBException dbe) {
                GTSConfig.showErrorDialog(
                    "Error saving SystemAdmin account:\n" + dbe.getMessage(),
                    "Error Saving SystemAdmin Account");
                return; // return on unhandled exception
            }

            /* save same password to default 'admin' user */
            try {
                // Gives the account's admin user the same password. If that user does not exist
                // the step is skipped without a message, and a database error stops before the
                // success dialog.
                User adminUser = User.getUser(sysAdminAccount, User.getAdminUserID());
                if (adminUser != null) {
                    adminUser.setDecodedPassword(null, password);
                    adminUser.update(new String[] { "password" });
                    Print.logInfo("Updated SysAdmin Account 'admin' User password");
                }
            } catch (DBException dbe) {
                GTSConfig.showErrorDialog(
                    "Error saving password for SystemAdmin '" + User.getAdminUserID() + "' user:\n" + dbe.getMessage(),
                    "Error Saving Password");
                return; // return on unhandled exception
            }

            /* success */
            GTSConfig.showInfoDialog(
                "Password changed for account: '"+AccountRecord.getSystemAdminAccountID()+"'",
                "Changed Password");

        }

    }

    // ------------------------------------------------------------------------

    private static AboutDialog aboutDialog = null;
    private static Runnable    showAbout   = null;

    /**
    *** Shows the 'About' panel
    **/
    public static void showAbout()
    {

        /* create 'About' panel */
        if (aboutDialog == null) {
            // The dialog and its Runnable are created on the first call and reused on later ones.
            aboutDialog = new AboutDialog(GTSConfig.getInstance());
            showAbout = new Runnable() {
                public void run() {
                    aboutDialog.setVisible(true);
                }
            };
        }

        /* show 'About' panel */
        try {
            // The dialog is shown on the Swing event dispatch thread, so callers on other threads,
            // such as the macOS listener, queue it with invokeLater; any failure is only logged.
            if (MethodAction.isDispatchThread()) {
                showAbout.run();
            } else {
                // run on event dispatch thread
                MethodAction.invokeLater(showAbout);
            }
        } catch (Throwable th) {
            Print.logError("Unable to display 'About' panel: " + th);
        }

    }

    // ------------------------------------------------------------------------
    // Save Configuration changes

    public void save()
    {
        // GTSProperties.save returns null on success, or a pair of page number and message, either
        // of which may be null. For {"3", null} the page keyed config_3 is selected and the
        // default error text is shown.
        String savedErrMsg[] = GTSProperties.getInstance().save();
        if (savedErrMsg != null) {
            String pageNumber = savedErrMsg[0];
            if (pageNumber != null) {
                this.listViewer.setSelectedItem(PAGE_CONFIG_ + pageNumber);
            }
            String errMsg = (savedErrMsg[1] != null)?
                savedErrMsg[1] :
                "An error occurred while attempting to save the Configuration.";
            GTSConfig.showErrorDialog(errMsg, "Error Saving Configuration");
        } else {
            // After a successful save the runtime properties are reloaded and the local web
            // interface is asked to reload its configuration, with a 5000 ms limit on the request.
            RTConfig.reload(); // reload properties
            String tomcatResetMsg = "";
            boolean didResetTomcat = false;
            try {
                String host = "localhost";
                byte b[] = HTMLTools.readPage_GET(
                    "http://"+host+":8080/track/Track?page=RELOAD:XML&page_cmd=short", 
                    5000);
                // The reply is shown only when it is non-empty and shorter than 30 bytes; any
                // other reply is shown as "?".
                String s = (!ListTools.isEmpty(b) && b.length < 30)? StringTools.trim(StringTools.toStringValue(b)) : "?";
                tomcatResetMsg = "(Web-interface reinitialized: "+s+")";
                didResetTomcat = true;
            } catch (ConnectException ce) {
                // A refused connection is reported as Tomcat not running. Any other failure is
                // logged and its message shown, and in both cases the save is still reported as
                // successful.
                tomcatResetMsg = "(Tomcat does not appear to be running)";
                didResetTomcat = false;
            } catch (Throwable th) {
                Print.logException("(Unable to reinitialize web-interface)", th);
                tomcatResetMsg = "(Unable to reinitialize web-interface: "+th.getMessage()+")";
                didResetTomcat = false;
            }
            GTSConfig.showInfoDialog(
                "The Configuration has been successfully saved to file:\n" +
                "   " + GTSProperties.getInstance().getPrivateConfFile() + "\n" +
                "\n" +
                tomcatResetMsg, 
                "Save Configuration");
            // Returns the viewer to the first list item once the success message is closed.
            this.listViewer.getVList().setSelectedIndex(0);
        }
    }
    
    // ------------------------------------------------------------------------
    // Cancel Configuration changes

    public void cancel()
    {

        /* reset to first item */
        this.listViewer.getVList().setSelectedIndex(0);
        
    }
    
    // ------------------------------------------------------------------------
    // Exit application

    public static void exitApp()
    {
        // exit shows a modal dialog, so it runs on the event dispatch thread and callers on other
        // threads wait for it. If that hand-off throws, the process exits at once without asking.
        if (MethodAction.isDispatchThread()) {
            GTSConfig.getInstance().exit();
        } else {
            try {
                MethodAction.invokeAndWait(new Runnable() {
                    public void run() {
                        GTSConfig.getInstance().exit();
                    }
                });
            } catch (Throwable th) {
                System.exit(0);
            }
        }
    }
        
    public void exit()
    {
        
        /* confirm exit */
        boolean changed = GTSProperties.getInstance().hasChanged();
        boolean ok = false;
        // Unsaved changes only change the wording of the confirmation; a No answer leaves the
        // application running.
        if (changed) {
            ok = VOptionPane.showYesNoDialog(this, "All changes will be lost!\nAre you sure you want to exit this application?", "Confirm Exit");
        } else {
            ok = VOptionPane.showYesNoDialog(this, "Are you sure you want to exit this application?", "Confirm Exit");
        }
        if (!ok) {
            return;
        }

        /* exit */
        System.exit(0);

    }

    // ------------------------------------------------------------------------

    public static class GTSBox extends VBox {
        /**
         * Base view for pages; it holds the owning frame and a view name that is cached for error
         * messages.
         */
        private String viewName = null;
        private GTSConfig gtsConfig = null;
        public GTSBox(GTSConfig gtsConfig) {
            super(null, null, false); // no title/icon
            this.gtsConfig = gtsConfig;
        }
        public GTSConfig getGTSConfig() {
            return this.gtsConfig;
        }
        public String getViewName() {
            if (this.viewName == null) {
                // The view name is the class name without its package and is cached after the
                // first call. For example "org.valletia.opt.config.views.Tomcat" becomes "Tomcat".
                // A name with no '.' is used whole, because lastIndexOf returns -1.
                String clzName = StringTools.className(this);
                int p = clzName.lastIndexOf(".");
                this.viewName = clzName.substring(p + 1);
            }
            return this.viewName;
        }
        public void refresh() {
            // Lets the base VBox refresh first and then runs the subclass hook. Any Throwable from
            // the hook is logged and shown as an Internal Error dialog naming the view instead of
            // reaching the caller.
            super.refresh();
            try {
                this._refresh();
            } catch (Throwable th) {
                Print.logException("Refresh error [" + this.getViewName() + "]", th);
                GTSConfig.showErrorDialog(
                    "'" + this.getViewName() + "' Screen update error\n" + th.toString() + "\n" + "(See log file for details)",
                    "Internal Error");
            }
        }
        /**
         * Empty by default; views override it for their own update work.
         */
        protected void _refresh() {
            // override to perform any refresh tasks
        }
    }

    // ------------------------------------------------------------------------

    private class GTSListViewer
        extends VListViewer
    {
    
        public GTSListViewer() {
            super("Configuration Checklist", null, true);
            this.addSelectionListener(new VList.VListSelectionListener() {
                public void selectionChanged(VList list) {
                    list.getSelectedItem();
                }
            });
            this.setPreferredListWidth(200);
        }
        
        // called by VListViewer to create VList ------------------------------
        
        public VList createVList(String listTitle) {
            // Delegates unchanged to VListViewer when it creates the list.
            return super.createVList(listTitle);
        }
        
    }

    // ========================================================================

    public static void main(String argv[])
    {

        /* initialize */
        DBConfig.cmdLineInit(argv,true);  // main

        /* arguments */
        if ((argv.length > 0) && argv[0].startsWith("-" + GTSProperties.ARG_VERSION[0])) {
            // Either a first argument starting with "-" plus the first version option name, or the
            // version option set through RTConfig, prints the application version and exits before
            // any interface work.
            System.out.println(GTSProperties.APP_VERSION);
            System.exit(0);
        } else
        if (RTConfig.getBoolean(GTSProperties.ARG_VERSION, false)) {
            System.out.println(GTSProperties.APP_VERSION);
            System.exit(0);
        }

        /* RTConfig: set log level */
        int logLevel = Print.parseLogLevel(RTConfig.getString(GTSProperties.ARG_LOG,null), Print.LOG_INFO);
        // The log argument sets both the log level and the log header level, defaulting to info
        // when it is missing.
        Print.setLogLevel(logLevel);
        Print.setLogHeaderLevel(logLevel);

        /* save Host information */
        try {
            // Stores the local host name and its address as HostName and HostAddress. The host
            // argument, or the local name when it is absent, is resolved only so that an unknown
            // name raises the exception, and the result is dropped. A lookup failure is logged and
            // startup continues.
            String hostname = java.net.InetAddress.getLocalHost().getHostName();
            RTConfig.setString("HostName", hostname);
            InetAddress hostip = InetAddress.getByName(hostname);
            RTConfig.setString("HostAddress", hostip.getHostAddress());
            java.net.InetAddress.getAllByName(RTConfig.getString(GTSProperties.ARG_HOST,hostname));
        } catch (UnknownHostException uhe) {
            Print.logException("Error obtaining local host name (name not specified in '/etc/hosts'?)", uhe);
        }

        /* initialize GTSProperties */
        GTSProperties.getInstance();

        /* list Config? */
        if (RTConfig.getBoolean(GTSProperties.ARG_LIST_CONFIG,false)) {
            // Listing or editing the configuration is a console action that exits without opening
            // the frame.
            GTSProperties.getInstance().listConfig();
            System.exit(0);
        }

        /* edit Config? */
        if (RTConfig.getBoolean(GTSProperties.ARG_EDIT_CONFIG,false)) {
            GTSProperties.getInstance().editConfig();
            System.exit(0);
        }

        /* Set look-and-feel */
        String laf = VFrame.setLookAndFeel(RTConfig.getString("laf",null));
        // The look-and-feel is set before the frame exists so that its components are created
        // under it; the value the call returns is logged.
        Print.logInfo("Set LookAndFeel: " + laf);

        /* look for Macintosh specific properties */
        if (OSTools.isMacOSX()) {
            // These macOS properties are set before getInstance builds the frame and its menu bar.
            System.setProperty(PROP_APPLE_MENUBAR         , "true");
            System.setProperty(PROP_APPLE_ABOUT_NAME      , "GTSConfig");
            try {
                // The macOS application listener is loaded by class name through MethodAction. It
                // is given an ActionListener that maps the "quit" and "about" commands to exitApp
                // and showAbout, and any error, including a missing class, is only logged.
                String malClz = "org.valletia.extra.macosx.MacAppListener";
                (new MethodAction(
                    malClz, 
                    new Class[] { ActionListener.class }
                    )).invoke(new Object[] {
                        new ActionListener() {
                            public void actionPerformed(ActionEvent ae) {
                                if ("quit".equals(ae.getActionCommand())) {
                                    GTSConfig.exitApp();
                                } else
                                if ("about".equals(ae.getActionCommand())) {
                                    GTSConfig.showAbout();
                                }
                            }
                        }
                    });
            } catch (Throwable th) { // includes Error
                Print.logError("Unable to initialize Mac ApplicationListener: " + th);
            }
        }

        /* start GTS Configuration User Interface */
        try {
            // Builds the frame, shows it, selects the first page and opens the About dialog. A
            // HeadlessException exits with status 1 and any other failure with status 2.
            GTSConfig gtsConfig = GTSConfig.getInstance(); // default top window
            gtsConfig.setVisible(true);
            gtsConfig.listViewer.getVList().setSelectedIndex(0);
            GTSConfig.showAbout(); // show About dialog
        } catch (java.awt.HeadlessException he) {
            Print.logException("ERROR: GTSConfig must be run from the computer console", he);
            System.exit(1);
        } catch (Throwable th) {
            Print.logException("ERROR", th);
            System.exit(2);
        }

    }

}
