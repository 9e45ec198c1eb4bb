/*
 * Shows a TailOutput in a visible frame, points it at a temp log file, and checks the text after
 * the first read and again after an append.
 */
package org.valletia.opt.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.swing.JFrame;

import org.junit.Test;

/** TailOutput (LogFile/Tomcat/DCServer pages): first read from 'max' bytes before the end at the next line, then appends (needs a display: Xvfb) */
public class TailOutputTest
{

    private static String waitForText(TailOutput to, String end) throws Exception
    {
        // Polls every 250 ms for up to 10 s. The last text is returned even on timeout, so the
        // assertion shows what was seen.
        String text = "";
        for (int i = 0; (i < 40) && !text.endsWith(end); i++) {
            Thread.sleep(250L);
            text = to.getTextInterface().getText();
        }
        return text;
    }

    @Test
    public void testTailsFileAsItGrows() throws Exception
    {
        File log = File.createTempFile("tail", ".log");
        Files.writeString(log.toPath(), "line-one-aaaaaaaa\nline-two-bbbbbbbb\nline-three\n");
        TailOutput to = new TailOutput();
        JFrame frame = new JFrame();
        frame.add(to);
        frame.setVisible(true);
        try {
            to.setTailFile(log, 20L);
            to.refresh();
            // The file holds 47 bytes and 20 are kept, so reading starts at byte 27, inside the
            // second line; only 'line-three' is shown after '...'.
            assertEquals("...\nline-three\n", waitForText(to, "line-three\n"));
            // The '\r' is dropped, so the appended line shows as 'x4\n'.
            Files.writeString(log.toPath(), "x4\r\n", StandardOpenOption.APPEND); // text stays within the 20 bytes kept
            // Pushes the modification time 5 s ahead so the append is seen as a change.
            log.setLastModified(System.currentTimeMillis() + 5000L);
            assertEquals("...\nline-three\nx4\n", waitForText(to, "x4\n"));
        } finally {
            frame.dispose();
        }
    }

}
