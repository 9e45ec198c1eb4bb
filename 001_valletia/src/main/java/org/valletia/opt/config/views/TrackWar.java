/*
 * Builds a panel that repackages, and optionally deploys, a chosen .war bundle by running Ant in
 * an embedded shell. The combo box feeds setWarName, which keeps warName, the suggested deploy
 * file name and the log in step. The Build button starts a thread that calls buildTracWar.
 * buildTracWar checks the Ant path, the busy counter and a four-second cool-down, validates the
 * deploy name, builds the command with _getAntTrackWar and hands it to a worker thread, then polls
 * the shell until it finishes and re-enables the button. All log lines pass through textPrintln or
 * textPrint, which show backslashes as forward slashes.
 */
package org.valletia.opt.config.views;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.valletia.opt.config.GTSConfig;
import org.valletia.opt.config.GTSProperties;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VCheckBox;
import org.valletia.opt.ui.VComboBox;
import org.valletia.opt.ui.VLabel;
import org.valletia.opt.ui.VSeparator;
import org.valletia.opt.ui.VShell;
import org.valletia.opt.ui.VTextArea;
import org.valletia.opt.ui.VTextField;
import org.valletia.util.DateTime;
import org.valletia.util.OrderedMap;
import org.valletia.util.OrderedSet;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

public class TrackWar
    extends GTSConfig.GTSBox
{

    // ------------------------------------------------------------------------

    public  static final String     DEFAULT_WARNAME     = "track";
    public  static final String     WAR                 = "war";
    /**
     * _WAR is appended to a war name to form the bundle file name, e.g. "track" becomes
     * "track.war"; _getAntTrackWar also tests a typed deploy name for this suffix.
     */
    public  static final String     _WAR                = ".war";

    // ------------------------------------------------------------------------

    private String                  warName             = null;

    private VLabel                  helpLabel           = null;
    private VButton                 buildBtn            = null;
    private VComboBox               warSetCB            = null;
    private VCheckBox               deployCB            = null;
    private VTextField              deployAs            = null;
    private VButton                 clearLogBtn         = null;
    private VShell                  execShell           = null;
    private VTextArea               execOutput          = null;

    /**
     * Count of builds under way: buildTracWar raises it before the worker starts, and the worker
     * lowers it when its command ends (buildTracWar lowers it itself on a bad deploy name); any
     * non-zero value blocks a new build.
     */
    private volatile int            antInProcess        = 0;
    /**
     * Holds the time of the last build start and then of its finish; buildTracWar refuses a new
     * build until more than 4000 ms have passed since it. It starts at 0, so it never holds back
     * the first build.
     */
    private long                    execCompleteTimeMS  = 0L;

    // ------------------------------------------------------------------------

    public TrackWar(GTSConfig gtsConfig, OrderedSet<String> warSet)
    {
        super(gtsConfig);
        // The control row uses five grid columns, 0 to 4 (combo box, Build, Deploy, As field,
        // Clear Log), and the full-width rows such as the separators and the output shell span all
        // of them.
        int spanX = 5;
        int col = 0, row = 0;

        /* label */
        VLabel label = new VLabel();
        GridBagConstraints labelGBC = VBox.NewGBC();
        VBox.SetGBCX(labelGBC, 0.5, 0, spanX,         0, 0);   // weightX, gridX, gridWidth, padX, padY
        VBox.SetGBCY(labelGBC, 0.0, row, 1,           5, 10);  // weightY, gridY, gridHeight, padX, padY
        labelGBC.fill    = GridBagConstraints.HORIZONTAL;
        labelGBC.anchor  = GridBagConstraints.CENTER;
        this.add(label, labelGBC);
        label.setText("This screen allows repackaging/redeploying '.war' files (servlets).");
        row++;

        /* separator */
        this.setGBCX(0.5, 0, spanX, 0, 0);
        this.setGBCY(0.0, row, 1,   0, 5);
        this.add(new VSeparator(), this.getDefaultGBC());
        row++;

        /* war selection */
        col = 0;
        // With no names given, the list holds only DEFAULT_WARNAME, so the combo box always offers
        // at least one entry.
        if (warSet == null) {
            warSet = new OrderedSet<String>(true/*sorted*/);
            warSet.add(0, DEFAULT_WARNAME);
        }
        OrderedMap<String,String> warMap = new OrderedMap<String,String>();
        // Each entry pairs the name plus .war with the bare name, e.g. "track.war" and "track";
        // the listener reads getValue and hands it to setWarName, which falls back to
        // DEFAULT_WARNAME when the value is blank.
        for (String wn : warSet) { warMap.put(wn + _WAR, wn); }
        this.warSetCB = new VComboBox(null, null, false/*editable*/);
        this.warSetCB.setModel(warMap);
        this.warSetCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String warName = (String)TrackWar.this.warSetCB.getValue();
                TrackWar.this.setWarName(warName);
            }
        });
        this.setGBCX(0.0, col, 1, 2, 5); // weightX, gridX, gridWidth, padX, padY
        this.setGBCY(0.0, row, 1, 0, 0);
        this.add(this.warSetCB, this.getDefaultGBC());
        this.warSetCB.setSelectedItem(DEFAULT_WARNAME);
        col++;

        /* build button */
        this.buildBtn = new VButton("Build");
        this.buildBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // buildTracWar blocks until Ant finishes, so it runs on a new thread rather than
                // on the event thread. Because the method is synchronized, a second click waits
                // behind the first and is then refused by the busy and cool-down check.
                new Thread(() -> TrackWar.this.buildTracWar()).start(); // waits for Ant
            }
        });
        this.setGBCX(0.0, col, 1, 2, 5); // weightX, gridX, gridWidth, padX, padY
        this.setGBCY(0.0, row, 1, 0, 0);
        this.add(this.buildBtn, this.getDefaultGBC());
        col++;

        /* deploy CheckBox */
        this.deployCB = new VCheckBox("Deploy", true);
        this.deployCB.setSelected(true);
        this.setGBCX(0.0, col, 1, 5, 5); // weightX, gridX, gridWidth, padX, padY
        this.setGBCY(0.0, row, 1, 0, 0);
        this.add(this.deployCB, this.getDefaultGBC());
        col++;

        /* deploy war file name */
        this.deployAs = new VTextField(null, "As", false, false);
        this.deployAs.setColumns(14);
        this.deployAs.setReadOnly(false);
        // This text is replaced when setWarName runs at the end of the constructor.
        this.deployAs.setText(_WAR);
        this.setGBCX(0.0, col, 1, 0, 5); // weightX, gridX, gridWidth, padX, padY
        this.setGBCY(0.0, row, 1, 0, 0);
        this.add(this.deployAs, this.getDefaultGBC());
        // Unticking Deploy makes the name field read-only; buildTracWar ignores the field then
        // anyway, since it reads the text only when Deploy is selected.
        this.deployCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                TrackWar.this.deployAs.setReadOnly(!TrackWar.this.deployCB.isSelected());
            }
        });
        col++;

        /* clear output log button */
        this.clearLogBtn = new VButton("Clear Log");
        this.clearLogBtn.setEnabled(true);
        this.clearLogBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                TrackWar.this.execOutput.setText("");
            }
        });
        GridBagConstraints clearGBC = VBox.NewGBC();
        VBox.SetGBCX(clearGBC, 0.0, col, 1,               5, 5);  // weightX, gridX, gridWidth, padX, padY
        VBox.SetGBCY(clearGBC, 0.0, row, 1);                      // weightY, gridY, gridHeight
        clearGBC.anchor = GridBagConstraints.EAST;
        this.add(this.clearLogBtn, clearGBC);
        row++;

        /* separator */
        this.setGBCX(0.5, 0, spanX, 0, 0);
        this.setGBCY(0.0, row, 1,   0, 5);
        this.add(new VSeparator(), this.getDefaultGBC());
        row++;

        /* build output */
        this.execShell = new VShell("Build Output", null, true/*monospaced*/) {
            // The shell calls this after each command; it closes the log with a blank line and an
            // 80-character rule of '='.
            protected void execFinished(int exitStatus) {
                TrackWar.this.textPrintln("");
                TrackWar.this.textPrintln(StringTools.replicateString("=",80));
            }
        };
        this.execShell.combineOutput(true);
        this.execShell.setStdinHidden(true);
        this.execShell.setLineWrap(false);
        this.setGBCX(0.5, 0, spanX);
        this.setGBCY(0.5, row, 1);
        this.add(this.execShell, this.getDefaultGBC());
        // textPrintln, textPrint and the Clear Log button all write to this stdout area of the
        // shell, so it must be assigned before setWarName below clears it.
        this.execOutput = this.execShell.getStdoutTextArea();
        row++;

        /* initialize */
        this.setWarName(null);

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
        // E.g. "C:\ant\bin\ant" is shown as "C:/ant/bin/ant"; unlike textPrint, this adds a
        // newline.
        this.execOutput.appendText(s + "\n", true);
    }

    private void textPrint(String s)
    {
        // display backslashes as forward slashes
        s = StringTools.replace(s, "\\", "/");
        this.execOutput.appendText(s, true);
    }

    // ------------------------------------------------------------------------

    public String getWarName()
    {
        return this.warName;
    }

    // ------------------------------------------------------------------------

    public void setWarName(String name)
    {
        // A null or blank name falls back to DEFAULT_WARNAME. The As field is reset to the name
        // plus .war, so a deploy name typed for another war is discarded, and the old log is
        // cleared.
        this.warName = StringTools.blankDefault(name, DEFAULT_WARNAME);
        this.deployAs.setText(this.warName + _WAR);
        this.execOutput.setText("");
    }

    // ------------------------------------------------------------------------

    /**
    *** Builds (and optionally deploys) the selected .war file using Ant
    *** @return True if the build completed with exit status 0
    **/
    public synchronized boolean buildTracWar()
    {
        // Read once, this value is both compared with the last stamp and stored as the new start
        // time.
        final long nowMS = DateTime.getCurrentTimeMillis();

        /* validate ant */
        if (StringTools.isBlank(GTSProperties.ANT_EXEC)) {
            GTSConfig.showErrorDialog("Unable to determine the location of the Apache 'ant' executable.", "'ant' executable not found");
            return false;
        }

        /* ant already running? */
        if ((this.antInProcess != 0) || ((nowMS - this.execCompleteTimeMS) <= 4000L)) {
            Print.logWarn("Previous Ant command is still running ...");
            return false;
        }
        this.antInProcess++;
        // Because the start is stamped here, another build is refused for the next four seconds
        // even if the deploy name below is rejected.
        this.execCompleteTimeMS = nowMS;

        /* deploy */
        boolean autoDeploy = (this.deployCB != null)? this.deployCB.isSelected() : false;
        String deployAsWar = (autoDeploy && (this.deployAs != null))? this.deployAs.getText() : null;
        if (StringTools.isBlank(deployAsWar)) {
            deployAsWar = null;
        } else {
            // validate 'deployAs' filename characters
            char ch[] = deployAsWar.toCharArray();
            // Only letters, digits, '_', '-' and '.' are accepted, so the name cannot contain
            // spaces or path separators; e.g. "my track.war" is rejected at the space. The counter
            // raised above is lowered before returning.
            for (int i = 0; i < ch.length; i++) {
                if (!Character.isLetterOrDigit(ch[i]) && (ch[i] != '_') && (ch[i] != '-') && (ch[i] != '.')) {
                    GTSConfig.showErrorDialog("'Deploy As' filename contains invalid characters", "Inv alid 'Deploy As' filename");
                    this.antInProcess--;
                    return false;
                }
            }
        }

        /* build ant command */
        final String antCmd = this._getAntTrackWar(autoDeploy, deployAsWar);
        // The button stays disabled until the shell reports completion below; the log is cleared
        // so that it shows only this build.
        this.buildBtn.setEnabled(false);
        this.execOutput.setText("");
        this.textPrintln("");
        new Thread() {
            public void run() {
                // execRtn stays -1 when the command is interrupted or the OS is not recognized,
                // and that prints the failure notice below.
                int execRtn = -1;
                if (GTSProperties.isUnixOrMac()) {
                    String cmd = antCmd;
                    TrackWar.this.textPrintln("% " + cmd);
                    TrackWar.this.textPrintln("");
                    try {
                        execRtn = TrackWar.this.execShell.execCommand(cmd);
                    } catch (InterruptedException ie) {
                        // canceled
                    }
                } else
                if (GTSProperties.isWindows()) {
                    // On Windows, every backslash in the command, including those in the Ant path,
                    // is sent as a forward slash; on Unix or Mac the command is passed unchanged.
                    String cmd = StringTools.replace(antCmd, "\\", "/");
                    TrackWar.this.textPrintln("> " + cmd);
                    TrackWar.this.textPrintln("");
                    try {
                        execRtn = TrackWar.this.execShell.execCommand(cmd);
                    } catch (InterruptedException ie) {
                        // canceled
                    }
                } else {
                    String cmd = StringTools.replace(antCmd, "\\", "/");
                    TrackWar.this.textPrintln("? " + cmd);
                    TrackWar.this.textPrintln("");
                    TrackWar.this.textPrintln("Unrecognized Operating system (command ignored)");
                }
                if (execRtn < 0) {
                    TrackWar.this.textPrintln("");
                    TrackWar.this.textPrintln("*** Command failed ***");
                    TrackWar.this.textPrintln("");
                }
                // The counter is lowered only after the command and any failure notice, so a new
                // build stays blocked until this thread has finished printing.
                TrackWar.this.antInProcess--;
            }
        }.start();
        // This method does not return until the shell reports the command finished, polling once
        // per second (the Build button calls it on a thread of its own). The worker thread may
        // still be printing its trailer at that point.
        while (!this.execShell.isExecFinished()) {
            try { Thread.sleep(1000L); } catch (Throwable t) { /*ignore*/ }
        }
        // ... not guaranteed yet that TrackWar 'thread' has completed, but the TrackWar process has:
        this.buildBtn.setEnabled(true);
        // Restamping at completion makes the four-second cool-down count from the end of the build
        // rather than from its start.
        this.execCompleteTimeMS = DateTime.getCurrentTimeMillis();

        /* return success status */
        return (this.execShell.getExitStatus() == 0);

    }

    /**
    *** Gets the Ant invocation for building and (optionally) deploying the TrackWar .war file.
    *** @param autoDeploy  True to deploy after building.
    *** @param deployAs    If non-null, the name to use which to deploy the .war bundle to
    *** @return The Ant invocation command
    **/
    private String _getAntTrackWar(boolean autoDeploy, String deployAs)
    {
        StringBuffer sb = new StringBuffer();

        /* war name */
        final String wname = this.getWarName();

        /* command */
        sb.append(GTSProperties.ANT_EXEC);
        // Worked cases for war "track": no deploy gives "<ant> track.war"; deploy with a blank
        // name or "TRACK.war" (any case) gives "<ant> track.deploy"; deploy with "mytrack" gives
        // "<ant> -Dtrack.deployWar=mytrack.war track.deploy". The .war suffix is added only when
        // it is missing.
        if (autoDeploy) {
            String tw = StringTools.trim(deployAs);
            if (!StringTools.isBlank(tw) && !tw.equalsIgnoreCase(wname + _WAR)) {
                String war = StringTools.endsWithIgnoreCase(tw, _WAR)? tw : (tw + _WAR);
                sb.append(" -D" + wname + ".deployWar=").append(war);
            }
            sb.append(" " + wname + ".deploy");
        } else {
            sb.append(" " + wname + ".war");
        }

        /* return command string */
        return sb.toString();

    }

    // ------------------------------------------------------------------------

}
