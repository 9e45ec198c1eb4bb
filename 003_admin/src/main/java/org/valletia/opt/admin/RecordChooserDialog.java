/*
 * Shows a dialog with a filter field, a list and OK and Cancel buttons for choosing a record of a
 * given factory. chooseRecord stores the factory, fills the list, resets the result and shows the
 * dialog, then returns whatever record is set once setVisible returns. An action on the filter
 * field refills the list, and hiding the dialog clears the stored factory. main initializes the
 * database configuration from the command-line arguments and opens the dialog with no factory.
 */
package org.valletia.opt.admin;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.valletia.db.DBConfig;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBRecord;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VDialog;
import org.valletia.opt.ui.VList;
import org.valletia.opt.ui.VTextField;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** A GTS DB record chooser dialog
**/

public class RecordChooserDialog
    extends VDialog
{

    // ------------------------------------------------------------------------

    private DBFactory  dbFactory         = null;
    private DBRecord   record            = null;
    private VTextField filter            = null;
    private VList      selectionList     = null;

    public RecordChooserDialog(Frame owner)
    {
        super(owner, "DB Record Chooser", true);
        super.setBackground(GTSAdmin.COLOR_BACKGROUND);
        this.init();
        this.centerOnScreen(500, 300);
    }
    
    private void init()
    {
        VBox content = this.getContentBox();
        // filter
        this.filter = new VTextField(null, "Filter", false);
        this.filter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                RecordChooserDialog.this.refreshList();
            }
        });
        content.setGBCX(0.5,0,1);
        content.setGBCY(0.0,0,1);
        content.add(this.filter, content.getDefaultGBC());
        // list
        this.selectionList = new VList("Record Selector", null, true);
        content.setGBCX(0.5,0,1);
        content.setGBCY(0.5,1,1);
        content.add(this.selectionList, content.getDefaultGBC());
        // buttons
        VButton okBtn = new VButton("OK");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                RecordChooserDialog.this.okClicked();
            }
        });
        this.addButton(okBtn, true);
        VButton cancelBtn = new VButton("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                RecordChooserDialog.this.cancelClicked();
            }
        });
        this.addButton(cancelBtn, true);
    }

    // ------------------------------------------------------------------------

    public DBRecord chooseRecord(DBFactory dbFact)
    {
        // The factory is set before refreshList and record is reset before showing. The return
        // value is read after setVisible(true) returns, so it depends on that call blocking until
        // a button hides the dialog.
        this.dbFactory = dbFact;
        this.refreshList();
        this.record = null;
        this.setVisible(true);
        return this.record;
    }
    
    // ------------------------------------------------------------------------

    private void refreshList()
    {
        // Each refresh replaces the list with 20 newly generated random strings of 15 characters
        // each, so the entries differ on every call.
        String listData[] = new String[20];
        for (int i = 0; i < listData.length; i++) {
            listData[i] = StringTools.createRandomString(15);
        }
        this.selectionList.setListData(listData);
    }

    // ------------------------------------------------------------------------

    private void okClicked()
    {
        this.record = null;
        this.setVisible(false);
    }

    /**
     * Both buttons leave record null and hide the dialog, so chooseRecord returns null after
     * either one.
     */
    private void cancelClicked()
    {
        this.record = null;
        this.setVisible(false);
    }
    
    // ------------------------------------------------------------------------

    public void setVisible(boolean vis)
    {
        // The dialog is hidden first and then the factory reference is dropped; showing the dialog
        // keeps the reference.
        super.setVisible(vis);
        if (!vis) {
            Print.logInfo("Clearing DBFactory ...");
            this.dbFactory = null; // let go of factory
        }
    }

    // ------------------------------------------------------------------------

    public static void main(String argv[])
    {
        // Reads the configuration from argv before any dialog is built; System.exit ends the
        // process once the dialog has been closed.
        DBConfig.cmdLineInit(argv,true);
        RecordChooserDialog rcdDialog = new RecordChooserDialog(null);
        rcdDialog.chooseRecord(null);
        System.exit(0);
    }

}
