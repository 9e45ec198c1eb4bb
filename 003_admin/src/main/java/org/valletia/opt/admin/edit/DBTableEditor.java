/*
 * Edits one record of a table node, held in that node's DBFactoryTree. The constructor builds one
 * labeled row per factory field, using a custom editor registered under the field's name or else a
 * text field. refresh copies the open record into the rows and saves each row's value in 'loaded'.
 * hasChanged and _rowChanged compare the rows against that snapshot. open, new and reload go
 * through _setRecord, which stores the record in the DBFactoryTree, refreshes and redraws the node
 * and its parents. saveRecord parses every changed row first, then writes only those fields.
 * FieldEditors starts empty, so custom editors are used only for rows built after initEditors has
 * run.
 */
package org.valletia.opt.admin.edit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.tree.TreeNode;

import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactoryTree;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordKey;
import org.valletia.opt.admin.DBNodeCustomView;
import org.valletia.opt.admin.GTSAdmin;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VFiller;
import org.valletia.opt.ui.VLabelValue;
import org.valletia.opt.ui.VOptionPane;
import org.valletia.opt.ui.VTextField;
import org.valletia.opt.ui.VTree;
import org.valletia.opt.ui.VTreeNode;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;

/**
*** Record editor of one table node: one editor row per field of the record open in the node's
*** DBFactoryTree (open/new/reload/save/delete/close)
**/

public class DBTableEditor
    extends VBox
    implements DBNodeCustomView
{

    // ------------------------------------------------------------------------

    private static final String BLANK_PASSWORD = "*blank*";
    /**
     * Width of a text-field editor when the caller passes no positive column count.
     */
    private static final int    KEY_COLUMNS    = 20;

    /**
     * Shared by all editors and keyed by field name. Each class is built through its no-argument
     * constructor.
     */
    private static Map<String,Class<? extends VBox>> FieldEditors = new HashMap<String,Class<? extends VBox>>();

    /**
    *** Registers the custom field editors, by field name
    **/
    public static void initEditors()
    {
        FieldEditors.put("password"        , PasswordEditor.class);
        FieldEditors.put("privateLabelName", PrivateLabelEditor.class);
        FieldEditors.put("statusCode"      , StatusCodeEditor.class);
        FieldEditors.put("ruleSelector"    , RuleSelectorEditor.class);
        FieldEditors.put("ruleAction"      , RuleActionEditor.class);
    }

    /**
    *** Creates the editor of a field: its registered custom editor, else a text field
    *** ('columns' > 0 sets the text field width, else it is KEY_COLUMNS wide: an empty field
    *** without columns has no width)
    **/
    public static VBox CreateFieldEditor(DBField fld, int columns)
    {
        Class<? extends VBox> edClass = FieldEditors.get(fld.getName());
        if (edClass != null) {
            try {
                // If an editor can't be created, the failure is logged and a plain text field is
                // used instead.
                return edClass.getDeclaredConstructor().newInstance();
            } catch (Throwable th) {
                Print.logException("Unable to create editor for " + fld.getName(), th);
            }
        }
        return new VTextField(false, (columns > 0)? columns : KEY_COLUMNS);
    }

    // ------------------------------------------------------------------------

    private DBFactoryTree   dbFactTree = null;
    private VTree           tree       = null;
    private VTreeNode       treeNode   = null;
    private DBField         fields[]   = null;
    private VLabelValue     values     = null;
    private KeyEntryDialog  keyDialog  = null;
    /**
     * Each row's value as read back at the last refresh; the basis for detecting changes.
     */
    private Map<String,Object> loaded  = new HashMap<String,Object>();

    public DBTableEditor(DBFactoryTree factTree, VTree tree, VTreeNode node)
    {
        super(null, null, false);
        this.dbFactTree = factTree;
        this.tree       = tree;
        this.treeNode   = node;
        this.fields     = factTree.getDBFactory().getFields();
        this.values     = new VLabelValue(factTree.getUntranslatedTableName(), null, true) {
            // Any row edit redraws the node path so the tree can show that something changed.
            protected void changed(VLabelValueRow row) {
                DBTableEditor.this._nodeChanged(); // recolor changed nodes
            }
        };
        for (int i = 0; i < this.fields.length; i++) {
            DBField fld = this.fields[i];
            String title = fld.getTitle(null) + " [" + fld.getName() + "]:";
            // Rows are keyed by field name, which every later row lookup uses; text editors here
            // are 40 columns wide.
            this.values.addRow(title, CreateFieldEditor(fld, 40), fld.getName());
        }
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(this.values, this.getDefaultGBC());
        this.setGBCY(0.5, 1, 1);
        this.add(new VFiller(), this.getDefaultGBC());
        // Shows whatever record the DBFactoryTree already holds, or empty read-only rows if none.
        this.refresh();
    }

    // ------------------------------------------------------------------------

    public DBFactoryTree getDBFactoryTree()
    {
        return this.dbFactTree;
    }

    /**
    *** Shows the open record (empty, read-only rows when none is open)
    **/
    public void refresh()
    {
        DBRecord rcd = this.dbFactTree.getDBRecord();
        for (int i = 0; i < this.fields.length; i++) {
            DBField fld  = this.fields[i];
            String  name = fld.getName();
            Object  val  = (rcd != null)? rcd.getFieldValue(name) : null;
            // Only text-field rows get the field's formatted text; custom editors get the raw
            // value.
            if ((val != null) && (this.values.getRowComponent(name) instanceof VTextField)) {
                val = fld.formatValue(val);
            }
            this.values.setRowValue(name, val);
            // A row is read-only with no record open, for primary key fields, or when the tree
            // isn't editable. So key values can't be changed here.
            this.values.setRowReadOnly(name, (rcd == null) || fld.isPrimaryKey() || !this.dbFactTree.isEditable());
            // The snapshot is read back from the row, not taken from 'val', so it has the same
            // form getRowValue returns later.
            this.loaded.put(name, this.values.getRowValue(name));
        }
    }

    public boolean hasChanged()
    {
        // With no record open, nothing counts as changed.
        if (this.dbFactTree.getDBRecord() != null) {
            for (int i = 0; i < this.fields.length; i++) {
                if (this._rowChanged(this.fields[i].getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /* an editable row whose value differs from the one loaded (also text not yet committed) */
    private boolean _rowChanged(String name)
    {
        // Read-only rows never count as changed, so keys and rows of a non-editable tree are never
        // saved.
        return !this.values.isRowReadOnly(name) && !Objects.equals(this.values.getRowValue(name), this.loaded.get(name));
    }

    // ------------------------------------------------------------------------

    public boolean openRecord()
    {
        DBRecordKey rcdKey = this.getKeyDialog().getRecordKey(true);
        // A null key means the key dialog was cancelled.
        if (rcdKey == null) {
            return false; // cancelled
        }
        try {
            // A null record means no record has this key, which is reported to the user.
            DBRecord rcd = rcdKey.getDBRecord(true);
            if (rcd == null) {
                VOptionPane.showErrorDialog(this, "Record does not exist: " + this._keyString(rcdKey), "Open Record");
                return false;
            }
            this._setRecord(rcd);
            return true;
        } catch (DBException dbe) {
            Print.logException("Unable to read record", dbe);
            VOptionPane.showErrorDialog(this, "Error reading record\n" + dbe, "Open Record");
            return false;
        }
    }

    /**
    *** Inserts a record with the entered key, and opens it
    **/
    public boolean newRecord()
    {
        DBRecordKey rcdKey = this.getKeyDialog().getRecordKey(false);
        if (rcdKey == null) {
            return false; // cancelled
        }
        try {
            // Checks for an existing key first, so an existing record is reported instead of
            // inserted again.
            if (rcdKey.exists()) {
                VOptionPane.showErrorDialog(this, "Record already exists: " + this._keyString(rcdKey), "New Record");
                return false;
            }
            DBRecord rcd = rcdKey.getDBRecord();
            // Inserts the record as built from the key alone; field values are then edited and
            // written by saveRecord.
            rcd.insert();
            this._setRecord(rcd);
            return true;
        } catch (DBException dbe) {
            Print.logException("Unable to create record", dbe);
            VOptionPane.showErrorDialog(this, "Error creating record\n" + dbe, "New Record");
            return false;
        }
    }

    public boolean reloadRecord()
    {
        DBRecord rcd = this.dbFactTree.getDBRecord();
        if (rcd == null) {
            return false;
        }
        try {
            // Re-reads by the same key. Refresh then overwrites both the rows and the snapshot, so
            // unsaved edits are lost.
            DBRecord newRcd = rcd.getRecordKey().getDBRecord(true);
            if (newRcd == null) {
                VOptionPane.showErrorDialog(this, "Record no longer exists: " + this._keyString(rcd.getRecordKey()), "Reload Record");
                return false;
            }
            this._setRecord(newRcd);
            return true;
        } catch (DBException dbe) {
            Print.logException("Unable to reload record", dbe);
            VOptionPane.showErrorDialog(this, "Error reading record\n" + dbe, "Reload Record");
            return false;
        }
    }

    /**
    *** Writes the changed fields of the open record
    **/
    public boolean saveRecord()
    {
        DBRecord rcd = this.dbFactTree.getDBRecord();
        // With nothing to save, it returns false without touching the database.
        if ((rcd == null) || !this.hasChanged()) {
            return false;
        }
        try {
            /* parse all changed values first, so a bad entry leaves the record untouched */
            Map<String,Object> changed = new LinkedHashMap<String,Object>();
            for (int i = 0; i < this.fields.length; i++) {
                DBField fld  = this.fields[i];
                String  name = fld.getName();
                if (this._rowChanged(name)) {
                    Object val = this.values.getRowValue(name);
                    // In a password row, "*blank*" in any case is saved as an empty password.
                    if ((this.values.getRowComponent(name) instanceof PasswordEditor) && BLANK_PASSWORD.equalsIgnoreCase(String.valueOf(val))) {
                        val = "";
                    }
                    // Text is parsed by the field's parseStringValue; values of other types from
                    // custom editors pass unchanged.
                    changed.put(name, (val instanceof String)? fld.parseStringValue((String)val) : val);
                }
            }
            // Values are set only after every changed row has been parsed.
            for (String name : changed.keySet()) {
                rcd.setFieldValue(name, changed.get(name));
            }
            // Only the changed fields are written, in field order, which the LinkedHashMap keeps.
            rcd.update(changed.keySet().toArray(new String[changed.size()]));
            Print.logInfo("Saved " + this.dbFactTree.getUntranslatedTableName() + " fields " + changed.keySet());
            // Refresh resets the snapshot, so the saved values no longer count as changed.
            this.refresh();
            this._nodeChanged();
            return true;
        } catch (DBException dbe) {
            Print.logException("Unable to save record", dbe);
            VOptionPane.showErrorDialog(this, "Error saving record\n" + dbe, "Save Record");
            return false;
        }
    }

    public boolean closeRecord()
    {
        // Drops the record without asking, so unsaved edits are lost; refresh then blanks the rows
        // and makes them read-only.
        this.dbFactTree.setDBRecord(null);
        this.refresh();
        return true;
    }

    /**
    *** Deletes the open record after asking (the caller then closes the node)
    **/
    public boolean deleteRecord()
    {
        DBRecord rcd = this.dbFactTree.getDBRecord();
        if (rcd == null) {
            return false;
        }
        // If the key is unset, deletion is allowed (default true).
        if (!RTConfig.getBoolean(GTSAdmin.PROP_ALLOW_DELETE, true)) {
            VOptionPane.showWarningDialog(this, "Record deletion is not allowed ('" + GTSAdmin.PROP_ALLOW_DELETE + "')", "Delete Record");
            return false;
        }
        String desc = this.dbFactTree.getUntranslatedTableName() + " '" + this._keyString(rcd.getRecordKey()) + "'";
        if (!VOptionPane.showYesNoDialog(this, "Are you sure you want to delete " + desc + "?", "Confirm Delete")) {
            return false;
        }
        try {
            // The record stays set in the DBFactoryTree after the delete; closing it is left to
            // the caller.
            rcd.getRecordKey().delete();
            Print.logInfo("Deleted " + desc);
            return true;
        } catch (DBException dbe) {
            Print.logException("Unable to delete record", dbe);
            VOptionPane.showErrorDialog(this, "Error deleting record\n" + dbe, "Delete Record");
            return false;
        }
    }

    // ------------------------------------------------------------------------

    private KeyEntryDialog getKeyDialog()
    {
        if (this.keyDialog == null) {
            // Created on first use and reused by each later open and new record.
            this.keyDialog = new KeyEntryDialog(this.dbFactTree);
        }
        return this.keyDialog;
    }

    private void _setRecord(DBRecord rcd)
    {
        this.dbFactTree.setDBRecord(rcd);
        this.refresh();
        this._nodeChanged();
    }

    /* redraw this node and its parents (their color shows changes below) */
    private void _nodeChanged()
    {
        // Walks up from this node. It stops at the first parent that isn't a VTreeNode, including
        // a null parent, since instanceof is false for null.
        for (TreeNode n = this.treeNode; n instanceof VTreeNode; n = n.getParent()) {
            this.tree.nodeChanged((VTreeNode)n);
        }
    }

    private String _keyString(DBRecordKey rcdKey)
    {
        StringBuffer sb = new StringBuffer();
        DBField keyFlds[] = rcdKey.getKeyFields();
        for (int i = 0; i < keyFlds.length; i++) {
            // Key values are joined with "/": keys "demo" and "d1" give "demo/d1".
            if (i > 0) { sb.append("/"); }
            sb.append(keyFlds[i].formatValue(rcdKey.getFieldValue(keyFlds[i].getName())));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------

}
