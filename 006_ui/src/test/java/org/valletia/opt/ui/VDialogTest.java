/*
 * Tests for VDialog, VFrame and VWindow that put real windows on screen, so they need a display.
 * They cover: showTestComponent returning without blocking; west-anchored buttons staying left;
 * moving exit-on-close and modal windows while shown; window hooks firing; and a modal dialog that
 * blocks until it is hidden. Windows are disposed at the end, never just hidden, because
 * exit-on-close windows end the JVM when hidden.
 */
package org.valletia.opt.ui;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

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
        // Must return straight away, since the dialog is non-modal.
        VDialog.showTestComponent(c, m); // VTest -VMenu: must not block
        // The label's window ancestor is the dialog that showTestComponent built internally, which
        // is the only way the test can reach it.
        VDialog d = (VDialog)SwingUtilities.getWindowAncestor(c);
        try {
            assertTrue(d.isShowing() && !d.isModal());
            assertSame(m, d.getJMenuBar().getMenu(0));
            // Matches the fixed 400x400 that showTestComponent passes to centerOnScreen.
            assertEquals(new Dimension(400, 400), d.getSize());
        } finally {
            // dispose is used because setVisible(false) on an exit-on-close dialog calls
            // System.exit.
            d.dispose(); // hiding would end the JVM (exit on close)
        }
    }

    @Test
    public void frameButtonsAnchoredWestStayLeft() throws Exception
    {
        VFrame f = new VFrame("West");
        f.setButtonAnchorWest();
        VButton ok = f.addButton(new VButton("OK"));
        f.setSize(500, 200);
        f.setVisible(true);
        // Validating on the event thread finishes the layout before the button's position is read.
        SwingUtilities.invokeAndWait(() -> f.validate());
        // In a 500-pixel-wide frame an east anchor would put the button near the right edge, so an
        // x below 50 shows it stayed left.
        assertTrue("x=" + ok.getX(), ok.getX() < 50);
        f.dispose();
    }

    @Test
    public void setBoundsOfShownWindowNeitherExitsNorBlocks() throws Exception
    {
        // exit-on-close frame moved while shown: the hide during the move must not exit the JVM
        VFrame f = new VFrame("Exit");
        f.setExitOnClose();
        f.setBounds(10, 10, 200, 100);
        f.setVisible(true);
        f.setBounds(20, 20, 300, 150);
        assertTrue(f.isShowing());
        // The exit flag is cleared before dispose so that tearing the frame down cannot end the
        // JVM.
        f.setDoNothingOnClose();
        f.dispose();

        // modal window moved while shown: setBounds returns while it stays up
        final VWindow w = new VWindow();
        w.setModal(true);
        w.setBounds(0, 0, 100, 100);
        final boolean showing[] = new boolean[1];
        // The timer fires on the event thread inside the modal loop started by show, moves the
        // window, records whether it is still showing, and then hides it.
        Timer move = new Timer(300, ae -> {
            w.setBounds(10, 10, 120, 120);
            showing[0] = w.isShowing();
            w.setVisible(false);
        });
        // If the move timer never hides the window, this timer does after 3 s so show cannot block
        // forever; it is stopped once show returns.
        Timer end = new Timer(3000, ae -> w.setVisible(false)); // ends a nested modal loop
        move.setRepeats(false);
        end.setRepeats(false);
        move.start();
        end.start();
        w.show();
        end.stop();
        assertTrue(showing[0]);
        w.dispose();
    }

    @Test
    public void windowHooksReachTheWindow()
    {
        final List<String> hooks = new ArrayList<String>();
        VWindow w = new VWindow() {
            protected void windowMoved()   { hooks.add("moved"); }
            protected void windowOpened()  { hooks.add("opened"); }
        };
        // Events are dispatched directly, so the hooks run without the window ever being shown;
        // the list must record them in dispatch order.
        w.dispatchEvent(new ComponentEvent(w, ComponentEvent.COMPONENT_MOVED));
        w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_OPENED));
        assertEquals(List.of("moved", "opened"), hooks);
        w.dispose();
    }

    @Test
    public void modalShowBlocksUntilHiddenAndDoNothingOnCloseStaysOpen() throws Exception
    {
        final VDialog d = new VDialog(null, "Modal", true);
        d.setDoNothingOnClose();
        d.centerOnScreen(200, 100);
        final boolean stillShowing[] = new boolean[1];
        // After 300 ms the timer sends a close request, which DO_NOTHING_ON_CLOSE must ignore, and
        // then ends the modal show by hiding the dialog.
        Timer t = new Timer(300, ae -> {
            d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
            stillShowing[0] = d.isShowing();
            d.setVisible(false);
        });
        t.setRepeats(false);
        t.start();
        long start = System.currentTimeMillis();
        d.show();
        // The 250 ms lower bound gives the 300 ms timer some slack while still showing that show
        // blocked.
        assertTrue(System.currentTimeMillis() - start >= 250);
        assertTrue(stillShowing[0]);
        assertFalse(d.isShowing());
        d.dispose();
    }

}
