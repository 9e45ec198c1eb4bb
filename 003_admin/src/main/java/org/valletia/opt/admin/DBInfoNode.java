/*
 * Groups the per-table factory nodes in the tree. After the base class populates its children, it
 * walks them; for each child whose custom view is a DBInfoTabs, it stores that view's column error
 * level for the child's factory and tells the tree the node changed, so the label is redrawn.
 */
package org.valletia.opt.admin;

import org.valletia.dbtools.DBFactory;
import org.valletia.opt.admin.dbinfo.DBInfoTabs;
import org.valletia.opt.ui.VIcon;
import org.valletia.opt.ui.VTree;
import org.valletia.opt.ui.VTreeNode;

/**
*** Database information node
**/

public class DBInfoNode
    extends VTreeNode
{
    
    // ------------------------------------------------------------------------

    public DBInfoNode()
    {
        super("DB Information", true);
        super.setOpenIcon(VIcon.getImageResource("org/valletia/opt/ui/images/TreeLeaf_gray_11.gif"));
        super.setClosedIcon(VIcon.getImageResource("org/valletia/opt/ui/images/TreeLeaf_black_11.gif"));
        super.setToolTipText("Right-click to view selectable options");
    }

    // ------------------------------------------------------------------------

    public void populateChildren(VTree tree)
    {
        super.populateChildren(tree);
        VTreeNode ch[] = this.getChildren();
        for (int i = 0; i < ch.length; i++) {
            // Every child is cast to FactoryNode; a child of another type would throw
            // ClassCastException here.
            FactoryNode node = (FactoryNode)ch[i];
            DBInfoTabs infoTabs = node.getInfoTabs();
            if (infoTabs != null) {
                DBFactory dbFact = node.getDBFactory();
                node.setColumnError(infoTabs.getColumnErrors(dbFact));
                tree.nodeChanged(node);
            }
        }
    }
    
}
