/*
 * Shows a two-tab view for the factory node selected in a tree viewer. One tab compares the
 * factory's declared fields with the database table's columns, row by row. The other shows the
 * table name, whether the table exists, its record count and a grade for the columns. refresh
 * reads the selection and fills both tabs. _compareColumns does the comparison for refresh, and
 * for getColumnErrors without building rows. It grades the result as FactoryNode.ERR_OK, ERR_WARN
 * or ERR_ERROR.
 */
package org.valletia.opt.admin.dbinfo;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.opt.admin.FactoryNode;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VLabel;
import org.valletia.opt.ui.VLabelValue;
import org.valletia.opt.ui.VTabbedPane;
import org.valletia.opt.ui.VTable;
import org.valletia.opt.ui.VTreeNode;
import org.valletia.opt.ui.VTreeViewer;
import org.valletia.util.Print;

/**
*** DB information view shared by all table nodes: the selected table's columns against the
*** database's, and its record count
**/

public class DBInfoTabs
    extends VBox
{

    // ------------------------------------------------------------------------

    private static final String COL_OK      = "ok";
    /**
     * The state texts ColumnRow puts in the fourth ("State") column.
     */
    private static final String COL_MISSING = "missing";
    private static final String COL_DIFFERS = "differs";
    private static final String COL_EXTRA   = "extra";

    // ------------------------------------------------------------------------

    private VTreeViewer treeViewer  = null;
    /**
     * Its data is replaced on each refresh with the rows _compareColumns builds.
     */
    private VTable      columnTable = null;
    private VLabel      tableName   = null;
    private VLabel      tableExists = null;
    private VLabel      recordCount = null;
    private VLabel      columnState = null;

    public DBInfoTabs(VTreeViewer viewer)
    {
        super(null, null, false);
        this.treeViewer = viewer;
        VTabbedPane tabs = new VTabbedPane();

        /* columns */
        this.columnTable = new VTable(null, null, false);
        // The column order must match ColumnRow's array (name, field type, DB type, state),
        // because getColumnValue reads by position.
        this.columnTable.setTableColumns(new VTable.VColumnInfo[] {
            new VTable.VColumnInfo("name"   , "Column"     , 160, false),
            new VTable.VColumnInfo("table"  , "Table Type" , 160, false),
            new VTable.VColumnInfo("db"     , "DB Type"    , 160, false),
            new VTable.VColumnInfo("state"  , "State"      ,  80, false),
        });
        tabs.addTab("Columns", this.columnTable);

        /* table */
        VLabelValue info = new VLabelValue(null, null, false);
        this.tableName   = info.addLabel("Table:", "");
        this.tableExists = info.addLabel("Exists:", "");
        this.recordCount = info.addLabel("Record Count:", "");
        this.columnState = info.addLabel("Column Errors:", "");
        VBox infoBox = new VBox(null, null, false);
        infoBox.setGBCX(0.5, 0, 1);
        infoBox.setGBCY(0.0, 0, 1, 10, 0);
        infoBox.add(info, infoBox.getDefaultGBC());
        infoBox.setGBCY(0.5, 1, 1);
        // An empty VBox is added below the labels in the second row.
        infoBox.add(new VBox(), infoBox.getDefaultGBC());
        tabs.addTab("Table", infoBox);

        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.5, 0, 1);
        this.add(tabs, this.getDefaultGBC());
    }

    // ------------------------------------------------------------------------

    /**
    *** Shows the table of the factory node selected in the tree viewer
    **/
    public void refresh()
    {
        VTreeNode node = this.treeViewer.getVTree().getSelectedNode();
        // Any other selection leaves the tabs showing the previous table.
        if (!(node instanceof FactoryNode)) {
            return;
        }
        FactoryNode fnode = (FactoryNode)node;
        DBFactory<?> fact = fnode.getDBFactory();
        List<VTable.VTableRow> rows = new Vector<VTable.VTableRow>();
        // Fills 'rows' and returns the grade that sets the "Column Errors" text below.
        int err = this._compareColumns(fact, rows);
        this.columnTable.setTableData(rows.toArray(new VTable.VTableRow[rows.size()]));
        this.tableName.setText(fact.getUntranslatedTableName());
        boolean exists = false;
        // If the existence check fails, it is logged and the table is shown as not existing.
        try {
            exists = fact.tableExists();
        } catch (DBException dbe) {
            Print.logException("Table check failed", dbe);
        }
        this.tableExists.setText(exists? "yes" : "no");
        long count = fnode.getRecordCount();
        // A negative count from the node is shown as "?".
        this.recordCount.setText((count >= 0L)? String.valueOf(count) : "?");
        // Only ERR_OK and ERR_WARN have their own text; any other grade reads as missing table or
        // columns.
        this.columnState.setText((err == FactoryNode.ERR_OK)? "none" : (err == FactoryNode.ERR_WARN)? "extra or differing columns" : "table or columns missing");
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns FactoryNode.ERR_OK (columns match), ERR_WARN (extra or differing columns) or
    *** ERR_ERROR (table or columns missing)
    **/
    public int getColumnErrors(DBFactory fact)
    {
        // Passing null for the rows makes _compareColumns only grade the columns and build no
        // rows.
        return this._compareColumns(fact, null);
    }

    /* compares the factory's fields with the table's columns (a row per column into 'rows') */
    private int _compareColumns(DBFactory<?> fact, List<VTable.VTableRow> rows)
    {
        // Case-insensitive keys let a field "deviceID" match a column "DEVICEID", for both the
        // lookup and the remove below.
        Map<String,String> dbCols = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
        try {
            dbCols.putAll(fact.getTableColumnTypes());
        } catch (DBException dbe) {
            Print.logError("Unable to read columns of " + fact.getUntranslatedTableName() + ": " + dbe);
            // A failed column read gives ERR_OK and no rows, so refresh then shows an empty table
            // and "none".
            return FactoryNode.ERR_OK; // unknown
        }
        // No columns read (the table is absent or has none) starts the grade at ERR_ERROR. Every
        // field is then also marked missing.
        int err = dbCols.isEmpty()? FactoryNode.ERR_ERROR : FactoryNode.ERR_OK;
        DBField flds[] = fact.getFields();
        for (int i = 0; i < flds.length; i++) {
            String type   = flds[i].getSqlType();
            // Removing each matched column leaves only the database's extra columns in the map for
            // the loop below.
            String dbType = dbCols.remove(flds[i].getName());
            String state  = COL_OK;
            if (dbType == null) {
                state = COL_MISSING;
                err   = FactoryNode.ERR_ERROR;
            } else
            if (!dbType.equalsIgnoreCase(type)) {
                state = COL_DIFFERS;
                // Takes the larger of the current grade and ERR_WARN rather than setting ERR_WARN
                // outright.
                err   = Math.max(err, FactoryNode.ERR_WARN);
            }
            if (rows != null) { rows.add(new ColumnRow(flds[i].getName(), type, dbType, state)); }
        }
        // Columns left in the map exist only in the database. Their row has no field type, which
        // shows as blank.
        for (String name : dbCols.keySet()) {
            err = Math.max(err, FactoryNode.ERR_WARN);
            if (rows != null) { rows.add(new ColumnRow(name, null, dbCols.get(name), COL_EXTRA)); }
        }
        return err;
    }

    // ------------------------------------------------------------------------

    private static class ColumnRow
        implements VTable.VTableRow
    {
        private String col[] = null;
        public ColumnRow(String name, String type, String dbType, String state) {
            this.col = new String[] { name, type, dbType, state };
        }
        public Object getRowObject() {
            return this.col[0];
        }
        public Object getColumnValue(int c) {
            // An index out of range or a null entry shows as "", as for the missing types of
            // "missing" and "extra" rows.
            return ((c >= 0) && (c < this.col.length) && (this.col[c] != null))? this.col[c] : "";
        }
        /**
         * The rows are read-only, so edits are ignored.
         */
        public void setColumnValue(int c, Object value) {
        }
        public boolean isColumnEditable(int c) {
            return false;
        }
    }

}
