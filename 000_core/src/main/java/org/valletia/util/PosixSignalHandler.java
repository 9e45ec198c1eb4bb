/*
 * Registers itself with the JVM for named POSIX signals and routes each received signal, by name,
 * to an overridable hook that by default only logs it.
 */
package org.valletia.util;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
*** Base class for handling POSIX signals ("SIGTERM", "HUP", ...)
**/
public class PosixSignalHandler
    implements SignalHandler
{

    // ------------------------------------------------------------------------

    public PosixSignalHandler()
    {
        super();
    }

    /* registers this handler for the named signals ("SIG" prefix optional) */
    public void handleSignal(String sigNames[])
        throws IllegalArgumentException
    {
        if (sigNames != null) {
            for (String sig : sigNames) {
                String n = StringTools.trim(sig).toUpperCase();
                // Signal names take no "SIG" prefix, so "sigterm" becomes "TERM"; an unknown name,
                // or one the JVM reserves, throws IllegalArgumentException.
                Signal.handle(new Signal(n.startsWith("SIG")? n.substring(3) : n), this);
            }
        }
    }

    /* dispatches a received signal */
    public void handle(Signal sig)
    {
        // getName returns the name without "SIG", which matches the form registered above.
        String n = sig.getName();
        if (n.equals("TERM")) {
            this.signal_TERM();
        } else
        if (n.equals("INT")) {
            this.signal_INT();
        } else
        if (n.equals("HUP")) {
            this.signal_HUP();
        } else {
            Print.logWarn("Unhandled signal: SIG" + n);
        }
    }

    // ------------------------------------------------------------------------

    protected void signal_TERM()
    {
        // Subclasses override these hooks to act on the signal.
        Print.logWarn("Received SIGTERM");
    }

    protected void signal_INT()
    {
        Print.logWarn("Received SIGINT");
    }

    protected void signal_HUP()
    {
        Print.logWarn("Received SIGHUP");
    }

}
