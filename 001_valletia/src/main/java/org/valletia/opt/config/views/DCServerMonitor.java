/*
 * Shows a panel where the user picks a Device Communication Server from a combo box and then sees
 * whether it is running and tails its log file. The combo box is filled once, at construction,
 * with the names from the server config list. Each selection fires refresh(), which looks up the
 * config by the selected name and asks it for running jar paths. refresh() then sets the status
 * field to "Running" or "Stopped" and points the tail view at the log derived from the first
 * running jar, or at no file when stopped. A static helper builds a process-check command line for
 * a named jar, and isDCServerRunning runs it on Unix or Mac.
 */
package org.valletia.opt.config.views;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Vector;

import org.valletia.db.DCServerConfig;
import org.valletia.db.DCServerFactory;
import org.valletia.opt.config.GTSConfig;
import org.valletia.opt.config.GTSProperties;
import org.valletia.opt.config.TailOutput;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VComboBox;
import org.valletia.opt.ui.VFiller;
import org.valletia.opt.ui.VLabel;
import org.valletia.opt.ui.VSeparator;
import org.valletia.opt.ui.VTextField;
import org.valletia.util.ListTools;
import org.valletia.util.Print;

public class DCServerMonitor
    extends GTSConfig.GTSBox
{

    // ----------------------------------------------------------------------------

    private static final String PSJAVA_PERL = File.separator + "bin" + File.separator + "psjava";

    /**
     * Builds the check command as GTS_HOME + "/bin/psjava" + " -q" + a -jar argument for the given
     * name. For name "x" on Unix this gives "<GTS_HOME>/bin/psjava -q -jar=x.jar". On Windows the
     * whole "-jar=x.jar" argument is wrapped in double quotes.
     */
    public static String getPSDCServerCommand(String name)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(GTSProperties.GTS_HOME);
        sb.append(PSJAVA_PERL);
        sb.append(" -q");
        if (GTSProperties.isWindows()) {
            sb.append(" \"-jar=").append(name).append(".jar\"");
        } else {
            sb.append(" -jar=").append(name).append(".jar");
        }
        return sb.toString();
    }

    /**
     * Runs the command from getPSDCServerCommand and treats exit status 0 as running. A nonzero
     * status, a null process, any Throwable, or a platform other than Unix/Mac all give false, so
     * false does not tell "stopped" apart from "could not check".
     */
    public boolean isDCServerRunning(String name)
    {
        if (GTSProperties.isUnixOrMac()) {
            try {
                String cmd = DCServerMonitor.getPSDCServerCommand(name);
                Process process = Runtime.getRuntime().exec(cmd);
                if (process != null) {
                    // waitFor blocks the calling thread until the child exits; exitValue is only
                    // valid after that.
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

    // ----------------------------------------------------------------------------

    private VComboBox dcCombo         = null;
    private VTextField dcStatus       = null;
    private TailOutput tailOutput     = null;
    /**
     * Filled once in the constructor and read only there, to supply the combo names; refresh()
     * fetches the selected config again by name through DCServerFactory.
     */
    private List<DCServerConfig> dcServers = null;

    // ----------------------------------------------------------------------------
    
    public DCServerMonitor(GTSConfig gtsConfig)
    {
        super(gtsConfig);
        // Four grid columns: combo, status field and two fillers; the label and both separators
        // span all four.
        int spanX = 4;
        int col = 0;
        int row = 0;
        
        /* description */
        VLabel label = new VLabel();
        GridBagConstraints labelGBC = VBox.NewGBC();
        VBox.SetGBCX(labelGBC, 0.5, 0/*col*/, spanX, 0, 0);
        VBox.SetGBCY(labelGBC, 0.0, row, 1, 5, 10);
            labelGBC.fill   = GridBagConstraints.HORIZONTAL;
            labelGBC.anchor = GridBagConstraints.CENTER;
        this.add(label, labelGBC);
        label.setText("This screen allows monitoring Device Communication Server log files.");

        /* separator */
        this.setGBCX(0.5, 0, spanX, 0, 0);
        this.setGBCY(0.0, ++row, 1, 0, 5);
        this.add(new VSeparator(), this.getDefaultGBC());
        
        /* server selection */
        row++;
        col = 0;
        dcCombo = new VComboBox(null, "Servers:", false);
        this.dcServers = DCServerFactory.getServerConfigList(true);
        List<String> dcNames = new Vector<String>();
        for (DCServerConfig dcs : this.dcServers) {
            dcNames.add(dcs.getName());
        }
        // Names appear in the order of the config list; an empty list leaves the combo with no
        // entries.
        dcCombo.setModel(dcNames);
        // Every selection change refreshes the status and tail view; nothing in this class
        // refreshes them on a timer.
        dcCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                DCServerMonitor.this.refresh();
            }
        });
        this.setGBCX(0.5, col, 1, 4, 0);
        this.setGBCY(0.0, row, 1, 0, 5);
        this.add(dcCombo, this.getDefaultGBC());

        col++;
        dcStatus = new VTextField(null, "Status:", false);
        dcStatus.setColumns(8);
        dcStatus.setReadOnly(true);
        dcStatus.getJTextField().setFont(VBox.FONT_SANSERIF_BOLD(13));
        dcStatus.setText("Unknown");
        this.setGBCX(0.5, col, 1, 10, 0);
        this.setGBCY(0.0, row, 1, 0, 5);
        this.add(dcStatus, this.getDefaultGBC());

        col++;
        this.setGBCX(0.5, col, 1, 0, 0);
        this.setGBCY(0.0, row, 1, 0, 5);
        // Fillers take columns 2 and 3 so the row has the same four columns that the spanning rows
        // use.
        this.add(new VFiller(), this.getDefaultGBC());

        col++;
        this.setGBCX(0.5, col, 1, 0, 0);
        this.setGBCY(0.0, row, 1, 0, 5);
        this.add(new VFiller(), this.getDefaultGBC());

        /* separator */
        row++;
        this.setGBCX(0.5, 0, spanX, 0, 0);
        this.setGBCY(0.0, row, 1, 0, 5);
        this.add(new VSeparator(), this.getDefaultGBC());
        
        /* Tail files */
        row++;
        tailOutput = new TailOutput();
        this.setGBCX(0.5, 0, spanX);
        this.setGBCY(0.5, row, 1);
        this.add(tailOutput, this.getDefaultGBC());
        tailOutput.setMaxLogSize(100000L);
        // No file is tailed until the first refresh() picks one from the selected server.
        tailOutput.setTailFile(null);

    }

    // ----------------------------------------------------------------------------

    private String getSelectedDCServerName()
    {
        // Yields "" when nothing is selected, and that empty name is then passed to the config
        // lookup.
        return dcCombo.getStringValue("");
    }

    private DCServerConfig getSelectedDCServerConfig()
    {
        return DCServerFactory.getServerConfig(this.getSelectedDCServerName());
    }
    
    // ----------------------------------------------------------------------------
    
    public void refresh()
    {
        DCServerConfig dcs = this.getSelectedDCServerConfig();
        // A missing config leads to a null path array, which the next line counts as stopped.
        File jarPath[] = (dcs != null)? dcs.getRunningJarPath() : null;
        // A server counts as running only when its config reports at least one running jar path.
        boolean isRunning = (!ListTools.isEmpty(jarPath))? true : false;
        this.dcStatus.setText(isRunning? "Running" : "Stopped");
        // When several jars are running, only the log for the first path, jarPath[0], is tailed.
        File logFile   = isRunning? DCServerConfig.getLogFilePath(jarPath[0]) : null;
        this.tailOutput.setTailFile(logFile);
        // The tail view is refreshed after its file is set so the new file's content is shown.
        this.tailOutput.refresh();
    }

}
