/*
 * Wraps one text field for a rule selector string, showing null as empty text, returning the text
 * as entered, and forwarding the field's action events as this box's own.
 */
package org.valletia.opt.admin.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VTextField;

public class RuleSelectorEditor
    extends VBox
    implements ActionListener
{

    // ------------------------------------------------------------------------

    private VTextField ruleSelector = null;

    /**
    *** Constructor
    **/
    public RuleSelectorEditor()
    {
        super(null,null,false);

        /* text field */
        this.ruleSelector = new VTextField();
        this.ruleSelector.addActionListener(this);
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(this.ruleSelector, this.getDefaultGBC());

    }
    
    // ------------------------------------------------------------------------

    public void actionPerformed(ActionEvent ae)
    {
        super.fireActionEvent(null);
    }

    // ------------------------------------------------------------------------

    public void setValue(Object value)
    {
        // Any object is shown through toString, so getValue returns a String even when an Integer
        // or other type was set.
        String v = (value != null)? value.toString() : "";
        this.ruleSelector.setText(v);
    }

    // ------------------------------------------------------------------------

    public Object getValue()
    {
        return this.ruleSelector.getText();
    }

    // ------------------------------------------------------------------------

}
