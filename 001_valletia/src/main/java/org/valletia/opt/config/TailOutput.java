/*
 * Shows the end of a text file in a read-only monospaced text area and keeps appending what is
 * added to it. refresh starts one daemon thread. Every two seconds, while the area sits in a
 * window, that thread runs _updateLogOutput through MethodAction.invokeAndWait. Between polls the
 * area keeps a byte offset and the file's modification time, so each poll appends only the new
 * bytes, and appendText then applies the size limit. setTailFile clears both values. The next poll
 * then starts over, and for a large file it shows only about the last tailMaxSize bytes, starting
 * at the beginning of a line.
 */
package org.valletia.opt.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.valletia.opt.ui.VTextArea;
import org.valletia.opt.ui.WinTools;
import org.valletia.util.MethodAction;
import org.valletia.util.Print;

public class TailOutput
    extends VTextArea
{
    
    // ------------------------------------------------------------------------

    private static final long       MAX_TAIL_SIZE       = 250000L;

    /**
     * Created once by refresh and never stopped. The thread is a daemon, so it ends with the JVM.
     */
    private Thread                  tailLogThread       = null;
    private File                    tailOutFile         = null; 
    /**
     * A value that is zero or negative is replaced by the 250000 default in setMaxLogSize.
     */
    private long                    tailMaxSize         = MAX_TAIL_SIZE; 
    /**
     * 0 means nothing has been read from the current file yet, which triggers the initial read.
     */
    private long                    tailModTime         = 0L;
    /**
     * Byte offset where the next poll starts reading.
     */
    private long                    tailPointer         = 0L;

    public TailOutput()
    {
        super("", null, true);
        this.setTextFont(VTextArea.FONT_MONOSPACED_PLAIN);
        this.setReadOnly(true);
        this.setLineWrap(false);
    }

    // ------------------------------------------------------------------------

    public void setTailFile(File tailFile, long maxLogSize)
    {
        this.setMaxLogSize(maxLogSize);
        this.setTailFile(tailFile);
    }

    public void setMaxLogSize(long maxLogSize)
    {
        this.tailMaxSize = (maxLogSize > 0L)? maxLogSize : MAX_TAIL_SIZE;
    }

    public long getMaxLogSize()
    {
        return this.tailMaxSize;
    }
    
    public void setTailFile(File tailFile)
    {
        // Clears the text and resets the offset and time, so the next poll does a full initial
        // read of the new file.
        this.setText("");
        this.tailOutFile    = tailFile;
        this.tailModTime    = 0L;
        this.tailPointer    = 0L;
        this.setTitle("Tail:  " + this.tailOutFile);
    }

    public File getTailFile()
    {
        return this.tailOutFile;
    }

    // ------------------------------------------------------------------------

    @Override
    public void appendText(String text, boolean moveCaret)
    {
        super.appendText(text, moveCaret);
        // Each append is followed by setTextLength with the byte limit cast to int, which counts
        // in characters.
        this.setTextLength((int)this.tailMaxSize);
    }

    private void _updateLogOutput()
        throws IOException
    {
        FileInputStream fis = null;
        try {
            if ((this.tailOutFile != null) && this.tailOutFile.isFile()) {
                if (this.tailModTime <= 0L) {
                    fis = new FileInputStream(this.tailOutFile);
                    if ((this.tailMaxSize > 0L) && (this.tailOutFile.length() > this.tailMaxSize)) {
                        // For example, a 300000-byte file with a 250000 limit starts at byte
                        // 50000. The rest of that partial line is skipped, and "..." marks the
                        // cut.
                        this.tailPointer = this.tailOutFile.length() - this.tailMaxSize;
                        try {
                            fis.getChannel().position(this.tailPointer);
                            // - skip to the start of the next line
                            for (;;) {
                                int ch = fis.read();
                                if ((ch == '\n') || (ch < 0)) { break; }
                            }
                            this.setText("...\n");
                        } catch (IllegalArgumentException iae) {
                            Print.logError("Invalid file position specified: " + this.tailPointer);
                        }
                    } else {
                        this.tailPointer = 0L;
                    }
                } else
                if (this.tailOutFile.lastModified() <= this.tailModTime) {
                    return;
                } else {
                    fis = new FileInputStream(this.tailOutFile);
                    try {
                        // Resumes where the previous read ended; a truncated or replaced shorter
                        // file is read from its start.
                        if (this.tailPointer > this.tailOutFile.length()) { this.tailPointer = 0L; }
                        fis.getChannel().position(this.tailPointer);
                    } catch (IllegalArgumentException iae) {
                        Print.logError("Invalid file position specified: " + this.tailPointer);
                    }
                }
                StringBuffer sb = new StringBuffer();
                for (;;) {
                    // Each byte becomes one char, so multi-byte characters are not decoded.
                    // Carriage returns are dropped, so CRLF lines appear with LF only.
                    int ch = fis.read();
                    if (ch < 0) {
                        break;
                    } else
                    if (ch == '\r') {
                        // - ignore
                    } else {
                        sb.append((char)ch);
                    }
                }
                this.appendText(sb.toString(),true);
                // The next poll starts where this read ended, with the timestamp as of this read.
                this.tailPointer = fis.getChannel().position();
                this.tailModTime = this.tailOutFile.lastModified();
            }
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Throwable th) {}
            }
        }
    }
    
    // ------------------------------------------------------------------------

    public void refresh()
    {
        // Only the first call creates the thread. Later calls just reposition the cursor.
        if (this.tailLogThread == null) {
            final Runnable updateOutput = new Runnable() {
                public void run() {
                    try {
                        _updateLogOutput();
                    } catch (Throwable th) {
                        Print.logException("Error", th);
                    }
                }
            };
            /* start the thread */
            this.tailLogThread = new Thread() {
                public void run() {
                    for (;;) {
                        // Polling is skipped while the area has no parent window, but the loop
                        // keeps sleeping and checking.
                        if (WinTools.getParentWindow(TailOutput.this) != null) {
                            try {
                                // Errors raised inside the update are logged by updateOutput.
                                // Anything thrown by the invoke call itself is ignored, so the
                                // loop keeps going.
                                MethodAction.invokeAndWait(updateOutput);
                            } catch (Throwable th) {
                                // ignore
                            }
                        }
                        try {
                            Thread.sleep(2000L);
                        } catch (Throwable th) {
                            // interrupted
                        }
                    }
                }
            };
            this.tailLogThread.setDaemon(true); // does not keep the JVM running
            this.tailLogThread.start();
        }
        this.setCursorPosition(-1);
    }

    // ------------------------------------------------------------------------

}
