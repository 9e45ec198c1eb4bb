/*
 * A tree cell renderer that lets VTreeNode values choose their own text, text color and icon.
 * Other values are drawn with the DefaultTreeCellRenderer defaults.
 */
package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class VTreeCellRenderer 
    extends DefaultTreeCellRenderer
{

    // ------------------------------------------------------------------------

    public VTreeCellRenderer() {
        super();
    }

    // ------------------------------------------------------------------------

    public Component getTreeCellRendererComponent(
          JTree tree, Object val, boolean sel, boolean exp, boolean leaf, int row, boolean focus)
    {
        // default values
        Object text = val;
        // A null icon or color means the default is kept.
        Icon   icon = null;
        Color  color = null;
        if (val instanceof VTreeNode) {
            VTreeNode n = (VTreeNode)val;
            text = n.getRendererText(tree, sel, exp, leaf, row, focus);
            color = n.getRendererTextColor(tree, sel, exp, leaf, row, focus);
            icon = n.getRendererIcon(tree, sel, exp, leaf, row, focus);
        }
        // default rendering
        Component c = super.getTreeCellRendererComponent(tree, text, sel, exp, leaf, row, focus);
        // custom icon
        if (icon != null) {
            // Applied after the super call, which resets the icon and foreground for every row
            // from the selection, leaf and expansion state. This order lets the node's choice win
            // and keeps it from carrying into the next row, since one renderer instance draws them
            // all.
            this.setIcon(icon);
        }
        // custom text color
        if (color != null) {
            this.setForeground(color);
        }
        // return component
        return c;
    }

    // ------------------------------------------------------------------------

}
