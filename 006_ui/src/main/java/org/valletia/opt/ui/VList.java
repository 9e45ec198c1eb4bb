/*
 * Shows a single list inside a titled VBox and keeps its own Vector of the values it hands to the
 * JList, so index lookups read that Vector rather than the model. The JList comes from
 * createJList() and is a VJList by default. VJList filters mouse events so separators and disabled
 * VListItems cannot be picked with the mouse. It also offers three key-binding modes; the custom
 * mode moves the selection with the arrow keys through getNextIndex, which skips such items and
 * wraps around the list. Selection changes reach registered VListSelectionListeners only once
 * adjusting has finished, and a double-click calls fireAction. Two renderers are supplied:
 * VListCellRenderer draws Component values as themselves and other values as labels, and
 * PartitionCellRenderer lays a value out as a row of fixed-width labels.
 */
package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Position;

import org.valletia.util.ListTools;
import org.valletia.util.Print;

/**
 * Registers itself as the JList's selection listener, so valueChanged relays JList events to the
 * VListSelectionListeners kept in changeListeners.
 */
public class VList
    extends VBox
    implements ListSelectionListener
{

    // ------------------------------------------------------------------------

    public static interface VListSelectionListener
    {
        /**
         * Called by valueChanged with this VList, once per registered listener, for each selection
         * event whose adjusting flag is false.
         */
        public void selectionChanged(VList list);
    }

    /**
     * Used by VJList only in KEY_BINDING_CUSTOM mode. When a handler is set, it replaces the
     * built-in arrow-key navigation, and its return value becomes the result of
     * VJList.processKeyBinding.
     */
    public static interface CustomKeyBindingHandler
    {
        // returns true if the key binding event was consumed
        public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed);
    }

    // ------------------------------------------------------------------------

    public static final int KEY_BINDING_NONE   = 0; // No key bindings
    public static final int KEY_BINDING_NORMAL = 1; // Normal JList key bindings only
    /**
     * VJList.setKeyBindingMode clamps its input: 0 or below becomes NONE, 2 or above becomes
     * CUSTOM. Only these three values are ever stored.
     */
    public static final int KEY_BINDING_CUSTOM = 2; // Custom bindings (determine list order)

    // ------------------------------------------------------------------------

    private JList                listArea    = null;
    /**
     * The Vector last passed to JList.setListData. getListData returns this same object, and
     * getValueAt and getListSize read it. It stays null until one of the setListData overloads is
     * called.
     */
    private Vector<Object>       listData    = null;
    private CustomKeyBindingHandler keyBindHandler = null;

    public VList(String title, String label, boolean bordered)
    {
        // The title, label and border handling belong to VBox; this constructor only builds and
        // adds the list part.
        super(title, label, bordered);

        /* list area */
        this.listArea = this.createJList();
        // Opaque with a white background so the list area is painted even where no rows cover it.
        this.listArea.setOpaque(true);
        this.listArea.setBackground(Color.white);
        // Starts in single selection. setSelectionMode can change this, which lets
        // getSelectedValues and getSelectedItems return more than one entry.
        this.listArea.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.listArea.addListSelectionListener(this);
        // createListCellRenderer can be overridden; if it returns null, the JList keeps its
        // default renderer.
        ListCellRenderer lcr = this.createListCellRenderer();
        if (lcr != null) {
            this.listArea.setCellRenderer(lcr);
        }
        super.setComponentListeners(this.listArea);
        // Because VJList.processMouseEvent returns before dispatching for separators and disabled
        // items, clicks on them never reach this listener.
        this.listArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                JList jv = getJList();
                // locationToIndex gives the nearest row, and -1 only when the list is empty, so
                // the click handlers must accept -1.
                int index = jv.locationToIndex(e.getPoint());
                if (e.getClickCount() == 2) {
                    // Only click counts of exactly 1 or 2 are reported; a triple click calls
                    // neither handler.
                    doubleClicked(index);
                } else
                if (e.getClickCount() == 1) {
                    singleClicked(index);
                }
            }
        });
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.5, 0, 1);
        // The list is wrapped in a scroll pane, and that scroll pane, not the JList, is the child
        // added to this box.
        JScrollPane scrollPane = new JScrollPane(this.listArea);
        this.add(scrollPane,this.getDefaultGBC());

    }

    // ------------------------------------------------------------------------

    /* JList instance */
    public JList getJList()
    {
        // Returns whatever createJList built, which is a VJList unless a subclass overrides
        // createJList.
        return this.listArea;
    }

    // ------------------------------------------------------------------------

    /* set enable/disable */
    public void setEnabled(boolean flag)
    {
        // Guards calls made before the constructor has assigned listArea. The same check appears
        // in setBackground and setForeground.
        if (this.listArea != null) { this.listArea.setEnabled(flag); }
        super.setEnabled(flag);
    }

    // ------------------------------------------------------------------------

    public void setKeyBindingMode(int mode)
    {
        // These three setters only act when the list is a VJList; with another JList from a
        // createJList override, they do nothing.
        if (this.listArea instanceof VJList) {
            ((VJList)this.listArea).setKeyBindingMode(mode);
        }
    }

    public void setKeyBindingHandler(CustomKeyBindingHandler kbh)
    {
        if (this.listArea instanceof VJList) {
            ((VJList)this.listArea).setKeyBindingHandler(kbh);
        }
    }

    public void setAllowKeyBindings(boolean allow)
    {
        if (this.listArea instanceof VJList) {
            ((VJList)this.listArea).setAllowKeyBindings(allow);
        }
    }

    // ------------------------------------------------------------------------

    // SetBackground
    public void setBackground(Color color)
    {
        super.setBackground(color);
        // The colour is applied both to the box and to the inner list, so the list area matches
        // its surroundings.
        if (this.listArea != null) { this.listArea.setBackground(color); }
    }

    // ------------------------------------------------------------------------

    // SetForeground
    public void setForeground(Color color)
    {
        super.setForeground(color);
        if (this.listArea != null) { this.listArea.setForeground(color); }
    }

    // ------------------------------------------------------------------------

    /* get selection mode */
    public int getSelectionMode()
    {
        return this.listArea.getSelectionMode();
    }

    /* set selection mode */
    public void setSelectionMode(int mode)
    {
        this.listArea.setSelectionMode(mode);
    }

    // ------------------------------------------------------------------------

    private java.util.List<VListSelectionListener> changeListeners = 
        new Vector<VListSelectionListener>();
    
    /**
     * Ignores null and duplicate listeners, so each listener is notified at most once per event.
     */
    public void addSelectionListener(VListSelectionListener lsl)
    {
        if ((lsl != null) && !this.changeListeners.contains(lsl)) {
            this.changeListeners.add(lsl);
        }
    }
    
    public void removeSelectionListener(VListSelectionListener lsl)
    {
        this.changeListeners.remove(lsl);
    }
    
    /**
     * While the user drags, JList sends events with the adjusting flag set, followed by a final
     * event without it. Only that final event reaches the listeners.
     */
    public void valueChanged(ListSelectionEvent lse)
    {
        Iterator i = this.changeListeners.iterator();
        while (i.hasNext()) {
            VListSelectionListener lsl = (VListSelectionListener)i.next();
            if (lse.getValueIsAdjusting()) {
                // ignore while the selection is still adjusting
            } else
            {
                lsl.selectionChanged(this);
            }
        }
    }
    
    // ------------------------------------------------------------------------

    /* double-clicked item at 'index' */
    protected void doubleClicked(int index)
    {
        // The index may be -1 for an empty list; subclasses override this method to use it. By
        // default a double-click calls fireAction.
        this.fireAction();
    }

    /* single-clicked item at 'index' */
    protected void singleClicked(int index)
    {
        // ignore
    }

    // ------------------------------------------------------------------------

    public VContextMenu setContextMenu(JPopupMenu popup)
    {
        // The context menu is attached to the inner JList rather than to this box, so right-clicks
        // on the list rows trigger it.
        return VContextMenu.setContextMenu(this.listArea, popup);
    }

    public VContextMenu setContextMenu(VPopupMenuProvider popupProv)
    {
        return VContextMenu.setContextMenu(this.listArea, popupProv);
    }

    public VContextMenu getContextMenu()
    {
        return VContextMenu.getContextMenu(this.listArea);
    }

    // ------------------------------------------------------------------------

    public void setListData(Component items[])
    {
        // Each array overload builds a new Vector through ListTools and replaces both listData and
        // the JList contents.
        this.listData = (Vector<Object>)ListTools.toList(items, new Vector<Object>());
        this.listArea.setListData(this.listData);
    }

    public void setListData(String items[])
    {
        this.listData = (Vector<Object>)ListTools.toList(items, new Vector<Object>());
        this.listArea.setListData(this.listData);
    }

    public void setListData(VListItem items[])
    {
        this.listData = (Vector<Object>)ListTools.toList(items, new Vector<Object>());
        this.listArea.setListData(this.listData);
    }

    public void setListData(java.util.List<?> items)
    {
        // A null list becomes an empty Vector, so after this overload listData is never null.
        this.listData = (items != null)? new Vector<Object>(items) : new Vector<Object>();
        this.listArea.setListData(this.listData);
    }

    public java.util.List<Object> getListData()
    {
        // Returns the live Vector handed to the JList, not a copy; this is null before any
        // setListData call.
        return this.listData;
    }

    public int getListSize()
    {
        // Reports 0 both before any data is set and for an empty list.
        return ListTools.isEmpty(this.listData)? 0 : this.listData.size();
    }

    public Object getValueAt(int ndx)
    {
        // Out-of-range indexes return null instead of throwing; for example, with 3 values,
        // getValueAt(3) and getValueAt(-1) both give null.
        if (ListTools.isEmpty(this.listData)) {
            return null;
        } else
        if ((ndx >= 0) && (ndx < this.listData.size())) {
            return this.listData.get(ndx);
        } else {
            return null;
        }
    }

    public VListItem getItemAt(int ndx)
    {
        Object val = this.getValueAt(ndx);
        // Returns null when the value is not a VListItem, for example when the data was set from
        // String items.
        return (val instanceof VListItem)? (VListItem)val : null;
    }

    public void clearSelection()
    {
        this.listArea.clearSelection();
    }

    public void setSelectedIndex(int ndx)
    {
        // A negative index clears the selection. VJList.setSelectedIndex also ignores indexes at
        // or past the list size, so setSelectedIndex(10) on a 3-row list changes nothing.
        if (ndx >= 0) {
            this.listArea.setSelectedIndex(ndx);
        } else {
            this.listArea.clearSelection();
        }
    }

    public int getSelectedIndex()
    {
        return this.listArea.getSelectedIndex();
    }

    public int[] getSelectedIndices()
    {
        return this.listArea.getSelectedIndices();
    }

    public void setSelectedValue(Object val, boolean scroll)
    {
        // JList finds the value by equals() against the model elements and scrolls to it when
        // scroll is true.
        this.listArea.setSelectedValue(val, scroll);
    }

    public void setSelectedValue(Object val)
    {
        this.setSelectedValue(val, true);
    }

    public Object getSelectedValue()
    {
        return this.listArea.getSelectedValue();
    }

    public Object[] getSelectedValues()
    {
        return this.listArea.getSelectedValues();
    }

    // ----------------------------------

    public VListItem getSelectedItem()
    {
        Object obj = this.listArea.getSelectedValue();
        return (obj instanceof VListItem)? (VListItem)obj : null;
    }

    public VListItem[] getSelectedItems()
    {
        // A null selection array gives an empty result; an empty selection also gives an empty
        // array.
        Object obj[] = this.listArea.getSelectedValues();
        if (obj == null) {
            return new VListItem[0];
        }
        VListItem item[] = new VListItem[obj.length];
        for (int i = 0; i < obj.length; i++) {
            // Returns null, not a partial array, as soon as any selected value is not a VListItem;
            // a selection of one VListItem and one String gives null.
            if (!(obj[i] instanceof VListItem)) {
                return null;
            }
            item[i] = (VListItem)obj[i];
        }
        return item;
    }

    // ----------------------------------

    public void selectItemAt(Point p)
    {
        JList jv = this.getJList();
        // The point is taken in this box's coordinates and converted to the JList's, because the
        // box and the scroll pane offset the list.
        Point jp = SwingUtilities.convertPoint(this, p, jv);
        int ndx = jv.locationToIndex(jp);
        // locationToIndex picks the nearest row, so a point below the last row selects the last
        // row. An empty list yields -1, which VJList ignores.
        jv.setSelectedIndex(ndx);
    }

    // ------------------------------------------------------------------------

    public void setCellRenderer(ListCellRenderer cr)
    {
        this.listArea.setCellRenderer(cr);
    }

    // ------------------------------------------------------------------------

    public int getFixedCellHeight()
    {
        // VListCellRenderer reads this value as its preferred height. A positive fixed height
        // therefore sets both the row height and the renderer height, while JList's default of -1
        // leaves each row at its natural height.
        return this.listArea.getFixedCellHeight();
    }

    /**
    *** Sets the fixed cell height.
    *** @param h  The new fixed cell height
    **/
    public void setFixedCellHeight(int h)
    {
        this.listArea.setFixedCellHeight(h);
    }

    // ------------------------------------------------------------------------

    public void resetKeyboardActions()
    {
        super.resetKeyboardActions();
        // Clears the keyboard actions of both the box and the inner JList, since each holds its
        // own bindings.
        this.listArea.resetKeyboardActions();
    }

    // ------------------------------------------------------------------------

    public static class VListCellRenderer
        extends DefaultListCellRenderer
        implements ListCellRenderer<Object>
    {

        /**
         * Values of 0 or below mean getPreferredSize keeps the label's own height.
         */
        private int prefHeight = -1;

        public VListCellRenderer()
        {
            super();
        }

        /* return the component that will be displayed */
        public Component getListCellRendererComponent(JList list, Object val, int index, boolean isSel, boolean focus)
        {
// This is a bit of a hack to support VBox within a DefaultListCellRenderer
if (val instanceof VBox) {
    // A VBox value is its own renderer component. It is never given selection colours, only the
    // enabled state, the fixed cell height and opacity.
    VBox vb = (VBox)val;
    vb.setEnabled(list.isEnabled());
    vb.setPreferredHeight(list.getFixedCellHeight());
    vb.setOpaque(true); // selection background
    return vb;
} else
if (val instanceof Component) { // includes VSeparator
    // Other Component values, such as separators, are returned unchanged and get no enabled,
    // selection or height styling.
    return (Component)val;
}
            // Anything else, including VListItem, is drawn by the default label using toString(),
            // which for a VListItem is its user object's text. The adjustments below are then
            // applied.
            super.getListCellRendererComponent(list,val,index,isSel,focus);
            return adjustsRendererComponent(list,val,index,isSel,focus);
        }

        protected Component adjustsRendererComponent(JList list, Object val, int index, boolean isSel, boolean focus)
        {
            // 'this' must be a Component subclass ("JLabel" is default)
            this.setEnabled(list.isEnabled());
            // Passes the list's fixed cell height on to getPreferredSize; the JList default of -1
            // leaves the label's height unchanged.
            this.setPreferredHeight(list.getFixedCellHeight());
            this.setOpaque(true);
            return this;
        }

        public void setPreferredHeight(int height)
        {
            this.prefHeight = height;
        }
        
        public Dimension getPreferredSize()
        {
            Dimension d = super.getPreferredSize();
            // For example, a label preferred at 80x16 with prefHeight 24 reports 80x24; with
            // prefHeight -1 it reports 80x16.
            if ((d != null) && (this.prefHeight > 0)) {
                d = new Dimension(d.width, this.prefHeight);
            }
            return d;
        }

    }
    
    protected ListCellRenderer createListCellRenderer()
    {
        return new VListCellRenderer();
    }

    // ------------------------------------------------------------------------

    protected JList createJList()
    {
        // Subclasses may return another JList. If it is not a VJList, the key-binding setters on
        // VList have no effect.
        return new VJList();
    }

    public static class VJList
        extends JList
    {
        private CustomKeyBindingHandler keyBindingHandler = null;
        /**
         * Starts in NORMAL mode; keyBindingHandler is only consulted in CUSTOM mode.
         */
        private int                     keyBindingMode    = VList.KEY_BINDING_NORMAL;

        public VJList()
        {
            super();
        }

        // ----------------------------

        // return the list element at the specified point
        protected Object getElementAtPoint(Point p)
        {
            int ndx = this.locationToIndex(p);
            // An empty list gives index -1 and a null element, which isElementEnabledAtPoint
            // treats as enabled.
            return (ndx >= 0)? this.getModel().getElementAt(ndx) : null;
        }

        // return true if the element at the specified point is enabled
        protected boolean isElementEnabledAtPoint(Point p)
        {
            Object item = this.getElementAtPoint(p);
            // JSeparator elements always count as disabled. VListItems follow isEnabled(), which
            // their constructor sets false when there is no user object or when the user object is
            // a JSeparator. Every other value counts as enabled.
            if (item instanceof JSeparator) {
                return false;
            } else
            if (item instanceof VListItem) {
                if (!((VListItem)item).isEnabled()) {
                    return false;
                }
            }
            return true;
        }

        // process mouse events
        protected void processMouseEvent(MouseEvent me)
        {
            int eventID = me.getID();

            // We want to avoid selecting (and thus highlighting) separators,
            // and we want to allow clicks on separators to still set focus to
            // this jlist.

            if (!this.isElementEnabledAtPoint(me.getPoint())) {
                // Presses, releases and drags over a disabled row are all dropped, so JList never
                // selects it. A click still requests focus, so keyboard navigation keeps working.
                if (eventID == MouseEvent.MOUSE_CLICKED) {
                    this.requestFocus();
                }
                return;
            }

            int currNdx = this.getSelectedIndex();
            Object item = (currNdx >= 0)? this.getModel().getElementAt(currNdx) : null;
            if (item instanceof VListItem) {
                VListItem vli = (VListItem)item;
                // While the current selection is a disabled VListItem that allows Next or
                // Previous, every mouse event in the list is dropped. Only the key navigation in
                // getNextIndex can then move the selection off it.
                if (!vli.isEnabled() && (vli.allowSelectNext() || vli.allowSelectPrevious())) {
                    // the current disabled item may only be left via Previous/Next navigation
                    Print.logDebug("Only Previous/Next allowed on disabled VListItem");
                    if (eventID == MouseEvent.MOUSE_CLICKED) {
                        this.requestFocus();
                    }
                    return;
                }    
            }

            super.processMouseEvent(me);
        }

        protected void processMouseMotionEvent(MouseEvent me)
        {
            // Motion events over disabled rows are dropped, so drag selection does not highlight
            // them.
            if (this.isElementEnabledAtPoint(me.getPoint())) {
                super.processMouseMotionEvent(me);
            }
        }

        // ----------------------------

        public int getKeyBindingMode()
        {
            return this.keyBindingMode;
        }

        public void setKeyBindingMode(int mode)
        {
            // For example, 5 becomes CUSTOM and keeps any handler already set, 1 becomes NORMAL
            // and drops the handler, and -3 becomes NONE.
            if (mode <= VList.KEY_BINDING_NONE) {
                this.keyBindingHandler = null; 
                this.keyBindingMode    = VList.KEY_BINDING_NONE; 
            } else
            if (mode >= VList.KEY_BINDING_CUSTOM) {
                this.keyBindingMode    = VList.KEY_BINDING_CUSTOM; 
            } else {
                this.keyBindingHandler = null; 
                this.keyBindingMode    = mode; 
            }
        }

        public void setKeyBindingHandler(CustomKeyBindingHandler kbh)
        {
            // Setting a handler always switches to CUSTOM mode; passing null always returns to
            // NORMAL, even from NONE.
            if (kbh != null) {
                this.keyBindingHandler = kbh;
                this.keyBindingMode    = VList.KEY_BINDING_CUSTOM;
            } else {
                this.keyBindingHandler = null;
                this.keyBindingMode    = VList.KEY_BINDING_NORMAL; 
            }
        }

        public void setAllowKeyBindings(boolean allow)
        {
            // Disallowing key bindings selects NONE, which also discards any custom handler.
            this.setKeyBindingMode(allow? VList.KEY_BINDING_NORMAL : VList.KEY_BINDING_NONE);
        }

        // ----------------------------

        /**
        *** process key binding event.
        *** @param ks
        *** @param e
        *** @param condition
        *** @param pressed
        *** @return True if processed, false if not.
        **/
        protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
        {

            /* (left)(up) = previous, (right)(down) = next */
            int kc = e.getKeyCode();
            switch (this.getKeyBindingMode()) {
                case VList.KEY_BINDING_NONE:
                    // Returns without calling JList's processing, so none of the list's own key
                    // bindings run.
                    return false;    
                case VList.KEY_BINDING_NORMAL:
                    boolean rtn = super.processKeyBinding(ks, e, condition, pressed);
                    // Every key binding that reaches the list in NORMAL mode is logged at info
                    // level, including key releases.
                    Print.logInfo("keyBinding: Stroke=" + ks + " Code=" + e.getKeyCode() + " Cond=" + condition + " Press=" + pressed + " Rtn=" + rtn);
                    return rtn;
                case VList.KEY_BINDING_CUSTOM:
                    if (this.keyBindingHandler != null) {
                        // A custom handler takes over completely; the arrow-key navigation below
                        // is skipped.
                        return this.keyBindingHandler.processKeyBinding(ks, e, condition, pressed);
                    }
                    // Only key presses for the focused list move the selection; releases and
                    // ancestor-window bindings fall through to return false.
                    if ((condition == JComponent.WHEN_FOCUSED) && pressed) {
                        int ndx = -1;
                        switch (kc) {
                            case KeyEvent.VK_LEFT: 
                            case KeyEvent.VK_UP: 
                                ndx = this.getNextIndex(false);
                                break;
                            case KeyEvent.VK_RIGHT: 
                            case KeyEvent.VK_DOWN: 
                                ndx = this.getNextIndex(true);
                                break;
                        }
                        // getNextIndex returns -1 when navigation is blocked or no other eligible
                        // row exists; in that case the selection stays as it is.
                        if (ndx >= 0) {
                            this.setSelectedIndex(ndx);
                        }
                    }               
                    // Returns false even after moving the selection, so the keystroke is not
                    // reported as consumed to Swing's key-binding processing.
                    break;
            }
            return false;

        }

        /**
        *** Gets the next selection index.
        *** @param forward  True for the next index, false for the previous index.
        *** @return The next selection index, or -1 if no next index is available.
        **/
        public int getNextIndex(boolean forward)
        {

            /* list model */
            ListModel model = this.getModel();

            /* get list size */
            int size = model.getSize();
            // An empty model gives -1.
            if (size <= 0) {
                return -1;
            }

            /* get selection index */
            int start = this.getLeadSelectionIndex();
            int index = start;
            // With no lead selection the first row, index 0, is returned for either direction,
            // even if it is a separator or a disabled item.
            if (index < 0) {
                return 0;
            }

            /* check against VListItem.allowSelectNext/Previous() (start item) */
            Object thisItem = model.getElementAt(index);
            if (thisItem instanceof VListItem) {
                VListItem vli = (VListItem)thisItem;
                // The item being left decides whether leaving is allowed in this direction;
                // disallowed moves return -1 without scanning.
                if (forward) {
                    if (!vli.allowSelectNext()) { return -1; }
                } else {
                    if (!vli.allowSelectPrevious()) { return -1; }
                }
            }

            /* determine next element */
            Object newItem;
            // The scan steps in the requested direction and wraps around at either end. With [A,
            // separator, B] and A selected, forward skips index 1 and returns 2, and backward
            // wraps straight to 2.
            for (;;) {
                if (forward) {
                    if (++index >= size) {
                        index = 0;
                    }
                } else {
                    if (--index < 0) {
                        index = size - 1;
                    }
                }
                // Coming back to the start row means no other row qualifies, so -1 is returned;
                // this also ends the loop when every other row is disabled.
                if (index == start) {
                    return -1;
                }
                newItem = model.getElementAt(index);
                if (newItem instanceof JSeparator) {
                    // skip separators
                } else
                if (newItem instanceof VListItem) {
                    VListItem vli = (VListItem)newItem;
                    if (vli.isSeparator()) { // possibly redundant
                        // skip separators
                    } else
                    if (!vli.isEnabled())  {
                        // skip disabled items
                    } else {
                        // new item is valid
                        break;
                    }
                } else {
                    // otherwise valid
                    break;
                }
            }

            /* return new selection index */
            return index;

        }

        public void setSelectedIndex(int index)
        {
            // Negative and out-of-range indexes are ignored and leave the current selection
            // unchanged; for example, with 3 rows, index 3 changes nothing.
            if ((index >= 0) && (index < this.getModel().getSize())) {
                super.setSelectedIndex(index);
            }
        }

        /**
        *** Safer override of getNextMatch(...) method, skipping disabled items
        *** @param prefix  The prefix to search for
        *** @param startIndex  The index in the list at which to start the search
        *** @param bias  Either Position.Bias.Forward or Position.Bias.Backward
        *** @return The next matching index, or -1 if there is none.
        **/
        public int getNextMatch(String prefix, int startIndex, Position.Bias bias)
        {
            try {
                int searchNdx = startIndex;
                ListModel model = this.getModel();
                int max = model.getSize();
                int last = -1;
                for (;;) {
                    // JList matches the prefix against each element's string form and wraps around
                    // the list. It throws IllegalArgumentException for a null prefix or an
                    // out-of-range start, and the catch below turns that into -1.
                    int ndx = super.getNextMatch(prefix, searchNdx, bias);
                    if (ndx < 0) {
                        return ndx; // no more matches
                    }
                    Object item = model.getElementAt(ndx);
                    if (!(item instanceof VListItem) || ((VListItem)item).isEnabled()) {
                        return ndx;
                    }
                    // Seeing the first disabled match again means every match is disabled.
                    if (last == ndx) {
                        return -1; // searched all items
                    }
                    if (last < 0) {
                        last = ndx; // save first;
                    }
                    // Search resumes just past the disabled match, in the bias direction, and wraps.
                    // For example, with 5 items and a disabled match at 4, forward continues from 0.
                    searchNdx = (bias == Position.Bias.Backward)? ((ndx + max - 1) % max) : ((ndx + 1) % max);
                }
            } catch (IllegalArgumentException iae) { 
                return -1;
            }
        }

    }

    // ------------------------------------------------------------------------

    public static class PartitionCellRenderer
        extends VBox
        implements ListCellRenderer
    {

        /**
         * Holds one label per entry in the width array, in the order the columns are added.
         */
        private PartitionText partition[] = null;

        public PartitionCellRenderer()
        {
            // A single partition of width -1, whose width then follows its text.
            this(new int[] { -1 });
        }

        public PartitionCellRenderer(int width[])
        {
            super(null, null, false);
            this.setOpaque(true);
            // One constraints object is reused for every add; GridBagLayout copies the constraints
            // on each add, so later changes do not affect earlier partitions.
            GridBagConstraints gbc = this.getDefaultGBC();
            VBox.SetGBCX(gbc, 0.0, -1, 1);
            VBox.SetGBCY(gbc, 0.0, 0, 1);
            gbc.anchor = GridBagConstraints.WEST;

            this.partition = new PartitionText[width.length];
            for (int i = 0; i < width.length; i++) {
                // Every partition has a fixed height of 14; its width comes from the array entry.
                Dimension d = new Dimension(width[i], 14);
                this.partition[i] = new PartitionText(d);
                // The last partition stretches horizontally. The filler panel added after the loop
                // uses the same settings, so the two share the spare width.
                if (i == (width.length - 1)) {
                    // final partition
                    gbc.weightx = 0.5;
                    gbc.fill    = GridBagConstraints.HORIZONTAL;
                }
                this.add(this.partition[i], gbc);
            }
            this.add(new JPanel(), gbc); // used for nice box fill
        }

        public boolean isOpaque()
        {
            // Always reports opaque, whatever setOpaque was given, so the row background is always
            // painted.
            return true;
        }

        /* return the component that will be displayed */
        public Component getListCellRendererComponent(JList list, Object val, int index, boolean isSel, boolean focus)
        {

            // The colours are set before setPartitionValues runs, because it reads them back
            // through getBackground and getForeground.
            this.setBackground(isSel?list.getSelectionBackground():list.getBackground());
            this.setForeground(isSel?list.getSelectionForeground():list.getForeground());
            this.setPartitionValues(list, val, isSel);
            this.setOpaque(true);
            return this;

        }

        public void setPartitionValues(JList list, Object val, boolean isSel)
        {
            // By default only partition 0 is filled, with the value's text. Since one renderer
            // instance draws every row, other partitions keep the text left by the last row that
            // set them unless a subclass fills them.
            this.setPartition(
                0, 
                val.toString(),
                this.getBackground(),
                this.getForeground(),
                list.getFont());
        }

        public void setPartition(int i, String text, Color bg, Color fg, Font font)
        {
            // Indexes past the last partition are ignored, so a subclass can write more columns
            // than exist without error.
            if ((this.partition != null) && (i < this.partition.length)) {
                // The leading space pads the text away from the column edge.
                this.partition[i].setText(" " + text);
                this.partition[i].setEnabled(true);
                this.partition[i].setFont(font);
                this.partition[i].setBackground(bg);
                this.partition[i].setForeground(fg);
                this.partition[i].setOpaque(true);
            }
        }

        public class PartitionText
            extends JLabel
        {
            private Dimension d = null;
            public PartitionText(Dimension d)
            {
                super();
                this.d = d;
            }
            public Dimension getPreferredSize()
            {
                // 'this.d' is used as an initial 'preferred' size.
                // if 'width' is <= 0 then 'super.getPreferredSize()' is called
                // to determine the preferred width
                if (this.d.width <= 0) {
                    int w = super.getPreferredSize().width;
                    return new Dimension(w, this.d.height);
                } else {
                    return this.d;
                }
            }
        }

    }

    // ------------------------------------------------------------------------

}
