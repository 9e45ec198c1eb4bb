/*
 * Shows a panel that runs the database table initializer and lets the user copy or email its log.
 * runUpdateTables asks for a database root user, a password and two options. It then starts a
 * worker thread that builds the platform's command (initdb.sh, initdb.bat, or otherwise a Java
 * command naming DBConfig), echoes it with the password masked, runs it in the embedded shell and
 * can follow it with the sample-data loader. All output lands in the shell's stdout area, which
 * the copy and email buttons then read. initDBRunning is raised before the worker starts and
 * lowered when it ends, and runUpdateTables does nothing while it is non-zero.
 */
package org.valletia.opt.config.views;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import org.valletia.db.DBConfig;
import org.valletia.dbtools.DBProvider;
import org.valletia.opt.config.GTSConfig;
import org.valletia.opt.config.GTSProperties;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VCheckBox;
import org.valletia.opt.ui.VFiller;
import org.valletia.opt.ui.VLabel;
import org.valletia.opt.ui.VOptionPane;
import org.valletia.opt.ui.VSeparator;
import org.valletia.opt.ui.VShell;
import org.valletia.opt.ui.VTextArea;
import org.valletia.opt.ui.VTextField;
import org.valletia.util.HTMLTools;
import org.valletia.util.ListTools;
import org.valletia.util.OSTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.SendMail;
import org.valletia.util.StringTools;

public class UpdateTables 
    extends GTSConfig.GTSBox
{

    // ------------------------------------------------------------------------

    public static final String SUPPORT_CENTER   = "Support Center";
    
    // ------------------------------------------------------------------------

    private static final boolean RUN_INITDB_SH = false;

    // ------------------------------------------------------------------------

    private VShell              execShell           = null;
    /**
     * The log area is shared by the printing helpers, the clipboard button and emailUpdateTables;
     * when the shell is used it is the shell's stdout pane, so command output and the helper lines
     * mix in one place.
     */
    private VTextArea           textOutput          = null;
    private Print.RedirectStream textOutputStream   = null;
    
    /**
     * Both buttons stay disabled until the first run starts.
     */
    private VButton             emailBtn            = null;
    private VButton             clipboardBtn        = null;
    
    /**
     * Non-zero while a worker thread is running the initializer; runUpdateTables ignores clicks
     * until that thread lowers it.
     */
    private int                 initDBRunning       = 0;

    // ------------------------------------------------------------------------

    public UpdateTables(GTSConfig gtsConfig)
    {
        super(gtsConfig);
        
        /* label */
        VBox labelBox = new VBox(null, null, false);
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(labelBox, this.getDefaultGBC());
        labelBox.setGBCX(0.5, 0, 1);
        labelBox.setGBCY(0.0, 0, 1);
        // The fillers in columns 0 and 2 share the spare width (weight 0.5 each) with the label in
        // column 1, which keeps the text centred.
        labelBox.add(new VFiller(), labelBox.getDefaultGBC());
        VLabel label = new VLabel();
        GridBagConstraints labelGBC = VBox.NewGBC();
        VBox.SetGBCX(labelGBC, 0.5, 1, 1);   // weightX, gridX, gridWidth
        VBox.SetGBCY(labelGBC, 0.0, 0, 1);   // weightY, gridY, gridHeight
        labelGBC.fill    = GridBagConstraints.HORIZONTAL;
        labelGBC.anchor  = GridBagConstraints.CENTER;
        labelBox.add(label, labelGBC);
        label.setText(
            "\"UpdateTables\" initializes the database and/or updates existing tables columns.\n" +
            "Click \"Run UpdateTables\" below to run and display the UpdateTables logs.");
        labelBox.setGBCX(0.5, 2, 1);
        labelBox.setGBCY(0.0, 0, 1);
        labelBox.add(new VFiller(), labelBox.getDefaultGBC());

        /* separator */
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.0, 1, 1);
        this.add(new VSeparator(), this.getDefaultGBC());

        /* initDB output */
        boolean USE_SHELL = true;
        // Only this branch creates execShell, which the worker thread in runUpdateTables uses to
        // run every command; textOutput is then the shell's stdout pane.
        if (USE_SHELL) {
            this.execShell = new VShell();
            this.execShell.combineOutput(true);
            this.execShell.setStdinHidden(true);
            this.execShell.setLineWrap(false);
            this.setGBCX(0.5, 0, 1);
            this.setGBCY(0.5, 2, 1);
            this.add(this.execShell, this.getDefaultGBC());
            this.textOutput = this.execShell.getStdoutTextArea();
        } else {
            this.textOutput = new VTextArea(null, null, false);
            this.textOutput.setReadOnly(true);
            this.textOutput.setTextFont(VBox.FONT_MONOSPACED_PLAIN);
            this.textOutput.setLineWrap(false);
            this.setGBCX(0.5, 0, 1);
            this.setGBCY(0.5, 2, 1);
            this.add(this.textOutput, this.getDefaultGBC());
        }
        // Forwards each printed string to textPrint, so anything written to this stream lands in
        // the log with backslashes shown as slashes.
        this.textOutputStream = new Print.RedirectStream() {
            public void print(String s) {
                UpdateTables.this.textPrint(s);
            }
        };

        /* copy button */
        this.clipboardBtn = new VButton("Copy to Clipboard");
        this.clipboardBtn.setEnabled(false);
        this.clipboardBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                UpdateTables.this.textOutput.copyToClipboard();
                GTSConfig.showInfoDialog("The UpdateTables log has been copied to the clipboard", "UpdateTables Clipboard");
            }
        });

        /* email button */
        this.emailBtn = new VButton("EMail to " + SUPPORT_CENTER);
        this.emailBtn.setEnabled(false);
        this.emailBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                UpdateTables.this.emailUpdateTables();
            }
        });

        /* run UpdateTables button */
        final VButton updateBtn = new VButton("Run UpdateTables");
        updateBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                UpdateTables.this.runUpdateTables();
            }
        });
        VBox buttonBox = new VBox(null, null, false);
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.0, 3, 1);
        this.add(buttonBox, this.getDefaultGBC());
        buttonBox.setGBCX(0.5, 0, 1);
        buttonBox.setGBCY(0.0, 0, 1);
        // The fillers in columns 0 and 4 take all the spare width and centre the three buttons;
        // padX 20 spaces the copy and email buttons from their neighbours.
        buttonBox.add(new VFiller(), buttonBox.getDefaultGBC());
        buttonBox.setGBCX(0.0, 1, 1);
        buttonBox.setGBCY(0.0, 0, 1);
        buttonBox.add(updateBtn, buttonBox.getDefaultGBC());
        buttonBox.setGBCX(0.0, 2, 1, 20, 0); // weightX, gridX, gridWidth, padX, padY
        buttonBox.setGBCY(0.0, 0, 1);
        buttonBox.add(this.clipboardBtn, buttonBox.getDefaultGBC());
        buttonBox.setGBCX(0.0, 3, 1, 20, 0); // weightX, gridX, gridWidth, padX, padY
        buttonBox.setGBCY(0.0, 0, 1);
        buttonBox.add(this.emailBtn, buttonBox.getDefaultGBC());
        buttonBox.setGBCX(0.5, 4, 1);
        buttonBox.setGBCY(0.0, 0, 1);
        buttonBox.add(new VFiller(), buttonBox.getDefaultGBC());

    }

    // ------------------------------------------------------------------------

    protected void _refresh()
    {
    }

    // ------------------------------------------------------------------------

    private void textPrintln(String s)
    {
        // display backslashes as forward slashes
        s = StringTools.replace(s, "\\", "/");
        // E.g. "C:\gts\bin" is shown as "C:/gts/bin", followed by a newline.
        this.textOutput.appendText(s + "\n", true);
    }

    private void textPrint(String s)
    {
        // display backslashes as forward slashes
        s = StringTools.replace(s, "\\", "/");
        this.textOutput.appendText(s, true);
    }

    // ------------------------------------------------------------------------

    private void runUpdateTables()
    {

        // A click while the worker runs is ignored without any message.
        if (this.initDBRunning == 0) {

            /* clear output */
            this.textOutput.setText("");

            /* get user ID and password */
            String dbName = DBProvider.getProvider().getJDBCName();
            final VTextField  rootUserTF   = new VTextField(null, null, false, true);
            final  VTextField rootPassTF   = new VTextField(null, null, false, true);
            final VCheckBox   loadDemoCB   = new VCheckBox("(Re)Load 'Demo' Sample Data", false);
            final VCheckBox   sysAdminCB   = new VCheckBox("Create 'sysadmin' Account", false/*selected*/);
            Object dialogFields[] = new Object[] {
                "'" + dbName + "' Database Provider:\n" +
                "Enter database root user/password (if required),\n" +
                "or click 'Cancel' to cancel update request.",
                new VSeparator(),
                "Database Root User:",      rootUserTF, 
                "Database Root Password:",  rootPassTF,
                new VSeparator(),
                loadDemoCB,
                sysAdminCB,
            };
            // Cancel returns false and aborts before initDBRunning is raised, so nothing has to be
            // undone.
            boolean rtn = VOptionPane.showOkCancelDialog(GTSConfig.getViewContainer(), dialogFields, "Database Root User/Password");
            if (!rtn) { 
                return;
            }
            // The values are read into finals here, on the calling thread, because the worker
            // thread below captures them.
            final String rootUser  = rootUserTF.getText();
            final String rootPass  = rootPassTF.getText();
            final boolean loadDemo = loadDemoCB.isSelected();
            final boolean sysAdmin = sysAdminCB.isSelected();

            /* run initdb */
            this.initDBRunning++;
            this.textOutput.setText("");
            this.textPrintln(StringTools.replicateString("=",80));
            this.textPrintln("");
            // The log header names the service account, which also travels with an emailed log.
            this.textPrintln("UpdateTables log output [" + GTSProperties.getServiceAccountID() + "]");
            new Thread() {
                public void run() {
                    int execRtn = -1;
                    // Scripts are found under GTS_HOME, e.g. <GTS_HOME>/bin/initdb.sh and
                    // <GTS_HOME>/sampleData/loadSampleData.sh, joined with the platform separator.
                    String gtsHome_ = GTSProperties.GTS_HOME + File.separator;
                    String binDir   = gtsHome_ + "bin" + File.separator;
                    if (GTSProperties.isUnixOrMac()) {
                        try {
                            String initdbCmd = binDir + "initdb.sh";
                            // Unix options use '='. E.g. user "root", password "pw" and sysadmin
                            // ticked give "<bin>/initdb.sh -tables=tca -rootUser=root -rootPass=pw
                            // -createSysAdmin", echoed with "-rootPass=****". Here -rootPass is
                            // added whenever a user is given, even with a blank password.
                            initdbCmd += " -tables=tca";
                            if (!StringTools.isBlank(rootUser)) {
                                initdbCmd += " -rootUser="      + rootUser + 
                                             " -rootPass="      + rootPass;
                            }
                            if (sysAdmin) {
                                initdbCmd += " -createSysAdmin";
                            }
                            // mask the root password in the displayed command
                            String initdbShow = StringTools.isBlank(rootPass)? initdbCmd :
                                StringTools.replace(initdbCmd, " -rootPass=" + rootPass, " -rootPass=****");
                            UpdateTables.this.textPrintln("% " + initdbShow);
                            UpdateTables.this.textPrintln("");
                            // This blocks the worker until the script ends; an interrupt leaves
                            // execRtn at -1.
                            execRtn = UpdateTables.this.execShell.execCommand(initdbCmd);
                            UpdateTables.this.textPrintln("");
                        } catch (InterruptedException ie) {
                            // canceled
                        }
                        // Sample data loads only if initdb ran (execRtn not negative), whatever
                        // its exit code. The loader's own result then replaces execRtn, so the
                        // final Done or failure line reflects the loader.
                        if ((execRtn >= 0) && loadDemo) {
                            UpdateTables.this.textPrintln (StringTools.replicateString("=",80));
                            UpdateTables.this.textPrintln("");
                            try {
                                String loadDemoCmd = gtsHome_ + "sampleData" + File.separator + "loadSampleData.sh";
                                UpdateTables.this.textPrintln("Loading sample data ...");
                                UpdateTables.this.textPrintln("% " + loadDemoCmd);
                                UpdateTables.this.textPrintln("");
                                execRtn = UpdateTables.this.execShell.execCommand(loadDemoCmd);
                                UpdateTables.this.textPrintln("");
                            } catch (InterruptedException ie) {
                                // canceled
                            }
                        }    
                        UpdateTables.this.textPrintln(StringTools.replicateString("=",80));
                        UpdateTables.this.textPrintln("");
                    } else
                    if (GTSProperties.isWindows()) {
                        try {
                            // Windows options use ':' instead of '=', and -rootPass is added only
                            // when both user and password are non-blank; e.g. user "root" with no
                            // password gives "<bin>/initdb.bat -tables:tca -rootUser:root".
                            String initdbCmd = StringTools.replace(binDir, "\\", "/") + "initdb.bat";
                            initdbCmd += " -tables:tca";
                            if (!StringTools.isBlank(rootUser)) {
                                initdbCmd += " -rootUser:" + rootUser;
                                if (!StringTools.isBlank(rootPass)) {
                                    initdbCmd += " -rootPass:" + rootPass;
                                }
                            }
                            if (sysAdmin) {
                                initdbCmd += " -createSysAdmin";
                            }
                            // Only the script path has its backslashes turned into slashes; the user
                            // and password are passed as typed.
                            // mask the root password in the displayed command
                            String initdbShow = StringTools.isBlank(rootPass)? initdbCmd :
                                StringTools.replace(initdbCmd, " -rootPass:" + rootPass, " -rootPass:****");
                            UpdateTables.this.textPrintln("> " + initdbShow);
                            UpdateTables.this.textPrintln("");
                            execRtn = UpdateTables.this.execShell.execCommand(initdbCmd);
                        } catch (InterruptedException ie) {
                            // canceled
                        }
                        UpdateTables.this.textPrintln(StringTools.replicateString("=",80));
                        UpdateTables.this.textPrintln("");
                        // As on Unix, the loader runs only when initdb returned a non-negative
                        // value, and its result is the one judged at the end.
                        if ((execRtn >= 0) && loadDemo) {
                            try {
                                String loadDemoCmd = gtsHome_ + "sampleData" + File.separator + "loadSampleData.bat";
                                UpdateTables.this.textPrintln("Loading sample data ...");
                                UpdateTables.this.textPrintln("% " + loadDemoCmd);
                                UpdateTables.this.textPrintln("");
                                execRtn = UpdateTables.this.execShell.execCommand(loadDemoCmd);
                            } catch (InterruptedException ie) {
                                // canceled
                            }    
                            UpdateTables.this.textPrintln(StringTools.replicateString("=",80));
                            UpdateTables.this.textPrintln("");
                        }
                        
                    } else {
                        // On any other OS the initializer runs as a Java process. The current
                        // command-line properties are copied as arguments, then -initTables,
                        // -tables:tca, the root options and -createSysAdmin are appended, and
                        // OSTools builds the full command from GTSProperties.CLASSPATH and
                        // DBConfig's class name.
                        try {
                            String dbCfg = StringTools.className(DBConfig.class);
                            String args[] = RTConfig.getCommandLineProperties().toStringArray(true);
                            args = ListTools.add(args, "-initTables");
                            args = ListTools.add(args, "-tables:tca");
                            if (!StringTools.isBlank(rootUser)) {
                                args = ListTools.add(args, "-rootUser:" + rootUser);
                                args = ListTools.add(args, "-rootPass:" + rootPass);
                            }
                            if (sysAdmin) {
                                args = ListTools.add(args, "-createSysAdmin");
                            }
                            String cmd[] = OSTools.createJavaCommand(GTSProperties.CLASSPATH, dbCfg, args);
                            // mask the root password in the displayed command
                            String cmdShow[] = (cmd != null)? new String[cmd.length] : null;
                            for (int i = 0; (cmd != null) && (i < cmd.length); i++) {
                                cmdShow[i] = ((cmd[i] != null) && cmd[i].startsWith("-rootPass:"))? "-rootPass:****" : cmd[i];
                            }
                            UpdateTables.this.textPrint(GTSConfig.getFormattedCommandDisplay(cmdShow));
                            execRtn = UpdateTables.this.execShell.execCommand(cmd);
                        } catch (InterruptedException ie) {
                            // canceled
                        }
                        UpdateTables.this.textPrintln(StringTools.replicateString("=",80));
                        UpdateTables.this.textPrintln("");
                        // No loader is run on this path; the checkbox only yields a notice.
                        if ((execRtn >= 0) && loadDemo) {
                            UpdateTables.this.textPrintln("(Loading sample data not supported)");
                        }
                    }
                    UpdateTables.this.textPrintln("");
                    // execRtn is -1 when a command was interrupted or never ran. Any non-negative
                    // result, including a non-zero exit code, prints "Done.".
                    if (execRtn < 0) {
                        UpdateTables.this.textPrintln("*** Command failed ***");
                    } else {
                        UpdateTables.this.textPrintln("Done.");
                    }
                    // The counter is lowered last, after all output, so the next run can start
                    // only once this log is complete.
                    UpdateTables.this.initDBRunning--;
                }
            }.start();
            // The buttons are enabled as soon as the worker starts, so a partial log can be copied
            // or emailed while the command is still running.
            this.clipboardBtn.setEnabled(true);
            this.emailBtn.setEnabled(true);
            
        }

    }

    // ------------------------------------------------------------------------

    private void emailUpdateTables()
    {

        /* service account */
        String serviceAcct = GTSProperties.getServiceAccountID();
        String serviceName = GTSProperties.getServiceAccountName();
        String toAddr = GTSProperties.getString(GTSProperties.PROP_PROVIDER_EMAIL, "");
        String fromAddr = GTSProperties.getString(GTSProperties.PROP_DOMAIN_EMAIL, null);
        // The domain address is used as sender unless it is blank or at the placeholder domain
        // tested here. The SMTP user address is then tried under the same test, and the email is
        // abandoned with an error if that fails too.
        if (StringTools.isBlank(fromAddr) || fromAddr.endsWith("example.com")) {
            fromAddr = GTSProperties.getString("smtp.user.emailAddress", null);
            if (StringTools.isBlank(fromAddr) || fromAddr.endsWith("example.com")) {
                GTSConfig.showErrorDialog("The 'From' EMail address has not yet been defined.", "UpdateTables EMail");
                return;
            }
        }
        
        /* confirm */
        boolean okSend = GTSConfig.showConfirmDialog("Confirm email UpdateTables log to\n" + toAddr, "Confirm UpdateTables EMail");
        if (!okSend) {
            return;
        }

        /* subject/body */
        String attachName = "initdb.out";
        // E.g. account "demo" named "Demo Service" gives the subject "[demo] Demo Service -
        // initdb.out".
        String subject = "[" + serviceAcct + "] " + serviceName + " - " + attachName;
        String body = "Attached:\n" + attachName;

        /* attachments */
        byte ciOut[] = this.textOutput.getTextInterface().getText().getBytes();
        SendMail.Attachment attach = new SendMail.Attachment(ciOut, attachName, HTMLTools.MIME_PLAIN());
        
        /* setup thread model */
        SendMail.SetThreadModel("current");

        /* send email */
        SendMail.SmtpProperties smtpProps = null; // use configured SMTP properties
        // The returned flag picks the success or the error dialog.
        boolean sent = SendMail.send(fromAddr, toAddr/*To*/, subject, body, attach, smtpProps);
        if (sent) {
            GTSConfig.showInfoDialog("UpdateTables Log EMail Sent to\n" + toAddr, "UpdateTables EMail");
        } else {
            GTSConfig.showErrorDialog("Unable to send UpdateTables Log", "UpdateTables EMail");
        }
    }

    // ------------------------------------------------------------------------

}
