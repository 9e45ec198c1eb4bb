package org.valletia.opt.ui;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

/**
*** Dialogs and test windows (VTest, VIcon, KeyEntryDialog, the progress dialog)
**/

public class VDialogTest
{

    @Test
    public void showTestComponentReturnsAndShowsComponentAndMenu()
    {
        JLabel c = new JLabel("content");
        JMenu m = new JMenu("Hello World");
        VDialog.showTestComponent(c, m); // VTest -VMenu: must not block
        VDialog d = (VDialog)SwingUtilities.getWindowAncestor(c);
        try {
            assertTrue(d.isShowing() && !d.isModal());
            assertSame(m, d.getJMenuBar().getMenu(0));
            assertEquals(new Dimension(400, 400), d.getSize());
        } finally {
            d.dispose(); // hiding would end the JVM (exit on close)
        }
    }

    @Test
    public void modalShowBlocksUntilHiddenAndDoNothingOnCloseStaysOpen() throws Exception
    {
        final VDialog d = new VDialog((Frame)null, "Modal", true);
        d.setDoNothingOnClose();
        d.centerOnScreen(200, 100);
        final boolean stillShowing[] = new boolean[1];
        Timer t = new Timer(300, ae -> {
            d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
            stillShowing[0] = d.isShowing();
            d.setVisible(false);
        });
        t.setRepeats(false);
        t.start();
        long start = System.currentTimeMillis();
        d.show();
        assertTrue(System.currentTimeMillis() - start >= 250);
        assertTrue(stillShowing[0]);
        assertFalse(d.isShowing());
        d.dispose();
    }

}
