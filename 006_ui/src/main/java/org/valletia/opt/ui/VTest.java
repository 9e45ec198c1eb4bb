/*
 * Manual test driver for the V-prefixed Swing components. main reads command-line flags through
 * RTConfig and runs the first test whose flag is true, then exits the JVM. Each test builds a
 * component or dialog, wires logging listeners, and shows it. Tests that use
 * VDialog.showTestComponent sleep afterwards to keep the window up, because that call returns at
 * once. Dialog-based tests rely on show or setVisible and on exit-on-close instead. A few tests
 * keep their component in a static field, so anonymous popup providers and actions can reach it
 * later.
 */
package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;

import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
*** Test driver for various VBox components
**/

public class VTest
{

    // ------------------------------------------------------------------------

    private static void sleep(long ms)
    {
        // An interrupt or any other throwable just ends the wait early. The caller then continues
        // straight to its return.
        try { Thread.sleep(ms); } catch (Throwable t) {/*ignore*/}
    }
    
    // ------------------------------------------------------------------------

    private static void test_VButton()
    {

        // The button and two fillers share one GridBagConstraints object, which is reset by the
        // SetGBCX and SetGBCY calls before each add.
        VBox box = new VBox();
        GridBagConstraints gbc = box.getDefaultGBC();

        ActionListener buttonAction = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Print.logStackTrace("Button Action");
            }
        };

        /* VButton */
        final VButton btn = new VButton("Test");
        btn.setMnemonic('T');
        btn.addActionListener(buttonAction);
        VBox.SetGBCX(gbc, 0.00, 0, 1);
        VBox.SetGBCY(gbc, 0.00, 0, 1);
        box.add(btn, gbc);

        /* filler */
        VFiller filler1 = new VFiller();
        VBox.SetGBCX(gbc, 0.5, 1, 1);
        VBox.SetGBCY(gbc, 0.0, 0, 1);
        box.add(filler1, gbc);

        /* filler */
        VFiller filler2 = new VFiller();
        VBox.SetGBCX(gbc, 0.5, 0, 2);
        VBox.SetGBCY(gbc, 0.5, 1, 1);
        box.add(filler2, gbc);

        /* setup listener */
        btn.setDeBounceTime(1500);
        // A second listener, added after the logging one, logs the command carried by each event
        // and sets the button LED to a darker green.
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String cmd = ae.getActionCommand();
                Print.logInfo("Action Command: " + cmd);
                btn.setLedColor(Color.green.darker());
            }
        });

        // Each call pairs a command string with a modifier mask. The listener above logs
        // ae.getActionCommand(), so clicking with different modifier keys held shows which string
        // arrives. ALT_MASK is assigned "Alt Shift" twice with the same value.
        btn.setActionCommand("Default");
        btn.setActionCommand("Caps Shift" , KeyEvent.SHIFT_MASK);
        btn.setActionCommand("Alt Shift"  , KeyEvent.ALT_MASK);
        btn.setActionCommand("Caps/Alt Shift", KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK);
        btn.setActionCommand("Alt Shift"  , KeyEvent.ALT_MASK);
        btn.setActionCommand("Ctrl Shift" , KeyEvent.CTRL_MASK);
        btn.setActionCommand("Ctrl/Alt Shift", KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK);
        btn.setActionCommand("Meta Shift" , KeyEvent.META_MASK);

        VDialog.showTestComponent(box);
        
        // Ten seconds to click the button before the test returns and main exits.
        sleep(10000L);

    }

    // ------------------------------------------------------------------------

    private static void test_VCheckBox()
    {
        // The listener only logs, so each toggle of the box should produce one "Action!" line.
        VCheckBox cb = new VCheckBox("Test", "Label", true);
        cb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Print.logInfo("Action!");
            }
        });
        VDialog.showTestComponent(cb);
        sleep(30000L); // showTestComponent does not block
    }

    // ------------------------------------------------------------------------

    private static void test_VTextArea()
    {
        VTextArea ta = new VTextArea("Test", null, true);
        VDialog.showTestComponent(ta);
        sleep(30000L); // showTestComponent does not block
    }
    
    // ------------------------------------------------------------------------

    private static void _addFieldsToVLabelValue(String prefix, VLabelValue lv)
    {
        VTextField tf1 = new VTextField(null, null, false);
        // The prefix in each label tells apart the rows added by separate calls on the same
        // VLabelValue.
        lv.addRow(prefix+"] 1 Test Row:", tf1);
        
        VTextField tf2 = new VTextField(null, null, false);
        // Only the second field gets a column count, so its preferred width can be compared with
        // the default field above it.
        tf2.setColumns(10);
        lv.addRow(prefix+"] 2 Another Test Row:", tf2);
        
        VComboBox tf3 = new VComboBox(null, null, false);
        lv.addRow(prefix+"] 3 ComboBox Row:", tf3);
        
        VTextArea ta = new VTextArea(null, null, false);
        // Seven rows give the text area a taller preferred height than the single-line rows.
        ta.setRows(7);
        lv.addRow(prefix+"] 4 Text Area:", ta);

        // force relayout after adding rows
        lv.invalidate();
        lv.validate();
        lv.repaint();
    }

    private static void test_VLabelValue()
    {
        // Rows are added in two batches to check that a VLabelValue already shown can take more
        // rows and lay out again.
        VDialog dialog = new VDialog(null, "Label Value Test", true);
        VLabelValue lv = new VLabelValue(null, null, true);
        VBox content = dialog.getContentBox();
        content.add(lv, content.getDefaultGBC());

        _addFieldsToVLabelValue("A", lv);
        dialog.centerOnScreen(400, -1);
        dialog.show();

        // This runs only after the first show returns. The dialog then reopens with both the A and
        // B rows.
        _addFieldsToVLabelValue("B", lv);
        dialog.centerOnScreen(400, -1);
        dialog.show();
        
        // Exits explicitly once the second showing of the dialog returns.
        System.exit(0);
    }

    // ------------------------------------------------------------------------

    private static void test_VOptionPane()
    {
        // Logs whatever value the text-area input dialog returns, including null.
        Print.logInfo("Return = " + VOptionPane.showTextAreaInputDialog(null, "TextArea input"));
    }

    // ------------------------------------------------------------------------

    private static void test_VSpinner()
    {
        // The spinner is built from three strings. The listener logs only the class name of the
        // current value, not the value itself.
        final VSpinner x = new VSpinner(new String[] { "Apples", "Oranges", "Grapefruit" });
        x.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Object val = x.getValue();
                Print.logInfo("Selected type: " + StringTools.className(val));
            }
        });
        VDialog.showTestComponent(x);
        sleep(30000L); // showTestComponent does not block
    }

    // ------------------------------------------------------------------------

    public static VTabbedPane gTabbedPane = null;
    
    private static void test_VTabbedPane(int tabPlacement, int tabLayout)
    {
        // Exit on close is set so that closing the dialog ends the program, since main exits only
        // after this method returns.
        VDialog dialog = new VDialog(null, "Tabbed Pane Test", true);
        dialog.setExitOnClose();
        
        VBox content = dialog.getContentBox();
        content.setGBCX(0.5, 0, 1);
        content.setGBCY(0.5, 0, 1);

        // Kept in a static field so the anonymous popup provider below can read the current
        // selection.
        gTabbedPane = new VTabbedPane(null, null, false, tabPlacement, tabLayout);
        content.add(gTabbedPane, content.getDefaultGBC());

        VPopupMenuProvider popupProvider = new VPopupMenuProvider() {
            public JPopupMenu getPopupMenu() {
                // The index is captured when the menu is built, so both menu actions report the
                // tab selected at that moment. With no selection, null is returned and no menu is
                // shown.
                final int ndx = gTabbedPane.getSelectedIndex();
                if (ndx >= 0) {
                    VPopupMenu popup = new VPopupMenu("PopUp");
                    popup.add(new AbstractAction("Test 1") {
                        public void actionPerformed(ActionEvent ae) {
                            Print.logInfo("Selected Test1 : " + ndx);
                        }
                    });
                    popup.add(new AbstractAction("Test 2") {
                        public void actionPerformed(ActionEvent ae) {
                            Print.logInfo("Selected Test2 : " + ndx);
                        }
                    });
                    return popup;
                } else {
                    return null;
                }
            }
        };
        // setContextMenu wraps this provider, so a selected tab that supplies its own non-null
        // menu would take precedence over it.
        gTabbedPane.setContextMenu(popupProvider);

        // addTab goes straight to the inner pane, so these four tabs stay in call order and are
        // not entered in the title map.
        gTabbedPane.addTab("How"  , new VButton("How"));
        gTabbedPane.addTab("Now"  , new VButton("Now"));
        gTabbedPane.addTab("Brown", new VButton("Brown"));
        gTabbedPane.addTab("Cow"  , new VButton("Cow"));

        dialog.centerOnScreen(400, 300);
        dialog.show();
        
    }
    
    // ------------------------------------------------------------------------

    private static VButton gDftBtn = null;
    private static VTreeViewer gTreeViewer = null;
    private static void test_VTreeViewer()
    {
        // The dialog is centered and set to exit on close before its contents exist. It is made
        // visible only after the tree is filled.
        VDialog dialog = new VDialog(null, "Tree Viewer", true);
        dialog.centerOnScreen(800,400);
        dialog.setExitOnClose();

        VPopupMenuProvider popupProvider = new VPopupMenuProvider() {
            public JPopupMenu getPopupMenu() {
                JPopupMenu popup = new JPopupMenu("PopUp");
                popup.add(new AbstractAction("Test") {
                    public void actionPerformed(ActionEvent ae) {
                        // Reads the tree through the static field, because the provider is built
                        // before gTreeViewer is assigned. If no node is selected, the action does
                        // nothing.
                        VTreeNode node = gTreeViewer.getVTree().getSelectedNode();
                        if (node != null) {
                            // Passes the selected node and an eight-word array to setUserObjects,
                            // with false as the last argument.
                            gTreeViewer.getVTree().setUserObjects(node, new String[] { "Now", "is", "the", "time", "for", "all", "good", "men" }, false);
                        }
                    }
                });
                return popup;
            }
        };

        // Assigned after the popup provider is created but before any menu can be requested, so
        // the action above never meets an unset field.
        gTreeViewer = new VTreeViewer("Prototype Tree", "Tree", true);
        gTreeViewer.setContextMenu(popupProvider);
        gTreeViewer.setPreferredTreeWidth(150);
        VBox container = dialog.getContentBox();
        container.getDefaultGBC();
        container.setGBCX(0.5, 0, 1);
        container.setGBCY(0.5, 0, 1);
        container.add(gTreeViewer, container.getDefaultGBC());
        
        // Passes null as the node and four words as the user objects, giving the tree its starting
        // entries.
        gTreeViewer.getVTree().addUserObjects(null, new String[] { "how", "now", "brown", "cow" }, false);
        
        dialog.setVisible(true);
    }

    // ------------------------------------------------------------------------

    private static void test_VComboBox()
    {
        // The model mixes plain strings with a VSeparator item, to check how the combo box shows a
        // separator entry.
        Object model[] = new Object[] { "One", new VSeparator(), "Two", "Three" };
        VComboBox cb = new VComboBox(null, "Test:", true) {
            // Each call appends another separator and "Orange", so the list grows every time the
            // popup is about to open.
            public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
                this.addItem(new VSeparator());
                this.addItem("Orange");
            }
        };
        cb.setModel(model);
        VDialog.showTestComponent(cb);
        sleep(30000L); // showTestComponent does not block
    }

    // ------------------------------------------------------------------------

    private static void test_VBarMeter()
    {

        VBox box = new VBox();
        GridBagConstraints gbc = box.getDefaultGBC();

        /* horizontal meter */
        VBarMeter gr1 = new VBarMeter();
        // Seven labels from 0 to 150 in steps of 25 line up with the 0 to 150 scale set below.
        gr1.setTitle("Digital Audio Imp. Level %");
        gr1.setLabels(new String[] { "0", "25", "50", "75", "100", "125", "150" });
        gr1.setScale(0.0, 150.0);
        // The value 99 lies between the 95 and 105 range bounds, so the bar shows where a reading
        // falls inside that band.
        gr1.setColorRange(0.0, 95.0, 105.0);
        gr1.setMeterValue(99.0);
        VBox.SetGBCX(gbc, 0.00, 0, 1);
        VBox.SetGBCY(gbc, 0.50, 0, 1);
        box.add(gr1, gbc);

        /* vertical meter */
        VBarMeter gr2 = new VBarMeter();
        // The second meter sets a width and uses scaled fractions for its color range instead of
        // absolute values. Its ticks are drawn on the left side.
        gr2.setMeterWidth(15);
        gr2.setScale(0.0, 150.0);
        gr2.setScaledColorRange(0.87, 0.35, 0.00);
        gr2.setTickPosition(VBarMeter.TICK_LEFT);
        gr2.setMeterValue(77.0);
        // The extra two arguments give this meter different grid constraints from the horizontal
        // meter in the first column.
        VBox.SetGBCX(gbc, 0.00, 1, 1, 0, 0);
        VBox.SetGBCY(gbc, 0.50, 0, 1);
        box.add(gr2, gbc);

        VDialog.showTestComponent(box);
        sleep(15000L);
        
    }

    // ------------------------------------------------------------------------

    private static void test_VMenu()
    {
        VBox box = new VBox();
        box.getDefaultGBC();
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Print.logInfo("Hello World");
            }
        };
        
        VMenu mainMenu = new VMenu("Hello World");

        VMenu subMenu_1 = new VMenu("Sub Menu 1");
        // Every submenu uses the same setMaxRows(25, 4). The item counts of 20, 25 and 26 sit
        // below, at and just above 25, so behavior at the row limit can be compared.
        subMenu_1.setMaxRows(25, 4);
        mainMenu.add(subMenu_1);
        for (int i = 1; i <= 20; i++) {
            subMenu_1.add("SubItem_" + i, al);
        }
        
        VMenu subMenu_2 = new VMenu("Sub Menu 2");
        subMenu_2.setMaxRows(25, 4);
        mainMenu.add(subMenu_2);
        for (int i = 1; i <= 25; i++) {
            subMenu_2.add("SubItem_" + i, al);
        }
        
        VMenu subMenu_3 = new VMenu("Sub Menu 3");
        subMenu_3.setMaxRows(25, 4);
        mainMenu.add(subMenu_3);
        for (int i = 1; i <= 26; i++) {
            subMenu_3.add("SubItem_" + i, al);
        }
        
        VMenu subMenu_4 = new VMenu("Sub Menu 4");
        subMenu_4.setMaxRows(25, 4);
        mainMenu.add(subMenu_4);
        
        // Submenu 4 holds a nested submenu ahead of 500 plain items, testing a very long menu that
        // also contains a cascade.
        VMenu subMenu_4_1 = new VMenu("Sub Menu 4.1");
        subMenu_4_1.add("SubItem_4.1",al);
        subMenu_4.add(subMenu_4_1);
        
        for (int i = 0; i < 500; i++) {
            subMenu_4.add("SubItem_" + (i+1), al);
        }
        
        JMenu flowMenu = new JMenu("Flow Menu");
        mainMenu.add(flowMenu);
        // A plain JMenu is used here, and its popup is changed directly. It gets a gray
        // background, a VMenuLayout(30), focus, and a key listener that logs each key press,
        // release and typed event.
        JPopupMenu p = flowMenu.getPopupMenu();
        p.setBackground(Color.gray);
        p.setLayout(new VMenuLayout(30));
        p.setFocusable(true);
        p.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                Print.logInfo("Key pressed");
            }
            public void keyReleased(KeyEvent e) {
                Print.logInfo("Key released");
            }
            public void keyTyped(KeyEvent e) {
                Print.logInfo("Key typed");
            }
        });
        for (int i = 0; i < 100; i++) {
            flowMenu.add(new JMenuItem("FlowItem_" + i));
        }
        
        // Shows the empty box together with the menu, so the menus are reached through it.
        VDialog.showTestComponent(box, mainMenu);
        sleep(30000L); // showTestComponent does not block
    
    }
    
    // ------------------------------------------------------------------------

    public static void main(String argv[])
    {
        // The arguments must be registered before any RTConfig.getBoolean call below, since each
        // test is chosen from these flags.
        RTConfig.setCommandLineArgs(argv);
        
        // Flags are checked in this fixed order, and only the first true one runs. If no flag
        // matches, only an error is logged.
        if (RTConfig.getBoolean("VBarMeter")) {
            VTest.test_VBarMeter();
        } else
        if (RTConfig.getBoolean("VButton")) {
            VTest.test_VButton();
        } else
        if (RTConfig.getBoolean("VCheckBox")) {
            VTest.test_VCheckBox();
        } else
        if (RTConfig.getBoolean("VTextArea")) {
            VTest.test_VTextArea();
        } else
        if (RTConfig.getBoolean("VLabelValue")) {
            VTest.test_VLabelValue();
        } else
        if (RTConfig.getBoolean("VOptionPane")) {
            VTest.test_VOptionPane();
        } else
        if (RTConfig.getBoolean("VSpinner")) {
            VTest.test_VSpinner();
        } else
        if (RTConfig.getBoolean("VTabbedPane")) {
            VTest.test_VTabbedPane(VTabbedPane.TOP, VTabbedPane.SCROLL_TAB_LAYOUT);
        } else
        if (RTConfig.getBoolean("VTreeViewer")) {
            VTest.test_VTreeViewer();
        } else
        if (RTConfig.getBoolean("VComboBox")) {
            VTest.test_VComboBox();
        } else
        if (RTConfig.getBoolean("VMenu")) {
            VTest.test_VMenu();
        } else
        if (RTConfig.getBoolean("JColorChooser")) {
            // Only opens the chooser. The chosen color is not used.
            JColorChooser.showDialog(null, "Color Chooser", Color.WHITE);
        } else {
            Print.logError("Unrecognized option");
        }

        // This exits even while Swing windows are open, so a test whose window does not block
        // sleeps before it returns.
        System.exit(0);

    }

}
