package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.valletia.util.Print;
import org.valletia.util.StringTools;

public class VBox extends JPanel {

    // ------------------------------------------------------------------------

    /* default point size used with fonts */
    public static final int FONT_SIZE = 11;

    // ------------------------------------------------------------------------

    public static final Font FONT_DIALOG_PLAIN(int fontSize) {
    	return new Font("Dialog", Font.PLAIN, fontSize);
    }
    public static final Font FONT_DIALOG_PLAIN         = FONT_DIALOG_PLAIN(FONT_SIZE);

    public static final Font FONT_SERIF_PLAIN(int fontSize) {
    	return new Font("Serif", Font.PLAIN, fontSize);
    }
    public static final Font FONT_SERIF_PLAIN          = FONT_SERIF_PLAIN(FONT_SIZE);

    public static final Font FONT_SANSERIF_PLAIN(int fontSize) {
    	return new Font("SansSerif", Font.PLAIN, fontSize);
    }
    public static final Font FONT_SANSERIF_PLAIN       = FONT_SANSERIF_PLAIN(FONT_SIZE);

    public static final Font FONT_MONOSPACED_PLAIN(int fontSize) {
    	return new Font("Monospaced", Font.PLAIN, fontSize);
    }
    public static final Font FONT_MONOSPACED_PLAIN     = FONT_MONOSPACED_PLAIN(FONT_SIZE);

    // ------------------------------------------------------------------------

    public static final Font FONT_DIALOG_ITALIC(int fontSize) {
    	return new Font("Dialog", Font.ITALIC, fontSize);
    }
    public static final Font FONT_DIALOG_ITALIC        = FONT_DIALOG_ITALIC(FONT_SIZE);

    public static final Font FONT_SERIF_ITALIC(int fontSize) {
    	return new Font("Serif", Font.ITALIC, fontSize);
    }
    public static final Font FONT_SERIF_ITALIC         = FONT_SERIF_ITALIC(FONT_SIZE);

    public static final Font FONT_SANSERIF_ITALIC(int fontSize) {
    	return new Font("SansSerif", Font.ITALIC, fontSize);
    }
    public static final Font FONT_SANSERIF_ITALIC      = FONT_SANSERIF_ITALIC(FONT_SIZE);

    public static final Font FONT_MONOSPACED_ITALIC(int fontSize) {
    	return new Font("Monospaced", Font.ITALIC, fontSize);
    }
    public static final Font FONT_MONOSPACED_ITALIC    = FONT_MONOSPACED_ITALIC(FONT_SIZE);

    // ------------------------------------------------------------------------

    public static final Font FONT_DIALOG_BOLD(int fontSize) {
    	return new Font("Dialog", Font.BOLD, fontSize);
    }
    public static final Font FONT_DIALOG_BOLD          = FONT_DIALOG_BOLD(FONT_SIZE);

    public static final Font FONT_SERIF_BOLD(int fontSize) {
    	return new Font("Serif", Font.BOLD, fontSize);
    }
    public static final Font FONT_SERIF_BOLD           = FONT_SERIF_BOLD(FONT_SIZE);

    public static final Font FONT_SANSERIF_BOLD(int fontSize) {
    	 return new Font("SansSerif", Font.BOLD, fontSize);
    }
    public static final Font FONT_SANSERIF_BOLD        = FONT_SANSERIF_BOLD(FONT_SIZE);

    // ------------------------------------------------------------------------

    /**
    *** Initialize default vm font styles
    **/
    public static void initFonts() {
        // UIManager defaults are read when a component installs its UI, so this must run before
        // the components are created to affect them.
        Font fPlain = FONT_DIALOG_PLAIN;
        UIManager.getDefaults().put("Button.font"               , fPlain);
        UIManager.getDefaults().put("ComboBox.font"             , fPlain);
        UIManager.getDefaults().put("OptionPane.font"           , fPlain);
        UIManager.getDefaults().put("RadioButton.font"          , fPlain);
        UIManager.getDefaults().put("List.font"                 , fPlain);
        UIManager.getDefaults().put("Label.font"                , fPlain);
        UIManager.getDefaults().put("MenuBar.font"              , fPlain);
        UIManager.getDefaults().put("ToolBar.font"              , fPlain);
        UIManager.getDefaults().put("TitledBorder.font"         , fPlain);
        UIManager.getDefaults().put("TextArea.font"             , fPlain);
        UIManager.getDefaults().put("TextField.font"            , fPlain);
        UIManager.getDefaults().put("FormattedTextField.font"   , fPlain);
        UIManager.getDefaults().put("PasswordField.font"        , fPlain);
        UIManager.getDefaults().put("Table.font"                , fPlain);
        UIManager.getDefaults().put("TableHeader.font"          , fPlain);
    }

    // ------------------------------------------------------------------------

    public static final int LABEL_MARGIN                        = 4;
    public static final int LABEL_RIGHT                         = 4;
    public static final int LABEL_LEFT                          = 2;

    private static final int X_TITLE                            = 0;
    private static final int Y_TITLE                            = 0;
    private static final int X_LABEL_LEFT                       = 0;
    private static final int X_CONTAINER                        = 1;
    private static final int X_LABEL_RIGHT                      = 2;
    private static final int X_STATUS                           = 0;

    public static final int RELATIVE                            = GridBagConstraints.RELATIVE;

    // ------------------------------------------------------------------------

    public static final Color TITLE_ENABLED_COLOR               = new Color(  0,  0,  0);
    public static final Color TITLE_DISABLED_COLOR              = new Color(128,128,128); // gray
    public static final Color BORDER_ENABLED_COLOR              = new Color(128,128,128); // gray
    public static final Color BORDER_DISABLED_COLOR             = new Color(192,192,192); // lightgray
    public static final Color LABEL_ENABLED_COLOR               = new Color(  0,  0,  0);
    public static final Color LABEL_DISABLED_COLOR              = new Color(128,128,128); // gray

    // ------------------------------------------------------------------------

    private Color                   titleEnabledColor           = VBox.TITLE_ENABLED_COLOR;
    private Color                   titleDisabledColor          = VBox.TITLE_DISABLED_COLOR;
    private Color                   borderEnabledColor          = VBox.BORDER_ENABLED_COLOR;
    private Color                   borderDisabledColor         = VBox.BORDER_DISABLED_COLOR;
    private Color                   labelEnabledColor           = VBox.LABEL_ENABLED_COLOR;
    private Color                   labelDisabledColor          = VBox.LABEL_DISABLED_COLOR;

    // ------------------------------------------------------------------------

    // * JLabel or TitledBorder
    private Object                  titleField                  = null;

    // * component label
    private JLabel                  labelField                  = null;

    // * component container
    private JPanel                  container                   = null;

    // * status display area
    private JPanel                  statusArea                  = null;

    // * the margin around the container within this VBox
    private MarginBorder            marginBorder                = null;

    // * supplied preferred size
    private Dimension               preferredSize               = null;

    // * supplied maximum size
    private Dimension               maximumSize                 = null;

    // * supplied minimum size
    private Dimension               minimumSize                 = null;

    // * label X position
    private int                     labelX                      = X_LABEL_LEFT;

    // * container X/Y position
    private int                     containerX                  = X_CONTAINER;
    private int                     containerY                  = Y_TITLE;

    // * default GridBagConstraint
    private GridBagConstraints      defaultGBC                  = null;
    private Stack<GridBagConstraints> gbcStack                  = null;

    // * action variables
    private String                  actionCmd                   = null;
    private Vector<ActionListener>  actionListeners             = null; // containing ActionTarget
    private FocusListener           compFocusListener           = null;
    private ActionListener          compActionListener          = null;

    // * attributes
    private Map<String,Object>      attributeMap                = null;

    // * VBox containing update enable variable
    private int                     fireActionDisableCount      = 0;

    // * internal VBox containing state (DIRTY, READ-ONLY, ENABLED)
    private boolean                 isDirty                     = false;
    private boolean                 isReadOnly                  = false;
    private boolean                 traceReadOnlyChange         = false;
    private boolean                 isEnabled                   = true;

    // ------------------------------------------------------------------------

    /**
    *** Constructor (default, no title)
    **/
    public VBox() {
    	this(null, null, false);
    }

    /**
    *** Constructor
    *** @param title  The titled border title
    *** @param label  The edit field label
    *** @param bordered  True to include border
    **/
    public VBox(String title, String label, boolean bordered) {
        // Grid layout of this panel: column 0 holds a left label, column 1 the container, column 2
        // a right label. Row 0 holds the title label when there is no border. The status area goes
        // in the row below the container.
        super(new VBoxLayout());

        /* default GBC */
        GridBagConstraints gbc = VBox.NewGBC();

        /* create margin border */
        this.marginBorder = new MarginBorder();

        /* border */
        if (bordered) {
        	// * container rect
            VBoxLineBorder lb = new VBoxLineBorder(this.borderEnabledColor);
            // The title is drawn by the TitledBorder around the line border. marginBorder sits
            // inside it, so setInsets adds space between the frame and the container.
            TitledBorder tb = new TitledBorder(lb, (title != null)? title : "");
            this.setBorder(new CompoundBorder(tb, this.marginBorder));
            this.titleField = tb;
            this.containerY = Y_TITLE;
        } else {
        	// * container rect
        	// * make sure that the 'marginBorder' is included within this JPanel
            this.setBorder(this.marginBorder);
            // Without a border the title becomes a JLabel spanning the first two columns in row 0,
            // so the container and label move down to row 1.
            if (title != null) {
            	// * JLabel container title
                JLabel labelTitle = new JLabel(title);
                VBox.SetGBCX(gbc, 0.5, X_TITLE, 2);
                VBox.SetGBCY(gbc, 0.0, Y_TITLE, 1);
                this._add(labelTitle, gbc);
                this.titleField = labelTitle;
                this.containerY = Y_TITLE + 1;
            }
        }

        /* container area */
        this.containerX = X_CONTAINER;
        // The container must be assigned before setLabel runs, because the label is placed at
        // containerY and resetContainerWeight reads the container's constraints.
        BoxContainer panel = new BoxContainer();
        VBox.SetGBCX(gbc, 0.5, this.containerX, 1, 0, 0);
        VBox.SetGBCY(gbc, 0.5, this.containerY, 1, 0, 0);
        this._add(panel, gbc);
        this.container = panel;

        /* label field */
        this.setLabel(label);

        /* enable/disabled */
        this.setEnabled(true);

    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the container 2D weights (for resizing)
    *** @param wx  The weight of the container widget X direction
    *** @param wy  The weight of the container widget Y direction
    **/
    protected void resetContainerWeight(double wx, double wy) {
        GridBagLayout gbl = (VBoxLayout)this.getLayout();
        // Copies the container's current constraints, so gridx/gridy and insets are kept and only
        // the weights change. Setting a weight also adjusts fill through SetGBCX.
        GridBagConstraints gbc = (GridBagConstraints)gbl.getConstraints(this.container).clone();
        SetGBCX(gbc, wx);
        SetGBCY(gbc, wy);
        gbl.setConstraints(this.container, gbc);
    }

    // ------------------------------------------------------------------------

    private HierarchyListener hierarchyListener = null;
    private Container lastHierarchyParent = null;

    /**
    *** Enables/Disabled the Hierarchy Listener
    *** @param enable  True to enable the Hierarchy Listener, false to disable it
    **/
    protected void setParentListenerEnabled(boolean enable) {
        if (enable) {
            if (this.hierarchyListener == null) {
                // Handles only parent changes. The recorded parent is updated before parentChanged
                // is called, so the callback gets the real old and new parents.
                this.hierarchyListener =  new HierarchyListener() {
                    public void hierarchyChanged(HierarchyEvent he) {
                        if (he.getID() == HierarchyEvent.HIERARCHY_CHANGED) {
                            if ((he.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0L) {
                                Container oldParent = lastHierarchyParent;
                                Container newParent = VBox.this.getParent();
                                lastHierarchyParent = newParent;
                                parentChanged(oldParent, newParent);
                            }
                        } else {
                            Print.logWarn("Unexpected HierarchyEvent: " + he.getID());
                        }
                    }
                };
                // Records the parent at the moment of enabling, so the first later change reports
                // the correct old parent.
                this.lastHierarchyParent = this.getParent();
                this.addHierarchyListener(this.hierarchyListener);
            }
        } else {
            if (this.hierarchyListener != null) {
                this.removeHierarchyListener(this.hierarchyListener);
                this.hierarchyListener = null;
                this.lastHierarchyParent = null;
            }
        }
    }

    /**
    *** Callback for when the VBox parent changes
    *** @param oldParent  The old parent
    *** @param newParent  The new parent
    **/
    protected void parentChanged(Container oldParent, Container newParent) {
        // override within VBox subclass
    }

    // ------------------------------------------------------------------------

    /* attribute map */
    private Map<String,Object> getAttrMap() {
        if (this.attributeMap == null) {
            this.attributeMap = new HashMap<String,Object>();
        }
        return this.attributeMap;
    }

    /**
    *** Sets the value of the specified attribute
    *** @param key  The attribute key
    *** @param val  The attribute value
    **/
    public void setAttribute(String key, Object val) {
        if (key != null) {
            // A null value removes the key, so a later lookup falls through to the ancestors.
            if (val != null) {
                this.getAttrMap().put(key, val);
            } else {
                this.getAttrMap().remove(key);
            }
        }
    }

    /**
    *** Gets the value of the specified attribute
    *** If this attribute has not been set locally, the same attribute value is
    *** retrieved from the parent of this VBox
    *** @param key  The attribute key
    **/
    public Object getAttribute(String key) {
        return this.getAttribute(key, null);
    }

    /**
    *** Gets the value of the specified attribute
    *** If this attribute has not been set locally, the same attribute value is
    *** retrieved from the parent of this VBox
    *** @param key        The attribute key
    *** @param dftValue   The default value to returns if this attribute has not been set (locally or recursively)
    **/
    public Object getAttribute(String key, Object dftValue) {
        // A null key always yields dftValue. Lookup goes up to the nearest VBox, VFrame or VDialog
        // ancestor only, and that ancestor continues the search itself.
        if (key != null) {
            Object obj = this.getAttrMap().get(key);
            if (obj != null) {
                return obj;
            } else {
                Container parent = this.getParent();
                while (parent != null) { // recurse upward until an attribute value is found

                    /* VBox */
                    if (parent instanceof VBox) {
                        return ((VBox)parent).getAttribute(key, dftValue);
                    }

                    /* VFrame */
                    if (parent instanceof VFrame) {
                        return ((VFrame)parent).getAttribute(key, dftValue);
                    }

                    /* VDialog */
                    if (parent instanceof VDialog) {
                        return ((VDialog)parent).getAttribute(key, dftValue);
                    }

                    parent = parent.getParent();
                }
            }
        }
        return dftValue;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the border
    *** @param border  The border to set
    **/
    public void setBorder(Border border) {
    	super.setBorder(border);
    }

    /**
    *** Sets the border margins
    *** @param top     The top insets
    *** @param left    The left insets
    *** @param bottom  The bottom insets
    *** @param right   The right insets
    **/
    public void setInsets(int top, int left, int bottom, int right) {
        this.marginBorder.setBorderInsets(top, left, bottom, right);
    }

    /**
    *** Sets the border margins
    *** @param insets  The insets to set
    **/
    public void setInsets(Insets insets) {
        this.marginBorder.setBorderInsets(insets);
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the container component
    *** @return The JPanel container component
    **/
    public JPanel getContainerArea() {
        return this.container;
    }

    /**
    *** Gets the container Layout area
    *** @return The container layout
    **/
    public GridBagLayout getContainerLayout() {
        return (GridBagLayout)this.container.getLayout();
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if the preferred size if set
    **/
    public boolean isPreferredSizeSet() {
        return ((this.preferredSize != null) || super.isPreferredSizeSet())? true : false;
    }

    /**
    *** Creates/returns the preferred size to configure explicitly
    **/
    // this ensures that 'preferredSize' is created.
    private Dimension _getPreferredSize() {
        if (this.preferredSize == null) {
            this.preferredSize = new Dimension(RELATIVE, RELATIVE);
        }
        return this.preferredSize;
    }

    /**
    *** Returns the preferred size
    **/
    public Dimension getPreferredSize() {
        if (this.preferredSize != null) {
            // 'preferredSize' AND at least one property was set
            if ((this.preferredSize.width >= 0) && (this.preferredSize.height >= 0)) {
                return this.preferredSize; // 'preferredSize' AND both properties where set
            } else {
                // 'preferredSize' AND only one property was set, the other needs to be calculated.
                Dimension size = super.getPreferredSize();
                // Works on a copy, so the computed value never overwrites the RELATIVE marker in
                // the stored size.
                Dimension ps = new Dimension(this.preferredSize);
                if (ps.width < 0) {
                    ps.width = size.width;
                }
                if (ps.height < 0) {
                    ps.height = size.height;
                }
                return ps;
            }
        } else {
            // 'preferredSize' was NOT set.
            return super.getPreferredSize();
        }
    }

    /**
    *** Sets the preferred size of this component.
    *** @param ps  The preferred size
    **/
    public void setPreferredSize(Dimension ps) {
        // A null size resets both axes to RELATIVE. The local Dimension still exists, so
        // isPreferredSizeSet keeps returning true afterward.
        super.setPreferredSize(ps);
        this.setPreferredWidth( (ps != null)? ps.width  : RELATIVE);
        this.setPreferredHeight((ps != null)? ps.height : RELATIVE);

    }

    /**
    *** Sets the preferred width for this component.
    *** @param w  The preferred width
    **/
    public void setPreferredWidth(int w) {
        // Keeps the minimum at or below the new preferred width by lowering a stored minimum when
        // needed. A RELATIVE width is negative and so also lowers the minimum width to RELATIVE.
        this._getPreferredSize().width = w;
        int minx = this.getMinimumSize().width;
        if (w < minx) {
            this.setMinimumWidth(w);
        }
    }

    /**
    *** Sets the preferred height for this component.
    *** @param h  The preferred height
    **/
    public void setPreferredHeight(int h) {
        this._getPreferredSize().height = h;
        int miny = this.getMinimumSize().height;
        if (h < miny) {
            this.setMinimumHeight(h);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if minimum size was setup
    **/
    public boolean isMinimumSizeSet() {
        return ((this.minimumSize != null) || super.isMinimumSizeSet())? true : false;
    }

    /**
    *** Creates/returns the minimum size to configure explicitly
    **/
    // this ensures that 'minimumSize' is created.
    private Dimension _getMinimumSize() {
        if (this.minimumSize == null) {
            this.minimumSize = new Dimension(RELATIVE, RELATIVE);
        }
        return this.minimumSize;
    }

    /**
    *** Returns the minimum size
    **/
    public Dimension getMinimumSize() {
        Dimension minSize = super.getMinimumSize();

        // check supplied 'minimumSize'
        if (this.minimumSize != null) {
            // 'minimumSize' was set (and possibly width and/or height only)
            Dimension ms = new Dimension(this.minimumSize);
            if (ms.width < 0) {
                ms.width = minSize.width;
            }
            if (ms.height < 0) {
                ms.height = minSize.height;
            }
            minSize = ms;
        }

        // Minimum size can never be greater than the preferred size
        Dimension prefSize = this.getPreferredSize();
        if (prefSize.height < minSize.height) {
            this.setMinimumHeight(prefSize.height);
            minSize.height = prefSize.height;
        }
        if (prefSize.width < minSize.width) {
            this.setMinimumWidth(prefSize.width);
            minSize.width = prefSize.width;
        }

        // return minimum size
        return minSize;
    }

    /**
    *** Sets the minimum size of this component.
    *** @param ms  The minimum size
    **/
    public void setMinimumSize(Dimension ms) {
        // Keeps the caller's Dimension itself. Later setMinimumWidth/Height calls, including the
        // clamp in getMinimumSize, modify that same object.
        this.minimumSize = ms;
    }

    /**
    *** Sets the minimum width.
    *** @param w  The minimum width
    **/
    public void setMinimumWidth(int w) {
        if (this.minimumSize == null) {
            this.minimumSize = new Dimension(RELATIVE, RELATIVE);
        }
        this.minimumSize.width = w;
    }

    /**
    *** Sets the minimum height.
    *** @param h  The minimum height
    **/
    public void setMinimumHeight(int h) {
        if (this.minimumSize == null) {
            this.minimumSize = new Dimension(RELATIVE, RELATIVE);
        }
        this.minimumSize.height = h;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if maximum size was setup
    **/
    public boolean isMaximumSizeSet() {
        return ((this.maximumSize != null) || super.isMaximumSizeSet())? true : false;
    }

    /**
    *** Creates/returns the maximum size to configure explicitly
    **/
    // this ensures that 'maximumSize' is created.
    private Dimension _getMaximumSize() {
        if (this.maximumSize == null) {
            this.maximumSize = new Dimension(RELATIVE, RELATIVE);
        }
        return this.maximumSize;
    }

    /**
    *** Returns the maximum size
    **/
    public Dimension getMaximumSize() {
        Dimension maxSize = super.getMaximumSize();

        // check supplied 'maximumSize'
        if (this.maximumSize != null) {
            // 'maximumSize' was set (and possibly width and/or height only)
            Dimension ms = new Dimension(this.maximumSize);
            if (ms.width < 0) {
                ms.width = maxSize.width;
            }
            if (ms.height < 0) {
                ms.height = maxSize.height;
            }
            maxSize = ms;
        }

        // maximum size can never be less than the preferred size
        Dimension prefSize = this.getPreferredSize();
        if (prefSize.height > maxSize.height) {
            this.setMaximumHeight(prefSize.height);
            maxSize.height = prefSize.height;
        }
        if (prefSize.width > maxSize.width) {
            this.setMaximumWidth(prefSize.width);
            maxSize.width = prefSize.width;
        }

        // return maximum size
        return maxSize;
    }

    /**
    *** Sets the maximum size of this component.
    *** @param ms  The maximum size
    **/
    public void setMaximumSize(Dimension ms) {
        // Keeps the caller's Dimension itself, so setMaximumWidth/Height and the clamp in
        // getMaximumSize modify that object.
        this.maximumSize = ms;
    }

    /**
    *** Sets the maximum size.
    *** @param w  The maximum width
    *** @param h  The maximum height
    **/
    public void setMaximumSize(int w, int h) {
        this.setMaximumWidth(w);
        this.setMaximumHeight(h);
    }

    /**
    *** Sets the maximum width.
    *** @param w  The maximum width
    **/
    public void setMaximumWidth(int w) {
        if (this.maximumSize == null) {
            this.maximumSize = new Dimension(RELATIVE, RELATIVE);
        }
        this.maximumSize.width = w;
    }

    /**
    *** Sets the maximum height.
    *** @param h  The maximum height
    **/
    public void setMaximumHeight(int h) {
        if (this.maximumSize == null) {
            this.maximumSize = new Dimension(RELATIVE, RELATIVE);
        }
        this.maximumSize.height = h;
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the label anchor style
    *** @return The label anchor style
    **/
    protected int getLabelAnchor() {
        return GridBagConstraints.NORTHWEST;
    }

    /**
    *** Returns the horizontal alignment position of the label
    *** @return The label horizontal alignment position
    **/
    protected int getLabelPosition() {
        return SwingConstants.LEFT;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets a "JLabel" to display beside the VBox container.
    *** @param text   The text to display in the label
    **/
    public void setLabel(String text) {
        // LABEL_RIGHT is used here as the spacing between label and container.
        this.setLabel(text, VBox.LABEL_RIGHT);
    }

    /**
    *** Sets a "JLabel" to display beside the VBox container.
    *** @param text      The text to display in the label
    *** @param onLeft  True to specify that the label should appear to the left of the container
    **/
    public void setLabel(String text, boolean onLeft) {
        this.setLabel(text, VBox.LABEL_RIGHT, onLeft);
    }

    /**
    *** Sets a "JLabel" to display beside the VBox container.
    *** @param text      The text to display in the label
    *** @param lrMargin  The spacing between the label and container
    **/
    public void setLabel(String text, int lrMargin) {
        // onLeft is true exactly when getLabelPosition() is LEFT, which it is by default, so
        // subclasses move the label by overriding that method.
        this.setLabel(text, lrMargin, (this.getLabelPosition() == SwingConstants.LEFT));
    }

    /**
    *** Sets a "JLabel" to display beside the VBox container.
    *** @param text      The text to display in the label
    *** @param lrMargin  The spacing between the label and container
    *** @param onLeft  True to specify that the label should appear to the left of the container
    **/
    public void setLabel(String text, int lrMargin, boolean onLeft) {
        if (text != null) {
            // The label is created and placed only once. Later calls only change its text and show
            // it again, and their lrMargin and onLeft are ignored. A null text hides the label but
            // keeps its grid cell.
            if (this.labelField == null) {
                this.labelField = new JLabel("label");
                this.labelField.setOpaque(false);
                GridBagConstraints gbc = VBox.NewGBC();
                if (onLeft) {
                    // - label to left of container, container grows right/down
                    labelField.setHorizontalAlignment(SwingConstants.RIGHT);
                    // A label on the left is right-aligned against the container, and its right
                    // inset supplies the spacing.
                    gbc.anchor = this.getLabelAnchor();
                    this.labelX = VBox.X_LABEL_LEFT;
                    VBox.SetGBCX(gbc, 0.0, this.labelX, 1, 0, lrMargin);
                    VBox.SetGBCY(gbc, 0.0, this.containerY, 1, 0, 0);
                } else {
                    // - label to right of container, container grows left/right
                    labelField.setHorizontalAlignment(SwingConstants.LEFT);
                    gbc.anchor = GridBagConstraints.NORTHWEST;
                    this.labelX = VBox.X_LABEL_RIGHT;
                    // A label on the right gets horizontal weight while the container's horizontal
                    // weight drops to zero, so extra width goes to the label's column.
                    VBox.SetGBCX(gbc, 0.5, this.labelX, 1, lrMargin, 0);
                    VBox.SetGBCY(gbc, 0.0, this.containerY, 1, 0, 0);
                    this.resetContainerWeight(0, 0.5);
                }
                this._add(labelField, gbc);
            } else {
                this.labelField.setVisible(true);
            }
            this.labelField.setText(text);
        } else
        if (this.labelField != null) {
            this.labelField.setVisible(false);
        }
    }

    /**
    *** Gets the component label text
    **/
    public String getLabel() {
        return (this.labelField != null)? this.labelField.getText() : null;
    }

    /**
    *** Sets the component label colors
    **/
    public void setLabelColors(Color enabled, Color disabled) {
        // Only stores the colors. They are applied on the next setEnabled call.
        if (enabled  != null) { this.labelEnabledColor  = enabled;  }
        if (disabled != null) { this.labelDisabledColor = disabled; }
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns a container of the widget status
    **/
    public JPanel getStatusArea() {
        if (this.statusArea == null) {
            this.statusArea = new JPanel(new VBoxLayout());
            this.statusArea.setOpaque(false);
            GridBagConstraints gbc = VBox.NewGBC();
            // Created lazily and added only once. It spans columns 0 and 1, with a 5-pixel top
            // inset, in the row below the container.
            VBox.SetGBCX(gbc, 0.5, X_STATUS, 2, 0, 0);
            VBox.SetGBCY(gbc, 0.0, this.containerY + 1, 1, 5, 0);
            this._add(statusArea, gbc);
        }
        return this.statusArea;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the background color
    *** @param color  The color to set
    **/
    public void setBackground(Color color) {
        super.setBackground(color);
    }

    /**
    *** Sets the tooltip text
    *** @param text  The new tooltip text
    **/
    public void setToolTipText(String text) {
        super.setToolTipText(text);
    }

    /**
    *** Gets the tooltip text
    *** @return The tooltip text
    **/
    public String getToolTipText() {
        return super.getToolTipText();
    }

    /**
    *** Gets the tooltip text for the specified MouseEvent
    *** @param me  The MouseEvent for which the tooltip text is to be returned
    *** @return The tooltip text
    **/
    public String getToolTipText(MouseEvent me) {
        return super.getToolTipText(me);
    }

    // ------------------------------------------------------------------------

    private int addToBox = 0;
    private static final String PROP_focusLostEventsOk = "focusLostEventsOk";

    /**
    *** Adds a component directly to this VBox (rather than to the container area)
    **/
    private void _add(Component comp, GridBagConstraints gbc) {
        this.addToBox++;
        this.add(comp, gbc);
        this.addToBox--;
    }

    /**
    *** Adds a component with the specified constraints at the specified index
    **/
    protected void addImpl(Component comp, Object constraints, int index) {
        if (comp != null) {
            if ((this instanceof VTextField) && StringTools.className(comp).equals("javax.swing.JPanel")) {
                Print.logStackTrace("Adding JPanel");
            }
            // Every ordinary add() on a VBox goes into the inner container panel, so subclasses
            // and callers lay out their widgets there. Only _add(), or an add made before the
            // container exists during construction, places a component directly in this panel's
            // grid.
            if ((this.addToBox == 0) && (this.container != null)) {
                // add to container
                this.container.add(comp,constraints,index);
            } else {
                super.addImpl(comp,constraints,index);
            }
        } else {
            // A null component is logged with a stack trace and dropped, so nothing is added.
            Print.logStackTrace("Component is 'null'!");
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the container title if the TitledBorder was created
    *** @param title  The titled border string
    **/
    public void setTitle(String title) {
    	String t = (title != null)? title : "";
        // titleField is a JLabel (unbordered with a title), a TitledBorder (bordered), or null, in
        // which case the call does nothing.
        if (this.titleField instanceof JLabel) {
        	// * title label
            ((JLabel)this.titleField).setText(t);
        } else
        if (this.titleField instanceof TitledBorder) {
        	// * bordered
            ((TitledBorder)this.titleField).setTitle(t);
            // A border has no repaint of its own, so the panel is repainted to show the new title.
            this.repaint();
        }
    }

    /**
    *** Gets the container title
    **/
    public String getTitle() {
        if (this.titleField instanceof JLabel) {
            return ((JLabel)this.titleField).getText();
        } else
        if (this.titleField instanceof TitledBorder) {
            return ((TitledBorder)this.titleField).getTitle();
        } else {
            return "";
        }
    }

    /**
    *** Sets the container title color if the TitledBorder was created
    *** @param titleColor  The color to set
    **/
    public void setTitleColor(Color titleColor) {
        if (this.titleField instanceof JLabel) {
            ((JLabel)this.titleField).setForeground(titleColor);
        } else
        if (this.titleField instanceof TitledBorder) {
            ((TitledBorder)this.titleField).setTitleColor(titleColor);
        }
    }

    /**
    *** Sets the container title colors
    **/
    public void setTitleColors(Color enabled, Color disabled) {
        // Only stores the colors. They are applied on the next setEnabled call.
        if (enabled  != null) { this.titleEnabledColor  = enabled; }
        if (disabled != null) { this.titleDisabledColor = disabled; }
    }

    /**
    *** Sets the container border colors
    **/
    public void setBorderColors(Color enabled, Color disabled) {
        // Only stores the colors. They are applied to a VBoxLineBorder on the next setEnabled
        // call.
        if (enabled  != null) { this.borderEnabledColor  = enabled;  }
        if (disabled != null) { this.borderDisabledColor = disabled; }
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the text value for this component
    *** @param text  The text value to display
    **/
    public void setText(String text) {
        this.setValue(text);
    }

    /**
    *** Gets the text value for this component
    *** @return The text value displayed
    **/
    public String getText() {
        Object val = this.getValue();
        // A null value is returned as an empty string.
        return (val != null)? val.toString() : "";
    }

    /**
    *** Sets the value for this component
    *** @param obj  The value to display
    **/
    public void setValue(Object obj) {
        // override within VBox subclass
    }

    /**
    *** Gets the value for this component
    *** @return The value displayed
    **/
    public Object getValue() {
        // override within VBox subclass
        return null;
    }

    /**
    *** Selects the item at the specified point
    *** @param p  The System-relative point of the item
    **/
    public void selectItemAt(Point p) {
        // override within VBox subclass
    }

    // ------------------------------------------------------------------------

    /**
    *** Refresh display contents
    **/
    public void refresh() {
        // override within VBox subclass
    }

    // ------------------------------------------------------------------------

    private static void _fireReadOnlyStateChanged(Component comp, boolean readOnly) {
        if (comp instanceof VBox) {
            if (((VBox)comp).getTraceReadOnlyStateChange()) {
                Print.logStackTrace("ReadOnly state changed ["+StringTools.className(comp)+"] ==> "+readOnly);
            }
            ((VBox)comp).readOnlyStateChanged(readOnly);
        }
        if (comp instanceof Container) {
            Component c[] = ((Container)comp).getComponents();
            for (int i = 0; i < c.length; i++) {
                VBox._fireReadOnlyStateChanged(c[i], readOnly);
            }
        } else {
            // no components within, ignore
        }
    }

    /**
    *** Called if the READ-ONLY state was changed
    **/
    protected void readOnlyStateChanged(boolean readOnly) {
        // override VBox subclass
    }

    /**
    *** Sets the component to READ-ONLY state.
    *** Updates are still allowed to be made programatically in this state.
    *** @param flag  True to set as READ-ONLY, false to reset this flag
    **/
    public void setReadOnly(boolean flag) {
        // Fires only on an actual change. The notification covers this VBox and every descendant,
        // with this box's flag.
        if (this.isReadOnly != flag) {
            this.isReadOnly = flag;
            VBox._fireReadOnlyStateChanged(this, this.isReadOnly);
        }
    }

    /**
    *** Returns the READ-ONLY state.
    *** Does not check any parent containers.
    *** @return True if the READ-ONLY, flag is set, false otherwise.
    **/
    public boolean _isReadOnly() {
        return this.isReadOnly;
    }

    /**
    *** Gets the READ-ONLY state flag
    *** @return True if READ-ONLY, false otherwise
    **/
    public boolean isReadOnly() {
        // Read-only is inherited: it is true if this box or any VBox ancestor has the flag set.
        if (this._isReadOnly()) {
            return true;
        } else {
            Container parent = this.getParent();
            while (parent != null) {
                if (parent instanceof VBox) {
                    return ((VBox)parent).isReadOnly();
                }
                parent = parent.getParent();
            }
        }
        return false;
    }

    /**
    *** Sets the READ-ONLY state change tracing
    *** @param trace  True to enable READ-ONLY state change tracing
    **/
    public void setTraceReadOnlyStateChange(boolean trace) {
        this.traceReadOnlyChange = trace;
    }

    /**
    *** Gets the READ-ONLY state change tracing flag
    *** @return trace  True if READ-ONLY state change tracing is currently enabled
    **/
    public boolean getTraceReadOnlyStateChange() {
        return this.traceReadOnlyChange;
    }

    // ------------------------------------------------------------------------

    private static void _fireEnabledStateChanged(Component comp, boolean enabled) {
        if (comp instanceof VBox) {
            ((VBox)comp).enabledStateChanged(enabled);
        }
        if (comp instanceof Container) {
            Component c[] = ((Container)comp).getComponents();
            for (int i = 0; i < c.length; i++) {
                VBox._fireEnabledStateChanged(c[i], enabled);
            }
        } else {
            // no components within, ignore
        }
    }

    /**
    *** Called if the enabled/disabled state was changed
    **/
    protected void enabledStateChanged(boolean enabled) {
        // override VBox subclass
    }

    /**
    *** Sets enabled/disabled state of this component.
    *** Updates made in this state are disallowed (if so implemented) and
    *** the component appears "greyed out".
    *** @param flag  True to display as enabled, false to display as disabled
    **/
    public void setEnabled(boolean flag) {
    	
        // super.setEnabled is never called, so the Component enabled flag is left as it was. The
        // state lives in isEnabled and reaches children only through enabledStateChanged.
        this.isEnabled = flag;

        // title/border/label colors for the new state
        Color titleColor  = this.isEnabled? this.titleEnabledColor  : this.titleDisabledColor;
        Color borderColor = this.isEnabled? this.borderEnabledColor : this.borderDisabledColor;
        Color labelColor  = this.isEnabled? this.labelEnabledColor  : this.labelDisabledColor;

        // update VBox border/label colors
        if (this.titleField instanceof JLabel) {
            ((JLabel)this.titleField).setForeground(titleColor);
        } else
        if (this.titleField instanceof TitledBorder) {
            TitledBorder tb = (TitledBorder)this.titleField;
            tb.setTitleColor(titleColor);
            Border b = tb.getBorder();
            if (b instanceof VBoxLineBorder) {
                ((VBoxLineBorder)b).setLineColor(borderColor);
            }
        }
        if (this.labelField != null) {
            this.labelField.setForeground(labelColor);
        }

        // modify state of components that are children of this component
        VBox._fireEnabledStateChanged(this, this.isEnabled);

    }

    /**
    *** Internal state of this component (does not include the state of the parent component)
    *** @return True if enabled, false if disabled
    **/
    protected boolean _isEnabled() {
        return this.isEnabled;
    }

    /**
    *** Gets the current enabled state of this component
    *** from parent component
    *** @return True if enabled, false if disabled
    **/
    public boolean isEnabled() {
        // A box counts as enabled only if it and every VBox ancestor are enabled. Only the nearest
        // VBox ancestor is asked, and it recurses upward.
        if (!this._isEnabled()) {
            return false;
        } else {
            Container parent = this.getParent();  // could be "null" if not part of widget heirarchy
            while (parent != null) {
                if (parent instanceof VBox) {
                    return ((VBox)parent).isEnabled();
                }
                parent = parent.getParent();
            }
        }
        return true;
    }

    // ------------------------------------------------------------------------

    private static boolean _isDirty(Component comp) {
        // A box is dirty if it or any descendant VBox is dirty, so checking a parent reports edits
        // anywhere inside it.
        if ((comp instanceof VBox) && ((VBox)comp).isDirty) {
            return true;
        }
        if (comp instanceof Container) {
            Component c[] = ((Container)comp).getComponents();
            for (int i = 0; i < c.length; i++) {
                if (VBox._isDirty(c[i])) {
                    return true;
                }
            }
        } else {
            // no components within, ignore
        }
        return false;
    }

    /**
    *** Gets the dirty state flag
    *** @return True if this component is in the "dirty" state, false otherwise.
    **/
    public boolean isDirty() {
        return VBox._isDirty(this);
    }

    // ------------------------------------------------------------------------

    private static void _clearDirty(Component comp) {
        if ((comp instanceof VBox) && ((VBox)comp).isDirty) {
            ((VBox)comp).isDirty = false;
        }
        // Clearing goes down the whole subtree, while setDirty marks only this box.
        if (comp instanceof Container) {
            Component[] c = ((Container)comp).getComponents();
            for (int i = 0; i < c.length; i++) {
                VBox._clearDirty(c[i]);
            }
        } else {
            // no components within, ignore
        }
    }

    /**
    *** Clears the dirty state
    **/
    public void clearDirty() {
        VBox._clearDirty(this);
    }

    /**
    *** Sets the dirty state to "true"
    **/
    public void setDirty() {
        this.isDirty = true;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the action command
    *** @param cmd  The action command
    **/
    public void setActionCommand(String cmd) {
        this.actionCmd = cmd;
    }

    /**
    *** Gets the action command (null if no action command was specified)
    **/
    public String getActionCommand() {
        return this.actionCmd;
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the list of ActionListeners
    **/
    protected List<ActionListener> getActionListeners() {
        if (this.actionListeners == null) {
            this.actionListeners = new Vector<ActionListener>();
        }
        return this.actionListeners;
    }

	/**
	*** Adds the specified ActionListener
	*** @param al  The ActionListener to be called as a result of the action command
	**/
    public void addActionListener(ActionListener al)
    {
    	this.addActionListener(al, true);
    }

	/**
	*** Adds the specified ActionListener
	*** @param al           The ActionListener to be called as a result of the action command
	*** @param focusLostOk  True to allow the FocusLostEvent to be forwarded to the specified listener
	**/
    public void addActionListener(ActionListener al, boolean focusLostOk) {
        if (al != null) {
            ActionTarget at = new ActionTarget(al);
            // Passes null rather than "false" when focus-lost events are not wanted, and
            // fireActionEvent only tests hasAttribute. The flag is therefore presence of the
            // attribute, not its value.
            at.setAttribute(PROP_focusLostEventsOk, focusLostOk?"true":null);
            this.getActionListeners().add(at);
        }
    }

	/**
	*** Removes the specified ActionListener
	*** @param al  The ActionListener to remove
	**/
    public void removeActionListener(ActionListener al) {
        if (al != null) {
            // Every entry is cast to ActionTarget, because addActionListener always wraps
            // listeners that way. All wrappers of the same listener are removed, so a listener
            // added twice is removed by one call.
            Iterator i = this.getActionListeners().iterator();
            while (i.hasNext()) {
                ActionTarget at = (ActionTarget)i.next();
                if (at.getListener().equals(al)) {
                    i.remove();
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the state of enabled to fire an ActionEvent
    *** @param enable  True to enable firing the ActionEvent associated with this VBox
    **/
    protected void setFireActionEnabled(boolean enable) {
        // A nesting counter. Each disable call increments it and each enable call decrements it,
        // never going below zero. Firing resumes only after as many enables as disables, e.g.
        // disable, disable, enable still leaves firing off.
        if (enable) {
            if (this.fireActionDisableCount > 0) { this.fireActionDisableCount--; }
        } else {
            this.fireActionDisableCount++;
        }
    }

    /**
    *** Resets any previous calls to 'setFireActionEnabled(false)'
    **/
    protected void resetFireActionEnabled() {
        // Drops any outstanding disable calls at once, whatever their count.
        this.fireActionDisableCount = 0;
    }

    /**
    *** Returns true if firing the ActionEvent's associated with this component has been
    *** enabled.
    **/
    protected boolean isFireActionEnabled() {
        return (this.fireActionDisableCount <= 0);
    }

	/**
	*** Creates and returns a new ActionListener for the purposes of firing ActionEvents
	*** as a result of component state changes
	**/
    protected ActionListener createFireActionListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                VBox.this.fireAction();
            }
        };
    }

	/**
	*** Fires the previously specified ActionCommand
	**/
    protected void fireAction() {
        this.fireAction(null, false);
    }

	/**
	*** Fires the specified ActionCommand
	*** @param cmd  The ActionCommand associated with this event
	**/
    protected void fireAction(String cmd) {
        this.fireAction(cmd, false);
    }

	/**
	*** Fires the specified ActionCommand
	*** @param cmd             The ActionCommand associated with this event
	*** @param isFocusLostOk        True if the FocusLost event triggered this event 
	**/
    protected void fireAction(String cmd, boolean isFocusLostOk) {
        if (this.isFireActionEnabled()) {
            this.fireActionEvent(this.createActionEvent(this,cmd,isFocusLostOk));
        }
    }

	/**
	*** Fires the specified ActionEvent
	*** @param ae  The ActionEvent to send to all registered listeners
	**/
    protected void fireActionEvent(ActionEvent ae) {
        // Listeners of a FocusActionEvent are filtered: only ActionTargets registered with
        // focusLostOk true receive it. Any other event goes to every registered listener.
        if (ae == null) { ae = this.createActionEvent(this, null, false); }
        List<ActionListener> list = this.getActionListeners();
        Iterator<ActionListener> i = list.iterator();
        while (i.hasNext()) {
            ActionListener at = i.next();
            if (ae instanceof FocusActionEvent) {
            	// FocusLost event
            	// 'ActionTarget' required
            	if (!(at instanceof ActionTarget)) {
            		continue; // skip
            	} else
            	if (((ActionTarget)at).hasAttribute(PROP_focusLostEventsOk)) {
            		at.actionPerformed(ae);
            	} else {
            		continue; // skip
            	}
            } else {
            	// Normal event
            	at.actionPerformed(ae);
            }
        }
    }

	/**
	*** Creates and returns a new ActionEvent
	*** @param src    The interesting source for this event
	*** @param cmd    The ActionCommand associated with this event
	*** @param isFocusLost True if the FocusLost event triggered this event 
	**/
    protected ActionEvent createActionEvent(Object src, String cmd, boolean isFocusLost) {
        // A null source defaults to this box, and a null command defaults to the stored action
        // command, which may itself be null.
        Object s = (src != null)? src : this;
        String c = (cmd != null)? cmd : this.getActionCommand();
        if (isFocusLost) {
            // The focus-lost variant has the same event id as a normal action. It is told apart
            // only by its class, which is what fireActionEvent checks.
            return new FocusActionEvent(s, c);
        } else {
            return new ActionEvent(s, ActionEvent.ACTION_PERFORMED, c);
        }
    }

    // ------------------------------------------------------------------------

    protected static class FocusActionEvent
        extends ActionEvent
    {
        public FocusActionEvent(Object src, String cmd) {
            super(src, ActionEvent.ACTION_PERFORMED, cmd);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets up the component-specific listeners
    *** (ActionListeners, selection/change listeners, FocusListeners)
    **/
    protected void setComponentListeners(Component comp) {
        // The action listener and the focus listener are each created once and shared by every
        // component passed here. Calling this twice for the same component registers the shared
        // listener twice, so each action fires twice.
        boolean needsFocusListener = false;
        if (this.compActionListener == null) {
            this.compActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    VBox.this.fireAction(null, false);
                }
            };
        }
        // Branch order matters: JFormattedTextField and other JTextField subclasses take this
        // first branch and get both an Enter-key action and a focus-lost action.
        if (comp instanceof JTextField) {
            ((JTextField)comp).addActionListener(this.compActionListener);
            needsFocusListener = true;
        } else
        if (comp instanceof JTextArea) {
            // A JTextArea has no action event, so its edits are reported only when it loses focus.
            needsFocusListener = true;
        } else
        if (comp instanceof AbstractButton) {
            ((AbstractButton)comp).addActionListener(this.compActionListener);
            needsFocusListener = false;
        } else
        if (comp instanceof JComboBox) {
            ((JComboBox)comp).addActionListener(this.compActionListener);
            needsFocusListener = false;
        } else
        if (comp instanceof JList) {
            // A JList gets no listener here, so its selection changes fire nothing through this
            // method.
            needsFocusListener = false;
        } else
        if (comp instanceof JTable) {
            ListSelectionModel selModel = ((JTable)comp).getSelectionModel();
            selModel.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent lse) {
                    // Skips intermediate events while a selection drag is still in progress, so
                    // only the final selection fires an action.
                    if (!lse.getValueIsAdjusting()) {
                        VBox.this.fireAction(null, false);
                    }
                }
            });
            needsFocusListener = false;
        } else
        if (comp instanceof JSpinner) {
            JSpinner spinner = (JSpinner)comp;
            spinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    VBox.this.fireAction(null, false);
                }
            });
            needsFocusListener = false;
        }
        if (needsFocusListener) {
            if (this.compFocusListener == null) {
                this.compFocusListener = new FocusAdapter() {
                    public void focusLost(FocusEvent fe) {
                    	if (fe.getSource() instanceof JFormattedTextField) {
                    	}
                        // Marks the event as focus-lost, so it reaches only listeners that
                        // accepted focus-lost events.
                        VBox.this.fireAction(null, true);
                    }
                };
            }
            comp.addFocusListener(this.compFocusListener);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the default GridBagConstraint
    *** @param gbc  The default GridBagConstraint
    **/
    public void setDefaultGBC(GridBagConstraints gbc) {
        this.defaultGBC = gbc;
    }

    /**
    *** Gets the default GridBagConstraint
    *** @return The default GridBagConstraint
    **/
    public GridBagConstraints getDefaultGBC() {
        // Created lazily at column 0, row 0, spanning one cell with zero weights.
        if (this.defaultGBC == null) {
            this.defaultGBC = VBox.NewGBC();
            VBox.SetGBCX(this.defaultGBC, 0.0, 0, 1);
            VBox.SetGBCY(this.defaultGBC, 0.0, 0, 1);
        }
        return this.defaultGBC;
    }

    // ------------------------------------------------------------------------

    /**
    *** Pushes the current 'defaultGBC' onto a stack
    *** @return The default GridBagConstraint
    **/
    public GridBagConstraints pushGBC() {
        if (this.gbcStack == null) {
            this.gbcStack = new Stack<GridBagConstraints>();
        }
        GridBagConstraints gbc = this.getDefaultGBC();
        // Saves a copy and returns the live default, so the caller can edit it and popGBC restores
        // the saved state. GridBagConstraints.clone also copies the insets.
        this.gbcStack.push((GridBagConstraints)gbc.clone());
        return gbc;
    }

    /**
    *** Pops the last 'defaultGBC' from the stack
    *** @return The default GridBagConstraint
    **/
    public GridBagConstraints popGBC() {
        // Popping an empty stack leaves the current default unchanged.
        if ((this.gbcStack != null) && !this.gbcStack.empty()) {
            GridBagConstraints gbc = this.gbcStack.pop();
            this.setDefaultGBC(gbc);
        }
        return this.getDefaultGBC();
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /**
    *** Sets the default "weight" of the last created component
    *** @param weight  The weight of the component in the X direction
    **/
    public void setGBCX(double weight) {
        VBox.SetGBCX(this.getDefaultGBC(), weight);
    }

    /**
    *** Sets the default left/right margins of the last created component
    *** @param left   The left margin
    *** @param right  The right margin
    **/
    public void setGBCX(int left, int right) {
        VBox.SetGBCX(this.getDefaultGBC(), left, right);
    }

    /**
    *** Sets the GridBagConstraint 'weight', 'gridx' and 'gridwidth'
    **/
    public void setGBCX(double weight, int grid, int size) {
        VBox.SetGBCX(this.getDefaultGBC(), weight, grid, size);
    }

    /**
    *** Sets the GridBagConstraint 'weight', 'gridx', 'gridwidth', 'left/right' insets
    **/
    public void setGBCX(double weight, int grid, int size, int left, int right) {
        VBox.SetGBCX(this.getDefaultGBC(), weight, grid, size, left, right);
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /**
    *** Sets the default "weight" of the last created component
    *** @param weight  The weight of the component in the Y direction
    **/
    public void setGBCY(double weight) {
        VBox.SetGBCY(this.getDefaultGBC(), weight);
    }

    /**
    *** Sets the default top/bottom margins of the last created component
    *** @param top    The top margin
    *** @param bottom The bottom margin
    **/
    public void setGBCY(int top, int bottom) {
        VBox.SetGBCY(this.getDefaultGBC(), top, bottom);
    }

    /**
    *** Sets the GridBagConstraint 'weight', 'gridy' and 'gridheight'
    **/
    public void setGBCY(double weight, int grid, int size) {
        VBox.SetGBCY(this.getDefaultGBC(), weight, grid, size);
    }

    /**
    *** Sets the GridBagConstraint 'weight', 'gridy', 'gridheight', 'top/bottom' insets
    **/
    public void setGBCY(double weight, int grid, int size, int top, int bottom) {
        VBox.SetGBCY(this.getDefaultGBC(), weight, grid, size, top, bottom);
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /**
    *** Creates a new blank GridBagConstraint
    **/
    public static GridBagConstraints NewGBC() {
        GridBagConstraints gbc = new GridBagConstraints();
        // fill is set to NONE before the weights, so the zero weights leave it at NONE.
        gbc.fill    = GridBagConstraints.NONE;
        gbc.anchor  = GridBagConstraints.WEST;
        gbc.insets  = new Insets(0,0,0,0);
        VBox.SetGBCX(gbc, 0.0, 0, 1); // weight=0, grid=0, size=1
        VBox.SetGBCY(gbc, 0.0, 0, 1); // weight=0, grid=0, size=1
        return gbc;
    }

    // ------------------------------------------------------------------------

    /**
    *** Clones the specified GridBagConstraint
    *** @param gbc  The GridBagConstraint to clone
    *** @return The cloned GridBagConstraint (or a new GridBagConstraint if gbc was "null")
    **/
    public static GridBagConstraints CloneGBC(GridBagConstraints gbc) {
        if (gbc == null) {
            return VBox.NewGBC();
        }
        return (GridBagConstraints)gbc.clone();
    }

    /**
    *** Clones the specified GridBagConstraint
    *** @param gbc     The GridBagConstraint to clone
    *** @param anchor  The GridBagConstraint anchor value
    *** @return The cloned GridBagConstraint (or a new GridBagConstraint if gbc was "null")
    **/
    public static GridBagConstraints CloneGBC(GridBagConstraints gbc, int anchor) {
        // A null gbc yields a fresh NewGBC, and the requested anchor is not applied to it.
        if (gbc == null) {
            return VBox.NewGBC();
        }
        GridBagConstraints ngbc = (GridBagConstraints)gbc.clone();
        ngbc.anchor = anchor;
        // A centered component with no fill is given fill along each axis that has positive
        // weight, so it grows rather than floating in the middle. An existing fill is kept.
        if (anchor == GridBagConstraints.CENTER) {
            if (ngbc.fill == GridBagConstraints.NONE) {
                // also set 'fill' to allow full resizing of component
                if ((ngbc.weightx > 0.0) && (ngbc.weighty > 0.0)) {
                    Print.logInfo("Center: set fill to BOTH");
                    ngbc.fill = GridBagConstraints.BOTH;
                } else
                if (ngbc.weightx > 0.0) {
                    Print.logInfo("Center: set fill to HORIZONTAL");
                    ngbc.fill = GridBagConstraints.HORIZONTAL;
                } else
                if (ngbc.weighty > 0.0) {
                    Print.logInfo("Center: set fill to VERTICAL");
                    ngbc.fill = GridBagConstraints.VERTICAL;
                }
            } else {
                Print.logInfo("Center: fill already defined - " + ngbc.fill);
            }
        }
        return ngbc;
    }
    
    public static GridBagConstraints CloneGBC(GridBagConstraints gbc, int anchor, int fill) {
        // A null gbc yields a fresh NewGBC, and the requested anchor and fill are not applied.
        if (gbc == null) {
            return VBox.NewGBC();
        }
        GridBagConstraints ngbc = (GridBagConstraints)gbc.clone();
        ngbc.anchor = anchor;
        ngbc.fill   = fill;
        return ngbc;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the GridBagConstraint X weight
    *** @param gbc     The GridBagConstraint to set
    *** @param weight  The weight to set
    **/
    public static void SetGBCX(GridBagConstraints gbc, double weight) {
    	// Sets 'weightx' value
        gbc.weightx = weight;
        // Weight and fill move together. A positive weight adds horizontal fill and a zero or
        // negative weight removes it, e.g. NONE becomes HORIZONTAL and VERTICAL becomes BOTH.
        if (gbc.weightx > 0.0) {
            // when 'weightx' > 0.0, increase 'fill' horizontally
            if (gbc.fill == GridBagConstraints.NONE) {
                gbc.fill = GridBagConstraints.HORIZONTAL;
            } else
            if (gbc.fill == GridBagConstraints.VERTICAL) {
                gbc.fill = GridBagConstraints.BOTH;
            }
        } else {
            // when 'weightx' == 0.0, reduce previous 'fill' settings
            if (gbc.fill == GridBagConstraints.HORIZONTAL) {
                gbc.fill = GridBagConstraints.NONE;
            } else
            if (gbc.fill == GridBagConstraints.BOTH) {
                gbc.fill = GridBagConstraints.VERTICAL;
            }
        }
    }

    /**
    *** Sets the left/right margins of the GridBagConstraint
    *** @param gbc   The GridBagConstraint to set
    *** @param left  The left margin
    *** @param right The right margin
    **/
    public static void SetGBCX(GridBagConstraints gbc, int left, int right) {
        // A negative margin leaves that inset unchanged, which is how the shorter overloads pass
        // -1 to keep the existing insets.
        if (left >= 0) {
            gbc.insets.left = left;
        }
        if (right >= 0) {
            gbc.insets.right = right;
        }
    }

    /**
    *** Sets the GridBagConstraint 'weight', 'gridx' and 'gridwidth'
    *** @param gbc     The GridBagConstraint to set
    *** @param weight  The weight to set
    *** @param grid    The GridBagConstraint 'gridx'
    *** @param size    The GridBagConstraint 'gridwidth'
    **/
    public static void SetGBCX(GridBagConstraints gbc, double weight, int grid, int size) {
        VBox.SetGBCX(gbc, weight, grid, size, -1, -1);
    }

    /**
    *** Sets the GridBagConstraint 'weight', 'gridx', 'gridwidth', 'left/right' insets
    *** @param gbc     The GridBagConstraint to set
    *** @param weight  The weight to set
    *** @param grid    The GridBagConstraint 'gridx'
    *** @param size    The GridBagConstraint 'gridwidth'
    *** @param left    The left margin
    *** @param right   The right margin
    **/
    public static void SetGBCX(GridBagConstraints gbc, double weight, int grid, int size, int left, int right) {
        VBox.SetGBCX(gbc, weight);
        VBox.SetGBCX(gbc, left, right);
        gbc.gridx      = grid;
        gbc.gridwidth  = size;
    }

    // -------

    /**
    *** Sets the GridBagConstraint Y weight
    *** @param gbc     The GridBagConstraint to set
    *** @param weight  The weight to set
    **/
    public static void SetGBCY(GridBagConstraints gbc, double weight) {
    	// Sets 'weighty' value
        gbc.weighty = weight;
        // The vertical counterpart: a positive weight adds vertical fill, e.g. HORIZONTAL becomes
        // BOTH. A zero or negative weight removes it.
        if (gbc.weighty > 0.0) {
            // when 'weighty' > 0.0, increase 'fill' vertically
            if (gbc.fill == GridBagConstraints.NONE) {
                gbc.fill = GridBagConstraints.VERTICAL;
            } else
            if (gbc.fill == GridBagConstraints.HORIZONTAL) {
                gbc.fill = GridBagConstraints.BOTH;
            }
        } else {
            // when 'weighty' == 0.0, reduce previous 'fill' settings
            if (gbc.fill == GridBagConstraints.VERTICAL) {
                gbc.fill = GridBagConstraints.NONE;
            } else
            if (gbc.fill == GridBagConstraints.BOTH) {
                gbc.fill = GridBagConstraints.HORIZONTAL;
            }
        }
    }

    /**
    *** Sets the top/bottom margins of the GridBagConstraint
    *** @param gbc     The GridBagConstraint to set
    *** @param top     The top margin
    *** @param bottom  The bottom margin
    **/
    public static void SetGBCY(GridBagConstraints gbc, int top, int bottom) {
        if (top >= 0) {
            gbc.insets.top = top;
        }
        if (bottom >= 0) {
            gbc.insets.bottom = bottom;
        }
    }

    /**
    *** Sets the GridBagConstraint 'weight', 'gridy' and 'gridheight'
    *** @param gbc     The GridBagConstraint to set
    *** @param weight  The weight to set
    *** @param grid    The GridBagConstraint 'gridy'
    *** @param size    The GridBagConstraint 'gridheight'
    **/
    public static void SetGBCY(GridBagConstraints gbc, double weight, int grid, int size) {
        VBox.SetGBCY(gbc, weight, grid, size, -1, -1);
    }

    /**
    *** Sets the GridBagConstraint 'weight', 'gridy', 'gridheight', 'top/bottom' insets
    *** @param gbc     The GridBagConstraint to set
    *** @param weight  The weight to set
    *** @param grid    The GridBagConstraint 'gridy'
    *** @param size    The GridBagConstraint 'gridheight'
    *** @param top     The top margin
    *** @param bottom  The bottom margin
    **/
    public static void SetGBCY(GridBagConstraints gbc, double weight, int grid, int size, int top, int bottom) {
        VBox.SetGBCY(gbc, weight);
        VBox.SetGBCY(gbc, top, bottom);
        gbc.gridy      = grid;
        gbc.gridheight = size;
    }

    // ------------------------------------------------------------------------

    /**
    *** Search ancestors until specified class is found
    **/
    public Component getAncestorOfClass(Class cls, Component c) {
        if (cls != null) {
            // recursing upwards, attempt to find instance of the specified class
            Component p = c;
            // The starting component itself counts as a match. null is returned if no ancestor
            // matches or cls is null.
            while ((p != null) && !cls.isInstance(p)) {
                p = p.getParent();
            }
            return p;
        } else {
            return null;
        }
    }

    // ------------------------------------------------------------------------

    /* 
    ** Custom GridBagLayout
    */
    protected static class VBoxLayout
        extends GridBagLayout
    {
        public VBoxLayout() {
            super();
        }
        // print preferred layout size
        public void printPreferredLayout(Component c) {
            if (c instanceof Container) {
                Container p = (Container)c;
                // The layout is computed first so getLayoutDimensions has current values.
                super.preferredLayoutSize(p);
                int lod[][] = super.getLayoutDimensions();
                int colWidth[]  = lod[0];
                int rowHeight[] = lod[1];
                int total = 0;
                for (int r = 0; r < rowHeight.length; r++) {
                    total += rowHeight[r];
                    Print.logInfo(r+"] "+rowHeight[r]);
                }
                Print.logInfo("Total = " + total);
            }
        }
        // preferred layout size
        public Dimension preferredLayoutSize(Container parent) {
            return super.preferredLayoutSize(parent);
        }
    }

    // ------------------------------------------------------------------------

    /* 
    ** Class containing the Container component
    */
    protected class BoxContainer
        extends JPanel
    {
        // constructor
        public BoxContainer() {
            super(new VBoxLayout());
            this.setOpaque(false);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** MarginBorder (providing our own allows direct field access)
    **/
    public static class MarginBorder
        extends EmptyBorder
    {
        /**
        *** No arg Constructor
        **/
        public MarginBorder() {
            super(new Insets(0,0,0,0));
        }
        /**
        *** Sets the border insets
        *** @param top     The top inset
        *** @param left    The left inset
        *** @param bottom  The bottom inset
        *** @param right   The right inset
        **/
        public void setBorderInsets(int top, int left, int bottom, int right) {
            // EmptyBorder's inset fields are protected, so they are changed in place. The same
            // border instance stays installed and shows the new margins.
            this.top    = top;
            this.right  = right;
            this.bottom = bottom;
            this.left   = left;
        }
        /**
        *** Sets the border insets
        *** @param insets  The Insets to set
        **/
        public void setBorderInsets(Insets insets) {
            this.setBorderInsets(insets.top, insets.left, insets.bottom, insets.right);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** LineBorder (allows changing the line color and rounded corners)
    **/
    public static class VBoxLineBorder
        extends LineBorder
    {
        /**
        *** Constructor
        *** @param color  The color
        **/
        public VBoxLineBorder(Color color) {
            super(color);
        }
        /**
        *** Constructor
        *** @param color      The color
        *** @param thickness  The border thickness
        **/
        public VBoxLineBorder(Color color, int thickness) {
            super(color, thickness);
        }
        /**
        *** Constructor
        *** @param color          The color
        *** @param thickness      The border thickness
        *** @param roundedCorners True to display rounded corners, false to display square corners
        **/
        public VBoxLineBorder(Color color, int thickness, boolean roundedCorners) {
            super(color, thickness, roundedCorners);
        }
        /**
        *** Sets the specified line color
        *** @param color  The color
        **/
        public void setLineColor(Color color) {
            // LineBorder's lineColor field is protected. Setting it directly recolors this border
            // without replacing it in the TitledBorder.
            this.lineColor = color;
        }
        /**
        *** Gets the current line color
        *** @return The color
        **/
        public Color getLineColor() {
            return super.getLineColor();
        }
        /**
        *** Sets the rounded corner rendering flag
        *** @param rc True to display rounded corners, false to display square corners
        **/
        public void setRoundedCorners(boolean rc) {
            this.roundedCorners = rc;
        }
        /**
        *** Gets the rounded corner rendering flag
        *** @return True if displaying with rounded corners
        **/
        public boolean getRoundedCorners() {
            return super.getRoundedCorners();
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Export component heirarchy to the log
    **/
    public static void printComponentHeirarchy(String msg, Component c) {
        Print.logInfo(msg);
        VBox._printComponentHeirarchy(c, 1);
    }

    private static void _printComponentHeirarchy(Component c, int level) {
        // Indents two spaces per level. The top component is printed at level 1.
        StringBuffer sb = new StringBuffer(StringTools.replicateString("  ",level));
        sb.append(StringTools.className(c));
        Print.logInfo(sb.toString());
        if (c instanceof Container) {
            Component cl[] = ((Container)c).getComponents();
            for (int i = 0; i < cl.length; i++) {
                VBox._printComponentHeirarchy(cl[i], level+1);
            }
        }
    }

    // ------------------------------------------------------------------------

}
