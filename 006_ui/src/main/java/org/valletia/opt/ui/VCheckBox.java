/*
 * Wraps a JCheckBox inside a VBox so it takes part in the box's title, label, dirty tracking and
 * enabled and read-only handling. The constructor builds the check box through createCheckBox,
 * marks the box dirty on every action the check box fires, and adds it to the layout. getValue and
 * setValue convert between the selection and Boolean, number or string values.
 */
package org.valletia.opt.ui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import org.valletia.util.StringTools;

/**
**  Swing 'JCheckBox' wrapper class
**/

public class VCheckBox
    extends VBox
{

    // ----------------------------------------------------------------------------

    private JCheckBox       checkBox        = null;

    // ----------------------------------------------------------------------------

    public VCheckBox()
    {
        this(null, null, false);
    }

    // ----------------------------------------------------------------------------

    public VCheckBox(String label)
    {
        this(null, null, false);
        // The one-argument form passes true as the onLeft flag.
        this.setLabel(label,true);
    }

    // ----------------------------------------------------------------------------

    public VCheckBox(String label, boolean onLeft)
    {
        this(null, null, false);
        this.setLabel(label,onLeft);
    }

    // ----------------------------------------------------------------------------

    public VCheckBox(String title, String label, boolean bordered)
    {
        super(title, label, bordered);

        /* checkBox */
        this.checkBox = this.createCheckBox();
        // Only actions such as user clicks reach this listener; setSelected and setValue don't
        // fire ActionEvents, so they don't mark the box dirty.
        this.checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                VCheckBox.this.setDirty();
            }
        });
        super.setComponentListeners(this.checkBox);

        /* add checkBox */
        this.setGBCX(0.5, 0, 1, 0, 0);
        this.setGBCY(0.0, 0, 1, 0, 0);
        this.add(this.checkBox, this.getDefaultGBC());

    }

    // ----------------------------------------------------------------------------

    protected JCheckBox createCheckBox()
    {
        // Called from the constructor, so an override in a subclass runs before that subclass's
        // own fields are initialized.
        return new VPrivateCheckBox();
    }

    // ----------------------------------------------------------------------------

    protected class VPrivateCheckBox
        extends JCheckBox
    {
        public VPrivateCheckBox() {
            // no margin around the check box
            this.setMargin(new Insets(0, 0, 0, 0));
        }
    }

    // ----------------------------------------------------------------------------

    protected int getLabelAnchor()
    {
        return GridBagConstraints.WEST;
    }

    // ----------------------------------------------------------------------------

    public boolean isSelected()
    {
        return this.checkBox.isSelected();
    }

    // ----------------------------------------------------------------------------

    public void setSelected(boolean sel)
    {
        this.checkBox.setSelected(sel);
    }

    // ----------------------------------------------------------------------------

    public Object getValue()
    {
        return new Boolean(this.isSelected());
    }

    // ----------------------------------------------------------------------------

    public void setValue(Object val)
    {
        // Null clears the selection.
        if (val == null) {
            this.setSelected(false);
        } else
        if (val instanceof Boolean) {
            this.setSelected(((Boolean)val).booleanValue());
        } else
        if (val instanceof Number) {
            // Only the int part is tested: 0.5 truncates to 0 and leaves the box unselected.
            this.setSelected(((Number)val).intValue() != 0);
        } else {
            // Any other type is converted through toString, and false is passed as the parser's
            // default.
            this.setSelected(StringTools.parseBoolean(val.toString(),false));
        }
    }

    // ----------------------------------------------------------------------------

    protected void readOnlyStateChanged(boolean readOnly)
    {
        // Read-only always disables the box; leaving read-only restores the enabled state.
        boolean readOnlyFlag = readOnly || this._isReadOnly();
        this.checkBox.setEnabled(!readOnlyFlag && this.isEnabled());
    }

    // ----------------------------------------------------------------------------

    protected void enabledStateChanged(boolean enabled)
    {
        // Guards calls made before the constructor has created the check box.
        if (this.checkBox != null) {
            boolean readOnlyFlag = this._isReadOnly();
            // While the box is read-only, enable changes are ignored and the check box stays as
            // readOnlyStateChanged left it.
            if (!readOnlyFlag) {
                boolean enabledFlag = enabled && this._isEnabled();
                this.checkBox.setEnabled(enabledFlag);
            }
        }
    }

    // ----------------------------------------------------------------------------

}
