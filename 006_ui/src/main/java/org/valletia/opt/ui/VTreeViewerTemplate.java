/*
 * Wraps a TemplateTree in a VBox and offers refreshTree to bring the root's children in line with
 * a list of template objects. refreshTree walks the root's children and keeps those that
 * rawListContainsObject finds in getRawObjectList's list. It removes the rest and tells the tree
 * model of each removal, then walks the raw list against the kept objects. The inner classes are
 * not static, so each tree, node, template object and renderer needs an enclosing viewer instance.
 * Node equality, and so duplicate checks, rests on TemplateObject names.
 */
package org.valletia.opt.ui;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;

import org.valletia.util.ListTools;

public class VTreeViewerTemplate
    extends VBox
{

    // ------------------------------------------------------------------------

    private TemplateTree treeView = null;

    public VTreeViewerTemplate() {
        this._init();
    }

    public VTreeViewerTemplate(String title, String label, boolean bordered) {
        super(title, label, bordered);
        this._init();
    }

    /**
     * Both constructors run this, so the tree is built and added whichever one is used.
     */
    private void _init() {
        this.treeView = new TemplateTree("Template Tree");
        this.setGBCX(0.5, 0, 1, 0, 0);
        this.setGBCY(0.5, 0, 1, 0, 0);
        this.add(this.treeView, this.getDefaultGBC());
    }

    // ------------------------------------------------------------------------

    public TemplateTree getTree() {
        return this.treeView;
    }

    // ------------------------------------------------------------------------

    public void refreshTree() {
        // As shown, getRawObjectList gives an empty list and both contains hooks return true, so
        // every child is kept and nothing is removed.
        List<TemplateObject> rootObjList = this.getRawObjectList();
        VTreeNode rootNode = this.getTree().getRootNode();
        List<TemplateObject> existingNodeList = new Vector<TemplateObject>();

        // Remove non-existing tree nodes
        TemplateTreeNode node;
        // The index only advances when a child is kept, because removeFromParent shifts later
        // children down. With children A, B, C and B removed at index 1, C moves to index 1 and is
        // checked on the next pass.
        for (int i = 0; i < rootNode.getChildCount();) {
            // The cast requires every root child to be a TemplateTreeNode; createTreeNode below
            // produces only those.
            node = (TemplateTreeNode) rootNode.getChildAt(i);
            TemplateObject nodeObj = node.getTemplateObject();
            if (this.rawListContainsObject(rootObjList, nodeObj)) {
                existingNodeList.add(nodeObj);
                i++; // onto next node
            } else {
                node.removeFromParent();
                // After removal, i still holds the child's former index, which is the index
                // nodesWereRemoved must report.
                this.getTree().getTreeModel().nodesWereRemoved(rootNode, new int[] { i }, new Object[] { node });
            }
        }

        // Check for missing nodes (missing nodes are not added)
        Iterator rawIter = rootObjList.iterator();
        while (rawIter.hasNext()) {
            Object rawObj = rawIter.next();
            if (!this.templateListContainsObject(existingNodeList, rawObj)) {
                // missing node
            }
        }

    }

    /**
     * Hook tested for each root child; returning true keeps the child.
     */
    protected boolean rawListContainsObject(List<TemplateObject> rawObjList, TemplateObject obj) {
        return true;
    }

    protected boolean templateListContainsObject(List templateObjList, Object obj) {
        return true;
    }

    protected List<TemplateObject> getRawObjectList() {
        return new Vector<TemplateObject>();
    }

    // ------------------------------------------------------------------------

    public class TemplateTree
        extends VTree
    {

        /* tree constructor */
        public TemplateTree(String title) {
            super(title, null, false);
            // Casting null to JPopupMenu picks that overload of setContextMenu.
            this.setContextMenu((JPopupMenu)null);          // no context menu
            this.setCellRenderer(new TemplateCellRenderer());
            this.setOrderComparator(new ListTools.StringComparator());
        }

        /* create tree node */
        protected VTreeNode createTreeNode(Object userObj, boolean allowsChildren) {
            if (userObj instanceof TemplateObject) {
                return new TemplateTreeNode((TemplateObject) userObj, allowsChildren);
            } else {
                // Any other user object yields no node.
                return null;
            }
        }

        /* tree node selected */
        public void valueChanged(TreeSelectionEvent tse) {
            super.valueChanged(tse);
        }

        /* node double-click */
        protected void doubleClickedNode(Object node) {
        }

    }

    // ------------------------------------------------------------------------

    public class TemplateTreeNode
        extends VTreeNode
    {
        /* tree-node constructor */
        public TemplateTreeNode(TemplateObject tempObj, boolean allowsChildren) {
            super(tempObj, allowsChildren);
        }

        /* tree-node constructor */
        public TemplateTreeNode(TemplateObject tempObj) {
            // A null template object throws NullPointerException here; a plain TemplateObject
            // always allows children.
            this(tempObj, tempObj.getAllowsChildren());
        }

        /* return the template object */
        public TemplateObject getTemplateObject() {
            return (TemplateObject) this.getUserObject();
        }

        /* return node's templateObject children */
        public Object[] getChildObject() {
            TemplateObject tempObj = this.getTemplateObject();
            // Null for a plain TemplateObject, whose getChildren returns null.
            return tempObj.getChildren();
        }

        /* populate children, default implementation calls 'getChildObjects' */
        public void populateChildren(VTree tree) {
            // VTreeNode.populateChildren adds children through the tree only when getChildObjects
            // returns a non-null array.
            super.populateChildren(tree);
        }

        /* get tree node's popup menu */
        public JPopupMenu getPopupMenu() {
            TemplateObject tempObj = this.getTemplateObject();
            tempObj.getParent();
            // A new menu titled with the object's name is built on every call. Unlike
            // VTreeNode.getPopupMenu, it is returned even when the node is disabled.
            return new JPopupMenu(tempObj.getName());
        }

    }
    // ------------------------------------------------------------------------

    public class TemplateObject
    {
        private String         name   = null;
        private TemplateObject parent = null;

        public TemplateObject(String name) {
            // A null name is replaced, so getName, toString and equals never see null.
            this.name = (name != null) ? name : "";
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public TemplateObject[] getChildren() {
            return null;
        }

        public TemplateObject getParent() {
            return this.parent;
        }

        public String getName() {
            return this.name;
        }

        public String toString() {
            return this.getName();
        }

        public boolean equals(Object other) {
            if (other instanceof TemplateObject) {
                TemplateObject tempOther = (TemplateObject) other;
                // Objects with the same name are equal. VTreeNode.equals compares user objects
                // with this method, so containsChild treats two same-named nodes as the same
                // child.
                return this.getName().equals(tempOther.getName());
            }
            return false;
        }

    }
    // ------------------------------------------------------------------------

    public class TemplateCellRenderer
        extends VTreeCellRenderer
    {

        public Component getTreeCellRendererComponent(JTree tree, Object val, boolean sel, boolean exp, boolean leaf, int row, boolean focus) {
            // Rendering is left wholly to VTreeCellRenderer.
            return super.getTreeCellRendererComponent(tree, val, sel, exp, leaf, row, focus);
        }

    }
    // ------------------------------------------------------------------------

}
