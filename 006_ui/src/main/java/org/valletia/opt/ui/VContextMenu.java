package org.valletia.opt.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
*** Popup-Menu support for other components (VTree, JTree, JList, JTabbedPane, etc).
**/

public class VContextMenu
    extends MouseAdapter
{
    
    // ----------------------------------------------------------------------------
    
    /* client property key under which the VContextMenu is registered on its component */
    public static final String POPUP_LISTENER = "VContextMenu.PopupListener";
    
    // ----------------------------------------------------------------------------

    /**
    *** Sets a JPopupMenu instance to the specified JComponent.
    *** <pre>
    *** 1) An 'VContextMenu' instance will automatically be created.<br>
    *** 2) The JPopupMenu instance can be retrieved using the static
    ***    'VContextMenu.getPopupMenu(JComponent)' method.<br>
    *** 3) The VContextMenu instance can be retrieved using the static
    ***    'VContextMenu.getContextMenu(JComponent)' method.<br>
    *** </pre>
    *** @param comp       The JComponent to which the JPopupMenu should be associated (registered)
    *** @param popup      The JPopupMenu
    *** @return The resulting VContextMenu instance
    **/
    public static VContextMenu setContextMenu(JComponent comp, JPopupMenu popup)
    { 
        // The constructor already adds the mouse listener. Calling this twice on one component
        // leaves both instances listening, and only the newer one can be retrieved.
        VContextMenu cm = new VContextMenu(comp, popup);
        comp.putClientProperty(VContextMenu.POPUP_LISTENER, cm); // ClientProperty
        return cm;
    }

    // ----------------------------------------------------------------------------

    /**
    *** Sets a JPopupMenu instance to the specified JComponent.
    *** <pre>
    *** 1) An 'VContextMenu' instance will automatically be created.<br>
    *** 2) The JPopupMenu instance can be retrieved using the static
    ***    'VContextMenu.getPopupMenu(JComponent)' method.<br>
    *** 3) The VContextMenu instance can be retrieved using the static
    ***    'VContextMenu.getContextMenu(JComponent)' method.<br>
    *** </pre>
    *** @param comp        The JComponent to which the JPopupMenu should be associated (registered)
    *** @param popupProv   The JPopupMenu provider
    *** @return The resulting VContextMenu instance
    **/
    public static VContextMenu setContextMenu(JComponent comp, VPopupMenuProvider popupProv)
    { 
        VContextMenu cm = new VContextMenu(comp, popupProv);
        comp.putClientProperty(VContextMenu.POPUP_LISTENER, cm); // ClientProperty
        return cm;
    }

    // ----------------------------------------------------------------------------

    /**
    *** Gets the VContextMenu instance associated with the specified JComponent, or 
    *** return null if no VContextMenu is associated with this JComponent.
    *** @param comp JComponent to retrieve the VContextMenu instance from
    *** @return The associated VContextMenu, or null if no VContextMenu is associated with the specified JComponent.
    **/
    public static VContextMenu getContextMenu(JComponent comp)
    { 
        Object obj = comp.getClientProperty(VContextMenu.POPUP_LISTENER);
        // Any other object stored under this key gives null.
        return (obj instanceof VContextMenu)? (VContextMenu)obj : null;
    }

    // ----------------------------------------------------------------------------

    /**
    *** Returns the JPopupMenu instance associated with the specified JComponent, or 
    *** return null if no JPopupMenu is associated with this JComponent.
    *** @param comp JComponent to retrieve the JPopupMenu instance from
    *** @return The associated JPopupMenu, or null if no JPopupMenu is associated with the specified JComponent.
    **/
    public static JPopupMenu getPopupMenu(JComponent comp)
    {
        VContextMenu cm = VContextMenu.getContextMenu(comp);
        return (cm != null)? cm.getPopupMenu() : null; 
    }
    
    // ----------------------------------------------------------------------------
    
    /**
    *** Popup Validator
    **/
    public interface PopupValidator {
        /**
         * Return false to suppress the popup. This is called before the selection under the
         * pointer is changed.
         */
        public boolean validatePopupMenu(VContextMenu vcm, MouseEvent me);
    }

    // ----------------------------------------------------------------------------

    /* members */
    private JComponent      component       = null;
    private JPopupMenu      popupMenu       = null;
    private VPopupMenuProvider popupProvider= null;
    private PopupValidator  validator       = null;

    /* constructor */
    public VContextMenu(JComponent comp, JPopupMenu popup)
    {
        super();
        this.component = comp;
        this.popupMenu = popup;
        this.component.addMouseListener(this);
    }

    /* constructor */
    public VContextMenu(JComponent comp, VPopupMenuProvider popupProv)
    {
        super();
        this.component = comp;
        this.popupProvider = popupProv;
        this.component.addMouseListener(this);
    }

    // ----------------------------------------------------------------------------

    public void setPopupValidator(PopupValidator validator)
    {
        this.validator = validator;
    }

    public PopupValidator getPopupValidator()
    {
        return this.validator;
    }
    
    // ----------------------------------------------------------------------------
    
    /**
    *** Gets the registered JComponent
    **/
    public JComponent getComponent()
    {
        return this.component;
    }
    
    /**
    *** Gets the registered JPopupMenu
    **/
    public JPopupMenu getPopupMenu()
    {
        // A fixed menu takes precedence over the provider. The provider is asked again on every
        // call, so it may return a different menu each time.
        if (this.popupMenu != null) {
            return this.popupMenu;
        } else
        if (this.popupProvider != null) {
            return this.popupProvider.getPopupMenu();
        } else {
            return null;
        }
    }
    
    // ----------------------------------------------------------------------------

    private void showPopup(MouseEvent me)
    {
        // "me.isPopupTrigger():: true if this event is the popup menu trigger event for this platform"
        if (me.isPopupTrigger()) {
            // Platforms raise the popup trigger on either press or release, so both handlers call
            // this method. Only the trigger event gets past this check, so the menu opens once.
            if ((this.validator == null) || this.validator.validatePopupMenu(this,me)) {
                // Selection first moves to the item under the pointer, so menu actions apply to
                // what was clicked. A null validator always allows the popup.
                Component c = me.getComponent();
                if (c instanceof VBox) {
                    ((VBox)c).selectItemAt(me.getPoint());
                } else
                if (c instanceof JList) {
                    JList jlist = (JList)c;
                    // locationToIndex returns the closest cell, so a click below the last row
                    // selects the last row.
                    int ndx = jlist.locationToIndex(me.getPoint());
                    jlist.setSelectedIndex(ndx);
                } else
                if (c instanceof JTree) {
                    JTree jtree = (JTree)c;
                    TreePath selPath = jtree.getPathForLocation(me.getX(), me.getY());
                    Object node = (selPath != null)? selPath.getLastPathComponent() : null;
                    // Only DefaultMutableTreeNode nodes are selected. A click on empty space keeps
                    // the current selection.
                    if (node instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)node;
                        jtree.setSelectionPath(new TreePath(dmtn.getPath()));
                    }
                } else
                if (c instanceof JTable) {
                    JTable jtable = (JTable)c;
                    int ndx = jtable.rowAtPoint(me.getPoint());
                    if ((ndx >= 0) && !jtable.isRowSelected(ndx)) {
                        // if 'ndx' is already selected, keep the current selection
                        // (the call below would cause the current selection to be reset)
                        jtable.setRowSelectionInterval(ndx, ndx); 
                    }
                } else
                if (c instanceof JTabbedPane) {
                    JTabbedPane jtabbedpane = (JTabbedPane)c;
                    int ndx = jtabbedpane.indexAtLocation(me.getX(), me.getY());
                    // Unlike the other components, a click outside every tab shows no menu at all.
                    if (ndx < 0) {
                        /* invalid position, do nothing */
                        return;
                    } else {
                        jtabbedpane.setSelectedIndex(ndx);
                    }
                }
                JPopupMenu popup = this.getPopupMenu();
                if (popup != null) {
                    // The coordinates are relative to the component that received the event.
                    popup.show(me.getComponent(), me.getX(), me.getY());
                }
            }
        }
    }

    // --------------------------------------------------------------------------
    // --------------------------------------------------------------------------

    public void mousePressed(MouseEvent me)
    {
        this.showPopup(me);
    }

    public void mouseReleased(MouseEvent me)
    {
        this.showPopup(me);
    }

    // ----------------------------------------------------------------------------
    
    /**
    *** Sets or enables the specified Action command JPopupMenu item
    *** @param ac       The action command of the JPopupMenu item
    *** @param enable   True to enable, false to disable
    **/
    public void setActionEnabled(String ac, boolean enable)
    {
        // This acts on whatever menu getPopupMenu returns at call time, which with a provider may
        // differ from the one shown.
        VPopupMenu.setActionEnabled(this.getPopupMenu(), ac, enable);
    }

    // ----------------------------------------------------------------------------

}
