package org.valletia.opt.ui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
 * Form panel that shows one titled value editor per row and tracks whether each editor's value
 * differs from its baseline. Rows can be looked up by index or by key. The key is the row key, or
 * data.toString() when the key is null. Rows with neither key nor data cannot be found by key.
 */
public class VLabelValue
    extends VBox
{

    private static final String ROW_KEY     = "VLabelValue.row";
    private static final String PROP_KEY    = "VLabelValue.key";

    // ------------------------------------------------------------------------

    public static class VLabelValueRow {
        private String      title   = null;
        private String      desc    = null;
        private String      help    = null;
        private VBox        comp    = null;
        private JLabel      label   = null;
        private String      prop    = null;
        private Object      data    = null;
        private String      key     = null;
        private Object      value   = null;
        private boolean     changed = false;
        public VLabelValueRow(String title, VBox comp, Object data) {
            this(title, null, null, comp, data, null);
        }
        public VLabelValueRow(String title, VBox comp, Object data, String key) {
            this(title, null, null, comp, data, key);
        }
        public VLabelValueRow(String title, String desc, VBox comp, Object data) {
            this(title, desc, null, comp, data, null);
        }
        public VLabelValueRow(String title, String desc, VBox comp, Object data, String key) {
            this(title, desc, null, comp, data, key);
        }
        public VLabelValueRow(String title, String desc, String help, VBox comp, Object data) {
            this(title, desc, help, comp, data, null);
        }
        public VLabelValueRow(String title, String desc, String help, VBox comp, Object data, String key) {
            this.title   = title;
            this.desc    = desc;
            this.help    = help;
            this.comp    = comp;
            this.data    = data;
            this.key     = key;
            this.value   = null;
            this.changed = false;
            // The key is copied onto the component only here. A later setKey() changes lookups
            // done through this row but not this attribute.
            if (this.comp != null) { this.comp.setAttribute(PROP_KEY, this.key); }
        }
        public void setTitle(String title) {
            this.title = title;
            // The label is only assigned when the row is added to a VLabelValue, so this must not
            // be called before then.
            this.label.setText(title);
        }
        public String getTitle() { return this.title; }
        public String getDescription() { return this.desc; }
        public String getHelp() { return this.help; }
        public void setToolTipText(String tooltip) {
            if (this.comp  != null) { this.comp.setToolTipText(tooltip); }
            if (this.label != null) { this.label.setToolTipText(tooltip); }
        }
        public void setLabel(JLabel label) { this.label = label; }
        public JLabel getLabel() { return this.label; }
        public VBox getComponent() { return this.comp; }
        public Object getValue() {
            return (this.comp != null)? this.comp.getValue() : null;
        }
        public void setValue(Object obj) {
            if (this.comp != null) {
                this.comp.setValue(obj);
                // Replacing the value also makes it the new baseline, so values set from code are
                // never reported as user changes.
                this.clearChanged(); // assume changes are not tracked
            }
        }
        /**
         * Once set, the flag stays true until clearChanged() or setValue(), even if the user
         * restores the original value. The current value is compared with the baseline held in
         * 'value' using the baseline's equals().
         */
        public void setChanged() {
            if (!this.changed) {
                Object v = this.getValue();
                // Before the first clearChanged() or setValue(), the baseline is null, so any
                // non-null current value counts as a change.
                if (this.value == null) {
                    if (v != null) { this.changed = true; }
                } else {
                    if (v == null) {
                        this.changed = true;
                    } else
                    if (!this.value.equals(v)) {
                        this.changed = true;
                    }
                }
            }
        }
        public boolean hasChanged() {
            return this.changed;
        }
        public void clearChanged() {
            // Takes the component's current value as the baseline for later setChanged()
            // comparisons. It is null when the row has no component.
            this.value   = this.getValue();
            this.changed = false;
        }
        public Object getData() { return this.data; }
        public void setData(Object obj) { this.data = obj; }
        public String getKey() { return this.key; }
        public void setKey(String key) { this.key = key; }
        public void setReadOnly(boolean state) {
            if (this.comp != null) { this.comp.setReadOnly(state); }
        }
        public boolean isReadOnly() {
            // A row without a component counts as read-only, so the change listener would ignore
            // it.
            return (this.comp != null)? this.comp.isReadOnly() : true;
        }
        /**
         * Hides only the title label and the value component itself. Any wrapper box and
         * description label built around the component in addRow are left as they are.
         */
        public void setVisible(boolean visible) {
            JLabel  lbl = this.getLabel();
            VBox    box = this.getComponent();
            if (lbl != null) { lbl.setVisible(visible); }
            if (box != null) { box.setVisible(visible); }
        }
        public String toString() { return this.title; }
    }

    // ------------------------------------------------------------------------

    private Vector<VLabelValueRow> row                  = new Vector<VLabelValueRow>();
    /**
     * Next grid row to fill. addLabel, addSeparator and addSpacer advance it too, but only addRow
     * adds to 'row'. Indices used by getRow(int) therefore count rows only and can be smaller than
     * layout positions.
     */
    private int                    nextRow              = 0;
    private ActionListener         changeListener       = null;
    private boolean                doubleRowDisplay     = false;

    public VLabelValue(String title, String label, boolean bordered) {
        super(title, label, bordered);
        this.setInsets(0, 5, 0, 5);
        this.changeListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Object src = ae.getSource();
                if (src instanceof VBox) {
                    // The row is found through the ROW_KEY attribute that addRow stores on the
                    // component just before it attaches this listener. An event from a VBox
                    // without that attribute is only logged and is not counted as a change.
                    VLabelValueRow row = (VLabelValueRow)((VBox)src).getAttribute(ROW_KEY,null);
                    if (row == null) {
                        Print.logWarn("ROW is null: " + src);
                    } else
                    if (!row.isReadOnly()) {
                        row.setChanged();
                        // This fires on every event from an editable row, even when setChanged
                        // found the value equal to its baseline. Subclasses that need real changes
                        // only should check row.hasChanged().
                        _changed(row);
                    }
                } else {
                    Print.logError("Not a VBox! " + StringTools.className(src));
                }
            }
        };
    }

    // ------------------------------------------------------------------------

    public void setDoubleRowDisplay(boolean doubleRows) {
        this.doubleRowDisplay = doubleRows;
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Adds a row to the table
    *** @param title The label
    *** @param comp The value component
    *** @return The row
    **/
    public VLabelValueRow addRow(String title, VBox comp) {
        return this.addRow(title, null, null, comp, null, null);
    }

    /**
    *** Adds a row to the table
    *** @param title The label
    *** @param desc The field description
    *** @param comp The value component
    *** @return The row
    **/
    public VLabelValueRow addRow(String title, String desc, VBox comp) {
        return this.addRow(title, desc, null, comp, null, null);
    }

    /**
    *** Adds a row to the table
    *** @param title The label
    *** @param comp The value component
    *** @param rowData Arbitrary data object associated with this row
    *** @return The row
    **/
    public VLabelValueRow addRow(String title, VBox comp, Object rowData) {
        return this.addRow(this.createVLabelValueRow(title, null, null, comp, rowData, null));
    }

    /**
    *** Adds a row to the table
    *** @param title The label
    *** @param comp The value component
    *** @param propKey The property id for this row
    *** @return The row
    **/
    public VLabelValueRow addRow(String title, VBox comp, String propKey) {
        return this.addRow(this.createVLabelValueRow(title, null, null, comp, null, propKey));
    }

    /**
    *** Adds a row to the table
    *** @param title The label
    *** @param desc The field description
    *** @param comp The value component
    *** @param propKey The property id for this row
    *** @return The row
    **/
    public VLabelValueRow addRow(String title, String desc, VBox comp, String propKey) {
        return this.addRow(this.createVLabelValueRow(title, desc, null, comp, null, propKey));
    }

    /**
    *** Adds a row to the table
    *** @param title The label
    *** @param comp The value component
    *** @param rowData Arbitrary data object associated with this row
    *** @param propKey The property id for this row
    *** @return The row
    **/
    public VLabelValueRow addRow(String title, VBox comp, Object rowData, String propKey) {
        return this.addRow(this.createVLabelValueRow(title, null, null, comp, rowData, propKey));
    }

    /**
    *** Adds a row to the table
    *** @param title The label
    *** @param desc The field description
    *** @param comp The value component
    *** @param rowData Arbitrary data object associated with this row
    *** @param propKey The property id for this row
    *** @return The row
    **/
    public VLabelValueRow addRow(String title, String desc, VBox comp, Object rowData, String propKey) {
        return this.addRow(this.createVLabelValueRow(title, desc, null, comp, rowData, propKey));
    }

    /**
    *** Adds a row to the table
    *** @param title The label
    *** @param desc The field description
    *** @param help The help text
    *** @param comp The value component
    *** @param rowData Arbitrary data object associated with this row
    *** @param propKey The property id for this row
    *** @return The row
    **/
    public VLabelValueRow addRow(String title, String desc, String help, VBox comp, Object rowData, String propKey) {
        return this.addRow(this.createVLabelValueRow(title, desc, help, comp, rowData, propKey));
    }

    /**
    *** Adds a row to the table
    *** @param row The row to add
    *** @return The row
    **/
    public VLabelValueRow addRow(VLabelValueRow row) {

        // Double-row mode puts each row in its own panel: the title on the first line, the editor
        // on the second and the help text on a third, all indented below the title. Single-row
        // mode puts the title and the editor side by side in two columns.
        if (this.doubleRowDisplay) {

            /* title rows */
            String rowTitle = row.getTitle();
            String rowHelp  = row.getHelp();

            /* insets */
            int topMargin = StringTools.isBlank(rowTitle)? 2 : 5; // accomodate title label
            int botMargin = StringTools.isBlank(rowHelp )? 2 : 5; // accomodate help qualifier
            // Example: a row with both title and help has 5 + 5 = 10 points above it, and 9 on the
            // first row. A row with a blank title and no help has 2 + 2 = 4, and 3 on the first
            // row.
            int rowMargin = topMargin + botMargin;

            /* background panel */
            GridBagConstraints labelBoxGBC     = this.NewGBC();
            VBox               labelValueBox   = new VBox(null, null, false);
            this.SetGBCX(labelBoxGBC, 0.5, 0  , 2     , 0, 0);
            this.SetGBCY(labelBoxGBC, 0.0, this.nextRow, 1     , 0, 0);
            // The first grid row gets one point less top inset than later rows. The same rule
            // applies in single-row mode and in addLabel.
            labelBoxGBC.insets.top  = ((this.nextRow > 0)? rowMargin : rowMargin-1);
            labelBoxGBC.insets.left = 0;
            labelBoxGBC.anchor      = GridBagConstraints.NORTHWEST;
            this.add(labelValueBox, labelBoxGBC);

            /* row title */
            GridBagConstraints labelGBC = this.NewGBC();
            JLabel label = new VLabel(rowTitle);
            this.SetGBCX(labelGBC, 0.0, 0 , 1, 0, 0);
            this.SetGBCY(labelGBC, 0.0, 0 , 1, 0, 0);
            labelGBC.anchor  = GridBagConstraints.WEST;
            labelValueBox.add(label, labelGBC);
            row.setLabel(label);

            /* row filler */
            GridBagConstraints fillerGBC = this.NewGBC();
            this.SetGBCX(fillerGBC, 0.5, 1, 1);
            this.SetGBCY(fillerGBC, 0.0, 0, 1);
            labelValueBox.add(new VFiller(), fillerGBC);

            /* read-only */
            if (this.isReadOnly() && !row.isReadOnly()) {
                row.setReadOnly(true);
            }

            /* row editor */
            VBox comp = row.getComponent();
            if (comp != null) {

                /* description */
                VBox editor = null;
                String desc = row.getDescription();
                // When a description is present, the component is wrapped in a box with a
                // plain-font description to its right. The listener and ROW_KEY still go on the
                // component itself, because events come from it and not from the wrapper.
                if (!StringTools.isBlank(desc)) {
                    VBox box = new VBox(null,null,false);
                    box.setGBCX(0.0,0,1);
                    box.setGBCY(0.0,0,1);
                    box.add(comp, box.getDefaultGBC());
                    VLabel descLabel = new VLabel(desc);
                    descLabel.setPlainFont();
                    box.setGBCX(0.5,1,1,5,0);
                    box.setGBCY(0.0,0,1);
                    box.add(descLabel, box.getDefaultGBC());
                    editor = box;
                } else {
                    editor = comp;
                }

                /* add component */
                GridBagConstraints editGBC = this.NewGBC();
                this.SetGBCX(editGBC, 0.0, 0     , 3     , 20, 0);
                this.SetGBCY(editGBC, 0.0, 1 , 1     , 0, 0);
                editGBC.anchor      = GridBagConstraints.WEST;
                labelValueBox.add(editor, editGBC);

                /* add listeners */
                comp.setAttribute(ROW_KEY, row);
                comp.addActionListener(this.changeListener);
            }
    
            /* help text */
            if (!StringTools.isBlank(rowHelp)) {
                VLabel helpLabel = new VLabel(rowHelp);
                Font helpFont = helpLabel.getFont();
                // The help text is drawn two points smaller than the label font, e.g. 12 becomes
                // 10.
                helpLabel.setFont(helpFont.deriveFont(helpFont.getSize2D() - 2.0f));
                GridBagConstraints helpGBC = this.NewGBC();
                this.SetGBCX(helpGBC, 0.0, 0     , 3     , 20, 0);
                this.SetGBCY(helpGBC, 0.0, 2 , 1     , 0, 0);
                helpGBC.anchor      = GridBagConstraints.WEST;
                labelValueBox.add(helpLabel, helpGBC);
            }
    
        } else {
            
            /* insets */
            int rowMargin = 3;

            /* row label */
            GridBagConstraints labelGBC = this.NewGBC();
            String rowTitle = row.getTitle();
            JLabel label = new VLabel(rowTitle);
            this.SetGBCX(labelGBC, 0.0, 0  , 1     , 0, 0);
            this.SetGBCY(labelGBC, 0.0, this.nextRow, 1     , 0, 0);
            labelGBC.insets.top  = ((this.nextRow > 0)? rowMargin : rowMargin-1);
            labelGBC.insets.left = 0;
            // Titles are right-aligned against the editor column. Editors sit 7 points to the
            // right of the title.
            labelGBC.anchor      = GridBagConstraints.NORTHEAST;
            this.add(label, labelGBC);
            row.setLabel(label);
    
            /* read-only */
            if (this.isReadOnly() && !row.isReadOnly()) {
                row.setReadOnly(true);
            }
    
            /* row component */
            VBox comp = row.getComponent();
            if (comp != null) {
    
                /* description */
                VBox editor = null;
                String desc = row.getDescription();
                if (!StringTools.isBlank(desc)) {
                    VBox box = new VBox(null,null,false);
                    box.setGBCX(0.0,0,1);
                    box.setGBCY(0.0,0,1);
                    box.add(comp, box.getDefaultGBC());
                    VLabel descLabel = new VLabel(desc);
                    descLabel.setPlainFont();
                    box.setGBCX(0.5,1,1,5,0);
                    box.setGBCY(0.0,0,1);
                    box.add(descLabel, box.getDefaultGBC());
                    editor = box;
                } else {
                    editor = comp;
                }
    
                /* add component */
                GridBagConstraints editGBC = this.NewGBC();
                this.SetGBCX(editGBC, 0.5, 1     , 1     , 0, 0);
                this.SetGBCY(editGBC, 0.0, this.nextRow, 1     , 0, 0);
                editGBC.insets.top  = ((this.nextRow > 0)? rowMargin : rowMargin-1);
                editGBC.insets.left = 7;
                editGBC.anchor      = GridBagConstraints.WEST;
                this.add(editor, editGBC);
    
                /* add listeners */
                comp.setAttribute(ROW_KEY, row);
                comp.addActionListener(this.changeListener);
    
            }
    
        }

        /* add row */
        this.row.add(row);
        this.nextRow++;
        return row;
        
    }

    // ------------------------------------------------------------------------

    /**
    *** Adds a label to the table
    *** @param title The label
    *** @param labelText The text to add
    *** @return The "Label" component
    **/
    public VLabel addLabel(String title, String labelText) {

        /* insets */
        int rowMargin = this.doubleRowDisplay? 12 : 3;

        /* row label */
        GridBagConstraints labelGBC = this.NewGBC();
        JLabel label = new VLabel(title);
        this.SetGBCX(labelGBC, 0.0, 0  , 1     , 0, 0);
        this.SetGBCY(labelGBC, 0.0, this.nextRow, 1     , 0, 0);
        labelGBC.insets.top  = ((this.nextRow > 0)? rowMargin : rowMargin-1);
        labelGBC.insets.left = 0;
        labelGBC.anchor      = GridBagConstraints.NORTHEAST;
        this.add(label, labelGBC);

        /* row component */
        VLabel labelComp = null;
        if (labelText != null) {
            labelComp = new VLabel(labelText);
            GridBagConstraints editGBC = this.NewGBC();
            this.SetGBCX(editGBC, 0.5, 1     , 1     , 0, 0);
            this.SetGBCY(editGBC, 0.0, this.nextRow, 1     , 0, 0);
            editGBC.insets.top  = ((this.nextRow > 0)? rowMargin : rowMargin-1);
            editGBC.insets.left = 7;
            editGBC.anchor      = GridBagConstraints.WEST;
            this.add(labelComp, editGBC);
        }

        /* row counter */
        this.nextRow++;

        /* return label component */
        return labelComp;

    }

    // ------------------------------------------------------------------------

    /**
    *** Adds a separator
    *** @return The "VSeparator" component
    **/
    public VSeparator addSeparator() {
        VSeparator sep = new VSeparator();
        // Unlike addRow, this changes the panel's shared default constraints, which stay set
        // afterwards. The separator spans both columns and has no top inset on the first grid row.
        this.setGBCX(0.5, 0, 2);
        this.setGBCY(0.0, this.nextRow, 1);
        this.getDefaultGBC().insets.top  = ((this.nextRow > 0)? (this.doubleRowDisplay?10:3) : 0);
        this.getDefaultGBC().insets.left = 0;
        this.getDefaultGBC().anchor      = GridBagConstraints.CENTER;
        this.add(sep, this.getDefaultGBC());
        this.nextRow++;
        return sep;
    }

    // ------------------------------------------------------------------------

    /**
    *** Adds a spacer
    *** @return The "JPanel" component
    **/
    public JPanel addSpacer() {
        JPanel spacer = new VFiller();
        this.setGBCX(0.0, 0, 1);
        // The vertical weight lets this filler take up spare height below the rows added before
        // it.
        this.setGBCY(0.5, this.nextRow, 1);
        this.getDefaultGBC().insets.top  = 0;
        this.getDefaultGBC().insets.left = 0;
        this.getDefaultGBC().anchor      = GridBagConstraints.CENTER;
        this.add(spacer, this.getDefaultGBC());
        this.nextRow++;
        return spacer;
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Internal change-tracking underlying hook
    **/
    private void _changed(VLabelValueRow row) {
        // initiates local "changed" callback
        this.changed(row);
    }

    /**
    *** Change tracking callback hook
    **/
    protected void changed(VLabelValueRow row) {
        // may be overridden by subclasses
    }

    /**
    *** Returns true if the row has changed
    *** @param rowKey The row key
    *** @return True if the row has changed
    **/
    public boolean hasRowChanged(String rowKey) {
        // An unknown key resolves to -1, for which getRow returns null, so the result is false.
        return this.hasRowChanged(this.getRowKeyIndex(rowKey));
    }

    /**
    *** Returns true if the row has changed
    *** @param row The row index
    *** @return True if the row has changed
    **/
    public boolean hasRowChanged(int row) {
        VLabelValueRow r = this.getRow(row);
        return (r != null)? r.hasChanged() : false;
    }

    /**
    *** Returns true if anything has changed
    *** @return True if anything has changed
    **/
    public boolean hasChanged() {
        // Stops at the first changed row.
        for (int row = 0; row < this.getRowCount(); row++) {
            if (this.hasRowChanged(row)) {
                return true;
            }
        }
        return false;
    }

    /**
    *** Clears the "changed" flag for the specified row
    *** @param rowKey The row key
    **/
    public void clearRowChanged(String rowKey) {
        this.clearRowChanged(this.getRowKeyIndex(rowKey));
    }

    /**
    *** Clears the "changed" flag for the specified row
    *** @param row The row index
    **/
    public void clearRowChanged(int row) {
        VLabelValueRow r = this.getRow(row);
        if (r != null) {
            r.clearChanged();
        }
    }

    /**
    *** Clears the "changed" flag for all rows
    **/
    public void clearChanged() {
        // Takes every row's current value as its new baseline.
        for (int row = 0; row < this.getRowCount(); row++) {
            this.clearRowChanged(row);
        }
        return;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the count of rows in this table
    *** @return The row count
    **/
    public int getRowCount() {
        return (this.row != null)? this.row.size() : 0;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the specified row
    *** @param rowKey The row key
    *** @return The specified row
    **/
    public VLabelValueRow getRow(String rowKey) {
        return this.getRow(this.getRowKeyIndex(rowKey));
    }

    /**
    *** Returns the specified row
    *** @param row The row index
    *** @return The specified row
    **/
    public VLabelValueRow getRow(int row) {
        // Out-of-range indices, including the -1 returned by failed key lookups, give null rather
        // than an exception.
        return ((row >= 0) && (row < this.row.size()))? this.row.get(row) : null;
    }

    /**
    *** Returns a HashMap of the rows by row key
    *** @return A HashMap of the rows by row key
    **/
    public Map<String,VLabelValueRow> getRowMap() {
        Map<String,VLabelValueRow> map = new HashMap<String,VLabelValueRow>();
        for (Iterator i = this.row.iterator(); i.hasNext();) {
            VLabelValueRow r = (VLabelValueRow)i.next();
            String k = r.getKey();
            // Keys are resolved as in getRowKeyIndex. With duplicate keys the later row replaces
            // the earlier one in the map, while getRowKeyIndex returns the first.
            if (k == null) {
                Object d = r.getData();
                if (d == null) { continue; }
                k = d.toString();
            }
            map.put(k, r);
        }
        return map;
    }

    /**
    *** Returns a HashMap of the row key/components for all rows which have components
    *** @return A HashMap of the row key/components for all rows which have components
    **/
    public Map<String,VBox> getRowComponentMap() {
        Map<String,VBox> map = new HashMap<String,VBox>();
        for (Iterator i = this.row.iterator(); i.hasNext();) {
            VLabelValueRow r = (VLabelValueRow)i.next();
            VBox c = r.getComponent();
            // Rows without a component are left out even if they have a key.
            if (c != null) {
                String k = r.getKey();
                if (k == null) {
                    Object d = r.getData();
                    if (d == null) { continue; }
                    k = d.toString();
                }
                map.put(k, c);
            }
        }
        return map;
    }

    /**
    *** Returns a HashMap of the row key/values for all rows which have components
    *** @return A HashMap of the row key/values for all rows which have components
    **/
    public Map<String,Object> getRowValueMap() {
        Map<String,Object> map = new HashMap<String,Object>();
        for (Iterator i = this.row.iterator(); i.hasNext();) {
            VLabelValueRow r = (VLabelValueRow)i.next();
            VBox c = r.getComponent();
            if (c != null) {
                String k = r.getKey();
                if (k == null) {
                    Object d = r.getData();
                    if (d == null) { continue; }
                    k = d.toString();
                }
                // The value may be null. HashMap stores it, so containsKey is true for that key.
                map.put(k, c.getValue());
            }
        }
        return map;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets enabled/disabled state for the specified row
    *** @param rowKey The row key
    *** @param state The enable state
    **/
    public void setRowEnabled(String rowKey, boolean state) {
        this.setRowEnabled(this.getRowKeyIndex(rowKey), state);
    }

    /**
    *** Sets enabled/disabled state for the specified row
    *** @param row The row index
    *** @param state The enable state
    **/
    public void setRowEnabled(int row, boolean state) {
        // The row must exist and have a component. Otherwise getRowComponent returns null and this
        // call throws.
        VBox rowComp = this.getRowComponent(row);
        rowComp.setEnabled(state);
    }

    /**
    *** Gets enabled/disabled state for the specified row
    *** @param row The row index
    *** @return The enable state
    **/
    public boolean isRowEnabled(int row) {
        // The same precondition as setRowEnabled applies.
        VBox rowComp = this.getRowComponent(row);
        return rowComp.isEnabled();
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the read-only state for the specified row
    *** @param rowKey The row key
    *** @param state True to set field read-only
    **/
    public void setRowReadOnly(String rowKey, boolean state) {
        this.setRowReadOnly(this.getRowKeyIndex(rowKey), state);
    }

    /**
    *** Sets the read-only state for the specified row
    *** @param row The row index
    *** @param state True to set field read-only
    **/
    public void setRowReadOnly(int row, boolean state) {
        // The same precondition applies. This sets only the component and does not attach or
        // remove the change listener.
        VBox rowComp = this.getRowComponent(row);
        rowComp.setReadOnly(state);
    }

    /**
    *** Returns true if this field is read-only
    *** @param rowKey The row key
    *** @return True if this field is read-only
    **/
    public boolean isRowReadOnly(String rowKey) {
        return this.isRowReadOnly(this.getRowKeyIndex(rowKey));
    }

    /**
    *** Returns true if this field is read-only
    *** @param row The row index
    *** @return True if this field is read-only
    **/
    public boolean isRowReadOnly(int row) {
        // The same precondition applies. An unknown row key ends up here as index -1.
        VBox rowComp = this.getRowComponent(row);
        return rowComp.isReadOnly();
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the component for the specified row
    *** @param rowKey The row key
    *** @return The row component
    **/
    public VBox getRowComponent(String rowKey) {
        return this.getRowComponent(this.getRowKeyIndex(rowKey));
    }

    /**
    *** Returns the component for the specified row
    *** @param row The row index
    *** @return The row component
    **/
    public VBox getRowComponent(int row) {
        VLabelValueRow r = this.getRow(row);
        return (r != null)? r.getComponent() : null;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the result for the specified row
    *** @param rowKey The row key
    *** @return The row data
    **/
    public Object getRowData(String rowKey) {
        return this.getRowData(this.getRowKeyIndex(rowKey));
    }

    /**
    *** Returns the result for the specified row
    *** @param row The row index
    *** @return The row data
    **/
    public Object getRowData(int row) {
        VLabelValueRow r = this.getRow(row);
        return (r != null)? r.getData() : null;
    }

    /**
    *** Sets result data for the specified row
    *** @param row The row index
    *** @param obj The row data object
    **/
    public void setRowData(int row, Object obj) {
        VLabelValueRow r = this.getRow(row);
        if (r != null) { r.setData(obj); }
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Gets a value for the specified row
    *** @param rowKey The row key
    *** @return The row value
    **/
    public Object getRowValue(String rowKey) {
        return this.getRowValue(this.getRowKeyIndex(rowKey));
    }

    /**
    *** Gets a value for the specified row
    *** @param rowKey The row key
    *** @param dft The returned default if the value could not be converted to a number
    *** @return The row value
    **/
    public int getRowValue(String rowKey, int dft) {
        // The value is parsed with dft as the fallback. A missing row passes a null value to the
        // parser.
        return StringTools.parseInt(this.getRowValue(rowKey), dft);
    }

    /**
    *** Gets a value for the specified row
    *** @param rowKey The row key
    *** @param dft The returned default if the value could not be converted to a number
    *** @return The row value
    **/
    public long getRowValue(String rowKey, long dft) {
        return StringTools.parseLong(this.getRowValue(rowKey), dft);
    }

    /**
    *** Gets a value for the specified row
    *** @param rowKey The row key
    *** @param dft The returned default if the value could not be converted to a number
    *** @return The row value
    **/
    public double getRowValue(String rowKey, double dft) {
        return StringTools.parseDouble(this.getRowValue(rowKey), dft);
    }

    /**
    *** Sets a value for the specified row
    *** @param rowKey The row key
    *** @param val The value to set
    **/
    public void setRowValue(String rowKey, Object val) {
        this.setRowValue(this.getRowKeyIndex(rowKey), val);
    }

    /**
    *** Sets a value for the specified row
    *** @param rowKey The row key
    *** @param val The value to set
    **/
    public void setRowValue(String rowKey, String val) {
        // The cast selects the Object overload. Without it this method would call itself until the
        // stack overflows.
        this.setRowValue(this.getRowKeyIndex(rowKey), (Object)val);
    }

    /**
    *** Sets a value for the specified row
    *** @param rowKey The row key
    *** @param val The value to set
    **/
    public void setRowValue(String rowKey, int val) {
        this.setRowValue(this.getRowKeyIndex(rowKey), Integer.valueOf(val));
    }

    /**
    *** Sets a value for the specified row
    *** @param rowKey The row key
    *** @param val The value to set
    **/
    public void setRowValue(String rowKey, long val) {
        this.setRowValue(this.getRowKeyIndex(rowKey), Long.valueOf(val));
    }

    /**
    *** Sets a value for the specified row
    *** @param rowKey The row key
    *** @param val The value to set
    **/
    public void setRowValue(String rowKey, double val) {
        this.setRowValue(this.getRowKeyIndex(rowKey), Double.valueOf(val));
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets a value for the specified row
    *** @param row The row index
    *** @return The row value
    **/
    public Object getRowValue(int row) {
        VLabelValueRow r = this.getRow(row);
        return (r != null)? r.getValue() : null;
    }

    /**
    *** Gets a value for the specified row
    *** @param row The row index
    *** @param dft The returned default if the value could not be converted to a number
    *** @return The row value
    **/
    public int getRowValue(int row, int dft) {
        return StringTools.parseInt(this.getRowValue(row), dft);
    }

    /**
    *** Gets a value for the specified row
    *** @param row The row index
    *** @param dft The returned default if the value could not be converted to a number
    *** @return The row value
    **/
    public long getRowValue(int row, long dft) {
        return StringTools.parseLong(this.getRowValue(row), dft);
    }

    /**
    *** Gets a value for the specified row
    *** @param row The row index
    *** @param dft The returned default if the value could not be converted to a number
    *** @return The row value
    **/
    public double getRowValue(int row, double dft) {
        return StringTools.parseDouble(this.getRowValue(row), dft);
    }

    /**
    *** Sets a value for the specified row
    *** @param row The row index
    *** @param val The value to set
    **/
    public void setRowValue(int row, Object val) {
        VLabelValueRow r = this.getRow(row);
        // Goes through VLabelValueRow.setValue, so the value also becomes the row's new baseline
        // and is not reported as changed.
        if (r != null) { r.setValue(val); }
    }

    /**
    *** Sets a value for the specified row
    *** @param row The row index
    *** @param val The value to set
    **/
    public void setRowValue(int row, String val) {
        // The cast selects setRowValue(int,Object). Without it this method would call itself.
        this.setRowValue(row, (Object)val);
    }

    /**
    *** Sets a value for the specified row
    *** @param row The row index
    *** @param val The value to set
    **/
    public void setRowValue(int row, int val) {
        this.setRowValue(row, new Integer(val));
    }

    /**
    *** Sets a value for the specified row
    *** @param row The row index
    *** @param val The value to set
    **/
    public void setRowValue(int row, long val) {
        this.setRowValue(row, new Long(val));
    }

    /**
    *** Sets a value for the specified row
    *** @param row The row index
    *** @param val The value to set
    **/
    public void setRowValue(int row, double val) {
        this.setRowValue(row, new Double(val));
    }

    // ------------------------------------------------------------------------

    /**
    *** Clears the value for the specified row
    *** @param rowKey The row key
    **/
    public void clearRowValue(String rowKey) {
        this.clearRowValue(this.getRowKeyIndex(rowKey));
    }

    /**
    *** Clears the value for the specified row
    *** @param row The row index
    **/
    public void clearRowValue(int row) {
        VLabelValueRow r = this.getRow(row);
        if (r != null) {
            // An empty string is set rather than null. Because of setValue, the row's changed flag
            // is also cleared.
            r.setValue("");
        }
    }

    /**
    *** Clears all of the values for all of the current rows
    **/
    public void clearAllValues() {
        for (int row = 0; row < this.getRowCount(); row++) {
            this.clearRowValue(row);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the row index for the specified row data object
    *** @param rowData The row data object
    *** @return The row index
    **/
    public int getRowDataIndex(Object rowData) {
        for (int i = 0; i < this.getRowCount(); i++) {
            VLabelValueRow row = this.getRow(i);
            Object data = row.getData();
            // Identity is checked first, so a null rowData matches the first row whose data is
            // null. Otherwise equals() decides. Returns -1 when nothing matches.
            if (data == rowData) {
                return i;
            } else
            if ((data != null) && data.equals(rowData)) {
                return i;
            } else {
                // try next row.
            }
        }
        return -1;
    }

    /**
    *** Returns the row index for the specified row key
    *** @param rowKey The row key
    *** @return The row index, or -1 if not found
    **/
    public int getRowKeyIndex(String rowKey) {
        for (int i = 0; i < this.getRowCount(); i++) {
            VLabelValueRow row = this.getRow(i);
            String key = row.getKey();
            if (key == null) {
                Object d = row.getData();
                // Rows with neither key nor data are skipped. A null rowKey never matches, because
                // equals(null) is false.
                if (d == null) { continue; }
                key = d.toString();
            }
            if (key.equals(rowKey)) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------------

    /* creates a new VLabelValueRow */
    protected VLabelValueRow createVLabelValueRow(String title, String desc, String help, VBox comp, Object data, String key) {
        return new VLabelValueRow(title, desc, help, comp, data, key);
    }

}
