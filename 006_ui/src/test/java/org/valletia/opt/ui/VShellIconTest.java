/*
 * Tests for VShell and VFileChooser. The shell test runs real commands and polls the stdout text
 * area on the event thread until the expected output appears, giving up after about 5 seconds. The
 * chooser test checks the file filters on the chooser without showing it.
 */
package org.valletia.opt.ui;

import static org.junit.Assert.*;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.Test;

/**
*** VShell and VFileChooser
**/

public class VShellIconTest
{

    @Test
    public void shellShowsCommandOutput() throws Exception
    {
        // VShell.main: one command line, stdout and stderr combined in one text area
        VShell sh = new VShell(null, null, false, true, true);
        // Listing / and a missing directory writes to both streams: "usr" comes from stdout, and
        // the missing name comes from stderr.
        assertEquals(2, sh.execCommand("ls / /no-such-dir-vshell"));
        final String text[] = new String[] { "" };
        // Polls up to 50 times at 100 ms intervals and stops as soon as both texts appear.
        for (int i = 0; (i < 50) && !(text[0].contains("usr") && text[0].contains("no-such")); i++) {
            Thread.sleep(100L);
            SwingUtilities.invokeAndWait(() -> text[0] = (String)sh.getStdoutTextArea().getValue());
        }
        assertTrue(text[0], text[0].contains("usr") && text[0].contains("no-such-dir-vshell"));
        // a last line with no newline is shown too; a blank command leaves nothing running
        assertEquals(0, sh.execCommand("printf last-line-vshell"));
        for (int i = 0; (i < 50) && !text[0].endsWith("last-line-vshell"); i++) {
            Thread.sleep(100L);
            SwingUtilities.invokeAndWait(() -> text[0] = (String)sh.getStdoutTextArea().getValue());
        }
        assertTrue(text[0], text[0].endsWith("last-line-vshell"));
        // A blank command starts nothing and returns null, and the shell then reports that no
        // command is still running.
        assertNull(sh.exec("  "));
        assertTrue(sh.isExecFinished());
    }

    @Test
    public void fileChooserOffersOnlyGivenExtensions()
    {
        VFileChooser fc = new VFileChooser(new File("."), "Log Files", new String[] {"log","out"});
        FileFilter ff = fc.getFileFilter();
        assertTrue(ff.accept(new File("a.log")) && ff.accept(new File("b.out")));
        assertFalse(ff.accept(new File("c.txt")));
        // Only the extension filter is offered, because the constructor turns off the accept-all
        // filter.
        assertEquals(1, fc.getChoosableFileFilters().length);
    }

}
