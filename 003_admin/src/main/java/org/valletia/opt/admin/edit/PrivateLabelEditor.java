/*
 * Offers a combo box of private label names headed by "*", and forwards each selection change as
 * this box's own action event. setValue maps a null or empty value to "*", so getValue returns "*"
 * in that case, never an empty string.
 */
package org.valletia.opt.admin.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.valletia.db.BasicPrivateLabelLoader;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VComboBox;
import org.valletia.opt.ui.VFiller;

public class PrivateLabelEditor
    extends VBox
    implements ActionListener
{

    // ------------------------------------------------------------------------

    private VComboBox privateLabels = null;

    /**
    *** Constructor
    **/
    public PrivateLabelEditor()
    {
        super(null,null,false);

        /* combo box */
        this.privateLabels = new VComboBox(this.getPrivateLabelNames());
        this.privateLabels.addActionListener(this);
        this.setGBCX(0.0, 0, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(this.privateLabels, this.getDefaultGBC());

        /* filler */
        this.setGBCX(0.5, 1, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(new VFiller(), this.getDefaultGBC());

    }
    
    // ------------------------------------------------------------------------

    public void actionPerformed(ActionEvent ae)
    {
        super.fireActionEvent(null);
    }

    // ------------------------------------------------------------------------

    // names without a '.' are listed first, after the "*" entry
    private String[] getPrivateLabelNames()
    {
        Collection<String> list = BasicPrivateLabelLoader.getPrivateLabelNames();
        Collection<String> newList = new Vector<String>();
        newList.add("*");
        for (Iterator<String> i = list.iterator(); i.hasNext();) {
            String item = i.next();
            // Names without a dot are removed from the loader's collection as they are copied, so
            // the second loop sees only dotted names; e.g. [a.b, c, d.e, f] gives [*, c, f, a.b,
            // d.e].
            if (item.indexOf('.') < 0) {
                newList.add(item);
                i.remove();
            }
        }
        for (Iterator<String> i = list.iterator(); i.hasNext();) {
            newList.add(i.next());
        }
        return newList.toArray(new String[newList.size()]);
    }

    // ------------------------------------------------------------------------

    public void setValue(Object value)
    {
        // Null or empty values select the "*" entry, so a blank label reads back from getValue as
        // "*".
        if ((value == null) || value.equals("")) {
            value = "*";
        }
        this.privateLabels.setSelectedItem(value);
    }

    // ------------------------------------------------------------------------

    public Object getValue()
    {
        return this.privateLabels.getSelectedItem();
    }

    // ------------------------------------------------------------------------

}
