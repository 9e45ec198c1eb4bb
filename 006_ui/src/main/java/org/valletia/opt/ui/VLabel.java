/*
 * Swing label that lets callers pin its insets and its preferred and maximum sizes, per dimension,
 * while falling back to the JLabel values for anything left unset. Text containing a newline is
 * wrapped as centered HTML so the lines render separately, while text already starting with <html
 * is passed through untouched. Size overrides use -1 in a stored Dimension to mean "use the
 * inherited value", which the getters resolve on every call. Setting a non-UIResource background
 * color also turns on opacity, and the font helpers derive a new font from the current one.
 */
package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.plaf.UIResource;

import org.valletia.util.StringTools;

public class VLabel
    extends JLabel
{

    // ------------------------------------------------------------------------

    private Dimension preferredSize = null;
    /**
     * Overrides are held as Dimensions whose negative width or height defers to the inherited
     * size; null means no override at all.
     */
    private Dimension maximumSize   = null;
    /**
     * When non-null, replaces the inherited insets in getInsets(Insets).
     */
    private Insets insets           = null;

     // ------------------------------------------------------------------------

    public VLabel()
    {
        super("");
    }

    // ------------------------------------------------------------------------

    public VLabel(String text)
    {
        // Text goes through the overridden setText instead of the JLabel constructor, so null and
        // multi-line input are handled the same as in later updates.
        super("");
        this.setText(text);
    }

    // ------------------------------------------------------------------------

    public void setHorizontalAlignment(int alignment)
    {
        super.setHorizontalAlignment(alignment);
    }

    // ------------------------------------------------------------------------

    public void setText(String text)
    {
        // Null is stored as an empty string instead of being passed on.
        if (text == null) {
            super.setText("");
        } else
        if (StringTools.startsWithIgnoreCase(text.trim(),"<html")) {
            // already HTML text
            super.setText(text);
        } else
        if (text.indexOf("\n") >= 0) {
            // A newline triggers HTML wrapping because JLabel shows plain text on one line; the
            // text passes through htmlFilterText first, and the <html check above keeps marked-up
            // text from being wrapped again.
            String htmlText = "<html><center>" + StringTools.htmlFilterText(text) + "</center></html>";
            super.setText(htmlText);
        } else {
            super.setText(text);
        }
    }

    // ------------------------------------------------------------------------

    public Insets getInsets(Insets insets)
    {
        // With custom insets set, the caller's Insets object is filled in place when supplied, or
        // a clone is returned, so the stored Insets object itself is never handed out.
        if (this.insets != null) {
            if (insets != null) {
                // insert values from this.insets into supplied 'insets' argument
                insets.top    = this.insets.top;
                insets.left   = this.insets.left;
                insets.bottom = this.insets.bottom;
                insets.right  = this.insets.right;
            } else {
                // clone this.insets
                insets = (Insets)this.insets.clone();
            }
            return insets;
        } else {
            return super.getInsets(insets);
        }
    }

    public void setInsets(Insets insets)
    {
        // The reference is kept as given, so later changes to that Insets object show through;
        // null restores the inherited insets.
        this.insets = insets;
    }

    // ------------------------------------------------------------------------

    public Dimension getPreferredSize()
    {
        Dimension ps = super.getPreferredSize();
        if (this.preferredSize == null) {
            // unchanged default preferred size
            return ps;
        } else {
            // A copy is returned so callers cannot change the stored override. Example: an
            // override of (120,-1) with an inherited size of (80,18) gives (120,18).
            Dimension d = new Dimension(this.preferredSize);
            if (d.width < 0) { d.width = ps.width; }
            if (d.height < 0) { d.height = ps.height; }
            return d;
        }
    }

    public void setPreferredSize(Dimension ps)
    {
        // Stored as given, so a later setPreferredWidth or setPreferredHeight mutates this same
        // caller-owned object.
        this.preferredSize = ps;
    }

    public void setPreferredWidth(int w)
    {
        if (this.preferredSize == null) {
            // A fresh (-1,-1) means the dimension not being set keeps following the inherited
            // size.
            this.preferredSize = new Dimension(-1,-1);
        }
        this.preferredSize.width = w;
    }

    public void setPreferredHeight(int h)
    {
        if (this.preferredSize == null) {
            this.preferredSize = new Dimension(-1,-1);
        }
        this.preferredSize.height = h;
    }

    // ------------------------------------------------------------------------

    public Dimension getMaximumSize()
    {
        Dimension ps = super.getMaximumSize();
        if (this.maximumSize == null) {
            // unchanged default maximum size
            return ps;
        } else {
            // Resolved the same way as getPreferredSize: negative parts fall back to the inherited
            // maximum.
            Dimension d = new Dimension(this.maximumSize);
            if (d.width < 0) { d.width = ps.width; }
            if (d.height < 0) { d.height = ps.height; }
            return d;
        }
    }

    public void setMaximumSize(Dimension ps)
    {
        this.maximumSize = ps;
    }

    public void setMaximumWidth(int w)
    {
        if (this.maximumSize == null) {
            this.maximumSize = new Dimension(-1,-1);
        }
        this.maximumSize.width = w;
    }

    public void setMaximumHeight(int h)
    {
        if (this.maximumSize == null) {
            this.maximumSize = new Dimension(-1,-1);
        }
        this.maximumSize.height = h;
    }

    // ------------------------------------------------------------------------

    public void setBackground(Color back)
    {
        // A JLabel is not opaque by default and would not paint its background, so opacity is
        // switched on first, except for the look-and-feel's default color.
        if (!(back instanceof UIResource)) { super.setOpaque(true); }
        super.setBackground(back);
    }

    // ------------------------------------------------------------------------

    public void setPlainFont()
    {
        Font font = this.getFont();
        this.setFont(font.deriveFont(Font.PLAIN));
    }
    
    public void setBoldFont()
    {
        Font font = this.getFont();
        // deriveFont(int) replaces the whole style, so calling setBoldFont after setItalicFont
        // leaves bold only, not bold italic.
        this.setFont(font.deriveFont(Font.BOLD));
    }
    
    public void setItalicFont()
    {
        Font font = this.getFont();
        this.setFont(font.deriveFont(Font.ITALIC));
    }
    
    public int getFontSize()
    {
        Font font = this.getFont();
        return font.getSize();
    }
    
    public void setFontSize(int size)
    {
        Font font = this.getFont();
        // float argument selects deriveFont(float size) rather than deriveFont(int style)
        this.setFont(font.deriveFont((float)size));
    }

    // ------------------------------------------------------------------------

}
