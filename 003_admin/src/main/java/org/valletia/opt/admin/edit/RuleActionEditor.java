/*
 * Edits a rule's action bit mask with six check boxes: three notify boxes (Account, Device, Rule)
 * on the first row and three "via" boxes (EMail, Queue, Listener) on the second. setValue spreads
 * an integer mask over the boxes, getValue rebuilds the integer from them, and any box click is
 * forwarded as this box's own action event.
 */
package org.valletia.opt.admin.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VCheckBox;
import org.valletia.opt.ui.VFiller;
import org.valletia.util.StringTools;

public class RuleActionEditor
    extends VBox
    implements ActionListener
{

    // ------------------------------------------------------------------------

    private VCheckBox  notifyAccount = null;
    private VCheckBox  notifyDevice  = null;
    private VCheckBox  notifyRule    = null;

    private VCheckBox  viaEMail      = null;
    private VCheckBox  viaQueue      = null;
    private VCheckBox  viaListener   = null;

    /**
    *** Constructor
    **/
    public RuleActionEditor()
    {
        super(null,null,false);

        /* Account */
        this.notifyAccount = new VCheckBox("Account", false);
        this.notifyAccount.addActionListener(this);
        this.setGBCX(0.0, 0, 1, 0, 15);
        this.setGBCY(0.0, 0, 1);
        this.add(this.notifyAccount, this.getDefaultGBC());

        /* Device */
        this.notifyDevice = new VCheckBox("Device", false);
        this.notifyDevice.addActionListener(this);
        this.setGBCX(0.0, 1, 1, 0, 15);
        this.setGBCY(0.0, 0, 1);
        this.add(this.notifyDevice, this.getDefaultGBC());

        /* Rule */
        this.notifyRule = new VCheckBox("Rule", false);
        this.notifyRule.addActionListener(this);
        this.setGBCX(0.0, 2, 1, 0, 15);
        this.setGBCY(0.0, 0, 1);
        this.add(this.notifyRule, this.getDefaultGBC());

        /* filler */
        this.setGBCX(0.5, 3, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(new VFiller(), this.getDefaultGBC());

        /* E-Mail */
        this.viaEMail = new VCheckBox("EMail", false);
        this.viaEMail.addActionListener(this);
        this.setGBCX(0.0, 0, 1, 0, 15);
        this.setGBCY(0.0, 1, 1);
        this.add(this.viaEMail, this.getDefaultGBC());

        /* Queue */
        this.viaQueue = new VCheckBox("Queue", false);
        this.viaQueue.addActionListener(this);
        this.setGBCX(0.0, 1, 1, 0, 15);
        this.setGBCY(0.0, 1, 1);
        this.add(this.viaQueue, this.getDefaultGBC());

        /* Listener */
        this.viaListener = new VCheckBox("Listener", false);
        this.viaListener.addActionListener(this);
        this.setGBCX(0.0, 2, 1, 0, 15);
        this.setGBCY(0.0, 1, 1);
        this.add(this.viaListener, this.getDefaultGBC());

    }
    
    // ------------------------------------------------------------------------

    public void actionPerformed(ActionEvent ae)
    {
        super.fireActionEvent(null);
    }

    // ------------------------------------------------------------------------

    // mask bits: 0x001 account, 0x002 device, 0x004 rule, 0x100 email, 0x200 queue, 0x400 listener
    public void setValue(Object value)
    {
        // The value is parsed as an int with 0 as the default, so null or non-numeric input clears
        // every box; e.g. 259 (0x103) checks Account, Device and EMail.
        int mask = StringTools.parseInt(value, 0);

        this.notifyAccount.setSelected((mask & 0x001) != 0);
        this.notifyDevice.setSelected( (mask & 0x002) != 0);
        this.notifyRule.setSelected(   (mask & 0x004) != 0);

        this.viaEMail.setSelected(     (mask & 0x100) != 0);
        this.viaQueue.setSelected(     (mask & 0x200) != 0);
        this.viaListener.setSelected(  (mask & 0x400) != 0);

    }

    // ------------------------------------------------------------------------

    public Object getValue()
    {
        // Only the six known bits are rebuilt, so other bits given to setValue are lost:
        // setValue(0x108) then getValue gives 0x100. Account plus Queue gives 0x201, that is 513.
        int accum = 0;
        if (this.notifyAccount.isSelected()) { accum |= 0x001; }
        if (this.notifyDevice.isSelected() ) { accum |= 0x002; }
        if (this.notifyRule.isSelected()   ) { accum |= 0x004; }
        if (this.viaEMail.isSelected()     ) { accum |= 0x100; }
        if (this.viaQueue.isSelected()     ) { accum |= 0x200; }
        if (this.viaListener.isSelected()  ) { accum |= 0x400; }
        return new Integer(accum);
    }

    // ------------------------------------------------------------------------

}
