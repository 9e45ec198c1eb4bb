/*
 * A modal dialog that works out DMTP data volume from a report interval, a packet size and the
 * reporting hours per day. showDialog creates one instance on its first call and shows that same
 * instance each time, so the values entered stay between openings. Pressing Enter in any field, or
 * the Calculate button, runs calculate and then repacks the dialog. calculate reads the three
 * fields, checks them, and writes packets per day, bytes per day and bytes per 30-day month into
 * the result labels.
 */
package org.valletia.opt.admin.dmtpcalc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.valletia.opt.admin.GTSAdmin;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VDialog;
import org.valletia.opt.ui.VLabel;
import org.valletia.opt.ui.VLabelValue;
import org.valletia.opt.ui.VTextField;

/**
*** DMTP data calculator: from a report interval, a packet size and the hours a day a device
*** reports, the data it sends a day and a month
**/

public class DMTPCalculator
    extends VDialog
{

    // ------------------------------------------------------------------------

    private static final long DAYS_PER_MONTH = 30L;

    /**
     * Created on the first showDialog and kept for the rest of the run.
     */
    private static DMTPCalculator dmtpCalc = null;

    /**
    *** Shows the (modal) calculator dialog
    **/
    public static void showDialog()
    {
        if (dmtpCalc == null) {
            dmtpCalc = new DMTPCalculator();
        }
        dmtpCalc.setVisible(true);
    }

    // ------------------------------------------------------------------------

    private VTextField interval    = new VTextField(false, 8);
    private VTextField packetSize  = new VTextField(false, 8);
    private VTextField hoursPerDay = new VTextField(false, 8);
    private VLabel     packetsDay  = null;
    private VLabel     bytesDay    = null;
    private VLabel     bytesMonth  = null;

    private DMTPCalculator()
    {
        super(GTSAdmin.getInstance(), "DMTP Optimization Calculator", true);
        super.setBackground(GTSAdmin.COLOR_BACKGROUND);
        // Defaults give 86400 s / 60 = 1440 packets, 1440 * 40 = 57600 bytes (56 KB) a day, and
        // 1728000 bytes (1687 KB) a month.
        this.interval.setText("60");
        this.packetSize.setText("40");
        this.hoursPerDay.setText("24");
        VLabelValue lv = new VLabelValue(null, null, false);
        lv.addRow("Report Interval (seconds):", this.interval);
        lv.addRow("Packet Size (bytes, incl. overhead):", this.packetSize);
        lv.addRow("Reporting Hours per Day:", this.hoursPerDay);
        this.packetsDay = lv.addLabel("Packets per Day:", "");
        this.bytesDay   = lv.addLabel("Bytes per Day:", "");
        this.bytesMonth = lv.addLabel("Bytes per Month (" + DAYS_PER_MONTH + " days):", "");
        VBox content = this.getContentBox();
        content.setGBCX(0.5, 0, 1);
        content.setGBCY(0.5, 0, 1, 10, 10);
        content.add(lv, content.getDefaultGBC());
        // One listener serves Enter in all three fields and the Calculate button.
        ActionListener calc = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                DMTPCalculator.this.calculate();
                DMTPCalculator.this.pack(); // fit the results
            }
        };
        this.interval.addActionListener(calc);
        this.packetSize.addActionListener(calc);
        this.hoursPerDay.addActionListener(calc);
        this.addButton(new VButton("Calculate", calc), true);
        this.addButton(new VButton("Close", new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                DMTPCalculator.this.setVisible(false);
            }
        }));
        // Runs once at build time, so the results for the default values show before any input.
        this.calculate();
        this.centerOnScreen(-1, -1);
    }

    // ------------------------------------------------------------------------

    /* packets a day = reporting seconds a day / interval; bytes = packets * packet size */
    private void calculate()
    {
        long   intvSec = this.interval.getLongValue(0L);
        long   size    = this.packetSize.getLongValue(0L);
        double hours   = this.hoursPerDay.getDoubleValue(0.0);
        // An interval of 0 or less is rejected, which keeps the division below from dividing by
        // zero. A packet size of 0 is allowed, and hours must lie from 0 to 24.
        if ((intvSec <= 0L) || (size < 0L) || (hours < 0.0) || (hours > 24.0)) {
            this.packetsDay.setText("invalid entry");
            this.bytesDay.setText("");
            this.bytesMonth.setText("");
            return;
        }
        // The reporting time is cut to whole seconds, then integer division drops any partial
        // packet. For example, 24 h at a 7 s interval gives 86400 / 7 = 12342 packets.
        long packets = (long)(hours * 3600.0) / intvSec;
        long bytes   = packets * size;
        this.packetsDay.setText(String.valueOf(packets));
        // KB is bytes / 1024, rounded down: 57600 gives 56.
        this.bytesDay.setText(bytes + " (" + (bytes / 1024L) + " KB)");
        // The monthly figure is the daily bytes times 30, so 57600 gives 1728000 bytes and 1687
        // KB.
        this.bytesMonth.setText((bytes * DAYS_PER_MONTH) + " (" + (bytes * DAYS_PER_MONTH / 1024L) + " KB)");
    }

    // ------------------------------------------------------------------------

}
