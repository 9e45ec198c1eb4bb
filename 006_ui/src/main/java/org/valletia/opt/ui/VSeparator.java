/*
 * Draws a separator as two one-pixel lines, a foreground line with a background line beside it,
 * centred across the separator's thickness. The preferred thickness is at most 2 pixels plus a
 * margin along that same axis. The margin is set in the constructor and defaults to zero when read
 * before it is set, while the preferred size is computed once and then reused.
 */
package org.valletia.opt.ui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JSeparator;

/**
*** Separator component.
**/

public class VSeparator
    extends JSeparator
{

    // ------------------------------------------------------------------------

    public static final int HORIZONTAL      = JSeparator.HORIZONTAL;
    public static final int VERTICAL        = JSeparator.VERTICAL;
    
    // ------------------------------------------------------------------------

    private Dimension margin   = null;
    /**
     * Filled on the first getPreferredSize call and reused afterwards; nothing here clears it, so
     * a later setMargin does not change it.
     */
    private Dimension prefSize = null;
    
    // ------------------------------------------------------------------------
    
    public VSeparator()
    {
        this(HORIZONTAL);
    }

    public VSeparator(int orientation)
    {
        this(orientation, 0);
    }

    /**
     * The margin widens the separator across its line: a vertical one gets it in width, a
     * horizontal one in height.
     */
    public VSeparator(int orientation, int margin)
    {
        super(orientation);
        if (orientation == VERTICAL) {
            this.setMargin(margin, 0);
        } else {
            this.setMargin(0, margin);
        }
    }

    // ------------------------------------------------------------------------
    
    public void setMargin(int xMarg, int yMarg)
    {
        // Negative values become 0.
        this.margin = new Dimension((xMarg >= 0)? xMarg : 0, (yMarg >= 0)? yMarg : 0);
    }
    
    public Dimension getMargin()
    {
        if (this.margin == null) {
            this.margin = new Dimension(0,0);
        }
        return this.margin;
    }
    
    public boolean hasMargin()
    {
        // Reports false without creating the default margin.
        if (this.margin == null) {
            return false;
        } else {
            return ((this.margin.width > 0) || (this.margin.height > 0));
        }
    }

    // ------------------------------------------------------------------------
    
    public Dimension getPreferredSize()
    {
        if (this.prefSize == null) {
            Dimension d = super.getPreferredSize();
            int dW = d.width;
            int dH = d.height;
            int W, H;
            if (this.getOrientation() == VERTICAL) {
                // Thickness is capped at 2, the width of the painted pair.
                dW = (dW > 2)? 2 : dW;
            } else {
                dH = (dH > 2)? 2 : dH;
            }
            Dimension m = this.getMargin();
            // For example, a horizontal separator with super height 3 and margin 4 gives dH 2 and
            // H 6; a zero dimension stays 0 and ignores the margin.
            W = (dW > 0)? (dW + m.width ) : 0;
            H = (dH > 0)? (dH + m.height) : 0;
            this.prefSize = new Dimension(W,H);
        }
        return this.prefSize;
    }

    // ------------------------------------------------------------------------
    
    public void paint(Graphics g)
    {
        Dimension s = this.getSize();
        if (this.getOrientation() == VERTICAL) {
            // Centres the pair: a width of 6 gives X 2, with lines at 2 and 3.
            int X = (s.width - 2) / 2;
            g.setColor(this.getForeground());
            g.drawLine(X, 0, X, s.height);
            g.setColor(this.getBackground());
            g.drawLine(X+1, 0, X+1, s.height);
        } else {
            int Y = (s.height - 2) / 2;
            g.setColor(this.getForeground());
            g.drawLine(0, Y, s.width, Y);
            g.setColor(this.getBackground());
            g.drawLine(0, Y+1, s.width, Y+1);
        }
    }

    // ------------------------------------------------------------------------
    
}
