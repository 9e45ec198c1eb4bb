/*
 * Wraps one Swing text field (plain, password or mask-formatted) in the VBox grid layout, with an
 * optional trailing filler and side buttons. Any insert or removal in the field's document marks
 * the box dirty. For formatted fields, setFormatMask installs a VMaskFormatter. setText and
 * setValue then pass input through _forceMaskCompliance so it fits the mask before the field sees
 * it, and getText and getValue turn an all-placeholder result back into "". Column width can come
 * from a template character's font metrics; it is cached and cleared whenever the inner field's
 * font changes.
 */
package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFormattedTextField;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.Document;
import javax.swing.text.MaskFormatter;

import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
* Editable text field that can be placed on dialogs.  Methods are provided for 
* changing the contents of the field, text color and background color based on
* read/write status.
**/

public class VTextField
    extends VBox
{

    // ----------------------------------------------------------------------------
    // Specialized "TextField" Constructors

    public  static VTextField TextField(int columns)
    {
        return new VTextField(columns);
    }

    public  static VTextField TextField()
    {
        return new VTextField();
    }

    public  static VTextField LongField(int columns)
    {
        // Each of the columns mask positions is '*', so the formatter's valid-character list
        // (digits and '-', plus the placeholder character) is what limits input; for example,
        // LongField(5) gets mask "*****".
        VTextField tf = new VTextField(null, null, false, VTextField.TYPE_FORMATTED);
        tf.getJTextField().setFont(VBox.FONT_MONOSPACED_PLAIN);
        tf.setFormatMask(StringTools.replicateString("*",columns), VTextField.CHAR_LONG);
        tf.setColumns(columns);
        return tf;
    }

    public  static VTextField DoubleField(int columns)
    {
        VTextField tf = new VTextField(null, null, false, VTextField.TYPE_FORMATTED);
        tf.getJTextField().setFont(VBox.FONT_MONOSPACED_PLAIN);
        tf.setFormatMask(StringTools.replicateString("*",columns), VTextField.CHAR_DOUBLE);
        tf.setColumns(columns);
        return tf;
    }

    public  static VTextField HexField(int columns)
    {
        VTextField tf = new VTextField(null, null, false, VTextField.TYPE_FORMATTED);
        tf.getJTextField().setFont(VBox.FONT_MONOSPACED_PLAIN);
        // With 'H' positions, the placeholder string is all '0's, so HexField(4) shows "0000" when
        // empty; getText reports exactly "0000" as "", which also makes a typed 0000 read as
        // empty.
        tf.setFormatMask(StringTools.replicateString("H",columns), VTextField.CHAR_HEX);
        tf.setColumns(columns);
        return tf;
    }

    // ----------------------------------------------------------------------------

    public    static final Color          READONLY_BACKGROUND_COLOR   = new Color(220,220,220);
    public    static final Color          FORMATTED_FOREGROUND_COLOR  = new Color(  0, 50, 50);

    /**
     * createTextField compares these ignoring case; any other string yields a plain text field.
     */
    public    static final String         TYPE_STANDARD               = "standard";
    public    static final String         TYPE_PASSWORD               = "password";
    public    static final String         TYPE_FORMATTED              = "formatted";

    /**
     * Valid-character sets for setFormatMask; CHAR_INTEGER and CHAR_LONG hold the same characters,
     * and CHAR_HEX has uppercase letters only.
     */
    public    static final String         CHAR_DIGIT                  = "0123456789";
    public    static final String         CHAR_INTEGER                = CHAR_DIGIT + "-";
    public    static final String         CHAR_LONG                   = CHAR_DIGIT + "-";
    public    static final String         CHAR_DOUBLE                 = CHAR_DIGIT + "-.";
    public    static final String         CHAR_LOWER                  = "abcdefghijklmnopqrstuvwxyz";
    public    static final String         CHAR_UPPER                  = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public    static final String         CHAR_ALPHA                  = CHAR_LOWER + CHAR_UPPER;
    public    static final String         CHAR_HEX                    = CHAR_DIGIT + "ABCDEF";

    // ----------------------------------------------------------------------------
    // TextField

    private JTextField                    textField         = null;                                 // javax.swing.JTextField
    /**
     * Stays null until addTrailingFiller runs, hence the null check in setBackground.
     */
    private VFiller                       textFiller        = null;
    /**
     * Next free grid column in this box: the text field takes column 0, and each addButton takes
     * the current value and then advances it.
     */
    private int                           textFieldX        = 0;

    // ----------------------------------------------------------------------------

    private Color                         editableBackground  = Color.white;
    private Color                         readOnlyBackground  = Color.lightGray;
    /**
     * Joins the elements of a String[] or List passed to setValue.
     */
    private char                          arraySeparatorChar  = '|';

    /**
     * Kept so that repeated setSelectAllOnFocus calls install the listener only once.
     */
    private FocusListener                 selectAllOnFocusListener = null;

    // ----------------------------------------------------------------------------

    public VTextField()
    {
        this(false);
    }

    public VTextField(int columns)
    {
        this(false,columns);
    }

    public VTextField(boolean isPassword)
    {
        // -1 columns makes setColumns a no-op, because it acts only when cols > 0.
        this(isPassword,-1);
    }

    public VTextField(boolean isPassword, int columns)
    {
        this(null, null, false, isPassword);
        this.setColumns(columns);
    }

    public VTextField(String title, String label, boolean bordered)
    {
        this(title, label, bordered, false);
    }
    
    public VTextField(String title, String label, boolean bordered, boolean isPassword)
    {
        // Maps the boolean to a type string: true gives a password field, false a standard one.
        this(title, label, bordered, isPassword?VTextField.TYPE_PASSWORD:VTextField.TYPE_STANDARD);
    }

    public VTextField(String title, String label, boolean bordered, String fieldType)
    {
        super(title, label, bordered);

        /* text field */
        this.textField = this.createTextField(fieldType);
        // Document events fire for programmatic setText/setValue as well as typing, so both mark
        // the box dirty; changedUpdate only reports attribute changes.
        this.textField.getDocument().addDocumentListener(new DocumentListener() {
            // DocumentListener interface methods
            public void changedUpdate(DocumentEvent e)
            {
                // does not apply
            }
            public void insertUpdate(DocumentEvent e)
            {
                VTextField.this.setDirty();
            }
            public void removeUpdate(DocumentEvent e)
            {
                VTextField.this.setDirty();
            }
        });
        super.setComponentListeners(this.textField);
        // Passes column 0 with horizontal weight 0.5, and the post-increment leaves textFieldX at
        // 1 so the first added button goes to column 1.
        this.setGBCX(0.5, this.textFieldX++, 1, 0, 0);
        this.setGBCY(0.0, 0, 1, 0, 0);
        this.add(this.textField, this.getDefaultGBC());
        // Caution: adding buttons will modify gbc X

    }

    // ----------------------------------------------------------------------------

    protected JTextField createTextField(String fieldType)
    {
        JTextField txtFld = null;
        // fieldType must not be null, since equalsIgnoreCase is called on it.
        if (fieldType.equalsIgnoreCase(VTextField.TYPE_PASSWORD)) {
            txtFld = new VJPasswordField();
        } else
        if (fieldType.equalsIgnoreCase(VTextField.TYPE_FORMATTED)) {
            txtFld = new VJFormattedTextField();
        } else {
            txtFld = new VJTextField();
        }
        return txtFld;
    }

    public JTextField getJTextField() 
    {
        return this.textField;
    }

    // ----------------------------------------------------------------------------

    public VTextField setSelectAllOnFocus()
    {
        // Captured as final for the anonymous listener; returns this so the call can be chained
        // after a constructor.
        final JTextField jtf = this.getJTextField();
        if (this.selectAllOnFocusListener == null) {
            this.selectAllOnFocusListener = new FocusListener() {
                public void focusGained(FocusEvent e) 
                {
                    jtf.selectAll();
                    // A password field logs a fixed label on focus instead of its selected text.
                    String selText = (jtf instanceof JPasswordField)? "(password)" : jtf.getSelectedText();
                    Print.logInfo("Selection: " + selText);
                }
                public void focusLost(FocusEvent e) 
                {
                    // empty
                }
            };
            jtf.addFocusListener(this.selectAllOnFocusListener);
        }
        return this;
    }
    
    // ----------------------------------------------------------------------------

    protected int getLabelAnchor()
    {
        return GridBagConstraints.WEST;
    }

    public void setForeground(Color color)
    {
        super.setForeground(color);
        // The null check covers calls that arrive before the constructor has assigned textField.
        if (this.textField != null) {
            this.textField.setForeground(color);
        }
    }

    public void setBackground(Color color)
    {
        super.setBackground(color);
        if (this.textField != null) {
            this.textField.setBackground(color);
        }
        // Keeps the filler, once it exists, the same colour as the rest of the box.
        if (this.textFiller != null) {
            this.textFiller.setBackground(color);
        }
    }

    // ----------------------------------------------------------------------------

    public char getArraySeparatorChar()
    {
        return this.arraySeparatorChar;
    }

    public void setArraySeparatorChar(char c)
    {
        this.arraySeparatorChar = c;
    }

    // ----------------------------------------------------------------------------

    private VMaskFormatter maskFormatter = null;

    public void setFormatMask(String mask, String validChars)
    {
        // A field that is not a JFormattedTextField only triggers a warning here; setFormatter
        // then logs again and installs nothing, while maskFormatter is still stored.
        if (!(this.textField instanceof JFormattedTextField)) {
            Print.logError("Warning: TextField may not support formatting (TYPE_FORMATTED required)");
        }
        try {
            // A null mask builds a formatter with no mask. If the mask fails to parse, the
            // ParseException is logged and the previous maskFormatter stays in place.
            this.maskFormatter = (mask != null)?new VMaskFormatter(mask, validChars):new VMaskFormatter(validChars);
            this.setFormatter(this.maskFormatter);
        } catch (ParseException pe) {
            Print.logError("ParseException - " + pe);
        }
    }

    protected void setFormatter(JFormattedTextField.AbstractFormatter formatter) 
    {
        if (this.textField instanceof JFormattedTextField) {
            JFormattedTextField tf = (JFormattedTextField)this.textField;
            // The factory hands out this one formatter for every state (default, display, edit,
            // null).
            tf.setFormatterFactory(new DefaultFormatterFactory(formatter));
        } else {
            Print.logError("TextField is not a JFormattedTextField");
        }
    }

    // ----------------------------------------------------------------------------

    protected class VMaskFormatter
        extends MaskFormatter
    {
        public VMaskFormatter(String validChars)
            throws ParseException
        {
            super();
            this._init(validChars);
        }
        public VMaskFormatter(String mask,String validChars)
            throws ParseException
        {
            super(mask);
            this._init(validChars);
        }
        protected void _init(String validChars)
        {
            // commit the value on every valid edit
            this.setCommitsOnValidEdit(true); 
            this.setPlaceholder(this._createPlaceholderString());
            this.setValidCharacters(validChars);
        }
        public void setValidCharacters(String chars)
        {
            if (chars != null) {
                char ph = this.getPlaceholderCharacter();
                if (chars.indexOf(ph) < 0) {
                    chars += String.valueOf(ph); // add placeholder string
                }
                super.setValidCharacters(chars);
            }
        }
        public Object stringToValue(String s)
            throws ParseException 
        {
            return super.stringToValue(s);
        }
        public String valueToString(Object v)
            throws ParseException 
        {
            return super.valueToString(v);
        }
        public String _createPlaceholderString()
        {
            StringBuffer sb = new StringBuffer();
            String m = this.getMask();
            if (m != null) {
                for (int mx = 0; mx < m.length(); mx++) {
                    char mch = m.charAt(mx);
                    if ((mch == '#') || (mch == 'H')) {     // digit or hex char
                        sb.append('0');
                    } else
                    if (mch == 'U') {   // Uppercase letter
                        sb.append('A');
                    } else
                    if ((mch == 'L') || (mch == 'A') || (mch == '?')) {
                        sb.append('a');
                    } else
                    if (mch == '*') {   // any character
                        sb.append(this.getPlaceholderCharacter());
                    } else {
                        sb.append(mch);
                    }
                }
            }
            return sb.toString();
        }
        protected char _getPlaceholderCharacter(int x)
        {
            String ph = this.getPlaceholder();
            return ((ph == null) || (ph.length() <= x))?
                this.getPlaceholderCharacter() :
                ph.charAt(x);
        }
    };

    /**
     * Mask characters treated as input positions; every other mask character counts as a literal.
     */
    private static final String MASK_CHARS = "#ULA?*H";
    protected String _forceMaskCompliance(String text)
    {
        if (this.maskFormatter == null) {
            return text;
        }
        String validChars   = this.maskFormatter.getValidCharacters(); // never null
        // Both stripping steps run before the walk; removing placeholder characters first means
        // filler from an earlier display is not read back as input.
        String t            = StringTools.stripChars(text, validChars, 0);
        t = StringTools.stripChars(t, this.maskFormatter.getPlaceholderCharacter());
        StringBuffer sb     = new StringBuffer();
        String m            = this.maskFormatter.getMask();
        if (m != null) {
            for (int tx = 0, mx = 0; mx < m.length(); mx++) {
                char mxch = m.charAt(mx);
                char ph   = this.maskFormatter._getPlaceholderCharacter(mx);
                char txch = (tx < t.length())? t.charAt(tx) : ph;
                if (MASK_CHARS.indexOf(mxch) < 0) {
                    sb.append(mxch);
                    if (txch == mxch) {
                        tx++;
                    }
                } else
                if (txch == ph) {
                    sb.append(txch);
                    tx++;
                } else
                if (this._isValidCharForMask(mxch,txch)) {
                    sb.append(txch);
                    tx++;
                } else {
                    sb.append(ph);
                    tx++;
                }
            }
        }
        return sb.toString();
    }
    protected boolean _isValidCharForMask(char maskChar, char v)
    {
        if (this.maskFormatter == null) {
            return true;
        } else
        if (maskChar == '*') { // any character
            return (this.maskFormatter.getValidCharacters().indexOf(v) >= 0);
        } else
        if (maskChar == '#') { // any digit
            return Character.isDigit(v);
        } else
        if (maskChar == 'U') { // uppercase letter
            return Character.isLetter(v);
        } else
        if (maskChar == 'L') { // lowercase letter
            return Character.isLetter(v);
        } else
        if (maskChar == 'A') { // alphanumeric
            return Character.isLetterOrDigit(v);
        } else
        if (maskChar == '?') { // letter
            return Character.isLetter(v);
        } else
        if (maskChar == 'H') { // Hex char
            if ((v >= '0') && (v <= '9')) {
                return true;
            } else
            if ((v >= 'A') && (v <= 'F')) {
                return true;
            } else
            if ((v >= 'a') && (v <= 'f')) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // ----------------------------------------------------------------------------

    public void setColumns(int cols)
    {
        // A template of (char)0 means no template, so the inner field falls back to its normal
        // column width.
        this.setColumns(cols, (char)0);
    }

    public void setColumns(int cols, char charTemplate)
    {
        this.setColumns(cols, charTemplate, true);
    }

    public void setColumns(int cols, boolean addFiller)
    {
        this.setColumns(cols, (char)0, addFiller);
    }

    public  void setColumns(int cols, char charTemplate, boolean addFiller)
    {
        if (cols > 0) {
            this.setColumnWidthCharacter(charTemplate);
            this.textField.setColumns(cols);
            Dimension textFldSize = (Dimension)this.textField.getPreferredSize().clone();
            this.textField.setMaximumSize(textFldSize); // prevent expansion beyond init size
            this.textField.setMinimumSize(textFldSize); // prevent shrinking below init size
            if (addFiller) {
                this.addTrailingFiller();
            }
        }
    }

    protected void addTrailingFiller()
    {
        if (this.textFiller == null) {
            GridBagLayout gbl         = this.getContainerLayout();
            GridBagConstraints textGbc= (GridBagConstraints)gbl.getConstraints(this.textField).clone();
            textGbc.weightx           = 0.0;
            textGbc.fill              = GridBagConstraints.NONE;
            textGbc.anchor            = GridBagConstraints.WEST;
            gbl.setConstraints(this.textField, textGbc);
            int xCol = 5;
            this.textFiller = new VFiller();
            this.textFiller.setBackground(this.getBackground());
            GridBagConstraints fillGbc= this.NewGBC();
            fillGbc.anchor            = GridBagConstraints.CENTER;
            this.SetGBCX(fillGbc, 0.5, xCol, 1);
            this.SetGBCY(fillGbc, 0.5, 0,    1);
            this.add(this.textFiller, fillGbc);
        }
    }

    // ----------------------------------------------------------------------------
    // Component size overrides

    public void setMaximumSize(Dimension size)
    {
        super.setMaximumSize(size);
    }

    // ----------------------------------------------------------------------------

    /**
    *** Primary method for returning the entry back as a String value
    *** @return The entered text
    **/
    public String getText()
    {
        if (this.textField instanceof JFormattedTextField) {
            // Formatted text is returned untrimmed, because spaces can be placeholder positions;
            // only a text equal to the whole placeholder string becomes "".
            String t = this.textField.getText();
            if ((this.maskFormatter != null) && t.equals(this.maskFormatter.getPlaceholder())) {
                t = "";
            }
            return t;
        } else
        if (this.textField instanceof JPasswordField) {
            return this.textField.getText();
        } else {
            // Only plain fields are trimmed; password text is returned exactly as entered.
            return this.textField.getText().trim();
        }
    }

    /**
    *** Primary method for setting an appropriate String representation
    *** @param txt The text to be set for this entry
    **/
    public void setText(String txt)
    {
        // null is treated as "".
        String t = (txt != null)? txt : "";
        if (this.textField instanceof JFormattedTextField) {
            String ft = this._forceMaskCompliance(t);
            this.textField.setText(ft);
            String newText = this.textField.getText();
            // An empty result is not logged, since the field may end up empty when its formatter
            // rejects the text.
            if (!ft.equals(newText) && !"".equals(newText)) {
                Print.logError("Formatted Text mismatch! (" + t + ") " + ft + " => " + newText);
            }
        } else {
            this.textField.setText(t.trim());
        }
    }

    // ----------------------------------------------------------------------------

    /**
    *** Returns the contents of this field as an object
    *** @return The contents of this field
    **/
    public Object getValue()
    {
        if (this.textField instanceof JFormattedTextField) {
            // Reads the committed value rather than the text; commits happen on each valid edit
            // and on focus loss. A null value or the bare placeholder string both come back as "".
            JFormattedTextField tf = (JFormattedTextField)this.textField;
            Object v = tf.getValue();
            if (v == null) { v = ""; }
            if ((this.maskFormatter != null) && v.equals(this.maskFormatter.getPlaceholder())) {
                v = "";
            }
            return v;
        } else {
            return this.getText();
        }
    }

    /**
    *** Returns the contents of this field as an int
    *** @param dft  The default value to be assigned if the current contents of the field 
    ***             can not be converted to an int
    *** @return The contents of this field as an int (or the default value)
    **/
    public int getIntValue(int dft)
    {
        // Parses getText(), so an all-placeholder formatted field is parsed as "" and yields dft.
        return StringTools.parseInt(this.getText(), dft);
    }

    /**
    *** Returns the contents of this field as a long
    *** @param dft  The default value to be assigned if the current contents of the field 
    ***             can not be converted to an long
    *** @return The contents of this field as a long (or the default value)
    **/
    public long getLongValue(long dft)
    {
        return StringTools.parseLong(this.getText(), dft);
    }

    /**
    *** Returns the contents of this field as a double
    *** @param dft  The default value to be assigned if the current contents of the field 
    ***             can not be converted to an double
    *** @return The contents of this field as a double (or the default value)
    **/
    public double getDoubleValue(double dft)
    {
        return StringTools.parseDouble(this.getText(), dft);
    }

    /**
    *** Sets the contents of this field as an object.  The contents of the field will be set
    *** be set to an appropriate text representation based on the object class.
    *** @param val The object value to be set for this entry
    **/
    public void setValue(Object val)
    {
        String t = "";
        // Elements are joined with arraySeparatorChar; for example, {"a","b","c"} gives "a|b|c".
        // Because the separator is skipped while the buffer is still empty, leading empty elements
        // leave no separator: {"","b"} gives "b". List elements are converted with toString, so a
        // null element throws NullPointerException.
        if (val == null) {
            t = "";
        } else 
        if (val instanceof String) {
            t = (String)val;
        } else
        if (val instanceof String[]) {
            String v[] = (String[])val;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < v.length; i++) {
                if (sb.length() > 0) { sb.append(this.getArraySeparatorChar()); }
                sb.append(v[i]);
            }
            t = sb.toString();
        } else
        if (val instanceof List) {
            StringBuffer sb = new StringBuffer();
            for (Iterator i = ((List)val).iterator(); i.hasNext();) {
                if (sb.length() > 0) { sb.append(this.getArraySeparatorChar()); }
                sb.append(i.next().toString());
            }
            t = sb.toString();
        } else {
            t = val.toString();
        }
        if (this.textField instanceof JFormattedTextField) {
            JFormattedTextField tf = (JFormattedTextField)this.textField;
            String ft = this._forceMaskCompliance(t);
            // The formatted path sets the value rather than the text, so it reaches the display
            // through the formatter's valueToString.
            tf.setValue(ft);
        } else {
            this.textField.setText(t.trim());
        }
    }

    /**
    *** Sets the text contents of tis field to the specified int
    *** @param val The int to be set for this entry
    **/
    public void setValue(int val)
    {
        // Numbers go through their String form so that mask compliance applies to them as well.
        this.setValue(String.valueOf(val));
    }

    /**
    *** Sets the text contents of tis field to the specified long
    *** @param val The long to be set for this entry
    **/
    public void setValue(long val)
    {
        this.setValue(String.valueOf(val));
    }

    /**
    *** Sets the text contents of tis field to the specified double
    *** @param val The double to be set for this entry
    **/
    public void setValue(double val)
    {
        this.setValue(String.valueOf(val));
    }

    // ----------------------------------------------------------------------------

    protected void readOnlyStateChanged(boolean readOnly)
    {
        // The field counts as read-only if either the argument or _isReadOnly() says so. The
        // background changes only while enabled, so a disabled field keeps its disabled grey.
        boolean R = readOnly || this._isReadOnly();
        this.textField.setEditable(!R);
        if (this.isEnabled()) {
            this.textField.setBackground(R? VTextField.READONLY_BACKGROUND_COLOR : Color.white);
        }
    }

    protected void enabledStateChanged(boolean enabled)
    {
        if (this.textField != null) {
            // Enabled only if both the argument and _isEnabled() agree. The background is left
            // alone when read-only, so the read-only grey is kept.
            boolean E = enabled && this._isEnabled();
            this.textField.setEnabled(E);
            if (!this.isReadOnly()) {
                this.textField.setBackground(E? Color.white : Color.lightGray); 
            }
        }
    }

    // ----------------------------------------------------------------------------

    public void addButton(VButton btn)
    {
        Insets margin = new Insets(1,0,1,0);
        btn.setMargin(new Insets(margin.top,3,margin.bottom,3)); // expand width
        // The button takes the text field's preferred height and its own preferred width, pinned
        // as min, max and preferred, so it lines up with the field.
        Dimension maxDim = (Dimension)this.textField.getPreferredSize().clone();
        maxDim.width = btn.getPreferredSize().width;
        btn.setPreferredSize(maxDim);
        btn.setMaximumSize(maxDim);
        btn.setMinimumSize(maxDim);
        GridBagConstraints gbc = this.NewGBC();
        gbc.fill       = GridBagConstraints.VERTICAL;
        gbc.anchor     = GridBagConstraints.WEST;  // make sure 'anchor' is set also
        // Takes the current textFieldX and then advances it, so each further button lands one
        // column further right.
        this.SetGBCX(gbc, 0.0, this.textFieldX++, 1, 4, 0);
        this.SetGBCY(gbc, 0.5, 0, 1, 0, 0);
        this.add(btn, gbc);
        // ensure text area AND button are vertically centered
        int textHeight = this.textField.getPreferredSize().height;
        this.setMinimumHeight(textHeight);
    }

    public void addButton(String text, ActionListener al) 
    {
        this.addButton(new VButton(text, al));
    }

    // ----------------------------------------------------------------------------

    private char colWidthChar = (char)0;
    private int  colWidth     = 0;

    protected void resetColumnWidth()
    {
        this.colWidth = 0;
    }

    public void setColumnWidthCharacter(char widthChar)
    {
        this.colWidthChar = widthChar;
        this.resetColumnWidth();
    }

    public int getColumnWidth()
    {
        // The measured width is cached until the font or template changes; for example, a glyph 7
        // pixels wide gives 8. It returns -1 without a template, which makes the inner fields use
        // Swing's default width.
        if (this.colWidthChar != (char)0) {
            if (this.colWidth == 0) {
                FontMetrics metrics = this.getFontMetrics(this.textField.getFont());
                this.colWidth = metrics.charWidth(this.colWidthChar) + 1; // add one for pixel adjustment
            }
            return this.colWidth;
        } else {
            return -1;
        }
    }

    // ----------------------------------------------------------------------------

    public void setPreferredSize(Dimension s)
    {
        super.setPreferredSize(s);
        // Any preferred height above 20 pixels logs a stack trace.
        if ((s != null) && (s.height > 20)) {
            Print.logStackTrace("Here!");
        }
    }

    // ----------------------------------------------------------------------------
    // JTextField subclasses

    protected class VJTextField
        extends JTextField
    {
        public VJTextField()
        {
            super();
        }
        public void setFont(Font font)
        {
            super.setFont(font);
            if (VTextField.this != null) {
                VTextField.this.resetColumnWidth();
            }
        }
        public int getColumnWidth()
        {
            int width = VTextField.this.getColumnWidth();
            return (width > 0)? width : super.getColumnWidth();
        }
        public void setText(String text) 
        {
            super.setText(text);
        }
        protected Document createDefaultModel() 
        {
            return super.createDefaultModel();
        }
    };
    
    protected class VJPasswordField
        extends JPasswordField
    {
        public VJPasswordField()
        {
            super();
        }
        public void setFont(Font font)
        {
            super.setFont(font);
            if (VTextField.this != null) {
                VTextField.this.resetColumnWidth();
            }
        }
        public int getColumnWidth()
        {
            int width = VTextField.this.getColumnWidth();
            return (width > 0)? width : super.getColumnWidth();
        }
        public void setText(String text) 
        {
            super.setText(text);
        }
        protected Document createDefaultModel() 
        {
            return super.createDefaultModel();
        }
    };

    protected class VJFormattedTextField
        extends JFormattedTextField
    {
        public VJFormattedTextField()
        {
            super();
            // On focus loss a valid edit is committed to the value; invalid text is left as typed.
            this.setFocusLostBehavior(COMMIT);
            this.setForeground(VTextField.FORMATTED_FOREGROUND_COLOR);
        }
        public void setFont(Font font)
        {
            super.setFont(font);
            if (VTextField.this != null) {
                VTextField.this.resetColumnWidth();
            }
        }
        public int getColumnWidth()
        {
            int width = VTextField.this.getColumnWidth();
            return (width > 0)? width : super.getColumnWidth();
        }
        public void replaceSelection(String content)
        {
            // An exception raised while inserting typed or pasted text is logged here instead of
            // propagating into the key or paste handling.
            try {
                super.replaceSelection(content);
            } catch (Throwable t) {
                Print.logError("VJFormattedTextField - caught " + t);
            }
        }
        public void setText(String text) 
        {
            super.setText(text);
        }
        protected Document createDefaultModel() 
        {
            return super.createDefaultModel();
        }
    };

}
