/*
 * Forwards macOS Quit and About menu events to one ActionListener as ActionEvents carrying
 * CMD_QUIT or CMD_ABOUT. The constructor registers the instance with the shared Application, so
 * creating it is enough.
 */
package org.valletia.extra.macosx;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MacAppListener extends ApplicationAdapter {
    public static final String CMD_QUIT     = "quit";
    public static final String CMD_ABOUT    = "about";
    private ActionListener actionListener   = null;
    public MacAppListener(ActionListener al) {
        this.actionListener = al;
        Application.getApplication().addApplicationListener(this);
    }
    public void handleQuit(ApplicationEvent ae) {
        if (this.actionListener != null) {
            this.actionListener.actionPerformed(new ActionEvent(this, 0, CMD_QUIT));
        }
        // Reporting the quit as unhandled cancels the system quit, which leaves the decision to
        // exit with the listener.
        ae.setHandled(false);
    }
    public void handleAbout(ApplicationEvent ae) {
        if (this.actionListener != null) {
            this.actionListener.actionPerformed(new ActionEvent(this, 0, CMD_ABOUT));
        }
        // Marking About as handled stops the default About box.
        ae.setHandled(true);
    }
}
