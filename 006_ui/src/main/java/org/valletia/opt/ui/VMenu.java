/*
 * Extends JMenu so that items added past a limit spill into a nested "More ..." submenu, which
 * applies the same limits and can spill further itself. The limit is either a maximum item count
 * or, when no row count is set, the accumulated preferred height of the items compared with the
 * screen height minus 70 pixels. A row count swaps the popup's layout for a VMenuLayout and can
 * later restore the previous layout. The popup itself can be replaced, or regenerated by a
 * VPopupMenuProvider each time the menu is selected, by writing JMenu's private fields through
 * reflection.
 */
package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.valletia.util.ColorTools;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** A custom JMenu
**/

public class VMenu
    extends JMenu
{

    // ------------------------------------------------------------------------

    public static final int MAX_ITEMS_PER_MENU = 32;
    /**
     * Defaults read by each VMenu constructor; values of zero or less are stored as -1, meaning no
     * limit, and changing them affects only menus built afterwards.
     */
    public static int GlobalMaxItems = -1;
    public static int GlobalMaxRows = -1;
    
    /**
     * An instance method, but it writes the static default shared by all later menus.
     */
    public void setGlobalMaxItemsPerMenu(int maxItems) {
        VMenu.GlobalMaxItems = (maxItems > 0)? maxItems : -1;
    }

    public void setGlobalMaxRows(int maxRows) {
        VMenu.GlobalMaxRows = (maxRows > 0)? maxRows : -1;
    }

    // ------------------------------------------------------------------------

    private int                 screenHeight = 0;
    /**
     * Running totals for the items placed directly in this menu; overflowed items and the overflow
     * submenu itself are not counted.
     */
    private int                 menuHeight = 0;
    private int                 itemCount = 0;
    /**
     * Once created, every further item is forwarded to this submenu.
     */
    private VMenu               overflowMenu = null;
    private boolean             isOverflowMenu = false;
    private int                 maxItems = -1;
    private int                 maxRows = -1;
    /**
     * Layout the popup had before a VMenuLayout was installed, kept so setMaxRows can put it back.
     */
    private LayoutManager       oldLayout = null;

    private VPopupMenuProvider  popupMenuProvider = null;

    // ------------------------------------------------------------------------

    public VMenu(String title, int mnemonic)
    {
        super(title);
        this.setMnemonic(mnemonic);
        // The overflow height threshold: screen height less 70 pixels, computed once at
        // construction.
        this.screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
        this.screenHeight -= 70;
        // Applies the global defaults; with the default -1 for rows, setMaxRows leaves the popup
        // layout as it is.
        this.setMaxItemsPerMenu(VMenu.GlobalMaxItems);
        this.setMaxRows(VMenu.GlobalMaxRows);
    }

    public VMenu()
    {
        this("", KeyEvent.VK_UNDEFINED);
    }
    
    public VMenu(String title)
    {
        this(title, KeyEvent.VK_UNDEFINED);
    }
        
    public VMenu(String title, ActionListener al)
    {
        this(title, al , KeyEvent.VK_UNDEFINED);
    }

    public VMenu(String title, ActionListener al, int mnemonic)
    {
        this(title, mnemonic);
        this.addActionListener(al);
    }
    
    // ------------------------------------------------------------------------

    private void _setOverflowMenu()
    {
        this.isOverflowMenu = true;
    }

    private boolean _isOverflowMenu()
    {
        return this.isOverflowMenu;
    }

    // ------------------------------------------------------------------------
    
    public void setTitle(String title)
    {
        super.setText(title);
    }

    /**
    *** Sets the VPopupMenuProvider used to dynamically generate this popup-menu.
    *** (This method should only be called once)
    **/
    public void setPopupMenuProvider(VPopupMenuProvider mp)
    {
        this.popupMenuProvider = mp;
    }

    /**
    *** Gets the JPopupMenu for this menu item
    **/
    public JPopupMenu getPopupMenu()
    {
        return super.getPopupMenu();
    }

    /**
    *** Sets the JPopupMenu for this menu item
    *** (This method should only be called once)
    **/
    public void setPopupMenu(JPopupMenu pum)
    {
        // is there a way to avoid using reflection below?
        try {

            // Replaces JMenu's private popup and its window listener so the new popup is shown by,
            // and reports back to, this menu; any failure is logged rather than thrown.
            Field popupMenu = JMenu.class.getDeclaredField("popupMenu");
            popupMenu.setAccessible(true);
            popupMenu.set(this, pum);
            
            pum.setInvoker(this);

            Field popupListener = JMenu.class.getDeclaredField("popupListener");
            popupListener.setAccessible(true);
            popupListener.set(this, super.createWinListener(pum) );

        } catch (Throwable th) {
            Print.logException("Unable to set popupMenu", th);
        }
    }

    // ------------------------------------------------------------------------
    
    public void menuSelectionChanged(boolean isIncluded) 
    {
        // With a provider set, a fresh popup is fetched and installed each time the menu joins the
        // selection path, before JMenu handles the change.
        if (isIncluded && (this.popupMenuProvider != null)) {
            JPopupMenu pum = this.popupMenuProvider.getPopupMenu();
            this.setPopupMenu(pum);
        }
        super.menuSelectionChanged(isIncluded);
    }
    
    protected void fireMenuKeyPressed(MenuKeyEvent event)
    {
        super.fireMenuKeyPressed(event);
    }
    
    /**
    *** Set the popup menu visible or hidden.
    **/
    public void setPopupMenuVisible(boolean show)
    {
        super.setPopupMenuVisible(show);
    }

    // ------------------------------------------------------------------------
    
    public JMenu addMenu(JMenu menu)
    {
        return (JMenu)this.add(menu);
    }

    public JMenuItem add(JMenuItem item)
    {
        // Null items are ignored and return null; other items go through the overflow logic.
        return (item != null)? (JMenuItem)this._addItem(item) : null;
    }

    public JSeparator add(JSeparator sep)
    {
        return (sep != null)? (JSeparator)this._addItem(sep) : null;
    }

    public void add(JComponent item[])
    {
        // Null entries are skipped, and entries that are neither menu items nor separators are
        // only logged.
        for (int i = 0; i < item.length; i++) {
            JComponent jmi = item[i];
            if (jmi == null) {
                // ignore
            } else 
            if (jmi instanceof JMenuItem) {
                this.add((JMenuItem)jmi);
            } else
            if (jmi instanceof JSeparator) {
                this.add((JSeparator)item[i]);
            } else {
                Print.logError("Unsupported menu item type: " + StringTools.className(item[i]));
            }
        }
    }

    public JMenuItem add(String title)
    {
        return this.add(new VMenuItem(title));
    }

    public JMenuItem add(String title, ActionListener al)
    {
        return this.add(new VMenuItem(title, al));
    }

    public JMenuItem add(String title, ActionListener al, String cmd)
    {
        return this.add(new VMenuItem(title, al, cmd));
    }
    
    public JMenuItem add(Action a)
    {
        // The action is set after creation so the listener from createActionComponent's override
        // tracks later changes to the action.
        JMenuItem mi = this.createActionComponent(a);
        mi.setAction(a);
        this.add(mi);
        return mi;
    }

    protected Component _addItem(Component item) 
    {
        if (item != null) {
            // Submenus are made opaque, except overflow menus, which are made opaque with their
            // own background when created.
            if ((item instanceof JMenu) &&
                (!(item instanceof VMenu) || !((VMenu)item)._isOverflowMenu())) {
                ((JMenu)item).setOpaque(true);
            }
            Dimension d = item.getPreferredSize();
            if (this.overflowMenu == null) {
                boolean didOverflow = false;
                // Count limit: with maxItems 10, ten items go here and the eleventh creates the
                // overflow menu. The height test runs only when no row limit is set.
                if ((this.getMaxItemsPerMenu() > 0) && (this.itemCount >= this.getMaxItemsPerMenu())) {
                    didOverflow = true;
                } else 
                if ((this.getMaxRows() <= 0) && ((this.menuHeight + d.height) > this.screenHeight)) {
                    didOverflow = true;
                }
                if (didOverflow) {
                    // The overflow submenu inherits this menu's limits, so it can overflow into
                    // its own "More ...".
                    this.overflowMenu = new VMenu("More ...");
                    this.overflowMenu._setOverflowMenu();
                    this.overflowMenu.setOpaque(true);
                    this.overflowMenu.setBackground(ColorTools.mix(Color.lightGray,Color.gray,0.1));
                    this.overflowMenu.setMaxItemsPerMenu(this.getMaxItemsPerMenu());
                    this.overflowMenu.setMaxRows(this.getMaxRows());
                    // Added through JMenu directly, bypassing the counting in _addItem.
                    super.add(this.overflowMenu, -1);
                }
            }
            if (this.overflowMenu != null) {
                // This item and every later one go into the overflow menu.
                return this.overflowMenu._addItem(item);
            } else {
                this.itemCount++;
                this.menuHeight += d.height;
                return this._addItemToThisMenu(item);
            }
        } else {
            return null;
        }
    }

    protected Component _addItemToThisMenu(Component c)
    {
        return super.add(c,-1);
    }
    
    // ------------------------------------------------------------------------
    
    public void setActionEnabled(String ac, boolean enable)
    {
        VButton.setActionEnabled(this, ac, enable);
    }

    public void addSeparator(JSeparator sep) 
    {
        this.add(sep);
    }

    public static class Separator
        extends JPopupMenu.Separator
    {
    }

    /**
    *** Adds a "separator" to this menu<br>
    **/
    public void addSeparator() 
    {
        // Routes through add(JSeparator), so separators count toward the item limit and the height
        // total.
        this.addSeparator(new Separator());
    }

    // ------------------------------------------------------------------------

    public void setMaxItemsPerMenu(int maxItems)
    {
        // Zero or negative means no count limit.
        this.maxItems = (maxItems > 0)? maxItems : -1;
    }

    public int getMaxItemsPerMenu()
    {
        return (this.maxItems > 0)? this.maxItems : -1;
    }

    // ------------------------------------------------------------------------

    public void setMaxRows(int maxRows, int maxCols)
    {
        // Reserves one cell for the overflow entry: 10 rows by 3 columns allows 29 items, and the
        // "More ..." submenu fills the thirtieth.
        this.setMaxItemsPerMenu((maxCols * maxRows) - 1);
        this.setMaxRows(maxRows);
    }
    
    @SuppressWarnings("deprecation")
	public void setMaxRows(int maxRows)
    {
        this.maxRows = (maxRows > 0)? maxRows : -1;
        // If a VMenuLayout is present, it gets the new row count, or it is replaced by the saved
        // earlier layout when rows are cleared. Otherwise a positive row count saves the current
        // layout and installs a VMenuLayout on a grey popup background, and clearing does nothing.
        JPopupMenu p = this.getPopupMenu();
        LayoutManager layout = p.getLayout();
        if (layout instanceof VMenuLayout) {
            if (this.maxRows > 0) {
                ((VMenuLayout)layout).setRows(this.maxRows);
            } else
            if (this.oldLayout != null) {
                p.setLayout(this.oldLayout);
                this.oldLayout = null;
            } else {
                ((VMenuLayout)layout).setRows(this.maxRows);
            }
        } else {
            if (this.maxRows > 0) {
                this.oldLayout = layout;
                p.setLayout(new VMenuLayout(this.maxRows));
                p.setBackground(Color.gray);
            } else {
                // no change
            }
        }
    }

    public int getMaxRows()
    {
        return (this.maxRows > 0)? this.maxRows : -1;
    }

    // ------------------------------------------------------------------------

    protected JMenuItem createActionComponent(Action a)
    {
        VMenuItem mi = new VMenuItem((String)a.getValue("Name"), (Icon)a.getValue("SmallIcon"))
        {
            @SuppressWarnings("unchecked")
            protected PropertyChangeListener createActionPropertyChangeListener(Action a)
            {
                // Listens to the action with a listener that holds the item only weakly.
                PropertyChangeListener pcl = new ActionChangedListener(this);
                if (pcl == null) {
                    pcl = super.createActionPropertyChangeListener(a);
                }
                return pcl;
            }
        };
        mi.setHorizontalTextPosition(SwingConstants.TRAILING);
        mi.setVerticalTextPosition(SwingConstants.CENTER);
        mi.setEnabled(a.isEnabled());
        return mi;
    }

    /**
     * Keeps the item's text, enabled state, icon and action command in step with the action's
     * properties.
     */
    private class ActionChangedListener
        implements PropertyChangeListener
    {
        /**
         * Weak so the action's listener list does not keep a discarded menu item reachable; once
         * the item is collected, the next event removes this listener from the action.
         */
        WeakReference menuItem;

        public ActionChangedListener(JMenuItem mi) {
            this.setTarget(mi);
        }

        public void propertyChange(PropertyChangeEvent e) {
            String propertyName = e.getPropertyName();
            JMenuItem mi = this.getTarget();
            if (mi == null) {
                Action action = (Action)e.getSource();
                action.removePropertyChangeListener(this);
            } else
            if (propertyName.equals("Name")) {
                String text = (String)e.getNewValue();
                mi.setText(text);
            } else
            if (propertyName.equals("enabled")) {
                Boolean enabledState = (Boolean)e.getNewValue();
                mi.setEnabled(enabledState.booleanValue());
            } else
            if (propertyName.equals("SmallIcon")) {
                Icon icon = (Icon)e.getNewValue();
                // An icon change can alter the item's size, so the item is invalidated and
                // repainted.
                mi.setIcon(icon);
                mi.invalidate();
                mi.repaint();
            } else
            if (propertyName.equals("ActionCommandKey")) {
                mi.setActionCommand((String)e.getNewValue());
            }
        }

        public void setTarget(JMenuItem b) {
            menuItem = new WeakReference(b);
        }

        public JMenuItem getTarget() {
            return(JMenuItem)menuItem.get();
        }
    }

    // ------------------------------------------------------------------------

    @SuppressWarnings("unused")
	private void _installKeyListener()
    {

        Print.logInfo("Installing KeyListener ...");
        
        this.setFocusable(true);
        this.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                Print.logInfo("VMenu Captured Key Pressed ...");
            }
        });
        final JPopupMenu pu = this.getPopupMenu();
        pu.setFocusable(true);
        pu.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                Print.logInfo("JPopupMenu Captured Key Pressed ...");
            }
        });
        pu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                Print.logInfo("Popup will show: " + pu.isFocusable());
                // Deferred to the event queue because the popup is not yet visible when this
                // callback runs.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        Print.logInfo("Requesting Popup focus: " + pu.requestFocusInWindow());
                    }
                });
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                Print.logInfo("Popup will hide");
            }
            public void popupMenuCanceled(PopupMenuEvent e) {
                Print.logInfo("Popup us cancelled");
            }
        });
    }

    // ------------------------------------------------------------------------

}
