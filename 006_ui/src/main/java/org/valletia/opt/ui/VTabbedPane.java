/*
 * Wraps a Swing tabbed pane in a VBox, optionally inside a scroll pane, and forwards tab queries
 * and edits to it. Each change event from the inner pane becomes an ActionEvent for this box's own
 * listeners. After that, the selected tab is refreshed if it is a VBox. Tabs inserted through
 * insertTab can be placed by an optional comparator and are recorded by title, so setKeyTitle can
 * rename them later. Context menus attach to the inner pane and prefer a menu supplied by the
 * selected tab. The nested VJTabbedPane turns multi-line titles into centered HTML.
 */
package org.valletia.opt.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.valletia.util.StringTools;

/**
*** A VBox extended JTabbedPane
**/

public class VTabbedPane 
    extends VBox
{

    // ------------------------------------------------------------------------

    public  static final int            TOP                 = JTabbedPane.TOP;
    /**
     * These mirror the JTabbedPane placement constants, so callers can pass them to the
     * constructors without referring to JTabbedPane.
     */
    public  static final int            BOTTOM              = JTabbedPane.BOTTOM;
    public  static final int            LEFT                = JTabbedPane.LEFT;
    public  static final int            RIGHT               = JTabbedPane.RIGHT;

    /**
     * Wrap layout stacks tabs in extra rows when they do not fit. Scroll layout keeps a single row
     * with scroll arrows.
     */
    public  static final int            WRAP_TAB_LAYOUT     = JTabbedPane.WRAP_TAB_LAYOUT;
    public  static final int            SCROLL_TAB_LAYOUT   = JTabbedPane.SCROLL_TAB_LAYOUT;

    // ------------------------------------------------------------------------

    private VJTabbedPane tabbedView     = null;
    
    /**
     * Maps a tab title to its component. Only insertTab on this class fills it, and only for
     * non-null titles. A repeated title replaces the earlier entry, so the key then points at the
     * newest tab.
     */
    private HashMap<String,Component> tabMap = new HashMap<String,Component>();
    
    // ------------------------------------------------------------------------

    /* TOP tab placement */
    public VTabbedPane()
    {
        // The shorter constructors all funnel into the six-argument one, with no border title, no
        // label, no border, wrap layout and no scroll pane unless given.
        this(JTabbedPane.TOP);
    }

    /* specific tab placement */
    public VTabbedPane(int tabPlacement)
    {
        this(null, null, false, tabPlacement, WRAP_TAB_LAYOUT);
    }
    
    /* specific tab placement and layout */
    public VTabbedPane(int tabPlacement, int tabLayout)
    {
        this(null, null, false, tabPlacement, tabLayout);
    }

    /* TOP tab placement */
    public VTabbedPane(String borderTitle, String labelText, boolean bordered)
    {
        this(borderTitle, labelText, bordered, JTabbedPane.TOP, WRAP_TAB_LAYOUT);
    }

    /* specific tab placement */
    public VTabbedPane(String borderTitle, String labelText, boolean bordered, int tabPlacement)
    {
        this(borderTitle, labelText, bordered, tabPlacement, WRAP_TAB_LAYOUT);
    }
    
    /* specific tab placement and layout */
    public VTabbedPane(String borderTitle, String labelText, boolean bordered, int tabPlacement, int tabLayout)
    {
        this(borderTitle, labelText, bordered, tabPlacement, tabLayout, false);
    }

    /* specific tab placement, layout, and scroll inclusion */
    public VTabbedPane(String borderTitle, String labelText, boolean bordered, int tabPlacement, int tabLayout, boolean scroll)
    {
        super(borderTitle, labelText, bordered);
        // The inner pane is created before any tab methods can be called, and every accessor below
        // reaches it through getJTabbedPane.
        this.tabbedView = new VJTabbedPane(tabPlacement, tabLayout);
        // Each change event from the inner pane, such as a new selection, is re-raised as this
        // box's action event with a null event, so fireActionEvent builds a default one.
        this.tabbedView.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                VTabbedPane.this.fireActionEvent(null);
            }
        });
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.5, 0, 1);
        // With scroll set, the tab pane sits inside a JScrollPane, so it can be scrolled when the
        // box is smaller than the tabs need.
        if (scroll) {
            this.add(new JScrollPane(this.tabbedView), this.getDefaultGBC());
        } else {
            this.add(this.tabbedView, this.getDefaultGBC());
        }
    }
    
    // ------------------------------------------------------------------------
    
    /* return JTabbedPanel reference */
    public VJTabbedPane getJTabbedPane()
    {
        return this.tabbedView;
    }

    // ------------------------------------------------------------------------

    public void setKeyTitle(String key, String title)
    {
        // An unknown key yields null, which indexOf maps to -1, so the call then does nothing.
        Component comp = this.tabMap.get(key);
        this.setComponentTitle(comp, title);
    }

    public void setComponentTitle(Component comp, String title)
    {
        // indexOf also matches a component shown through a JScrollPane tab, so wrapped tabs can be
        // renamed by their inner component.
        int ndx = this.indexOf(comp);
        if (ndx >= 0) {
            // A null title becomes an empty string rather than being passed on to the tab pane.
            this.setTitleAt(ndx, (title != null)? title : "");
        }
    }

    public void setTitleAt(int ndx, String title)
    {
        this.getJTabbedPane().setTitleAt(ndx, title);
    }

    // ------------------------------------------------------------------------

    private Comparator<Component> insertComparator = null;

    /**
     * Once set, insertTab ignores its index argument and places each new tab by this ordering.
     * Passing null restores plain index insertion.
     */
    public void setInsertionComparator(Comparator<Component> comp)
    {
        this.insertComparator = comp;
    }

    // ------------------------------------------------------------------------
    
    /* return tab count */
    public int getTabCount()
    {
        return this.getJTabbedPane().getTabCount();
    }
    
    /* return component at specified index */
    public Component getComponentAt(int ndx)
    {
        return this.getJTabbedPane().getComponentAt(ndx);
    }

    /* return index of selected component */
    public int getSelectedIndex()
    {
        return this.getJTabbedPane().getSelectedIndex();
    }

    /* return selected component */
    public Component getSelectedComponent()
    {
        return this.getJTabbedPane().getSelectedComponent();
    }

    // ------------------------------------------------------------------------

    /* insert tab */
    public void insertTab(String title, Icon icon, Component component, String tip, int index)
    {

        /* sorted insert position */
        if (this.insertComparator != null) {
            // The search starts by assuming the end of the list. The first existing tab that the
            // new component sorts before takes its place. For example, with tabs ordered A, C,
            // inserting B gives compare(B,A) > 0 and then compare(B,C) < 0, so B lands at index 1.
            // A component equal to existing ones goes after them.
            index  = this.getTabCount();
            for (int i = 0; i < index; i++) {
                Component c = this.getComponentAt(i);
                if (this.insertComparator.compare(component,c) < 0) {
                    index = i;
                    break;
                }
            }
        }

        /* insert */
        this.getJTabbedPane().insertTab(title, icon, component, tip, index);

        /* add to map */
        if (title != null) {
            // Recorded after the insert, so setKeyTitle can later look the component up by this
            // title.
            this.tabMap.put(title, component);
        }
        
    }

    /* add */
    public void addTab(String title, Component component)
    {
        // This goes straight to the inner pane, so neither the insertion comparator nor the title
        // map is used. The inner pane's insertTab override still applies multi-line wrapping.
        this.getJTabbedPane().addTab(title, component);
    }

    /* remove tab at specified index */
    public void removeTabAt(int ndx)
    {
        this.getJTabbedPane().removeTabAt(ndx);
    }

    /* set selected tab index */
    public void setSelectedIndex(int ndx)
    {
        this.getJTabbedPane().setSelectedIndex(ndx);
    }

    // ------------------------------------------------------------------------

    /* return tab index of the specified component */
    public int indexOf(Component comp)
    {
        // A null component never matches and yields -1.
        if (comp != null) {
            int len = this.getTabCount();
            for (int i = 0; i < len; i++) {
                Component c = this.getJTabbedPane().getComponentAt(i);
                // A tab holding a JScrollPane is compared by the view inside its viewport, so a
                // component added wrapped in a scroll pane is still found.
                if (c instanceof JScrollPane) {
                    c = ((JScrollPane)c).getViewport().getView();
                }
                if (c.equals(comp)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------------

    private String actionCmd = null;

    public void setActionCommand(String cmd)
    {
        this.actionCmd = cmd;
    }

    public String getActionCommand()
    {
        return this.actionCmd;
    }

    // ------------------------------------------------------------------------

    private Vector<ActionListener> actionListeners = null;

    protected List<ActionListener> getActionListeners()
    {
        // The listener list is created lazily on first use, so the list returned is never null.
        if (this.actionListeners == null) { 
            this.actionListeners = new Vector<ActionListener>();
        }
        return this.actionListeners;
    }
    
    public void addActionListener(ActionListener al)
    {
        // Null listeners are ignored rather than stored, so the firing loop never meets a null
        // entry.
        if (al != null) { 
            this.getActionListeners().add(al);
        }
    }

    public void removeActionListener(ActionListener al)
    {
        if (al != null) {
            this.getActionListeners().remove(al);
        }
    }

    protected void fireActionEvent(ActionEvent ae)
    {
        // The event is built only when there is at least one listener to receive it.
        List listeners = this.getActionListeners();
        if (!listeners.isEmpty()) { 
            if (ae == null) {
                ae = this.createActionEvent(this, null);
            }
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                ActionListener al = (ActionListener)i.next();
                al.actionPerformed(ae);
            }
        }
        // The selected tab is refreshed whether or not any listeners exist. Only tabs that are
        // themselves a VBox get the refresh call.
        Component comp = this.getSelectedComponent();
        if (comp instanceof VBox) {
            ((VBox)comp).refresh();
        }
    }

    protected ActionEvent createActionEvent(Object src, String cmd)
    {
        // A null source defaults to this box, and a null command defaults to the command set by
        // setActionCommand, which may itself still be null.
        Object s   = (src != null)? src : this;
        String c   = (cmd != null)? cmd : this.getActionCommand();
        return new ActionEvent(s, ActionEvent.ACTION_PERFORMED, c);
    }

    // ------------------------------------------------------------------------
    
    /* select item at specified Point */
    public void selectItemAt(Point p)
    {
        JTabbedPane jv  = this.getJTabbedPane();
        // The point is given in this box's coordinates and must be moved into the inner pane's
        // space before hit testing. Any border or label in the box shifts the two apart.
        Point       jp  = SwingUtilities.convertPoint(this, p, jv);
        int         ndx = jv.indexAtLocation(jp.x, jp.y);
        // indexAtLocation returns -1 when no tab is under the point. JTabbedPane treats -1 as
        // clearing the selection, so clicking outside the tabs deselects.
        jv.setSelectedIndex(ndx);
    }
    
    /* set context menu */
    public VContextMenu setContextMenu(JPopupMenu popup)
    {
        return VContextMenu.setContextMenu(this.getJTabbedPane(), popup);
    }

    /* set context menu */
    public VContextMenu setContextMenu(VPopupMenuProvider popupProv)
    {
        final VPopupMenuProvider pvp = popupProv;
        // The menu is chosen each time it is requested. The selected tab's own non-null menu wins,
        // then the given provider, and otherwise null.
        VPopupMenuProvider tabbedPanePopupProv = new VPopupMenuProvider() {
            public JPopupMenu getPopupMenu() {
                Component c = VTabbedPane.this.getSelectedComponent();
                if (c instanceof VPopupMenuProvider) {
                    JPopupMenu pm = ((VPopupMenuProvider)c).getPopupMenu();
                    if (pm != null) {
                        return pm;
                    }
                }
                // A null provider still gives a working wrapper that only offers the selected
                // tab's menus.
                return (pvp != null)? pvp.getPopupMenu() : null ;
            }
        };
        return VContextMenu.setContextMenu(this.getJTabbedPane(), tabbedPanePopupProv);
    }

    /* return the context menu associated with this component */
    public VContextMenu getContextMenu()
    {
        return VContextMenu.getContextMenu(this.getJTabbedPane());
    }
    
    // ------------------------------------------------------------------------

    /**
    *** JTabbedPane extension 
    **/
    public static class VJTabbedPane 
        extends JTabbedPane
    {

        public VJTabbedPane(int tabPlacement, int tabLayout) {
            super(tabPlacement,tabLayout);
        }
        
        /**
         * The one-argument form fixes the layout to wrap, matching the outer class's default.
         */
        public VJTabbedPane(int tabPlacement) {
            super(tabPlacement,JTabbedPane.WRAP_TAB_LAYOUT);
        }

        /* insert tab */
        public void insertTab(String title, Icon icon, Component component, String tip, int index) {

            /* wrap multi-line tab titles in html */
            if ((title != null) && (title.indexOf("\n") >= 0)) {
                // Swing renders a title starting with html as HTML, so a title containing a
                // newline is passed through StringTools.htmlFilterText and centered. Titles
                // without a newline are used unchanged.
                title = "<html>" + "<center>" + StringTools.htmlFilterText(title) + "</center>" + "</html>";
            }
            
            /* insert */
            super.insertTab(title, icon, component, tip, index);
            
        }

    }
    
    // ------------------------------------------------------------------------


}
