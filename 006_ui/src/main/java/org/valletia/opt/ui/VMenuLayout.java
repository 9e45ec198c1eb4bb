package org.valletia.opt.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
*** Menu layout: the visible items fill a column up to 'rows' high, then continue in the next
*** column. Each column is as wide as its widest item. A non-positive row count gives one column.
**/

public class VMenuLayout
    implements LayoutManager
{

    // ------------------------------------------------------------------------

    private int rows = -1;

    public VMenuLayout(int rows)
    {
        this.setRows(rows);
    }

    public void setRows(int rows)
    {
        this.rows = (rows > 0)? rows : -1;
    }

    // ------------------------------------------------------------------------

    public void addLayoutComponent(String name, Component comp) {}

    public void removeLayoutComponent(Component comp) {}

    public Dimension minimumLayoutSize(Container parent)
    {
        return this.preferredLayoutSize(parent);
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return this._layout(parent, false);
    }

    public void layoutContainer(Container parent)
    {
        this._layout(parent, true);
    }

    /**
    *** Walks the items column by column, placing them if 'place' is set
    *** @return The size of all columns, insets included
    **/
    private Dimension _layout(Container parent, boolean place)
    {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            Component c[] = parent.getComponents();
            int x = in.left, width = 0, height = 0;
            int n = 0;
            while (n < c.length) {
                /* find the items of this column and its width */
                int colW = 0, end = n, cnt = 0;
                for (; (end < c.length) && ((this.rows <= 0) || (cnt < this.rows)); end++) {
                    if (c[end].isVisible()) {
                        colW = Math.max(colW, c[end].getPreferredSize().width);
                        cnt++;
                    }
                }
                /* place them top down */
                int y = in.top;
                for (; n < end; n++) {
                    if (c[n].isVisible()) {
                        int h = c[n].getPreferredSize().height;
                        if (place) { c[n].setBounds(x, y, colW, h); }
                        y += h;
                    }
                }
                x += colW;
                width += colW;
                height = Math.max(height, y - in.top);
            }
            return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
        }
    }

}
