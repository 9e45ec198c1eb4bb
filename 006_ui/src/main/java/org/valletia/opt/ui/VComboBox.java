package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.plaf.basic.ComboPopup;

import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** A ComboBox component
**/

public class VComboBox
    extends VBox
    implements PopupMenuListener
{

    // ----------------------------------------------------------------------------

    public  static final Color  READONLY_BACKGROUND_COLOR          = new Color(220,220,220);
    public  static final Color  READONLY_EDITABLE_BACKGROUND_COLOR = new Color(235,235,235);

    // ----------------------------------------------------------------------------

    private VJComboBox          comboBox                           = null;
    private JPanel              comboFiller                        = null;
    private HashMap<String,Object>   propertyMap                   = null;

    // ----------------------------------------------------------------------------

    /**
    *** Constructor
    **/
    public VComboBox(String title, String label,boolean bordered)
    {
        super(title, label, bordered);

        /* create combo-box */
        this.comboBox = this.createComboBox();
        // getModel casts to DefaultComboBoxModel, so every model installed on comboBox must extend
        // it, as VDefaultComboBoxModel does.
        this.comboBox.setModel(new VDefaultComboBoxModel());
        
        /* item listener: mark dirty when an item is selected */
        this.comboBox.addItemListener(new ItemListener() {
            // Item events arrive in DESELECTED/SELECTED pairs, and only SELECTED marks the box
            // dirty. Selections made with disableFireAction still send item events, so
            // programmatic selection also marks it dirty.
            public void itemStateChanged(ItemEvent ie) {
                int type = ie.getStateChange();
                if (type == ItemEvent.SELECTED) {
                    VComboBox.this.setDirty();
                }
            }
        });

        /* popup menu listener */
        this.comboBox.addPopupMenuListener(this);

        /* component listeners */
        super.setComponentListeners(this.comboBox);

        /* layout */
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.0, 0, 1);
        this.add(this.comboBox, this.getDefaultGBC());

    }

    // ----------------------------------------------------------------------------

    /**
    *** Constructor
    *** @param items  The combo-box items
    **/
    public VComboBox(String items[])
    {
        this(null, null, false);
        this.setModel(items);
    }

    /**
    *** Constructor
    *** @param items  The combo-box items
    **/
    public VComboBox(Object items[])
    {
        this(null, null, false);
        this.setModel(items);
    }

    /**
    *** Constructor
    *** @param items  The combo-box items
    **/
    public VComboBox(List items)
    {
        this(null, null, false);
        this.setModel(items);
    }

    /**
    *** Constructor
    *** @param items  The combo-box items
    **/
    public VComboBox(Map items)
    {
        this(null, null, false);
        this.setModel(items);
    }

    // ----------------------------------------------------------------------------
    
    /* create JComboBox instance */
    // this allows subclassing of VComboBox to use a different JComboBox implementation
    protected VJComboBox createComboBox()
    {
        return new VJComboBox();
    }

    // ----------------------------------------------------------------------------
    
    public void popupMenuWillBecomeVisible(PopupMenuEvent pme)
    {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent pme)
    {
    }

    public void popupMenuCanceled(PopupMenuEvent pme)
    {
    }

    // ----------------------------------------------------------------------------

    public boolean isPopupVisible()
    {
        return this.comboBox.isPopupVisible();
    }

    // ----------------------------------------------------------------------------

    /* set editable state */
    public void setEditable(boolean editable)
    {
        this.comboBox.setEditable(editable);
    }

    /**
    *** Is editable method
    *** @return True if editable, false otherwise 
    **/
    public boolean isEditable()
    {
        return this.comboBox.isEditable();
    }

    // ----------------------------------------------------------------------------

    /* clear model */
    public void clearModel()
    {
        this.comboBox.setModel(new VDefaultComboBoxModel());
    }
    
    /**
    *** Set the combo-box items (from a String array)
    *** @param items  The combo-box items
    **/
    public void setModel(String items[])
    {
        // The selection is read before the model is replaced. The new model selects its first
        // item, so without this step the previous choice would be lost. In an editable box, text
        // that is not in the new items is put back as well.
        String selItem = this.getSelectedText();
        this.comboBox.setModel(new VDefaultComboBoxModel(items));
        this.propertyMap = null;
        if (this.containsItem(selItem)) {
            this.setSelectedText(selItem);  // keep the selected item
        } else
        if (this.isEditable() && (selItem != null)) {
            this.setSelectedText(selItem);  // keep the selected item
        }
    }

    /**
    *** Set the combo-box items (from an Object array)
    *** @param items  The combo-box items
    **/
    public void setModel(Object items[])
    {
        this.setModel(ListTools.toList(items));
    }

    /**
    *** Set the combo-box items (from a List of Objects)
    *** @param items  The combo-box items
    **/
    public void setModel(List items)
    {
        // * prevent action-events while we add items
        super.setFireActionEnabled(false);
        // An empty model is installed first and then filled. addElement selects the first element
        // added, and the saved selection below overrides that when it can.
        String selItem = this.getSelectedText();
        this.comboBox.setModel(new VDefaultComboBoxModel());
        if (items != null) {
            // Properties are reset only when a list is given. A null list empties the model but
            // keeps the old propertyMap.
            this.propertyMap = null;
            for (Iterator i = items.iterator(); i.hasNext();) {
                Object item = i.next();
                // An Object[] with at least two elements is a {text, property} pair, and pairs
                // with a null text are skipped. A shorter array falls through and is added as a
                // single object.
                if (item instanceof Object[] && ((Object[])item).length >= 2) {
                    Object key = ((Object[])item)[0];
                    if (key != null) {
                        this.addItem(key.toString(), ((Object[])item)[1]);
                    }
                } else {
                    this.addItem(item);
                }
            }
        }
        if (this.containsItem(selItem)) {
            this.setSelectedText(selItem);  // keep the selected item
        } else
        if (this.isEditable() && (selItem != null)) {
            this.setSelectedText(selItem);  // keep the selected item
        }
        // * resume action-events
        super.setFireActionEnabled(true);
    }

    /**
    *** Set the combo-box items (from a Map of Objects)
    *** @param items  The combo-box items
    **/
    public void setModel(Map items)
    {
        // * prevent action-events while we add items
        super.setFireActionEnabled(false);
        String selItem = this.getSelectedText();
        this.comboBox.setModel(new VDefaultComboBoxModel());
        this.propertyMap = null;
        // Each key's toString() becomes the item text and its value the property. Items appear in
        // the Map's iteration order.
        for (Iterator i = items.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object val = items.get(key);
            this.addItem(key.toString(), val);
        }
        if (this.containsItem(selItem)) {
            this.setSelectedText(selItem);  // keep the selected item
        } else
        if (this.isEditable() && (selItem != null)) {
            this.setSelectedText(selItem);  // keep the selected item
        }
        // * resume action-events
        super.setFireActionEnabled(true);
    }

    /**
    *** Set the combo-box items (from an Object[][] array)
    *** @param items  The combo-box items
    **/
    // setModel({ {'key','value'}, {'key','value'}, ...} );
    public void setModel(Object items[][])
    {
        // * prevent action-events while we add items
        super.setFireActionEnabled(false);
        String selItem = this.getSelectedText();
        this.comboBox.setModel(new VDefaultComboBoxModel());
        this.propertyMap = null;
        for (int i = 0; i < items.length; i++) {
            // Rows with fewer than two elements, or with a null key or value, are skipped.
            Object key = ((items[i].length > 0)? items[i][0] : null);
            Object val = ((items[i].length > 1)? items[i][1] : null);
            if ((key != null) && (val != null)) {
                this.addItem(key.toString(), val);
            }
        }
        if (this.containsItem(selItem)) {
            this.setSelectedText(selItem);  // keep the selected item
        } else
        if (this.isEditable() && (selItem != null)) {
            this.setSelectedText(selItem);  // keep the selected item
        }
        // * resume action-events
        super.setFireActionEnabled(true);
    }

    // Note: use this method with caution, as it can bypass critical code in some methods!
    public DefaultComboBoxModel getModel()
    {
        return (DefaultComboBoxModel)this.comboBox.getModel();
    }
   
    // ----------------------------------------------------------------------------

    /**
    *** Add an item
    *** @param items  The combo-box items
    **/
    public void addItem(Object items[])
    {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                this.addItem(items[i]);
            }
        }
    }

    /**
    *** Add an item
    *** @param item The Object to add
    **/
    public void addItem(Object item)
    {
        // A Component is added as it is, with no property. The renderer draws it as itself, and
        // VJComboBox.setSelectedItem ignores it.
        if (item instanceof Component) {
            this.getModel().addElement(item);
        } else {
            String  key = item.toString();
            // A String gets no property, so it maps to itself. Any other object becomes its own
            // property and is shown by toString(); Integer 5 is added as "5" with property 5.
            Object  val = (item instanceof String)? null : item;
            this.addItem(key, val);
        }
    }

    /**
    *** Add a String item with the specified property Object
    *** @param item  The combo-box item
    *** @param property  The the combo-box item property
    **/
    public void addItem(String item, Object property)
    {
        // A duplicate text is rejected and keeps its first property. Blank text is still added
        // after its stack trace is logged.
        if (!this.containsItem(item)) {
            if (StringTools.isBlank(item)) {
                Print.logStackTrace("Adding an empty String!");
            }
            this.getModel().addElement(item);
            this.setItemProperty(item, property);
        } else {
            Print.logError("Item already exists: " + item);
        }
    }

    /**
    *** Add a String item with the specified int property
    *** @param item The the combo-box item
    *** @param property The combo-box item property
    **/
    public void addItem(String item, int property)
    {
        this.addItem(item, new Integer(property));
    }

    // ----------------------------------------------------------------------------
    
    /**
    *** Returns the Model items as a List
    *** @return A List of the Model items
    **/
    public List<Object> getItemList()
    {
        List<Object> list = new Vector<Object>();
        DefaultComboBoxModel model = this.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            list.add(model.getElementAt(i));
        }
        return list;
    }

    // ----------------------------------------------------------------------------
    
    /**
    *** Associate the specified property Object with the specified item
    *** @param item  The combo-box item
    *** @param property  The associated property Object
    **/
    public void setItemProperty(String item, Object property)
    {
        // propertyMap is created only when the first non-null property arrives, and a null
        // property removes the mapping.
        if ((property != null) || (this.propertyMap != null)) {
            if (this.propertyMap == null) {
                this.propertyMap = new HashMap<String,Object>();
            }
            if (property != null) {
                this.propertyMap.put(item, property);
            } else {
                this.propertyMap.remove(item);
            }
        }
    }

    /**
    *** Returns the Object associated with the specified item
    *** @param item  The combo-box item
    *** @return The associated property Object
    **/
    public Object getItemProperty(Object item)
    {
        if (this.propertyMap != null) {
            Object prop = this.propertyMap.get(item);
            // An item with no property maps to itself, so on a plain String list
            // getSelectedProperty returns the selected text.
            return (prop != null)? prop : item;
        } else {
            return item;
        }
    }

    // ----------------------------------------------------------------------------
    
    /**
    *** Returns the item associated with the specified property
    *** @param findProp  The property to find
    *** @return  The associated item
    **/
    public String getPropertyItem(Object findProp)
    {
        // The fallback is the property's own text, so an unmatched property still yields a usable
        // item string.
        return (findProp != null)? this.getPropertyItem(findProp, findProp.toString()) : null;
    }

    /**
    *** Returns the item associated with the specified property
    *** @param findProp  The property to find
    *** @param dft       The default item to return if the property was not found
    *** @return  The associated item
    **/
    public String getPropertyItem(Object findProp, String dft)
    {   
        if (findProp == null) {
            /* no property to find return null */
            return null;
        } else
        if (this.propertyMap != null) {
            // HashMap order decides which item is returned when several items share an equal
            // property.
            for (Iterator i = this.propertyMap.keySet().iterator(); i.hasNext();) {
                Object item = i.next();
                Object prop = this.propertyMap.get(item);
                if (findProp == prop) {
                    return item.toString();
                } else
                if (findProp.equals(prop)) {
                    return item.toString();
                }
            }
            return dft;
        } else {
            return dft;
        }
    }

    // ----------------------------------------------------------------------------
    
    /**
    *** Returns true if the ComboBox contains the specified item
    *** @param item  The item to find in the combo-box model
    *** @return true if the item was found, false otherwise
    **/
    public boolean containsItem(Object item)
    {
        if (item != null) {
            // The lookup trims the text and getIndexOf matches by equals. Items stored with
            // surrounding spaces, and Component items, are never found by this method.
            return (this.getModel().getIndexOf(item.toString().trim()) >= 0);
        } else {
            return false;
        }
    }

    /**
    *** Set the selected item
    *** @param item  The selected item
    **/
    public void setSelectedItem(Object item)
    {
        this.setSelectedText((item != null)? item.toString().trim() : null);
    }

    /**
    *** Set the selected item
    *** @param item  The selected item
    **/
    public void setSelectedText(String item)
    {
        // The value is first tried as a property and then as item text. With item "Red" holding
        // property "R", setSelectedText("R") selects "Red". Text that matches neither is appended
        // to the model and then selected, so unknown values make the list grow.
        if (!StringTools.isBlank(item)) {
            Object itemProp = null;

            /* first, check for a model item for the specified item as a property */
            Object realItem = this.getPropertyItem(item, null);
            if (realItem != null) {
                itemProp = item;
                item = realItem.toString();
            } else {
                itemProp = this.getItemProperty(item);
            }

            /* check selected item */
            String selItem = this.getSelectedText();
            // Re-selecting the current item is skipped so no item event, and no dirty mark, is
            // produced.
            if (!item.equals(selItem)) {
                DefaultComboBoxModel model = this.getModel();
                if (model.getIndexOf(item) < 0) {
                    model.addElement(item);
                }
                this.comboBox.setSelectedItem(item, true /*disableFireAction*/);
            }
        } else {
            // set to empty item
            String selItem = this.getSelectedText();
            if (selItem != null) {
                this.comboBox.setSelectedItem(null, true /*disableFireAction*/);
            }
        }
    }

    /**
    *** Set the selected item to the item with the specified Object property
    *** @param newProp  The property Object to find
    **/
    public void setSelectedProperty(Object newProp)
    {
        if (newProp != null) {
            Object selProp = this.getSelectedProperty();
            if (!newProp.equals(selProp)) {
                // An unmatched property falls back to its own toString(), which setSelectedText
                // then adds as a new item. For example, setSelectedProperty(7) with no item
                // holding 7 adds and selects "7".
                this.setSelectedItem(this.getPropertyItem(newProp));
            }
        } else {
            /* new property is null */
            Object selProp = this.getSelectedProperty();
            if (selProp != null) {
                this.setSelectedItem(null);
            }
        }
    }

    /**
    *** Set the selected item to the item with the specified int property
    *** @param prop  The property int to find
    **/
    public void setSelectedProperty(int prop)
    {
        this.setSelectedProperty(new Integer(prop));
    }

    /**
    *** Sets the selected value 
    **/
    public void setValue(Object prop)
    {
        this.setSelectedProperty(prop);
    }

    /**
    *** Sets the selected value 
    **/
    public void setValue(int prop)
    {
        this.setSelectedProperty(new Integer(prop));
    }

    // ----------------------------------------------------------------------------

    /**
    *** Returns the selected item
    *** @return  The selected item
    **/
    public Object getSelectedItem()
    {
        return this.comboBox.getSelectedItem();
    }

    /**
    *** Returns the selected item
    *** @return  The selected item
    **/
    public String getSelectedText()
    {
        Object sel = this.getSelectedItem();
        return (sel != null)? sel.toString() : null;
    }

    /**
    *** Returns the selected property Object
    *** @return  The selected property
    **/
    public Object getSelectedProperty()
    {
        return this.getItemProperty(this.getSelectedText());
    }

    /**
    *** Returns the selected value 
    **/
    public Object getValue()
    {
        return this.getSelectedProperty();
    }

    /**
    *** Returns the selected value 
    **/
    public String getStringValue(String dft)
    {
        Object prop = this.getSelectedProperty();
        return (prop != null)? prop.toString() : dft;
    }

    /**
    *** Returns the selected value 
    **/
    public int getIntValue(int dft)
    {
        Object prop = this.getSelectedProperty();
        return StringTools.parseInt(prop,dft);
    }

    // ----------------------------------------------------------------------------

    /**
    *** Returns the selected index
    *** @return  The selected index
    **/
    public int getSelectedIndex()
    {
        return this.comboBox.getSelectedIndex();
    }
    
    /**
    *** Sets the selected index
    *** @param index  The selected index
    **/
    public void setSelectedIndex(int index)
    {
        this.comboBox.setSelectedIndex(index);
    }
    
    // ----------------------------------------------------------------------------

    /**
    *** Notification of read-only state change 
    *** @param readOnly  True if read-only, false otherwise
    **/
    public void readOnlyStateChanged(boolean readOnly)
    {
        // The combo box accepts input only when it is neither read-only nor disabled. Text turns
        // dark gray only when disabled.
        boolean R = readOnly || this._isReadOnly();
        boolean E = this.isEnabled();
        this.comboBox.setEnabled(!R && E); // no access if either read-only *OR* disabled
        this.comboBox.setForeground(E? Color.black : Color.darkGray);
        // Only an editable box has an editor component whose background shows the state.
        if (this.isEditable()) {
            ComboBoxEditor editor = this.comboBox.getEditor();
            Component comp = editor.getEditorComponent();
            if (!R && E) {
                comp.setBackground(Color.white);
            } else {
                comp.setBackground(READONLY_EDITABLE_BACKGROUND_COLOR);
            }
        }
    }

    /**
    *** Notification of enabled state change 
    *** @param enabled  True if enabled, false otherwise
    **/
    public void enabledStateChanged(boolean enabled)
    {
        // comboBox is null until the constructor assigns it after super(), so a call arriving
        // earlier is ignored.
        if (this.comboBox != null) {
            boolean R = this.isReadOnly();
            // The box counts as enabled only when both the argument and this component's own state
            // are enabled.
            boolean E = enabled && this._isEnabled(); // enabled only if both are true
            this.comboBox.setEnabled(E && !R);
            this.comboBox.setForeground(E? Color.black : Color.darkGray);
            if (this.isEditable()) {
                ComboBoxEditor editor = this.comboBox.getEditor();
                Component comp = editor.getEditorComponent();
                if (E && !R) {
                    comp.setBackground(Color.white);
                } else {
                    comp.setBackground(READONLY_EDITABLE_BACKGROUND_COLOR);
                }
            }
        }
    }

    // ----------------------------------------------------------------------------

    /**
    *** Adds a button to the right side of this combo-box 
    *** @param btn  The button to add.
    **/
    public void addButton(VButton btn)
    {
        this.setGBCX(0.0, -1, 0);
        // The button takes the combo box's preferred height, which has already been reduced by 6,
        // so the two line up.
        btn.setPreferredHeight(this.comboBox.getPreferredSize().height);
        this.add(btn, this.getDefaultGBC());
    }

    // ----------------------------------------------------------------------------

    public void setMaximumSize(Dimension size)
    {
        super.setMaximumSize(size);
        // Once a maximum size is set, a filler keeps the combo box from stretching to the full
        // width.
        this.addFiller();
    }

    // ----------------------------------------------------------------------------

    /**
    *** Add filler component (will cause the combo-box to be size to preferred size)
    **/
    public VComboBox addFiller()
    {
        // The filler is added only once, so repeated calls, including every setMaximumSize, do
        // nothing more. The combo box loses its weight and fill and is anchored west, so the
        // filler takes the spare width and the combo box stays at its preferred size.
        if (this.comboFiller == null) {
            this.comboFiller = new JPanel();
            this.comboFiller.setOpaque(false);
            this.setGBCX(0.5, -1, 1);
            this.setGBCY(0.0, 0, 1);
            this.add(this.comboFiller, this.getDefaultGBC());
            GridBagLayout gbl = this.getContainerLayout();
            // GridBagLayout.getConstraints returns a copy, so the edited constraints only take
            // effect once setConstraints stores them back.
            GridBagConstraints gbc = gbl.getConstraints(this.comboBox);
            gbc.weightx = 0.0;
            gbc.fill    = GridBagConstraints.NONE;
            gbc.anchor  = GridBagConstraints.WEST;
            gbl.setConstraints(this.comboBox, gbc);
        }
        return this;
    }
    
    // ----------------------------------------------------------------------------

    /**
    *** VJComboBox 
    **/
    protected class VJComboBox
        extends JComboBox
    {

        /* miscellaneous */
        private int fireActionSuppressCount = 0;

        /* constructor */
        public VJComboBox()
        {
            super();
            this.setRenderer(new VJComboBoxRenderer());
        }

        // preferred size
        public Dimension getPreferredSize() 
        {
            Dimension d = new Dimension(super.getPreferredSize());
            // The preferred height is 6 pixels less than the look-and-feel default.
            d.height -= 6; // reduce height
            return d;
        }
    
        /* fire action */
        protected void fireActionEvent()
        {
            if (this.fireActionSuppressCount == 0) {
                super.fireActionEvent();
            }
        }

        // setModel ---------------------------------------------------------------
    
        /**
        *** Sets the combo-box model
        *** @param model  The model
        **/
        public void setModel(ComboBoxModel model)
        {
            super.setModel(model);
        }

        // setSelectedIndex -------------------------------------------------------------
    
        /**
        *** Set the selected item by the specified index
        *** @param ndx  The selected index ('fireActionEvent' will be called)
        **/
        public void setSelectedIndex(int ndx)
        {
            super.setSelectedIndex(ndx);
        }

        /**
        *** Set the selected item by the specified index
        *** @param ndx  The selected index
        *** @param disableFireAction  True will bypass 'fireActionEvent'
        **/
        public void setSelectedIndex(int ndx, boolean disableFireAction)
        {
            try {
                if (disableFireAction) {
                    this.fireActionSuppressCount++;
                }
                this.setSelectedIndex(ndx);
            } finally {
                if (disableFireAction) {
                    this.fireActionSuppressCount--;
                }
            }
        }

        // setSelectedItem -------------------------------------------------------------
    
        /**
        *** Set the selected item (Component items are ignored)
        *** @param obj  The selected item ('fireActionEvent' will be called)
        **/
        public void setSelectedItem(Object obj)
        {
            // Selecting a Component entry leaves the selection unchanged.
            if (!(obj instanceof Component)) {
                super.setSelectedItem(obj);
            }
        }

        /**
        *** Set the selected item
        *** @param item  The selected item
        *** @param disableFireAction  True will bypass 'fireActionEvent'
        **/
        public void setSelectedItem(Object item, boolean disableFireAction)
        {
            // The finally block restores the counter even if a listener throws. Otherwise action
            // events would stay suppressed for good.
            try {
                if (disableFireAction) {
                    this.fireActionSuppressCount++;
                }
                this.setSelectedItem(item);
            } finally {
                if (disableFireAction) {
                    this.fireActionSuppressCount--;
                }
            }
        }

        // ------------------------------------------------------------------------

        /**
        *** Returns the JList associated with this combo box (if it exists)
        **/
        public JList getJList()
        {
            // This relies on accessible child 0 being the ComboPopup. Any other child gives null.
            Accessible a = this.getUI().getAccessibleChild(this, 0);
            if ((a != null) && (a instanceof ComboPopup)) {
                return ((ComboPopup)a).getList();
            } else {
                return null;
            }
        }
    
    }
    
    // ----------------------------------------------------------------------------

    /**
    *** VJComboBoxRenderer 
    **/
    protected class VJComboBoxRenderer
        extends BasicComboBoxRenderer
    {
    
        public VJComboBoxRenderer()
        {
            super();
        }
        
        public void setForeground(Color color) 
        {
            // While the outer box is enabled, cells always draw in black, including the selected
            // cell, which would otherwise use the list's selection foreground.
            if ((VComboBox.this != null) && (VComboBox.this.isEnabled())) {
                color = Color.black;
            }
            super.setForeground(color);
        }
        
        public void setBackground(Color color) 
        {
            // Cells of a box that is enabled but read-only always get the gray background, which
            // hides the selection highlight.
            if ((VComboBox.this != null) && (VComboBox.this.isEnabled()) && VComboBox.this.isReadOnly()) {
                color = VComboBox.READONLY_BACKGROUND_COLOR;
            }
            super.setBackground(color);
        }
        
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
        {
            // A Component value is drawn by returning it as its own renderer.
            if (value instanceof Component) {
                return (Component)value;
            } else {
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        }
        
    }

    public static class VDefaultComboBoxModel
        extends DefaultComboBoxModel
    {
        public VDefaultComboBoxModel() {
            super();
        }
        public VDefaultComboBoxModel(Object items[]) {
            // A null array gives an empty model instead of reaching the superclass with null.
            super((items != null)? items : new Object[0]);
        }
    }

}
