package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.valletia.util.Print;

/**
 * Tree node that carries its own enabled state, popup menu, custom view panel, icons, colors and
 * tool-tip. When the renderer asks, it reports this state, so one JTree can mix nodes styled in
 * different ways.
 */
public class VTreeNode
    extends DefaultMutableTreeNode
    implements java.lang.Comparable
{

    protected JPopupMenu         popupMenu       = null;
    protected VPopupMenuProvider popupProvider   = null;

    protected Component          view            = null;

    protected Icon               leafIcon        = null;
    protected Icon               disabledLeafIcon= null;
    protected Icon               openIcon        = null;
    protected Icon               closedIcon      = null;
    
    protected Color              enabledColor    = null;
    /**
     * Disabled text defaults to gray, while the enabled color stays null until it is set.
     */
    protected Color              disabledColor   = Color.gray;
    
    protected boolean            isParentEnabled = true;
    protected boolean            isEnabled       = true;
    
    protected String             toolTipText     = null;
    
    /* constructor */
    public VTreeNode() {
        super();
    }
    
    /* constructor */
    public VTreeNode(Object usrObj) {
        super(usrObj);
    }
    
    /* constructor */
    public VTreeNode(Object usrObj, boolean allowChildren) {
        super(usrObj, allowChildren);
    }
    
    /* enable this tree node */
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
        // Only direct children are updated. setParentEnabled does not recurse, so grandchildren
        // keep whatever parent flag they already had.
        for (int i = 0; i < this.getChildCount(); i++) {
            TreeNode tnode = this.getChildAt(i);
            if (tnode instanceof VTreeNode) {
                ((VTreeNode)tnode).setParentEnabled(enabled);
            }
        }
    }

    /* return enable status of this node, only true if this node and its parent node are enabled */
    public boolean isEnabled() {
        // Both flags must be true. A node whose own flag is set is still reported disabled under a
        // disabled parent.
        return this.isEnabled && this.isParentEnabled;
    }

    /* set the parent's enabled state */
    protected void setParentEnabled(boolean enabled) {
        this.isParentEnabled = enabled;
    }
     
    /* set parent node */
    public void setParent(MutableTreeNode newParent) {
        // The link to the new parent is made first, and then the enabled state is copied from it.
        super.setParent(newParent);
        // Only the parent flag is set; the node's own enabled flag is kept. A null parent, as on
        // removal, leaves both flags untouched.
        if (newParent instanceof VTreeNode) {
            this.setParentEnabled(((VTreeNode)newParent).isEnabled());
        }
    }

    /* get parent node */
    public TreeNode getParent() {
        return super.getParent();
    }
    
    /* allows this node to be populated with children */
    public void setAllowsChildren(boolean allows) {
        super.setAllowsChildren(allows);
    }
    
    /* allows this node to be populated with children */
    public boolean getAllowsChildren() {
        return super.getAllowsChildren();
    }
    
    /* return all children */
    public VTreeNode[] getChildren() {
        // Every child is cast to VTreeNode, so a plain TreeNode child throws ClassCastException
        // here.
        int len = this.getChildCount();
        VTreeNode nodes[] = new VTreeNode[len];
        for (int i = 0; i < len; i++) {
            nodes[i] = (VTreeNode)this.getChildAt(i);
        }
        return nodes;
    }
    
    /* return true if this node has children */
    public boolean hasChildren() {
        return (this.getChildCount() > 0);
    }

    /* return insertion index for specified user object */
    public int getInsertionIndex(Object userObj, Comparator<Object> comparator) {
        int childCount = this.getChildCount();
        // With no comparator, the new object is appended after the last child.
        if (comparator == null) {
            return childCount;
        }
        int insertIndex;
        for (insertIndex = 0; insertIndex < childCount; insertIndex++) {
            VTreeNode node = (VTreeNode)this.getChildAt(insertIndex);
            Object nodeObj = node.getUserObject();
            // Returns the first position whose object is not less than the new one, so equal
            // entries get the new one in front. With children "a","c","c", inserting "c" gives 1
            // and inserting "d" gives 3.
            if (comparator.compare(userObj, nodeObj) <= 0) {
                break;
            }
        }
        return insertIndex;
    }

    /* return true if child already exists within this parent node */
    public boolean containsChild(VTreeNode childNode) {
        if (childNode != null) {
            for (int i = 0; i < this.getChildCount(); i++) {
                TreeNode tnode = this.getChildAt(i);
                // Matches by identity or by equals, and equals compares user objects. A different
                // node holding an equal user object counts as already present.
                if ((childNode == tnode) || childNode.equals(tnode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /* return child at index (null if the index is invalid) */
    public TreeNode getChildAt(int index) {
        // A bad index, including any index on a node with no children, is logged and returns null
        // rather than throwing, so callers must check for null.
        try {
            return super.getChildAt(index);
        } catch (ArrayIndexOutOfBoundsException aioe) {
            Print.logError("[ROOT] Invalid child node index: " + index);
            return null;
        }
    }

    /* subclasses should provide this method */
    public Object[] getChildObjects() {
        // Returning null makes populateChildren add nothing.
        return null;
    }

    /* populate children, default implementation calls 'getChildObjects' */
    public void populateChildren(VTree tree) {
        Object children[] = this.getChildObjects();
        if (children != null) {
            tree.addUserObjects(this, children, true);
        }
    }

    /* removes all children */
    public void removeAllChildren() {
        super.removeAllChildren();
    }

    /* return true if this node is a leaf */
    public boolean isLeaf() {
        // Leaf status follows allowsChildren, not the child count, so an empty container node
        // still renders with open/closed icons.
        return !this.getAllowsChildren();
    }
    
    // ------------------------------------------------------------------------

    /* remove this node from parent */
    public void removeFromParent() {
        super.removeFromParent();
    }
    
    /* set popup menu */
    public void setPopupMenu(JPopupMenu pum) {
        this.popupMenu = pum;
    }

    /* set popup menu provider */
    public void setPopupMenuProvider(VPopupMenuProvider pmp) {
        this.popupProvider = pmp;
    }

    /* get popup menu provider */
    public VPopupMenuProvider getPopupMenuProvider() {
        return this.popupProvider;
    }

    /* get popup menu (null if this node is disabled) */
    public JPopupMenu getPopupMenu() {
        // Disabled nodes never show a popup. A fixed menu takes precedence over the provider.
        if (this.isEnabled()) {
            if (this.popupMenu != null) {
                return this.popupMenu;
            } else 
            if (this.popupProvider != null) {
                return this.popupProvider.getPopupMenu();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // ------------------------------------------------------------------------

    /* set custom panel view */
    public void setCustomView(Component c) {
        this.view = c;
    }

    /* get custom panel view */
    public Component getCustomView() {
        // A disabled node hides its view, so selecting it leaves the viewer's panel empty.
        return this.isEnabled()? this.view : null;
    }

    // ------------------------------------------------------------------------

    /* set tool-tip text */
    public void setToolTipText(String text) {
        this.toolTipText = text;
    }

    /* get tool-tip text */
    public String getToolTipText() {
        return this.toolTipText;
    }

    // ------------------------------------------------------------------------

    /* equals */
    public boolean equals(Object other) {
        if (other instanceof VTreeNode) {
            if (this == other) {
                return true;
            }
            Object objThis = this.getUserObject();
            Object objThat = ((VTreeNode)other).getUserObject();
            // When neither node has a user object, the displayed text decides equality.
            if ((objThis == null) && (objThat == null)) {
                return (this.toString().equals(other.toString()))? true : false;
            } else
            if (objThis == objThat) {
                return true;
            } else
            if ((objThis != null) && (objThat != null)) {
                return objThis.equals(objThat);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // ------------------------------------------------------------------------

    /* compare to another VTreeNode */
    public int compareTo(Object other) {
        if (other == null) {
            throw new NullPointerException("'compareTo' cannot take a 'null' argument");
        }
        // compareTo(String) can sometimes equals(String), but not equals(Object), or vice-versa
        // this should make both compareTo and equals consistent
        if (this.equals(other)) {
            return 0;
        }
        String s1 = this.toString();
        String s2 = other.toString();
        int c = s1.compareTo(s2);
        if (c != 0) {
            return c;
        }
        // Nodes with the same text that are not equal never compare as 0. Two nodes with different
        // user objects both displaying "Truck" return 1, so a sorted set keeps both.
        return 1;
    }

    // ------------------------------------------------------------------------

    /* set disabled leaf icon */
    public void setDisabledLeafIcon(Icon icon) {
        this.disabledLeafIcon = icon;
    }

    /* get disabled leaf icon */
    public Icon getDisabledLeafIcon() {
        return this.disabledLeafIcon;
    }

    // ------------------------------------------------------------------------

    /* set leaf icon */
    public void setLeafIcon(Icon icon) {
        this.leafIcon = icon;
    }

    /* get leaf icon */
    public Icon getLeafIcon() {
        return this.leafIcon;
    }

    /* get leaf icon */
    public Icon getLeafIcon(boolean enabled) {
        if (enabled) {
            return this.getLeafIcon();
        } else {
            Icon icon = this.getDisabledLeafIcon();
            // With no disabled icon set, the normal leaf icon is used even when disabled.
            return (icon != null)? icon : this.getLeafIcon();
        }
    }

    // ------------------------------------------------------------------------

    /* set node open/expanded icon */
    public void setOpenIcon(Icon icon) {
        this.openIcon = icon;
    }
    
    /* get node open/expanded icon */
    public Icon getOpenIcon() {
        return this.openIcon;
    }
    
    // ------------------------------------------------------------------------

    /* set node closed/collapsed icon */
    public void setClosedIcon(Icon icon) {
        this.closedIcon = icon;
    }
    
    /* get node closed/collapsed icon */
    public Icon getClosedIcon() {
        return this.closedIcon;
    }

    // ------------------------------------------------------------------------

    /* get renderer node icon */
    public Icon getRendererIcon(JTree tree, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
        // override default Icon management
        if (isLeaf) {
            // Only leaf icons change with the enabled state. Expanded and collapsed icons ignore
            // it.
            return this.getLeafIcon(this.isEnabled()); // One of the ways that tree node images can be visually disabled.
        } else {
            return isExpanded? this.getOpenIcon() : this.getClosedIcon();
        }
    }
 
    // ------------------------------------------------------------------------

    /* get renderer node display text */
    public String getRendererText(JTree tree, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
        return this.toString(); // may include HTML tags
    }

    // ------------------------------------------------------------------------

    /* get renderer node display text color (if not HTML) */
    public Color getRendererTextColor(JTree tree, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
        // The color is null while enabled unless setEnabledColor was called.
        return this.isEnabled()? this.getEnabledColor() : this.getDisabledColor(); // One of the ways that tree node colors can be visually disabled.
    }

    // ------------------------------------------------------------------------

    /* set the enabled foreground color for the tree node */
    public void setEnabledColor(Color foreground) {
        this.enabledColor = foreground;
    }
    
    /* get the enabled foreground color for the tree node */
    public Color getEnabledColor() {
        return this.enabledColor;
    }
    
    /* set the disabled foreground color for the tree node */
    public void setDisabledColor(Color foreground) {
        this.disabledColor = foreground;
    }
    
    /* get the disabled foreground color for the tree node */
    public Color getDisabledColor() {
        return this.disabledColor;
    }

    // ------------------------------------------------------------------------

    /* display value of this tree node */
    public String toString() {
        Object obj = this.getUserObject();
        // Display text comes from the user object when one is set.
        return (obj != null)? obj.toString() : super.toString();
    }

}
