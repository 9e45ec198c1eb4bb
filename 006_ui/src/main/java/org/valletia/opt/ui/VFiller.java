package org.valletia.opt.ui;

import javax.swing.JPanel;

/**
*** An empty, transparent spacer that takes the spare space its GridBag weights give it.
**/

public class VFiller
    extends JPanel
{

    // ------------------------------------------------------------------------

    public VFiller()
    {
        super();
        this.setOpaque(false);
    }

}
