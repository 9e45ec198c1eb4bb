/*
 * Wraps a JDialog around a VBox content pane with a 5-pixel empty border, and can add a row of
 * buttons under it. The first added button or separator builds a status area below the content: a
 * divider, then a GridBag button panel with a weighted filler that pushes the buttons to the side
 * given by buttonAnchor. The anchor is read when that panel is built, so setButtonAnchor must be
 * called before the first addButton or addButtonSeparator. The close mode chosen by setExitOnClose
 * or setDoNothingOnClose sets exitOnHide, which setVisible checks on every hide. A small key-value
 * map holds caller attributes.
 */
package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
*** Standard vertical dialog containing a content VBox and a button bar (the VFrame layout).
**/

public class VDialog
    extends JDialog
{

    // ------------------------------------------------------------------------

    private JPanel  buttonBox           = null;
    /**
     * Blank panel inside buttonBox that soaks up spare width; it stays null when the anchor is
     * CENTER, and addButtonSeparator removes it and sets it back to null.
     */
    private JPanel  buttonBoxFiller     = null;
    /**
     * Read once when the button panel is built, and again by every addButton as that button's own
     * anchor.
     */
    private int     buttonAnchor        = GridBagConstraints.EAST;
    /**
     * True only after setExitOnClose and false again after setDoNothingOnClose; setVisible(false)
     * ends the process while it is set.
     */
    private boolean exitOnHide          = false;

    /**
     * Never holds null values, because setAttribute removes the key instead of storing null.
     */
    private Map<String,Object> attributeMap = new HashMap<String,Object>();

    public VDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        VBox vb = new VBox(null, null, false);
        vb.setGBCX(0.5, 0, 1);
        vb.setGBCY(0.0, -1, 1);
        vb.setBorder(new EmptyBorder(5,5,5,5)); // top,left,bottom,right
        // getContentBox casts the content pane back to VBox, so any later setContentPane must also
        // pass a VBox.
        this.setContentPane(vb);
    }

    // ------------------------------------------------------------------------

    public VBox getContentBox()
    {
        // Throws ClassCastException if the content pane has been replaced by something that is not
        // a VBox.
        return (VBox)this.getContentPane();
    }

    public void setBackground(Color color)
    {
        super.setBackground(color);
        /* the content box covers the dialog background */
        Container container = this.getContentPane();
        // The dialog's own background is hidden behind the content panel, so the colour goes on
        // the panel as well, and the panel is made opaque so the colour is painted.
        if (container instanceof JPanel) {
            ((JPanel)container).setBackground(color);
            ((JPanel)container).setOpaque(true);
        }
    }

    // ------------------------------------------------------------------------

    public void centerOnScreen(int width, int height)
    {
        /* a non-positive width/height takes the packed preferred size (as VFrame) */
        if ((width <= 0) || (height <= 0)) {
            // pack works out the preferred size; only the non-positive side is replaced, so
            // centerOnScreen(300, 0) keeps width 300 and takes the packed height.
            this.pack();
            Dimension ps = this.getPreferredSize();
            if (width  <= 0) { width  = ps.width;  }
            if (height <= 0) { height = ps.height; }
        }
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        // The window is centred with integer halving: a 400x400 window on a 1920x1080 screen lands
        // at (760, 340), and a window larger than the screen gets a negative origin.
        this.setBounds((scr.width - width) / 2, (scr.height - height) / 2, width, height);
    }

    // ------------------------------------------------------------------------

    public void setExitOnClose()
    {
        // JDialog refuses EXIT_ON_CLOSE, so closing hides the dialog and hiding ends the process.
        this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // The close button now only hides the window, and setVisible(false) turns that hide into
        // System.exit(0).
        this.exitOnHide = true;
    }

    public void setDoNothingOnClose()
    {
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Clears the exit flag so that later hides, including explicit ones, leave the process
        // running.
        this.exitOnHide = false;
    }

    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        // The window is hidden first and the process ends afterwards, with status 0.
        if (!visible && this.exitOnHide) {
            System.exit(0);
        }
    }

    // ------------------------------------------------------------------------

    public void setAttribute(String key, Object val)
    {
        // A null key is ignored.
        if (key != null) {
            if (val != null) {
                this.attributeMap.put(key, val);
            } else {
                // Passing null as the value removes the key, so getAttribute then returns its
                // default.
                this.attributeMap.remove(key);
            }
        }
    }

    public Object getAttribute(String key, Object dftValue)
    {
        Object obj = (key != null)? this.attributeMap.get(key) : null;
        // Returns the default when the key is null, absent, or removed.
        return (obj != null)? obj : dftValue;
    }

    // ------------------------------------------------------------------------

    protected JPanel _getButtonBox()
    {
        /* built on first use: divider in row 0, button panel in row 1 of the status area */
        if (this.buttonBox == null) {
            // This is the VBox status area, which sits below the content; the divider goes into
            // its row 0 and the button panel into row 1.
            JPanel statusBox = this.getContentBox().getStatusArea();
            GridBagConstraints sepGBC = VBox.NewGBC();
            VBox.SetGBCX(sepGBC, 0.5, 0, 1, 0, 0);
            VBox.SetGBCY(sepGBC, 0.0, 0, 1, 0, 0);
            statusBox.add(new VSeparator(), sepGBC);
            GridBagConstraints btnGBC = VBox.NewGBC();
            VBox.SetGBCX(btnGBC, 0.5, 0, 1, 0, 0);
            VBox.SetGBCY(btnGBC, 0.0, 1, 1, 0, 0);
            this.buttonBox = new JPanel(new GridBagLayout());
            this.buttonBox.setOpaque(false);
            statusBox.add(this.buttonBox, btnGBC);
            /* the filler takes the spare width, except when buttons are centred (west: after the buttons) */
            if (this.buttonAnchor != GridBagConstraints.CENTER) {
                // For an EAST anchor the filler is pinned to column 0 and the appended RELATIVE
                // buttons follow it to the right. For WEST the filler is RELATIVE and addButton
                // keeps it last, so it sits after the buttons.
                int gridX = (this.buttonAnchor == GridBagConstraints.WEST)? GridBagConstraints.RELATIVE : 0;
                // The filler has weight 0.5 while every button has 0.0, so all spare width goes to
                // the filler.
                this.buttonBoxFiller = this._addButtonBoxPanel(0.5, gridX);
            }
        }
        return this.buttonBox;
    }

    private JPanel _addButtonBoxPanel(double weightx, int gridX)
    {
        GridBagConstraints gbc = VBox.NewGBC();
        VBox.SetGBCX(gbc, weightx, gridX, 1, 0, 0);
        VBox.SetGBCY(gbc, 0.0, 0, 1);
        // Fills horizontally so the blank panel actually spreads over the width it is given.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JPanel p = new JPanel();
        p.setOpaque(false);
        this.buttonBox.add(p, gbc);
        return p;
    }

    public void setButtonAnchor(int anchor)
    {
        // Affects the layout only if the button panel does not exist yet; otherwise it only
        // changes the anchor of buttons added later.
        this.buttonAnchor = anchor;
    }

    public VButton addButton(VButton btn)
    {
        return this.addButton(btn, false);
    }

    public VButton addButton(VButton btn, boolean makeDefault)
    {
        GridBagConstraints gbc = VBox.NewGBC();
        // Buttons get no horizontal weight and RELATIVE columns, so they line up in insertion
        // order and leave the spare width to the filler panels.
        VBox.SetGBCX(gbc, 0.0, GridBagConstraints.RELATIVE, 1, 5, 0);
        VBox.SetGBCY(gbc, 0.0, 0, 1);
        gbc.anchor = this.buttonAnchor;
        Container bb = this._getButtonBox();
        boolean west = (this.buttonBoxFiller != null) && (this.buttonAnchor == GridBagConstraints.WEST);
        // Under WEST the filler is the last component, so inserting at count-1 keeps it last: with
        // only the filler, the first button goes to index 0, the second to index 1, and the filler
        // moves to index 2. Index -1 appends.
        bb.add(btn, gbc, west? (bb.getComponentCount() - 1) : -1);
        if (makeDefault) {
            // The root pane fires this button when Enter is pressed in the dialog.
            this.getRootPane().setDefaultButton(btn.getJButton());
        }
        return btn;
    }

    public void addButtonSeparator()
    {
        /* a flexible separator replaces the filler and splits the buttons into groups */
        this._getButtonBox();
        // The filler is removed so that this separator is the only weighted panel. Buttons added
        // before it then stay left and buttons added after it stay right, and two separators split
        // the spare width evenly.
        if (this.buttonBoxFiller != null) {
            this.buttonBox.remove(this.buttonBoxFiller);
            this.buttonBoxFiller = null;
        }
        this._addButtonBoxPanel(0.5, GridBagConstraints.RELATIVE);
    }

    // ------------------------------------------------------------------------

    public static void showTestComponent(Component c)
    {
        VDialog.showTestComponent(c, null);
    }

    public static void showTestComponent(Component c, JMenu m)
    {
        /* non-modal: returns at once, closing the dialog ends the process */
        VDialog dialog = new VDialog(null, "Test Component", false);
        // A menu bar is built only when a menu is given.
        if (m != null) {
            VFrame.VMenuBar mb = new VFrame.VMenuBar();
            mb.mergeAdd(m);
            dialog.setJMenuBar(mb);
        }
        // Closing the window exits the process; the dialog is non-modal, so the call returns at
        // once after showing it.
        dialog.setExitOnClose();
        VBox container = dialog.getContentBox();
        container.setGBCY(0.50D, 0, 1);
        container.add(c, container.getDefaultGBC());
        // The size is fixed at 400x400 and centred, with no pack.
        dialog.centerOnScreen(400, 400);
        dialog.setVisible(true);
    }

}
