/*
 * Tails one log file in a panel and lets the user switch to another through a file chooser. The
 * constructor lays out a label, a Choose button, a separator and a TailOutput, then sets the size
 * limit and the initial file through setTailFile. chooseFile opens the chooser in the last used
 * directory, or in GTS_HOME/logs at first. A chosen file is passed to setTailFile, which updates
 * both the tail view and the label. _refresh only reloads the tail view.
 */
package org.valletia.opt.config.views;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import org.valletia.opt.config.GTSConfig;
import org.valletia.opt.config.GTSProperties;
import org.valletia.opt.config.TailOutput;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VFileChooser;
import org.valletia.opt.ui.VLabel;
import org.valletia.opt.ui.VSeparator;

public class LogFile
    extends GTSConfig.GTSBox
{

    // ----------------------------------------------------------------------------

    private static final long MAX_TAIL_SIZE = 250000L;

    // ----------------------------------------------------------------------------

    private VButton chooseBtn      = null;
    /**
     * Null until the first successful choice; after that the chooser reopens in the directory of
     * the file last picked.
     */
    private File    lastLogDir     = null;
    private VLabel  tailLabel      = null;
    private TailOutput tailOutput  = null;
    
    // ----------------------------------------------------------------------------
    
    public LogFile(GTSConfig gtsConfig, File logFile, long maxLogSize)
    {
        super(gtsConfig);
        
        /* description */
        tailLabel = new VLabel();
        GridBagConstraints labelGBC = VBox.NewGBC();
        // The label spans columns 0–1 and the button sits in column 2; the separator and tail view
        // below span all three.
        VBox.SetGBCX(labelGBC, 0.5, 0/*col*/, 2/*spanX*/, 0, 0);
        VBox.SetGBCY(labelGBC, 0.0, 0/*row*/, 1, 5, 10);
            labelGBC.fill   = GridBagConstraints.HORIZONTAL;
            labelGBC.anchor = GridBagConstraints.CENTER;
        this.add(tailLabel, labelGBC);

        /* choose button */
        chooseBtn = new VButton("Choose");
        chooseBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                LogFile.this.chooseFile();
            }
        });
        this.setGBCX(0.0, 2, 1, 0, 5);
        this.setGBCY(0.0, 0, 1);
        this.add(chooseBtn, this.getDefaultGBC());

        /* separator */
        this.setGBCX(0.5, 0, 3, 0, 0);
        this.setGBCY(0.0, 1, 1, 0, 5);
        this.add(new VSeparator(), this.getDefaultGBC());

        /* tail output */
        tailOutput = new TailOutput();
        this.setGBCX(0.5, 0, 3);
        this.setGBCY(0.5, 2, 1);
        this.add(tailOutput, this.getDefaultGBC());
        tailOutput.setMaxLogSize(maxLogSize);
        this.setTailFile(logFile);
        
    }
    
    // ----------------------------------------------------------------------------

    private void chooseFile()
    {
        // Falls back to the logs directory under GTS_HOME until a file has been chosen.
        File logDir = (this.lastLogDir != null)?
            this.lastLogDir :
            new File(GTSProperties.GTS_HOME + File.separator + "logs");
        // Offers only files with the "log" or "out" extension.
        VFileChooser fc = new VFileChooser(logDir, "Log Files", new String[] {"log","out"});
        File selFile = fc.showChooser(this, "View Log File", true);
        // A null result means the chooser was cancelled, so the current file and directory stay
        // unchanged.
        if (selFile != null) {
            this.lastLogDir = selFile.getParentFile();
            this.setTailFile(selFile);
        }
    }

    private void setTailFile(File logFile)
    {
        this.tailOutput.setTailFile(logFile);
        // With a null file, string concatenation makes the label read "Tailing log file 'null'".
        this.tailLabel.setText("Tailing log file '" + logFile + "'");
    }
    
    // ----------------------------------------------------------------------------
    
    protected void _refresh()
    {
        this.tailOutput.refresh();
    }

}
