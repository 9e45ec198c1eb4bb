/*
 * PropertyItem describes one configurable setting: a key, a title, a type code, display text, a
 * current value that falls back to a default, and a read-only flag that another item's value can
 * invert. setValue trims and stores the value, passes it to GTSProperties.setString under the item
 * key, and marks the item changed when the effective value differs. getEditor chooses one of four
 * private VBox subclasses from the selection list and type, applies the read-only state, then
 * seeds the editor with the current value. Each editor re-fires its widget's action through
 * fireActionEvent. getValue(true) prefers the value of a row attached with setLabelValueRow over
 * the stored value.
 */
package org.valletia.opt.config;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JColorChooser;

import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VButton;
import org.valletia.opt.ui.VCheckBox;
import org.valletia.opt.ui.VComboBox;
import org.valletia.opt.ui.VFiller;
import org.valletia.opt.ui.VLabelValue;
import org.valletia.opt.ui.VTextField;
import org.valletia.util.ColorTools;
import org.valletia.util.ListTools;
import org.valletia.util.OrderedMap;
import org.valletia.util.StringTools;

public class PropertyItem
{

    /**
     *** Gets the string representation of the specified property type value.
     *** @param type  The property type value.
     *** @return The string representation of the specified property type value.
     **/
    public static String GetTypeName(int type)
    {
        // Codes outside the declared constants fall through to the default branch, so a type of 9
        // yields "unknown[9]" rather than an exception.
        switch (type) {
            case TYPE_NONE   : return "NONE";
            case TYPE_STRING : return "STRING";
            case TYPE_PASSWORD:return "PASSWORD";
            case TYPE_LIST   : return "LIST";
            case TYPE_BOOLEAN: return "BOOLEAN";
            case TYPE_LONG   : return "LONG";
            case TYPE_DOUBLE : return "DOUBLE";
            case TYPE_COLOR  : return "COLOR";
            default          : return "unknown["+type+"]";
        }
    }

    // ------------------------------------------------------------------------

    public static final int   TYPE_NONE      = 0;
    /**
     * getLength, getEditor and the TextFieldEditor constructor branch on these codes. getEditor
     * never tests TYPE_LIST itself; a non-empty selection map is what produces a combo box, and a
     * TYPE_LIST item with no selection gets a plain text field.
     */
    public static final int   TYPE_STRING    = 1;
    public static final int   TYPE_PASSWORD  = 2;
    public static final int   TYPE_LIST      = 3;
    public static final int   TYPE_BOOLEAN   = 4;
    public static final int   TYPE_LONG      = 5;
    public static final int   TYPE_DOUBLE    = 6;
    public static final int   TYPE_COLOR     = 7;

    // ------------------------------------------------------------------------

    private boolean         hidden          = false;
    private boolean         blankOk         = true;
    private String          key             = "";
    private String          title           = "";
    private String          label           = "";
    private String          help            = "";
    private String          tooltip         = "";
    private int             type            = TYPE_STRING;
    /**
     * The raw value is kept here; getLength substitutes a per-type default whenever it is zero or
     * negative.
     */
    private int             length          = -1; // <=0 for defaults (refer to getLength())
    private Map<String,String> list         = null;
    private boolean         readOnly        = false;
    /**
     * Together with unlessVal, this lets another item's current value invert readOnly; getReadOnly
     * does the comparison.
     */
    private PropertyItem    unlessProp      = null;
    private String          unlessVal       = "";   // readOnly is inverted when unlessProp's value equals this
    
    /**
     * dftValue is what getValue falls back to when value is blank. The changed flag is raised only
     * by setValue and cleared only through setChanged or clearChanged.
     */
    private String          dftValue        = "";
    private String          value           = "";
    private boolean         changed         = false;
    
    /**
     * When this row is set, getValue(true) reads the value from it before the stored value.
     */
    private VLabelValue.VLabelValueRow labelValueRow = null;

    // ------------------------------------------------------------------------

    public PropertyItem()
    {
        // Builds a string item with no key or title. isHidden reports any item whose key is blank
        // as hidden.
        this(null, null, TYPE_STRING, -1, null);
    }

    // TYPE_BOOLEAN, TYPE_STRING, TYPE_PASSWORD
    public PropertyItem(String key, String title, int type)
    {
        this(key, title, type, -1, null);
    }

    // TYPE_STRING, TYPE_PASSWORD
    public PropertyItem(String key, String title, int type, int len)
    {
        this(key, title, type, len, null);
    }

    // TYPE_LIST
    @SuppressWarnings("unchecked")
    public PropertyItem(String key, String title, String list[])
    {
        // Each array element becomes both the key and the shown text of a selection entry; a null
        // or empty array gives a null map, so the item has no selection.
        this(key, title, TYPE_LIST, -1, PropertyItem.ToMapList(list));
    }

    // TYPE_LIST
    @SuppressWarnings("unchecked")
    public PropertyItem(String key, String title, Map<String,String> list)
    {
        this(key, title, TYPE_LIST, -1, list);
    }

    // --------------------------------

    protected PropertyItem(String key, String title, int type, int len, Map<String,String> list)
    {
        // An empty selection map is stored as null so that getSelection and getEditor treat it the
        // same as no map.
        this.key    = StringTools.trim(key);
        this.title  = StringTools.trim(title);
        this.type   = type;
        this.list   = !ListTools.isEmpty(list)? list : null;
        this.length = len;
    }

    // ------------------------------------------------------------------------

    /**
     *** Gets the key
     *** @return The key
     **/
    public String getKey()
    {
        return this.key;
    }

    /**
     *** Gets the title
     *** @return The title
     **/
    public String getTitle()
    {
        return this.title;
    }

    // ------------------------------------------------------------------------

    /**
     *** Gets the type
     *** @return The type
     **/
    public int getType()
    {
        return this.type;
    }

    /**
     *** Gets the length
     *** @return The length
     **/
    public int getLength()
    {
        // Example: a TYPE_STRING item built with len -1 reports 40 columns, and a TYPE_PASSWORD
        // item reports 16. TYPE_STRING, TYPE_LIST, TYPE_COLOR and unknown codes are not matched by
        // any case, so they all fall out of the switch to 40.
        if (this.length <= 0) {
            switch (this.getType()) {
                case TYPE_NONE    :
                    return 0;
                case TYPE_PASSWORD: 
                    return 16;
                case TYPE_BOOLEAN : 
                    return 5;
                case TYPE_LONG    : 
                case TYPE_DOUBLE  : 
                    return 10;
            }
            return 40;
        } else {
            return this.length;
        }
    }

    // ------------------------------------------------------------------------

    /**
     *** Sets the associated VLabelValueRow
     *** @param row The VLabelValueRow
     **/
    public void setLabelValueRow(VLabelValue.VLabelValueRow row)
    {
        this.labelValueRow = row;
    }

    /**
     *** Gets the associated VLabelValueRow
     *** @return The VLabelValueRow
     **/
    public VLabelValue.VLabelValueRow getLabelValueRow()
    {
        return this.labelValueRow;
    }

    // ------------------------------------------------------------------------

    public void setHidden(boolean hide)
    {
        this.hidden = hide;
    }

    public boolean getHidden()
    {
        return this.hidden;
    }

    public boolean isHidden()
    {
        // Reports hidden either when it is flagged or when the key is blank, so an item built with
        // the no-argument constructor is never shown as visible by this check.
        return this.getHidden() || StringTools.isBlank(this.getKey());
    }

    // ------------------------------------------------------------------------

    public void setBlankOK(boolean blank)
    {
        this.blankOk = blank;
    }

    public boolean getBlankOK()
    {
        return this.blankOk;
    }

    // ------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public static Map<String,String> ToMapList(String vals[])
    {
        // A repeated string overwrites the earlier entry under the same key through Map.put, so
        // duplicates produce one entry each.
        if (ListTools.isEmpty(vals)) {
            return null;
        } else {
            Map<String,String> map = new OrderedMap<String,String>();
            for (int i = 0; i < vals.length; i++) {
                map.put(vals[i], vals[i]);
            }
            return map;
        }
    }

    // ------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public void setSelection(String list[])
    {
        this.setSelection(PropertyItem.ToMapList(list));
    }

    public void setSelection(Map<String,String> list)
    {
        // The map is stored as given, even when empty; getSelection reports an empty map as null.
        this.list = list;
    }

    public Map<String,String> getSelection()
    {
        return !ListTools.isEmpty(this.list)? this.list : null;
    }

    // ------------------------------------------------------------------------

    public void setReadOnly(boolean readOnly, PropertyItem unlessProp, String unlessVal)
    {
        this.readOnly   = readOnly;
        this.unlessProp = unlessProp;
        this.unlessVal  = StringTools.trim(unlessVal);
    }

    public boolean getReadOnly()
    {
        // The controlling item's effective value (trimmed, or its default) must equal unlessVal
        // exactly, including case. Example: readOnly true, unlessVal "manual", and the other item
        // holds "manual", so the result is false and the field becomes editable. Any other value
        // leaves readOnly as set.
        if (this.unlessProp != null) {
            String unlPropVal = this.unlessProp.getValue();
            if (unlPropVal.equals(this.unlessVal)) {
                return !this.readOnly;
            }
        }
        return this.readOnly;
    }

    public boolean isReadOnly()
    {
        return this.getReadOnly();
    }

    // ------------------------------------------------------------------------

    /**
     *** Set the default value
     *** @param value The default value
     **/
    public void setDefaultValue(String value)
    {
        this.dftValue = StringTools.trim(value);
    }

    /**
     *** Gets the default value
     *** @return The default value
     **/
    public String getDefaultValue()
    {
        return StringTools.trim(this.dftValue);
    }

    // ------------------------------------------------------------------------

    /**
     *** Sets the value held by this item
     *** @param value The items value
     *** @return True if the value has changed, false otherwise
     **/
    public boolean setValue(String value)
    {
        // oldVal is the effective value, default included. Example: with default "10" and nothing
        // stored, setValue("  ") stores "10" into value, compares it with "10", and returns false.
        // Because the default is copied into value here, a later setDefaultValue does not change
        // what getValue returns for this item.
        String oldVal = this.getValue();
        String newVal = StringTools.trim(value);
        this.value = !newVal.equals("")? newVal : this.getDefaultValue();
        // This call runs on every setValue, before the change check, so the property is written
        // even when the value is unchanged.
        GTSProperties.setString(this.getKey(), this.value);
        boolean didChange = !oldVal.equals(this.value);
        // A call that changes nothing leaves an earlier true flag in place; only setChanged or
        // clearChanged reset it.
        if (didChange) {
            this.changed = true;
        }
        return didChange;
    }

    /**
     *** Gets the current value held by this item.
     *** If no value is set, returns the default value
     *** @return The current value held by this item
     **/
    public String getValue()
    {
        // The stored value is trimmed again before the blank test, so a whitespace-only value also
        // falls back to the default.
        String v = StringTools.trim(this.value);
        return !v.equals("")? v : this.getDefaultValue();
    }

    /**
     *** Gets the current value held by this item, optionally trying the
     *** associated VLabelValueRow value first.
     *** If no value is set, returns the default value
     *** @return The current value held by this item
     **/
    public String getValue(boolean tryLabelValueFirst)
    {
        // Any non-null row value wins, even one that is blank after trimming, so the default
        // fallback applies only when the row is missing or its value is null.
        if (tryLabelValueFirst) {
            VLabelValue.VLabelValueRow row = this.getLabelValueRow();
            Object         rowVal = (row != null)? row.getValue() : null;
            if (rowVal != null) {
                return StringTools.trim(rowVal);
            }
        }
        return this.getValue();
    }

    // ------------------------------------------------------------------------

    /**
     *** Returns true if the current value has changed, false otherwise
     *** @return True if the current value has changed, false otherwise
     **/
    public boolean hasChanged()
    {
        return this.changed;
    }

    /**
     *** Sets the 'changed' flag according to the value of '<code>didChange</code>'
     *** @param didChange If true, indicating that the value held by this PropertyItem has changed
     **/
    public void setChanged(boolean didChange)
    {
        this.changed = didChange;
    }
    
    /**
     *** Clears the 'changed' flag
     **/
    public void clearChanged()
    {
        this.setChanged(false);
    }
    
    // ------------------------------------------------------------------------

    /**
     *** Sets the tooltip text
     *** @param tooltip The tooltip text
     **/
    public void setToolTip(String tooltip)
    {
        this.tooltip = StringTools.trim(tooltip);
    }

    /**
     *** Gets the tooltip text
     *** @return The tooltip text
     **/
    public String getToolTip()
    {
        return StringTools.trim(this.tooltip);
    }

    // ------------------------------------------------------------------------

    /**
     *** Sets the label text
     *** @param label The label text
     **/
    public void setLabel(String label)
    {
        this.label = StringTools.trim(label);
    }

    /**
     *** Gets the label text
     *** @return The label text
     **/
    public String getLabel()
    {
        return StringTools.trim(this.label);
    }

    // ------------------------------------------------------------------------

    /**
     *** Sets the help text
     *** @param help The help text
     **/
    public void setHelp(String help)
    {
        this.help = StringTools.trim(help);
    }

    /**
     *** Gets the help text
     *** @return The help text
     **/
    public String getHelp()
    {
        return StringTools.trim(this.help);
    }

    // ------------------------------------------------------------------------

    /**
     *** Gets an editor VBox for this PropertyItem
     *** @return An editor VBox for this PropertyItem
     **/
    @SuppressWarnings("unchecked")
    public VBox getEditor()
    {
        // A non-empty selection takes precedence over the type, so even a TYPE_BOOLEAN item with a
        // selection map gets a combo box. TYPE_NONE yields a null editor, which callers must
        // handle.
        VBox editor = null;
        Map<String,String> list = this.getSelection();
        if (!ListTools.isEmpty(list)) {
            editor = new ComboEditor(list);
        } else
        if (this.getType() == TYPE_NONE) {
            editor = null;
        } else
        if (this.getType() == TYPE_BOOLEAN) {
            editor = new BooleanEditor();
        } else
        if (this.getType() == TYPE_COLOR) {
            editor = new ColorEditor();
        } else {
            editor = new TextFieldEditor(this.getLength(), this.getType());
        }
        if (editor != null) {
            // The read-only state is applied before the value so that ColorEditor.setValue, which
            // checks _isReadOnly, paints a read-only button grey. A blank current value skips
            // setValue, so the editor keeps its initial state, for example white for a color.
            editor.setReadOnly(this.isReadOnly());
            String dft = this.getValue();
            if (!StringTools.isBlank(dft)) {
                // initialize the editor with the current value
                editor.setValue(dft);
            }
        }
        return editor;
    }

    // ------------------------------------------------------------------------

    public String toString()
    {
        // The title, not the key, is the text form of an item.
        return this.getTitle();
    }

    // ------------------------------------------------------------------------

    // ========================================================================

    private class TextFieldEditor
        extends VBox
        implements ActionListener
    {
        /**
         * Stays null only for TYPE_NONE; setValue and getValue check for null so that case still
         * works.
         */
        private VTextField textField = null;
        public TextFieldEditor(int columns, int type)
        {
            switch (type) {
                case TYPE_NONE:
                    this.textField = null;
                    break;
                case TYPE_PASSWORD: 
                    this.textField = new VTextField(null, null, false, "password");
                    break;
                case TYPE_LONG: 
                    this.textField = new VTextField(null, null, false, "formatted");
                    this.textField.getJTextField().setFont(VBox.FONT_MONOSPACED_PLAIN);
                    // The mask is one "*" per column, so 10 columns give "**********", and only
                    // digits and minus may fill it; the TYPE_DOUBLE branch also allows the decimal
                    // point.
                    this.textField.setFormatMask(StringTools.replicateString("*",columns), /*unBlanked=*/"0123456789-");
                    break;
                case TYPE_DOUBLE: 
                    this.textField = new VTextField(null, null, false, "formatted");
                    this.textField.getJTextField().setFont(VBox.FONT_MONOSPACED_PLAIN);
                    this.textField.setFormatMask(StringTools.replicateString("*",columns), /*unBlanked=*/"0123456789-.");
                    break;
                default:
                    this.textField = new VTextField(null, null, false, "standard");
                    break;
            }
            // The text field is laid out only when one was created, but the trailing VFiller is
            // added in every case, TYPE_NONE included.
            if (this.textField != null) {
                this.textField.setColumns(columns);
                this.textField.addActionListener(this);
                this.setGBCX(0.0,0,1);
                this.setGBCY(0.0,0,1);
                this.add(this.textField, this.getDefaultGBC());
            }
            this.setGBCX(0.5,2,1);
            this.setGBCY(0.0,0,1);
            this.add(new VFiller(), this.getDefaultGBC());
        }
        public void actionPerformed(ActionEvent ae)
        {
            // Re-fires the text field's action as this editor's own action event, so listeners on
            // the editor need not reach into the widget.
            this.fireActionEvent(null);
        }
        public void setValue(Object value)
        {
            if (this.textField != null) {
                this.textField.setValue(value);
            }
        }
        public Object getValue()
        {
            if (this.textField != null) {
                return this.textField.getValue();
            } else {
                return null;
            }
        }
    };

    // ========================================================================

    private class ComboEditor
        extends VBox
        implements ActionListener
    {
        private VComboBox combo = null;
        public ComboEditor(Map<String,String> list)
        {
            // Unlike TextFieldEditor, which uses the no-argument VBox constructor, this one passes
            // explicit arguments to the superclass.
            super(null, null, false);
            this.combo = new VComboBox(list);
            this.combo.addActionListener(this);
            this.setGBCX(0.0,0,1);
            this.setGBCY(0.0,0,1);
            this.add(this.combo, this.getDefaultGBC());
            this.setGBCX(0.5,1,1);
            this.setGBCY(0.0,0,1);
            this.add(new VFiller(), this.getDefaultGBC());
        }
        public void actionPerformed(ActionEvent ae)
        {
            this.fireActionEvent(null);
        }
        public void setValue(Object value)
        {
            // Values are matched and reported through the combo's selected property, so the map
            // passed to the constructor decides which strings select an entry.
            this.combo.setSelectedProperty(value);
        }
        public Object getValue()
        {
            return this.combo.getSelectedProperty();
        }
    };

    // ========================================================================

    private class BooleanEditor
        extends VBox
        implements ActionListener
    {
        private VCheckBox check = null;
        public BooleanEditor()
        {
            super(null, null, false);
            this.check = new VCheckBox(null, null, false);
            this.check.addActionListener(this);
            this.setGBCX(0.0,0,1);
            this.setGBCY(0.0,0,1);
            this.add(this.check, this.getDefaultGBC());
            this.setGBCX(0.5,1,1);
            this.setGBCY(0.0,0,1);
            this.add(new VFiller(), this.getDefaultGBC());
        }
        public void actionPerformed(ActionEvent ae)
        {
            this.fireActionEvent(null);
        }
        public void setValue(Object value)
        {
            // The value object is handed to the check box unconverted, and getValue returns
            // whatever it reports.
            this.check.setValue(value);
        }
        public Object getValue()
        {
            return this.check.getValue();
        }
    };

    // ========================================================================
  
    private class ColorEditor
        extends VBox
        implements ActionListener
    {
        private Color   colorVal;
        private VButton colorBtn;
        public ColorEditor()
        {
            super(null, null, true);
            // Starts white, which is also what getValue reports if setValue is never called.
            this.colorVal = Color.white;
            this.colorBtn = new VButton(this.colorVal);
            this.colorBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // The chooser opens on the button's current background, which is light grey
                    // when read-only. Cancelling returns null, so neither the value nor an action
                    // event changes.
                    Color c = JColorChooser.showDialog(ColorEditor.this, "Color Chooser", ColorEditor.this.colorBtn.getBackground());
                    if (c != null) {
                        ColorEditor.this.setValue(c);
                        ColorEditor.this.actionPerformed(ae);
                    }
                }
            });
            this.colorBtn.setPreferredWidth(75);
            this.colorBtn.setPreferredHeight(20);
            this.setGBCX(0.0,0,1);
            this.setGBCY(0.0,0,1);
            this.add(this.colorBtn, this.getDefaultGBC());
            this.setGBCX(0.5,1,1);
            this.setGBCY(0.0,0,1);
            this.add(new VFiller(), this.getDefaultGBC());
        }
        public void actionPerformed(ActionEvent ae)
        {
            this.fireActionEvent(null);
        }
        public void setValue(Object value)
        {
            // A Color is used as is; anything else is trimmed to text and parsed, with white as
            // the fallback when parsing fails.
            this.colorVal = (value instanceof Color)? (Color)value : ColorTools.parseColor(StringTools.trim(value), Color.white);
            Color btnColor = this._isReadOnly()? Color.lightGray : this.colorVal; // read-only stays grey
            this.colorBtn.setBackground(btnColor);
            this.colorBtn.setLedColor(btnColor);
        }
        public Object getValue()
        {
            // Whatever form was passed to setValue, the value comes back as a hex string built by
            // ColorTools.toHexString.
            return ColorTools.toHexString(this.colorVal,true);
        }
        public void setReadOnly(boolean ro)
        {
            // The button is repainted before super.setReadOnly, so when the state turns off it
            // shows the color stored in colorVal again.
            if (ro) {
                this.colorBtn.setBackground(Color.lightGray);
                this.colorBtn.setLedColor(Color.lightGray);
            } else {
                this.colorBtn.setBackground(this.colorVal);
                this.colorBtn.setLedColor(this.colorVal);
            }
            super.setReadOnly(ro);
        }
    };
  
    // ========================================================================

}
