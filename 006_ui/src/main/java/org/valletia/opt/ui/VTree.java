/*
 * A titled VBox that wraps a JTree in a scroll pane and drives it through a VTreeModel whose
 * hidden root is a VTreeRootNode. Nodes added without an index go where their parent's
 * getInsertionIndex places them using the optional order comparator. Batch methods insert directly
 * and then send one structure-change event for the parent. Children are filled in on demand:
 * treeWillExpand and updateExpandedChildren call populateChildren with this tree. Selection
 * changes go to registered VTreeSelectionListeners, a double click calls fireAction, and tooltips
 * and context menus come from the node under the mouse or the selected node.
 */
package org.valletia.opt.ui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.valletia.util.Print;
import org.valletia.util.RTConfig;

public class VTree
    extends VBox
    implements TreeExpansionListener, TreeSelectionListener, TreeWillExpandListener
{

    // ------------------------------------------------------------------------

    private JTree           treeView        = null;
    /**
     * Passed to VTreeNode.getInsertionIndex whenever no explicit index is given; may be null.
     */
    private Comparator<Object>   orderComparator = null;

    // ------------------------------------------------------------------------

    public VTree(String title, String label, boolean bordered) {
        super(title, label, bordered);
        // The no-argument VJTree installs the VTreeModel and hidden root that getTreeModel and
        // getRootNode cast to.
        this.treeView = new VJTree();
        // Registration makes Swing ask VJTree.getToolTipText at each mouse position; the text set
        // next is the fallback when a node supplies none.
        ToolTipManager.sharedInstance().registerComponent(this.treeView);
        this.treeView.setToolTipText((title != null)? title : "tree");
        this.treeView.addTreeExpansionListener(this);
        this.treeView.addTreeSelectionListener(this); 
        this.treeView.addTreeWillExpandListener(this);
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.5, 0, 1);
        JScrollPane scrollPane = new JScrollPane(this.treeView);
        this.add(scrollPane, this.getDefaultGBC());
    }

    public JTree getJTree() {
        return this.treeView;
    }

    // ------------------------------------------------------------------------

    public void setCellRenderer(TreeCellRenderer renderer) {
        this.getJTree().setCellRenderer(renderer);
    }

    // ------------------------------------------------------------------------

    public Iterator getChildrenIterator(DefaultMutableTreeNode parent)
    {
        // A null parent means the root; remove() is unsupported, so children must be taken out
        // through removeNode.
        if (parent == null) {
            parent = this.getRootNode();
        }
        final Enumeration e = parent.children();
        return new Iterator() {
            public boolean hasNext() {
                return e.hasMoreElements();
            }
            public Object next() {
                return e.nextElement();
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public Iterator getDepthFirstIterator(DefaultMutableTreeNode parent)
    {
        if (parent == null) {
            parent = this.getRootNode();
        }
        // depthFirstEnumeration is post-order: children come before their parent, and the start
        // node itself comes last.
        final Enumeration e = parent.depthFirstEnumeration();
        return new Iterator() {
            public boolean hasNext() {
                return e.hasMoreElements();
            }
            public Object next() {
                return e.nextElement();
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public DefaultMutableTreeNode findUserObjectNode(DefaultMutableTreeNode parent, Object userObj)
    {
        if (userObj != null) {
            Iterator i = this.getDepthFirstIterator(parent);
            while (i.hasNext()) {
                Object n = i.next();
                if (n instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)n;
                    Object obj = dmtn.getUserObject();
                    // Matches by identity or equals. With duplicates, the first node in post-order
                    // wins, so a descendant beats an ancestor holding the same object. A null
                    // userObj finds nothing.
                    if ((userObj == obj) || userObj.equals(obj)) {
                        return dmtn;
                    }
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------

    public void setOrderComparator(Comparator<Object> comparator) {
        this.orderComparator = comparator;
    }

    public Comparator<Object> getOrderComparator() {
        return this.orderComparator;
    }

    // ------------------------------------------------------------------------

    public VTreeModel getTreeModel() {
        // This cast requires the JTree to keep a VTreeModel; a model of another type makes this
        // and every method using it throw ClassCastException.
        return (VTreeModel)this.treeView.getModel();
    }

    /**
    *** Gets the root node
    **/
    public VTreeNode getRootNode() {
        return (VTreeNode)this.getTreeModel().getRoot();
    }

    // ------------------------------------------------------------------------

    protected VTreeNode createTreeNode(Object userObj, boolean allowsChildren)
    {
        return new VTreeNode(userObj, allowsChildren);
    }

    /**
    *** Inserts the specified child node into the specified parent at the given index
    *** (a negative index uses the order comparator)
    **/
    public VTreeNode insertNode(VTreeNode parent, VTreeNode child, int ndx)
    {
        // A null child is ignored and null is returned. An explicit ndx must lie between 0 and the
        // parent's child count, or the model's insert throws.
        if (child != null) {

            /* parent node */
            if (parent == null) {
                parent = this.getRootNode();
            }

            /* insertion index */
            if (ndx < 0) {
                ndx = parent.getInsertionIndex(child, this.getOrderComparator());
            }

            /* insert */
            if (!parent.containsChild(child)) {
                // insertNodeInto inserts and fires nodesWereInserted, so the view updates for this
                // single child.
                this.getTreeModel().insertNodeInto(child, parent, ndx);
                // Expands the hidden root when a child is added under it while it is collapsed;
                // this also fires treeWillExpand and so populateChildren on the root.
                if ((parent == this.getRootNode()) && !this.isNodeExpanded(parent)) {
                    /* expand root? */
                    this.setNodeExpanded(parent, true);
                }
            }

        }
        return child;
    }

    /**
    *** Add the specified child node to the specified parent
    **/
    public VTreeNode addNode(VTreeNode parent, VTreeNode child)
    {
        return this.insertNode(parent, child, -1);
    }

    /**
    *** Add the specified list of child nodes to the specified parent
    **/
    public void addNodes(VTreeNode parent, VTreeNode childNode[])
    {
        // A null array does nothing, and no event is fired.
        if (childNode != null) {

            /* parent node */
            if (parent == null) {
                parent = this.getRootNode();
            }

            /* add nodes */
            int c = 0;
            int childNdx[] = new int[childNode.length];
            for (int i = 0; i < childNode.length; i++) {
                // Nodes already under the parent are skipped, including repeats within the array.
                if (!parent.containsChild(childNode[i])) {
                    int ndx = parent.getInsertionIndex(childNode[i], this.getOrderComparator());
                    // Inserting straight into the node fires no per-child event; a node that has
                    // another parent is detached from it first.
                    parent.insert(childNode[i], ndx);
                    for (int z = 0; z < c; z++) {
                        if (childNdx[z] >= ndx) {
                            childNdx[z]++;
                        }
                    }
                    childNdx[c++] = ndx;
                }
            } 
            if (c < childNdx.length) {
                int newChildNdx[] = new int[c];
                System.arraycopy(childNdx, 0, newChildNdx, 0, c);
                Arrays.sort(newChildNdx);
                childNdx = newChildNdx;
            }

            /* notify */
            try {
                // A single nodeStructureChanged after the loop redraws the parent's whole subtree;
                // an index error from the view is logged rather than thrown.
                this.getTreeModel().nodeStructureChanged(parent);
            } catch (ArrayIndexOutOfBoundsException aie) {
                Print.logException("Node insertion error", aie);
            }

        }
    }

    /**
    *** Remove the specified child from its parent node
    **/
    public VTreeNode removeNode(TreeNode parent, VTreeNode child)
    {
        if (child != null) {
            if (parent == null) {
                parent = child.getParent(); // may still be null
            }
            // The index is read before removal because nodesWereRemoved needs the old position.
            // getIndexOfChild gives -1 for a null or wrong parent, so a detached child or a
            // mismatched parent leaves the tree unchanged.
            int ndx = this.getTreeModel().getIndexOfChild(parent, child);
            if (ndx >= 0) {
                child.removeFromParent();
                this.getTreeModel().nodesWereRemoved(parent, new int[] { ndx }, new Object[] { child });
            }
        }
        return child;
    }

    // ------------------------------------------------------------------------

    public VTreeNode insertUserObject(VTreeNode parent, Object userObj, boolean allowsChildren, int ndx)
    {
        // createTreeNode is the factory hook, so subclasses can supply their own VTreeNode type.
        return this.insertNode(parent, this.createTreeNode(userObj,allowsChildren), ndx);
    }

    public VTreeNode addUserObject(VTreeNode parent, Object userObj, boolean allowsChildren)
    {
        return this.insertUserObject(parent, userObj, allowsChildren, -1);
    }

    public void addUserObjects(VTreeNode parent, Object userObj[], boolean allowsChildren)
    {
        // A null array adds nothing; null elements become nodes with a null user object.
        if (userObj != null) {
            VTreeNode childNode[] = new VTreeNode[userObj.length];
            for (int i = 0; i < userObj.length; i++) {
                childNode[i] = this.createTreeNode(userObj[i], allowsChildren);
            }
            this.addNodes(parent, childNode);
        }
    }

    // ------------------------------------------------------------------------

    public void setNodes(VTreeNode parent, VTreeNode childNode[])
    {

        // parent node
        if (parent == null) {
            parent = this.getRootNode();
        }

        // allows children
        if (!parent.getAllowsChildren()) {
            // DefaultMutableTreeNode.insert throws IllegalStateException on a node that disallows
            // children, so the flag is forced on first.
            parent.setAllowsChildren(true);
        }

        // remove existing children
        parent.removeAllChildren();

        // add nodes
        if (childNode != null) {
            // Old children were dropped without events, so a null array leaves the parent empty; a
            // null element makes insert throw IllegalArgumentException.
            for (int i = 0; i < childNode.length; i++) {
                int ndx = parent.getInsertionIndex(childNode[i], this.getOrderComparator());
                parent.insert(childNode[i], ndx);
            }
        }

        // notify
        this.getTreeModel().nodeStructureChanged(parent);

    }

    public void setUserObjects(VTreeNode parent, Object userObj[], boolean allowsChildren)
    {
        // Unlike setNodes, a null array leaves the existing children untouched instead of clearing
        // them.
        if (userObj != null) {
            VTreeNode childNode[] = new VTreeNode[userObj.length];
            for (int i = 0; i < userObj.length; i++) {
                childNode[i] = this.createTreeNode(userObj[i], allowsChildren);
            }
            this.setNodes(parent, childNode);
        }
    }

    // ------------------------------------------------------------------------

    public boolean isNodeExpanded(VTreeNode node)
    {
        // Null means the root; getPath builds the root-to-node path that the JTree needs.
        if (node == null) {
            node = this.getRootNode();
        }
        TreePath path = new TreePath(node.getPath());
        return this.treeView.isExpanded(path);
    }

    public void setNodeExpanded(VTreeNode node, boolean expand)
    {
        if (node == null) {
            node = this.getRootNode();
        }
        TreePath path = new TreePath(node.getPath());
        // expandPath also expands collapsed ancestors and fires treeWillExpand, which calls
        // populateChildren; expanding a leaf has no effect.
        if (expand) {
            this.treeView.expandPath(path);
        } else {
            this.treeView.collapsePath(path);
        }
    }

    public void setExpandAll(VTreeNode node, boolean expand)
    {
        if (node != null) {
            // Post-order: descendants are set first, then the node itself. The cast requires every
            // child to be a VTreeNode, and a null node does nothing.
            int childCount = node.getChildCount();
            for (int i = 0; i < childCount; i++) {
                VTreeNode child = (VTreeNode)node.getChildAt(i);
                this.setExpandAll(child, expand);
            }
            this.setNodeExpanded(node, expand);
        }
    }

    // ------------------------------------------------------------------------

    public void updateExpandedChildren(VTreeNode parent)
    {
        if (parent == null) {
            parent = this.getRootNode();
        }
        // Walks the subtree in post-order, start node included, and calls populateChildren on each
        // node the JTree reports as expanded; the cast requires every node to be a VTreeNode.
        Iterator i = this.getDepthFirstIterator(parent);
        while (i.hasNext()) {
            VTreeNode node = (VTreeNode)i.next();
            if (this.isNodeExpanded(node)) {
                node.populateChildren(this);
            }
        }
    }

    // ------------------------------------------------------------------------

    public void setSelectedNode(DefaultMutableTreeNode node)
    {
        // A null node keeps the current selection; an actual change fires valueChanged and so
        // reaches the selection listeners.
        if (node != null) {
            TreePath path = new TreePath(node.getPath());
            this.treeView.setSelectionPath(path);
        }
    }

    public void setSelectedUserObject(Object obj)
    {
        // If no node holds the object, findUserObjectNode returns null and the selection stays as
        // it was.
        this.setSelectedNode(this.findUserObjectNode(null, obj));
    }

    public VTreeNode getSelectedNode()
    {
        // getSelectionPath gives the first selected path, so with several rows selected only one
        // node is returned; the result is null when nothing is selected.
        TreePath path = this.treeView.getSelectionPath();
        return (path != null)? (VTreeNode)path.getLastPathComponent() : null;
    }

    public Object getSelectedUserObject()
    {
        VTreeNode node = this.getSelectedNode();
        return (node != null)? node.getUserObject() : null;
    }

    // ------------------------------------------------------------------------

    public VTreeNode getNodeAtPoint(Point p)
    {
        JTree   jv    = this.getJTree();
        // p is in VTree coordinates and is converted into the JTree's, which accounts for the
        // surrounding scroll pane; empty space or a non-VTreeNode gives null.
        Point   jp    = SwingUtilities.convertPoint(this, p, jv);
        TreePath selPath  = jv.getPathForLocation(jp.x, jp.y);
        Object  node      = (selPath != null)? selPath.getLastPathComponent() : null;
        return (node instanceof VTreeNode)? (VTreeNode)node : null;
    }

    public VTreeNode getNodeAtPoint(MouseEvent me)
    {
        // The event may come from the JTree itself, so its point is taken into VTree coordinates.
        return this.getNodeAtPoint(SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), this));
    }

    public void selectItemAt(Point p)
    {
        JTree   jv    = this.getJTree();
        Point   jp    = SwingUtilities.convertPoint(this, p, jv);
        TreePath selPath  = jv.getPathForLocation(jp.x, jp.y);
        Object  node      = (selPath != null)? selPath.getLastPathComponent() : null;
        // A point outside every row leaves the selection unchanged.
        if (node instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)node;
            jv.setSelectionPath(new TreePath(dmtn.getPath()));
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Listen for the collapsing of an expanded node
    **/
    public void treeCollapsed(TreeExpansionEvent e)
    {
    }

    /**
    *** Listen for the expansion of a collapsed node
    **/
    public void treeExpanded(TreeExpansionEvent e)
    {
    }

    /**
    *** Listen for the impending collapsing of an expanded node
    **/
    public void treeWillCollapse(TreeExpansionEvent e)
    {
    }

    /**
    *** Listen for the impending expansion of a collapsed node
    **/
    public void treeWillExpand(TreeExpansionEvent e)
    {
        // Called before the JTree expands the path, so children added by populateChildren are
        // present when the expansion is laid out; the cast requires every expanded node to be a
        // VTreeNode.
        TreePath path = e.getPath();
        final VTreeNode node = (VTreeNode)path.getLastPathComponent();
        node.populateChildren(this);
    }

    // ------------------------------------------------------------------------

    public interface VTreeSelectionListener
    {
        public void selectionChanged(VTree tree);
    }
 
    /**
     * Vector-backed list; add ignores null and duplicate listeners.
     */
    private List<VTreeSelectionListener> changeListeners = new Vector<VTreeSelectionListener>();
    public void addSelectionListener(VTreeSelectionListener tsl) {
        if ((tsl != null) && !this.changeListeners.contains(tsl)) {
            this.changeListeners.add(tsl);
        }
    }
    public void removeSelectionListener(VTreeSelectionListener tsl) {
        this.changeListeners.remove(tsl);
    }

    /**
    *** Listen for changes in tree selection
    **/
    public void valueChanged(TreeSelectionEvent tse)
    {
        // Listeners are notified in registration order and receive only the tree; they read the
        // new selection through getSelectedNode or getSelectedUserObject.
        Iterator i = this.changeListeners.iterator();
        while (i.hasNext()) {
            VTreeSelectionListener tsl = (VTreeSelectionListener)i.next();
            tsl.selectionChanged(this);
        }
    }

    // ------------------------------------------------------------------------

    protected void doubleClickedNode(Object node)
    {
        // The node argument is ignored here; it is null after a double click on empty space.
        // Subclasses can override this to act on it.
        this.fireAction();
    }

    /**
     * A distinct type, so getTreeModel's cast identifies models installed by VJTree.
     */
    public class VTreeModel
        extends DefaultTreeModel
    {
        public VTreeModel(TreeNode root) {
            super(root);
        }
    }

    /**
    *** Place holder root node
    **/
    public class VTreeRootNode
        extends VTreeNode 
    {
        public VTreeRootNode() {
            super("[ROOT]", true);
        }
        /**
         * Logs an out-of-range index and returns null instead of throwing, so callers walking the
         * root must accept a null child.
         */
        public TreeNode getChildAt(int index) {
            try {
                return super.getChildAt(index);
            } catch (ArrayIndexOutOfBoundsException aioe) {
                Print.logError("[ROOT] Invalid child node index: " + index);
                return null;
            }
        }
    }

    /**
    *** JTree custom class 
    **/
    public class VJTree
        extends JTree
    {
        public VJTree(VTreeRootNode rootNode, boolean rootVisible) {
            super();
            // Replaces the default JTree model; showsRootHandles gives top-level nodes expand
            // handles even when the root itself is hidden.
            this.setModel(new VTreeModel(rootNode));
            this.setRootVisible(rootVisible);
            this.setShowsRootHandles(true); // allow root expansion
            this.setCellRenderer(new VTreeCellRenderer());
            MouseListener ml = new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    // Only a click count of exactly two fires; the event coordinates are already
                    // in JTree space, so no conversion is needed.
                    if (me.getClickCount() == 2) {
                        TreePath selPath  = VJTree.this.getPathForLocation(me.getX(), me.getY());
                        Object  node      = (selPath != null)? selPath.getLastPathComponent() : null;
                        VJTree.this.doubleClickedNode(node);
                    }
                }
            };
            this.addMouseListener(ml);
        }
        public VJTree() {
            this(new VTreeRootNode(), false);
        }
        protected void doubleClickedNode(Object node) {
            VTree.this.doubleClickedNode(node);
        }
        public VTree getVTree() {
            return VTree.this;
        }
        // traps exceptions thrown during mouse event processing
        protected void processMouseEvent(MouseEvent e) {
            try {
                super.processMouseEvent(e);
            } catch (Throwable t) {
                // Every trapped throwable is swallowed. A NullPointerException is logged only in
                // debug mode; anything else is logged always.
                if (!(t instanceof NullPointerException) || RTConfig.isDebugMode()) {
                    Print.logException("Trapped Exception", t);
                }
            }
        }
        public String getToolTipText(MouseEvent me) {
            // A non-empty node tooltip wins; otherwise the JTree default applies, which may be the
            // renderer's tooltip or the text set in the VTree constructor.
            VTreeNode node = VTree.this.getNodeAtPoint(me);
            if (node != null) {
                String toolTip = node.getToolTipText();
                if ((toolTip != null) && !toolTip.equals("")) {
                    return toolTip;
                }
            }
            return super.getToolTipText(me);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Node redraw
    **/
    public void nodeChanged(VTreeNode node)
    {
        // Tells the view that this node's own display changed, e.g. after its text or user object
        // was altered, without touching its children.
        this.getTreeModel().nodeChanged(node);
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the tree context menu
    **/
    public VContextMenu setContextMenu(final JPopupMenu dftPopup)
    {
        // getPopupMenu reads the selected node when it is called, not the node under the mouse.
        // That node's own menu wins; otherwise dftPopup is used, which may be null.
        return this.setContextMenu(new VPopupMenuProvider() {
            public JPopupMenu getPopupMenu() {
                VTreeNode   node = VTree.this.getSelectedNode();
                JPopupMenu nodePopup = (node != null)? node.getPopupMenu() : null;
                return (nodePopup != null)? nodePopup : dftPopup;
            }
        });
    }

    public VContextMenu setContextMenu(VPopupMenuProvider popupProv)
    {
        return VContextMenu.setContextMenu(this.getJTree(), popupProv);
    }

    public VContextMenu getContextMenu()
    {
        return VContextMenu.getContextMenu(this.getJTree());
    }

    // ------------------------------------------------------------------------

}
