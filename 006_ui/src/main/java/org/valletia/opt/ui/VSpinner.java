package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.valletia.util.DateTime;
import org.valletia.util.MethodAction;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** JSpinner wrapper.  Simplifies creation of VSpinner components.
**/

public class VSpinner
    extends VBox
{

    // ------------------------------------------------------------------------

    public static final Color READONLY_BACKGROUND_COLOR = new Color(220,220,220);

    // ------------------------------------------------------------------------

    private VJSpinner spinner         = null;
    private JButton   nextButton      = null;
    private Runnable  nextRunnable    = null;
    private JButton   prevButton      = null;
    private Runnable  prevRunnable    = null;

    private Object    lastValue       = null;

    private JPanel    spinnerFiller   = null;

    private HashMap<String,Object> propertyMap = null;

    /**
    *** Public constructor for VSpinner
    **/
    public VSpinner(String title, String label, boolean bordered)
    {
        super(title, label, bordered);

        /* spinner box */
        this.spinner = this.createSpinner();
        this.spinner.addChangeListener(new VSpinnerChangeListener());
        this.setGBCX(0.5, 0, 1);  // w,a,f
        this.setGBCY(0.0, 0, 1);  // w,a,f
        this.add(this.spinner, this.getDefaultGBC());

        /* spinner <Next> button */
        if (this.nextButton != null) {
            // nextButton is only set by VJSpinner.addImpl while createSpinner runs, and only when
            // the spinner UI adds a JButton under the "Next" constraint. Otherwise it stays null
            // and no handler is attached.
            this.nextRunnable = new Runnable() {
                public void run() {
                    VSpinner.this.nextButtonWasClicked();
                }
            };
            this.nextButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // The click is handled through MethodAction.invokeLater rather than inside
                    // actionPerformed. nextButtonWasClicked does nothing unless a subclass
                    // overrides it.
                    MethodAction.invokeLater(VSpinner.this.nextRunnable);
                }
            });
        }

        /* spinner <Previous> button */
        if (this.prevButton != null) {
            this.prevRunnable = new Runnable() {
                public void run() {
                    VSpinner.this.previousButtonWasClicked();
                }
            };
            this.prevButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    MethodAction.invokeLater(VSpinner.this.prevRunnable);
                }
            });
        }
        
    }
    
    public VSpinner(String items[]) {
        this(null, null, false);
        this.setModel(items);
    }
    
    public VSpinner(Map<Object,Object> items) {
        this(null, null, false);
        this.setModel(items);
    }
    
    public VSpinner(DateTime dt, TimeZone tz) {
        this(null, null, false);
        this.setModel(dt, tz);
    }

    public VSpinner(int val, int min, int max) {
        this(val, min, max, 1);
    }

    public VSpinner(int val, int min, int max, int step) {
        this(null, null, false);
        this.setModel(val, min, max, step);
        JComponent ed = this.getSpinner().getEditor();
        // Number spinners get their editor's preferred height raised by one pixel. List and date
        // spinners keep theirs.
        Dimension d = ed.getPreferredSize();
        d.height += 1;
        ed.setPreferredSize(d);
    }

    public VSpinner(double val, double min, double max, double step) {
        this(null, null, false);
        this.setModel(val, min, max, step);
        JComponent ed = this.getSpinner().getEditor();
        Dimension d = ed.getPreferredSize();
        d.height += 1;
        ed.setPreferredSize(d);
    }

    // ------------------------------------------------------------------------

    /**
    *** ChangeListener for underlying JSpinner component
    **/
    private class VSpinnerChangeListener
        implements ChangeListener
    {
        public VSpinnerChangeListener() {
        }
        /**
         * fireAction runs before lastValue is updated, so during the action lastValue still holds
         * the previous selection. Changes made with disableFireAction skip this listener, so
         * lastValue is not updated for them either.
         */
        public void stateChanged(ChangeEvent e) {
            VSpinner.this.fireAction(null, false);
            VSpinner.this.lastValue = VSpinner.this.getValue();
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Override to provide alternate spinner box component.
    *** (by default creates 'VJSpinner')
    **/
    protected VJSpinner createSpinner() 
    {
        return new VJSpinner();
    }

    /**
    *** Returns (JSpinner) spinner box component
    **/
    public VJSpinner getSpinner()
    {
        return this.spinner;
    }

    /**
    *** (May return null, depending on implementation)
    **/
    public JButton getNextButton()
    {
        return this.nextButton;
    }
    
    /**
    *** (May return null, depending on implementation)
    **/
    public JButton getPreviousButton()
    {
        return this.prevButton;
    }
    
    // ------------------------------------------------------------------------

    protected void nextButtonWasClicked()
    {
        // override as necessary by subclass
    }

    protected void previousButtonWasClicked()
    {
        // override as necessary by subclass
    }

    // ------------------------------------------------------------------------

    // Clean up the item list, removing 'null' items.
    protected static List<Object> _cleanItemList(List<Object> items)
    {
        // Always returns a new Vector, never null and never the caller's collection. A null or
        // all-null input gives an empty list, and later addItem calls append to this copy.
        List<Object> v = new Vector<Object>();
        if (items != null) {
            Iterator<Object> i = items.iterator();
            while (i.hasNext()) {
                Object obj = i.next();
                if (obj != null) {
                    v.add(obj);
                }
            }
        }
        return v;
    }

    // Clean up the item list, removing 'null' items.
    protected static List<Object> _cleanItemList(Object items[])
    {
        List<Object> v = new Vector<Object>();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    v.add(items[i]);
                }
            }
        }
        return v;
    }

    // Clean up the item list, removing 'null' items.
    protected static List<Object> _cleanItemList(Map<Object,Object> items)
    {
        // Only the keys become items; the values are ignored here.
        List<Object> v = new Vector<Object>();
        if (items != null) {
            Iterator<Object> i = items.keySet().iterator();
            while (i.hasNext()) {
                Object obj = i.next();
                if (obj != null) {
                    v.add(obj);
                }
            }
        }
        return v;
    }

    // ------------------------------------------------------------------------
    
    /**
    *** Sets the model for a number spinner model
    *** @param val   Current value
    *** @param min   Minimum value
    *** @param max   Maximum value
    **/
	public void setModel(int val, int min, int max) {
		this.setModel(val, min, max, 1);
	} 

	/**
	*** Sets the model for a number spinner model
	*** @param val   Current value
	*** @param min   Minimum value
	*** @param max   Maximum value
	*** @param step  Increment step
	**/
	public void setModel(int val, int min, int max, int step) {
        // SpinnerNumberModel requires min <= val <= max and throws IllegalArgumentException
        // otherwise. This form stores Integer values, so getNumberModelClass reports Integer.
        this.getSpinner().setModel(new SpinnerNumberModel(val,min,max,step));
    }

    /**
    *** Sets the model for a number spinner model
    **/
    public void setModel(double val, double min, double max, double step) {
        // This form stores Double values, so getNumberModelClass reports Double.
        this.getSpinner().setModel(new SpinnerNumberModel(val,min,max,step));
    }

    /**
    *** Sets the model for a date spinner model
    **/
    public void setModel(Date dt, TimeZone tz) {
        // SpinnerDateModel rejects a value outside start..end with IllegalArgumentException, so dt
        // is first clamped to the DateTime minimum and maximum. A construction failure or a null
        // date falls back to a default model with no bounds, starting at the current time.
        if (dt != null) {
            Date min = DateTime.getMinDate().getDate();
            Date max = DateTime.getMaxDate().getDate();
            if (dt.compareTo(min) < 0) { dt = min; }
            if (dt.compareTo(max) > 0) { dt = max; }
            try {
                this.getSpinner().setModel(new VSpinnerDateModel(dt, min, max, Calendar.DAY_OF_MONTH));
            } catch (Throwable t) {
                Print.logException("<JSpinner>.setModel", t);
                this.getSpinner().setModel(new VSpinnerDateModel());
            }
        } else {
            this.getSpinner().setModel(new VSpinnerDateModel());
        }
        this.setTimeZone(tz); // the new date editor shows the date in this zone
        this.propertyMap = null;
    }

    /**
    *** Sets the model for a date spinner model
    **/
    public void setModel(DateTime dt, TimeZone tz) {
        this.setModel((dt != null)? dt.getDate() : null, tz);
    }

    /**
    *** Sets the model for a list spinner model
    **/
    public void setModel(Object items[]) 
    {
        // The selection is read before the model is replaced, because the new model starts at its
        // first item. It is restored only if the new list contains it. Property mappings belong to
        // the old items and are dropped. SpinnerListModel rejects an empty list with
        // IllegalArgumentException, so at least one non-null item is required.
        Object selItem = this.getSelectedItem(); // preserve selection
        this.getSpinner().setModel(new VSpinnerListModel(_cleanItemList(items)));
        this.propertyMap = null;
        if (this.containsItem(selItem)) {
            this.setSelectedItem(selItem); // restore selection if possible
        }
    }

    /**
    *** Sets the model for a list spinner model
    **/
    public void setModel(List<Object> items)
    {
        this.setModel(_cleanItemList(items).toArray());
    }

    /**
    *** Sets the model for a Map spinner model
    **/
    public void setModel(Map<Object,Object> map) 
    {
        Object selItem = this.getSelectedItem(); // preserve selection
        // The items are the map's non-null keys, in the map's iteration order. Each key's value
        // becomes its property, stored under the key's text. A null value leaves the key as its
        // own property.
        this.getSpinner().setModel(new VSpinnerListModel(_cleanItemList(map)));
        // Cleared before the loop below, so only this map's properties remain.
        this.propertyMap = null;
        for (Iterator<Object> i = map.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object val = map.get(key);
            this.setItemProperty(key.toString(), val);
        }
        if (this.containsItem(selItem)) {
            this.setSelectedItem(selItem); // restore selection if possible
        }
    }

    // ------------------------------------------------------------------------

    public SpinnerModel getModel()
    {
        return this.getSpinner().getModel();
    }

    /**
    *** Returns true if the model is a number model
    **/
    public boolean isNumberModel()
    {
        SpinnerModel model = this.getModel();
        if (model instanceof SpinnerNumberModel) {
            return true;
        } else {
            return false;
        }
    }

    /**
    *** Returns the class type of the numeric model
    **/
    public Class getNumberModelClass()
    {
        SpinnerModel model = this.getModel();
        if (model instanceof SpinnerNumberModel) {
            // The step size's class stands for the model's number class.
            Number n = ((SpinnerNumberModel)model).getStepSize();
            return (n != null)? n.getClass() : null;
        } else {
            return null;
        }
    }

    public Comparable getMinimum()
    {
        SpinnerModel model = this.getModel();
        if (model instanceof SpinnerNumberModel) {
            return ((SpinnerNumberModel)model).getMinimum();
        } else {
            return null;
        }
    }

    public Comparable getMaximum()
    {
        SpinnerModel model = this.getModel();
        if (model instanceof SpinnerNumberModel) {
            return ((SpinnerNumberModel)model).getMaximum();
        } else {
            return null;
        }
    }

    public Number getStepSize()
    {
        SpinnerModel model = this.getModel();
        if (model instanceof SpinnerNumberModel) {
            return ((SpinnerNumberModel)model).getStepSize();
        } else {
            return null;
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Adds the specified spinner items to the spinner list<br>
    *** Each 'item' Object will be converted to a string that will be displayed
    *** in the spinner text field.  The 'item' Object will also be used as the
    *** property that can be returned when the spinner item is selected.<br>
    *** @param item Spinner items to add.
    **/
    public void addItem(Object item[])
    {
        if (item != null) {
            for (int i = 0; i < item.length; i++) {
                this.addItem(item[i]);
            }
        }
    }

    /**
    *** Adds the specified spinner item to the spinner list<br>
    *** The 'item' Object will be converted to a string that will be displayed
    *** in the spinner text field.  The 'item' Object will also be used as the
    *** property that can be returned when the spinner item is selected.<br>
    *** @param item Spinner item to add.
    **/
    public void addItem(Object item)
    {
        // String items get no separate property, so their text serves as their property. Any other
        // object is recorded as the property of its toString text. item must be non-null.
        this.addItem(item.toString(), (item instanceof String)? null : item);
    }

    /**
    *** Adds the specified spinner item to the spinner list<br>
    *** @param item  The spinner text item to add
    *** @param prop  The object that is returned by 'getSelectedProperty' when
    ***              the specified text item is selected.
    **/
    public void addItem(String item, Object prop)
    {
        SpinnerModel model = this.getModel();
        if (model instanceof VSpinnerListModel) {
            VSpinnerListModel vlm = ((VSpinnerListModel)model);
            vlm.addItem(item);
        } else {
            Print.logWarn("'addItem' not supported for model " + StringTools.className(model));
        }
        // The property is recorded even when the model is not a list model and the item was not
        // added.
        this.setItemProperty(item, prop);
    }

    /**
    *** Adds the specified spinner item to the spinner list<br>
    *** @param item  The spinner text item to add
    *** @param prop  The int value that is returned by 'getIntValue' when
    ***              the specified text item is selected.
    **/
    public void addItem(String item, int prop)
    {
        this.addItem(item, new Integer(prop));
    }

    /**
    *** Gets the complete list of spinner items (as a List of Objects).
    *** @return The	list of spinner items.
    **/
    public List<Object> getItemList()
    {
        SpinnerModel model = this.getModel();
        if (model instanceof VSpinnerListModel) {
            VSpinnerListModel vlm = ((VSpinnerListModel)model);
            return vlm.getItemList();
        } else {
            Print.logWarn("'getItemList' not supported for model " + StringTools.className(model));
            return null;
        }
    }

    // ------------------------------------------------------------------------

    public void setItemProperty(String item, Object prop)
    {
        // The map is created on the first non-null property. A null property removes an existing
        // mapping and does nothing when no map exists yet.
        if ((prop != null) || (this.propertyMap != null)) {
            if (this.propertyMap == null) {
                this.propertyMap = new HashMap<String,Object>();
            }
            if (prop != null) {
                this.propertyMap.put(item, prop);
            } else {
                this.propertyMap.remove(item);
            }
        }
    }
    
    public Object getItemProperty(Object item)
    {
        if (this.propertyMap != null) {
            Object prop = this.propertyMap.get(item);
            // An item with no recorded property is its own property, so for plain text lists
            // getSelectedProperty returns the selected item.
            return (prop != null)? prop : item;
        } else {
            return item;
        }
    }

    // ------------------------------------------------------------------------

    public String getPropertyText(Object prop)
    {
        Object item = this.getPropertyItem(prop);
        return (item != null)? item.toString() : null;
    }
    
    public Object getPropertyItem(Object prop)
    {
        
        /* null item? */
        if (prop == null) {
            return null;
        }

        /* map? */
        if (this.propertyMap != null) {
            // Reverse lookup by linear scan. If several items share a property, whichever key the
            // HashMap yields first wins. A property with no matching item is returned unchanged,
            // so passing item text also works.
            for (Iterator i = this.propertyMap.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                Object val = this.propertyMap.get(key);
                if ((prop == val) || prop.equals(val)) {
                    return key;
                }
            }
            return prop; // default to passed property
        } else {
            return prop;
        }

    }
    
    // ------------------------------------------------------------------------
    
    public boolean containsItem(Object item)
    {
        if (item != null) {
            SpinnerModel model = this.getModel();
            if (model instanceof SpinnerListModel) {
                SpinnerListModel slm = (SpinnerListModel)model;
                List<?> slmList = slm.getList();
                // For list models this is true membership, using equals.
                return (slmList.indexOf(item) >= 0);
            } else
            if (model instanceof SpinnerNumberModel) {
                // For number models this is only a range check. The item is parsed into the step's
                // class and compared with min and max. Alignment to the step is not checked, and a
                // model with a null min or max contains nothing.
                SpinnerNumberModel snm = (SpinnerNumberModel)model;
                Class nc = (snm.getStepSize() != null)? snm.getStepSize().getClass() : null;
                Number val = (nc != null)? StringTools.parseNumber(item,nc,null) : null;
                Number min = (snm.getMinimum() instanceof Number)? (Number)snm.getMinimum() : null;
                Number max = (snm.getMaximum() instanceof Number)? (Number)snm.getMaximum() : null;
                if ((val instanceof Comparable) && (min != null) && (max != null)) {
                    Comparable vc = (Comparable)val;
                    return ((vc.compareTo(min) >= 0) && (vc.compareTo(max) <= 0));
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the selected spinner item
    *** @param item The new selected spinner item
    **/
    public void setSelectedText(String item) 
    {
        this.setSelectedItem(item);
    }

    /**
    *** Sets the selected spinner item
    *** @param item The new selected spinner item
    **/
    public void setSelectedItem(Object item) 
    {
        Object selItem = this.getSelectedItem();
        if (item != null) {
            // Nothing changes when item equals the current selection. Every change here passes
            // true, so a programmatic selection never triggers VSpinner's own action. For list
            // models, item must already be in the list.
            if (!item.equals(selItem)) {
                SpinnerModel model = this.getModel();
                if (model instanceof SpinnerListModel) {
                    this.getSpinner().setValue(item, true);
                } else
                if (model instanceof SpinnerDateModel) {
                    if (item instanceof DateTime) {
                        this.getSpinner().setValue(((DateTime)item).getDate(), true);
                    } else if (item instanceof Date) {
                        this.getSpinner().setValue(item, true);
                    } else {
                        Print.logError("Unrecognized type: " + StringTools.className(item));
                    }
                } else
                if (model instanceof SpinnerNumberModel) {
                    if (item instanceof Number) {
                        this.getSpinner().setValue(item, true);
                    } else {
                        Print.logError("Unrecognized type: " + StringTools.className(item));
                    }
                } else {
                    Print.logError("Unrecognized model: " + StringTools.className(model));
                }
            }
        } else {
            if (selItem != null) {
                this.getSpinner().setValue("", true);
            }
        }

    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the selected spinner property
    *** @param prop The new selected spinner property
    **/
    public void setSelectedProperty(Object prop)
    {
        Object selProp = this.getSelectedProperty();
        if (prop != null) {
            // only change the selection if the property differs from the current one
            if (!prop.equals(selProp)) {
                // Translated to the item, since the spinner holds items rather than properties.
                this.setSelectedItem(this.getPropertyItem(prop));
            }
        } else {
            // clear the selection only if a property is currently selected
            if (selProp != null) {
                this.setSelectedItem(null);
            }
        }
    }
    
    /**
    *** Sets the selected spinner property
    *** @param prop The new selected spinner property
    **/
    public void setSelectedProperty(int prop)
    {
        this.setSelectedProperty(new Integer(prop));
    }
    
    /**
    *** Sets the selected spinner property
    *** @param prop The new selected spinner property
    **/
    public void setSelectedProperty(double prop)
    {
        this.setSelectedProperty(new Double(prop));
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Sets the selected spinner property
    *** @param prop The new selected spinner property
    **/
    public void setValue(Object prop)
    {
        // Selects by property, not by item text.
        this.setSelectedProperty(prop);
    }
    
    /**
    *** Sets the selected spinner property
    *** @param prop The new selected spinner property
    **/
    public void setValue(int prop)
    {
        this.setSelectedProperty(new Integer(prop));
    }
    
    /**
    *** Sets the selected spinner property
    *** @param prop The new selected spinner property
    **/
    public void setValue(double prop)
    {
        this.setSelectedProperty(new Double(prop));
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the selected spinner item object
    *** @return The selected spinner item
    **/
    public Object getSelectedItem() 
    {
        return this.getSpinner().getValue(); // may return ""
    }
    
    /**
    *** Returns the selected spinner item text
    *** @return The selected spinner item text
    **/
    public String getSelectedText() 
    {
        Object sel = this.getSelectedItem();
        return (sel != null)? sel.toString() : null;
    }
    
    // ------------------------------------------------------------------------
    
    /**
    *** Returns the selected spinner property object, or null if no item has been selected.
    *** @return The selected spinner property
    **/
    public Object getSelectedProperty() 
    {
        return this.getItemProperty(this.getSelectedItem());
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Returns the selected spinner property object, or null if no item has been selected.
    *** @return The selected spinner property
    **/
    public Object getValue() 
    {
        return this.getSelectedProperty();
    }
    
    /** 
    *** Returns the selected spinner property as a Number, or the default if it cannot be parsed.
    *** @return The selected spinner property value
    **/
    public Number getNumberValue(Number dft) 
    {
        Object prop = this.getSelectedProperty();
        // The property is parsed into the model's number class. For non-number models that class
        // is null.
        return StringTools.parseNumber(prop, this.getNumberModelClass(), dft);
    }
    
    /**
    *** Returns the selected spinner property as an int, or the default if it cannot be parsed.
    *** @return The selected spinner property value
    **/
    public int getIntValue(int dft) 
    {
    	Object prop = this.getSelectedProperty();
        return StringTools.parseInt(prop, dft);
    }
    
    /**
    *** Returns the selected spinner property as a double, or the default if it cannot be parsed.
    *** @return The selected spinner property value
    **/
    public double getDoubleValue(double dft) 
    {
        Object prop = this.getSelectedProperty();
        return StringTools.parseDouble(prop, dft);
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the selected spinner item as a DateTime, or the default if it is not a date.
    *** @return The selected spinner date
    **/
    public DateTime getDateTimeValue(DateTime dft) 
    {
        Object sel = this.getSelectedItem();
        if (sel instanceof DateTime) {
            return (DateTime)sel;
        } else if (sel instanceof Date) {
            // Date models hold java.util.Date, so the selection is wrapped in a new DateTime. List
            // and number selections yield dft.
            return new DateTime((Date)sel);
        } else {
            return dft;
        }
    }

    // ------------------------------------------------------------------------

    public void setTimeZone(TimeZone tz)
    {
        if (tz != null) {
            this.getSpinner().setTimeZone(tz);
        } else {
            this.getSpinner().setTimeZone(DateTime.getDefaultTimeZone());
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Called when the read-only state changes
    *** @param readOnly True if read-only
    **/
    protected void readOnlyStateChanged(boolean readOnly) 
    {
        // The incoming flag is combined with the box's own read-only state. The spinner is enabled
        // only when neither is read-only and the box is enabled.
        boolean readOnlyNow = readOnly || this._isReadOnly();
        this.getSpinner().setEnabled(!readOnlyNow && isEnabled());
        this.resetColors(); 
    }

    /**
    *** Called when the enabled state changes
    *** @param enabled True if enabled
    **/
    protected void enabledStateChanged(boolean enabled) 
    {
        // The spinner is still null if this runs before the constructor assigns it.
        if (this.getSpinner() != null) {
            boolean enabledNow = enabled && this._isEnabled();
            this.getSpinner().setEnabled(enabledNow && !isReadOnly());
            this.resetColors(); 
        }
    }

    /**
    *** Reset the colors
    **/
    private void resetColors() 
    {
        if (this.getSpinner() != null) {
            boolean en = this.isEnabled();
            boolean ro = this.isReadOnly();
            Color fg   = en? Color.black      : Color.darkGray;
            // Disabled gives gray, enabled read-only gives READONLY_BACKGROUND_COLOR, and enabled
            // editable gives white.
            Color bg   = en? (ro? VSpinner.READONLY_BACKGROUND_COLOR : Color.white) : Color.gray;
            this.getSpinner().setForeground(fg);
            this.getSpinner().setBackground(bg);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Adds a button to the spinner component
    *** @param btn The button to add.
    **/
    public void addButton(VButton btn) 
    {

        // Weight 0 and no fill keep the button at its own width. Its height is matched to the
        // spinner's so the two line up in the row.
        this.setGBCX(0.0,-1,GridBagConstraints.NONE); // w,a,f
        btn.setPreferredHeight(this.getSpinner().getPreferredSize().height);
        this.add(btn, this.getDefaultGBC());

    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the maximum size of this spinner component
    *** @param size The maximum size
    **/
    public void setMaximumSize(Dimension size) 
    {
        super.setMaximumSize(size);

        /* set spinner box weight so that components added afterwards will be right-justified. */
        if (this.spinnerFiller == null) {
            this.spinnerFiller = new JPanel();
            this.spinnerFiller.setOpaque(false);
            this.setGBCX(0.5, -1, GridBagConstraints.BOTH);
            this.setGBCY(0.5,  0, GridBagConstraints.BOTH);
            this.add(this.spinnerFiller, this.getDefaultGBC());
            GridBagLayout gbl = this.getContainerLayout();
            // GridBagLayout.getConstraints returns a copy, so the edited constraints must be
            // written back with setConstraints.
            GridBagConstraints gbc = gbl.getConstraints(this.getSpinner());
            gbc.weightx = 0.0;
            gbc.fill    = GridBagConstraints.NONE;
            gbc.anchor  = GridBagConstraints.WEST;
            gbl.setConstraints(this.getSpinner(), gbc);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Handles certain VSpinner property/method overrides
    **/
    protected class VJSpinner
        extends JSpinner
    {

        private ChangeEvent changeEvent = null;
        private int fireChangedSuspendCount = 0;

        public VJSpinner() {
            super();
            this.changeEvent = new ChangeEvent(this);
        }

        protected void addImpl(Component comp, Object constraints, int index) {
            super.addImpl(comp, constraints, index);
            if (constraints instanceof String) {
                String s = (String)constraints;
                if ((comp instanceof JButton) && s.equalsIgnoreCase("Next")) {
                    VSpinner.this.nextButton = (JButton)comp;
                } else
                if ((comp instanceof JButton) && s.equalsIgnoreCase("Previous")) {
                    VSpinner.this.prevButton = (JButton)comp;
                }
            }
        }

        public Dimension getPreferredSize() {
            // The Dimension is copied so that super's object is not modified; nine pixels are
            // added to the width.
            Dimension d = new Dimension(super.getPreferredSize());
            d.width += 9;
            return d;
        }

        /**
         * Replaces JSpinner's notification so that programmatic changes can stay silent. While
         * fireChangedSuspendCount is above zero only VSpinnerChangeListener is skipped. Every other listener
         * is still told, including the editor that keeps the text field in step with the value.
         * The listener array holds class/listener pairs, so it is walked from the end two entries
         * at a time, newest listener first. The single changeEvent is reused for every
         * notification.
         */
        protected void fireStateChanged() {
            Object listeners[] = this.listenerList.getListenerList();
            for (int i = (listeners.length - 2); i >= 0; i -= 2) {
                if (listeners[i] == ChangeListener.class) {
                    ChangeListener cl = (ChangeListener)listeners[i + 1];
                    if ((this.fireChangedSuspendCount == 0) || !(cl instanceof VSpinnerChangeListener)) { 
                        cl.stateChanged(this.changeEvent); 
                    }
                }
            }
        }

        public void setModel(SpinnerModel model) {
            super.setModel(model);
        }

        public SpinnerModel getModel() {
            return super.getModel();
        }

        protected JComponent createEditor(SpinnerModel model) 
        {
            if (model instanceof SpinnerDateModel) {
                // Date models get a fixed minute-resolution pattern in a monospaced font.
                // super.setFont is used here because the overridden setFont works on getEditor().
                // While createEditor runs, that is still the previous editor, or null during
                // JSpinner's own constructor.
                DateEditor de = new DateEditor(this, "yyyy/MM/dd HH:mm");
                Font font = VBox.FONT_MONOSPACED_PLAIN;
                de.setFont(font);
                de.getTextField().setFont(font);
                super.setFont(font);
                return de;
            } else {
                return super.createEditor(model);
            }
        }

        /**
         * Snaps the model's next value down onto the grid min + k*step. Example: min 0, step 5,
         * current 7. The model offers 12, and 0 + floor(12/5)*5 gives 10, so the arrow moves to 10
         * rather than 12. The result never exceeds the model's next value, so it stays within max.
         * When the model has no next value because the step would pass max, max itself is
         * returned.
         */
        public Object getNextValue() {
            if (this.getModel() instanceof SpinnerNumberModel) {
                SpinnerNumberModel snm = (SpinnerNumberModel)this.getModel();
                Number val  = (Number)snm.getNextValue();
                Number min  = (snm.getMinimum() instanceof Number)? (Number)snm.getMinimum() : null;
                Number max  = (snm.getMaximum() instanceof Number)? (Number)snm.getMaximum() : null;
                Number step = snm.getStepSize();
                if (val == null) {
                    return max;
                } else
                if ((step != null) && (min != null)) {
                    double v = val.doubleValue();
                    double m = min.doubleValue();
                    double s = step.doubleValue();
                    double n = m + Math.floor((v - m) / s) * s;
                    // The snapped double is converted back to the step's Number class, so an
                    // Integer model keeps receiving Integers. val is passed as the default for
                    // that conversion.
                    return StringTools.parseNumber(String.valueOf(n),step.getClass(),val);
                } else {
                    return val;
                }
            } else {
                return super.getNextValue();
            }
        }
        
        /**
         * Mirror of getNextValue, snapping up with ceil. Example: min 0, step 5, current 7. The
         * model offers 2, and ceil(2/5)*5 gives 5. The result is never below the model's previous
         * value, so it stays within min. Past the minimum, min itself is returned.
         */
        public Object getPreviousValue() {
            if (this.getModel() instanceof SpinnerNumberModel) {
                SpinnerNumberModel snm = (SpinnerNumberModel)this.getModel();
                Number val  = (Number)snm.getPreviousValue();
                Number min  = (snm.getMinimum() instanceof Number)? (Number)snm.getMinimum() : null;
                Number step = snm.getStepSize();
                if (val == null) {
                    return min;
                } else
                if ((step != null) && (min != null)) {
                    double v = val.doubleValue();
                    double m = min.doubleValue();
                    double s = step.doubleValue();
                    double n = m + Math.ceil((v - m) / s) * s;
                    return StringTools.parseNumber(String.valueOf(n),step.getClass(),val);
                } else {
                    return val;
                }
            } else {
                return super.getPreviousValue();
            }
        }

        public void setTimeZone(TimeZone tz)
        {
            JComponent editor = super.getEditor();
            // Only a date editor has a format with a time zone; for other models this does
            // nothing.
            if (editor instanceof DateEditor) {
                ((DateEditor)editor).getFormat().setTimeZone(tz);
                ((DateEditor)editor).getTextField().setValue(this.getValue()); // shown in the new zone
            }
        }

        public void setValue(Object item) {
            super.setValue(item);
        }
        
        public void setValue(Object item, boolean disableFireAction) {
            try {
                // The resume sits in finally so that a rejected value does not leave VSpinner's
                // action suppressed for good. SpinnerListModel, for example, throws
                // IllegalArgumentException for an item not in its list.
                if (disableFireAction) { this.suspendFireChanged(true); }
                this.setValue(item);
            } finally {
                if (disableFireAction) { this.suspendFireChanged(false); }
            }
        }

        public void setSelectedIndex(int ndx) {
            SpinnerModel model = super.getModel();
            if (model instanceof SpinnerListModel) {
                SpinnerListModel slm = (SpinnerListModel)model;
                List<?> list = slm.getList();
                if ((ndx >= 0) && (ndx < list.size())) {
                    // Setting the value on the model still reaches fireStateChanged, because
                    // JSpinner forwards model changes through it, so the suspend counter applies
                    // here too. An index outside 0..size-1 is ignored.
                    slm.setValue(list.get(ndx));
                }
            } else
            if (model instanceof SpinnerDateModel) {
                // UNIMPLEMENTED
            } else
            if (model instanceof SpinnerNumberModel) {
                // UNIMPLEMENTED
            }
        }

        public void setSelectedIndex(int ndx, boolean disableFireAction) {
            try {
                if (disableFireAction) { this.suspendFireChanged(true); }
                this.setSelectedIndex(ndx);
            } finally {
                if (disableFireAction) { this.suspendFireChanged(false); }
            }
        }
        
        public void setSelectedItem(Object item) {
            SpinnerModel model = super.getModel();
            if (model instanceof SpinnerListModel) {
                SpinnerListModel slm = (SpinnerListModel)model;
                slm.setValue(item);
            } else
            if (model instanceof SpinnerDateModel) {
                SpinnerDateModel sdm = (SpinnerDateModel)model;
                if (item instanceof DateTime) {
                    sdm.setValue(((DateTime)item).getDate());
                } else
                if (item instanceof Date) {
                    sdm.setValue(item);
                } else {
                    Print.logError("Unrecognized item type: " + StringTools.className(item));
                } 
            } else
            if (model instanceof SpinnerNumberModel) {
                SpinnerNumberModel snm = (SpinnerNumberModel)model;
                if (item instanceof Number) {
                    // The number is converted to the step's class so that an Integer model is not
                    // handed a Double.
                    Class c = snm.getStepSize().getClass();
                    Number num = StringTools.parseNumber(item, c, null);
                    if (num != null) {
                        snm.setValue(num);
                    } else {
                        Print.logError("Unable to convert item '" + item + "' to class '" + StringTools.className(c) + "'");
                    }
                } else {
                    Print.logError("Unrecognized item type: " + StringTools.className(item));
                } 
            }
        }
        
        public void setSelectedItem(Object item, boolean disableFireAction) {
            try {
                if (disableFireAction) { this.suspendFireChanged(true); }
                this.setSelectedItem(item);
            } finally {
                if (disableFireAction) { this.suspendFireChanged(false); }
            }
        }

        /**
         * This is a counter rather than a flag, so nested suspends only resume firing when the
         * outermost one ends. It is clamped at zero so that an extra resume cannot cancel out a
         * later suspend.
         */
        public void suspendFireChanged(boolean suspendFireChanged) {
            if (suspendFireChanged) {
                this.fireChangedSuspendCount++;
            } else {
                this.fireChangedSuspendCount--;
                if (this.fireChangedSuspendCount < 0) { this.fireChangedSuspendCount = 0; }
            }
        }

        public JFormattedTextField getTextField() {
            // Assumes the editor is a JSpinner.DefaultEditor, which the number, date and list
            // editors all are.
            return ((DefaultEditor)this.getEditor()).getTextField();
        }
        
        public void setFont(Font font) {
            super.setFont(font);
            this.getEditor().setFont(font);
            this.getTextField().setFont(font);
        }

        public void setForeground(Color c) {
            // The color is also applied to the editor's text field, which is what displays the
            // value.
            super.setForeground(c);
            this.getTextField().setForeground(c);
        }

        public void setBackground(Color c) {
            super.setBackground(c);
            this.getTextField().setBackground(c);
        }

    }

    /**
    *** Handles certain VSpinnerDateModel property/method overrides
    **/
    public static class VSpinnerDateModel
        extends SpinnerDateModel
    {
        public VSpinnerDateModel() {
            super();
        }
        public VSpinnerDateModel(Date value, Comparable start, Comparable end, int calendarField) {
            super(value, start, end, calendarField);
        }
        /**
         * SpinnerDateModel rejects null or non-Date values with IllegalArgumentException. Here the
         * failure is logged and the previous value is kept.
         */
        public void setValue(Object dt) {
            try {
                super.setValue(dt);
            } catch (Throwable t) {
                Print.logException("setValue", t);
            }
        }
    }

    /**
    *** Handles certain VSpinnerListModel property/method overrides
    **/
    public static class VSpinnerListModel
        extends SpinnerListModel
    {
        private List<Object> itemList = null;
        public VSpinnerListModel(List<Object> values) {
            super(values);
            this.itemList = values;
        }
        public List<Object> getItemList() {
            return this.itemList;
        }
        /**
         * Appends to the list given to the constructor and does nothing when that list is null.
         * VSpinner always passes a fresh Vector, which accepts additions.
         */
        public void addItem(Object item) {
            if (this.itemList != null) {
                this.itemList.add(item);
            }
        }
    }
    
}
