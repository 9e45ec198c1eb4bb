/*
 * A closing panel that shows a caller-supplied message, a status line saying whether the
 * configuration properties have changed, and Save and Cancel buttons. Filler columns on the left
 * and right keep the middle column centered. Save calls GTSConfig.save and then refreshes this
 * panel. _refresh rebuilds the status line from GTSProperties.hasChanged.
 */
package org.valletia.opt.config.views;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingConstants;

import org.valletia.opt.config.GTSConfig;
import org.valletia.opt.config.GTSProperties;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VFiller;
import org.valletia.opt.ui.VLabel;

/**
 * A GTSBox with three columns, in which only the middle column holds visible components.
 */
public class ConfigComplete
    extends GTSConfig.GTSBox
{

    // ------------------------------------------------------------------------

    private VLabel changedLabel = null;

    // ------------------------------------------------------------------------

    public ConfigComplete(final GTSConfig gtsCfg, String text)
    {
        super(gtsCfg);
        // These are the column indexes of the grid: fillers in columns 0 and 2, and content in
        // column 1.
        int hLeft = 0, hMiddle = 1, hRight = 2;

        /* left filler */
        this.setGBCX(0.5, hLeft, 1);
        // The side fillers span rows 0 through 2 and have the same horizontal weight as the middle
        // column. This keeps the message and status label centered.
        this.setGBCY(0.5, 0, 3); // span 3 rows Y direction
        this.add(new VFiller(), this.getDefaultGBC());
        
        /* middle/top component */
        VLabel label = new VLabel();
        this.setGBCX(0.5, hMiddle, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(label, this.getDefaultGBC());
        // The text is shown exactly as the caller passes it in.
        label.setText(text);

        /* middle/middle filler */
        this.setGBCX(0.5, hMiddle, 1);
        // A weighted filler in row 1 pushes the status label and the buttons toward the bottom of
        // the panel.
        this.setGBCY(0.5, 1, 1);
        this.add(new VFiller(), this.getDefaultGBC());
        
        /* middle/bottom component */
        this.changedLabel = new VLabel();
        this.changedLabel.setHorizontalAlignment(SwingConstants.CENTER); // centered
        this.setGBCX(0.5, hMiddle, 1);
        this.setGBCY(0.0, 2, 1);
        this.add(this.changedLabel, this.getDefaultGBC());
        // This placeholder is shown until _refresh writes the real status text.
        this.changedLabel.setText("???");
        
        /* buttons */
        VButton saveBtn = new VButton("Save Configuration");
        saveBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // After the save, the panel is refreshed so the status line is rebuilt from the
                // properties' changed state.
                getGTSConfig().save();
                refresh();
            }
        });
        VButton cancelBtn = new VButton("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Cancel leaves the panel unchanged and hands control to GTSConfig.cancel.
                getGTSConfig().cancel();
            }
        });
        VBox buttonBox = new VBox(null, null, false);
        {
            buttonBox.setGBCX(0.5, 0, 1);
            buttonBox.setGBCY(0.0, 0, 1);
            buttonBox.add(new VFiller(), buttonBox.getDefaultGBC());
            // The two buttons have zero horizontal weight and sit between two weighted fillers, so
            // they are centered.
            buttonBox.setGBCX(0.0, 1, 1, 30, 0);
            buttonBox.setGBCY(0.0, 0, 1, 0, 10);
            buttonBox.add(saveBtn, buttonBox.getDefaultGBC());
            buttonBox.setGBCX(0.0, 2, 1, 30, 0);
            buttonBox.setGBCY(0.0, 0, 1, 0, 10);
            buttonBox.add(cancelBtn, buttonBox.getDefaultGBC());
            buttonBox.setGBCX(0.5, 3, 1);
            buttonBox.setGBCY(0.0, 0, 1);
            buttonBox.add(new VFiller(), buttonBox.getDefaultGBC());
        }
        this.setGBCX(0.5, hMiddle, 1);
        this.setGBCY(0.0, 3, 1);
        this.add(buttonBox, this.getDefaultGBC());
    
        /* right filler */
        this.setGBCX(0.5, hRight, 1);
        this.setGBCY(0.5, 0, 3); // span 3 rows Y direction
        this.add(new VFiller(), this.getDefaultGBC());
        
    }

    // ------------------------------------------------------------------------

    protected void _refresh()
    {
        // The text is built as HTML so the label shows it centered, gray and in italics.
        StringBuffer changeText = new StringBuffer();
        changeText.append("<html><center><p><span style='color:gray'><i>");
        // Only the shared GTSProperties instance is checked here. The status text does not depend
        // on anything stored in this panel.
        if (GTSProperties.getInstance().hasChanged()) {
            changeText.append("(The configuration has changed)");
        } else {
            changeText.append("(The configuration has not changed)");
        }
        changeText.append("</i></span></p></center></html>");
        this.changedLabel.setText(changeText.toString());
    }

}
