/*
 * Writes leveled log messages to stderr and formatted plain text to stdout. Each log call goes
 * through log, which drops levels above logLevel. For levels at or below logHeaderLevel it adds a
 * level and time header, and optionally the caller frame. String.format runs only when arguments
 * are given, and output is printed under a lock on the class. The level, header and frame settings
 * are static and shared by all callers.
 */
package org.valletia.util;

import java.io.PrintStream;

/**
*** Logging and console output: leveled log messages (to stderr) and plain printed lines (to stdout)
**/
public class Print
{

    // ------------------------------------------------------------------------

    public static final int LOG_OFF         = 0;
    public static final int LOG_FATAL       = 1;
    public static final int LOG_ERROR       = 2;
    public static final int LOG_WARN        = 3;
    public static final int LOG_INFO        = 4;
    public static final int LOG_DEBUG       = 5;
    public static final int LOG_ALL         = 6;

    /**
     * Indexed by the LOG_ constants, so the names must stay in the same order as their values.
     */
    private static final String LEVEL_NAMES[] = { "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "ALL" };

    private static int     logLevel          = LOG_INFO;
    private static int     logHeaderLevel    = LOG_INFO;
    private static int     includeStackFrame = 1;

    /**
    *** A receiver of printed text (e.g. a GUI log pane)
    **/
    public interface RedirectStream
    {
        public void print(String s);
    }

    // ------------------------------------------------------------------------

    /* parse a level name ("info", "debug", ...) or number, else the default */
    public static int parseLogLevel(String val, int dft)
    {
        // Names are checked before numbers: "warn" gives 3, "4" gives 4, and anything else gives
        // the default.
        String v = StringTools.trim(val).toUpperCase();
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            if (LEVEL_NAMES[i].equals(v)) { return i; }
        }
        return StringTools.parseInt(v, dft);
    }

    public static void setLogLevel(int level)
    {
        Print.logLevel = level;
    }

    public static void setLogHeaderLevel(int level)
    {
        Print.logHeaderLevel = level;
    }

    /* set whether the caller's class/method is shown in log messages, returns the previous setting */
    public static int setIncludeStackFrame(int inclFrame)
    {
        // Any value above zero turns the frame on.
        int prev = Print.includeStackFrame;
        Print.includeStackFrame = inclFrame;
        return prev;
    }

    // ------------------------------------------------------------------------

    private static String format(String msg, Object args[])
    {
        // With no arguments the message is used as is, so a literal '%' is printed unchanged.
        if ((args == null) || (args.length == 0) || (msg == null)) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (Throwable th) {
            // A pattern that does not match its arguments falls back to the raw message.
            return msg;
        }
    }

    /* "[class.method:line]" of the first caller outside this class */
    private static String callerFrame()
    {
        for (StackTraceElement ste : new Throwable().getStackTrace()) {
            // Skips Print's own frames, so the first other class is the one that called a log
            // method.
            if (!ste.getClassName().equals(Print.class.getName())) {
                String cn = ste.getClassName();
                // The package is cut off to leave the simple class name, e.g.
                // "[Payload.readBytes:57] ".
                return "[" + cn.substring(cn.lastIndexOf('.') + 1) + "." + ste.getMethodName() + ":" + ste.getLineNumber() + "] ";
            }
        }
        return "";
    }

    private static void log(int level, String msg, Object args[])
    {
        // Higher numbers are more verbose, so at the default INFO the DEBUG and ALL levels are
        // dropped.
        if (level > Print.logLevel) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // With the default header level, every message that passes the level check gets the
        // header.
        if (level <= Print.logHeaderLevel) {
            sb.append("[").append(LEVEL_NAMES[level]).append("|");
            sb.append(new DateTime(DateTime.getCurrentTimeSec()).toString()).append("] ");
            if (Print.includeStackFrame > 0) {
                sb.append(Print.callerFrame());
            }
        }
        sb.append(Print.format(msg, args));
        PrintStream out = System.err;
        // The lock keeps lines from concurrent threads from interleaving.
        synchronized (Print.class) {
            out.println(sb.toString());
            out.flush();
        }
    }

    public static void logFatal(String msg, Object... args)
    {
        Print.log(LOG_FATAL, msg, args);
    }

    public static void logError(String msg, Object... args)
    {
        Print.log(LOG_ERROR, msg, args);
    }

    public static void logWarn(String msg, Object... args)
    {
        Print.log(LOG_WARN, msg, args);
    }

    public static void logInfo(String msg, Object... args)
    {
        Print.log(LOG_INFO, msg, args);
    }

    public static void logDebug(String msg, Object... args)
    {
        // In debug mode, debug messages are raised to INFO so they pass the default level.
        if (RTConfig.isDebugMode()) {
            Print.log(LOG_INFO, msg, args);
        } else {
            Print.log(LOG_DEBUG, msg, args);
        }
    }

    /* an error message with the exception's stack trace */
    public static void logException(String msg, Throwable th)
    {
        Print.log(LOG_ERROR, msg, null);
        // The stack trace goes to stderr only when ERROR passes the current level, and it is
        // printed outside the lock.
        if ((th != null) && (LOG_ERROR <= Print.logLevel)) {
            th.printStackTrace();
        }
    }

    /* a message with the current stack, so the caller's caller can be found */
    public static void logStackTrace(String msg)
    {
        // The new Throwable captures the current stack for printing.
        Print.logStackTrace(msg, new Throwable("Stack trace"));
    }

    public static void logStackTrace(String msg, Throwable th)
    {
        Print.log(LOG_WARN, msg, null);
        // Unlike logException, this prints the trace whenever th is non-null, whatever the level.
        if (th != null) {
            th.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------

    /* plain line to stdout */
    public static void println(String msg)
    {
        // No arguments are passed, so msg is never run through String.format.
        Print.sysPrintln(msg);
    }

    public static void sysPrint(String msg, Object... args)
    {
        System.out.print(Print.format(msg, args));
        System.out.flush();
    }

    public static void sysPrintln(String msg, Object... args)
    {
        System.out.println(Print.format(msg, args));
        System.out.flush();
    }

}
