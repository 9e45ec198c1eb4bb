package org.valletia.opt.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

/**
*** Component managing a group of 'VRadioButton's, each optionally followed by
*** an associated component which is enabled only while its radio button is selected.
**/

public class VRadioButtonBox
    extends VBox
{

    // ------------------------------------------------------------------------

    private int           row     = 0;
    /**
     * One listener instance is shared by every button in the group.
     */
    private VButtonGroup  group   = null;
    private ActionListener action = null;

    public VRadioButtonBox(String title, String label, boolean bordered)
    {
        super(title, label, bordered);
        this.group  = new VButtonGroup();
        this.action = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Components are enabled before listeners are told, so listeners already see the
                // new state.
                VRadioButtonBox.this.enableSelected();
                VRadioButtonBox.this.fireAction();
            }
        };
    }

    /**
    *** Adds a row containing a radio button with the specified title, followed by row 
    *** containing the specified component.
    *** @param title     The title of the radio button
    *** @param vb        The element to add to the next row
    *** @return The VRadioButton associated with the specified title
    **/
    public VRadioButton addRow(String title, VBox vb)
    {
        VRadioButton rb = new VRadioButton(title);
        rb.setPreferredHeight(18);
        this.setGBCX(0.5,0,1,0,0);
        // row counts grid rows, not buttons: each call uses one row, or two when vb is given. E.g.
        // rows added with, without and with a component occupy grid rows 0-1, 2 and 3-4, while
        // their button indexes are 0, 1 and 2.
        this.setGBCY(0.0,(this.row++),1,0,0);
        this.add(rb, this.getDefaultGBC());
        this.group.add(rb);
        rb.addActionListener(this.action);
        if (vb != null) {
            this.setGBCX(0.5,0,1,23,0);
            this.setGBCY(0.0,(this.row++),1,0,4);
            this.add(vb, this.getDefaultGBC());
            // The component starts disabled; enableSelected turns it on only while its button is
            // selected.
            vb.setEnabled(false);
            rb.setComponent(vb);
        }
        // Only the first button added is selected automatically, and its component is enabled with
        // it.
        if (this.group.getButtonCount() == 1) {
            this.setSelectedRow(0);
            this.enableSelected();
        }
        return rb;
    }

    /**
    *** Sets the selected row/radio button
    *** @param index  The row index 
    **/
    public void setSelectedRow(int index)
    {
        // index is the button's position in the group, not a grid row.
        this.group.setSelectedIndex(index);
    }
    
    /**
    *** Returns the currently selected row index
    *** @return The currently selected row index
    **/
    public int getSelectedRow()
    {
        return this.group.getSelectedIndex();
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the enabled state of the component associated with the "selected" radio button.
    **/
    protected void enableSelected()
    {
        for (Enumeration e = this.group.getElements(); e.hasMoreElements();) {
            Object rbObj = e.nextElement();
            if (rbObj instanceof VRadioButton) {
                VRadioButton rb = (VRadioButton)rbObj;
                VBox vb = rb.getComponent();
                if (vb != null) {
                    // The components of all other rows are disabled, so only the selected row's
                    // component is usable.
                    vb.setEnabled(rb.isSelected());
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the object value of the component associated with the specified row/radio button
    *** @param ndx  The row index 
    *** @param val  The value to be set
    **/
    public void setRowValue(int ndx, Object val)
    {
        Object rbObj = this.group.getObject(ndx);
        // If the row is not a VRadioButton, or has no component, the value is ignored.
        if (rbObj instanceof VRadioButton) {
            VBox box = ((VRadioButton)rbObj).getComponent();
            if (box != null) {
                box.setValue(val);
            }
        }
    }

    /**
    *** Returns the object value of the component associated with the specified row/radio button
    *** @param ndx  The row index 
    *** @return The object value of the component associated with the specified row/radio button
    **/
    public Object getRowValue(int ndx)
    {
        Object rbObj = this.group.getObject(ndx);
        if (rbObj instanceof VRadioButton) {
            VBox box = ((VRadioButton)rbObj).getComponent();
            // Null when the row has no component.
            return (box != null)? box.getValue() : null; 
        }
        return null;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the object value of the component associated with the currently "selected" radio button 
    *** @param val  The value to be set
    **/
    public void setValue(Object val)
    {
        this.setRowValue(this.getSelectedRow(), val);
    }
    
    /**
    *** Returns the object value of the component associated with the currently "selected" radio button.
    *** @return The object value of the component associated with the currently "selected" radio button
    **/
    public Object getValue()
    {
        return this.getRowValue(this.getSelectedRow());
    }

    // ------------------------------------------------------------------------
    
}
