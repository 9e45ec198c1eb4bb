/*
 * A setup panel that runs an installation check and shows its log, then lets the user copy that
 * log or email it. Pressing "Run CheckInstall" clears the output area, prints a header and starts
 * a background thread. That thread runs a checkInstall script through the embedded VShell, a shell
 * script on Unix or Mac, a batch file on Windows, or a Java command on other systems. The shell's
 * standard-output text area is the same area that textPrint writes to, so the header and the
 * command output end up in one log. The counter checkInstallRunning stops a second run from
 * starting while one is active. The copy and email buttons read the area's current text when they
 * are clicked.
 */
package org.valletia.opt.config.views;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import org.valletia.opt.config.GTSConfig;
import org.valletia.opt.config.GTSProperties;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VFiller;
import org.valletia.opt.ui.VLabel;
import org.valletia.opt.ui.VSeparator;
import org.valletia.opt.ui.VShell;
import org.valletia.opt.ui.VTextArea;
import org.valletia.util.HTMLTools;
import org.valletia.util.OSTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.SendMail;
import org.valletia.util.StringTools;

/**
 * Panel built on GTSConfig.GTSBox. Its grid has the banner in row 0, a separator in row 1, the
 * output in row 2 and the buttons in row 3.
 */
public class CheckInstall
    extends GTSConfig.GTSBox
{

    // ------------------------------------------------------------------------

    public static final String  SUPPORT_CENTER               = "Support Center";

    // ------------------------------------------------------------------------

    private static final boolean RUN_CHECKINSTALL_SH         = false;

    // ------------------------------------------------------------------------

    private VShell               execShell                    = null;

    /**
     * The area that both the header lines and the command output are written to, and that the copy
     * and email actions read from.
     */
    private VTextArea            textOutput                   = null;

    /**
     * Stream whose print calls are forwarded to textPrint, so any text sent through it gets the
     * same backslash conversion.
     */
    private Print.RedirectStream textOutputStream             = null;

    /**
     * Disabled until the first run has been started.
     */
    private VButton              emailBtn                     = null;

    private VButton              clipboardBtn                 = null;

    /**
     * Holds 0 when no check is running. The calling thread increments it before starting the
     * worker, and the worker decrements it when it ends. It is volatile so that the worker's
     * decrement is visible to the next button click.
     */
    private volatile int         checkInstallRunning          = 0;

    // ------------------------------------------------------------------------

    public CheckInstall(final GTSConfig gtsCfg)
    {
        // Rows are placed by the second argument of setGBCY. The output row (2) is the only row
        // with vertical weight, so it takes up the extra height when the panel is resized.
        super(gtsCfg);

        /* banner */
        VBox labelBox = new VBox(null, null, false);
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(labelBox, this.getDefaultGBC());
        {
            labelBox.setGBCX(0.5, 0, 1);
            labelBox.setGBCY(0.0, 0, 1);
            labelBox.add(new VFiller(), labelBox.getDefaultGBC());

            /* label */
            VLabel label = new VLabel();
            GridBagConstraints labelGBC = VBox.NewGBC();
            VBox.SetGBCX(labelGBC, 0.5, 1, 1);
            VBox.SetGBCY(labelGBC, 0.0, 0, 1);
            labelGBC.fill   = GridBagConstraints.HORIZONTAL;
            labelGBC.anchor = GridBagConstraints.CENTER;
            labelBox.add(label, labelGBC);
            label.setText(
                "\"CheckInstall\" verifies that the components are property configured.\n"+
                "Click \"Run CheckInstall\" below to run and display the CheckInstall logs.");

            labelBox.setGBCX(0.5, 2, 1);
            labelBox.setGBCY(0.0, 0, 1);
            labelBox.add(new VFiller(), labelBox.getDefaultGBC());
        }

        /* separator */
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.0, 1, 1);
        this.add(new VSeparator(), this.getDefaultGBC());
        
        /* text output */
        boolean USE_SHELL = true;
        if (USE_SHELL) {
            // use shell
            this.execShell = new VShell();
            this.execShell.combineOutput(true);
            this.execShell.setStdinHidden(true);
            this.execShell.setLineWrap(false);
            this.setGBCX(0.5, 0, 1);
            this.setGBCY(0.5, 2, 1);
            this.add(this.execShell, this.getDefaultGBC());
            // The shell's own stdout area is reused as textOutput. That way, lines printed by this
            // class and output from the executed command share one buffer.
            this.textOutput = this.execShell.getStdoutTextArea();
        } else {
            // use text area
            this.textOutput = new VTextArea(null, null, false);
            this.textOutput.setReadOnly(true);
            this.textOutput.setTextFont(VBox.FONT_MONOSPACED_PLAIN);
            this.textOutput.setLineWrap(false);
            this.setGBCX(0.5, 0, 1);
            this.setGBCY(0.5, 2, 1);
            this.add(this.textOutput, this.getDefaultGBC());
        }
        // Every print call is routed through textPrint, so backslashes are converted to forward
        // slashes before the text is appended.
        this.textOutputStream = new Print.RedirectStream() {
            public void print(String text) {
                textPrint(text);
            }
        };
        
        /* buttons */
        this.clipboardBtn = new VButton("Copy to Clipboard");
        // Stays disabled until runCheckInstall has started at least one run.
        this.clipboardBtn.setEnabled(false); // conditionally enabled
        this.clipboardBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Copies whatever the output area holds at the moment of the click, which can
                // include output from a run that is still in progress.
                textOutput.copyToClipboard();
                GTSConfig.showInfoDialog(
                    "The CheckInstall log has been copied to the clipboard",
                    "CheckInstall Clipboard");
            }
        });
        this.emailBtn = new VButton("EMail to Support Center");
        this.emailBtn.setEnabled(false); // conditionally enabled
        // Sends the current contents of the output area as an attachment named checkInstall.out.
        // No file on disk is read.
        this.emailBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // this will Email the "checkInstall.out" file
                emailCheckInstall();
            }
        });
        VButton updateBtn = new VButton("Run CheckInstall");
        updateBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The click is ignored if a run is already active, because of the
                // checkInstallRunning guard.
                runCheckInstall();
            }
        });
        VBox buttonBox = new VBox(null, null, false);
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.0, 3, 1);
        this.add(buttonBox, this.getDefaultGBC());
        {
            buttonBox.setGBCX(0.5, 0, 1);
            buttonBox.setGBCY(0.0, 0, 1);
            buttonBox.add(new VFiller(), buttonBox.getDefaultGBC());
            buttonBox.setGBCX(0.0, 1, 1);
            buttonBox.setGBCY(0.0, 0, 1);
            // The fillers with weight 0.5 on both sides center the three buttons. The buttons
            // themselves have zero horizontal weight.
            buttonBox.add(updateBtn, buttonBox.getDefaultGBC());
            buttonBox.setGBCX(0.0, 2, 1, 20, 0);
            buttonBox.setGBCY(0.0, 0, 1);
            buttonBox.add(this.clipboardBtn, buttonBox.getDefaultGBC());
            buttonBox.setGBCX(0.0, 3, 1, 20, 0);
            buttonBox.setGBCY(0.0, 0, 1);
            buttonBox.add(this.emailBtn, buttonBox.getDefaultGBC());
            buttonBox.setGBCX(0.5, 4, 1);
            buttonBox.setGBCY(0.0, 0, 1);
            buttonBox.add(new VFiller(), buttonBox.getDefaultGBC());
        }
        
    }

    // ------------------------------------------------------------------------

    protected void _refresh()
    {
        // does nothing
    }

    // ------------------------------------------------------------------------

    private void textPrintln(String text)
    {
        // Every backslash in the text is replaced, so an input of "C:\gts\bin" is shown as
        // "C:/gts/bin".
        text = StringTools.replace(text,"\\","/"); // needed for Windows
        this.textOutput.appendText(text + "\n", true);
    }

    private void textPrint(String text)
    {
        text = StringTools.replace(text,"\\","/"); // needed for Windows
        // Same conversion as textPrintln, but no newline is added, so the caller decides where
        // lines break.
        this.textOutput.appendText(text, true);
    }

    // ------------------------------------------------------------------------
    
    private void runCheckInstall()
    {
        // A run starts only when the counter is 0. A click made while a run is active does
        // nothing, and no message is shown.
        if (this.checkInstallRunning == 0) {
            this.checkInstallRunning++;
            // The area is cleared before the header is written, so a later copy or email contains
            // only this run's log.
            this.textOutput.setText("");
            this.textPrintln(StringTools.replicateString("=", 80));
            this.textPrintln("CheckInstall log output [" + GTSProperties.getServiceAccountID() + "]");
            // The command runs on its own thread so that the caller is not blocked while the shell
            // collects output.
            new Thread() {
                public void run() {
                    
                    /* 
                     * Run checkInstall.* in a separate runtime environment and 
                     * capture the output of the standard output/error streams.
                     */
                    int execRtn = -1;
                    // Example: a GTS_HOME of "/opt/gts" on Unix gives "/opt/gts/bin/", and the
                    // command then becomes "/opt/gts/bin/checkInstall.sh -full".
                    String binDir = GTSProperties.GTS_HOME + File.separator + "bin" + File.separator;
                    // The operating-system checks are made in order: Unix or Mac first, then
                    // Windows, then a Java fallback for everything else.
                    if (GTSProperties.isUnixOrMac()) {
                        String cmd = binDir + "checkInstall.sh -full";
                        textPrintln("% " + cmd);
                        textPrintln("");
                        try {
                            execRtn = execShell.execCommand(cmd);
                        } catch (InterruptedException ie) {
                            // ignore
                        }
                    } else
                    if (GTSProperties.isWindows()) {
                        String cmd = binDir + "checkInstall.bat -full";
                        // The whole command string is converted to forward slashes before it is
                        // echoed and executed.
                        cmd = StringTools.replace(cmd, "\\", "/"); // needed for Windows
                        textPrintln("> " + cmd);
                        textPrintln("");
                        try {
                            execRtn = execShell.execCommand(cmd);
                        } catch (InterruptedException ie) {
                            // ignore
                        }
                    } else {
                        // The fallback starts the org.valletia.tools.CheckInstall class in a new
                        // Java process. It uses GTSProperties.CLASSPATH and the command-line
                        // properties of the current runtime as arguments.
                        String ciClass = StringTools.className(org.valletia.tools.CheckInstall.class);
                        String args[] = RTConfig.getCommandLineProperties().toStringArray(true);
                        String cmd[]  = OSTools.createJavaCommand(GTSProperties.CLASSPATH, ciClass, args);
                        textPrint(GTSConfig.getFormattedCommandDisplay(cmd));
                        try {
                            execRtn = execShell.execCommand(cmd);
                        } catch (InterruptedException ie) {
                            // ignore
                        }
                    }
                    // execRtn keeps its starting value of -1 if execCommand was interrupted. Any
                    // negative return code is also reported as a failed command.
                    if (execRtn < 0) {
                        // unable to execute command
                        textPrintln("");
                        textPrintln("*** Command failed ***");
                        textPrintln("");
                    }
                
                    // Decrementing the counter back to 0 allows the next button press to start a
                    // new run.
                    checkInstallRunning--;

                }
            }.start(); 
            /* cleanup */
            clipboardBtn.setEnabled(true);
            // The buttons are enabled as soon as the worker has been started, not when it
            // finishes, and they stay enabled for all later runs.
            emailBtn.setEnabled(true);
        }
    }

    // ------------------------------------------------------------------------
    
    private void emailCheckInstall()
    {

        /* 'From' address */
        String serviceAcct = GTSProperties.getServiceAccountID();
        // The service account ID and name are used only to build the email subject line.
        String serviceName = GTSProperties.getServiceAccountName();
        String fromAddr    = GTSProperties.getString("smtp.user.emailAddress", null);
        if (!StringTools.isBlank(fromAddr) && !StringTools.endsWithIgnoreCase(fromAddr, "example.com")) {
            // valid "From" addess
        } else {
            fromAddr = GTSProperties.getString(GTSProperties.PROP_DOMAIN_EMAIL, null);
            if (!StringTools.isBlank(fromAddr) && !StringTools.endsWithIgnoreCase(fromAddr, "example.com")) {
                // valid "From" addess
            } else {
                // If neither source gives an acceptable address, an error is shown and the method
                // returns before the user is asked for a To address.
                GTSConfig.showErrorDialog(
                    "The 'From' EMail address has not yet been defined, skipping email",
                    "CheckInstall EMail");
                return;
            }
        }
        
        /* 'To' address */
        String toAddr = GTSProperties.getString(GTSProperties.PROP_PROVIDER_EMAIL, "");
        // The dialog is pre-filled with PROP_PROVIDER_EMAIL, or with an empty string if that is
        // not set. A null result means the dialog was cancelled, and the method returns without
        // showing a message.
        toAddr = GTSConfig.showTextInputDialog("Send CheckInstall log to", "Confirm CheckInstall EMail", toAddr);
        if (toAddr == null) {
            // no 'To' address
            return;
        } else
        if (StringTools.isBlank(toAddr)) {
            // no 'To' address
            GTSConfig.showErrorDialog(
                "No 'To' EMail address has been specified.\n" + 
                "No email will be sent.",
                "CheckInstall EMail");
            // Blank input produces an error dialog, unlike cancelling, which returns silently. The
            // next check rejects the input if SendMail.validateAddresses finds any address
            // invalid.
            return;
        } else 
        if (!SendMail.validateAddresses(toAddr)) {
            // Invalid 'To' address
            GTSConfig.showErrorDialog(
                "One of the specified 'To' EMail addresses is invalid.\n" + 
                "No email will be sent.",
                "CheckInstall EMail");
            return;
        }
        
        /* send email */
        String attachName = "checkInstall.out";
        // Example: account "demo" with service name "Demo Server" gives the subject "[demo] Demo
        // Server - checkInstall.out".
        String subject = "[" + serviceAcct + "] " + serviceName + " - " + attachName;
        String body = "Attached:\n" + attachName;
        // The attachment holds the full text of the output area, encoded using the platform's
        // default charset because getBytes is called with no argument.
        byte ciOut[] = this.textOutput.getTextInterface().getText().getBytes();
        SendMail.Attachment attach = new SendMail.Attachment(ciOut, attachName, HTMLTools.MIME_PLAIN());
        SendMail.SetThreadModel("current");
        Print.logInfo("Sending CheckInstall log EMail");
        Print.logInfo("From: " + fromAddr);
        Print.logInfo("To  : " + toAddr);
        SendMail.SmtpProperties smtpProps = null; // default SMTP properties
        // The return flag from SendMail.send decides whether an information dialog or an error
        // dialog is shown.
        boolean sent = SendMail.send(fromAddr, toAddr, subject, body, attach, smtpProps);
        if (sent) {
            GTSConfig.showInfoDialog(
                "CheckInstall Log EMail Sent to\n" + toAddr,
                "CheckInstall EMail");
        } else {
            GTSConfig.showErrorDialog(
                "Unable to send CheckInstall Log",
                "CheckInstall EMail");
        }

    }

}
