/*
 * Shows a tree beside a detail panel in a horizontal split pane and keeps the panel in step with
 * the tree's selection. The constructor builds the tree through createVTree and registers a
 * selection listener on it. It fills the right-hand VBox with createDefaultView's component, if
 * there is one, and joins the two sides in a continuous-layout split pane. On each selection
 * change the listener asks the selected node for its custom view, and setCustomView swaps that
 * view into the panel. Calls that add objects or set context menus go straight through to the
 * tree.
 */
package org.valletia.opt.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

public class VTreeViewer
    extends VBox
{
    
    /**
     * Set once in the constructor from createVTree; the delegating methods below use it without a
     * null check.
     */
    private VTree      treeView   = null;
    /**
     * Right-hand panel whose container area setCustomView empties and refills on each selection
     * change.
     */
    private VBox       nodeView   = null;
    private VSplitPane splitView  = null;

    public VTreeViewer(String treeTitle) {
        // A width of -1 is ignored by setPreferredTreeWidth, so the tree keeps its own preferred
        // width.
        this(null, treeTitle, -1, false);
    }

    public VTreeViewer(String boxTitle, String treeTitle, boolean bordered) {
        this(boxTitle, treeTitle, -1, bordered);
    }

    public VTreeViewer(String boxTitle, String treeTitle, int preferredTreeWidth, boolean bordered) {
        // createVTree is called later in this constructor while the object is still being built,
        // before any subclass field initializers run, so an override must not depend on subclass
        // instance fields.
        super(boxTitle, null, bordered);

        /* vtree */
        this.treeView = this.createVTree(treeTitle);
        this.treeView.addSelectionListener(new VTree.VTreeSelectionListener() {
            public void selectionChanged(VTree tree) {
                VTreeNode node = tree.getSelectedNode();
                if (node != null) {
                    // getCustomView returns null for a disabled node, so selecting a disabled node
                    // clears the panel just as clearing the selection does.
                    Component c = node.getCustomView();
                    VTreeViewer.this.setCustomView(c);
                } else {
                    VTreeViewer.this.setCustomView(null);
                }
            }
        });
        this.setPreferredTreeWidth(preferredTreeWidth);

        /* node viewer */
        this.nodeView = new VBox(null, null, false);
        this.nodeView.setGBCX(0.5, 0, 1);
        this.nodeView.setGBCY(0.5, 0, 1);
        // Shown only until the first selection change: setCustomView removes everything from the
        // panel, and a null view adds nothing back.
        Component dftView = this.createDefaultView();
        if (dftView != null) {
            this.nodeView.add(dftView, this.nodeView.getDefaultGBC());
        }

        /* split pane */
        this.splitView = new VSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.treeView, this.nodeView);
        this.splitView.setContinuousLayout(true);
        
        /* add to this pane */
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.5, 0, 1);
        this.add(this.splitView, this.getDefaultGBC());

    }
    
    // ------------------------------------------------------------------------
    
    /* VTree component */
    public VTree getVTree() {
        return this.treeView;
    }

    public VTreeNode getRootNode() {
        VTree tree = this.getVTree();
        return (tree != null)? tree.getRootNode() : null;
    }
    
    /* add selection listener */
    public void addSelectionListener(VTree.VTreeSelectionListener tsl) {
        this.treeView.addSelectionListener(tsl);
    }
    
    /* remove selection listener */
    public void removeSelectionListener(VTree.VTreeSelectionListener tsl) {
        this.treeView.removeSelectionListener(tsl);
    }
    
    /* VTree title */
    public void setTreeTitle(String title) {
        this.getVTree().setTitle(title);
    }

    // ------------------------------------------------------------------------
    
    /* subclasses may override this method to return a separate default panel component */
    protected Component createDefaultView() {
        return null;
    }

    /* subclasses should override this method to create a custom VTree instance */
    public VTree createVTree(String treeTitle) {
        return new VTree(treeTitle, null, false);
    }
    
    // ------------------------------------------------------------------------
    
    /* preferred width of the tree component */
    public void setPreferredTreeWidth(int width) {
        // Zero and negative widths are ignored.
        if (width > 0) {
            this.treeView.setPreferredWidth(width);
        }
    }

    // ------------------------------------------------------------------------

    /* add user objects */
    public void addUserObjects(List usrObjs) {
        // A null list throws NullPointerException at toArray.
        this.treeView.addUserObjects(null, usrObjs.toArray(), false);
    }
    
    public void addUserObjects(Object usrObjs[]) {
        this.treeView.addUserObjects(null, usrObjs, false);
    }
    
    public VTreeNode addUserObject(Object usrObj) {
        return this.treeView.addUserObject(null, usrObj, false);
    }

    // ------------------------------------------------------------------------
    
    protected void setCustomView(Component comp) {

        JPanel container = this.nodeView.getContainerArea();
        // The old view is removed and the layout validated before the new one is added; the panel
        // is then validated again and repainted so the change shows at once.
        container.removeAll();
        this.nodeView.invalidate();
        this.nodeView.validate();

        if (comp != null) {
            GridBagConstraints gbc = this.nodeView.getDefaultGBC();
            this.nodeView.add(comp, gbc);
            // A VBox view is refreshed each time it is shown again.
            if (comp instanceof VBox) {
                ((VBox)comp).refresh();
            }
        }

        this.nodeView.invalidate();
        this.nodeView.validate();
        this.nodeView.repaint();
        
    }

    // ------------------------------------------------------------------------

    /* set/update context-menu */
    public VContextMenu setContextMenu(JPopupMenu popup) {
        return this.treeView.setContextMenu(popup);
    }
    
    /* set/update context-menu */
    public VContextMenu setContextMenu(VPopupMenuProvider popupProv) {
        return this.treeView.setContextMenu(popupProv);
    }
    
    /* get context-menu */
    public VContextMenu getContextMenu() {
        return this.treeView.getContextMenu();
    }
    
    // ------------------------------------------------------------------------

}
