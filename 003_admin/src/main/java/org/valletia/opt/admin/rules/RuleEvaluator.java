/*
 * Shows an information dialog, owned by the admin window, with the name and version of the rule
 * factory that Device reports, or a fixed message when none is installed.
 */
package org.valletia.opt.admin.rules;

import org.valletia.db.RuleFactory;
import org.valletia.db.tables.Device;
import org.valletia.opt.admin.GTSAdmin;
import org.valletia.opt.ui.VOptionPane;

/**
*** Rule evaluator: names the installed rule factory (offered only when there is one)
**/

public class RuleEvaluator
{

    // ------------------------------------------------------------------------

    public static void showDialog()
    {
        RuleFactory ruleFact = Device.getRuleFactory();
        // A null factory selects the fixed message; otherwise name and version go on two lines
        // split by a newline.
        String msg = (ruleFact != null)?
            ("Rule Factory: " + ruleFact.getName() + "\nVersion: " + ruleFact.getVersion()) :
            "No rule factory is installed";
        VOptionPane.showInfoDialog(GTSAdmin.getInstance(), msg, "Rule Evaluator");
    }

    // ------------------------------------------------------------------------

}
