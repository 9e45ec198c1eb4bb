package org.valletia.opt.ui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.JSplitPane;

import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** VShell
**/

public class VShell
    extends VBox
{
    
    // ------------------------------------------------------------------------

    private static final boolean SHELL_EXEC = true; // Runtime.exec(String,...)

    // ------------------------------------------------------------------------

    private VTextArea       stdoutTA        = null;
    private VTextArea       stdout          = null;
    private VTextArea       stderrTA        = null;
    private VTextArea       stderr          = null;
    private VSplitPane      splitView       = null;
    private VTextField      stdin           = null;
    
    private Process         process         = null;
    /**
     * True while no command is running. It is set back to true by the first output reader that
     * finishes.
     */
    private boolean         processComplete = true;
    private int             lastExitStatus  = -1;
    
    /**
    *** Constructor
    **/
    public VShell()
    {
        this(null, null, false, true, false);
    }

    /**
    *** Constructor
    *** @param title  The VBox title
    *** @param label  The border label 
    *** @param bordered  True to display border
    **/
    public VShell(String title, String label, boolean bordered)
    {
        this(title, label, bordered, true, false);
    }

    /**
    *** Constructor
    *** @param title  The VBox title
    *** @param label  The border label 
    *** @param bordered  True to display border
    *** @param combineStdoutStderr  True to combine STDOUT/STDERR
    *** @param showStdin  True to display STDIN field
    **/
    public VShell(String title, String label, boolean bordered, boolean combineStdoutStderr, boolean showStdin)
    {
        super(title, label, bordered);

        /* stdout text area */
        String stdoutTitle = combineStdoutStderr? null : "stdout";
        // Only the separate stdout area gets a titled border. A null title gives none.
        this.stdoutTA = new VTextArea(stdoutTitle, null, !StringTools.isBlank(stdoutTitle));
        this.stdoutTA.setTextFont(FONT_MONOSPACED_PLAIN);
        this.stdoutTA.setReadOnly(true);
        this.stdoutTA.setLineWrap(true);
        this.stdout = this.stdoutTA;

        /* stderr text area */
        if (!combineStdoutStderr) {
            String stderrTitle = "stderr";
            this.stderrTA = new VTextArea(stderrTitle, null, !StringTools.isBlank(stderrTitle));
            this.stderrTA.setTextFont(FONT_MONOSPACED_PLAIN);
            this.stderrTA.setReadOnly(true);
            this.stderrTA.setLineWrap(true);
            this.stderr = this.stderrTA;
        } else {
            this.stderrTA = null;
            // When combined, both streams append to the stdout area.
            this.stderr   = this.stdoutTA;
        }

        /* display area */
        this.setGBCX(0.5, 0, 1);
        this.setGBCY(0.5, 0, 1);
        if (this.stderrTA != null) {
            this.splitView = new VSplitPane(JSplitPane.VERTICAL_SPLIT, this.stdoutTA, this.stderrTA);
            this.splitView.setContinuousLayout(true);
            // A weight of 1.0 gives all extra height to the stdout pane on top.
            this.splitView.setResizeWeight(1.0);
            this.add(this.splitView, this.getDefaultGBC());
        } else {
            this.add(this.stdoutTA, this.getDefaultGBC());
        }

        /* STDIN field */
        if (showStdin) {
            this.stdin = new VTextField("stdin", null, true);
            this.setGBCX(0.5, 0, 1);
            this.setGBCY(0.0, 1, 1);
            this.add(this.stdin, this.getDefaultGBC());
            // Enter runs the field text as a command and then clears the field.
            this.stdin.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    String s = VShell.this.stdin.getText();
                    VShell.this.exec(s);
                    VShell.this.stdin.setText("");
                }
            });
        }

    }

    // ------------------------------------------------------------------------

    /**
    *** Combines or separates output displays
    *** @param c True to combine stdout/stderr displays, false to separate them
    **/
    public void combineOutput(boolean c)
    {
        if (c) {
            // Only takes effect for later exec calls. Each exec passes the current stdout and
            // stderr targets to its readers when it starts.
            this.stderr = this.stdoutTA;
            if (this.stderrTA != null) {
                this.stderrTA.setVisible(false);
                this.stdoutTA.setTitle("stdout/stderr");
            }
        } else {
            if (this.stderrTA != null) {
                this.stderr = this.stderrTA;
                this.stderrTA.setVisible(true);
                this.stdoutTA.setTitle("stdout");
            } else {
                Print.logError("Stdout already ommitted from this view");
            }
        }
    }

    /**
    *** Enables standard input commands
    *** @param hide  True to hide/disable standard input field
    **/
    public void setStdinHidden(boolean hide)
    {
        if (this.stdin != null) {
            this.stdin.setVisible(!hide);
        } else
        if (!hide) {
            Print.logWarn("Stdin field not defined");
        }
    }

    /**
    *** Sets line wrap
    *** @param wrap  True to enable line wrap
    **/
    public void setLineWrap(boolean wrap)
    {
        if (this.stdoutTA != null) {
            this.stdoutTA.setLineWrap(wrap);
        }
        if (this.stderrTA != null) {
            this.stderrTA.setLineWrap(wrap);
        }
    }

    /**
    *** Gets the stdout output display
    **/
    public VTextArea getStdoutTextArea()
    {
        return this.stdoutTA;
    }

    /**
    *** Gets the stderr output display (null if combined with stdout)
    **/
    public VTextArea getStderrTextArea()
    {
        return this.stderrTA;
    }

    // ------------------------------------------------------------------------

    /**
    *** Executes a command and waits for completion
    *** @param cmdStr  The command to execute
    *** @return The result status code of the command upon completion
    **/
    public int execCommand(String cmdStr)
        throws InterruptedException
    {
        Process proc = this._exec(cmdStr);
        if (proc != null) {
            // Blocks the calling thread. If that thread is the event thread, output queued with
            // EventQueue.invokeLater appears only after this returns.
            proc.waitFor();
            return proc.exitValue();
        } else {
            // -1 means nothing was started: a null or blank command, an empty array, or an exec
            // failure.
            return -1;
        }
    }

    /**
    *** Executes a command array and waits for completion
    *** @param cmdArray  The command to execute
    *** @return The result status code of the command upon completion
    **/
    public int execCommand(String cmdArray[])
        throws InterruptedException
    {
        Process proc = this._exec(cmdArray);
        if (proc != null) {
            proc.waitFor();
            return proc.exitValue();
        } else {
            return -1;
        }
    }

    /**
    *** Executes a command and returns
    *** @param cmdStr  The command to execute
    *** @return The spawned Process
    **/
    public Process exec(String cmdStr)
    {
        return this._exec(cmdStr);
    }

    /**
    *** Executes a command array and returns
    *** @param cmdArray  The command to execute
    *** @return The spawned Process
    **/
    public Process exec(String cmdArray[])
    {
        return this._exec(cmdArray);
    }
    
    private Process _exec(Object cmd) // String or String[]
    {
        // reset process state (the process counts as running once it has started)
        this.lastExitStatus = -1;

        /* null command? */
        String   cmdArray[] = null;
        String   cmdStr     = null;
        if (cmd == null) {
            return null;
        } else
        if (cmd instanceof String) {
            cmdStr = (String)cmd;
            if (StringTools.isBlank(cmdStr)) {
                return null;
            }
        } else
        if (cmd instanceof String[]) {
            cmdArray = (String[])cmd;
            if (ListTools.isEmpty(cmdArray) || StringTools.isBlank(cmdArray[0])) {
                return null;
            }
        } else {
            return null;
        }

        /* exec */
        try {
            // A single String is split on whitespace with no shell quoting. An array passes each
            // argument as it is.
            this.process = (cmdStr != null)? Runtime.getRuntime().exec(cmdStr) : Runtime.getRuntime().exec(cmdArray);
            this.processComplete = false;
            // One reader thread per stream. Each one calls _execFinished when its stream ends.
            this._outputReader("stdout", this.process.getInputStream(), this.stdout);
            this._outputReader("stderr", this.process.getErrorStream(), this.stderr);
            return this.process;
        } catch (IOException ioe) {
            // A failed start, for example an unknown program, is logged and returns null.
            Print.logError("Unable to execute command: " + ioe);
            return null;
        } catch (IllegalArgumentException iae) {
            Print.logError("Invalid command: " + iae);
            return null;
        }
    }

    private void _execFinished(OutputReader r)
    {
        // Both reader threads reach this point. The flag lets only the first one record the exit
        // status and schedule execFinished, so it runs once per process. Readers of an earlier
        // process leave the current one alone.
        synchronized (this) {
            if (!this.processComplete && (r.process == this.process)) {
                this.processComplete = true;
                this.lastExitStatus = r.getExitStatus();
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        // Runs on the event thread, so overrides may update Swing components.
                        VShell.this.execFinished(lastExitStatus);
                    }
                });
            }
        }
    }

    /**
    *** Post exec finished handler
    *** @param exitStatus  The process exit status
    **/
    protected void execFinished(int exitStatus)
    {
        // Override to react to process completion. Called once per process, on the event thread.
        Print.logDebug("Process finished [%d]", exitStatus);
    }

    /**
    *** Returns true if the spawned Process is complete
    *** @return  True if the spawned Process is complete
    **/
    public boolean isExecFinished()
    {
        boolean finished = true;
        synchronized (this) {
            finished = this.processComplete;
        }
        return finished;
    }

    /**
    *** Returns the exit status of the spawned Process
    *** @return  The exit status of the spawned Process
    **/
    public int getExitStatus()
    {
        int exitStatus = -1;
        synchronized (this) {
            exitStatus = this.lastExitStatus;
        }
        return exitStatus;
    }

    // ------------------------------------------------------------------------
    
    private void _outputReader(String title, InputStream input, VTextArea textArea)
    {
        // The reader is final so the thread body can use it.
        final OutputReader r = new OutputReader(title, input, textArea);
        final Thread tt = new Thread(new Runnable() {
            public void run() {
                VShell.this._outputReaderThread(r);
                VShell.this._execFinished(r); // call only if not already finished
            }
        });
        tt.start();
    }

    private void _outputReaderThread(OutputReader outReader)
    {
        int     exitStatus  = -1;
        boolean isDone      = false;
        char    ch[]        = new char[1000];
        for (;;) {
            boolean didRead = false;
            try {
                // The read blocks until output arrives. It returns -1 at end of stream, which
                // counts as an empty read.
                int len = outReader.getReader().read(ch, 0, ch.length);
                if (len > 0) {
                    didRead = true;
                    outReader.appendTextToBuffer(new String(ch, 0, len));
                }
            } catch (IOException ioe) {
                Print.logError("'" + outReader.getTitle() + "' read error");
            }
            // The loop ends only on an empty read after the exit was already seen. This gives at
            // least one more read after exit, so output written just before exit is drained.
            if (!didRead) {
                if (isDone) {
                    outReader.setExitStatus(exitStatus);
                    try { outReader.getReader().close(); } catch (IOException ioe) { /* ignore */ }
                    return;
                }
                try {
                    // exitValue throws while the process runs, leaving isDone false.
                    exitStatus = outReader.process.exitValue();
                    isDone = true;
                } catch (IllegalThreadStateException itse) {
                    // process is still running
                }
                // sleep a bit
                try {
                    // Polls every 100 ms until the process exits.
                    Thread.sleep(100L);
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
    }

    private class OutputReader
    {
        private String          title           = null;
        private Reader          reader          = null;
        private VTextArea       textArea        = null;
        private StringBuffer    buffer          = null;
        private boolean         pendingOutput   = false;
        private int             exitStatus      = -1;
        private boolean         streamEnded     = false;
        private Process         process         = VShell.this.process; // the process this reader reads
        public OutputReader(String title, InputStream input, VTextArea text) {
            this.title      = title;
            // Decodes the stream with the platform default charset.
            this.reader     = new BufferedReader(new InputStreamReader(input));
            this.textArea   = text;
            this.buffer     = new StringBuffer();
            this.exitStatus = -1;
        }
        public String getTitle() {
            return this.title;
        }
        public Reader getReader() {
            return this.reader;
        }
        public void appendTextToBuffer(String text) {
            synchronized (this) {
                StringBuffer sb = this.buffer;
                // At most one flush is queued on the event thread at a time. Text arriving before
                // it runs just accumulates in the buffer.
                if (!this.pendingOutput) {
                    this.pendingOutput = true;
                    sb.append(text);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            OutputReader.this.appendBufferToTextArea();
                        }
                    });
                } else {
                    sb.append(text); // append to buffer
                }
            }
        }
        private void appendBufferToTextArea() {
            synchronized (this) {
                StringBuffer sb = this.buffer;
                if (sb.length() > 0) {
                    // Only whole lines are flushed; a partial line waits for its newline. For
                    // example, "ab\ncd" appends "ab\n" and keeps "cd". A partial line is flushed
                    // once it exceeds 256 characters, or when the stream has ended.
                    int x = this.streamEnded? (sb.length() - 1) : sb.lastIndexOf("\n");
                    if (x >= 0) {
                        String s = sb.substring(0, x + 1);
                        this.textArea.appendText(s, true);
                        sb.delete(0, x + 1);
                    } else
                    if (sb.length() > 256) {
                        String s = sb.toString();
                        this.textArea.appendText(s, true);
                        sb.setLength(0);
                    }
                }
                // Cleared inside the lock so the next append schedules a new flush.
                this.pendingOutput = false;
            }
        }
        public void setExitStatus(int exitStatus) {
            // Written and later read by the same reader thread, before _execFinished is called.
            this.exitStatus = exitStatus;
            // The stream has ended, so a last partial line is flushed too.
            synchronized (this) { this.streamEnded = true; }
            this.appendTextToBuffer("");
        }
        public int getExitStatus() {
            return this.exitStatus;
        }
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /**
    *** Testing main
    *** @param argv  The command line arguments
    **/
    public static void main(String argv[])
    {
        // The arguments are joined with spaces into one command string, which exec splits on
        // whitespace again.
        StringBuffer cmd = new StringBuffer();
        for (int i = 0; i < argv.length; i++) {
            if (cmd.length() > 0) { cmd.append(" "); }
            cmd.append(argv[i]);
        }
        VShell shell = new VShell(null,null,false,true,true);
        shell.combineOutput(true);
        shell.setStdinHidden(false);
        Print.logInfo("Showing window ...");
        VFrame.showTestComponent(shell, 800, 400);
        shell.exec(cmd.toString());
    }

}
