/*
 * Represents one level of a record tree, holding a DBFactoryTree as its user object. Its label is
 * HTML: a node with a loaded record shows its name in bold, colored when its own editor or,
 * recursively, a descendant's editor reports a change, followed by the key value for the node's
 * level in italics. A node without a record shows a grey italic name. The editor is found by
 * unwrapping the custom view from a VScrollPane and checking for DBNodeCustomView.
 */
package org.valletia.opt.admin;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

import org.valletia.dbtools.DBFactoryTree;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordKey;
import org.valletia.opt.ui.VIcon;
import org.valletia.opt.ui.VScrollPane;
import org.valletia.opt.ui.VTreeNode;
import org.valletia.util.StringTools;

/**
*** GTS/DB record editor node
**/

public class EditorNode
    extends VTreeNode
{
    
    // ------------------------------------------------------------------------

    private static String COLOR_CHILD_CHANGED  = "#AA0000";
    /**
     * These are the color strings inserted into the font tags of toString; a change in the node
     * itself uses a brighter red than a change found only in a descendant.
     */
    private static String COLOR_NODE_CHANGED   = "#CC0000";
    private static String COLOR_NODE_CLOSED    = "#555555";
    private static String COLOR_NODE_OPEN      = "#000000";
    
    // ------------------------------------------------------------------------

    public EditorNode(DBFactoryTree factTree)
    {
        super(factTree, false);
        super.setOpenIcon( VIcon.getImageResource("org/valletia/opt/ui/images/TreeLeaf_blue_11.gif"));
        super.setClosedIcon(VIcon.getImageResource("org/valletia/opt/ui/images/TreeLeaf_darkblue_11.gif"));
        super.setLeafIcon( VIcon.getImageResource("org/valletia/opt/ui/images/TreeLeaf_blue_11.gif"));
        super.setToolTipText("Right-click to view selectable options");
    }
    
    // ------------------------------------------------------------------------

    public DBNodeCustomView getNodeCustomEditor()
    {
        Component comp = this.getCustomView();
        // The custom view may be wrapped in a scroll pane; in that case its viewport view is the
        // editor.
        if (comp instanceof VScrollPane) {
            comp = ((VScrollPane)comp).getViewportView();
        }
        if (comp instanceof DBNodeCustomView) {
            return (DBNodeCustomView)comp;
        } else {
            // Returns null when there is no custom view or when it is not a DBNodeCustomView.
            return null;
        }
    }

    // ------------------------------------------------------------------------

    public boolean hasEditorChanged(boolean inclChildren)
    {
        // A node without a loaded record returns false without looking at its children.
        if (this.hasDBRecord()) {
            DBNodeCustomView editor = this.getNodeCustomEditor();
            if ((editor != null) && editor.hasChanged()) {
                return true;
            } else
            if (inclChildren && this.hasChildren()) {
                // Children are searched depth-first and the first changed one ends the search;
                // each child is cast to EditorNode.
                VTreeNode ch[] = this.getChildren();
                for (int c = 0; c < ch.length; c++) {
                    if (((EditorNode)ch[c]).hasEditorChanged(true)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------

    public DBFactoryTree getDBFactoryTree()
    {
        return (DBFactoryTree)this.getUserObject();
    }

    public String getTableName()
    {
        DBFactoryTree dbFactTree = this.getDBFactoryTree();
        return (dbFactTree != null)? dbFactTree.getUntranslatedTableName() : "";
    }

    public int getLevel()
    {
        DBFactoryTree dbFactTree = this.getDBFactoryTree();
        return (dbFactTree != null)? dbFactTree.getLevel() : -1;
    }

    public boolean hasDBRecord()
    {
        // Unlike getTableName and getLevel, these methods assume getDBFactoryTree is non-null.
        return this.getDBFactoryTree().hasDBRecord();
    }

    public DBRecord getDBRecord()
    {
        return this.getDBFactoryTree().getDBRecord();
    }

    public DBRecordKey getDBRecordKey()
    {
        // Returns null when no record is loaded.
        return this.hasDBRecord()? this.getDBFactoryTree().getDBRecord().getRecordKey() : null;
    }

    protected String getKeyValue()
    {
        DBRecordKey rcdKey = this.getDBRecordKey();
        if (rcdKey == null) {
            return null;
        }
        // Selects the key field indexed by this node's tree level. For example, level 1 with three
        // key fields formats the second field's value. A level below 0 or at or beyond the field
        // count, an unset field and a null value all give null.
        DBField keyFlds[] = rcdKey.getKeyFields();
        int level = this.getLevel();
        if ((level >= 0) && (level < keyFlds.length)) {
            DBField fld = keyFlds[level];
            String fldName = fld.getName();
            if (rcdKey.hasFieldValue(fldName)) {
                Object fldValue = rcdKey.getFieldValue(fldName);
                if (fldValue != null) {
                    return fld.formatValue(fldValue);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // ------------------------------------------------------------------------

    public String getToolTipText()
    {
        DBFactoryTree factTree = this.getDBFactoryTree();
        // Returns the base tooltip when this level has a record, its parent level has one, or it
        // has child levels; otherwise it returns null.
        if (factTree.hasDBRecord()) {
            return super.getToolTipText();
        } else
        if (factTree.hasParentDBRecord()) {
            return super.getToolTipText();
        } else
        if (factTree.hasChildren()) {
            return super.getToolTipText();
        } else {
            return null;
        }
    }

    // ------------------------------------------------------------------------

    public Icon getRendererIcon(JTree tree, boolean sel, boolean exp, boolean leaf, int row, boolean hasFocus)
    {
        // Both renderer methods delegate unchanged to the base class.
        return super.getRendererIcon(tree, sel, exp, leaf, row, hasFocus);
    }

    public Color getRendererTextColor(JTree tree, boolean sel, boolean exp, boolean leaf, int row, boolean hasFocus)
    {
        return super.getRendererTextColor(tree, sel, exp, leaf, row, hasFocus);
    }

    // ------------------------------------------------------------------------

    public String toString()
    {
        String name = super.toString();
        StringBuffer sb = new StringBuffer();
        sb.append("<html>");
        if (this.hasDBRecord()) {
            // The key value is read before the change checks and appended after the bold name.
            String keyVal = this.getKeyValue();
            sb.append("<b>");
            // A change in the node itself (children excluded) is checked first; only when there is
            // none are descendants checked, which selects the darker child color.
            if (this.hasEditorChanged(false)) {
                sb.append("<font color='"+COLOR_NODE_CHANGED+"'>");
                sb.append(name);
                sb.append("</font>");
            } else
            if (this.hasEditorChanged(true)) {
                sb.append("<font color='"+COLOR_CHILD_CHANGED+"'>");
                sb.append(StringTools.htmlFilterText(name));
                sb.append("</font>");
            } else {
                sb.append(name);
            }
            sb.append("</b>");
            if (keyVal != null) {
                // The key value is HTML-filtered and appended in italics inside square brackets.
                sb.append("[<i>").append(StringTools.htmlFilterText(keyVal)).append("</i>]");
            }
        } else {
            sb.append("<i>");
            sb.append("<font color='"+COLOR_NODE_CLOSED+"'>");
            sb.append(name);
            sb.append("</font>");
            sb.append("</i>");
        }
        sb.append("</html>");
        return sb.toString();
    }

}
