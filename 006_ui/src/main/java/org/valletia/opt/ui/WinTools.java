package org.valletia.opt.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class WinTools
{

    public WinTools()
    {
        super();
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if this window, or any window it owns, is focused
    *** @param w  The window to check
    *** @return True if the window is focused
    **/
    public static boolean isWindowFocused(Window w)
    {
        
        /* invalid? */
        if (w == null) {
            return false;
        } else 
        
        /* focused? */
        if (w.isFocused()) {
            return true;
        }
        
        /* check child owned windows */
        Window childWin[] = w.getOwnedWindows();
        // The null check and the length check guard the loop. Owned windows are searched
        // depth-first, so a focused window at any ownership depth counts.
        if ((childWin != null) && (childWin.length > 0)) {
            for (int i = 0; i < childWin.length; i++) {
                if (WinTools.isWindowFocused(childWin[i])) {
                    return true;
                }
            }
        }
        
        /* not focused */
        return false;

    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the parent Window of the specified Component
    *** @param c  A child component of the Window to return
    *** @return The parent Window (null if there is no parent Window)
    **/
    public static Window getParentWindow(Component c)
    {
        if (c == null) {
            return null;
        } else
        if (c instanceof Window) {
            // A component that is already a Window is returned as-is, not its enclosing window.
            return (Window)c;
        } else {
            // This returns the nearest Window found up the getParent chain, or null if there is
            // none.
            return (Window)SwingUtilities.getAncestorOfClass(Window.class, c);
        }
    }

    /**
    *** Returns the parent Dialog of the specified Component
    *** @param c  A child component of the Dialog to return
    *** @return The parent Dialog (null if there is no parent Dialog)
    **/
    public static Dialog getParentDialog(Component c)
    {
        if (c == null) {
            return null;
        } else
        if (c instanceof Dialog) {
            // A Dialog argument is returned as itself. Otherwise the nearest enclosing Dialog is
            // returned, or null.
            return (Dialog)c;
        } else {
            return (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, c);
        }
    }

    /**
    *** Returns the parent Frame of the specified Component
    *** @param c  A child component of the Frame to return
    *** @return The parent Frame (null if there is no parent Frame)
    **/
    public static Frame getParentFrame(Component c)
    {
        if (c == null) {
            return null;
        } else
        if (c instanceof Frame) {
            // A Frame argument is returned as itself. Otherwise the nearest enclosing Frame is
            // returned, or null.
            return (Frame)c;
        } else {
            return (Frame)SwingUtilities.getAncestorOfClass(Frame.class, c);
        }
    }

    // ------------------------------------------------------------------------

}
