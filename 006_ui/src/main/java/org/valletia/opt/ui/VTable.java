/*
 * Provides a Swing table component built on VBox: a JTable subclass (VTableView) inside a
 * JScrollPane, backed by VTableModel, which holds a list of VTableRow objects and asks each row
 * for its column values. Column setup flows from VColumnInfo through setTableColumns, which
 * rebuilds VTableColumn objects, applies widths (optionally from a saved name:width string) and
 * stores per-column sort flags as model attributes. Header mouse events drive sorting through
 * VColumnComparator and report drag-resizes to a VColumnResizedListener. Row selection enables or
 * disables registered components, and a double-click fires ACTION_2CLICK. Column names must be set
 * before column attributes or widths, because attribute setters ignore columns at or beyond the
 * model's column count and widths apply to the rebuilt column objects.
 */
package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.valletia.util.ColorTools;
import org.valletia.util.DateTime;
import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** GUI table
*** <p/>Simple table class, single-selection by default
**/

public class VTable
    extends VBox
{

    // ------------------------------------------------------------------------
    // Fields
    
    /**
    *** ActionCommand assigned to ActionEvents created when an VTableRow is double-clicked
    **/
    public  static final String ACTION_2CLICK                = "vtable.doubleclick";
    
    /**
     * Background for cells that the table reports as non-editable; the renderers below mix it with
     * the selection color when the row is selected.
     */
    private static final Color  CELL_READONLY_COLOR          = new Color(240,240,240);

    /**
     * Attribute keys stored per column in VTableModel's attribute map; combined with the column
     * index they hold "true"/"false" strings that decide whether a header click may sort that
     * column in each direction.
     */
    private static final String COLUMN_KEY_SORT_ASCENDING    = "column.sort.ascending";
    /**
     * Descending counterpart of the key above; _sortSelectedColumn reads both keys to decide
     * whether a click may start a sort or flip its direction.
     */
    private static final String COLUMN_KEY_SORT_DESCENDING   = "column.sort.decending";
    
    /**
     * Size of VTableModel's editable-flag array; columns at this index or beyond have no flag of
     * their own, and setColumnEditable with an index outside 0..15 applies the flag to all 16
     * entries.
     */
    private static final int    MAX_COLUMNS                  = 16;

    /**
     * Shared renderer instances created lazily by setTableRenderers on the first VTable; the
     * renderers actually installed on each table are separate new instances.
     */
    private static VTableCellRenderer  GenericRenderer       = null;
    private static VTableCellRenderer  NumericRenderer       = null;
    private static VBooleanRenderer    BooleanRenderer       = null;

    /**
     * Shared editor instances created lazily by the first VTable and then installed on every
     * table, so all VTables use the same editor objects for the Object, Number and Boolean
     * entries.
     */
    private static VTableCellEditor    GenericEditor         = null;
    private static VTableCellEditor    NumericEditor         = null;
    private static VTableCellEditor    BooleanEditor         = null;

    // ------------------------------------------------------------------------

    private VTableView      tableView         = null;
    /**
     * Scroll pane wrapping tableView; VTableView reads its viewport size to decide whether to stop
     * tracking the viewport width.
     */
    private JScrollPane     scrollView        = null;
    /**
     * Maps column IDs from VColumnInfo to model column indexes for getColumnIndex; null until
     * setTableColumns or setColumnIndexMap runs.
     */
    private Map<String,Integer> columnIndexMap = null;
    /**
     * True between a press and a release on the table header; VTableColumn.setWidth only flags a
     * resize while this is set, so width changes made in code do not notify the resize listener.
     */
    private boolean         headerMouseDown   = false;
    /**
     * Set by VTableColumn.setWidth when a header drag changes a width and cleared on each header
     * press; checked on release so columnsWereResized fires once per drag.
     */
    private boolean         columnWasResized  = false;
    /**
     * Single listener, replaced by each setColumnsResizedListener call; null means resizes are not
     * reported.
     */
    private VColumnResizedListener         columnResizedListener = null;

    /* runtime property key */
    private String          rtPropertyKey     = null;

    // ------------------------------------------------------------------------
    
    /**
    *** Constructor
    *** @param title     The title
    *** @param label     The label
    *** @param bordered  True for a bordered component
    **/
    public VTable(String title, String label, boolean bordered)
    {
        // The VBox constructor runs first; then the model factory runs before the view factory,
        // since VTableView's constructor takes the model. Both factories are protected so
        // subclasses can supply their own types.
        super(title, label, bordered);

        /* create table */
        this.tableView  = this.createJTableView(this.createTableModel());
        this.setGBCX(0.5 , 0, 1);
        this.setGBCY(0.5 , 0, 1);
        // Wrapping the JTable in a JScrollPane is what places its header above the rows and gives
        // scrolling; getScrollableTracksViewportWidth later reads this pane's viewport.
        this.scrollView = new JScrollPane(this.tableView);
        this.add(this.scrollView, this.getDefaultGBC());

        /* selection listener */
        this.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lse) {
                // Only the final event of a selection change is handled; events fired while the
                // user is still dragging the selection are skipped, so registered components are
                // toggled once per change.
                if (!lse.getValueIsAdjusting()) {
                    VTable.this._selectionChangeHandler(lse);
                }
            }
        });

        /* header listener */
        this.tableView.getTableHeader().addMouseListener(new MouseAdapter() {
            // A press on the header may start a column drag: the flag lets VTableColumn.setWidth
            // record width changes, and the resize marker is reset so only this drag counts.
            public void mousePressed(MouseEvent me) {
                VTable.this.headerMouseDown  = true;
                VTable.this.columnWasResized = false;
            }
            // On release the drag ends; if any column width changed during it, the listener is
            // told once rather than on every intermediate width step.
            public void mouseReleased(MouseEvent me) {
                VTable.this.headerMouseDown = false;
                if (VTable.this.columnWasResized) {
                    VTable.this.columnsWereResized();
                }
            }
            public void mouseClicked(MouseEvent me) {
                // The click x position maps to a view column, or -1 past the last column; with
                // column reordering off the view and model indexes match, and a -1 click removes
                // the current sort.
                int viewColNdx  = VTable.this.tableView.getColumnModel().getColumnIndexAtX(me.getX());
                int modelColNdx = (viewColNdx >= 0)? VTable.this.tableView.convertColumnIndexToModel(viewColNdx) : -1;
                int mouseBtn = me.getButton();
                // Only the left button sorts, so right-clicks on the header never change the row
                // order.
                if (mouseBtn == MouseEvent.BUTTON1) { // left-mouse button
                    VTable.this._sortSelectedColumn(modelColNdx);
                }
            }
        });

        /* renderers/editors */
        this.setTableRenderers();
        this.setTableEditors();
            
    }

    /**
     * Installs per-class default renderers. JTable picks a renderer by walking up the column class
     * hierarchy, so clearing Float, Double and Date makes Float and Double use the Number entry
     * and Date use the Object entry. VTableModel does not override getColumnClass, so
     * AbstractTableModel reports Object for every column and the Object entry is the one used
     * unless a subclass model reports other classes.
     */
    protected void setTableRenderers()
    {

        /* simple cell renderer */
        if (GenericRenderer == null) { GenericRenderer = new VTableCellRenderer(); }

        /* numeric cell renderer */
        if (NumericRenderer == null) { NumericRenderer = new VNumericRenderer(); }

        /* boolean renderer */
        if (BooleanRenderer == null) { BooleanRenderer = new VBooleanRenderer(); }

        /* set default renderers */
        tableView.setDefaultRenderer(Object.class    , new VTableCellRenderer());
        // Float and Double entries are cleared just below so lookups for them fall through to this
        // Number entry.
        tableView.setDefaultRenderer(Number.class    , new VNumericRenderer());
        tableView.setDefaultRenderer(Float.class     , null/*numeric*/);
        tableView.setDefaultRenderer(Double.class    , null/*numeric*/);
        tableView.setDefaultRenderer(Boolean.class   , new VBooleanRenderer());
        // Clearing the Date entry lets Date columns fall back to the Object renderer, whose
        // setValue formats Date values itself.
        tableView.setDefaultRenderer(Date.class      , null);

    }

    /**
     * Installs the shared static editors for the Object, Number and Boolean column classes; as
     * with renderers, the class comes from the model's getColumnClass, which VTableModel leaves at
     * Object for every column.
     */
    protected void setTableEditors()
    {

        /* simple cell editor */
        if (GenericEditor == null) { GenericEditor = new VTableCellEditor(new JTextField()); }

        /* numeric cell editor */
        if (NumericEditor == null) { NumericEditor = new VNumericEditor(); }

        /* boolean cell editor */
        if (BooleanEditor == null) { BooleanEditor = new VBooleanEditor(); }

        /* set default editors */
        tableView.setDefaultEditor(Object.class , GenericEditor);
        tableView.setDefaultEditor(Number.class , NumericEditor);
        tableView.setDefaultEditor(Boolean.class, BooleanEditor);

    }
    
    // ------------------------------------------------------------------------

    public VTableView getTableView()
    {
        return this.tableView;
    }

    public JTable getJTable()
    {
        // VTableView is a JTable, so the same instance is returned typed as JTable.
        return this.getTableView();
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the VTable's runtime property ID
    **/
    public void setRTPropertyKey(String key)
    {
        // Empty and null keys are both stored as null, so hasRTPropertyKey treats them alike.
        this.rtPropertyKey = ((key == null) || key.equals(""))? null : key;
    }

    /**
    *** Gets the VTable's runtime property ID
    **/
    public String getRTPropertyKey()
    {
        return this.rtPropertyKey;
    }

    /**
    *** Returns true if the VTable's runtime property key exists and is not set to ""
    **/
    public boolean hasRTPropertyKey()
    {
        String rtk = this.getRTPropertyKey();
        return ((rtk != null) && !rtk.equals(""))? true : false;
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Sets the context menu for this list
    *** @param popup  The context menu
    *** @return The VContextMenu
    **/
    public VContextMenu setContextMenu(JPopupMenu popup)
    {
        // Context menus are registered against the inner JTable view rather than this VBox
        // container.
        return VContextMenu.setContextMenu(this.tableView, popup);
    }

    /**
    *** Sets the context menu for this list
    *** @param popupProv  The context menu provider
    *** @return The VContextMenu
    **/
    public VContextMenu setContextMenu(VPopupMenuProvider popupProv)
    {
        return VContextMenu.setContextMenu(this.tableView, popupProv);
    }

    /**
    *** Gets the current VContextMenu used by this list
    *** @return VContextMenu instance
    **/
    public VContextMenu getContextMenu()
    {
        return VContextMenu.getContextMenu(this.tableView);
    }

    /**
    *** Gets the current JPopupMenu used by this list
    *** @return JPopupMenu instance
    **/
    public JPopupMenu getPopupMenu()
    {
        return VContextMenu.getPopupMenu(this.tableView);
    }

    // ------------------------------------------------------------------------
        
    private Map<String,Integer> _columnWidthPropertyMap(String colWid)
    {
        
        /* no property string? */
        if ((colWid == null) || colWid.equals("")) {
            // Null or empty input yields a null map, which the width lookups treat as having no
            // overrides.
            return null; 
        }

        /* decode column width */
        Map<String,Integer> widthMap = new HashMap<String,Integer>();
        // The string is split by StringTools.parseArray on spaces into name:width tokens, e.g.
        // "Device_ID:120 Name:80" gives Device_ID=120 and Name=80. Tokens without the separator,
        // with an empty name, or with a width that is zero, negative or unreadable (parsed as 0)
        // are dropped; a repeated name keeps its last width.
        String cw[] = StringTools.parseArray(colWid, ' ');
        for (int i = 0; i < cw.length; i++) {
            // Only the first separator splits the token, so the name part cannot itself contain
            // the separator.
            int p = cw[i].indexOf(COLUMN_WIDTH_SEPARATOR);
            if (p >= 0) {
                String key = cw[i].substring(0,p);
                int    wid = StringTools.parseInt(cw[i].substring(p+COLUMN_WIDTH_SEPARATOR.length()),0);
                if (!key.equals("") && (wid > 0)) {
                    widthMap.put(key, new Integer(wid));
                }
            }
        }
        
        /* return map */
        return widthMap;
        
    }
    
    /**
     * Looks the column name up after StringTools.replaceWhitespace(colName,'_'), matching the
     * underscores that getColumnWidthProperties writes in place of spaces; a null map or null name
     * means no entry.
     */
    private boolean _hasMapColumnWidth(Map<String,Integer> widthMap, String colName)
    {
        if ((widthMap != null) && (colName != null)) {
            String cn = StringTools.replaceWhitespace(colName,'_');
            if (widthMap.containsKey(cn)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same lookup as _hasMapColumnWidth but returns the stored width, or dftWidth when the map is
     * null, the name is null or the name is missing.
     */
    private int _getMapColumnWidth(Map<String,Integer> widthMap, String colName, int dftWidth)
    {
        if ((widthMap != null) && (colName != null)) {
            String cn = StringTools.replaceWhitespace(colName,'_');
            if (widthMap.containsKey(cn)) {
                Object intObj = widthMap.get(cn);
                if (intObj instanceof Integer) {
                    return ((Integer)intObj).intValue();
                }
            }
        }
        return dftWidth;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the current column widths based on the previously returned 'getColumnWidthProperties'  
    *** @param colWid  The previously fetched return value from getColumnWidthProperties
    **/
    public void setColumnWidthProperties(String colWid)
    {
        
        /* decode column width string */
        Map<String,Integer> widthMap = this._columnWidthPropertyMap(colWid);
        
        /* set column widths to the columns defined in the decoded string */
        for (int c = 0; c < this.getColumnCount(); c++) {
            // Columns are walked in model order with names taken from the model; each matching
            // width is applied to the column object found by converting to the view index.
            String colName = this.getTableModel().getColumnName(c);
            int colWidth = this._getMapColumnWidth(widthMap, colName, 0);
            // Columns with no positive width in the map, which is every column when colWid is null
            // or empty, keep their current width and are logged.
            if (colWidth > 0) {
                int viewColNdx = this.tableView.convertColumnIndexToView(c);
                TableColumn tc = this.tableView.getColumnModel().getColumn(viewColNdx);
                // setWidth on a VTableColumn marks a user resize only while the header mouse is
                // down, so restoring saved widths here does not notify the resize listener.
                tc.setWidth(colWidth);
            } else {
                Print.logWarn("Column not found: " + colName);
            }
        }
        
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Gets the current column widths as a string 
    *** @return A String with the column widths
    **/
    public String getColumnWidthProperties()
    {
        // Multiplier 1 returns widths exactly as the columns report them.
        return this.getColumnWidthProperties(1);
    }

    /**
    *** Gets the current column widths as a string 
    *** @param mult  A multiplier on the column width
    *** @return A String with the column widths
    **/
    public String getColumnWidthProperties(int mult)
    {
        // A zero or negative multiplier is treated as 1.
        if (mult <= 0) { mult = 1; }
        StringBuffer sb = new StringBuffer();
        String colWidthProp[] = new String[this.getColumnCount()];
        for (int c = 0; c < this.getColumnCount(); c++) {
            if (sb.length() > 0) { sb.append(" "); }
            String colName = this.getTableModel().getColumnName(c);
            int viewColNdx = this.tableView.convertColumnIndexToView(c);
            TableColumn tc = this.tableView.getColumnModel().getColumn(viewColNdx);
            // Hidden VTableColumns report width 0, so they are written as name:0, which
            // _columnWidthPropertyMap drops when the string is read back.
            int colWidth = tc.getWidth() * mult;
            // Spaces in the name become underscores so each token stays free of the space
            // delimiter; e.g. columns "Device ID" at 120 px and "Name" at 80 px with mult 2 give
            // "Device_ID:240 Name:160".
            sb.append(colName.replace(' ','_'));
            sb.append(COLUMN_WIDTH_SEPARATOR).append(colWidth);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------

    protected void columnsWereResized()
    {
        // Called from the header mouse-release handler after a drag changed a width; with no
        // listener set nothing happens.
        if (this.columnResizedListener != null) {
            this.columnResizedListener.tableColumnsResized(this);
        }
    }
    
    public void setColumnsResizedListener(VColumnResizedListener crl)
    {
        this.columnResizedListener = crl;
    }

    // ------------------------------------------------------------------------

    public TableColumn getTableColumn(int modelColNdx)
    {
        // Out-of-range model indexes return null instead of throwing; setColumnIcon checks for
        // that.
        if ((modelColNdx < 0) || (modelColNdx >= this.getColumnCount())) {
            return null;
        } else {
            // The model index is converted to a view index because the column model is indexed by
            // view position.
            int viewColNdx = this.tableView.convertColumnIndexToView(modelColNdx);
            return this.tableView.getColumnModel().getColumn(viewColNdx);
        }
    }

    /**
     * Replaces the renderer for one column only, taking precedence over the per-class defaults
     * from setTableRenderers; the index is a model index resolved through getTableColumn.
     */
    public void setColumnCellRenderer(int modelColNdx, TableCellRenderer renderer)
    {
        TableColumn tblCol = this.getTableColumn(modelColNdx);
        tblCol.setCellRenderer(renderer);
    }

    // ------------------------------------------------------------------------

    /**
    *** Inner class; default table-column header renderer
    **/
    public static class VHeaderRenderer extends DefaultTableCellRenderer 
    {
        /**
         * The header is kept so its font can be read on every render, picking up later font
         * changes.
         */
        private JTableHeader tableHeader = null;
        public VHeaderRenderer(JTableHeader tableHeader) {
            super();
            // Text is centered with any sort icon placed before it; colors and the
            // TableHeader.cellBorder border come from the header and look-and-feel so it matches
            // standard headers.
            this.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
            this.setHorizontalTextPosition(SwingConstants.LEADING);
            this.setForeground(tableHeader.getForeground());
            this.setBackground(tableHeader.getBackground());
            this.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            this.tableHeader = tableHeader;
        }
        public Component getTableCellRendererComponent(JTable table       ,
                                                       Object value       ,
                                                       boolean isSelected ,
                                                       boolean hasFocus   ,
                                                       int row            ,
                                                       int column         ) {
            // Only text and font change per call; the icon set through setColumnIcon stays on this
            // instance, which is why each column gets its own header renderer.
            this.setText((value != null)? value.toString() : ""); 
            this.setFont(this.tableHeader.getFont());
            return this; 
        }
    }

    // ------------------------------------------------------------------------

    public VTableModel getTableModel()
    {
        // The cast expects a VTableModel, as created by createTableModel and as setTableModel
        // requires.
        return (VTableModel)this.tableView.getModel();
    }

    public void setTableModel(VTableModel model)
    {
        // Swapping models makes JTable rebuild columns through the overridden
        // createDefaultColumnsFromModel, which creates plain VTableColumns without
        // VHeaderRenderers or the widths applied by setTableColumns.
        this.tableView.setModel(model);
    }
    
    // ------------------------------------------------------------------------
    
    public void setTableColumns(VColumnInfo colInfo[])
    {
        // Same as the two-argument form with no saved width string, so widths come from
        // VColumnInfo or from measured cell content.
        this.setTableColumns(colInfo, null);
    }

    public void setTableColumns(VColumnInfo colInfo[], String colWidthProps)
    {

        /* create index map and column names */
        Map<String,Integer> colNdxMap = new HashMap<String,Integer>();
        // ncv collects header names in array order, so array position i becomes model column i.
        String ncv[] = new String[colInfo.length];
        for (int i = 0; i < colInfo.length; i++) {
            String id = colInfo[i].getColumnID();
            // Columns without an ID are left out of the index map, so getColumnIndex returns -1
            // for them.
            if ((id != null) && !id.equals("")) {
                colNdxMap.put(id, new Integer(i));
            }
            ncv[i] = colInfo[i].getColumnName();
        }
        this.setColumnIndexMap(colNdxMap);

        /* set column names */
        this.setColumnNames(ncv);

        /* decode property width info and validate that all columns are included */
        Map<String,Integer> widthMap = this._columnWidthPropertyMap(colWidthProps);
        // A saved width string is used only if it names every column; one missing name discards it
        // entirely, so all columns fall back to their VColumnInfo widths rather than mixing saved
        // and default values.
        if (widthMap != null) {
            for (int i = 0; i < colInfo.length; i++) {
                String colName = colInfo[i].getColumnName();
                if (!this._hasMapColumnWidth(widthMap,colName)) {
                    Print.logInfo("Column missing from column width override properties: " + colName);
                    widthMap = null; // nullify
                    break;
                }
            }
        }
        
        /* set column widths */
        for (int i = 0; i < colInfo.length; i++) {
            String colName = colInfo[i].getColumnName();
            // The width is multiplied by 10 for the preferred width, e.g. 12 gives a preferred
            // width of 120 px, while the unmultiplied value is set as the current width.
            int dftWidth = colInfo[i].getColumnWidth(); // in characters
            int colWidth = this._getMapColumnWidth(widthMap, colName, dftWidth);
            TableColumn tc = this.getTableColumn(i);
            // A zero or negative width falls back to the widest rendered cell now in the table,
            // which is 0 when there are no rows.
            if (colWidth <= 0) {
                colWidth = this.getPreferredColumnWidth(i);
            }
            tc.setPreferredWidth(colWidth * 10); // in pixels
            tc.setWidth(colWidth);
        }

        /* set column sortable state */
        for (int i = 0; i < colInfo.length; i++) {
            // Sort flags go into model column attributes; this has to follow setColumnNames
            // because attribute setters ignore indexes at or beyond the model's column count.
            this.setColumnSortable(i, colInfo[i].getColumnSortAscending(), colInfo[i].getColumnSortDescending());
        }
        
    }
    
    // ------------------------------------------------------------------------

    public void setColumnNames(String ncv[])
    {

        /* set columns */
        this.getTableModel().setColumnNames(ncv);
        // The model fires no event for new names, so columns are rebuilt explicitly; the override
        // in VTableView removes every column and adds a VTableColumn per model column.
        this.tableView.createDefaultColumnsFromModel();

        /* add header renderer to each column */
        for (int i = 0; i < this.getColumnCount(); i++) {
            // Each column gets its own VHeaderRenderer so that setColumnIcon can give one header a
            // sort icon without affecting the others.
            TableColumn tblCol = this.getTableColumn(i);
            tblCol.setHeaderRenderer(new VHeaderRenderer(this.tableView.getTableHeader()));
        }

    }

    /**
     * Sets or clears (icon null) the icon on one column's header renderer; it has effect only when
     * that renderer is a DefaultTableCellRenderer such as VHeaderRenderer, and an invalid index is
     * ignored.
     */
    public void setColumnIcon(int modelColNdx, Icon icon)
    {
        TableColumn tblCol = this.getTableColumn(modelColNdx);
        if (tblCol != null) {
            TableCellRenderer renderer = tblCol.getHeaderRenderer();
            if (renderer instanceof DefaultTableCellRenderer) {
                ((DefaultTableCellRenderer)renderer).setIcon(icon);
            }
        }
    }
    
    // ------------------------------------------------------------------------

    public void setColumnEditable(int col, boolean isEditable)
    {
        // Editable flags are kept in the model; see VTableModel.setColumnEditable for how
        // out-of-range indexes apply to every column.
        this.getTableModel().setColumnEditable(col, isEditable);
    }

    /**
     * Applies the flag to each listed index in turn; an out-of-range entry sets every column, and
     * later entries still run after it.
     */
    public void setColumnEditable(int col[], boolean isEditable)
    {
        this.getTableModel().setColumnEditable(col, isEditable);
    }

    // ------------------------------------------------------------------------

    public boolean isCellEditable(int row, int col)
    {
        // Takes row and column indexes and asks the model directly, combining the column flag with
        // the row's own answer.
        return this.getTableModel().isCellEditable(row, col);
    }
    
    // ------------------------------------------------------------------------

    public int getColumnCount()
    {
        // Counts columns in the view's column model; hidden columns stay in it with zero width, so
        // they are counted too.
        return this.tableView.getColumnCount();
    }
    
    // ------------------------------------------------------------------------
    
    public int getPreferredColumnWidth(int c)
    {
        // Measures the widest preferred width among the column's cells by running the actual cell
        // renderer on every row; with no rows the result is 0. The same index c is used for the
        // row value and the renderer lookup, since view and model column order match here.
        VTableView tbl = this.tableView;
        int minWidth   = 0;
        int cnt        = this.getRowCount();
        for (int r = 0; r < cnt; r++) {
            VTableRow row = this.getRow(r);
            Object val    = row.getColumnValue(c);
            TableCellRenderer rend = tbl.getCellRenderer(r, c);
            // Rendered as not selected and not focused so selection state does not affect the
            // measured size.
            Component cmp = rend.getTableCellRendererComponent(tbl, val, false, false, r, c);
            Dimension d = cmp.getPreferredSize();
            if (minWidth < d.width) {
                minWidth = d.width;
            }
        }
        return minWidth;
    }

    /**
     * A non-positive width asks for the measured content width instead; only the preferred width
     * is set, leaving the current width to layout.
     */
    public void setPreferredColumnWidth(int modelColNdx, int width)
    {
        TableColumn tc = this.getTableColumn(modelColNdx);
        if (width <= 0) {
            width = this.getPreferredColumnWidth(modelColNdx);
        }
        tc.setPreferredWidth(width);
    }
    
    // ------------------------------------------------------------------------

    public int getColumnIndex(String id)
    {
        // Returns -1 when no map is set or the ID is unknown; otherwise the model index recorded
        // by setTableColumns.
        if (this.columnIndexMap != null) {
            Object ndxObj = this.columnIndexMap.get(id);
            if (ndxObj instanceof Number) {
                return ((Number)ndxObj).intValue();
            }
        }
        return -1;
    }

    public void setColumnIndexMap(Map<String,Integer> indexMap)
    {
        this.columnIndexMap = indexMap;
    }

    // ------------------------------------------------------------------------

    public void setColumnHidden(int modelColNdx, boolean hidden)
    {
        // Hiding only works with a VTableColumnModel, which VTableView creates by default; another
        // column model makes this a no-op. The hidden column stays in place but reports zero
        // widths.
        TableColumnModel tcm = this.tableView.getColumnModel();
        if (tcm instanceof VTableColumnModel) {
            VTableColumnModel vtcm = (VTableColumnModel)tcm;
            vtcm.setColumnHidden(modelColNdx, hidden);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the minimum table width
    **/
    public int getMinimumTableWidth()
    {
        VTableView tbl = this.tableView;
        // Returns -1 when neither setMinimumTableWidth nor a JComponent minimum size has been set.
        if (tbl.isMinimumSizeSet()) {
            Dimension ms = tbl.getMinimumSize();
            return ms.width;
        } else {
            return -1;
        }
    }

    /**
    *** Sets the minimum table width
    *** @param width  The minimum width
    **/
    public void setMinimumTableWidth(int width)
    {
        VTableView tbl = this.tableView;
        tbl.setMinimumWidth(width); // <-- Required for horizontal scrollbar
        // Each column's preferred width is scaled by the same factor so the total matches width;
        // e.g. preferred widths 100 and 300 with width 800 become 200 and 600. Rounding can leave
        // the total a pixel or so off, and hidden columns report 0 and stay 0.
        int colCount = this.getColumnCount();
        double oldTotalColWidth = 0.0;
        for (int c = 0; c < colCount; c++) {
            TableColumn tc = this.getTableColumn(c);
            oldTotalColWidth += tc.getPreferredWidth();
        }
        double dblWidth = width;
        int newTotalColWidth = 0;
        for (int c = 0; c < colCount; c++) {
            TableColumn tc = this.getTableColumn(c);
            // If every preferred width is 0 the ratio is 0/0, which Math.round turns into 0 for
            // each column.
            int newWidth = (int)Math.round(dblWidth * tc.getPreferredWidth() / oldTotalColWidth);
            newTotalColWidth += newWidth;
            tc.setPreferredWidth(newWidth);
        }
    }
    
    // ------------------------------------------------------------------------

    private Vector<Object> selectionComponents = new Vector<Object>();
    
    /**
     * Holds Components and EnablementWrappers. A new entry is added only if no equal entry exists,
     * and it is immediately enabled or disabled to match the current selection so it starts in the
     * right state.
     */
    private void _addSelectionEnabledComponent(Object comp)
    {
        if (!this.selectionComponents.contains(comp)) {
            this.selectionComponents.add(comp);
            int row = this.tableView.getSelectedRow();
            this._setEnabled(comp, row >= 0);
        }
    }

    /** 
    *** Adds the specified Component to the set of components that will be enabled/disabled
    *** based on the currently selected table item 
    *** @param comp  The Component to enable/disable 
    **/
    public void addSelectionEnabledComponent(Component comp)
    {
        this._addSelectionEnabledComponent(comp);
    }
    
    /** 
    *** Adds the specified AbstractButton to the set of components that will be enabled/disabled
    *** based on the currently selected table item 
    *** @param ab        The AbstractButton to enable/disable 
    *** @param actionCmd The action command to enable/disable
    **/
    public void addSelectionEnabledComponent(AbstractButton ab, String actionCmd)
    {
        // Wrapping lets a button be toggled through its action command; two wrappers with the same
        // button and command are equal, so adding the same pair twice has no effect.
        this._addSelectionEnabledComponent(new EnablementWrapper(ab,actionCmd));
    }
    
    /** 
    *** Adds the specified JMenuBar to the set of components that will be enabled/disabled
    *** based on the currently selected table item 
    *** @param mb        The JMenuBar component to enable/disable 
    *** @param actionCmd The action command to enable/disable
    **/
    public void addSelectionEnabledComponent(JMenuBar mb, String actionCmd)
    {
        this._addSelectionEnabledComponent(new EnablementWrapper(mb,actionCmd));
    }

    /** 
    *** Removes the specified Component from the 'selection enabled' component set
    *** based on the currently selected table item 
    *** @param comp  The Component to remove
    **/
    public void removeSelectionEnabledComponent(Component comp)
    {
        // Matches stored entries by equals; a removed component keeps whatever enabled state it
        // last had.
        this.selectionComponents.remove(comp);
    }

    private void _selectionChangeHandler(ListSelectionEvent lse)
    {
        // Enabled state follows whether any row is selected; getSelectedRow returns -1 for none.
        boolean hasSel = (this.tableView.getSelectedRow() >= 0);
        for (Iterator i = this.selectionComponents.iterator(); i.hasNext();) {
            this._setEnabled(i.next(), hasSel);
        }
    }
    
    private void _setEnabled(Object obj, boolean enabled)
    {
        // Wrappers are checked first; any other object that is not a Component is ignored.
        if (obj instanceof EnablementWrapper) {
            ((EnablementWrapper)obj).setEnabled(enabled);
        } else
        if (obj instanceof Component) {
            ((Component)obj).setEnabled(enabled);
        }
    }
    
    /** 
    *** Class used to wrap specific components that are related to a specific VTableRow
    **/
    private static class EnablementWrapper
    {
        private Object item = null;
        private String cmd  = null;
        public EnablementWrapper(AbstractButton ab, String ac) {
            this.item = ab;
            this.cmd  = ac;
        }
        public EnablementWrapper(JMenuBar ab, String ac) {
            this.item = ab;
            this.cmd  = ac;
        }
        public void setEnabled(boolean enable) {
            // For a menu bar, each top-level element that is an AbstractButton, such as a JMenu,
            // is passed to VButton.setActionEnabled with the stored command; the menu bar itself
            // is not disabled.
            if (this.item instanceof JMenuBar) {
                MenuElement me[] = ((JMenuBar)this.item).getSubElements();
                for (int i = 0; i < me.length; i++) {
                    if (me[i] instanceof AbstractButton) {
                        VButton.setActionEnabled((AbstractButton)me[i], this.cmd, enable);
                    }
                }
            } else
            if (this.item instanceof AbstractButton) {
                VButton.setActionEnabled((AbstractButton)item, this.cmd, enable);
            } else {
                // Reached when the item passed in was null, since the constructors only accept
                // these two types.
                Print.logStackTrace("Unrecognized type: " + StringTools.className(this.item));
            }
        }
        public boolean equals(Object obj) {
            if (obj instanceof EnablementWrapper) {
                EnablementWrapper ew = (EnablementWrapper)obj;
                // Equality uses both the item and the command, which is what lets the contains
                // check in _addSelectionEnabledComponent find duplicates.
                return this.item.equals(ew.item) && this.cmd.equals(ew.cmd);
            }
            return false;
        }
    }
    
    // ------------------------------------------------------------------------
    
    /**
    *** Adds a ListSelectionListener
    *** @param lse  The ListSelectionListener to add
    **/
    public void addListSelectionListener(ListSelectionListener lse)
    {
        // Listeners go on the view's selection model, so they receive row selection events; the
        // constructor registers the component-enabling handler the same way.
        ListSelectionModel selModel = this.tableView.getSelectionModel();
        selModel.addListSelectionListener(lse);
    }
    
    /**
    *** Removes a ListSelectionListener
    *** @param lse  The ListSelectionListener to remove
    **/
    public void removeListSelectionListener(ListSelectionListener lse)
    {
        ListSelectionModel selModel = this.tableView.getSelectionModel();
        selModel.removeListSelectionListener(lse);
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the multiple selection state
    *** @param allow  True to allow multiple selection, false if a single selection
    **/
    public void setAllowMultipleRowSelection(boolean allow)
    {
        // Multiple mode allows several separate ranges of rows; single mode, the VTableView
        // default, allows one row.
        this.tableView.setSelectionMode(allow?ListSelectionModel.MULTIPLE_INTERVAL_SELECTION:ListSelectionModel.SINGLE_SELECTION);
    }

    // ------------------------------------------------------------------------

    private boolean _didEnable2Click = false;
    /**
     * Installs the double-click mouse listener at most once, however many action listeners are
     * added.
     */
    private void _enableDoubleClickTrigger() {
        if (!this._didEnable2Click) {
            this.tableView.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Only the second click of a double-click counts; rowAtPoint gives -1 below
                    // the last row, in which case nothing fires.
                    if (e.getClickCount() == 2) {
                        int rowNdx = VTable.this.tableView.rowAtPoint(e.getPoint());
                        if (rowNdx >= 0) {
                            VTableRow row = VTable.this.getRow(rowNdx);
                            // The event source is the VTableRow itself and the command is
                            // ACTION_2CLICK, so listeners can tell this event apart and read the
                            // row from getSource.
                            ActionEvent ae = new ActionEvent(row, ActionEvent.ACTION_PERFORMED, ACTION_2CLICK);
                            VTable.this.fireActionEvent(ae);
                        }
                    }
                }
            });
            this._didEnable2Click = true;
        }
    }

    public void addActionListener(ActionListener al)
    {
        // The 'actionPerformed' event is called when a VTableRow is double-clicked
        this._enableDoubleClickTrigger();
        super.addActionListener(al);
    }

    // ------------------------------------------------------------------------
    
    public <T extends VTableRow> List<T> getTableData()
    {
        // Returns the model's own list, not a copy; changing it directly bypasses the model's
        // change events.
        return this.getTableModel().getTableData();
    }

    public <T extends VTableRow> void setTableData(List<T> data)
    {
        VTableModel model = this.getTableModel();
        // Selected rows are saved as row objects, not indexes, because the new data and any
        // re-sort can put them at different positions.
        VTableRow row[] = this.getSelectedRows(); // save selected rows
        // The model keeps the given list, re-sorts it in place with the current sort comparator if
        // any, and fires a full data-changed event.
        model.setTableData(data);
        // Each saved row is looked up again by equals; a row no longer present yields index -1.
        if (row != null) { this.setSelectedRows(row); } // restore selection
        this.repaint();
    }
    
    public void setTableData(VTableRow data[])
    {
        this.setTableData(ListTools.toList(data));
    }

    public void clearTableData() 
    { 
        // Passing null makes the model drop its list; the next getTableData call creates an empty
        // Vector, so the table shows no rows.
        this.setTableData((List<VTableRow>)null); 
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Gets the number of rows in the table  
    *** @return The number of rows in the table
    **/
    public int getRowCount()
    {
        return this.tableView.getRowCount();
    }

    /**
    *** Gets the specified row index for the specified VTableRow
    *** @param row  The VTableRow
    *** @return The index of the specified VTableRow
    **/
    public int getRow(VTableRow row)
    {
        // Index of the first row equal to the given one, or -1 for null or not found;
        // VTableRowAdapter equality compares all column values, so duplicate rows resolve to the
        // first.
        return this.getTableModel().getRow(row);
    }

    /**
    *** Gets the VTableRow that corresponds with the specified row index. 
    *** @param row  The row index
    *** @return The VTableRow that corresponds with the row index
    **/
    public VTableRow getRow(int row)
    {
        // Out-of-range indexes return null after the model logs an error.
        return this.getTableModel().getRow(row);
    }

    /**
    *** Adds a row at the end of the table 
    *** @param rowVal The row value to add to the table
    **/
    public void addRow(VTableRow rowVal)
    {
        // Appends and fires a single-row insert event; the row is not moved into an active sort
        // order.
        this.getTableModel().addRow(rowVal);
    }

    /**
    *** Inserts a row at the specified index in the table 
    *** @param row The index of the row to insert
    *** @param rowVal The row value to insert into the table
    **/
    public void insertRow(int row, VTableRow rowVal)
    {
        // A negative index or null row is ignored; an index beyond the row count makes the list's
        // add throw.
        this.getTableModel().insertRow(row, rowVal);
    }

    /**
    *** Removes the row at the specified index from the table 
    *** @param row The index of the row to remove from the table
    **/
    public void removeRow(int row)
    {
        // Negative indexes are ignored; removing shifts later rows up by one.
        this.getTableModel().removeRow(row);
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the list of row objects for this table  
    *** @return The list of row objects for this table
    **/
    public Object[] getRowObjects()
    {
        // Collects each row's getRowObject in table order; for VTableRowAdapter this is its Vector
        // of values.
        int rowCnt = this.getRowCount();
        Object rowObj[] = new Object[rowCnt];
        for (int i = 0; i < rowCnt; i++) {
            VTableRow row = this.getRow(i);
            rowObj[i] = row.getRowObject();
        }
        return rowObj;
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the VTableRow index for the specified AWT Point
    *** @param pnt The AWT Point
    *** @return The index of the specified AWT Point
    **/
    public int getRowIndexAtPoint(Point pnt)
    {
        // Returns -1 when the point lies outside every row.
        return this.tableView.rowAtPoint(pnt);
    }

    /**
    *** Gets the VTableRow index for the specified MouseEvent
    *** @param me The MouseEvent
    *** @return The index of the specified MouseEvent
    **/
    public int getRowIndexAtPoint(MouseEvent me)
    {
        return this.getRowIndexAtPoint(new Point(me.getX(),me.getY()));
    }

    /**
    *** Gets the VTableRow that corresponds to the specified AWT Point
    *** @param pnt The AWT Point
    *** @return The VTableRow that is located at the specified AWT Point  
    **/
    public VTableRow getRowAtPoint(Point pnt)
    {
        // A point below the last row gives index -1, and getRow then logs and returns null.
        return this.getRow(this.getRowIndexAtPoint(pnt));
    }

    /**
    *** Gets the VTableRow that corresponds to the specified MouseEvent
    *** @param me The MouseEvent
    *** @return The VTableRow that is located at the specified MouseEvent  
    **/
    public VTableRow getRowAtPoint(MouseEvent me)
    {
        return this.getRowAtPoint(new Point(me.getX(),me.getY()));
    }
    
    // ------------------------------------------------------------------------

    public boolean isRowSelected(int row)
    {
        return this.tableView.isRowSelected(row);
    }

    public boolean isRowSelected(VTableRow row)
    {
        // The row is found by equals; if absent, index -1 is passed and JTable reports it as not
        // selected.
        return this.isRowSelected(this.getRow(row));
    }
    
    // ------------------------------------------------------------------------
    
    public int getSelectedRowIndex()
    {
        // Returns first selected row
        return this.tableView.getSelectedRow();
    }

    public int[] getSelectedRowIndexes()
    {
        // Returns ndx for all currently selected rows
        return this.tableView.getSelectedRows();
    }

    public Object getSelectedRowObject()
    {
        VTableRow row = this.getSelectedRow();
        // Null when nothing is selected.
        return (row != null)? row.getRowObject() : null;
    }

    public Object[] getSelectedRowObjects()
    {
        VTableRow row[] = this.getSelectedRows();
        // Returns null rather than an empty array when no rows are selected.
        if ((row != null) && (row.length > 0)) {
            Object rowObj[] = new Object[row.length];
            for (int i = 0; i < row.length; i++) {
                rowObj[i] = row[i].getRowObject();
            }
            return rowObj;
        } else {
            return null;
        }
    }

    public VTableRow getSelectedRow()
    {
        int row = this.getSelectedRowIndex(); // first selected row
        return (row >= 0)? this.getRow(row) : null;
    }
    
    public VTableRow[] getSelectedRows()
    {
        int row[] = this.getSelectedRowIndexes(); // all selected rows
        // Null, not an empty array, when nothing is selected; setTableData relies on that to skip
        // restoring.
        if ((row != null) && (row.length > 0)) {
            VTableRow tblRow[] = new VTableRow[row.length];
            for (int i = 0; i < row.length; i++) {
                tblRow[i] = this.getRow(row[i]);
            }
            return tblRow;
        } else {
            return null;
        }
    }
    
    public void setSelectedRow(VTableRow row)
    {
        // An absent row gives index -1, which clears the selection.
        int rowNdx = this.getRow(row);
        this.setSelectedRow(rowNdx);
    }
    
    public void setSelectedRow(int row)
    {
        this.setSelectedRows(row, row);
    }

    public void setSelectedRows(int rowStr, int rowEnd)
    {
        // A negative start clears the selection; an end before the start collapses to the start,
        // e.g. (3, 1) selects row 3 only.
        if (rowStr < 0) {
            this.clearSelection();
        } else {
            if (rowEnd < rowStr) { rowEnd = rowStr; }
            this.tableView.setRowSelectionInterval(rowStr,rowEnd);
        }
    }

    public void setSelectedRows(VTableRow row[])
    {
        // Null or empty input clears the selection; otherwise each row is mapped to its current
        // index by equals.
        if ((row == null) || (row.length == 0)) {
            this.clearSelection();
        } else {
            int rowNdx[] = new int[row.length];
            for (int i = 0; i < row.length; i++) {
                rowNdx[i] = this.getRow(row[i]);
            }
            this.setSelectedRows(rowNdx);
        }
    }
    
    public void setSelectedRows(int rowNdx[])
    {
        if ((rowNdx == null) || (rowNdx.length == 0)) {
            this.clearSelection();
        } else {
            this.tableView.setSelectedRows(rowNdx);
        }
    }

    public int getSelectedColumnIndex()
    {
        // Returns ndx for first selected column
        return this.tableView.getSelectedColumn();
    }

    // ------------------------------------------------------------------------

    public void clearSelection()
    {
        this.tableView.clearSelection();
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // Override JTable class in order to provide some additional functionality

    protected VTableView createJTableView(VTableModel model)
    {
        // Factory hook so subclasses can return a VTableView subclass; the constructor calls it
        // before any column setup.
        return new VTableView(model);
    }
    
    /** 
    *** Inner class; JTable extension
    **/
    protected class VTableView
        extends JTable
    {

        /**
         * Override set by setMinimumSize or setMinimumWidth; a dimension of -1 means use JTable's
         * own minimum for that dimension.
         */
        private Dimension minimumSize = null;

        public VTableView()
        {
            super();
            // Column reordering is disabled, which keeps view and model column positions equal;
            // several methods here use the same index for both view and model columns.
            this.getTableHeader().setReorderingAllowed(false); /* no column reordering */
            // Single selection is the default; setAllowMultipleRowSelection can widen it.
            this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        
        public VTableView(TableModel tm)
        {
            super(tm);
            this.getTableHeader().setReorderingAllowed(false); /* no column reordering */
            this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        
        public VTableView(TableModel tm, TableColumnModel cm)
        {
            super(tm, cm);
            this.getTableHeader().setReorderingAllowed(false); /* no column reordering */
            this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        public TableCellRenderer getCellRenderer(int row, int col)
        {
            // The resolved renderer is returned even when it is not a VTableCellRenderer; the
            // check only logs.
            TableCellRenderer tcr = super.getCellRenderer(row, col);
            if (!(tcr instanceof VTableCellRenderer)) {
                Print.logError("Not a VTableCellRenderer: " + StringTools.className(tcr));
            }
            return tcr;
        }
        
        public TableCellEditor getCellEditor(int row, int col)
        {
            // The resolved editor is used even when it is not a VTableCellEditor; the check only
            // logs.
            TableCellEditor tce = super.getCellEditor(row, col);
            if (!(tce instanceof VTableCellEditor)) {
                Print.logError("Not a VTableCellEditor: " + StringTools.className(tce));
            }
            return tce;
        }

        public void setModel(TableModel model)
        {
            super.setModel(model);
        }

        public VTable getVTable()
        {
            return VTable.this;
        }

        public Dimension getPreferredSize()
        {
            return super.getPreferredSize();
        }

        public boolean isMinimumSizeSet()
        {
            // True if either this class's override or a minimum size set through JComponent
            // exists.
            return ((this.minimumSize != null) || super.isMinimumSizeSet());
        }

        public Dimension getMinimumSize()
        {
            // Starts from JTable's minimum size and replaces each dimension the override sets to a
            // non-negative value; e.g. override (600, -1) with a computed minimum of (50, 40)
            // gives (600, 40).
            Dimension minSize = super.getMinimumSize();
            if (this.minimumSize != null) {
                // Works on a copy so the stored override keeps its -1 markers.
                Dimension ms   = new Dimension(this.minimumSize);
                if (ms.width  < 0) { ms.width  = minSize.width; }
                if (ms.height < 0) { ms.height = minSize.height; }
                minSize = ms;
            }
            return minSize;
        }
        
        /**
         * Stores the given object as the override instead of passing it to JComponent;
         * setMinimumWidth later changes its width in place.
         */
        public void setMinimumSize(Dimension ms)
        {
            this.minimumSize = ms;
        }
        
        public void setMinimumWidth(int w)
        {
            if (this.minimumSize == null) {
                // Starting from (-1, -1) leaves the height to JTable's own minimum in
                // getMinimumSize.
                this.minimumSize = new Dimension(-1,-1); // really only care about width
            }
            this.minimumSize.width = w;
        }

        public boolean getScrollableTracksViewportWidth()
        {
            if (this.isMinimumSizeSet()) {
                // When the viewport is no wider than the minimum width, returning false stops the
                // table from shrinking to the viewport, so it keeps its width and the scroll pane
                // can show a horizontal scrollbar; otherwise JTable's normal rule applies.
                Dimension vs = VTable.this.scrollView.getViewport().getSize();
                Dimension ms = this.getMinimumSize();
                if (vs.width <= ms.width) {
                    return false;
                }
            }
            return super.getScrollableTracksViewportWidth();
        }

        public TableColumnModel getColumnModel()
        { 
            return super.getColumnModel(); 
        }

        protected TableColumnModel createDefaultColumnModel()
        {
            // JTable calls this when no column model is supplied, so tables get a
            // VTableColumnModel that setColumnHidden can work with.
            return new VTableColumnModel();
        }

        /** 
        *** Create column defaults from the assigned TableModel
        **/
        public void createDefaultColumnsFromModel() 
        {
            // Overrides JTable's version so every column is a VTableColumn, which supports hiding
            // and drag-resize tracking; JTable also calls this itself when the model's structure
            // changes, such as on setModel.
            TableModel tm = this.getModel();
            if (tm != null) {
                // Remove any current columns
                TableColumnModel cm = this.getColumnModel();
                while (cm.getColumnCount() > 0) {
                    // Always removes index 0 until empty, since each removal shifts the remaining
                    // columns down.
                    cm.removeColumn(cm.getColumn(0));
                }
                // Create new columns from the data model info
                for (int i = 0; i < tm.getColumnCount(); i++) {
                    // Columns are created with model index i in order, so view order equals model
                    // order.
                    TableColumn newColumn = new VTableColumn(i);
                    this.addColumn(newColumn);
                }
            }
        }

        protected JTableHeader createDefaultTableHeader() 
        {
            // Uses VJTableHeader so header tooltips show the column name.
            return new VJTableHeader(this.getColumnModel());
        }

        public JTableHeader getTableHeader()
        {
            return super.getTableHeader();
        }
    
        public ListSelectionModel getSelectionModel() 
        { 
            return super.getSelectionModel(); 
        }

        public int getSelectedRow()
        {
            return super.getSelectedRow();
        }

        public int[] getSelectedRows()
        {
            return super.getSelectedRows();
        }

        public void setSelectedRows(int rowNdx[])
        {
            // Clears first so the result is exactly the given rows, and adds each index as its own
            // one-row interval. In single-selection mode each add replaces the previous one, so
            // only the last index stays selected, e.g. {2, 5} selects row 5.
            if ((rowNdx == null) || (rowNdx.length == 0)) {
                this.clearSelection();
            } else {
                this.clearSelection();
                ListSelectionModel lsm = this.getSelectionModel();
                for (int i = 0; i < rowNdx.length; i++) {
                    lsm.addSelectionInterval(rowNdx[i],rowNdx[i]);
                }
            }
        }
    
        public void setRowSelectionInterval(int rowStr, int rowEnd)
        {
            super.setRowSelectionInterval(rowStr,rowEnd);
        }
    
        public void setSelectionMode(int selectionMode) 
        { 
            super.setSelectionMode(selectionMode); 
        }
    
        public int getSelectedColumn()
        { 
            return super.getSelectedColumn(); 
        }
        
        public void clearSelection()
        { 
            super.clearSelection();
        }
        
        public void setToolTipText(String text)
        { 
            super.setToolTipText(text);
        }
        
        public String getToolTipText(MouseEvent me)
        { 
            // The tooltip is the hovered cell's value as text, or none when the pointer is past
            // the last row or column or the value is null.
            VTableRow row = VTable.this.getRowAtPoint(me);
            if (row != null) {
                int viewColNdx  = this.getColumnModel().getColumnIndexAtX(me.getX());
                int modelColNdx = (viewColNdx >= 0)? this.convertColumnIndexToModel(viewColNdx) : -1;
                if (modelColNdx >= 0) {
                    Object obj = row.getColumnValue(modelColNdx);
                    if (obj != null) { return obj.toString(); }
                }
            }
            return null;
        }

    }

    /** 
    *** Inner class; JTableHeader extension
    **/
    protected class VJTableHeader
        extends JTableHeader
    {
        public VJTableHeader()
        {
            super();
        }

        public VJTableHeader(TableColumnModel cm)
        {
        	super(cm);
        }
        
        public String getToolTipText(MouseEvent me)
        {
            // The tooltip is the hovered header's column name, or none past the last column.
            int viewColNdx  = VTable.this.tableView.getColumnModel().getColumnIndexAtX(me.getX());
            int modelColNdx = (viewColNdx >= 0)? VTable.this.tableView.convertColumnIndexToModel(viewColNdx) : -1;
            if (modelColNdx >= 0) {
                return VTable.this.tableView.getColumnName(modelColNdx);
            } else {
                return null;
            }
        }
    }

    /** 
    *** Inner class; TableColumnModel extension
    **/
    protected class VTableColumnModel
        extends DefaultTableColumnModel
    {
        public VTableColumnModel()
        {
            super();
        }
        
        public void addColumn(TableColumn aColumn)
        {
            super.addColumn(aColumn);
        }
        public void removeColumn(TableColumn aColumn)
        {
            super.removeColumn(aColumn);
        }
        public void moveColumn(int columnIndex, int newIndex)
        {
            super.moveColumn(columnIndex, newIndex);
        }
        /**
         * The index addresses the column model by view position; VTable.setColumnHidden passes a
         * model index, which matches because reordering is off. Columns of other types are left
         * unchanged.
         */
        public void setColumnHidden(int columnIndex, boolean hidden)
        {
            TableColumn tc = this.getColumn(columnIndex);
            if (tc instanceof VTableColumn) {
                ((VTableColumn)tc).setHidden(hidden);
            }
        }
        /**
         * Columns that are not VTableColumns are never reported hidden.
         */
        public boolean isColumnHidden(int columnIndex)
        {
            TableColumn tc = this.getColumn(columnIndex);
            if (tc instanceof VTableColumn) {
                return ((VTableColumn)tc).isHidden();
            }
            return false;
        }
        public int getColumnCount()
        {
            return super.getColumnCount();
        }
        public TableColumn getColumn(int columnIndex)
        {
            return super.getColumn(columnIndex);
        }
        public Enumeration<TableColumn> getColumns()
        {
            return super.getColumns();
        }
        public void addColumnModelListener(TableColumnModelListener tcml)
        {
            super.addColumnModelListener(tcml);
        }
    }

    /** 
    *** Inner class; TableColumn extension
    **/
    protected class VTableColumn 
        extends TableColumn
    {
        /**
         * Hidden columns keep their stored widths while the getters below report 0, so unhiding
         * brings back the earlier width.
         */
        private boolean isHidden = false;
        public VTableColumn(int modelIndex)
        {
            super(modelIndex);
        }
        public void setHidden(boolean hidden)
        {
            this.isHidden = hidden;
        }
        public boolean isHidden()
        {
            return this.isHidden;
        }    
        public void setWidth(int w)
        {
            // Unchanged widths are skipped, so repeated layout calls with the same value neither
            // set the width nor mark a resize; the comparison uses getWidth, which is 0 for hidden
            // columns.
            if (w != this.getWidth()) {
                super.setWidth(w);
                // Only changes made while the header mouse is pressed count as user resizes for
                // the resize listener.
                if (VTable.this.headerMouseDown) {
                    VTable.this.columnWasResized = true;
                }
            }
        }
        public int getWidth()
        {
            // Reporting 0 for every width and not resizable makes JTable lay the column out with
            // zero width and keeps the header from dragging it open.
            return this.isHidden()? 0 : super.getWidth();
        }
        public int getMaxWidth()
        {
            return this.isHidden()? 0 : super.getMaxWidth();
        }
        public int getMinWidth()
        {
            return this.isHidden()? 0 : super.getMinWidth();
        }
        public int getPreferredWidth()
        {
            return this.isHidden()? 0 : super.getPreferredWidth();
        }
        public boolean getResizable()
        {
            return this.isHidden()? false : super.getResizable();
        }
    }

    /** 
    *** Creates the table model
    **/
    protected VTableModel createTableModel() 
    {
        // Factory hook called by the constructor before the view is built; subclasses can return a
        // VTableModel subclass.
        return new VTableModel();
    }

    /** 
    *** Inner class; TableModel extension
    **/
    protected static class VTableModel 
        extends AbstractTableModel
    {

        /**
         * Header names; while null, getColumnNames installs a single "Default" column.
         */
        private Object       columnNames[] = null;
        /**
         * Per-column attributes keyed as column index, colon and key; created on the first
         * non-null set and holding the sort flags among others.
         */
        private Map<String,Object> columnAttr    = null;
        /**
         * Created lazily with MAX_COLUMNS flags, all true at first.
         */
        private boolean      editableColumns[] = null;

        /**
         * The model keeps the caller's list object itself; null is replaced by an empty Vector on
         * first read.
         */
        private List<?>      tableData     = null; // list of VTableRow's
        /**
         * Non-null while sorted; its column and direction define the sort state reported below and
         * reapplied by setTableData.
         */
        private VColumnComparator sortComparator = null;

        public VTableModel()
        {
            super();
        }
            
        public VTableModel(String ccv[])
        {
            this();
            this.setColumnNames(ccv);
        }
            
        // ---------------------------
    
        public Object[] getColumnNames()
        {
            if (this.columnNames == null) {
                // A model with no names reports one column named "Default" instead of none, so a
                // fresh table shows one column.
                this.setColumnNames(new String[] { "Default" });
            }
            return this.columnNames;
        }

        public void setColumnNames(String ccv[])
        {
            // No event is fired; VTable.setColumnNames rebuilds the view columns itself after
            // calling this.
            this.columnNames = ccv;
        }

        public String getColumnName(int col) 
        { 
            Object colObj[] = this.getColumnNames();
            // Out-of-range indexes give an empty name.
            return ((col >= 0) && (col < colObj.length))? colObj[col].toString() : ""; 
        }

        // ---------------------------
        
        public void setColumnAttribute(int col, String key, Object val)
        {
            // Indexes at or beyond the current column count are ignored silently, so attributes
            // must be set after the column names.
            if ((key != null) && col >= 0 && (col < this.getColumnCount())) {
                // E.g. column 2 with key column.sort.ascending is stored under
                // "2:column.sort.ascending"; a null value removes the entry.
                String k = col + ":" + key;
                if (val != null) {
                    if (this.columnAttr == null) { this.columnAttr = new HashMap<String,Object>(); }
                    this.columnAttr.put(k,val);
                } else 
                if (this.columnAttr != null) {
                    this.columnAttr.remove(k);
                }
            }
        }
        
        public Object getColumnAttribute(int col, String key, Object dft)
        {
            if ((this.columnAttr != null) && (key != null) && col >= 0 && (col < this.getColumnCount())) {
                String k = col + ":" + key;
                // A stored value is returned as is; a missing key, no map yet, a null key or an
                // invalid index return dft.
                return this.columnAttr.containsKey(k)? this.columnAttr.get(k) : dft;
            } else {
                return dft;
            }
        }

        public boolean getColumnBoolean(int col, String key, boolean dft)
        {
            Object val = this.getColumnAttribute(col, key, null);
            // Booleans are stored as the strings "true"/"false" and read back through
            // StringTools.parseBoolean, with dft when the attribute is absent.
            return StringTools.parseBoolean(val, dft); 
        }

        public void setColumnBoolean(int col, String key, boolean val)
        {
            this.setColumnAttribute(col, key, String.valueOf(val));
        }

        public long getColumnLong(int col, String key, long dft)
        {
            // Longs are stored as Long objects and read back through StringTools.parseLong, with
            // dft when absent.
            return StringTools.parseLong(this.getColumnAttribute(col, key, null), dft); 
        }

        public void setColumnLong(int col, String key, long val)
        {
            this.setColumnAttribute(col, key, new Long(val));
        }

        // ---------------------------
        
        public boolean isValidRow(int row)
        {
            return (row >= 0) && (row < this.getRowCount());
        }
        
        public int getRowCount() 
        { 
            // Counts the data list, which getTableData creates empty if needed, so a model with no
            // data reports 0 rows.
            return this.getTableData().size(); 
        }

        public int getColumnCount() 
        { 
            // The column count comes from the names array and is at least 1 because of the
            // "Default" fallback.
            return this.getColumnNames().length; 
        }

        // ---------------------------

        @SuppressWarnings("unchecked")
        public <T extends VTableRow> List<T> getTableData()
        {
            if (this.tableData == null) {
                // Created lazily so callers never see null; the unchecked cast takes the list as
                // holding VTableRows.
                this.tableData = new Vector<T>();
            }
            return (List<T>)this.tableData;
        }

        @SuppressWarnings("unchecked")
        public <T extends VTableRow> void setTableData(List<T> data)
        {
            // The list passed in is kept and sorted in place, so an active sort reorders the
            // caller's own list.
            this.tableData = data;
            this.sortByColumn(); // no-op if not sorted
            // A full data-changed event makes the JTable clear its selection and repaint every
            // row, which is why VTable.setTableData restores the selection afterwards.
            this.fireTableDataChanged();
        }

        // ---------------------------

        /**
        *** Gets the column that is sorted.<br/> 
        *** This method return '-1' if 'isSorted' returns 'false'.
        *** @return The column index on which the table is sorted, or -1 if not sorted
        **/
        public int getSortedColumn()
        {
            return (this.sortComparator != null)? this.sortComparator.getSortColumn() : -1;
        }

        /**
        *** Returns true if this table is currently sorted
        *** @return True if the table is currently sorted, false otherwise
        **/
        public boolean isSorted()
        {
            return (this.getSortedColumn() >= 0);
        }

        /**
        *** Returns the sort direction.<br/>
        *** This method returns 'true' if the table is currently ascending, or 'true' if the
        *** table is not currently sorted.
        *** @return True if the data is currently sorted ascending, false for decending 
        **/
        public boolean isSortedAscending()
        {
            return (this.sortComparator != null)? this.sortComparator.getSortAscending() : true;
        }

        /**
        *** Sort this table on the specified column, using the specified VColumnComparator
        *** @param vcc  The VColumnComparator used to make column comparisons
        **/
        public void sortByColumn(VColumnComparator vcc)
        {
            // Sorts the current list in place with Collections.sort, which is stable, and
            // remembers the comparator; null only forgets it, leaving rows in their present order.
            // No model event is fired, so callers repaint.
            if (vcc != null) {
                Collections.sort(this.tableData, vcc); // requires non-null TableData
                this.sortComparator = vcc;
            } else {
                this.sortComparator = null;
            }
        }

        /**
        *** Sort this table on the current sort column
        **/
        public void sortByColumn()
        {
            // Reapplies the remembered comparator; nothing happens when unsorted or when there is
            // no list.
            if ((this.sortComparator != null) && (this.tableData != null)) {
                Collections.sort(this.tableData, this.sortComparator);
            }
        }

        // ---------------------------

        public Object getValueAt(int row, int col)
        {
            VTableRow rowVal = this.getRow(row);
            // An invalid row gives an empty string after getRow logs an error.
            return (rowVal != null)? rowVal.getColumnValue(col) : "";
        }
    
        public void setValueAt(Object val, int row, int col)
        {
            VTableRow rowVal = this.getRow(row);
            if (rowVal != null) {
                // Null values are stored as empty strings; the single-cell update event makes the
                // table repaint that cell.
                rowVal.setColumnValue(col, (val != null)? val : "");
                this.fireTableCellUpdated(row,col);
            }
        }
    
        // ---------------------------
        
        public VTableRow getRow(int row)
        {
            // Invalid indexes and null entries both log and return null; entries that are not
            // VTableRows are logged and also give null.
            Object obj = (this.isValidRow(row))? this.getTableData().get(row) : null;
            if (obj == null) {
                Print.logError("Invalid row index: " + row);
                return null;
            } else
            if (obj instanceof VTableRow) {
                return (VTableRow)obj;
            } else {
                Print.logError("Not a VTableRow: " + StringTools.className(obj));
                return null;
            }
        }

        public int getRow(VTableRow row)
        {
            return (row != null)? this.getTableData().indexOf(row) : -1;
        }
        
        public void addRow(VTableRow rowVal)
        {
            if (rowVal != null) {
                // The index is read before adding, so it is the new row's position at the end.
                int row = this.getRowCount();
                this.getTableData().add(rowVal);
                this.fireTableRowsInserted(row,row);
            }
        }

        public void insertRow(int row, VTableRow rowVal)
        {
            if ((row >= 0) && (rowVal != null)) {
                this.getTableData().add(row,rowVal);
                this.fireTableRowsInserted(row,row);
            }
        }

        public void removeRow(int row)
        {
            if (row >= 0) {
                this.getTableData().remove(row);
                this.fireTableRowsDeleted(row,row);
            }
        }
    
        // ---------------------------
        
        public boolean isCellEditable(int row, int col)
        {
            boolean ec[] = this._getEditableColumns();
            // A cell is editable only when both the column flag and the row's own isColumnEditable
            // allow it. Columns past MAX_COLUMNS have no flag and keep the editable start value.
            return ((col >= ec.length) || ec[col]) && this.getRow(row).isColumnEditable(col);
        }

        public void setColumnEditable(int col, boolean isEditable)
        {
            boolean ec[] = this._getEditableColumns();
            // An index in 0..MAX_COLUMNS-1 sets one flag; any other index, e.g. -1 or 20, sets all
            // 16 flags to isEditable.
            if ((col >= 0) && (col < ec.length)) {
                ec[col] = isEditable;
            } else {
                for (int i = 0; i < ec.length; i++) {
                    ec[i] = isEditable;
                }
            }
        }

        public void setColumnEditable(int col[], boolean isEditable)
        {
            for (int i = 0; i < col.length; i++) {
                this.setColumnEditable(col[i], isEditable);
            }
        }

        protected boolean[] _getEditableColumns()
        {
            // Created on first use with every column editable, so cells stay editable until
            // columns are switched off.
            if (this.editableColumns == null) {
                this.editableColumns = new boolean[MAX_COLUMNS];
                for (int i = 0; i < this.editableColumns.length; i++) {
                    this.editableColumns[i] = true;
                }
            }
            return this.editableColumns;
        }
    
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if the specified column is sortable ascending
    *** @param colNdx The column index to test ('-1' to test whether any column is)
    *** @return True if the column is sortable ascending
    **/
    public boolean isColumnSortableAscending(int colNdx)
    {
        VTableModel model = this.getTableModel();
        if (colNdx < 0) {
            // '-1' is allowed, but must check if any are sortable
            for (int i = 0; i < this.getColumnCount(); i++) {
                if (model.getColumnBoolean(i, COLUMN_KEY_SORT_ASCENDING, false)) {
                    return true;
                }
            }
            return false;
        } else {
            return model.getColumnBoolean(colNdx, COLUMN_KEY_SORT_ASCENDING, false);
        }
    }

    /**
    *** Sets the specified column to be sortable (ascending)
    *** @param colNdx The column index to set sortable
    *** @param state  Set the column ascending sort state to the specified value
    **/
    public void setColumnSortableAscending(int colNdx, boolean state)
    {
        VTableModel model = this.getTableModel();
        if (colNdx < 0) {
            // '-1' is allowed, but must set sortable state on all columns individually
            for (int i = 0; i < this.getColumnCount(); i++) {
                model.setColumnBoolean(i, COLUMN_KEY_SORT_ASCENDING, state);
            }
        } else
        if (colNdx < this.getColumnCount()) {
            model.setColumnBoolean(colNdx, COLUMN_KEY_SORT_ASCENDING, state);
        } else {
            // Indexes at or past the column count are logged and otherwise ignored.
            Print.logWarn("Invalid column index: " + colNdx);
        }
    }

    /**
    *** Returns true if the specified column is sortable descending
    *** @param colNdx The column index to test ('-1' to test whether any column is)
    *** @return True if the column is sortable descending
    **/
    public boolean isColumnSortableDescending(int colNdx)
    {
        VTableModel model = this.getTableModel();
        if (colNdx < 0) {
            // '-1' is allowed, but must check if any are sortable
            for (int i = 0; i < this.getColumnCount(); i++) {
                if (model.getColumnBoolean(i, COLUMN_KEY_SORT_DESCENDING, false)) {
                    return true;
                }
            }
            return false;
        } else {
            return model.getColumnBoolean(colNdx, COLUMN_KEY_SORT_DESCENDING, false);
        }
    }

    /**
    *** Sets the specified column to be sortable (descending)
    *** @param colNdx The column index to set sortable
    *** @param state  Set the column descending sort state to the specified value
    **/
    public void setColumnSortableDescending(int colNdx, boolean state)
    {
        VTableModel model = this.getTableModel();
        if (colNdx < 0) {
            // '-1' is allowed, but must set sortable state on all columns individually
            for (int i = 0; i < this.getColumnCount(); i++) {
                model.setColumnBoolean(i, COLUMN_KEY_SORT_DESCENDING, state);
            }
        } else
        if (colNdx < this.getColumnCount()) {
            model.setColumnBoolean(colNdx, COLUMN_KEY_SORT_DESCENDING, state);
        } else {
            // Indexes at or past the column count are logged and otherwise ignored.
            Print.logWarn("Invalid column index: " + colNdx);
        }
    }

    /**
    *** Returns true if the specified column is sortable (ascending or descending)
    *** @param colNdx The column index to test
    *** @return True if the column is sortable (ascending or descending)
    **/
    public boolean isColumnSortable(int colNdx)
    {
        // True when either direction is allowed; with a negative index this means at least one
        // column allows some sort direction.
        if (this.isColumnSortableAscending(colNdx)) {
            return true;
        } else 
        if (this.isColumnSortableDescending(colNdx)) {
            return true;
        } else {
            return false;
        }
    }

    /**
    *** Sets the specified column to be sortable (both ascending or descending)
    *** @param colNdx The column index to set sortable
    *** @param state  Set the column ascending and descending sort state to the specified value
    **/
    public void setColumnSortable(int colNdx, boolean state)
    {
        this.setColumnSortable(colNdx, state, state);
    }

    /**
    *** Sets the specified column to be sortable
    *** @param colNdx The column index to set sortable
    *** @param ascending  Set the column ascending sort state to the specified value
    *** @param descending Set the column descending sort state to the specified value
    **/
    public void setColumnSortable(int colNdx, boolean ascending, boolean descending)
    {
        this.setColumnSortableAscending(colNdx, ascending);
        this.setColumnSortableDescending(colNdx, descending);
    }

    // ------------------------------------------------------------------------
    
    /**
    *** Returns the ascending/decending icon
    **/
    protected Icon getSortIcon(boolean ascending)
    {
        // Ascending uses the down-arrow image and descending the up-arrow image, both loaded as
        // resources by these paths.
        String imageName = ascending? 
            "com/sun/java/swing/plaf/motif/icons/ScrollDownArrow.gif" : 
            "com/sun/java/swing/plaf/motif/icons/ScrollUpArrow.gif";
        // Both lookups go through the system class loader; if the image is absent a null icon is
        // returned, so sortByColumn leaves that header without an icon.
        ClassLoader scl    = ClassLoader.getSystemClassLoader();
        URL         imgURL = scl.getResource(imageName);
        if (imgURL == null) {
            // try system class loader
            imgURL = ClassLoader.getSystemResource(imageName);
        }
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            Print.logError("Image not found: " + imageName); // can happen in some cases
            return null;
        }
    }

    // ------------------------------------------------------------------------
    
    private void _sortSelectedColumn(int modelCol)
    {
        // Handles a header click on model column modelCol. A click past the last column clears the
        // sort, a column with neither sort flag is ignored, clicking the sorted column flips its
        // direction if that direction is allowed, and clicking another column starts ascending if
        // allowed, else descending.
        VTableModel model = this.getTableModel();

        /* if requesting a sort on column '-1', unsort all sortable columns */
        if (modelCol < 0) {
            // sort of '-1' requested, remove current sort
            for (int col = 0; col < this.getColumnCount(); col++) {
                // Only sortable columns can carry a sort icon, so only their icons are cleared.
                if (this.isColumnSortable(col)) {
                    this.setColumnIcon(col, null);
                }
            }
            // Forgets the comparator but keeps the current row order; later setTableData calls no
            // longer re-sort.
            model.sortByColumn(null);
            this.repaint();
            return;
        }

        /* make sure we're allowed to sort on this column */
        boolean supportsAscending  = model.getColumnBoolean(modelCol, COLUMN_KEY_SORT_ASCENDING, false);
        boolean supportsDescending = model.getColumnBoolean(modelCol, COLUMN_KEY_SORT_DESCENDING, false);
        if (!supportsAscending && !supportsDescending) {
            // the selected column is not sortable
            return;
        }
        
        /* determine new sort order*/
        boolean newSortAscending = true;
        // E.g. column 3 allows both directions and is sorted ascending: a click sorts it
        // descending, the next click ascending again. If column 3 allowed only ascending, the
        // second click would return with nothing changed.
        if (modelCol == model.getSortedColumn()) {
            // previously sorted on this same column, reverse ascending state
            boolean isAscending = model.isSortedAscending();
            if (isAscending) {
                if (!supportsDescending) {
                    return; // this column doesn't support decending sort
                }
                newSortAscending = false;
            } else {
                if (!supportsAscending) {
                    return; // this column doesn't support ascending sort
                }
                newSortAscending = true;
            }
        } else {
            // sorted on a different column, start with column default (ascending first)
            newSortAscending = supportsAscending;
        }

        /* remove all sort icons */
        for (int col = 0; col < this.getColumnCount(); col++) {
            if (this.isColumnSortable(col)) {
                this.setColumnIcon(col, null);
            }
        }

        /* sort on the specified column*/
        this.sortByColumn(modelCol, newSortAscending);

    }
    
    protected void sortByColumn(int modelCol, boolean ascending)
    {
        // The comparator comes from an overridable factory; the model sorts in place, the new icon
        // marks the sorted header, and repaint shows the new order since the model fires no event.
        this.getTableModel().sortByColumn(this.getColumnSortComparator(modelCol,ascending));
        this.setColumnIcon(modelCol, this.getSortIcon(ascending));
        this.repaint();
    }
    
    protected VColumnComparator getColumnSortComparator(int colNdx, boolean ascending)
    {
        // Subclasses can override this to compare differently; the returned comparator must report
        // its column and direction, since the model reads them as the sort state.
        return new VColumnComparator(colNdx, ascending);
    }

    // ------------------------------------------------------------------------
    
    /**
    *** VColumnComparator implements a Comparator for VTableRow's
    **/
    public static class VColumnComparator 
        implements Comparator<Object>
    {
        private int column=0;
        private boolean ascending=true;
        public VColumnComparator(int colNdx) {
            this(colNdx, true);
        }
        public VColumnComparator(int colNdx, boolean ascending) {
            super();
            this.column = colNdx;
            this.ascending = ascending;
        }
        public int getSortColumn() {
            return this.column;
        }
        public boolean getSortAscending() {
            return this.ascending;
        }
        /**
         * Both values numeric: integral types compare by long difference, Float and Double by
         * double difference, other Number types by their text. Numbers sort before non-numbers
         * when ascending. Otherwise both compare as text, with null values or non-row objects as
         * "". E.g. ascending, 10 sorts before "abc", but the text "10" sorts before "9" because
         * text compares character by character.
         */
        public int compare(Object o1, Object o2) {
            VTableRow r1 = (o1 instanceof VTableRow)? (VTableRow)o1 : null;
            VTableRow r2 = (o2 instanceof VTableRow)? (VTableRow)o2 : null;
            Object c1 = (r1 != null)? r1.getColumnValue(this.column) : null;
            Object c2 = (r2 != null)? r2.getColumnValue(this.column) : null;
            if ((c1 instanceof Number) && (c2 instanceof Number)) {
                Number n1 = (Number)c1;
                Number n2 = (Number)c2;
                // The branch is chosen by the first value's type only; the second value is
                // converted with longValue or doubleValue.
                if ((n1 instanceof Long) || (n1 instanceof Integer) || (n1 instanceof Byte)) {
                    long d = n1.longValue() - n2.longValue();
                    // Only the sign of the difference is used, reduced to -1, 0 or 1 before the
                    // direction is applied.
                    int s = (d > 0L)? 1 : ((d < 0L)? -1 : 0);
                    return this.ascending? s : -s;
                } else 
                if ((n1 instanceof Double) || (n1 instanceof Float)) {
                    double d = n1.doubleValue() - n2.doubleValue();
                    // A NaN difference is neither above nor below 0, so it compares as equal.
                    int s = (d > 0.0)? 1 : ((d < 0.0)? -1 : 0);
                    return this.ascending? s : -s;
                } else {
                    int s = n1.toString().compareTo(n2.toString());
                    return this.ascending? s : -s;
                }
            } else
            if ((c1 instanceof Number) && !(c2 instanceof Number)) {
                // Numbers are less than AlphaNumeric
                return this.ascending? -1 : 1;
            } else 
            if (!(c1 instanceof Number) && (c2 instanceof Number)) {
                // AlphaNumeric is greater than Numbers
                return this.ascending? 1 : -1;
            } else {
                String s1 = (c1 != null)? c1.toString() : "";
                String s2 = (c2 != null)? c2.toString() : "";
                int s = s1.compareTo(s2);
                return this.ascending? s : -s;
            }
        }

        public boolean equals(Object obj) {
            if (obj instanceof VColumnComparator) {
                return (this.column == ((VColumnComparator)obj).column) &&
                       (this.ascending == ((VColumnComparator)obj).ascending);
            } else {
                return false;
            }
        }

    }

    // ------------------------------------------------------------------------
    
    /** 
    *** VTableRow interface
    **/
    public static interface VTableRow
    {
        /**
         * The object this row stands for, returned by getRowObjects and the getSelectedRowObject
         * methods.
         */
        public Object getRowObject();
        /**
         * Value shown in column col; sorting, tooltips and width measurement read it too.
         */
        public Object getColumnValue(int col);
        /**
         * Called by the model's setValueAt after an edit; null edits arrive as empty strings.
         */
        public void   setColumnValue(int col, Object value);
        /**
         * Combined with the model's per-column flag in VTableModel.isCellEditable; both must allow
         * editing.
         */
        public boolean isColumnEditable(int col);
    }

    /** 
    *** Default VTableRow implementation
    **/
    public static class VTableRowAdapter 
        implements VTableRow
    {
        /**
         * Column values by index; positions never set read back as empty strings.
         */
        private Vector<Object> data = null;
        public VTableRowAdapter() {
            this.data = new Vector<Object>();
        }
        public Object getRowObject() {
            // The row object is the value Vector itself, so equality of two adapters is equality
            // of their values.
            return this.data;
        }
        public Object getColumnValue(int col) {
            // Indexes outside the stored values give an empty string rather than null.
            return (col >= 0) && (col < this.data.size())? this.data.get(col) : "";
        }
        public void setColumnValue(int col, Object value) {
            // Pads with empty strings up to col; e.g. setting column 2 on an empty row gives "",
            // "", value.
            while (this.data.size() <= col) {
                this.data.add("");
            }
            this.data.set(col, value);
        }
        public boolean isColumnEditable(int col) {
            return true;
        }
        public boolean equals(Object other) {
            if (!(other instanceof VTableRow)) {
                return false;
            } else {
                // Two rows with the same values are equal, so getRow(VTableRow) and selection
                // restore find the first matching row.
                return this.getRowObject().equals(((VTableRow)other).getRowObject());
            }
        }
    }
        
    // ------------------------------------------------------------------------

    /** 
    *** Default cell renderer used in VTable
    *** The same renderer is used for all columns for all rows in the table.
    *** 'rowNdx' can be used to customize renderers on a per row basis.<br/>
    *** <br/>
    *** The value Strings of these cells cannot span multiple lines.
    **/
    public static class VTableCellRenderer
        extends DefaultTableCellRenderer
    {
        /**
         * Formatters are created on first use and kept per renderer instance.
         */
        private DateFormat dateFormatter = null;
        private NumberFormat numFormatter  = null;
        /**
         * Background for cells the table reports as non-editable; null disables the read-only
         * shading.
         */
        private Color readOnlyBack  = null;
        public VTableCellRenderer(Color readOnly) {
            super();
            this.setReadOnlyBackgroundColor(readOnly);
        }
        public VTableCellRenderer() {
            this(CELL_READONLY_COLOR);
        }
        public void setReadOnlyBackgroundColor(Color color) {
            this.readOnlyBack = color;
        }
        /**
         * DefaultTableCellRenderer calls setValue to turn the value into text. Double and Float
         * use the default-locale NumberFormat, e.g. 1234.5 shows as 1,234.5 in an English locale;
         * Date uses DateFormat's default short date-and-time style; null becomes empty; others use
         * toString.
         */
        public void setValue(Object value) {
            if (value == null) {
                this.setText("");
            } else
            if ((value instanceof Double) || (value instanceof Float)) {
                if (this.numFormatter == null) {
                    this.numFormatter = NumberFormat.getInstance();
                }
                this.setText(this.numFormatter.format(value));
            } else 
            if (value instanceof Date) {
                if (this.dateFormatter == null) {
                    this.dateFormatter = DateFormat.getInstance();
                }
                this.setText(this.dateFormatter.format(value));
            } else {
                super.setValue(value);
            }
        }    
        public Component getTableCellRendererComponent(JTable tbl   ,
                                                       Object val   , 
                                                       boolean isSel, 
                                                       boolean focus, 
                                                       int row      , 
                                                       int col      ) {
            // The superclass call sets the text and default colors first; the background is then
            // replaced.
            super.getTableCellRendererComponent(tbl, val, isSel, focus, row, col);
            // Read-only cells use readOnlyBack and others the table background; a selected cell
            // mixes that color with the table's selection background through ColorTools.mix with
            // 0.7.
            Color bg = (!tbl.isCellEditable(row,col) && (this.readOnlyBack != null))? this.readOnlyBack : tbl.getBackground();
            if (isSel) {
                bg = ColorTools.mix(bg, tbl.getSelectionBackground(), 0.7f);
            }
            this.setBackground(bg);
            // Opaque so the chosen background is painted.
            this.setOpaque(true);
            return this;
        }
        // Note: Use JTextArea renderer to support multi-line values
    }

    // ------------------------------------------------------------------------

    /** 
    *** Default cell editor used in VTable.
    **/
    public static class VTableCellEditor 
        extends DefaultCellEditor
    {
        /**
         * Class of the value being edited, recorded when editing starts and used to convert the
         * edited result back.
         */
        private Class<?> valueClass = null;
        public VTableCellEditor(JCheckBox checkBox) {
            super(checkBox);
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            this._initFocusListener(checkBox);
        }
        public VTableCellEditor(JComboBox comboBox) {
            super(comboBox);
            this._initFocusListener(comboBox);
        }
        public VTableCellEditor(JTextField textField, int alignment) {
            super(textField);
            textField.setHorizontalAlignment(alignment);
            this._initFocusListener(textField);
        }
        public VTableCellEditor(JTextField textField) {
            this(textField, SwingConstants.LEFT);
        }
        public VTableCellEditor(final JTextArea textArea) {
            // the text area is shown in a scroll pane and edited on double-click
            super(new JTextField());
            // DefaultCellEditor's protected fields are replaced: the scroll pane becomes the
            // editor component, editing needs a double-click, and a new delegate moves text
            // between the cell value and the text area.
            this.editorComponent = new JScrollPane(textArea);
            this.clickCountToStart = 2;
            this.delegate = new EditorDelegate() {
                public void setValue(Object value) {
                    textArea.setText((value != null)? value.toString() : "");
                }
                public Object getCellEditorValue() {
                    return textArea.getText();
                }
            };
            this._initFocusListener(textArea);
        }
        protected void _initFocusListener(final Component c) {
            // This will help to insure that the editing stops when another 
            // component is clicked in the table
            c.addFocusListener(new FocusAdapter() {
                // Losing focus calls the delegate's actionPerformed, which in DefaultCellEditor
                // stops editing and commits the value, so leaving the editor saves the edit
                // instead of leaving it open.
                public void focusLost(FocusEvent e) {
                    ActionEvent ae = new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "");
                    VTableCellEditor.this.delegate.actionPerformed(ae);
                }
            });
        }
        public boolean stopCellEditing() {
            return super.stopCellEditing();
        }
        public Component getTableCellEditorComponent(JTable table       ,
                                                     Object value       , 
                                                     boolean isSel      , 
                                                     int row            , 
                                                     int col            ) {
            // A null starting value is treated as String, so the edited result comes back as text;
            // the editor component is then given a black line border, which for the text-area form
            // is the scroll pane.
            this.valueClass = (value != null)? value.getClass() : String.class;
            ((JComponent)this.getComponent()).setBorder(new LineBorder(Color.black));
            return super.getTableCellEditorComponent(table, value, isSel, row, col);
        }
        public Object getCellEditorValue() {
            // return value should be the same type as the original value
            Object value = super.getCellEditorValue();
            if (value == null) {
                return value;
            } else
            if (this.valueClass.isAssignableFrom(value.getClass())) {
                return value;
            } else
            if (this.valueClass == String.class) {
                return value.toString();
            } else
            if (value.getClass() == String.class) {
                try {
                    Class argTypes[] = new Class[] { String.class };
                    Constructor cb = this.valueClass.getConstructor(argTypes);
                    return cb.newInstance((String)value);
                } catch (Throwable t) {
                    return value;
                }
            } else {
                return value;
            }
        }
    }
    
    // ------------------------------------------------------------------------
    
    public static class VNumericRenderer
        extends VTableCellRenderer
    {
        public VNumericRenderer(Color readOnly) {
            super(readOnly);
            // Numbers are right-aligned; both constructors set this, and the no-argument one keeps
            // the parent's default read-only color.
            this.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        public VNumericRenderer() {
            this.setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }
    public static class VNumericEditor
        extends VTableCellEditor
    {
        public VNumericEditor() {
            super(new JTextField());
            ((JTextField)this.getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }

    // ------------------------------------------------------------------------
    
    /**
    *** Boolean cell renderer.
    **/
    public static class VBooleanRenderer
        extends JCheckBox
        implements TableCellRenderer
    {
        /**
         * Read-only background as in VTableCellRenderer; null disables it.
         */
        private Color readOnlyBack  = null;
        public VBooleanRenderer(Color readOnly) {
            super();
            this.setReadOnlyBackgroundColor(readOnly);
            this.setHorizontalAlignment(SwingConstants.CENTER);
        }
        public VBooleanRenderer() {
            this(CELL_READONLY_COLOR);
        }
        public void setReadOnlyBackgroundColor(Color color) {
            this.readOnlyBack = color;
        }
        public Component getTableCellRendererComponent(JTable tbl       ,
                                                       Object val       , 
                                                       boolean isSel    , 
                                                       boolean hasFocus , 
                                                       int row          , 
                                                       int col          ) {
            // Same background rule as VTableCellRenderer, plus the selection foreground, since
            // this JCheckBox does not go through DefaultTableCellRenderer.
            Color bg = (!tbl.isCellEditable(row,col) && (this.readOnlyBack != null))? this.readOnlyBack : tbl.getBackground();
            if (isSel) {
                bg = ColorTools.mix(bg, tbl.getSelectionBackground(), 0.7f);
            }
            this.setBackground(bg);
            this.setForeground(isSel? tbl.getSelectionForeground() : tbl.getForeground());
            this.setOpaque(true);
            // Null is unchecked and a Boolean gives its value; any other value is checked only if
            // its text is "true" or "yes" in any case, e.g. "Yes" is checked and "1" is not.
            if (val == null) {
                this.setSelected(false);
            } else
            if (val instanceof Boolean) {
                this.setSelected(((Boolean)val).booleanValue());
            } else {
                String b = val.toString();
                boolean bval = b.equalsIgnoreCase("true") || b.equalsIgnoreCase("yes");
                this.setSelected(bval);
            }
            return this;
        }
    }
    public static class VBooleanEditor
        extends VTableCellEditor
    {
        public VBooleanEditor() {
            super(new JCheckBox());
            ((JCheckBox)this.getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
        }
    }

    // ------------------------------------------------------------------------
    
    /**
    *** Time cell renderer (converts number to time string).
    **/
    public static class VTimeRenderer
        extends VTableCellRenderer
    {
        public VTimeRenderer(Color readOnly) {
            super(readOnly);
        }
        public VTimeRenderer() {
            super();
        }
        public Component getTableCellRendererComponent(JTable tbl   ,
                                                       Object val   , 
                                                       boolean isSel, 
                                                       boolean focus, 
                                                       int row      , 
                                                       int col      ) {
            // Accepts Long, Integer, or a String starting with a digit read as a long; null is
            // treated as "0". A result of 0 or less, or any other type, shows an empty cell;
            // positive values are formatted by DateTime's toString.
            long time = 0L;
            if (val == null) {
                val = "0";
            }
            if (val instanceof Long) {
                time = ((Long)val).longValue();
            } else
            if (val instanceof Integer) {
                time = ((Integer)val).longValue();
            } else
            if ((val instanceof String) && (((String)val).length() > 0) && Character.isDigit(((String)val).charAt(0))) {
                time = StringTools.parseLong(val.toString(), 0L);
            }
            String dateVal = (time > 0L)? (new DateTime(time)).toString() : "";
            // The formatted text replaces the original value before the parent renderer runs, so
            // read-only shading and selection colors still apply.
            super.getTableCellRendererComponent(tbl, dateVal, isSel, focus, row, col);
            return this;
        }
    }
    public static class VTimeEditor
        extends VTableCellEditor
    {
        public VTimeEditor() {
            super(new JTextField());
        }
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Password string renderer.
    **/
    public static class VPasswordRenderer
        extends VTableCellRenderer
    {
        public VPasswordRenderer(Color readOnly) {
            super(readOnly);
        }
        public VPasswordRenderer() {
            super();
        }
        public Component getTableCellRendererComponent(JTable tbl   ,
                                                       Object val   , 
                                                       boolean isSel, 
                                                       boolean focus, 
                                                       int row      , 
                                                       int col      ) {
            // Shows one asterisk per character of the value's text, e.g. "abc" renders as "***",
            // so the length is visible but not the content.
            String passwd = StringTools.replicateString("*", val.toString().length());
            super.getTableCellRendererComponent(tbl, passwd, isSel, focus, row, col);
            return this;
        }
    }
    public static class VPasswordEditor
        extends VTableCellEditor
    {
        public VPasswordEditor() {
            // The JPasswordField masks typed characters while editing.
            super(new JPasswordField());
        }
    }

    // ------------------------------------------------------------------------
    // TextArea renderer/editor
    
    /**
    *** JTextArea renderer for cell values.
    **/
    public static class VTextAreaRenderer
            extends JTextArea 
            implements TableCellRenderer
    {
        private Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
        /**
         * Focused cells get the look-and-feel focus highlight border; others keep a 1-pixel empty
         * inset.
         */
        private Border focusBorder   = UIManager.getBorder("Table.focusCellHighlightBorder");
        private Color  readOnlyBack  = null;
        public VTextAreaRenderer(Color readOnly) {
            this.readOnlyBack = readOnly;
            this.setOpaque(true);
            this.setBorder(this.noFocusBorder);
        }
        public VTextAreaRenderer() {
            this(CELL_READONLY_COLOR);
        }
        public Component getTableCellRendererComponent(JTable tbl       ,
                                                       Object value     ,
                                                       boolean isSel    ,
                                                       boolean hasFocus ,
                                                       int row          ,
                                                       int col          ) {
        
            //--Assign the font, border, value
            this.setFont(tbl.getFont());
            this.setBorder(hasFocus? this.focusBorder : this.noFocusBorder);
            // The text is set as is, so line breaks in the value show as separate lines; the row
            // height is not changed here.
            this.setText((value != null)? value.toString() : "");

            //--Decide the color
            Color foreground = tbl.getForeground();
            // Same read-only and selection color rule as the other renderers, with the selection
            // foreground for selected rows.
            Color background = (!tbl.isCellEditable(row,col) && (this.readOnlyBack != null))? this.readOnlyBack : tbl.getBackground();
            if (isSel) {
                foreground = tbl.getSelectionForeground();
                background = ColorTools.mix(background, tbl.getSelectionBackground(), 0.7f);
            }
            this.setForeground(foreground);
            this.setBackground(background);
            this.setOpaque(true);
            return this;
        
        }
        // overridden as no-ops for performance
        public void validate() {}
        public void revalidate() {}
        public void repaint(long tm, int x, int y, int width, int height) {}
        public void repaint(Rectangle r) {}
        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}
    }
    
    /**
    *** JTextArea editor for cell value.
    **/
    public static class VTextAreaEditor
        extends VTableCellEditor
    {
        public VTextAreaEditor() {
            // Uses the JTextArea constructor of VTableCellEditor, so the area sits in a scroll
            // pane and editing starts on a double-click.
            super(new JTextArea());
        }
    }

    /**
    *** JTextArea editor for cell value, shown in a scroll pane.
    **/
    public static class VTextAreaEditor2 
        extends AbstractCellEditor
        implements TableCellEditor
    {
        private JTextArea  editor     = null;
        private JScrollPane scrollPane = null;
        /**
         * One text area and scroll pane are reused for every cell edited with this editor.
         */
        public VTextAreaEditor2() {
            super();
            this.editor     = new JTextArea();
            this.scrollPane = new JScrollPane(editor);
        }
        public java.awt.Component getTableCellEditorComponent(JTable table       ,
                                                              Object value       ,
                                                              boolean isSel      ,
                                                              int row            ,
                                                              int column         ) {
            // Editing starts from the value's text, empty for null; the result is always a String,
            // with no conversion back to the original type.
            this.editor.setText((value != null)? value.toString() : "");
            return this.scrollPane;
        }
        public Object getCellEditorValue() {
            return this.editor.getText();
        }
    }

    // ------------------------------------------------------------------------
    
    /** 
    *** VColumnInfo
    **/
    public static class VColumnInfo
    {
        /**
         * Optional ID used by setTableColumns to fill the ID-to-index map; null or empty IDs are
         * not mapped.
         */
        private String  colId    = null;
        private String  colName  = null;
        /**
         * Width that setTableColumns multiplies by 10 for the preferred pixel width; 0 or less
         * means measure the cell contents instead.
         */
        private int     colWidth = 0;
        private boolean sortAsc  = false;
        private boolean sortDesc = false;
        /**
         * One flag sets both sort directions.
         */
        public VColumnInfo(String id, String name, int width, boolean sort) {
            this(id, name, width, sort, sort);
        }
        public VColumnInfo(String id, String name, int width, boolean ascending, boolean descending) {
            this.colId    = id;
            this.colName  = name;
            this.colWidth = width;
            this.sortAsc  = ascending;
            this.sortDesc = descending;
        }
        public VColumnInfo(String name, int width, boolean sort) {
            // No ID, so getColumnIndex cannot find this column.
            this(null, name, width, sort);
        }
        public String getColumnID() {
            return this.colId;
        }
        public String getColumnName() {
            return this.colName;
        }
        public int getColumnWidth() {
            return this.colWidth;
        }
        public boolean getColumnSort() {
            // True if either sort direction is allowed.
            return this.sortAsc || this.sortDesc;
        }
        public boolean getColumnSortAscending() {
            return this.sortAsc;
        }
        public boolean getColumnSortDescending() {
            return this.sortDesc;
        }
    }

    // ------------------------------------------------------------------------
    
    /**
    *** VColumnResizedListener
    **/
    public static interface VColumnResizedListener
    {
        /**
         * Called with the table once at mouse release after a header drag that changed at least
         * one column width; getColumnWidthProperties can then read the widths to save them.
         */
        void tableColumnsResized(VTable table);
    }

    // ------------------------------------------------------------------------

    private static final String COLUMN_WIDTH_SEPARATOR = ":";
    
}
