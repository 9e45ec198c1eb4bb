/*
 * Shows a dialog that collects the key field values of one database table, either typed in or
 * picked from a paged browse table of matching records, and returns them as a DBRecordKey.
 * getRecordKey drives it: it loads preset key values into read-only rows, counts the matching
 * records, optionally fills the first browse page, then waits in setVisible until OK or Cancel
 * hides the dialog. fieldKeyMap is the state the steps share: okClicked adds typed values to it,
 * cancelClicked nulls it to signal Cancel, and _createRecordKey turns it into the key. Paging
 * state (page, record count, sort column) persists across Prev, Next and column-sort clicks.
 */
package org.valletia.opt.admin.edit;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBFactoryTree;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordKey;
import org.valletia.dbtools.DBWhere;
import org.valletia.opt.admin.GTSAdmin;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VDialog;
import org.valletia.opt.ui.VLabelValue;
import org.valletia.opt.ui.VOptionPane;
import org.valletia.opt.ui.VTable;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;

/**
*** Key Entry dialog
**/

public class KeyEntryDialog
    extends VDialog
{

    // ------------------------------------------------------------------------

    private static long BrowsePageRecordCount = 25L;

    // ------------------------------------------------------------------------

    private DBFactoryTree       dbFactTree   = null;
    /**
     * One editor row per key field, each keyed by the field name; getRowValue, setRowValue,
     * setRowReadOnly and isRowReadOnly all look rows up by that name.
     */
    private VLabelValue         keyValues    = null;
    private KeyBrowserTable     browserTable = null;
    /**
     * Matching record count taken once per getRecordKey call; the Next-button test in fillBrowser
     * and the past-the-end clamp in nextClicked both compare offsets against it.
     */
    private long                browserRcdCount = 0L;
    /**
     * Zero-based page index; a page starts at browserPage times BrowsePageRecordCount, e.g. page 2
     * with size 25 starts at record offset 50.
     */
    private long                browserPage     = 0L;
    private VButton             browserNext  = null;
    private VButton             browserPrev  = null;
    /**
     * Column ID picked by a header sort click, or null to order by all key names; kept so Prev and
     * Next reload in the same order.
     */
    private String              browserOrderBy = null;
    /**
     * Key field to value map from getKeyMap: a null value marks a key the user must enter, a
     * non-null one a preset key.
     */
    private Map<DBField,Object> fieldKeyMap  = null;

    /**
    *** Constructor
    **/
    public KeyEntryDialog(DBFactoryTree factTree)
    {
        super(GTSAdmin.getInstance(), "Key Entry", true);
        super.setBackground(GTSAdmin.COLOR_BACKGROUND);
        this.dbFactTree = factTree;
        // The page size is static, so reading the configured value here changes it for every
        // KeyEntryDialog; values below 2 are raised to 2, e.g. a configured 1 becomes 2.
        KeyEntryDialog.BrowsePageRecordCount = RTConfig.getLong(GTSAdmin.PROP_BROWSE_PAGE_SIZE, KeyEntryDialog.BrowsePageRecordCount);
        if (KeyEntryDialog.BrowsePageRecordCount < 2L) { KeyEntryDialog.BrowsePageRecordCount = 2L; }
        this.init();
        super.centerOnScreen(-1,-1);
    }

    // ------------------------------------------------------------------------

    private void init()
    {
        VBox content = this.getContentBox();

        /* key entry */
        this.keyValues = new VLabelValue(null, null, false);
        content.setGBCX(0.5, 0, 1);
        content.setGBCY(0.0, 0, 1, 10, 0);
        content.add(this.keyValues, content.getDefaultGBC());
        // Rows are added in getKeyFields order, each titled like "Title [name]:" and keyed by the
        // field name.
        DBField keyFlds[] = this.dbFactTree.getKeyFields();
        for (int i = 0; i < keyFlds.length; i++) {
            DBField fld = keyFlds[i];
            VBox editor = DBTableEditor.CreateFieldEditor(fld, -1);
            String fldName = fld.getName();
            StringBuffer title = new StringBuffer();
            title.append(fld.getTitle(null));
            title.append(" [").append(fldName).append("]");
            title.append(":");
            this.keyValues.addRow(title.toString(), editor, fldName);
        }

        /* browser */
        this.browserTable = new KeyBrowserTable();
        this.browserTable.setPreferredHeight(250);
        content.setGBCX(0.5, 0, 1);
        content.setGBCY(0.5, 1, 1);
        content.add(this.browserTable, content.getDefaultGBC());

        /* button pane */
        this.initButtons();

    }

    // ------------------------------------------------------------------------

    private void initButtons()
    {

        this.setButtonAnchor(GridBagConstraints.CENTER);
        
        /* previous button */
        this.browserPrev = new VButton("Prev");
        this.browserPrev.setMargin(new Insets(1, 3, 1, 3));
        this.browserPrev.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                KeyEntryDialog.this.prevClicked();
            }
        });
        // Prev and Next start disabled; fillBrowser enables them once it knows the current page
        // and the record count.
        this.browserPrev.setEnabled(false);
        this.addButton(this.browserPrev);

        /* next button */
        this.browserNext = new VButton("Next");
        this.browserNext.setMargin(new Insets(1, 3, 1, 3));
        this.browserNext.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                KeyEntryDialog.this.nextClicked();
            }
        });
        this.browserNext.setEnabled(false);
        this.addButton(this.browserNext);

        this.addButtonSeparator();

        /* OK/Select button */
        VButton okBtn = new VButton("OK");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                KeyEntryDialog.this.okClicked();
            }
        });
        this.addButton(okBtn, true); // "OK" is default button

        /* Cancel button */
        VButton cancelBtn = new VButton("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                KeyEntryDialog.this.cancelClicked();
            }
        });
        this.addButton(cancelBtn);

    }

    // ------------------------------------------------------------------------

    // get a partial-match where-clause definition from entered keys
    private String getRecordWhereClause()
        throws DBException
    {
        // false leaves out keys with no value yet, so only preset keys, plus any stored by
        // okClicked, take part in the where clause.
        DBRecordKey rcdCntKey = this._createRecordKey(false);
        // A DBException while building the where clause is swallowed and gives an empty string,
        // but one thrown while parsing a key value in _createRecordKey still reaches the caller.
        try {
            return rcdCntKey.getWhereClause(DBWhere.KEY_PARTIAL_FIRST);
        } catch (DBException whe) {
            return "";
        }
    }

    /**
     * Counts records matching the partial-key where clause; returns -1 when the tree has no
     * factory, and that -1 then appears in the browse title.
     */
    private long getRecordCount()
        throws DBException
    {
        String rcdWhere = this.getRecordWhereClause();
        DBFactory fact = this.dbFactTree.getDBFactory();
        if (fact != null) {
            return fact.getRecordCount(rcdWhere, false);
        } else {
            return -1L;
        }
    }

    /**
     * Fetches one page under the same where clause as getRecordCount, ordered by the given column
     * names, with limit and offset from the callers' page arithmetic.
     */
    private DBRecord[] getRecords(long limit, long offset, String orderBy[])
        throws DBException
    {
        String rcdWhere = this.getRecordWhereClause();
        return DBRecord.getRecords(this.dbFactTree.getDBFactory(), rcdWhere, null, orderBy, true, limit, offset);
    }

    // ------------------------------------------------------------------------

    private DBRecordKey _createRecordKey(boolean fillWithValue)
        throws DBException
    {
        // Gives null when fieldKeyMap is null; otherwise builds a new key from the map's entries.
        if (this.fieldKeyMap != null) {
            DBRecordKey rcdKey = this.dbFactTree.getDBFactory().createKey();
            Iterator<DBField> i = this.fieldKeyMap.keySet().iterator();
            while (i.hasNext()) {
                DBField fld       = i.next();
                Object  objVal    = this.fieldKeyMap.get(fld);
                String  name      = fld.getName();
                // With fillWithValue false a key with no value is left unset, giving a partial key
                // for browsing; with true its value is read from the editor row, so every key gets
                // a value.
                if ((objVal == null) && !fillWithValue) {
                    // do not set a null value
                    continue;
                } else
                if (objVal == null) {
                    // get field value
                    objVal = this.keyValues.getRowValue(fld.getName());
                }
                // String values, such as typed text stored by okClicked, are parsed into the
                // field's type and a parse failure throws DBException out of this method; other
                // values are set as they are.
                if (objVal instanceof String) {
                    rcdKey.setFieldValue(name, fld.parseStringValue((String)objVal)); // may throw DBException
                } else {
                    rcdKey.setFieldValue(name, objVal);
                }
            }
            return rcdKey;
        } else {
            return null;
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets a DBRecordKey.<br>
    *** If requested (browse==true), a table of Records matching the currently 
    *** entered keys pops up, and can be selected to pick a specific key value. 
    *** @param browse  True to display a list of current Records matching the 
    ***                key parameters currently available.
    *** @return A DBRecordKey instance containing the values of selected record 
    ***         in the browse table, or by entered values, or null if Cancel 
    ***         is clicked.
    **/
    public DBRecordKey getRecordKey(boolean browse)
    {

        /* create key map */
        this.fieldKeyMap = this.dbFactTree.getKeyMap();
        /* set key values */
        Iterator<DBField> i = this.fieldKeyMap.keySet().iterator();
        while (i.hasNext()) {
            DBField fld   = i.next();
            Object  value = this.fieldKeyMap.get(fld);
            String  name  = fld.getName();
            // Preset keys are shown read-only so the user cannot change them, while keys with a
            // null value stay editable.
            this.keyValues.setRowReadOnly(name,(value != null));
            this.keyValues.setRowValue(name,value);
        }

        /* get last record count */
        try {
            // Counted before the dialog shows and not refreshed while it is open; on failure the
            // count is 0, which keeps Next disabled.
            this.browserRcdCount = this.getRecordCount();
        } catch (DBException dbe) {
            Print.logException("Unable to determine record count", dbe);
            this.browserRcdCount = 0L;
        }

        /* show/hide browser table */
        if (browse) {
            this.browserTable.setTitle("Total Record Count: " + this.browserRcdCount);
            // Starts at page 0 ordered by the key names, dropping any sort column picked in an
            // earlier call.
            this.resetBrowser(null);
            this.browserTable.setVisible(true);
            this.browserPrev.setVisible(true);
            this.browserNext.setVisible(true);
        } else {
            this.browserTable.setTitle("");
            this.browserTable.clearTableData();
            this.browserTable.setVisible(false);
            this.browserPrev.setVisible(false);
            this.browserNext.setVisible(false);
        }

        /* show dialog */
        super.centerOnScreen(-1,-1);
        this.setVisible(true); // blocks until ok/cancel clicked

        /* return selected record key */
        this.browserTable.clearTableData();
        // cancelClicked nulls fieldKeyMap, so a null map here means the user cancelled.
        if (this.fieldKeyMap == null) {
            return null; // user selected "Cancel"
        }
        try {
            // Builds a full key from the map, reading any still-null key from its editor row; a
            // value that fails to parse shows the error dialog and returns null.
            return this._createRecordKey(true);
        } catch (DBException dbe) {
            VOptionPane.showErrorDialog(this, "Error creating record key\n" + dbe, "Error Creating Key");
            return null;
        }

    }

    /**
     * Used for a fresh getRecordKey and for each column sort; always returns to page 0 (offset 0)
     * and remembers sortId for later Prev and Next clicks.
     */
    protected void resetBrowser(String sortId)
    {
        this.browserPage = 0L; // first page
        long limit  = KeyEntryDialog.BrowsePageRecordCount; // max page count
        long offset = this.browserPage * KeyEntryDialog.BrowsePageRecordCount;
        this.browserOrderBy = sortId;
        this.fillBrowser(limit, offset, this.browserOrderBy);
    }

    private void prevClicked()
    {
        // On page 0 the page does not change, so Prev there just reloads the first page.
        if (this.browserPage > 0L) {
            this.browserPage--;
        }
        long limit  = KeyEntryDialog.BrowsePageRecordCount;
        long offset = this.browserPage * KeyEntryDialog.BrowsePageRecordCount;
        this.fillBrowser(limit, offset, this.browserOrderBy);
    }
        
    private void nextClicked()
    {
        this.browserPage++;
        long limit  = KeyEntryDialog.BrowsePageRecordCount;
        long offset = this.browserPage * KeyEntryDialog.BrowsePageRecordCount;
        // Going past the last record clamps to the last page. Example: 50 records, page size 25,
        // page 2 gives offset 50, which is 50 or more, so the page becomes (50-1)/25 = 1 and the
        // offset 25.
        if (offset >= this.browserRcdCount) {
            // With zero records this is (0-1)/25, which Java integer division truncates to 0, so
            // the offset falls back to 0.
            this.browserPage  = (this.browserRcdCount - 1L) / KeyEntryDialog.BrowsePageRecordCount;
            offset = this.browserPage * KeyEntryDialog.BrowsePageRecordCount;
        }
        this.fillBrowser(limit, offset, this.browserOrderBy);
    }
        
    private void fillBrowser(long limit, long offset, String sortId)
    {
        // A chosen sort column replaces the default ordering by all key names.
        String fields[] = (sortId != null)? new String[] { sortId } : this.dbFactTree.getKeyNames();
        try {
            DBRecord rcds[] = this.getRecords(limit, offset, fields);
            KeyRecordRow rcdRows[] = new KeyRecordRow[rcds.length];
            for (int r = 0; r < rcds.length; r++) {
                // Each row keeps its position across all pages, offset + r, e.g. the first row of
                // the second 25-row page is index 25, shown as 26.
                rcdRows[r] = new KeyRecordRow(offset + r, rcds[r]);
            }
            this.browserTable.setTableData(rcdRows);
            this.browserPrev.setEnabled(this.browserPage > 0L);
            // Next stays enabled while records remain past this page: with 60 records and size 25,
            // page 1 gives 25+25=50 < 60 so Next is on, page 2 gives 75 so it is off.
            this.browserNext.setEnabled(offset + limit < this.browserRcdCount);
        } catch (DBException dbe) {
            // If the fetch fails, it is logged, the table is emptied and paging is disabled in
            // both directions.
            Print.logException("Unable to read records", dbe);
            this.browserTable.clearTableData();
            this.browserPrev.setEnabled(false);
            this.browserNext.setEnabled(false);
        }
    }

    // ------------------------------------------------------------------------

    private void okClicked()
    {

        /* make sure that all entered key values are non-null */
        if (this.fieldKeyMap != null) {
            // Every key not preset must have a non-empty value before the dialog closes. Entered
            // values are stored unparsed, only once all are there, and are converted in
            // _createRecordKey.
            Map<DBField,Object> entered = new HashMap<DBField,Object>();
            Iterator<DBField> i = this.fieldKeyMap.keySet().iterator();
            while (i.hasNext()) {
                DBField fld = i.next();
                // Preset keys are skipped; their rows are read-only and already hold a value.
                if (this.fieldKeyMap.get(fld) == null) { // if not previously set
                    Object value = this.keyValues.getRowValue(fld.getName());
                    // A missing key keeps the dialog open, and no entered key is stored yet.
                    if ((value == null) || value.equals("")) {
                        VOptionPane.showWarningDialog(this, "Please enter all key values", "Enter Keys");
                        return;
                    } else {
                        entered.put(fld, value); // value *may* need to be parsed later
                    }
                }
            }
            // Stored values make these keys count as set, so _createRecordKey(true) takes them
            // from the map and parses them instead of rereading the editors.
            this.fieldKeyMap.putAll(entered);
        }
        
        /* all key values are non-null */
        this.setVisible(false);

    }

    // ------------------------------------------------------------------------

    private void cancelClicked()
    {
        // A null map is the Cancel signal that getRecordKey checks after setVisible returns.
        this.fieldKeyMap = null;
        this.setVisible(false);
    }

    // ------------------------------------------------------------------------

    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
    }

    // ------------------------------------------------------------------------

    private VTable.VColumnInfo[] createTableColumnInfo()
    {
        // Column order must match KeyRecordRow.getColumnValue: the index column first, then one
        // column per key field in getKeyFields order, then description if the table has that
        // field.
        List<VTable.VColumnInfo> columns = new Vector<VTable.VColumnInfo>();
        boolean sortAscending = true;

        /* record index */
        columns.add(new VTable.VColumnInfo("<index>" ,"##"         ,  50, false, false));

        /* columns */
        DBField keyField[] = this.dbFactTree.getKeyFields();
        for (int i = 0; i < keyField.length; i++) {
            DBField fld = keyField[i];
            String name = fld.getName();
            String title= fld.getTitle(null);
            // Key columns start non-sortable; setSortableColumns later turns sorting on for keys
            // that have no preset value.
            boolean sort = false;
            columns.add(new VTable.VColumnInfo(name, title, 400, (sort? sortAscending : false), false));
        }
        // The description column is sortable ascending from the start.
        if (this.dbFactTree.getDBFactory().hasField("description")) {
            String name  = "description";
            String title = "Description";
            columns.add(new VTable.VColumnInfo(name, title, 500, sortAscending, false));
        }

        /* return columns */
        return columns.toArray(new VTable.VColumnInfo[columns.size()]);

    }

    // ------------------------------------------------------------------------

    private class KeyRecordRow
        implements VTable.VTableRow
    {
        /**
         * Zero-based position of the record across all pages, not within the current page.
         */
        private long        index  = -1L;
        private DBRecord    record = null;
        public KeyRecordRow(long ndx, DBRecord rcd) {
            this.index  = ndx;
            this.record = rcd;
        }
        public DBRecord getDBRecord() {
            return this.record;
        }
        public Object getRowObject() {
            return this.record;
        }
        public Object getColumnValue(int col) {
            // Column 0 shows the position counted from 1; columns 1 to n map to key field n-1 and
            // any later column to the description field, and null field values show as empty
            // strings.
            if (col <= 0) {
                return new Long(this.index + 1L);
            } else {
                int colNdx = col - 1;
                DBField keyField[] = KeyEntryDialog.this.dbFactTree.getKeyFields();
                if (colNdx < keyField.length) {
                    Object val = this.record.getFieldValue(keyField[colNdx].getName());
                    return (val != null)? val : "";
                } else {
                    Object val = this.record.getFieldValue("description");
                    return (val != null)? val : "";
                }
            }
        }
        /**
         * Rows cannot be edited: edits are ignored and isColumnEditable returns false.
         */
        public void setColumnValue(int col, Object value) {
        }
        public boolean isColumnEditable(int col) {
            return false;
        }
    }

    // ------------------------------------------------------------------------

    public class KeyBrowserTable
        extends VTable
    {
        private VColumnInfo columnInfo[] = null;
        public KeyBrowserTable() {
            super("", null, true);
            // Reads the dialog's dbFactTree, so this table can only be built after the dialog
            // constructor has set that field.
            this.columnInfo = KeyEntryDialog.this.createTableColumnInfo();
            this.setTableColumns(this.columnInfo);
            this.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent lse) {
                    // adjusting value occurs also during list selection change
                    if (!lse.getValueIsAdjusting()) {
                        // Each settled selection copies the row's key values into the editable
                        // rows, filling the form without closing the dialog.
                        KeyRecordRow row = (KeyRecordRow)KeyBrowserTable.this.getSelectedRow();
                        KeyEntryDialog.this._setSeletedKeyRecordRow(row);
                    }
                }
            });
            // An action on the table copies the selected row and then runs okClicked, which closes
            // the dialog once every key has a value.
            this.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    KeyRecordRow row = (KeyRecordRow)KeyBrowserTable.this.getSelectedRow();
                    KeyEntryDialog.this._setSeletedKeyRecordRow(row);
                    KeyEntryDialog.this.okClicked();
                }
            });
        }
        public void setSortableColumns() {
            if (KeyEntryDialog.this.fieldKeyMap != null) {
                for (int i = 0; i < this.columnInfo.length; i++) {
                    String name = this.columnInfo[i].getColumnID();
                    // Only column IDs starting with a letter are field names, so the "<index>"
                    // column is skipped.
                    if (Character.isLetter(name.charAt(0))) {
                        DBField fld = KeyEntryDialog.this.dbFactTree.getField(name);
                        // A key with a preset value is already fixed by the where clause, so its
                        // column is not sortable; columns whose field has no value in the map are.
                        boolean browseValue = (KeyEntryDialog.this.fieldKeyMap.get(fld) == null);
                        this.setColumnSortableAscending(i, browseValue);
                    }
                }
            }
        }
        public void setTableData(VTable.VTableRow rows[]) {
            super.setTableData(rows);
            // Runs after each page load, so every Prev, Next or sort reapplies sortability and
            // marks the browserOrderBy column with the sort icon.
            this.setSortableColumns();
            String sortId = KeyEntryDialog.this.browserOrderBy;
            if ((sortId != null) && !sortId.equals("")) {
                // show sort icon for sortId
                this.setColumnIcon(this.getColumnIndex(sortId), this.getSortIcon(true));
            }
        }
        protected void sortByColumn(int modelCol, boolean ascending) {
            // Model column 0 is the index column and starts no sort; other columns reload from
            // page 0 ordered by their column ID.
            if (modelCol > 0) {
                KeyEntryDialog.this.resetBrowser(this.columnInfo[modelCol].getColumnID());
            }
        }
    }

    /**
     * Copies the selected record's key values into the editor rows, skipping read-only rows so
     * preset keys keep their values; a null row does nothing.
     */
    private void _setSeletedKeyRecordRow(KeyRecordRow row)
    {
        if (row != null) {
            DBRecord record = row.getDBRecord();
            DBField keyFlds[] = this.dbFactTree.getKeyFields();
            for (int i = 0; i < keyFlds.length; i++) {
                DBField fld = keyFlds[i];
                String name = fld.getName();
                if (!this.keyValues.isRowReadOnly(name)) {
                    Object value = record.getFieldValue(name);
                    this.keyValues.setRowValue(name, value);
                }
            }
        }
    }

    // ------------------------------------------------------------------------

}
