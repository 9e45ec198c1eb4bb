package org.valletia.opt.ui;

import javax.swing.JPopupMenu;

/**
*** Allows any component to respond to popup menu requests
**/
public interface VPopupMenuProvider 
{
    /**
    *** Returns the popup menu for this component.
    **/
    public JPopupMenu getPopupMenu();
}
