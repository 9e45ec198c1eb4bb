/*
 * A radio button that is also an ActionListener, so another control can be wired to click it, and
 * whose action command falls back to its text. All constructors chain to the four-argument form.
 * Multi-line text is shown as centered HTML, and the preferred size can be overridden one
 * dimension at a time, with a negative value meaning the computed size. An attached VBox is stored
 * for owners such as VRadioButtonBox, which enables that box only while this button is selected.
 */
package org.valletia.opt.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import org.valletia.util.StringTools;

/**
*** Wrapper for JRadioButton
**/

public class VRadioButton
    extends JRadioButton
    implements ActionListener
{

    /**
     * Null means no override; a negative width or height inside it means that dimension keeps the
     * computed value.
     */
    private Dimension preferredSize = null;
    /**
     * Never read by this class; owners fetch it to toggle its enabled state with the selection.
     */
    private VBox      component     = null;
    
    public VRadioButton()
    {
        this(null,null,null,null);
    }
    
    public VRadioButton(String text)
    {
        this(text,null,null,null);
    }

    public VRadioButton(ActionTarget at)
    {
        // A null ActionTarget throws NullPointerException here.
        this(at.getTitle(), at.getListener(), at.getCommand());
    }

    public VRadioButton(String text, ActionListener al)
    {
        this(text,null,al,text);
    }

    public VRadioButton(String text, ActionListener al, String actionCmd)
    {
        this(text,null,al,actionCmd);
    }

    public VRadioButton(Icon icon, ActionListener al, String actionCmd)
    {
        this(null,icon,al,actionCmd);
    }

    public VRadioButton(String text, Icon icon, ActionListener al)
    {
        this(text,icon,al,text);
    }

    public VRadioButton(String text, Icon icon, ActionListener al, String actionCmd)
    {
        super(text);
        // A null actionCmd falls back to the text, so new VRadioButton("Auto", al) fires the
        // command "Auto".
        this.setActionCommand((actionCmd != null)? actionCmd : text);
        // ---
        if (icon != null) {
            this.setIcon(icon);
        }
        // ---
        if (al != null) {
            this.addActionListener(al);
        }
    }

    // ------------------------------------------------------------------------
    
    public void setText(String text)
    {
        if (text == null) {
            super.setText("");
        } else
        if (text.indexOf("\n") >= 0) {
            // Any newline switches to HTML, since plain button text is drawn on a single line.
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

    public void actionPerformed(ActionEvent ae)
    {
        // An event from any source clicks this button, selecting it and firing its own listeners.
        this.doClick();
    }

    // ------------------------------------------------------------------------

    public boolean isSelected()
    {
        return super.isSelected();
    }

    public void setReadOnly(boolean flag)
    {
        // Read-only is expressed only as disabled, so the button also looks greyed out.
        this.setEnabled(!flag);
    }

    // ------------------------------------------------------------------------

    public Dimension getPreferredSize()
    {
        // The computed size is fetched first so that negative fields can borrow from it: an
        // override of (-1,18) over a computed (80,23) returns (80,18).
        Dimension ps = super.getPreferredSize();
        if (this.preferredSize == null) {
            return ps;
        } else {
            // negative dimensions fall back to the default preferred size
            Dimension d = new Dimension(this.preferredSize);
            if (d.width < 0) { d.width = ps.width; }
            if (d.height < 0) { d.height = ps.height; }
            return d;
        }
    }

    public void setPreferredSize(Dimension ps)
    {
        this.preferredSize = ps;
    }
    
    public void setPreferredWidth(int w)
    {
        // Starting from (-1,-1) leaves the other dimension on its computed value, e.g.
        // VRadioButtonBox sets only the height to 18.
        if (this.preferredSize == null) { this.preferredSize = new Dimension(-1, -1); }
        this.preferredSize.width = w;
    }

    public void setPreferredHeight(int h)
    {
        if (this.preferredSize == null) { this.preferredSize = new Dimension(-1, -1); }
        this.preferredSize.height = h;
    }

    // ------------------------------------------------------------------------

    public void setComponent(VBox component)
    {
        this.component = component;
    }

    public VBox getComponent()
    {
        return this.component;
    }

    // ------------------------------------------------------------------------

}
