/*
 * Builds a master-detail panel: a list on the left of a horizontal split pane and, on the right, a
 * container that shows the custom view of whichever list item is selected. A selection listener
 * swaps the right-hand view and refreshes the Back and Next buttons placed in the status area.
 * Arrow keys and those buttons both go through selectNext and selectPrevious. These skip
 * separators and honour each item's allowSelectNext and allowSelectPrevious; selectNext also lets
 * an ItemValidator veto the move. One key binding handler is created lazily and shared by the
 * viewer and its list.
 */
package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** VListViewer
**/

public class VListViewer
    extends VBox
{

    // ------------------------------------------------------------------------

    public static final Color COLOR_NORMAL_BACKGROUND = new Color(246,246,255);
    public static final Color COLOR_SELECT_BACKGROUND = new Color(235,235,255);

    // ------------------------------------------------------------------------

    private VList               listView                = null;
    /**
     * Right-hand pane whose content area holds the default view or the selected item's custom
     * view; setCustomView replaces that content.
     */
    private VBox                customContainer         = null;
    private VSplitPane          splitView               = null;
    /**
     * Both buttons are created only inside the constructor's button block, and
     * updateButtonEnabledState dereferences them.
     */
    private VButton             prevButton              = null;
    private VButton             nextButton              = null;

    /**
     * Cached by getCustomKeyBindingHandler so the list and this viewer share one instance.
     */
    private VList.CustomKeyBindingHandler keyBindingHandler = null;
    
    // ------------------------------------------------------------------------

    public VListViewer(String listTitle)
    {
        // A width of -1 leaves the list's preferred width untouched, since setPreferredListWidth
        // ignores values of zero or less.
        this(null, listTitle, -1, false); // no additional VBox border
    }

    // ------------------------------------------------------------------------

    public VListViewer(String boxTitle, String listTitle, boolean bordered)
    {
        this(boxTitle, listTitle, -1, bordered);
    }
        
    public VListViewer(String boxTitle, String listTitle, int preferredListWidth, boolean bordered)
    {
        super(boxTitle, null, bordered); // no additional border

        /* init list viewer */
        this.listView = this.createVList(listTitle);
        // Each selection change replaces the right-hand view with the selected item's own
        // component, or empties it when nothing is selected, then re-evaluates the Back and Next
        // buttons.
        this.listView.addSelectionListener(new VList.VListSelectionListener() {
            // called when a list item is selected
            public void selectionChanged(VList list) {
                VListItem item = list.getSelectedItem();
                if (item != null) {
                    Component c = item.getCustomView();
                    setCustomView(c);
                } else {
                    setCustomView(null);
                }
                updateButtonEnabledState();
            }
        });
        
        /* init preferred list width */
        this.setPreferredListWidth(preferredListWidth);
        
        /* init custom container */
        this.customContainer = new VBox(null,null,false);
        this.customContainer.setGBCX(0.5, 0, 1);
        this.customContainer.setGBCY(0.5, 0, 1);
        // Subclasses supply this through createDefaultView; the base returns null, so the pane
        // starts empty.
        Component dftView = this.createDefaultView();
        if (dftView != null) {
            this.customContainer.add(dftView, this.customContainer.getDefaultGBC());
        }
        
        /* init list/custom split viewer */
        this.splitView = new VSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.listView, this.customContainer);
        // Continuous layout re-lays out both sides while the divider is dragged rather than only
        // on release.
        this.splitView.setContinuousLayout(true);
        
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.5, 0, 1);
        this.add(this.splitView, this.getDefaultGBC());
        
        boolean ADD_PREV_NEXT_BUTTONS = true;
        if (ADD_PREV_NEXT_BUTTONS) {
            JPanel statusBox = this.getStatusArea();
            GridBagConstraints btnBoxGBC = VBox.NewGBC();
            VBox.SetGBCX(btnBoxGBC, 0.5, 0, 1, 0, 0); // horz-fill, no-insets
            VBox.SetGBCY(btnBoxGBC, 0.0, 1, 1, 0, 5); // no-fill, 5 pixel bot-insets
            // The buttons sit in their own grid bag panel so their placement is independent of the
            // status area's other contents.
            JPanel buttonBox = new JPanel(new GridBagLayout());
            buttonBox.setOpaque(false);
            statusBox.add(buttonBox, btnBoxGBC);
            this.prevButton = new VButton("< Back");
            this.prevButton.resetKeyboardActions();
            // Clicking steps without wrapping, so Back never jumps from the first row to the last.
            this.prevButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    selectPrevious(false);
                }
            });
            GridBagConstraints prevGBC = VBox.NewGBC();
            VBox.SetGBCX(prevGBC, 0.0, 0, 1, 15, 0); // no-fill, 15 pixel left-insets
            VBox.SetGBCY(prevGBC, 0.0, 0, 1, 0, 0); // no-fill, no-insets
            prevGBC.anchor = GridBagConstraints.WEST;
            buttonBox.add(this.prevButton, prevGBC);
            this.nextButton = new VButton("Next >");
            this.nextButton.resetKeyboardActions();
            this.nextButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    selectNext(false);
                }
            });
            GridBagConstraints nextGBC = VBox.NewGBC();
            VBox.SetGBCX(nextGBC, 0.0, 1, 1, 5, 0); // no-fill, 5 pixel left-insets
            VBox.SetGBCY(nextGBC, 0.0, 0, 1, 0, 0); // no-fill, no-insets
            nextGBC.anchor = GridBagConstraints.WEST;
            buttonBox.add(this.nextButton, nextGBC);
            GridBagConstraints fillGBC = VBox.NewGBC();
            // The filler takes the horizontal weight, pushing both buttons to the left edge of the
            // button row.
            VBox.SetGBCX(fillGBC, 0.5, 9, 1, 0, 0); // horz-fill, no-insets
            VBox.SetGBCY(fillGBC, 0.0, 0, 1); // no-fill
            fillGBC.fill = GridBagConstraints.HORIZONTAL;
            JPanel buttonBoxFiller = new JPanel();
            buttonBoxFiller.setOpaque(false);
            buttonBox.add(buttonBoxFiller, fillGBC);
        }

        // With the default createVList, the CustomList constructor has already created and cached
        // the handler, so this returns that same instance.
        this.keyBindingHandler = this.getCustomKeyBindingHandler();

    }
    
    // ------------------------------------------------------------------------
    
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        // All key bindings of the viewer go to the shared handler and super is not consulted, so
        // only focused arrow-key presses are reported as handled.
        return this.getCustomKeyBindingHandler().processKeyBinding(ks, e, condition, pressed);
    }

    // ------------------------------------------------------------------------

    protected void updateButtonEnabledState() {
        // Back is enabled only from row 1 on, and Next only up to the second-to-last row; e.g.
        // with 5 rows and row 4 selected, 4 >= 5 - 1 disables Next. With no selection (-1) both
        // are disabled, and a selected VListItem can further veto either direction.
        int selNdx = this.listView.getSelectedIndex();
        VListItem selItem = this.listView.getSelectedItem();
        if (selNdx <= 0) {
            this.prevButton.setEnabled(false);
        } else {
            this.prevButton.setEnabled((selItem == null) || selItem.allowSelectPrevious());
        }
        if ((selNdx < 0) || (selNdx >= (this.listView.getListSize() - 1))) {
            this.nextButton.setEnabled(false);
        } else {
            this.nextButton.setEnabled((selItem == null) || selItem.allowSelectNext());
        }
    }
    
    // ------------------------------------------------------------------------

    public VList getVList() 
    {
        return this.listView;
    }

    public void addSelectionListener(VList.VListSelectionListener lsl) 
    {
        this.listView.addSelectionListener(lsl);
    }

    public void removeSelectionListener(VList.VListSelectionListener lsl)
    {
        this.listView.removeSelectionListener(lsl);
    }

    public void setListTitle(String title)
    {
        this.getVList().setTitle(title);
    }

    protected Component createDefaultView()
    {
        return null;
    }

    /**
     * Override point; the default list applies this viewer's renderer colors and arrow-key
     * navigation.
     */
    public VList createVList(String listTitle) 
    {
        return new CustomList(listTitle);
    }

    /**
     * Inner rather than static so its constructor can reach the enclosing viewer's key binding
     * handler.
     */
    public class CustomList
        extends VList
    {

        public CustomList(String title) {
            super(title,null,false); // no additional border
            this.setBackground(COLOR_NORMAL_BACKGROUND);
            // Existing keyboard actions are dropped and replaced with the viewer's handler, so
            // arrow keys go through selectNext and selectPrevious and thus skip separators and
            // respect item vetoes.
            Print.logInfo("Resetting all keyboard actions ...");
            this.resetKeyboardActions();
            this.setKeyBindingHandler(getCustomKeyBindingHandler());
            this.setFocusable(true);
         }

        protected ListCellRenderer createListCellRenderer() {
            return new CustomListCellRenderer();
        }

    }

    /**
     * Renders selected rows bold on the selection background and other rows plain on the normal
     * background; disabled VListItems get a dark blue foreground instead of black.
     */
    public static class CustomListCellRenderer
        extends VList.VListCellRenderer
    {
        
        private Font    fontPlain       = null;
        private Font    fontBold        = null;
        private Border  border          = null;
        private Color   selectBackground = null;
        private Color   normalForeground = null;
        private Color   disabledForeground = null;

        public CustomListCellRenderer() {
            super();
            this.border = new EmptyBorder(1,1,1,1);
            this.fontPlain = VBox.FONT_DIALOG_PLAIN(12);
            this.fontBold  = VBox.FONT_DIALOG_BOLD(12);
            this.selectBackground = COLOR_SELECT_BACKGROUND;
            this.normalForeground = new Color(  0,  0,  0);
            this.disabledForeground = new Color(  0,  0,180);
        }

        protected Component adjustsRendererComponent(
            JList    list , 
            Object   val, 
            int      row, 
            boolean  sel, 
            boolean  foc ) 
        {
            this.setBorder(this.border);
            if (sel) {
                this.setBackground(this.selectBackground);
                this.setFont(this.fontBold);
            } else {
                this.setBackground(COLOR_NORMAL_BACKGROUND);
                this.setFont(this.fontPlain);
            }
            if (val instanceof VListItem) {
                // Only VListItem values get an enabled-dependent foreground.
                this.setForeground(((VListItem)val).isEnabled()?this.normalForeground:this.disabledForeground);
            }
            this.setOpaque(true);
            this.setEnabled(list.isEnabled());
            this.setPreferredHeight(list.getFixedCellHeight());
            return this;
        }
    }

    // ------------------------------------------------------------------------

    public void setPreferredListWidth(int width)
    {
        if (width > 0) {
            this.listView.setPreferredWidth(width);
        }
    }
    
    public void setListItems(List<VListItem> items)
    {
        // Each item contributes its getListObject() rather than itself, so the list holds whatever
        // that method returns; an empty or null list clears the list data.
        if (!ListTools.isEmpty(items)) {
            List<Object> objList = new Vector<Object>();
            for (VListItem vli : items) {
                objList.add(vli.getListObject());
            }
            this.listView.setListData(objList);
        } else {
            this.listView.setListData((List)null);
        }
    }
    
    /**
     * Same conversion as the List overload, applied to an array.
     */
    public void setListItems(VListItem items[])
    {
        if (!ListTools.isEmpty(items)) {
            List<Object> objList = new Vector<Object>();
            for (VListItem vli : items) {
                objList.add(vli.getListObject());
            }
            this.listView.setListData(objList);
        } else {
            this.listView.setListData((List)null);
        }
    }

    // ------------------------------------------------------------------------

    public VListItem getSelectedItem()
    {
        return this.listView.getSelectedItem();
    }
    
    public void setSelectedItem(String key)
    {

        /* previously selected item allow change? */
        VListItem selItem = this.getSelectedItem();
        // Leaving the current item requires its validateCustomView to pass, while reselecting the
        // same key skips that check; on failure the selection stays unchanged.
        if ((selItem != null) && !selItem.getKey().equals(key) && !selItem.validateCustomView()) {
            return; // previously selected item did not allow change
        }

        /* select new item */
        if (StringTools.isBlank(key)) {
            // A blank key clears the selection instead of searching.
            this.clearSelection();
        } else {
            List<Object> list = this.listView.getListData();
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                // Only list entries that are VListItem instances can match, and the first one
                // whose key equals the argument is selected.
                if (item instanceof VListItem) {
                    if (key.equals(((VListItem)item).getKey())) { 
                        this.listView.setSelectedIndex(i);
                        return;
                    }
                }
            }
            // With no match the selection is cleared rather than left on the previous item.
            this.clearSelection();
        }
        
    }
    
    public void clearSelection() 
    {
        this.listView.clearSelection();
    }

    // ------------------------------------------------------------------------

    public void selectNext(boolean wrap) 
    {
        int size = this.listView.getListSize();
        if (size > 0) {
            int selNdx = this.listView.getSelectedIndex();
            // With no selection (-1), index 0 is the first candidate and no current value is asked.
            Object selVal = this.listView.getValueAt(selNdx);
            // An ItemValidator at the current row can block the move and is asked with verbose set
            // to true; selectPrevious does not consult it.
            if (selVal instanceof ItemValidator) {
                if (!((ItemValidator)selVal).isListItemValid(true)) {
                    return; // previous list item did not validate
                }
            }
            if ((selVal instanceof VListItem) && !((VListItem)selVal).allowSelectNext()) {
                return; // currently selected item does not allow a change
            }
            // Walks forward from the current row. Without wrap, reaching the last row ends the
            // search with the selection unchanged; with wrap the index rolls from size-1 back to
            // 0.
            for (int newNdx = selNdx;;) {
                if (wrap) {
                    newNdx = (newNdx + 1) % size;
                } else if ((newNdx + 1) < size) {
                    newNdx++;
                } else {
                    // unable to change selection
                    return;
                }
                Object newVal = this.listView.getValueAt(newNdx);
                // JSeparator entries and VListItems flagged as separators are stepped over, so
                // this method never selects them.
                if (newVal instanceof JSeparator) {
                    continue;
                } else
                if ((newVal instanceof VListItem) && ((VListItem)newVal).isSeparator()) {
                    continue;
                } else {
                    this.listView.setSelectedIndex(newNdx);
                    return; // newly selected item found
                }
            }
        }
    }

    public void selectPrevious(boolean wrap) 
    {
        int size = this.listView.getListSize();
        if (size > 0) {
            int selNdx = this.listView.getSelectedIndex();
            // With no selection the walk starts at row 0. Without wrap nothing is then selected;
            // with wrap (0 + size - 1) % size picks the last row, e.g. row 4 of 5.
            if (selNdx < 0) { selNdx = 0; }
            Object selVal = this.listView.getValueAt(selNdx);
            if ((selVal instanceof VListItem) && !((VListItem)selVal).allowSelectPrevious()) {
                return;
            }
            for (int newNdx = selNdx;;) {
                if (wrap) {
                    // Adding size before subtracting keeps the modulo non-negative: from row 0 of
                    // 5, (0 + 5 - 1) % 5 = 4.
                    newNdx = (newNdx + size - 1) % size;
                } else if (newNdx > 0) {
                    newNdx--;
                } else {
                    // unable to change selection
                    return;
                }
                Object newVal = this.listView.getValueAt(newNdx);
                if (newVal instanceof JSeparator) {
                    continue;
                } else
                if ((newVal instanceof VListItem) && ((VListItem)newVal).isSeparator()) {
                    continue;
                } else {
                    this.listView.setSelectedIndex(newNdx);
                    return; // newly selected item found
                }
            }
        }
    }
    
    // ------------------------------------------------------------------------

    public VList.CustomKeyBindingHandler getCustomKeyBindingHandler()
    {
        // Created once and cached; the CustomList constructor and the viewer's constructor both
        // reach it through here.
        if (this.keyBindingHandler == null) {
            this.keyBindingHandler = new VList.CustomKeyBindingHandler() {
                public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
                    // Only presses delivered while the component has focus are handled; releases
                    // and ancestor or window bindings fall through as unhandled.
                    if ((condition == JComponent.WHEN_FOCUSED) && pressed) {
                        int kc = e.getKeyCode();
                        boolean wrap = false;
                        // Left and Up step back and Right and Down step forward, neither wrapping;
                        // returning true marks the key as consumed.
                        switch (kc) {
                            case KeyEvent.VK_LEFT:
                            case KeyEvent.VK_UP:
                                selectPrevious(wrap);
                                return true;
                            case KeyEvent.VK_RIGHT:
                            case KeyEvent.VK_DOWN:
                                selectNext(wrap);
                                return true;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            };
        }
        return this.keyBindingHandler;
    }

    // ------------------------------------------------------------------------
    
    public VBox getCustomContainer()
    {
        return this.customContainer;
    }

    protected void setCustomView(Component comp) {
        // Clears the container's content area and validates it before adding the new view, then
        // validates and repaints again so the split pane shows the new component.
        JPanel container = this.customContainer.getContainerArea();
        container.removeAll();
        this.customContainer.invalidate();
        this.customContainer.validate();
        if (comp != null) {
            GridBagConstraints gbc = this.customContainer.getDefaultGBC();
            this.customContainer.add(comp, gbc);
            // VBox views are refreshed each time they are shown.
            if (comp instanceof VBox) { ((VBox)comp).refresh(); }
        }
        this.customContainer.invalidate();
        this.customContainer.validate();
        this.customContainer.repaint();
    }

    // ------------------------------------------------------------------------
    
    public VContextMenu setContextMenu(JPopupMenu popup)
    {
        // Context menus are attached to the list, not to the detail pane.
        return this.listView.setContextMenu(popup);
    }

    public VContextMenu setContextMenu(VPopupMenuProvider popupProv)
    {
        return this.listView.setContextMenu(popupProv);
    }
    
    public VContextMenu getContextMenu()
    {
        return this.listView.getContextMenu();
    }

    // ------------------------------------------------------------------------
    
    public interface ItemValidator
    {
        /**
         * Returning false keeps the selection on the current item; selectNext always passes true
         * for the flag.
         */
        public boolean isListItemValid(boolean verbose);
    }
    
    // ------------------------------------------------------------------------
    
}
