/*
 * Lets the user pick a status code by its description from a combo box, takes and returns the code
 * as an Integer, and forwards selection changes as this box's own action event.
 */
package org.valletia.opt.admin.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import org.valletia.db.StatusCodes;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VComboBox;
import org.valletia.opt.ui.VFiller;
import org.valletia.util.OrderedMap;
import org.valletia.util.StringTools;

public class StatusCodeEditor
    extends VBox
    implements ActionListener
{

    // ------------------------------------------------------------------------

    private VComboBox statusCodes  = null;

    /**
    *** Constructor
    **/
    public StatusCodeEditor()
    {
        super(null,null,false);

        /* combo box */
        Map<Integer,String> _scDescMap         = StatusCodes.GetDescriptionMap(null);
        // The code-to-description map is inverted so each description is a combo label and its
        // code the selected property; if two codes share a description, Map.put keeps only the
        // later code.
        Map<String,Integer> scList             = new OrderedMap<String,Integer>();
        for (Integer sc : _scDescMap.keySet()) {
            scList.put(_scDescMap.get(sc), sc);
        }
        this.statusCodes = new VComboBox(scList);
        this.statusCodes.addActionListener(this);
        this.setGBCX(0.0, 0, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(this.statusCodes, this.getDefaultGBC());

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

    public void setValue(Object value)
    {
        // The value is parsed as an int with 0 as the default, so null or non-numeric input tries
        // to select code 0.
        Integer code = new Integer(StringTools.parseInt(value,0));
        this.statusCodes.setSelectedProperty(code);
    }

    // ------------------------------------------------------------------------

    public Object getValue()
    {
        // The selected property is parsed back to an int, with 0 when it does not parse.
        int code = StringTools.parseInt(this.statusCodes.getSelectedProperty(), 0);
        return new Integer(code);
    }

    // ------------------------------------------------------------------------

}
