/*
 * Edits a password as visible text with a "Blank?" check box that swaps the text for the marker
 * "*blank*" and locks the field. Changes in either control are passed on by firing this box's own
 * action event, and setValue and getValue both deal in the marker, so a checked box reads back as
 * the literal "*blank*".
 */
package org.valletia.opt.admin.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VCheckBox;
import org.valletia.opt.ui.VFiller;
import org.valletia.opt.ui.VTextField;

public class PasswordEditor
    extends VBox
    implements ActionListener
{

    // ------------------------------------------------------------------------

    private static final boolean OBSCURE_PASSWORD = false;

    // ------------------------------------------------------------------------

    private VTextField password  = null;
    /**
     * When checked, the text field holds "*blank*" and is read-only; unchecking empties it and
     * unlocks it.
     */
    private VCheckBox  blankPass = null;

    /**
    *** Constructor
    **/
    public PasswordEditor()
    {
        super(null,null,false);

        /* password */
        this.password = new VTextField(PasswordEditor.OBSCURE_PASSWORD);
        this.password.setColumns(32,false);
        this.password.addActionListener(this);
        this.setGBCX(0.0, 0, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(this.password, this.getDefaultGBC());

        /* blank check-box */
        this.blankPass = new VCheckBox("Blank?", false);
        // The check box has two listeners: this one swaps the text and lock state, and the editor
        // itself, added below, forwards the click as an action event.
        this.blankPass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (PasswordEditor.this.blankPass.isSelected()) {
                    PasswordEditor.this.password.setText("*blank*");
                    PasswordEditor.this.password.setReadOnly(true);
                } else {
                    PasswordEditor.this.password.setText("");
                    PasswordEditor.this.password.setReadOnly(false);
                }
            }
        });
        this.blankPass.addActionListener(this);
        this.setGBCX(0.0, 1, 1, 10, 0);
        this.setGBCY(0.0, 0, 1);
        this.add(this.blankPass, this.getDefaultGBC());

        /* filler */
        this.setGBCX(0.5, 2, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(new VFiller(), this.getDefaultGBC());

    }
    
    // ------------------------------------------------------------------------

    public void actionPerformed(ActionEvent ae)
    {
        super.fireActionEvent(null);
    }

    // ------------------------------------------------------------------------

    public void setValue(Object value)
    {
        String v = (value != null)? value.toString() : "";
        this.password.setText(v);
        // The marker is matched ignoring case, so "*BLANK*" also checks the box; any other value,
        // including null shown as empty text, leaves the field editable.
        if (v.equalsIgnoreCase("*blank*")) {
            this.password.setReadOnly(true);
            this.blankPass.setSelected(true);
        } else {
            this.password.setReadOnly(false);
            this.blankPass.setSelected(false);
        }
    }

    // ------------------------------------------------------------------------

    public Object getValue()
    {
        // Returns the raw text, so the blank state comes back as "*blank*" itself, not as an empty
        // string.
        return this.password.getText();
    }

    // ------------------------------------------------------------------------

}
