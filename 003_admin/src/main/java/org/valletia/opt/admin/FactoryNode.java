/*
 * Represents one database table in the admin tree, holding its DBFactory as the user object. A
 * column error level stored on the node (ok, warning or error) selects the color and boldness of
 * its HTML label. The level is set from outside, as populateChildren here and in DBInfoNode does
 * from each child's DBInfoTabs view. The node also reports the table's record count, using -1 when
 * the count can't be obtained.
 */
package org.valletia.opt.admin;

import java.awt.Component;

import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBRecord;
import org.valletia.opt.admin.dbinfo.DBInfoTabs;
import org.valletia.opt.ui.VIcon;
import org.valletia.opt.ui.VScrollPane;
import org.valletia.opt.ui.VTree;
import org.valletia.opt.ui.VTreeNode;

/**
*** Database table factory node
**/

public class FactoryNode
    extends VTreeNode
{

    // ------------------------------------------------------------------------

    public static final int ERR_OK    = 0;
    /**
     * toString draws the name only for these three values.
     */
    public static final int ERR_WARN  = 1;
    public static final int ERR_ERROR = 2;

    // ------------------------------------------------------------------------

    private static String COLOR_NODE_OK    = "#000000";
    /**
     * These are the font colors for the ok, warning and error levels; warning and error are also
     * drawn in bold.
     */
    private static String COLOR_NODE_WARN  = "#999900";
    private static String COLOR_NODE_ERROR = "#CC0000";

    // ------------------------------------------------------------------------
    
    private int columnError         = ERR_OK;

    // ------------------------------------------------------------------------

    public FactoryNode(DBFactory dbFact)
    {
        super(dbFact, false);
        super.setOpenIcon(VIcon.getImageResource("org/valletia/opt/ui/images/TreeLeaf_gray_11.gif"));
        super.setClosedIcon(VIcon.getImageResource("org/valletia/opt/ui/images/TreeLeaf_black_11.gif"));
        super.setLeafIcon(VIcon.getImageResource("org/valletia/opt/ui/images/TreeLeaf_gray_11.gif"));
        super.setToolTipText("Right-click to view selectable options");
    }
    
    // ------------------------------------------------------------------------

    public DBInfoTabs getInfoTabs()
    {
        // The custom view may be wrapped in a scroll pane, whose viewport view holds the
        // DBInfoTabs.
        Component comp = this.getCustomView();
        if (comp instanceof VScrollPane) {
            comp = ((VScrollPane)comp).getViewportView();
        }
        if (comp instanceof DBInfoTabs) {
            return (DBInfoTabs)comp;
        } else {
            return null;
        }
    }

    public void setColumnError(int err)
    {
        // This setter does not repaint; callers notify the tree with nodeChanged afterwards so the
        // new label appears.
        this.columnError = err;
    }

    public int getColumnError()
    {
        return this.columnError;
    }
    
    // ------------------------------------------------------------------------
    
    public DBFactory<? extends DBRecord> getDBFactory()
    {
        return (DBFactory)this.getUserObject();
    }

    public String getTableName()
    {
        DBFactory<? extends DBRecord> dbFact = this.getDBFactory();
        // Returns an empty string when no factory is set.
        return (dbFact != null)? dbFact.getUntranslatedTableName() : "";
    }
    
    // ------------------------------------------------------------------------

    public void populateChildren(VTree tree)
    {
        // Runs the same pass as DBInfoNode.populateChildren over this node's children, casting
        // each child to FactoryNode.
        super.populateChildren(tree);
        VTreeNode ch[] = this.getChildren();
        for (int i = 0; i < ch.length; i++) {
            FactoryNode node = (FactoryNode)ch[i];
            DBInfoTabs infoTabs = node.getInfoTabs();
            if (infoTabs != null) {
                DBFactory<? extends DBRecord> dbFact = node.getDBFactory();
                node.setColumnError(infoTabs.getColumnErrors(dbFact));
                tree.nodeChanged(node);
            }
        }
    }

    // ------------------------------------------------------------------------
    
    public long getRecordCount()
    {
        try {
            DBFactory<? extends DBRecord> dbFact = this.getDBFactory();
            // -1 covers both a missing factory and a DBException thrown by the count query.
            return (dbFact != null)? dbFact.getRecordCount("",false) : -1L;
        } catch (DBException dbe) {
            return -1L;
        }
    }

    // ------------------------------------------------------------------------

    public String toString()
    {
        String name = super.toString();
        StringBuffer sb = new StringBuffer();
        sb.append("<html>");
        // A level other than the three cases appends nothing, leaving the html wrapper with no
        // name.
        switch (this.getColumnError()) {
            case ERR_OK:
                sb.append("<font color='"+COLOR_NODE_OK+"'>");
                sb.append(name);
                sb.append("</font>");
                break;
            case ERR_WARN:
                sb.append("<b>");
                sb.append("<font color='"+COLOR_NODE_WARN+"'>");
                sb.append(name);
                sb.append("</font>");
                sb.append("</b>");
                break;
            case ERR_ERROR:
                sb.append("<b>");
                sb.append("<font color='"+COLOR_NODE_ERROR+"'>");
                sb.append(name);
                sb.append("</font>");
                sb.append("</b>");
                break;
        }
        sb.append("</html>");
        return sb.toString();
    }

}
