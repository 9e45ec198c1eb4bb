/*
 * Builds an About dialog that stacks a title, a label/value list of version strings, a read-only
 * wrapped license text, an OK button and two footer labels in a single column of the content box's
 * grid-bag layout. The constructor runs init before sizing and centering, and init keeps the label
 * for the table version so setVisible can fill it. Each time the dialog is shown, setVisible reads
 * the table version through SystemProps, so the value is current at display time rather than at
 * construction. The OK button only hides the dialog, leaving it ready to be shown again.
 */
package org.valletia.opt.admin;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.valletia.db.tables.SystemProps;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VDialog;
import org.valletia.opt.ui.VLabel;
import org.valletia.opt.ui.VLabelValue;
import org.valletia.opt.ui.VTextArea;

/**
*** GTS Administration Application 'About' dialog
**/

public class AboutDialog
    extends VDialog
{

    // ------------------------------------------------------------------------

    private VLabel gtsTableVersion = null;

    public AboutDialog(Frame owner)
    {
        super(owner, "About", true);
        super.setBackground(GTSAdmin.COLOR_BACKGROUND);
        // init must run before any setVisible(true), because setVisible writes to gtsTableVersion,
        // which init assigns; calling setVisible first would hit a null label.
        this.init();
        // Sizes to 660 by 450 and centers after all components have been added.
        this.centerOnScreen(660, 450);
    }

    private void init()
    {
        VBox content = this.getContentBox();
        // One constraints object is shared by every component below; each block sets its x and y
        // values through SetGBCX and SetGBCY before add, while the CENTER anchor set here stays
        // for all of them.
        GridBagConstraints gbc = content.getDefaultGBC();
        gbc.anchor = GridBagConstraints.CENTER;
        // row is advanced with row++ once per component, so the six components land in rows 0
        // through 5 of one column, in the order they are added.
        int row = 0;

        // GTS Admin label
        VLabel titleLbl = new VLabel("GTS Administration Application");
        titleLbl.setFont(VBox.FONT_SERIF_BOLD(18));
        VBox.SetGBCX(gbc,0.0,0,1);
        VBox.SetGBCY(gbc,0.0,row++,1,0,10);
        content.add(titleLbl, gbc);

        // versions
        VLabelValue versListLV = new VLabelValue(null,null,false);
        versListLV.addLabel("App Version:"           , GTSAdmin.APP_VERSION);
        versListLV.addLabel("Library GTS Version:"   , GTSAdmin.GTS_LIBRARY_VERSION);
        versListLV.addLabel("Compiled GTS Version:"  , GTSAdmin.GTS_COMPILED_VERSION);
        // The returned label is kept so setVisible can replace the '?' placeholder each time the
        // dialog opens; the other three versions are fixed when the dialog is built.
        this.gtsTableVersion = versListLV.addLabel("Table GTS Version:", "?");
        VBox.SetGBCX(gbc, 0.0, 0, 1);
        VBox.SetGBCY(gbc, 0.0, row++, 1);
        content.add(versListLV, gbc);

        // License description
        VTextArea licenseTA = new VTextArea(null,null,true);
        licenseTA.setReadOnly(true);
        licenseTA.setLineWrap(true);
        // The license area is the only component given 0.5 instead of 0.0 as the first argument to
        // both SetGBCX and SetGBCY.
        VBox.SetGBCX(gbc, 0.5, 0, 1);
        VBox.SetGBCY(gbc, 0.5, row++, 1);
        content.add(licenseTA, gbc);
        // The paragraphs from getLicense are long single lines, so they rely on the line wrap
        // enabled above to fit the area's width.
        licenseTA.setText(this.getLicense());

        // ok button
        VButton okBtn = new VButton("Ok");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Hides rather than disposes, so the same instance can be shown again and will
                // reread the table version then.
                AboutDialog.this.setVisible(false);
            }
        });
        VBox.SetGBCX(gbc, 0.0, 0, 1);
        VBox.SetGBCY(gbc, 0.0, row++, 1);
        content.add(okBtn, gbc);

        // copyright
        VLabel c1Lbl = new VLabel();
        c1Lbl.setText("Copyright 2007-2013, Example Vendor Corp.");
        c1Lbl.setFont(VBox.FONT_SERIF_ITALIC(11));
        VBox.SetGBCX(gbc, 0.0, 0, 1);
        VBox.SetGBCY(gbc, 0.0, row++, 1, 10, 0);
        content.add(c1Lbl, gbc);

        // url
        VLabel urlLbl = new VLabel();
        urlLbl.setText("http://www.vendor.example");
        urlLbl.setFont(VBox.FONT_SERIF_ITALIC(11));
        VBox.SetGBCX(gbc, 0.0, 0, 1);
        VBox.SetGBCY(gbc, 0.0, row++, 1, 0, 5);
        content.add(urlLbl, gbc);

    }

    /**
     * Returns fixed text assembled in order: a description with contact lines, then license,
     * warranty disclaimer and liability sections, each separated by blank lines. It reads no
     * state, so every call gives the same string.
     */
    private String getLicense()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Description:\n");
        sb.append("This application provides local/remote database administrative ");
        sb.append("support for GTS and ValleTia.  If you have any questions or issues regarding ");
        sb.append("this application, please contact us via email at the address below.\n");
        sb.append("\n");
        sb.append("EMail: support@vendor.example\n");
        sb.append("URL: http://www.vendor.example\n");
        sb.append("\n");
        sb.append("\n");
        sb.append("LICENSE:\n");
        sb.append("By using the software, you are agreeing to be bound by the following terms and conditions of this license.\n");
        sb.append("You have the non-transferable right to use this software on any number of computer systems ");
        sb.append("you require within your computer network.  You may not transfer possession of this Software, whether ");
        sb.append("in part or in whole, to other parties.  You may not disassemble, reverse engineer, ");
        sb.append("or use portions of this software in other applications.\n");
        sb.append("\n");
        sb.append("DISCLAIMER OF WARRANTY ON SOFTWARE:\n");
        sb.append("By using this software, you expressly acknowledge and agree that use of this Software is at your sole ");
        sb.append("risk.  This Software and any related documentation are provided 'AS IS' and without warranty of any kind ");
        sb.append("and the Software Provider expressly disclaims all warranties, express and implied, including, but not ");
        sb.append("limited to, the implied warranties of merchantability and fitness for a particular purpose. The Software ");
        sb.append("Provider does not warrant that the features contained in the Software will meet Your requirements, or ");
        sb.append("that the operation of the software will be uninterrupted or error-free, or that defects in the software ");
        sb.append("will be corrected.  The entire risk as to the results and performance of the software is assumed by you.");
        sb.append("  Furthermore, the Software Provider does not warrant or make any representations regarding the use or the ");
        sb.append("results of the use of the Software or related documentation in terms of their correctness, accuracy, ");
        sb.append("reliability, currentness, or otherwise.  No oral or written information or advice given by the Software ");
        sb.append("Provider or Software Provider's authorized representative shall create a warranty or in any way increase ");
        sb.append("the scope of this warranty. Should the software prove defective, you assume the entire cost of all ");
        sb.append("necessary servicing, repair or correction.\n");
        sb.append("\n");
        sb.append("LIMITATION OF LIABILITY:\n");
        sb.append("Under no circumstances, including negligence, shall the Software Provider, or its directors, officers, ");
        sb.append("employees, or agents, be liable to you for any incidental, indirect special or consequential damages ");
        sb.append("(including damages for loss of business profits, business interruption, loss of business information, ");
        sb.append("and the like) arising out of the use, misuse or inability to use the software or related documentation, ");
        sb.append("breach or default including those arising from infringement or alleged infringement of any patent ");
        sb.append("trademark, copyright or other intellectual property right by Software Provider, even if Software Provider ");
        sb.append("or a Software Provider's authorized representative has been advised of the possibility of such damages.");
        sb.append("  Software Provider will not be liable for 1) loss of, or damage to, your records or data or 2) any damages ");
        sb.append("claimed by you based on any third party claim.  In no event shall Software Provider's total liability to you");
        sb.append(" for all damages, losses, and causes of action (whether in contract, tort, including negligence, or otherwise)");
        sb.append(" exceed the amount paid by you for the Software.\n");
        return sb.toString();
    }

    public void setVisible(boolean vis)
    {
        if (vis) {
            // The table version is read on each show, just before the dialog becomes visible, with
            // '?' passed to getGTSVersion as its default.
            this.gtsTableVersion.setText(SystemProps.getGTSVersion("?"));
            super.setVisible(true);
        } else {
            // Hiding leaves the label holding the last value read.
            super.setVisible(false);
        }
    }

}
