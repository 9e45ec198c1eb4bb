/*
 * Builds a modal dialog that shows the application title, its version and install-directory
 * values, a read-only block of description and license text, an Ok button and two footer labels.
 * The constructor sets the background, calls init to add every component, then centers the dialog
 * at 680 by 550. init stacks the components in a single column of the content box's grid-bag
 * layout, advancing a row counter and resetting one shared constraints object for each. Ok hides
 * the dialog without disposing it.
 */
package org.valletia.opt.config;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VDialog;
import org.valletia.opt.ui.VLabel;
import org.valletia.opt.ui.VLabelValue;
import org.valletia.opt.ui.VTextArea;

/**
 * The owner frame is passed through to the superclass, and all content is built in the
 * constructor, so every component exists before the dialog is first shown.
 */
public class AboutDialog
    extends VDialog
{

    public AboutDialog(Frame owner)
    {
        super(owner, "About", true); // title, modal
        this.setBackground(GTSConfig.COLOR_BACKGROUND);
        // init must run before sizing so that the content is in place when the dialog is
        // positioned at 680 by 550.
        this.init();
        // set initial size
        this.centerOnScreen(680, 550);
    }

    private void init()
    {
        VBox content = this.getContentBox();
        // One constraints object is reused for every component, so each placement below calls both
        // SetGBCX and SetGBCY to overwrite what the previous component left. The CENTER anchor is
        // assigned only here and is not set again below.
        GridBagConstraints gbc = content.getDefaultGBC();
        gbc.anchor = GridBagConstraints.CENTER;

        int row = 0;

        VLabel titleLabel = new VLabel("GTS Configuration Application");
        titleLabel.setFont( VBox.FONT_SERIF_BOLD(18) );
        VBox.SetGBCX(gbc, 0.0, 0, 1);
        VBox.SetGBCY(gbc, 0.0, row++, 1, 0, 10);
        content.add(titleLabel, gbc);

        VLabelValue labelValue = new VLabelValue(null,null,false);
        labelValue.addLabel("App Version:", GTSProperties.APP_VERSION);
        // When the library and compiled versions match, a single GTS Version row is shown. When
        // they differ, two rows list each value so the mismatch is visible.
        if (GTSProperties.GTS_LIBRARY_VERSION.equals(GTSProperties.GTS_COMPILED_VERSION)) {
            labelValue.addLabel("GTS Version:", GTSProperties.GTS_LIBRARY_VERSION);
        } else {
            labelValue.addLabel("Library GTS Version:", GTSProperties.GTS_LIBRARY_VERSION);
            labelValue.addLabel("Compiled GTS Version:", GTSProperties.GTS_COMPILED_VERSION);
        }
        labelValue.addLabel("GTS_HOME:", GTSProperties.GTS_HOME);
        labelValue.addLabel("CATALINA_HOME:", GTSProperties.CATALINA_HOME);
        VBox.SetGBCX(gbc, 0.0, 0, 1);
        VBox.SetGBCY(gbc, 0.0, row++, 1);
        content.add(labelValue, gbc);

        VTextArea infoText = new VTextArea(null,null,true);
        // The area is read-only with wrapping on, so the long license sentences fold to the area's
        // width instead of running as single lines.
        infoText.setReadOnly(true);
        infoText.setLineWrap(true);
        // The text area alone receives 0.5 instead of 0.0 as the first argument of SetGBCX and
        // SetGBCY; every other row passes 0.0.
        VBox.SetGBCX(gbc, 0.5, 0, 1, 0, 0);
        VBox.SetGBCY(gbc, 0.5, row++, 1, 0, 0);
        content.add(infoText, gbc);
        infoText.setText(this.getLicense());
        
        VButton okBtn = new VButton("Ok");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // This only hides the dialog through the override below; the instance is not
                // disposed, so a caller can show it again.
                AboutDialog.this.setVisible(false);
            }
        });
        VBox.SetGBCX(gbc, 0.0, 0, 1, 0, 0);
        VBox.SetGBCY(gbc, 0.0, row++, 1, 0, 0);
        content.add(okBtn, gbc);

        VLabel copyright = new VLabel();
        copyright.setText("Copyright 2007-2013, Sample Tracking Company");
        copyright.setFont( VBox.FONT_SERIF_ITALIC(11) );
        VBox.SetGBCX(gbc, 0.0, 0, 1, 0, 0);
        VBox.SetGBCY(gbc, 0.0, row++, 1, 10, 0);
        content.add(copyright, gbc);

        VLabel url = new VLabel();
        url.setText("http://www.vendor.example");
        url.setFont( VBox.FONT_SERIF_ITALIC(11) );
        VBox.SetGBCX(gbc, 0.0, 0, 1, 0, 0);
        VBox.SetGBCY(gbc, 0.0, row++, 1, 0, 5);
        content.add(url, gbc);

    }

    /**
     * Returns fixed text. Its only line breaks are the embedded \n, with a blank line between
     * sections, and all other wrapping is left to the text area.
     */
    private String getLicense()
    {
        return "" + 
        "Description:\n" +
        "This application provides configuration assistance support for GTS and ValleTia.  This application is " +
        "still under development, so you may find some feature may behave differently, depending on the particular " +
        "platform you are using (for instance Tomcat start/stop may not be available, or may not function properly " +
        "on Windows).  If you have any questions or issues regarding this " +
        "application, please contact us via email at the address below.\n" +
        "\n" +
        "EMail: support@vendor.example\n" +
        "URL: http://www.vendor.example\n" + 
        "\n" +
        "\n" +
        "LICENSE:\n" +
        "By using the software, you are agreeing to be bound by the following terms and conditions of " +
        "this license. You have the non-transferable right to use this software on any number of computer systems " +
        "you require within your computer network.  You may not transfer possession of this Software, whether in " + 
        "part or in whole, to other parties.  You may not disassemble, reverse engineer, or use portions " +
        "of this software in other applications.\n" +
        "\n" +
        "DISCLAIMER OF WARRANTY ON SOFTWARE:\n" +

        "By using this software, you expressly acknowledge and agree that use " +
        "of this Software is at your sole risk.  This Software and any related " +
        "documentation are provided 'AS IS' and without warranty of any kind and " + 
        "the Software Provider expressly disclaims all warranties, express " +
        "and implied, including, but not limited to, the implied warranties " +
        "of merchantability and fitness for a particular purpose. The " +
        "Software Provider does not warrant that the features contained in the "+
        "Software will meet Your requirements, or that the operation of the "+
        "software will be uninterrupted or error-free, or that defects in the "+
        "software will be corrected.  The entire risk as to the results and "+
        "performance of the software is assumed by you.  Furthermore, the " +
        "Software Provider does not warrant or make any representations " +
        "regarding the use or the results of the use of the Software or " + 
        "related documentation in terms of their correctness, accuracy, " +
        "reliability, currentness, or otherwise.  No oral or written " + 
        "information or advice given by the Software Provider or " +
        "Software Provider's authorized representative shall create a "+
        "warranty or in any way increase the scope of this warranty. "+
        "Should the software prove defective, you assume the entire cost "+
        "of all necessary servicing, repair or correction.\n"+
        "\n"+
        "LIMITATION OF LIABILITY:\n"+
        "Under no circumstances, including negligence, shall the "+
        "Software Provider, or its directors, officers, employees, " +
        "or agents, be liable to you for any incidental, indirect " +  
        "special or consequential damages (including damages for " + 
        "loss of business profits, business interruption, loss of " + 
        "business information, and the like) arising out of the use, " +
        "misuse or inability to use the software or related " +
        "documentation, breach or default including those arising " +
        "from infringement or alleged infringement of any patent " +
        "trademark, copyright or other intellectual property right " + 
        "by Software Provider, even if Software Provider "+
        "or a Software Provider's authorized representative has been " + 
        "advised of the possibility of such damages.  Software "+
        "Provider will not be liable for 1) loss of, or damage to, "+ 
        "your records or data or 2) any damages claimed by you based " +
        "on any third party claim.  In no event shall " +
        "Software Provider's total liability to you for all damages, " +
        "losses, and causes of action (whether in contract, " + 
        "tort, including negligence, or otherwise) exceed the " + 
        "amount paid by you for the Software.\n";

    }

    /**
     * Both branches pass the requested state straight to the superclass, so showing and hiding
     * behave as in VDialog. The Ok button reaches this method when it hides the dialog.
     */
    public void setVisible(boolean visible)
    {
        if (visible) {
            super.setVisible(true);
        } else {
            super.setVisible(false);
        }
    }

}
