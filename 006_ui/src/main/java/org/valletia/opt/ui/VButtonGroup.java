/*
 * Extends ButtonGroup with an ordered map from each member's ButtonModel to whatever was added,
 * which is either the button itself or the ToggleButtonProvider that supplied it. ButtonGroup
 * reports the selection only as a ButtonModel, so the map turns it back into the added object or
 * its position in the map, and positions can also be used to select. add and remove update the
 * group and the map together, and null buttons or providers are ignored.
 */
package org.valletia.opt.ui;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

import org.valletia.util.OrderedMap;

/**
**  A 'ButtonGroup' wrapper which includes an 'OrderedMap'
**  mapping from the 'ButtonModel' to the associated 'AbstractButton'.
**/

public class VButtonGroup
    extends ButtonGroup
{

    // ----------------------------------------------------------------------------
    // Implement so the ToggleButton associated with the ButtonGroup may be
    // obtained.

    public interface ToggleButtonProvider {
        /**
         * A provider that returns null here is ignored by both add and remove.
         */
        public JToggleButton getToggleButton();
    }

    // ----------------------------------------------------------------------------

    private OrderedMap<ButtonModel,Object> modelMap = new OrderedMap<ButtonModel,Object>();

    public VButtonGroup()
    {
    }

    // ----------------------------------------------------------------------------

    public void add(AbstractButton ab)
    {
        if (ab != null) {
            super.add(ab);
            // Keyed by the model, because getSelection reports the selection as a model.
            this.modelMap.put(ab.getModel(), ab);
        }
    }

    // ----------------------------------------------------------------------------

    public void add(ToggleButtonProvider rbp)
    {
        if (rbp != null) {
            JToggleButton rb = rbp.getToggleButton();
            if (rb != null) {
                super.add(rb);
                // The provider is stored rather than the button, so getSelectedObject returns the
                // provider.
                this.modelMap.put(rb.getModel(), rbp);
            }
        }
    }

    // ----------------------------------------------------------------------------

    public void remove(AbstractButton ab)
    {
        if (ab != null) {
            super.remove(ab);
            this.modelMap.remove(ab.getModel());
        }
    }

    // ----------------------------------------------------------------------------

    public void remove(ToggleButtonProvider rbp)
    {
        if (rbp != null) {
            JToggleButton rb = rbp.getToggleButton();
            if (rb != null) {
                super.remove(rb);
                this.modelMap.remove(rb.getModel());
            }
        }
    }

    // ----------------------------------------------------------------------------

    public Enumeration<AbstractButton> getElements()
    {
        return super.getElements();
    }

    // ----------------------------------------------------------------------------

    public Object getSelectedObject()
    {
        ButtonModel bm = this.getSelection();
        // Returns null when nothing is selected.
        return (bm != null)? this.modelMap.get(bm) : null;
    }

    // ----------------------------------------------------------------------------

    public Object getObject(int ndx)
    {
        // Looks up the stored object by its position in modelMap.
        return this.modelMap.getValue(ndx);
    }

    // ----------------------------------------------------------------------------

    public void setSelectedIndex(int index)
    {
        // Nothing happens when no model is found for the index.
        ButtonModel bm = this.modelMap.getKey(index);
        if (bm != null) {
            this.setSelected(bm, true);
        }
    }

    public int getSelectedIndex()
    {
        ButtonModel bm = this.getSelection();
        // Returns -1 when nothing is selected.
        return (bm != null)? this.modelMap.indexOfKey(bm) : -1;
    }

}
