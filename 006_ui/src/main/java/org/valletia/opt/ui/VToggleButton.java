/*
 * A JToggleButton that restyles itself on selection. Every model given to setModel is replaced by
 * a CustomToggleButtonModel, and that includes the model the JToggleButton constructor installs.
 * When that model's setSelected runs, it switches the font to bold with the selected color, or
 * back to plain black. All constructors lead to the four-argument one. Labels containing a newline
 * become centered HTML, and the preferred size can be pinned on one axis while the other keeps the
 * computed value.
 */
package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JToggleButton;

import org.valletia.util.StringTools;

public class VToggleButton
    extends JToggleButton 
    implements ActionListener
{

    // ------------------------------------------------------------------------

    private Dimension preferredSize     = null;
    /**
     * The custom model applies this color on selection; deselection restores black whatever this
     * value is.
     */
    private Color     selectedForeground = Color.BLACK;

    // ------------------------------------------------------------------------

    public VToggleButton() {
        this(null, null, null, null);
    }

    public VToggleButton(String name) {
        this(name, null, null, null);
    }

    public VToggleButton(ActionTarget at) {
        this(at.getTitle(), at.getListener(), at.getCommand());
    }

    public VToggleButton(String name, ActionListener al) {
        this(name, null, al, name);
    }

    public VToggleButton(String name, ActionListener al, String actionCmd) {
        this(name, null, al, actionCmd);
    }

    public VToggleButton(Icon icon, ActionListener al, String actionCmd) {
        this(null, icon, al, actionCmd);
    }

    public VToggleButton(String name, Icon icon, ActionListener al) {
        this(name, icon, al, name);
    }

    public VToggleButton(String name, Icon icon, ActionListener al, String actionCmd) {
        super(name);
        // A null actionCmd falls back to the label text; e.g. new VToggleButton("Save", al) uses
        // "Save" as its command.
        this.setActionCommand((actionCmd != null)? actionCmd : name);
        if (icon != null) {
            this.setIcon(icon);
        }
        if (al != null) {
            this.addActionListener(al);
        }
    }

    // ------------------------------------------------------------------------

    public void setText(String text)
    {
        // Null becomes an empty label. Text with a newline is passed through
        // StringTools.htmlFilterText and then wrapped in centered HTML tags.
        if (text == null) {
            super.setText("");
        } else
        if (text.indexOf("\n") >= 0) {
            String htmlText = "<html><center>" + StringTools.htmlFilterText(text) + "</center></html>";
            super.setText(htmlText);
        } else {
            super.setText(text);
        }
    }

    // ------------------------------------------------------------------------

    public JToggleButton getToggleButton()
    {
        return this;
    }

    // ------------------------------------------------------------------------

    public void actionPerformed(ActionEvent ae) {
        // Lets this button listen to another component: any action there programmatically clicks
        // it, toggling selection and firing this button's own listeners.
        this.doClick();
    }

    // ------------------------------------------------------------------------

    public void setReadOnly(boolean flag) {
        this.setEnabled(!flag);
    }

    // ------------------------------------------------------------------------

    public Dimension getPreferredSize() {
        // A stored component below zero means "use the computed value". After
        // setPreferredWidth(80) the stored size is (80,-1), so a computed 60x24 yields 80x24. A
        // copy is returned, so callers can't change the stored size through it.
        Dimension ps = super.getPreferredSize();
        if (this.preferredSize == null) {
            return ps;
        } else {
            Dimension d = new Dimension(this.preferredSize);
            if (d.width  < 0) { d.width  = ps.width;  }
            if (d.height < 0) { d.height = ps.height; }
            return d;
        }
    }

    public void setPreferredSize(Dimension ps) {
        // Keeps the given Dimension object itself; setPreferredWidth and setPreferredHeight later
        // write into that same object, and null restores the computed size.
        this.preferredSize = ps;
    }

    public void setPreferredWidth(int w) {
        // Starting from (-1,-1) lets the axis not set here keep the computed size.
        if (this.preferredSize == null) { this.preferredSize = new Dimension(-1,-1); }
        this.preferredSize.width = w;
    }

    public void setPreferredHeight(int h) {
        if (this.preferredSize == null) { this.preferredSize = new Dimension(-1,-1); }
        this.preferredSize.height = h;
    }

    // ------------------------------------------------------------------------

    public void setModel(ButtonModel model)
    {
        // The passed model is not kept. A fresh CustomToggleButtonModel takes its place, so
        // selection drives the font and color change.
        super.setModel(new CustomToggleButtonModel(model));
    }

    public class CustomToggleButtonModel extends ToggleButtonModel {
        public CustomToggleButtonModel(ButtonModel otherModel) {
            super();
        }

        public void setSelected(boolean b) {
            super.setSelected(b);
            // Reads isSelected() after the super call rather than b; deriveFont(style) keeps the
            // current point size while switching style.
            if (isSelected()) {
                VToggleButton.this.setBoldFont();
                VToggleButton.this.setForeground(VToggleButton.this.selectedForeground);
            } else {
                VToggleButton.this.setPlainFont();
                VToggleButton.this.setForeground(Color.BLACK);
            }
        }
    }

    public void setSelected(boolean sel) {
        super.setSelected(sel);
    }

    public void setSelectedForegroundColor(Color color) {
        this.selectedForeground = color;
    }

    // ------------------------------------------------------------------------

    public void setFontSize(int ptSize) {
        Font font = this.getFont();
        if (font != null) {
            this.setFont(font.deriveFont((float)ptSize));
        }
    }

    public void setPlainFont() {
        Font font = this.getFont();
        if (font != null) {
            this.setFont(font.deriveFont(Font.PLAIN));
        }
    }

    public void setPlainFont(int ptSize) {
        this.setFontSize(ptSize);
        this.setPlainFont();
    }

    public void setBoldFont() {
        Font font = this.getFont();
        if (font != null) {
            this.setFont(font.deriveFont(Font.BOLD));
        }
    }

    public void setBoldFont(int ptSize) {
        this.setFontSize(ptSize);
        this.setBoldFont();
    }

    // ------------------------------------------------------------------------

}
