/*
 * Builds a Swing administration window around two trees made from the same DBFactoryTree, which is
 * rooted at the Account table: record editor nodes at the top level, and a DBInfo branch of
 * table-structure nodes. Popup and "Context" menu actions on these nodes open, reload, create,
 * save, close and delete records, or create tables and alter columns. After such an action the
 * code redraws the affected node and may queue a pass on the event thread that recomputes column
 * errors for the factory nodes. The frame is a lazily created singleton. main sets up
 * configuration, shows the window and the About dialog, then probes the database and stores the
 * result in a static flag that enables or disables the database actions in the popup menus.
 */
package org.valletia.opt.admin;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.TreePath;

import org.valletia.Version;
import org.valletia.db.DBConfig;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.SystemProps;
import org.valletia.dbtools.DBAdmin;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBFactoryTree;
import org.valletia.dbtools.DBProvider;
import org.valletia.dbtools.DBRecord;
import org.valletia.opt.admin.dbinfo.DBInfoTabs;
import org.valletia.opt.admin.dmtpcalc.DMTPCalculator;
import org.valletia.opt.admin.edit.DBTableEditor;
import org.valletia.opt.admin.rules.RuleEvaluator;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VDialog;
import org.valletia.opt.ui.VFrame;
import org.valletia.opt.ui.VMenu;
import org.valletia.opt.ui.VMenuItem;
import org.valletia.opt.ui.VOptionPane;
import org.valletia.opt.ui.VPopupMenu;
import org.valletia.opt.ui.VPopupMenuProvider;
import org.valletia.opt.ui.VScrollPane;
import org.valletia.opt.ui.VTree;
import org.valletia.opt.ui.VTreeNode;
import org.valletia.opt.ui.VTreeViewer;
import org.valletia.util.MethodAction;
import org.valletia.util.OSTools;
import org.valletia.util.OrderedMap;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;

/**
 * Main frame, reached through getInstance. It holds the tree viewer, the root editor nodes that
 * exit checks for unsaved edits, and a "Context" menu whose popup is taken from whichever tree
 * node is selected.
 */
public class GTSAdmin
    extends VFrame
{

    // ------------------------------------------------------------------------

    public  static final String  APP_VERSION                   = "1.2.2";
    public  static final String  APP_COPYRIGHT                 = "Copyright 2007-2013, GeoTelematic Solutions, Inc.";
    public  static final String  APP_URL                       = "http://www.geotelematic.com";

    public  static final String  GTS_COMPILED_VERSION          = "E2.5.3-B05";
    /**
     * Compared with the version stored through SystemProps by updateColumns and updateTables; when
     * the two differ the user must confirm before any table is changed.
     */
    public  static final String  GTS_LIBRARY_VERSION           = Version.getVersion();

    // ------------------------------------------------------------------------

    // Properties
    public  static final String  PROP_BROWSE_PAGE_SIZE        = "gtsAdmin.browsePageSize";
    public  static final String  PROP_ALLOW_DELETE            = "gtsAdmin.allowRecordDelete";
    
    /**
     * Read by initMenuBar; when true the File/Exit menu is left out. On macOS, main sets this as a
     * system property to "true" before the frame is built.
     */
    private static final String  PROP_APPLE_MENUBAR           = "apple.laf.useScreenMenuBar";
    /**
     * Set by main on macOS only, together with the screen menu bar property, before the frame is
     * created.
     */
    private static final String  PROP_APPLE_ABOUT_NAME        = "com.apple.mrj.application.apple.menu.about.name";
    private static final String  PROP_APPLE_GROWBOX_INTRUDE   = "com.apple.mrj.application.growbox.intrudes";
    private static final String  PROP_APPLE_LIVE_RESIZE       = "com.apple.mrj.application.live-resize";
    private static final String  PROP_APPLE_SMALL_TABS        = "com.apple.macos.smallTabs";

    // ------------------------------------------------------------------------

    public  static final Color   COLOR_BACKGROUND             = new Color(238,238,238);
    
    // ------------------------------------------------------------------------

    private static boolean       dbConnectionOK               = true;
    /**
     * Starts true, so database actions are enabled until main's connection probe fails. Popups
     * read it each time they are built, so a later failure disables those actions the next time a
     * popup opens.
     */
    public static boolean DBConnectionOK() { return  dbConnectionOK; }
    
    // ------------------------------------------------------------------------

    private static GTSAdmin singleInstance = null;
    /**
     * The first call runs the whole constructor, which builds the menus and both trees. showAbout
     * and exitApp also reach the frame through this method.
     */
    public static GTSAdmin getInstance() {
        if (singleInstance == null) {
            singleInstance = new GTSAdmin();
        }
        return singleInstance;
    }

    // ------------------------------------------------------------------------

    private GTSTreeViewer     treeViewer      = null;
    /**
     * Filled by initTreeNodes with the top-level editor nodes that could be created; exit checks
     * only these for unsaved changes.
     */
    private List<EditorNode>  rootEditorNodes = null; // root-level editors

    /**
     * A menu bar entry whose popup is rebuilt from the selected node each time it opens. The
     * selection listener in GTSTreeViewer keeps its title and visibility in step with the
     * selection.
     */
    private VMenu             contextMenu     = null;
    /**
     * Nonzero while a factory-node update pass is queued but has not yet run; updateFactoryNodes
     * uses it to merge repeated requests into one pass.
     */
    private int               updatingFactoryNodes     = 0;
    /**
     * Created on the first updateFactoryNodes call and reused for every later pass.
     */
    private Runnable          updateFactoryNodeRunnable = null;

    /* constructor */
    private GTSAdmin() 
    {
        super("GTS Administration v" + APP_VERSION);
        this.setBackground(COLOR_BACKGROUND);

        /* init menu bar */
        this.initMenuBar();

        /* content */
        VBox content = this.getContentBox();
        content.setGBCX(0.5, 0, 1);
        content.setGBCY(0.5, 0, 1);
        // The viewer must exist and be added before initTreeNodes runs, because getTree reads the
        // VTree from it.
        treeViewer = new GTSTreeViewer();
        content.add(treeViewer, content.getDefaultGBC());

        /* initialize tree */
        this.initTreeNodes();

        /* close action */
        this.setActionOnClose(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Closing the window goes through exit, which asks for confirmation and returns
                // without exiting if the user declines.
                exit();
            }
        }, "close");

        /* center on screen */
        this.centerOnScreen(950, 700);
    }

    // ------------------------------------------------------------------------

    protected void initMenuBar()
    {
        // Defaults to false when the property is unset, which keeps the in-window File menu.
        boolean macMenuBar = RTConfig.getBoolean(PROP_APPLE_MENUBAR, false);

        /* menu: 'File' */
        if (!macMenuBar) {
            // The File menu with Exit appears only when the screen menu bar is not used.
            VMenu file = new VMenu("File", KeyEvent.VK_F);
            this.addMenu(file);
            file.add(new VMenuItem("Exit", new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    exit();
                }
            }, 'x'));
        }

        /* menu: 'Utilities' */
        VMenu utils = new VMenu("Utilities", KeyEvent.VK_U);
        this.addMenu(utils);
        utils.add(new VMenuItem("DMTP Optimization Calculator ...", new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                DMTPCalculator.showDialog();
            }
        },'d'));
        // The Rule Evaluator item is offered only when Device has a rule factory configured.
        if (Device.getRuleFactory() != null) {
            utils.add(new VMenuItem("Rule Evaluator ...", new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    RuleEvaluator.showDialog();
                }
            },'r'));
        }
        // The Color Chooser item appears only in debug mode.
        if (RTConfig.isDebugMode()) {
            utils.add(new VMenuItem("Color Chooser", new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    JColorChooser.showDialog(null, "Color Chooser ...", Color.white);
                }
            }, 'c'));
        }

        /* menu: 'Help' */
        VMenu help = new VMenu("Help", KeyEvent.VK_H);
        this.addMenu(help);
        help.add(new VMenuItem("About ...", new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                showAbout();
            }
        }, 'a'));
        
        /* space */
        this.addMenuSpace();

        /* menu: 'Context' */
        contextMenu = new VMenu("Context", KeyEvent.VK_C);
        // Asked for a popup each time the Context menu opens; it returns the selected node's own
        // popup, or null when nothing is selected.
        contextMenu.setPopupMenuProvider(new VPopupMenuProvider() {
            public JPopupMenu getPopupMenu() {
                VTreeNode selNode = GTSAdmin.this.getSelectedNode();
                if (selNode != null) {
                    return selNode.getPopupMenu();
                } else {
                    return null;
                }
            }
        });
        this.addMenu(contextMenu);
        // Hidden at start because nothing is selected; the tree selection listener shows it later.
        this.contextMenu.setVisible(false); // no selection

    }

    // ------------------------------------------------------------------------

    private VTreeNode _addFactoryNode(
        DBFactoryTree dbFactNode, // DBFactory
        DBInfoTabs dbInfo,
        VTreeNode parentNode)
    {
        // Builds one DBInfo node for the factory and attaches it under parentNode. It returns
        // null, and adds nothing, when the tree entry holds no factory.
        DBFactory<? extends DBRecord> dbFact = dbFactNode.getDBFactory();

        /* DBFactory */
        if (dbFact == null) {
            Print.logError("Null DBFactory!");
            return null;
        }

        /* DBFactory node */
        FactoryNode treeNode = new FactoryNode(dbFact);
        // Every factory node shares the single DBInfoTabs instance passed in by initTreeNodes, so
        // refreshing it from any node refreshes the same component.
        treeNode.setCustomView(dbInfo);
        // The popup is rebuilt each time it is requested, so tableExists is queried against the
        // database on every open.
        treeNode.setPopupMenuProvider(new VPopupMenuProvider() {
            public JPopupMenu getPopupMenu() {
                VPopupMenu popup = new VPopupMenu(dbFact.getUntranslatedTableName());
                
                /* table exists? */
                try {
                    // "Create Table" is offered only when the table is missing. A DBException
                    // during this check is swallowed and the item is simply left out.
                    if (!dbFact.tableExists()) {
                        popup.add(new AbstractAction("Create Table") { 
                            public void actionPerformed(ActionEvent ae) {
                                GTSAdmin.this.createTable(dbFact);
                                ((VBox)treeNode.getCustomView()).refresh();
                                // After creating the table, the shared info view is refreshed and
                                // a column-error pass is queued so node labels reflect the new
                                // state.
                                GTSAdmin.this.updateFactoryNodes();
                            }
                        }).setEnabled(DBConnectionOK());
                        popup.addSeparator();
                    }
                } catch (DBException dbe) {
                    /* ignore */
                }

                /* alter table columns */
                popup.add(new AbstractAction("Update Columns") {
                    public void actionPerformed(ActionEvent ae) {
                        // Passing true makes updateColumns ask for confirmation when library and
                        // table versions differ. The call returns only after its modal progress
                        // dialog closes, so the refresh steps that follow see the altered table.
                        GTSAdmin.this.updateColumns(dbFact, true);
                        // Redraws this node's label.
                        GTSAdmin.this.getTree().nodeChanged(treeNode);
                        ((VBox)treeNode.getCustomView()).refresh();
                        GTSAdmin.this.updateFactoryNodes();
                    }
                })
                .setEnabled(DBConnectionOK());

                /* 'Expand/Collapse' */
                if (treeNode.hasChildren()) {
                    // Expand/Collapse entries are added only when the node has children.
                    popup.addSeparator();
                    popup.add(new AbstractAction("Expand All") {
                        public void actionPerformed(ActionEvent ae) { 
                            GTSAdmin.this.getTree().setExpandAll(treeNode, true);
                        } 
                    });
                    popup.add(new AbstractAction("Collapse All") {
                        public void actionPerformed(ActionEvent ae) { 
                            GTSAdmin.this.getTree().setExpandAll(treeNode, false);
                        } 
                    });
                }
                return popup;
            }
        });
        // The parent must be marked as allowing children before the new node is attached to it.
        parentNode.setAllowsChildren(true);
        this.getTree().addNode(parentNode, treeNode);
        return treeNode;

    }

    /**
     * Adds a DBInfo node for dbFactTree under parentNode, then recurses depth-first over its
     * children so the DBInfo branch copies the factory tree's shape.
     */
    private void _addFactoryTree(
        DBFactoryTree dbFactTree, // DBFactory
        DBInfoTabs dbInfo,
        VTreeNode parentNode)
    {
        // A null tree entry and an entry with no factory are treated alike: logged, with nothing
        // added.
        DBFactory dbFact = (dbFactTree != null)? dbFactTree.getDBFactory() : null;
        if (dbFact == null) {
            Print.logError("Null DBFactory!");
            return;
        }
        
        /* DBFactory node */
        VTreeNode treeNode = this._addFactoryNode(dbFactTree, dbInfo, parentNode);
        if (treeNode != null) {
            DBFactoryTree children[] = dbFactTree.getChildren();
            /* add children */
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // Children are attached under the node just created. If that node could not be
                    // made, its whole subtree is skipped and the failure is logged.
                    this._addFactoryTree(children[i], dbInfo, treeNode);
                }
            }
        } else {
            Print.logError("Unable to create node for " + dbFactTree);
        }

    }

    // ------------------------------------------------------------------------

    protected void initTreeNodes()
    {
        // Top-level factory trees, rooted at the Account table factory by getDBFactoryTree.
        DBFactoryTree dbFactTree[] = this.getDBFactoryTree();

        /* editor nodes (no sub-menu) */
        treeViewer.setContextMenu((JPopupMenu)null);
        // Replaced on every call, so it holds only the editors from the latest build.
        rootEditorNodes = new Vector<EditorNode>();
        for (int i = 0; i < dbFactTree.length; i++) {
            // _addEditorTree attaches nodes itself and returns null when the factory is missing,
            // not viewable, or has no editor view; such entries are not recorded.
            EditorNode editNode = this._addEditorTree(dbFactTree[i], null);
            if (editNode != null) {
                this.getTree().addNode(null, editNode);
                // Recorded so exit can check for unsaved edits.
                rootEditorNodes.add(editNode);
            }
        }

        /* DBFactory nodes */
        DBInfoTabs dbInfo = new DBInfoTabs(treeViewer);
        // Root of the DBInfo branch. Its popup offers a bulk table update plus Expand/Collapse for
        // the whole branch.
        DBInfoNode dbNode = new DBInfoNode();
        dbNode.setPopupMenuProvider(new VPopupMenuProvider() {
            public JPopupMenu getPopupMenu() {
                VPopupMenu popup = new VPopupMenu("DBInfo");
                popup.add(new AbstractAction("Update Tables") {
                    public void actionPerformed(ActionEvent ae) {
                        // After the bulk update, the selected node's view is refreshed and a
                        // column-error pass is queued, since any table may have changed.
                        GTSAdmin.this.updateTables();
                        GTSAdmin.this.refreshSelectedNode();
                        GTSAdmin.this.updateFactoryNodes();
                    }
                })
                .setEnabled(DBConnectionOK());
                popup.addSeparator();
                popup.add(new AbstractAction("Expand All") {
                    public void actionPerformed(ActionEvent ae) { 
                        GTSAdmin.this.getTree().setExpandAll(dbNode, true);
                    } 
                });
                popup.add(new AbstractAction("Collapse All") {
                    public void actionPerformed(ActionEvent ae) { 
                        GTSAdmin.this.getTree().setExpandAll(dbNode, false);
                    } 
                });
                return popup;
            }
        });
        this.getTree().addNode(null, dbNode);
        // Each top-level factory tree is mirrored under the DBInfo root, and all nodes share one
        // DBInfoTabs.
        for (int i = 0; i < dbFactTree.length; i++) {
            this._addFactoryTree(dbFactTree[i], dbInfo, dbNode);
        }

    }
    
    // ------------------------------------------------------------------------
    
    public GTSTree getTree()
    {
        // This cast is valid because GTSTreeViewer.createVTree supplies a GTSTree.
        return (GTSTree)treeViewer.getVTree();
    }

    // ------------------------------------------------------------------------
    
    public VTreeNode getSelectedNode()
    {
        return this.getTree().getSelectedNode();
    }
    
    /**
     * Editor nodes wrap their view in a VScrollPane, so the viewport view is unwrapped to reach
     * the VBox that can refresh. The node is redrawn afterwards; without a selection nothing
     * happens.
     */
    public void refreshSelectedNode()
    {
        VTreeNode selNode = this.getSelectedNode();
        if (selNode != null) {
            Component comp = selNode.getCustomView();
            if (comp instanceof VScrollPane) {
                comp = ((VScrollPane)comp).getViewportView();
            }
            if (comp instanceof VBox) {
                ((VBox)comp).refresh();
            }
            this.getTree().nodeChanged(selNode);
        }
    }

    // ------------------------------------------------------------------------
    
    private DBNodeCustomView _createEditorNodeCustomView(
        EditorNode treeNode)
    {
        // Returns null, and so prevents an editor node, for the Diagnostic and Property tables and
        // for factories that are not viewable. Table names are matched exactly, including case.
        if (treeNode != null) {
            DBFactoryTree dbFactTree = treeNode.getDBFactoryTree();
            DBFactory     dbFact     = (dbFactTree != null)? dbFactTree.getDBFactory() : null;
            if (dbFact != null) {
                String tableName = dbFact.getUntranslatedTableName();
                if (tableName.equals("Diagnostic")) {
                    return null;
                } else
                if (tableName.equals("Property")) {
                    return null;
                } else
                if (!dbFact.isViewable()) {
                    return null; // not viewable
                } else {
                    // Only DBTableEditor views are created here, which is why the popup code
                    // checks for that type before offering record actions.
                    return new DBTableEditor(dbFactTree, this.getTree(), treeNode);
                }
            }
        }
        return null;
    }

    /**
     * Creates one editor node with its table editor view and popup, then attaches it under
     * parentNode, or at the top level when parentNode is null. dbFactTree must not be null here,
     * since it is dereferenced before any check.
     */
    private EditorNode _addEditorNode( 
        DBFactoryTree dbFactTree, // DBFactory
        VTreeNode parentNode)
    {
        DBFactory dbFact = dbFactTree.getDBFactory();
        if (dbFact == null) {
            Print.logError("Null DBFactory!");
            return null;
        }

        /* Editor node */
        EditorNode treeNode = new EditorNode(dbFactTree);
        DBNodeCustomView customView = this._createEditorNodeCustomView(treeNode);
        // No custom view means no node at all; the caller then logs the failure and skips the
        // subtree.
        if (customView == null) {
            return null;
        }
        treeNode.setCustomView(new VScrollPane((Component)customView, true, true));

        /* setup popup */
        final EditorNode      editorNode   = treeNode;
        final DBNodeCustomView editor       = customView;
        treeNode.setPopupMenuProvider(new VPopupMenuProvider() {
            public JPopupMenu getPopupMenu() {
                VPopupMenu popup = new VPopupMenu(dbFact.getUntranslatedTableName());
                // Record actions depend on state each time the popup opens: with a record loaded,
                // Reload and Close appear, plus Save and Delete when editable; otherwise, if the
                // parent has a record, Open appears, plus New when editable.
                if (editor instanceof DBTableEditor) {
                    if (dbFactTree.hasDBRecord()) {
                        popup.add(new AbstractAction("Reload") { 
                            public void actionPerformed(ActionEvent ae) {
                                GTSAdmin.this.reloadRecord(editorNode);
                            }
                        })
                        .setEnabled(DBConnectionOK());
                        popup.addSeparator();
                        popup.add(new AbstractAction("Close") {
                            public void actionPerformed(ActionEvent ae) {
                                GTSAdmin.this.closeRecord(editorNode);
                            }
                        })
                        .setEnabled(DBConnectionOK());
                        if (dbFactTree.isEditable()) {
                            popup.addSeparator();
                            popup.add(new AbstractAction("Save") { 
                                public void actionPerformed(ActionEvent ae) { 
                                    ((DBTableEditor)editor).saveRecord(); 
                                }
                            })
                            .setEnabled(DBConnectionOK());
                            popup.addSeparator();
                            popup.add(new AbstractAction("Delete") {
                                public void actionPerformed(ActionEvent ae) {
                                    GTSAdmin.this.deleteRecord(editorNode);
                                }
                            })
                            .setEnabled(DBConnectionOK());
                        }
                    } else
                    if (dbFactTree.hasParentDBRecord()) {
                        popup.add(new AbstractAction("Open") {
                            public void actionPerformed(ActionEvent ae) { 
                                GTSAdmin.this.openRecord(editorNode); 
                            }
                        })
                        .setEnabled(DBConnectionOK());
                        if (dbFactTree.isEditable()) {
                            popup.addSeparator();
                            popup.add(new AbstractAction("New") { 
                                public void actionPerformed(ActionEvent ae) { 
                                    GTSAdmin.this.newRecord(editorNode); 
                                }
                            })
                            .setEnabled(DBConnectionOK());
                        }
                    }
                }
                // Expand/Collapse is offered whenever the factory tree has children, whatever the
                // record state.
                if (dbFactTree.hasChildren()) {
                    popup.addSeparator();
                    popup.add(new AbstractAction("Expand All") { 
                        public void actionPerformed(ActionEvent ae) { 
                            GTSAdmin.this.getTree().setExpandAll(editorNode, true);
                        } 
                    });
                    popup.add(new AbstractAction("Collapse All") { 
                        public void actionPerformed(ActionEvent ae) { 
                            GTSAdmin.this.getTree().setExpandAll(editorNode, false);
                        }
                    });
                }
                return popup;
            }
        });

        /* add to tree */
        if (parentNode != null) {
            // Top-level editors pass a null parent, so only nested editors need their parent
            // marked as allowing children.
            parentNode.setAllowsChildren(true);
        }
        this.getTree().addNode(parentNode, treeNode);
        return treeNode;

    }

    /**
     * Depth-first builder for the editor tree. It returns the node created for dbFactTree, or null
     * when the factory is missing, not viewable, or its node could not be built.
     */
    private EditorNode _addEditorTree(
        DBFactoryTree dbFactTree, // DBFactory
        VTreeNode parentNode) 
    {
        // A null entry or missing factory is logged as an error; a non-viewable factory is skipped
        // without logging.
        DBFactory dbFact = (dbFactTree != null)? dbFactTree.getDBFactory() : null;
        if (dbFact == null) {
            Print.logError("Null DBFactory!");
            return null;
        } else
        if (!dbFact.isViewable()) {
            return null; // not viewable
        }

        /* DBFactory node */
        EditorNode treeNode = this._addEditorNode(dbFactTree, parentNode);
        if (treeNode != null) {
            /* refresh the Account editor */
            if (dbFact.getUntranslatedTableName().equalsIgnoreCase(Account.TABLE_NAME())) {
                // Only the Account editor is refreshed right after creation; the table name
                // comparison ignores case.
                DBNodeCustomView editor = treeNode.getNodeCustomEditor();
                editor.refresh();
            }
            /* load children */
            DBFactoryTree children[] = dbFactTree.getChildren();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // Child editors are attached under the new node by _addEditorNode inside the
                    // recursive call; the values returned here are not used.
                    this._addEditorTree(children[i], treeNode);
                }
            }
        } else {
            Print.logError("Unable to create node for " + dbFactTree);
        }

        return treeNode;

    }

    // ------------------------------------------------------------------------

    public boolean reloadRecord(EditorNode node)
    {
    
        /* confirm */
        if (node.hasEditorChanged(false)) {
            // Asks only when the editor reports unsaved changes; declining returns false and
            // leaves the record untouched.
            String tableName = node.getTableName();
            String keyValue  = node.getKeyValue();
            boolean ok = VOptionPane.showYesNoDialog(this,
                "All changes will be lost!\n" +
                "Are you sure you want to reload " + tableName + " '" + keyValue + "'?",
                "Confirm Reload");
            if (!ok) {
                return false;
            }
        }
        
        /* reload record */
        DBNodeCustomView editor = node.getNodeCustomEditor();
        // On success the node is redrawn and, if it has children, expanded. On failure nothing in
        // the tree changes and false is returned.
        if (editor.reloadRecord()) {
            this.getTree().nodeChanged(node);
            if (node.hasChildren()) {
                this.getTree().setNodeExpanded(node, true);
            }
            return true;
        } else {
            return false;
        }
        
    }

    /**
     * Opens without confirmation. On success the node is redrawn and expanded when it has
     * children, the same pattern as reload.
     */
    public boolean openRecord(EditorNode node)
    {
    
        /* open record */
        DBNodeCustomView editor = node.getNodeCustomEditor();
        if (editor.openRecord()) {
            this.getTree().nodeChanged(node);
            if (node.hasChildren()) {
                this.getTree().setNodeExpanded(node, true);
            }
            return true;
        } else {
            return false;
        }
        
    }

    /**
     * Starts a new record without confirmation; on success the tree is updated the same way as
     * after open.
     */
    public boolean newRecord(EditorNode node)
    {
    
        /* new record */
        DBNodeCustomView editor = node.getNodeCustomEditor();
        if (editor.newRecord()) {
            this.getTree().nodeChanged(node);
            if (node.hasChildren()) {
                this.getTree().setNodeExpanded(node, true);
            }
            return true;
        } else {
            return false;
        }
        
    }

    // ------------------------------------------------------------------------

    public boolean closeRecord(EditorNode node)
    {
    
        /* confirm */
        if (node.hasEditorChanged(true)) {
            // Asks before closing only when the editor, checked with the flag set to true, reports
            // changes. Declining returns false.
            String tableName = node.getTableName();
            String keyValue  = node.getKeyValue();
            boolean ok = VOptionPane.showYesNoDialog(this,
                "All changes will be lost!\n" +
                "Are you sure you want to close " + tableName + " '" + keyValue + "'?",
                "Confirm Close");
            if (!ok) {
                return false;
            }
        }
        
        /* close record/children */
        return this._closeRecord(node);
        
    }

    /**
     * Closes the children first, depth-first, then this node. The first child that refuses stops
     * the whole close and returns false, leaving this record and any later siblings open while
     * earlier siblings stay closed.
     */
    private boolean _closeRecord(EditorNode node)
    {

        /* close children */
        VTreeNode children[] = node.getChildren();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                // The cast holds because only EditorNodes are attached beneath editor nodes by
                // _addEditorTree.
                EditorNode child = (EditorNode)children[i];
                if (!this._closeRecord(child)) {
                    return false;
                }
            }
        }
        
        /* close record */
        DBNodeCustomView editor = node.getNodeCustomEditor();
        if (editor.closeRecord()) {
            this.getTree().nodeChanged(node);
            if (node.hasChildren()) {
                // Collapses the node after its record is closed, if it has children.
                this.getTree().setNodeExpanded(node, false);
            }
            return true;
        } else {
            return false;
        }
        
    }
    
    // ------------------------------------------------------------------------

    public boolean deleteRecord(EditorNode node)
    {
    
        /* delete record */
        DBNodeCustomView editor = node.getNodeCustomEditor();
        // After a successful delete, the node and its children are closed without asking. The
        // close result is ignored and true is returned.
        if (editor.deleteRecord()) {
            this._closeRecord(node);
            return true;
        } else {
            return false;
        }
        
    }

    // ------------------------------------------------------------------------

    private void updateColumns(DBFactory<? extends DBRecord> dbFact, boolean checkVersion)
    {
        // A null factory is silently ignored.
        if (dbFact == null) {
            // ignore
            return;
        }
        final String tableName = dbFact.getUntranslatedTableName();

        /* check for incompatible versions */
        if (checkVersion) {
            String gtsCurrVersion = GTS_LIBRARY_VERSION;
            String gtsPropVersion = SystemProps.getGTSVersion("?");
            // A missing stored version yields "?", which never equals the library version, so the
            // prompt is shown.
            if (!gtsCurrVersion.equals(gtsPropVersion)) {
                boolean ok = VOptionPane.showYesNoDialog(this,
                    "Library/Table versions do not match!\n" +
                    "Library Version: " + gtsCurrVersion + "\n" +
                    "Table Version: "   + gtsPropVersion + "\n" +
                    "Are you sure you want to update columns for table '" + tableName + "'?",
                    "Confirm Update Columns");
                if (!ok) {
                    return;
                }
            }
        }

        /* update table columns (asynchronous) */
        final VDialog msgDialog = VOptionPane.showProgressDialog(this, 
            "This may take a few minutes if there are many records in the table.\n" +
            "Please wait while the columns for this table are being updated.\n" +
            "(Please allow this process to run to completion)",
            "Alter Columns [table " + tableName + "]",
            false);
        // The user cannot dismiss the progress dialog; only the worker's dispose closes it.
        msgDialog.setDoNothingOnClose();
        // Being modal, the dialog's show() blocks the calling event-thread code until the worker
        // disposes it. That is why callers can refresh right after this method returns.
        msgDialog.setModal(true);
        final DBFactory<? extends DBRecord> dbFact_ = dbFact;
        // The column work runs on a separate thread so the event thread stays free to paint the
        // modal dialog while it blocks in show().
        new Thread(new Runnable() {
            public void run() {
                // Waits 1500 ms before starting the column work; an interrupt or any other
                // throwable during the sleep is ignored.
                try { Thread.sleep(1500L); } catch (Throwable t) {}
                Print.logInfo("Updating columns for table '" + tableName + "' ...");
                // The mask requests both adding missing columns and altering existing ones.
                int mask = DBFactory.VALIDATE_ADD_COLUMNS | DBFactory.VALIDATE_ALTER_COLUMNS;
                dbFact_.validateColumns(mask, true);
                // The dialog is disposed on the event thread, which releases the blocked show()
                // call below.
                MethodAction.invokeLater(new Runnable() {
                    public void run() {
                        msgDialog.dispose();
                    }
                });
            }
        }).start();
        msgDialog.show();
        // Reached only after the dialog is disposed, that is after validateColumns has returned.
        Print.logDebug("Done ...");

    }

    /**
     * Returns true only when it actually created the table. It returns false for a null factory,
     * for a table that already exists, or after a DBException, which is logged.
     */
    private boolean createTable(DBFactory<? extends DBRecord> dbFact)
    {
        try {
            if (dbFact == null) {
                // ignore
            } else
            if (!dbFact.tableExists()) {
                Print.logInfo("Creating table: " + dbFact.getUntranslatedTableName());
                dbFact.createTable();
                return true;
            } // else already exists
        } catch (DBException dbe) {
            Print.logException("Unable to create table: " + dbFact.getUntranslatedTableName(), dbe);
        }
        return false;
    }

    // ------------------------------------------------------------------------

    private void updateTables()
    {

        /* check for incompatible versions */
        String gtsCurrVersion = GTS_LIBRARY_VERSION;
        // The version check is done once for the whole batch; each table is then updated with
        // checking turned off so there is no prompt per table.
        String gtsPropVersion = SystemProps.getGTSVersion("?");
        if (!gtsCurrVersion.equals(gtsPropVersion)) {
            boolean ok = VOptionPane.showYesNoDialog(this,
                "Library/Table versions do not match!\n" +
                "Library Version: " + gtsCurrVersion + "\n" +
                "Table Version: "   + gtsPropVersion + "\n" +
                "Are you sure you want to update the tables?",
                "Confirm Update Tables");
            if (!ok) {
                return;
            }
        }

        /* update tables */
        try {
            // Tables are handled in the map's key order: missing ones are created and existing
            // ones altered. Each alter shows its own modal progress dialog, so the tables are
            // processed one after another.
            OrderedMap<String,DBFactory<? extends DBRecord>> dbFactMap = DBAdmin.getTableFactoryMap();
            for (Iterator i = dbFactMap.keyIterator(); i.hasNext();) {
                String tn = (String)i.next();
                DBFactory<? extends DBRecord> dbFact = dbFactMap.get(tn);
                // The first DBException stops the loop, leaving later tables unchanged.
                if (!dbFact.tableExists()) {
                    this.createTable(dbFact);
                } else {
                    this.updateColumns(dbFact, false);
                }
            }
        } catch (DBException dbe) {
            Print.logException("Table Updating", dbe);
            // After the error dialog, the stored versions are still updated, as they are after a
            // run that succeeds.
            VOptionPane.showErrorDialog(this,
                "Error encountered while updating tables\n" + dbe,
                "Error Updating Tables");
        }
        
        /* update versions in property table */
        SystemProps.updateVersions();
        
    }

    // ------------------------------------------------------------------------

    private static AboutDialog aboutDialog = null;
    /**
     * The About dialog and its runnable are created on the first call and reused afterwards.
     */
    private static Runnable showAbout = null;
    public static void showAbout() {
        if (aboutDialog == null) {
            // Building the dialog calls getInstance, so this can construct the main frame if it
            // does not yet exist.
            aboutDialog = new AboutDialog(GTSAdmin.getInstance());
            showAbout = new Runnable() { 
                public void run() { aboutDialog.setVisible(true); } 
            };
        }
        try {
            // Shown directly on the event thread; from any other thread it is queued. Any failure
            // is logged rather than thrown.
            if (MethodAction.isDispatchThread()) {
                showAbout.run();
            } else {
                MethodAction.invokeLater(showAbout);
            }
        } catch (Throwable th) {
            Print.logError("Unable to display 'About' panel: " + th);
        }
    }

    /**
     * Safe entry for system quit requests from any thread. Off the event thread it waits for exit
     * to run there, since exit shows dialogs.
     */
    public static void exitApp()
    {
        if (MethodAction.isDispatchThread()) {
            GTSAdmin.getInstance().exit();
        } else {
            try {
                MethodAction.invokeAndWait(new Runnable() {
                    public void run() {
                        GTSAdmin.getInstance().exit();
                    }
                });
            } catch (Throwable th) {
                // If the handoff to the event thread fails, the application ends at once without
                // asking.
                System.exit(0);
            }
        }
    }
    
    public void exit()
    {

        /* confirm */
        boolean changed = false;
        // The loop stops at the first root editor with changes, which selects the stronger warning
        // text.
        for (Iterator i = rootEditorNodes.iterator(); i.hasNext();) {
            EditorNode node = (EditorNode)i.next();
            if (node.hasEditorChanged(true)) {
                changed = true;
                break;
            }
        }
        boolean ok = false;
        if (changed) {
            ok = VOptionPane.showYesNoDialog(this,
                "All changes will be lost!\n" +
                "Are you sure you want to exit this application?",
                "Confirm Exit");
        } else {
            ok = VOptionPane.showYesNoDialog(this,
                "Are you sure you want to exit this application?",
                "Confirm Exit");
        }
        // Declining keeps the application running; the method simply returns.
        if (!ok) {
            return;
        }

        /* exit */
        System.exit(0);

    }

    // ------------------------------------------------------------------------

    private DBFactoryTree[] getDBFactoryTree()
    {
        // The Account table factory is the root of every tree shown here.
        DBFactory<? extends DBRecord> acctFact = DBAdmin.getTableFactory(Account.TABLE_NAME());
        return DBFactoryTree.getDBFactoryTree(acctFact);
    }

    // ------------------------------------------------------------------------

    public void updateFactoryNodes()
    {
        /* not currently updating? */
        if (updatingFactoryNodes <= 0) {
            // Only the first request queues a pass; later requests return until the pass resets
            // the counter. For example, three calls before the event thread runs produce a single
            // pass.
            updatingFactoryNodes++;
        } else {
            return;
        }
        if (updateFactoryNodeRunnable == null) {
            updateFactoryNodeRunnable = new Runnable() {
                public void run() {
                    GTSAdmin.this._updateFactoryNode(null);
                    // Reset after the pass finishes so the next request queues a new pass.
                    updatingFactoryNodes = 0;
                }
            };
        }
        MethodAction.invokeLater(updateFactoryNodeRunnable);
    }
    
    private void _updateFactoryNode(VTreeNode node)
    {
        if (node == null) {
            // A null node starts the walk at the tree root.
            node = this.getTree().getRootNode();
        }
        if (node instanceof FactoryNode) {
            FactoryNode fnode = (FactoryNode)node;
            // Only factory nodes that have info tabs get their column errors recomputed from the
            // tabs and their labels redrawn.
            DBInfoTabs infoTabs = fnode.getInfoTabs();
            if (infoTabs != null) {
                DBFactory dbFact = fnode.getDBFactory();
                fnode.setColumnError(infoTabs.getColumnErrors(dbFact));
                this.getTree().nodeChanged(fnode);
            }
        }
        GTSTree tree = this.getTree();
        // Only expanded nodes are descended into, so collapsed subtrees are skipped.
        // GTSTree.treeWillExpand queues a new pass when a node is opened.
        if (tree.isNodeExpanded(node) && node.hasChildren()) {
            VTreeNode children[] = node.getChildren();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    this._updateFactoryNode(children[i]);
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Custom VTreeViewer
    **/
    private class GTSTreeViewer
        extends VTreeViewer
    {
        public GTSTreeViewer() {
            // The viewer builds its tree through createVTree, which supplies the GTSTree that
            // getTree expects.
            super("GTS Administration", null, true/*useVTree*/);
            /* add TreeSelectionListener */
            this.addSelectionListener(new VTree.VTreeSelectionListener() {
                // Keeps the Context menu in step with the selection: editor nodes show "<table>
                // Node", factory nodes "DB <table> Node". Other nodes show the menu only when they
                // return a popup, and building that popup is how this is tested.
                public void selectionChanged(VTree tree) {
                    VTreeNode selNode = tree.getSelectedNode();
                    if (selNode == null) {
                        // no selected node
                        GTSAdmin.this.contextMenu.setTitle("");
                        GTSAdmin.this.contextMenu.setVisible(false);
                    } else 
                    if (selNode instanceof EditorNode) {
                        // Table Editor
                        String name = ((EditorNode)selNode).getTableName();
                        GTSAdmin.this.contextMenu.setTitle(name + " Node");
                        GTSAdmin.this.contextMenu.setVisible(true);
                    } else
                    if (selNode instanceof FactoryNode) {
                        // DB Factory
                        String name = ((FactoryNode)selNode).getTableName();
                        GTSAdmin.this.contextMenu.setTitle("DB " + name + " Node");
                        GTSAdmin.this.contextMenu.setVisible(true);
                    } else
                    if (selNode.getPopupMenu() != null) {
                        // Some other node type supporting a popup menu
                        GTSAdmin.this.contextMenu.setTitle(selNode.toString() + " Node");
                        GTSAdmin.this.contextMenu.setVisible(true);
                    } else {
                        // Some other node type that doesn't support a popup menu
                        GTSAdmin.this.contextMenu.setTitle("");
                        GTSAdmin.this.contextMenu.setVisible(false);
                    }
                }
            });
            // Preferred width of the tree pane.
            this.setPreferredTreeWidth(220);
        }
        public VTree createVTree(String treeTitle) {
            // Supplies the GTSTree subclass so expansions fill in children and refresh
            // factory-node errors.
            return new GTSTree(treeTitle);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Custom VTree for GTS Administration
    **/
    private class GTSTree
        extends VTree
    {
        public GTSTree(String treeTitle) {
            super(treeTitle, null, false/*!useVTree*/);
        }
        /**
         * Just before a node expands, its children are filled in and a factory-node pass is
         * queued, so newly visible factory nodes get their column errors.
         */
        public void treeWillExpand(TreeExpansionEvent e) {
            TreePath path = e.getPath();
            VTreeNode node = (VTreeNode)path.getLastPathComponent();
            node.populateChildren(this);
            GTSAdmin.this.updateFactoryNodes();
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Startup entry point
    **/
    public static void main(String argv[])
    {

        /* version only? */
        if ((argv.length > 0) && argv[0].startsWith("-v")) {
            // A first argument starting with "-v" prints the application version and exits before
            // any configuration is loaded.
            System.out.println(APP_VERSION);
            System.exit(0);
        }

        /* debug */
        DBConfig.cmdLineInit(argv, true);
        // Logging is set to debug level whatever the configuration says.
        Print.setLogLevel(Print.LOG_DEBUG);
        Print.setLogHeaderLevel(Print.LOG_DEBUG);
        
        /* LookAndFeel */
        String laf = VFrame.setLookAndFeel(RTConfig.getString("laf",null));
        // The "laf" setting picks the look and feel; the name actually applied is logged.
        Print.logInfo("Set LookAndFeel: " + laf);

        /* install MacOS handlers */
        if (OSTools.isMacOSX()) {
            // These system properties are set before the frame is created by getInstance further
            // down.
            System.setProperty(PROP_APPLE_MENUBAR, "true");
            System.setProperty(PROP_APPLE_ABOUT_NAME, "GTSAdmin");
            // install the application listener
            try {
                // The macOS listener class is loaded by name at run time. Any failure is logged
                // and startup continues without the system quit and about hooks.
                String malClz = "org.valletia.extra.macosx.MacAppListener";
                new MethodAction(malClz, new Class[] { ActionListener.class }).invoke(new Object[] {
                    new ActionListener() {
                        public void actionPerformed(ActionEvent ae) {
                            // "quit" goes through exitApp so the confirmation runs on the event
                            // thread; "about" opens the About dialog. Other commands are ignored.
                            if ("quit".equals(ae.getActionCommand())) { // exit
                                GTSAdmin.exitApp();
                                return;
                            } else
                            if ("about".equals(ae.getActionCommand())) { // about
                                GTSAdmin.showAbout();
                                return;
                            }
                        }
                    }
                });
            } catch (Throwable th) {
                Print.logError("Unable to initialize Mac ApplicationListener: " + th);
                // ignore
            }
        }
        
        /* initialize custom editors */
        DBTableEditor.initEditors();

        /* show gui */
        GTSAdmin.getInstance().setVisible(true);
        // The About dialog is shown at every startup, after the main window.
        showAbout();
        
        /* check db connection */
        try {
            // A probe query whose result is ignored; only whether it throws matters. The window is
            // already visible, with database actions enabled, while the probe runs.
            Device.exists("account", "device");
            dbConnectionOK = true;
        } catch (DBException dbe) {
            Print.logException("Error connecting to Account table", dbe);
            String host = DBProvider.getDBHost();
            int    port = DBProvider.getDBPort();
            VOptionPane.showErrorDialog(GTSAdmin.getInstance(),
                "UNABLE TO CONNECT TO DATABASE AT '" + host + ":" + port + "'\n" +
                "\n" +
                "Database Table query/edit will not be possible",
                "Database Error");
            // From now on every popup built disables its database actions; the error dialog shows
            // the host and port in use.
            dbConnectionOK = false;
        }
        
    }

}
