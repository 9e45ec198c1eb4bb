/*
 * Drives the admin tool end to end against a local MariaDB database that is dropped and recreated
 * before the tests and dropped after them. setUp builds every table through the registered
 * factories and opens the shared GTSAdmin window, which each test reaches through tree lookups
 * such as editorNode and factoryNode. Each test arms a helper with answer or answerOption before
 * the call that opens a modal dialog, because that call blocks until the dialog closes. The helper
 * polls the open windows from its own thread and acts on the event thread. Rows are set up and
 * checked directly through record keys or plain JDBC, not through the window.
 */
package org.valletia.opt.admin;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.Version;
import org.valletia.db.DBConfig;
import org.valletia.db.tables.SystemProps;
import org.valletia.dbtools.DBAdmin;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordKey;
import org.valletia.opt.admin.dbinfo.DBInfoTabs;
import org.valletia.opt.admin.dmtpcalc.DMTPCalculator;
import org.valletia.opt.admin.edit.DBTableEditor;
import org.valletia.opt.admin.edit.KeyEntryDialog;
import org.valletia.opt.ui.VLabel;
import org.valletia.opt.ui.VLabelValue;
import org.valletia.opt.ui.VTable;
import org.valletia.opt.ui.VTextField;
import org.valletia.opt.ui.VTreeNode;
import org.valletia.opt.ui.VTreeViewer;

/**
*** GTSAdmin jobs against MariaDB, in a database of their own (dropped at the end); the modal
*** dialogs are answered from a helper thread as a user would
**/
public class GTSAdminTest
{

    /**
     * Name of the database this class creates in setUp and drops in tearDown.
     */
    private static final String DB_NAME = "gts_admintest";
    private static final String DB_URL  = "jdbc:mariadb://127.0.0.1:3306/";

    private static GTSAdmin admin = null;

    @BeforeClass
    public static void setUp() throws Exception {
        // Dropping first clears a database left by an earlier run that stopped before tearDown.
        sql(null, "DROP DATABASE IF EXISTS " + DB_NAME, "CREATE DATABASE " + DB_NAME);
        // A browse page size of 2 makes the key browser split five devices into pages of 2, 2 and
        // 1, which the paging test counts on.
        DBConfig.cmdLineInit(new String[] { "-db.sql.dbname=" + DB_NAME, "-db.sql.user=root", "-db.sql.password=root",
            "-gtsAdmin.browsePageSize=2" }, true);
        // Each factory registered with DBAdmin creates its table, so the tables the editors and
        // the DB Information tree use exist before the window opens.
        for (DBFactory<? extends DBRecord> f : DBAdmin.getTableFactoryMap().values()) {
            f.createTable();
        }
        DBTableEditor.initEditors();
        // The one shared instance every test drives; root() searches its component tree for the
        // tree viewer.
        admin = GTSAdmin.getInstance();
        admin.setVisible(true);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        sql(null, "DROP DATABASE IF EXISTS " + DB_NAME);
    }

    // ------------------------------------------------------------------------

    @Test
    public void accountOpenSaveReloadDelete() throws Exception {
        // Each answer or answerOption is armed before the call that opens the dialog, because that
        // call blocks until the dialog is closed and the helper thread is what closes it.
        EditorNode acct = editorNode("Account");
        /* New: the key dialog takes the account ID */
        answer(KeyEntryDialog.class, w -> { keyFields(w).get(0).setText("adm1"); click(w, "OK"); });
        // True once the key dialog is confirmed; the new record then carries the typed ID.
        assertTrue(admin.newRecord(acct));
        assertEquals("adm1", acct.getDBRecord().getFieldValue("accountID"));
        /* change the description: the node shows it, Save writes the row */
        DBTableEditor editor = (DBTableEditor)acct.getNodeCustomEditor();
        VLabelValue rows = find(editor, VLabelValue.class).get(0);
        rows.getRowComponent("description").setValue("Admin test");
        // The edited value makes the editor differ from the record until saveRecord writes it.
        assertTrue(acct.hasEditorChanged(false));
        assertTrue(editor.saveRecord());
        assertFalse(acct.hasEditorChanged(false));
        // Read back from the table rather than the node, so this checks the stored row itself.
        assertEquals("Admin test", readRecord("Account", "adm1").getFieldValue("description"));
        /* Reload drops an unsaved change after asking */
        rows.getRowComponent("description").setValue("unsaved");
        // Yes to the discard question, so the record is read again and the typed value is dropped.
        answerOption(JOptionPane.YES_OPTION, null);
        assertTrue(admin.reloadRecord(acct));
        assertEquals("Admin test", rows.getRowValue("description"));
        /* Exit asks first, naming the lost changes (answered No) */
        rows.getRowComponent("description").setValue("unsaved");
        StringBuilder msg = new StringBuilder();
        // No keeps the window open for the steps that follow; msg collects the question text.
        answerOption(JOptionPane.NO_OPTION, msg);
        // exit runs on the event thread and waits there until the helper answers the confirmation.
        SwingUtilities.invokeAndWait(() -> admin.exit());
        assertTrue(msg.toString(), msg.toString().contains("All changes will be lost"));
        /* Close, then Open by picking the row in the key browser */
        rows.getRowComponent("description").setValue("Admin test");
        // The description was just set back to its saved value, so the editor matches the row when
        // Close runs; no answer is armed for it.
        assertTrue(admin.closeRecord(acct));
        assertFalse(acct.hasDBRecord());
        // adm1 is then the only account, so row 0 of the key browser is it.
        answer(KeyEntryDialog.class, w -> { selectRow(w, 0); click(w, "OK"); });
        assertTrue(admin.openRecord(acct));
        assertEquals("adm1", acct.getDBRecord().getFieldValue("accountID"));
        /* Delete asks, removes the row and closes the node */
        answerOption(JOptionPane.YES_OPTION, null);
        assertTrue(admin.deleteRecord(acct));
        assertFalse(acct.hasDBRecord());
        // readRecord gives null once the row is gone.
        assertNull(readRecord("Account", "adm1"));
    }

    @Test
    public void deviceUnderAccountAndKeyBrowserPaging() throws Exception {
        EditorNode acct = editorNode("Account");
        // The Device node sits under the Account node and works within the opened account.
        EditorNode dev  = child(acct, "Device");
        // Rows are inserted directly through their keys, with only the key fields set.
        insert("Account", "adm2");
        for (int i = 1; i <= 4; i++) { insert("Device", "adm2", "d" + i); }
        answer(KeyEntryDialog.class, w -> { keyFields(w).get(0).setText("adm2"); click(w, "OK"); });
        // Opening adm2 first gives the device key dialog the account ID it presets, leaving one
        // editable field.
        assertTrue(admin.openRecord(acct));
        /* New device: the account key is preset, only the device ID is entered */
        answer(KeyEntryDialog.class, w -> { assertEquals(1, keyFields(w).size()); keyFields(w).get(0).setText("d5"); click(w, "OK"); });
        assertTrue(admin.newRecord(dev));
        // The new device row is written at once, as readRecord finds it.
        assertNotNull(readRecord("Device", "adm2", "d5"));
        /* a number out of the column's range is refused, not saved as another number */
        VLabelValue rows = find((DBTableEditor)dev.getNodeCustomEditor(), VLabelValue.class).get(0);
        // 4294967297 is 2^32 + 1, so a value cut to 32 bits would read as 1; the editor must
        // refuse it instead.
        rows.getRowComponent("remotePortCurrent").setValue("4294967297");
        StringBuilder msg = new StringBuilder();
        // The error pane is matched by any showing window holding a JOptionPane; its message is
        // copied and the window disposed, since it has no yes/no choice for answerOption to match.
        answer(w -> !find(w, JOptionPane.class).isEmpty(), w -> { msg.append(find(w, JOptionPane.class).get(0).getMessage()); w.dispose(); });
        // A refused value makes saveRecord return false without writing.
        assertFalse(((DBTableEditor)dev.getNodeCustomEditor()).saveRecord());
        assertTrue(msg.toString(), msg.toString().contains("Invalid value for remotePortCurrent: '4294967297'"));
        // A valid value is put back so the invalid text is not left in the editor for Close.
        rows.getRowComponent("remotePortCurrent").setValue("0");
        admin.closeRecord(dev);
        /* Open: 5 devices in pages of 2; Next to the end, Next stays on the last page */
        List<String> seen = new ArrayList<String>();
        // Five devices at two per page: the first page shows 2 rows with Next enabled; two Next
        // clicks reach page three with 1 row, Next disabled and Prev enabled.
        answer(KeyEntryDialog.class, w -> {
            VTable t = find(w, VTable.class).get(0);
            seen.add(t.getRowCount() + "," + button(w, "Next").isEnabled());
            click(w, "Next"); click(w, "Next");
            seen.add(t.getRowCount() + "," + button(w, "Next").isEnabled() + "," + button(w, "Prev").isEnabled());
            selectRow(w, 0);
            click(w, "OK");
        });
        assertTrue(admin.openRecord(dev));
        // List.toString joins the two entries with ", ", giving this string.
        assertEquals("[2,true, 1,false,true]", seen.toString());
        // Row 0 of the last page is d5, the fifth device in key order.
        assertEquals("d5", dev.getDBRecord().getFieldValue("deviceID"));
        admin.closeRecord(dev);
        /* multiple of the page size (4 devices): Next past the last page keeps the last page */
        sql(DB_NAME, "DELETE FROM Device WHERE deviceID='d5'");
        // Four devices now fill exactly two pages.
        seen.clear();
        answer(KeyEntryDialog.class, w -> {
            VTable t = find(w, VTable.class).get(0);
            // One click reaches the last page, where Next is disabled.
            click(w, "Next");
            // The private handler is called directly to step past the last page, which the
            // disabled button would not allow; the row count stays 2.
            invoke(w, "nextClicked", new Class<?>[0]);
            seen.add(t.getRowCount() + "," + button(w, "Prev").isEnabled());
            // Private sort handler, called by reflection with column 2 ascending.
            invoke(t, "sortByColumn", new Class<?>[] { int.class, boolean.class }, 2, true); // restarts at page 1
            // A row count of 2 and a first-row column 0 value of 1 give the "2,1" entry.
            seen.add(t.getRowCount() + "," + t.getRow(0).getColumnValue(0));
            selectRow(w, 0);
            click(w, "OK");
        });
        assertTrue(admin.openRecord(dev));
        assertEquals("[2,true, 2,1]", seen.toString());
        /* EventData rows of the open device browse in the key dialog */
        insert("EventData", "adm2", "d1", "1700000000", "61472");
        seen.clear();
        answer(KeyEntryDialog.class, w -> { seen.add("" + find(w, VTable.class).get(0).getRowCount()); click(w, "Cancel"); });
        // A cancelled key dialog makes openRecord return false.
        assertFalse(admin.openRecord(child(dev, "EventData")));
        assertEquals("[1]", seen.toString());
        // Leaves the account node without a record for later tests.
        admin.closeRecord(acct);
    }

    @Test
    public void dbInfoColumnErrorsAndSchemaJobs() throws Exception {
        // Found under DB Information, then the Account node, then the table name.
        FactoryNode node = factoryNode("Device");
        DBInfoTabs tabs = node.getInfoTabs();
        DBFactory<? extends DBRecord> fact = node.getDBFactory();
        // Matching columns give ERR_OK, an extra table column ERR_WARN, and a missing one
        // ERR_ERROR.
        assertEquals(FactoryNode.ERR_OK, tabs.getColumnErrors(fact));
        sql(DB_NAME, "ALTER TABLE Device ADD COLUMN adminTestExtra INT");
        assertEquals(FactoryNode.ERR_WARN, tabs.getColumnErrors(fact));
        // Dropping description leaves a column the factory expects but the table lacks.
        sql(DB_NAME, "ALTER TABLE Device DROP COLUMN adminTestExtra", "ALTER TABLE Device DROP COLUMN description");
        assertEquals(FactoryNode.ERR_ERROR, tabs.getColumnErrors(fact));
        /* Update Columns adds the dropped column back */
        answerOption(JOptionPane.YES_OPTION, null); // versions differ before Update Tables
        // doClick runs on the event thread through invokeAndWait, so the item's listeners have
        // returned before the next check.
        popupItem(node, "Update Columns");
        assertEquals(FactoryNode.ERR_OK, tabs.getColumnErrors(fact));
        /* Create Table is offered for a dropped table, and creates it */
        sql(DB_NAME, "DROP TABLE Device");
        // A missing table reads as ERR_ERROR too.
        assertEquals(FactoryNode.ERR_ERROR, tabs.getColumnErrors(fact));
        popupItem(node, "Create Table");
        assertEquals(FactoryNode.ERR_OK, tabs.getColumnErrors(fact));
        /* Update Tables records the version */
        answerOption(JOptionPane.YES_OPTION, null);
        popupItem(dbInfoNode(), "Update Tables");
        // The stored version is read back from SystemProps, with "?" passed as the default.
        assertEquals(Version.getVersion(), SystemProps.getGTSVersion("?"));
    }

    @Test
    public void dmtpCalculatorComputes() throws Exception {
        List<String> seen = new ArrayList<String>();
        // The three fields are filled, Calculate pressed and every label's text collected before
        // Close.
        answer(DMTPCalculator.class, w -> {
            List<VTextField> f = find(w, VTextField.class);
            f.get(0).setText("30"); f.get(1).setText("50"); f.get(2).setText("12");
            click(w, "Calculate");
            for (VLabel l : find(w, VLabel.class)) { seen.add(l.getText()); }
            click(w, "Close");
        });
        // showDialog waits on the event thread until the helper clicks Close.
        SwingUtilities.invokeAndWait(() -> DMTPCalculator.showDialog());
        // The KB figures are the byte counts divided by 1024 and rounded down: 72000 / 1024 = 70.3
        // and 2160000 / 1024 = 2109.4.
        assertTrue(seen.toString(), seen.contains("1440") && seen.contains("72000 (70 KB)") && seen.contains("2160000 (2109 KB)"));
    }

    // ------------------------------------------------------------------------

    private static EditorNode editorNode(String table) {
        // Editor nodes hang directly under the tree root, named by table.
        return child(root(), table);
    }

    private static FactoryNode factoryNode(String table) {
        return child(child(dbInfoNode(), "Account"), table);
    }

    private static VTreeNode dbInfoNode() {
        return child(root(), "DB Information");
    }

    private static VTreeNode root() {
        // The first VTreeViewer in the admin window holds the tree.
        return find(admin, VTreeViewer.class).get(0).getVTree().getRootNode();
    }

    /**
     * Matches a child by its label with markup removed; the cast is unchecked, so a wrong expected
     * type fails at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends VTreeNode> T child(VTreeNode parent, String name) {
        for (VTreeNode n : parent.getChildren()) {
            // Strips HTML tags and then a bracketed part, so a label such as "<b>Device</b>[5]"
            // compares as "Device".
            String label = n.toString().replaceAll("<[^>]*>", "").replaceAll("\\[.*\\]", "");
            if (label.equals(name)) { return (T)n; }
        }
        // An AssertionError fails the test, naming the missing node.
        throw new AssertionError("no node " + name);
    }

    private static void popupItem(VTreeNode node, String item) throws Exception {
        JPopupMenu popup = node.getPopupMenu();
        // Items are matched by exact text among the popup's direct components only.
        for (Component c : popup.getComponents()) {
            if ((c instanceof JMenuItem) && item.equals(((JMenuItem)c).getText())) {
                SwingUtilities.invokeAndWait(() -> ((JMenuItem)c).doClick());
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private static DBRecord readRecord(String table, String... keys) throws Exception {
        // Reads the row from the database; null when it does not exist, as the Delete check relies
        // on.
        return key(table, keys).getDBRecord(true);
    }

    private static void insert(String table, String... keys) throws Exception {
        // The record is made from a key with only its key fields set and inserted as such.
        key(table, keys).getDBRecord().insert();
    }

    private static DBRecordKey key(String table, String... keys) throws Exception {
        DBFactory<? extends DBRecord> f = DBAdmin.getTableFactory(table);
        DBRecordKey k = f.createKey();
        // Values are matched to key fields by position and parsed by each field's own type; fewer
        // values leave the later key fields unset.
        for (int i = 0; i < keys.length; i++) { k.setFieldValue(f.getKeyFields()[i].getName(), f.getKeyFields()[i].parseStringValue(keys[i])); }
        return k;
    }

    private static void sql(String db, String... stmts) throws Exception {
        // A null db connects to the bare server URL, which CREATE and DROP DATABASE need.
        try (Connection c = DriverManager.getConnection(DB_URL + ((db != null)? db : ""), "root", "root");
             Statement s = c.createStatement()) {
            // Statements run in order on one connection; the first failure throws and skips the
            // rest.
            for (String q : stmts) { s.executeUpdate(q); }
        }
    }

    // ------------------------------------------------------------------------

    /* runs 'user' on the event thread once a window of class 'winClass' shows */
    private static void answer(Class<? extends Window> winClass, Consumer<Window> user) {
        // isInstance also matches subclasses of winClass.
        answer(w -> winClass.isInstance(w), user);
    }

    /**
     * Polls every 100 ms, at most 300 times (about 30 seconds), for a showing window that 'which'
     * accepts, runs 'user' on it once on the event thread, then stops.
     */
    private static void answer(Predicate<Window> which, Consumer<Window> user) {
        Thread t = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && which.test(w)) {
                        // invokeAndWait wraps anything 'user' throws, so it is printed here and
                        // not passed to the test thread.
                        try { SwingUtilities.invokeAndWait(() -> user.accept(w)); } catch (Exception e) { e.printStackTrace(); }
                        return;
                    }
                }
                // An interrupt ends the search without answering.
                try { Thread.sleep(100L); } catch (InterruptedException ie) { return; }
            }
        });
        // A daemon thread, so a helper still polling for a dialog that never came does not keep
        // the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /* answers the next option pane with 'option', keeping its message */
    private static void answerOption(int option, StringBuilder msg) {
        // Only windows holding a yes/no option pane match, so panes without that choice are left
        // to other helpers.
        answer(w -> find(w, JOptionPane.class).stream().anyMatch(p -> p.getOptionType() == JOptionPane.YES_NO_OPTION), w -> {
            JOptionPane p = find(w, JOptionPane.class).get(0);
            // The message is read before setValue, which closes the dialog.
            if (msg != null) { msg.append(p.getMessage()); }
            // Setting the value closes the dialog JOptionPane made, and the blocked showing call
            // returns this option.
            p.setValue(option);
        });
    }

    private static List<VTextField> keyFields(Window w) {
        List<VTextField> list = new ArrayList<VTextField>();
        // Read-only fields, such as a preset account ID, are left out, so index 0 is the first
        // field the user can type in.
        for (VTextField f : find(w, VTextField.class)) { if (!f.isReadOnly()) { list.add(f); } }
        return list;
    }

    private static void selectRow(Window w, int row) {
        find(w, VTable.class).get(0).setSelectedRow(row);
    }

    private static AbstractButton button(Window w, String text) {
        // The first button in component order with this exact text wins.
        for (AbstractButton b : find(w, AbstractButton.class)) { if (text.equals(b.getText())) { return b; } }
        throw new AssertionError("no button " + text);
    }

    private static void click(Window w, String text) {
        button(w, text).doClick();
    }

    private static void invoke(Object obj, String name, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod finds methods declared on the exact runtime class, private ones
            // included, but not inherited ones.
            Method m = obj.getClass().getDeclaredMethod(name, types);
            // Needed to call a private method from outside its class.
            m.setAccessible(true);
            m.invoke(obj, args);
        } catch (Exception e) {
            // Reflection errors are rethrown unchecked so callers inside lambdas need no handling.
            throw new RuntimeException(e);
        }
    }

    private static <T> List<T> find(Component c, Class<T> type) {
        List<T> list = new ArrayList<T>();
        // Pre-order walk that includes c itself, so get(0) is the first match in component order.
        if (type.isInstance(c)) { list.add(type.cast(c)); }
        if (c instanceof Container) {
            for (Component ch : ((Container)c).getComponents()) { list.addAll(find(ch, type)); }
        }
        return list;
    }

}
