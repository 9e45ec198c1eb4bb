/*
 * Turns a menu into one whose items sit in a scrolling list. The constructor builds a single
 * VScrollListPopup, and createWinListener puts it into JMenu's own popup field by reflection, so
 * the menu shows that popup. Items added through _addItemToThisMenu go into the popup's
 * VScrollList, whose model reads a shared list and whose renderer returns the item itself as the
 * cell. The combo box classes stand apart: a JComboBox whose UI builds its own popup, with the
 * preferred heights of both the box and the popup capped at 300 pixels.
 */
package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import org.valletia.util.Print;

/**
*** Scrolling JMenu implementation
**/

public class VScrollMenu
    extends VMenu
{

    // ------------------------------------------------------------------------
    // 'Combo Box'
    
    /* BasicComboBoxUI 
            (comboBox) JComboBox
                |-- JPopupMenu
                    |-- JScrollPane
                        |-- JList
    */

    // ------------------------------------------------------------------------

    private JPopupMenu scrollPopup; // no initializer: VMenu's constructor may already have created it

    /**
    *** VScrollMenu Constructor
    *** @param title         The title of the menu
    *** @param mnemonic      The mnemonic KeyEvent (see the VK_* constants)
    **/
    public VScrollMenu(String title, int mnemonic)
    {
        super(title, mnemonic);
        this.setMaxItemsPerMenu(-1); // disable overflow
        // initPopupMenu leaves an existing popup in place, so between them this call and the one
        // in createWinListener build only one popup.
        this.initPopupMenu();
    }

    /**
    *** VScrollMenu Constructor
    *** @param title         The title of the menu
    **/
    public VScrollMenu(String title)
    {
        this(title, KeyEvent.VK_UNDEFINED);
    }

    /**
    *** VScrollMenu Constructor
    **/
    public VScrollMenu()
    {
        this("", KeyEvent.VK_UNDEFINED);
    }

    // ------------------------------------------------------------------------

    /**
    *** Initialize popup menu
    **/
    protected void initPopupMenu() 
    {
        // Only the first call creates the popup; setInvoker makes this menu the popup's invoker,
        // the component it is shown for.
        if (this.scrollPopup == null) {
            this.scrollPopup = new VScrollListPopup();
            this.scrollPopup.setInvoker(this);
        }
    }

    /**
    *** Prepare/Add menu component to menu
    *** @param c The component to prepare/add
    *** @return The prepared menu component actually added
    **/
    protected Component _addItemToThisMenu(Component c)
    {
        // Both branches end in VScrollList.addItem; the cast only selects the popup's JMenuItem
        // overload of add.
        if (c instanceof JMenuItem) {
            this.scrollPopup.add((JMenuItem)c);
        } else {
            this.scrollPopup.add(c);
        }
        // Items go in unchanged, so the prepared component is the one passed in.
        return c;
    }

    /**
    *** Create WinListener
    **/
    protected JMenu.WinListener createWinListener(JPopupMenu p)  // JMenu.WinListener
    {
        Print.logInfo("JMenu/JPopupMenu created ...");
        // Ensures scrollPopup exists before it is stored into JMenu, whichever of this method and
        // the constructor runs first.
        this.initPopupMenu();
        try {
            // JMenu keeps its popup in a private field, so reflection replaces it with the
            // scrolling popup, and JMenu's own methods then use scrollPopup.
            Field popupMenu = JMenu.class.getDeclaredField("popupMenu");
            popupMenu.setAccessible(true);
            popupMenu.set(this, this.scrollPopup); // JMenu.popupMenu = this.scrollPopup
            // The listener is built for the scrolling popup instead of the one passed in.
            p = this.scrollPopup;
        } catch (Throwable th) {
            // If the field is missing or cannot be opened, the error is logged and the passed p is
            // used unchanged.
            Print.logException("JMenu.popupMenu access", th);
        }
        return super.createWinListener(p);
    } 

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    protected class VScrollListPopup
        extends JPopupMenu
    {
        /**
         * Holds every added item as a list entry; the popup itself has only the scroller as a
         * child.
         */
        private VScrollList  list       = null;
        private JScrollPane  scroller   = null;
        private MouseListener listMouseListener = null;
        private MouseMotionListener listMouseMotionListener = null;
        private ListSelectionListener listSelectionListener = null;

        /**
        *** VScrollListPopup 
        **/
        public VScrollListPopup() 
        {
            super();
            this.setName("VScrollListPopup");

            // Lightweight popups are drawn inside the owning window instead of in a separate
            // heavyweight window.
            this.setLightWeightPopupEnabled(true);
            this.list            = new VScrollList();
            // The vertical bar appears only when the entries are taller than the visible area.
            this.scroller        = new JScrollPane(this.list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            this.scroller.setHorizontalScrollBar(null); // no horizonal scroll bar
            this.scroller.setFocusable(false);
            this.scroller.getVerticalScrollBar().setFocusable(false);
            this.scroller.setBorder(null);

	        // Y_AXIS stacks the popup's children vertically; here the only child is the scroller.
	        this.setLayout( new BoxLayout(this,BoxLayout.Y_AXIS) );
            this.setBorderPainted(true);
            this.setBorder(new LineBorder(Color.BLACK, 1));
            this.setOpaque(false);
            // super.add skips the add(Component) override below, which would put the scroller into
            // the list itself.
            super.add(this.scroller);

            this.setDoubleBuffered(true);
            this.setFocusable(false);

        }

        // ------------------------------------------------------------------------

        /**
        *** Add JMenuItem 
        **/
        public JMenuItem add(JMenuItem menuItem) 
        {
            // Items become list entries instead of popup children, so they scroll with the list.
            this.list.addItem(menuItem);
            return menuItem;
        }
        
        /**
        *** Add Component 
        **/
        public Component add(Component c) 
        {
            this.list.addItem(c);
            return c;
        }

    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /* VScrollList */
    protected class VScrollList
        extends JList
    {
        /**
         * The same object the model reads, so entries appended here show up in the model.
         */
        private List<Component> listData = null;
        public VScrollList()
        {
            // Starts with an empty Vector.
            this(new Vector<Component>());
        }
        public VScrollList(List<Component> listData)
        {
            // The model reads the constructor parameter, not the field, because the field is
            // assigned only after super returns; both refer to the same list.
            super(new AbstractListModel() {
                public int getSize() {
                    return listData.size();
                    }
                public Object getElementAt(int i) {
                    return listData.get(i);
                    }
                });
            this.listData = listData;
            this.setBorder(null);
            this.setFocusable(false);
            // At most one row is selected, and the renderer arms that row's item.
            this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Each entry is drawn by the item itself, armed while selected.
            this.setCellRenderer(new ListCellRenderer() {
                public Component getListCellRendererComponent(JList l, Object v, int i, boolean sel, boolean focus) {
                    if (v instanceof JMenuItem) { ((JMenuItem)v).setArmed(sel); }
                    return (Component)v;
                }
            });
        }
        public List<Component> getList()
        {
            return this.listData;
        }
        public void addItem(Component c)
        {
            // The model's listeners (the list UI) hear of the new entry, so the list is laid out
            // and repainted.
            this.listData.add(c);
            // Index of the entry just added, for example 2 after the third add, giving the
            // interval 2..2.
            int n = this.listData.size() - 1;
            // Both constructors install an AbstractListModel subclass, so this cast holds unless
            // setModel replaces the model.
            AbstractListModel m = (AbstractListModel)this.getModel();
            ListDataEvent lde = new ListDataEvent(m, ListDataEvent.INTERVAL_ADDED, n, n);
            // fireIntervalAdded is protected in AbstractListModel, so the event is built here and
            // sent to each listener directly.
            for (ListDataListener ldl : m.getListDataListeners()) { ldl.intervalAdded(lde); }
        }
        
        /**
        *** Override processMouseEvent to remove the CTRL modifier from mouse events
        **/
        public void processMouseEvent(MouseEvent e)
        {
            // isControlDown means CTRL_MASK is set, so the XOR clears it and the list handles a
            // plain press or click.
            if (e.isControlDown()) {
                e = new MouseEvent(
                    (Component)e.getSource(), 
                    e.getID(),
                    e.getWhen(),
                    e.getModifiers() ^ MouseEvent.CTRL_MASK,
                    e.getX(),
                    e.getY(),
                    e.getClickCount(),
                    e.isPopupTrigger());
            }
            super.processMouseEvent(e);
        }
        
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /* The following is default 'combobox' scroller code */
    protected class VScrollComboBox
        extends JComboBox
    {
        public VScrollComboBox()
        {
            super();
        }
        public void updateUI()
        {
            // JComboBox calls updateUI while it is constructed, so every box gets this UI, and a
            // later look-and-feel change installs it again.
            this.setUI(new VScrollComboBoxUI());
        }
        public VScrollComboPopup getPopupMenu()
        {
            // The cast fails if setUI has installed a UI of another type.
            VScrollComboBoxUI ui = (VScrollComboBoxUI)this.getUI();
            return ui.getPopupMenu();
        }
        public Dimension getPreferredSize() 
        {
            Dimension d = super.getPreferredSize();
            // Caps the height at 300: for example 420 becomes 300, while 250 stays; the width is
            // unchanged.
            if (d.height > 300) {
                d.height = 300;
            }
            return d;
        }
    }

    protected class VScrollComboBoxUI
        extends BasicComboBoxUI
    {
        /**
         * Null until createPopup runs during UI installation.
         */
        private VScrollComboPopup comboPopup = null;
        public VScrollComboBoxUI()
        {
            super();
        }
        public VScrollComboPopup getPopupMenu() 
        {
            return this.comboPopup;
        }
        protected ComboPopup createPopup()
        {
            // Kept so getPopupMenu can return it with its own type.
            this.comboPopup = new VScrollComboPopup(this.comboBox);
            return this.comboPopup;
        }
    }

    protected class VScrollComboPopup
        extends BasicComboPopup
    {
        public VScrollComboPopup(JComboBox cb) 
        {
            super(cb);
        }
        public Dimension getPreferredSize() 
        {
            Dimension d = super.getPreferredSize();
            // The same 300-pixel cap applies to the popup's preferred height.
            if (d.height > 300) {
                d.height = 300;
            }
            return d;
        }
    }

}
