/*
 * A JToolBar that can't be dragged out of its container; it is horizontal unless an orientation is
 * given.
 */
package org.valletia.opt.ui;

import javax.swing.JToolBar;

public class VToolBar
    extends JToolBar
{

    // ------------------------------------------------------------------------

    public VToolBar() {
        this(JToolBar.HORIZONTAL);
    }

    public VToolBar(int orientation) {
        super(orientation);
        this.setFloatable(false);
    }

    // ------------------------------------------------------------------------

}
