/*
 * Checks whether Tomcat is running, starts or stops it with scripts under GTS_HOME/bin, and shows
 * the script output above a tail of catalina.out. The running state comes from running a
 * process-check command, which works only on Unix or Mac. Start and Stop disable all buttons and
 * call setTomcatRunning on a new thread. That method raises tomcatInProcess, runs the script in
 * the VShell on another thread, and blocks until the shell has finished. When the shell's command
 * ends, execFinished calls updateButtons(3000). updateButtons polls in the background for a state
 * change and then applies the button state on the event thread through _updateButtons.
 */
package org.valletia.opt.config.views;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import org.valletia.opt.config.GTSConfig;
import org.valletia.opt.config.GTSProperties;
import org.valletia.opt.config.TailOutput;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VLabel;
import org.valletia.opt.ui.VSeparator;
import org.valletia.opt.ui.VShell;
import org.valletia.opt.ui.VSplitPane;
import org.valletia.opt.ui.VTextArea;
import org.valletia.opt.ui.VTextField;
import org.valletia.util.OSTools;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

public class Tomcat
    extends GTSConfig.GTSBox
{

    // ----------------------------------------------------------------------------

    private static final String TOMCAT_CLASS      = "org.apache.catalina.startup.Bootstrap";
    private static final boolean TOMCAT_COMMANDS  = false;
    /**
     * catalina.out is resolved under CATALINA_HOME, not GTS_HOME.
     */
    private static final String TOMCAT_CATALINA_OUT = File.separator + "logs" + File.separator + "catalina.out";

    private static final String PSJAVA_PERL = File.separator + "bin" + File.separator + "psjava";

    /**
     * On Unix this gives "<GTS_HOME>/bin/psjava -q -c=org.apache.catalina.startup.Bootstrap". On
     * Windows the -c argument is wrapped in double quotes.
     */
    public static String getPSTomcatCommand()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(GTSProperties.GTS_HOME);
        sb.append(PSJAVA_PERL);
        sb.append(" -q");
        if (GTSProperties.isWindows()) {
            sb.append(" \"-c=").append(TOMCAT_CLASS).append("\"");
        } else {
            sb.append(" -c=").append(TOMCAT_CLASS);
        }
        return sb.toString();
    }

    /**
     * On Unix this gives "<GTS_HOME>/bin/tomcat.sh startup"; on Windows it uses tomcat.bat with
     * the same argument.
     */
    public static String getTomcatStartupCommand()
    {
        StringBuffer cmd = new StringBuffer();
        cmd.append(GTSProperties.GTS_HOME);
        cmd.append(File.separator).append("bin").append(File.separator);
        if (OSTools.isWindows()) {
            cmd.append("tomcat.bat startup");
        } else {
            cmd.append("tomcat.sh startup");
        }
        return cmd.toString();
    }
    
    public static String getTomcatShutdownCommand()
    {
        StringBuffer cmd = new StringBuffer();
        cmd.append(GTSProperties.GTS_HOME);
        cmd.append(File.separator).append("bin").append(File.separator);
        if (OSTools.isWindows()) {
            cmd.append("tomcat.bat shutdown");
        } else {
            cmd.append("tomcat.sh shutdown");
        }
        return cmd.toString();
    }

    /**
     * Only builds the path by concatenation; the file is not checked for existence here.
     */
    public static File getTomcatCatalinaOutput()
    {
        StringBuffer cmd = new StringBuffer();
        cmd.append(GTSProperties.CATALINA_HOME);
        cmd.append(TOMCAT_CATALINA_OUT);
        return new File(cmd.toString());
    }
    
    // ----------------------------------------------------------------------------

    private VTextField tomcatStatus    = null;
    private VButton updateBtn          = null;
    private VButton startBtn           = null;
    private VButton stopBtn            = null;
    private VButton clearLogsBtn       = null;
    private VSplitPane logSplitView    = null;
    private VShell execShell           = null;
    private VTextArea execOutput       = null;
    /**
     * Raised on the thread that calls setTomcatRunning and lowered on the script thread after
     * execCommand returns. While it is nonzero, _updateButtons keeps every button disabled and
     * setTomcatRunning refuses a second request.
     */
    private volatile int tomcatInProcess = 0;
    private TailOutput catalinaOutput  = null;

    // ----------------------------------------------------------------------------
    
    public Tomcat(GTSConfig gtsConfig)
    {
        super(gtsConfig);
        
        /* description */
        VLabel label = new VLabel();
        GridBagConstraints labelGBC = VBox.NewGBC();
        VBox.SetGBCX(labelGBC, 0.5, 0/*col*/, 4/*spanX*/, 0, 0);
        VBox.SetGBCY(labelGBC, 0.0, 0/*row*/, 1, 5, 10);
            labelGBC.fill   = GridBagConstraints.HORIZONTAL;
            labelGBC.anchor = GridBagConstraints.CENTER;
        this.add(label, labelGBC);
        label.setText("This screen checks the status of Tomcat and allows starting/stopping the Tomcat process.");
    
        /* separator */
        this.setGBCX(0.5, 0, 4, 0, 0);
        this.setGBCY(0.0, 1, 1, 0, 5);
        this.add(new VSeparator(), this.getDefaultGBC());
        
        /* tomcat status */
        tomcatStatus = new VTextField(null, "Tomcat Status: ", false);
        tomcatStatus.setColumns(8);
        tomcatStatus.setReadOnly(true);
        tomcatStatus.getJTextField().setFont(VBox.FONT_SANSERIF_BOLD(13));
        tomcatStatus.setText("Unknown");
        this.setGBCX(0.5, 0, 4, 10, 0);
        this.setGBCY(0.0, 2, 1, 0, 5);
        this.add(tomcatStatus, this.getDefaultGBC());

        /* update status button */
        updateBtn = new VButton("Update Status");
        updateBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // A wait of 0 means a single status check with no polling.
                Tomcat.this.updateButtons(0);
            }
        });
        this.setGBCX(0.0, 0, 1, 10, 5);
        this.setGBCY(0.0, 3, 1, 0, 0);
        this.add(updateBtn, this.getDefaultGBC());

        /* start tomcat button */
        startBtn = new VButton("Start Tomcat");
        // Start and Stop stay disabled until the first status check enables whichever one fits the
        // state.
        startBtn.setEnabled(false);
        startBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Tomcat.this._disableButtons();
                // setTomcatRunning blocks until the script finishes, so it runs off the event
                // thread.
                new Thread(() -> Tomcat.this.setTomcatRunning(true)).start(); // waits for the script
            }
        });
        this.setGBCX(0.0, 1, 1, 5, 5);
        this.setGBCY(0.0, 3, 1, 0, 0);
        this.add(startBtn, this.getDefaultGBC());

        /* stop tomcat button */
        stopBtn = new VButton("Stop Tomcat");
        stopBtn.setEnabled(false);
        stopBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Tomcat.this._disableButtons();
                new Thread(() -> Tomcat.this.setTomcatRunning(false)).start(); // waits for the script
            }
        });
        this.setGBCX(0.0, 2, 1, 5, 5);
        this.setGBCY(0.0, 3, 1, 0, 0);
        this.add(stopBtn, this.getDefaultGBC());

        /* clear log button */
        clearLogsBtn = new VButton("Clear Logs");
        clearLogsBtn.setEnabled(true);
        clearLogsBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Empties both the command-output area and the catalina.out view.
                Tomcat.this.execOutput.setText("");
                Tomcat.this.catalinaOutput.setText("");
            }
        });
        GridBagConstraints clearGBC = VBox.NewGBC();
        VBox.SetGBCX(clearGBC, 0.0, 3, 1, 5, 5);
        VBox.SetGBCY(clearGBC, 0.0, 3, 1, 0, 0);
            clearGBC.anchor = GridBagConstraints.EAST;
        this.add(clearLogsBtn, clearGBC);

        /* exec command output */
        execShell = new VShell("Command Output", null, true) {
            // Polls for up to 3000 ms for the running state to change from its value on entry,
            // then appends a 60-character "=" divider after the command's output.
            protected void execFinished(int exitStatus) {
                Tomcat.this.updateButtons(3000);
                Tomcat.this.execOutput.appendText("\n",true);
                Tomcat.this.execOutput.appendText(StringTools.replicateString("=", 60) + "\n", true);
            }
        };
        execShell.combineOutput(true);
        execShell.setStdinHidden(true);
        execShell.setLineWrap(false);
        // Text appended by setTomcatRunning and the command's own output go to this same area.
        execOutput = execShell.getStdoutTextArea();

        /* catalina.out (tail) */
        catalinaOutput = new TailOutput();
        // Caps the catalina.out tail at 50000, a unit set by TailOutput.
        catalinaOutput.setMaxLogSize(50000L);
        
        /* split view: command output above catalina.out */
        execShell.setPreferredHeight(120);
        catalinaOutput.setPreferredHeight(300);
        logSplitView = new VSplitPane(VSplitPane.VERTICAL_SPLIT, execShell, catalinaOutput);
        this.setGBCX(0.5, 0, 4, 0, 0);
        this.setGBCY(0.5, 5, 1, 5, 0);
        this.add(logSplitView, this.getDefaultGBC());
        logSplitView.setResizeWeight(0.0);
        // The tail targets the path from getTomcatCatalinaOutput, even if that file does not yet
        // exist.
        catalinaOutput.setTailFile(Tomcat.getTomcatCatalinaOutput());

    }

    // ----------------------------------------------------------------------------
    
    protected void _refresh()
    {
        // Reloads the log tail, then starts an immediate status check.
        this.catalinaOutput.refresh();
        this.updateButtons(0);
    }

    // ----------------------------------------------------------------------------
    
    private void _disableButtons()
    {
        // "?" marks the state as unknown while a check or command is pending.
        this.tomcatStatus.setText("?");
        this.updateBtn.setEnabled(false);
        this.startBtn.setEnabled(false);
        this.stopBtn.setEnabled(false);
    }

    /**
     * A pending start/stop takes priority over the running check. Otherwise exactly one of Start
     * and Stop is enabled, matching the state. It is called through EventQueue.invokeLater, so it
     * touches the components on the event thread.
     */
    private void _updateButtons()
    {
        if (this.tomcatInProcess > 0) {
            this._disableButtons();
        } else 
        if (this.isTomcatRunning()) {
            this.tomcatStatus.setText("Running");
            this.updateBtn.setEnabled(true);
            this.startBtn.setEnabled(false);
            this.stopBtn.setEnabled(true);
        } else {
            this.tomcatStatus.setText("Stopped");
            this.updateBtn.setEnabled(true);
            this.startBtn.setEnabled(true);
            this.stopBtn.setEnabled(false);
        }
    }

    /**
     * Records the running state now and disables the buttons, then finishes on a new thread. With
     * waitMS 3000 the loop checks at ms = 0, 500, …, 2500, which is at most six checks about 500
     * ms apart. It stops early once the state differs from the recorded one. _updateButtons then
     * checks the state again for the final display.
     */
    private void updateButtons(final int waitMS)
    {
        final boolean isRunning = this.isTomcatRunning();
        this._disableButtons();
        new Thread() {
            public void run() {
                /* wait until the running state changes, or the wait time expires */
                if (waitMS > 0) {
                    int intervalMS = 500;
                    for (int ms = 0; ms < waitMS; ms += intervalMS) {
                        if (isRunning != Tomcat.this.isTomcatRunning()) {
                            break;
                        }
                        // An interrupt is swallowed and polling simply continues.
                        try { Thread.sleep(intervalMS); } catch (Throwable t) {}
                    }
                }
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        Tomcat.this._updateButtons();
                    }
                });
            }
        }.start();
    }
    
    // ----------------------------------------------------------------------------

    public boolean setTomcatRunning(boolean start)
    {
        
        /* already started/stopped? */
        boolean isRunning = this.isTomcatRunning();
        // Already in the requested state: only the buttons are refreshed, and true is returned
        // without running any script.
        if (start == isRunning) {
            this.updateButtons(0);
            return true;
        }
        
        /* in process already? */
        if (this.tomcatInProcess == 0) {
            this.tomcatInProcess++;

            /* start/stop Tomcat */
            this.execOutput.appendText("\n",true);
            // cmd is assigned exactly once in either branch, so the anonymous thread below can
            // capture it.
            String cmd;
            if (start) {
                cmd = Tomcat.getTomcatStartupCommand();
                this.execOutput.appendText("Starting Tomcat web-server:\n\n",true);
            } else {
                cmd = Tomcat.getTomcatShutdownCommand();
                this.execOutput.appendText("Stopping Tomcat web-server:\n\n",true);
            }
            
            new Thread() {
                public void run() {

                    /* execute command */
                    if (GTSProperties.isUnixOrMac()) {
                        // The command is echoed with "% " on Unix/Mac and "> " on Windows before
                        // it runs.
                        Tomcat.this.execOutput.appendText("% " + cmd + "\n",true);
                        try {
                            Tomcat.this.execShell.execCommand(cmd);
                        } catch (InterruptedException ie) {
                            // ignore
                        }
                    } else 
                    if (GTSProperties.isWindows()) {
                        Tomcat.this.execOutput.appendText("> " + cmd + "\n\n",true);
                        try {
                            Tomcat.this.execShell.execCommand(cmd);
                        } catch (InterruptedException ie) {
                            // ignore
                        }
                    } else {
                        // On an unrecognized system the command is only echoed, never executed.
                        Tomcat.this.execOutput.appendText("? " + cmd + "\n\n",true);
                        Tomcat.this.execOutput.appendText("Unrecognized Operating system (command ignored)",true);
                    }
                    
                    /* no longer in process */
                    Tomcat.this.tomcatInProcess--;
                }
            }.start();
            // Blocks the caller (the Start/Stop buttons call this on a thread of their own),
            // polling once a second, until the shell reports that the command has finished.
            while (!this.execShell.isExecFinished()) {
                try { Thread.sleep(1000L); } catch (Throwable t) {}
            }
            // True means the script exited with status 0; Tomcat's real state is found afterward
            // through updateButtons.
            return (this.execShell.getExitStatus() == 0);
        } else {
            // A request made while another is pending runs nothing and returns false.
            Print.logWarn("Previous Tomcat start/stop is still running ...");
            return false;
        }
        
    }
    
    /**
     * Uses the same scheme as DCServerMonitor.isDCServerRunning: exit status 0 of the check
     * command means running. On Windows this always returns false, so the status reads "Stopped"
     * and Start stays enabled.
     */
    public boolean isTomcatRunning()
    {
        if (GTSProperties.isUnixOrMac()) {
            try {
                String cmd = Tomcat.getPSTomcatCommand();
                Process process = Runtime.getRuntime().exec(cmd);
                if (process != null) {
                    // Blocks until the check finishes; callers include _updateButtons on the event
                    // thread and the background polling threads.
                    process.waitFor();
                    return (process.exitValue() == 0);
                }
                Print.logError("Unable to execute command: " + cmd);
                return false;
            } catch (Throwable th) {
                Print.logException("Unable to determine if Tomcat is running:", th);
                return false;
            }
        } else
        if (GTSProperties.isWindows()) {
            Print.logError("Command not supported on this platform");
            return false;
        } else {
            Print.logError("Command not supported on this platform");
            return false;
        }
    }

}
