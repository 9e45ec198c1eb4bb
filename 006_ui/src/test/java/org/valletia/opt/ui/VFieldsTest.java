/*
 * Tests for the V* field, button, spinner, list, tree and table wrappers, mostly through the Swing
 * components they wrap. Layout and renderer checks run on the event thread with invokeAndWait, and
 * results come back through one-element arrays written inside the lambdas. Two tests show real
 * frames, so they need a display.
 */
package org.valletia.opt.ui;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.valletia.util.DateTime;

/**
*** Fields, lists, trees and tables (the GTSConfig/GTSAdmin editors)
**/

public class VFieldsTest
{

    @Test
    public void passwordSelectAllOnFocusLogsNoPassword() throws Exception
    {
        VTextField pw = new VTextField(true);
        pw.setText("s3cret-pw");
        pw.setSelectAllOnFocus();
        JTextField jtf = pw.getJTextField();
        // Takes the last registered focus listener, expected to be the one setSelectAllOnFocus
        // added, and calls it directly instead of moving real focus.
        FocusListener fl[] = jtf.getFocusListeners();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is captured so the assertion can check that the field's text never appears in
        // output; it is restored in finally even if the listener throws.
        System.setErr(new PrintStream(log, true));
        try {
            fl[fl.length - 1].focusGained(new FocusEvent(jtf, FocusEvent.FOCUS_GAINED));
        } finally {
            System.setErr(err);
        }
        assertEquals("s3cret-pw", jtf.getSelectedText());
        // Passing the captured log as the message shows what was written if the check fails.
        assertFalse(log.toString(), log.toString().contains("s3cret-pw"));
    }

    @Test
    public void ledColorChangeLaysButtonOutAgain() throws Exception
    {
        VButton b = new VButton("LED");
        b.setLedColor(Color.green);
        JFrame f = new JFrame();
        f.add(b);
        f.pack();
        final boolean valid[] = new boolean[2];
        SwingUtilities.invokeAndWait(() -> {
            f.validate();
            // Right after validate the button is valid; clearing the LED colour must invalidate it
            // so the next layout resizes it.
            valid[0] = b.isValid();
            b.setLedColor(null); // cleared: back to the button's own size
            valid[1] = b.isValid();
        });
        f.dispose();
        assertTrue(valid[0]);
        assertFalse(valid[1]);
    }

    @Test
    public void dateSpinnerShowsItsTimeZone() throws Exception
    {
        // Picks a zone whose offset at the epoch differs from the default zone, so a spinner that
        // ignored its zone would fail: a default offset of 0 gives GMT+05:00, anything else gives
        // GMT.
        TimeZone tz = TimeZone.getTimeZone((TimeZone.getDefault().getOffset(0L) == 0)? "GMT+05:00" : "GMT");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        fmt.setTimeZone(tz);
        final String text[] = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            VSpinner s = new VSpinner(new DateTime(0L), tz);
            text[0] = ((JSpinner.DateEditor)((JSpinner)s.getSpinner()).getEditor()).getTextField().getText();
        });
        // The expected text is the epoch in the chosen zone, "1970/01/01 05:00" for GMT+05:00 or
        // "1970/01/01 00:00" for GMT.
        assertEquals(fmt.format(new Date(0L)), text[0]);
    }

    @Test
    public void listViewerNextWithNoSelectionTakesFirstItem()
    {
        VListViewer lv = new VListViewer("Items");
        lv.setListItems(new VListItem[] { new VListItem("a", "A") });
        // With no selection, moving to the next item must select the first one instead of doing
        // nothing.
        lv.selectNext(false);
        assertEquals("a", lv.getSelectedItem().getKey());
    }

    @Test
    public void treeNodesKeepOwnEnabledStateAndTipFollowsBorder() throws Exception
    {
        VTreeNode parent = new VTreeNode("parent", true);
        VTreeNode off = new VTreeNode("off");
        off.setEnabled(false);
        parent.add(off);
        // A node disabled before it was added keeps that state after joining the parent.
        assertFalse(off.isEnabled());
        VTreeNode child = new VTreeNode("child");
        parent.setEnabled(false);
        parent.add(child);
        parent.setEnabled(true);
        // The child was added while the parent was disabled; re-enabling the parent must leave the
        // child enabled.
        assertTrue(child.isEnabled());

        // tool tip of a node in a titled, bordered tree
        VTree tree = new VTree("Title", "Label", true);
        VTreeNode a = new VTreeNode("a");
        a.setToolTipText("tip-a");
        VTreeNode b = new VTreeNode("b");
        b.setToolTipText("tip-b");
        tree.addNode(null, a);
        tree.addNode(null, b);
        JFrame f = new JFrame();
        f.add(tree);
        f.setSize(300, 300);
        f.setVisible(true);
        final String tip[] = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            f.validate();
            JTree jt = tree.getJTree();
            Rectangle r = jt.getRowBounds(0);
            // The mouse point is 2 pixels inside row 0's bounds, so the tip must be node a's even
            // though the tree sits inside a title and border.
            MouseEvent me = new MouseEvent(jt, MouseEvent.MOUSE_MOVED, 0L, 0, r.x + 2, r.y + 2, 0, false);
            tip[0] = jt.getToolTipText(me);
        });
        f.dispose();
        assertEquals("tip-a", tip[0]);
    }

    @Test
    public void tableWithMoreThanSixteenColumnsAnswersEditable()
    {
        VTable t = new VTable(null, null, false);
        String names[] = new String[20];
        for (int i = 0; i < names.length; i++) { names[i] = "C" + i; }
        t.setColumnNames(names);
        t.addRow(new VTable.VTableRowAdapter());
        // Column 18 lies past the first sixteen columns; the table must still answer for it.
        assertTrue(t.isCellEditable(0, 18));
        JTable jt = t.getJTable();
        // The table is given a width so the renderer is prepared for a cell that has real space.
        jt.setSize(1200, 100);
        assertNotNull(jt.prepareRenderer(jt.getCellRenderer(0, 18), 0, 18));
    }

}
