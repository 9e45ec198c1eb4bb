package org.valletia.opt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.valletia.util.Print;
import org.valletia.util.RTConfig;

/**
*** Wrapper for JOptionPane
**/

public class VOptionPane
{

    // ------------------------------------------------------------------------
    
    public  static final int QUESTION_MESSAGE       = JOptionPane.QUESTION_MESSAGE;
    public  static final int INFO_MESSAGE           = JOptionPane.INFORMATION_MESSAGE;
    public  static final int INFORMATION_MESSAGE    = JOptionPane.INFORMATION_MESSAGE;
    public  static final int ERROR_MESSAGE          = JOptionPane.ERROR_MESSAGE;
    public  static final int WARNING_MESSAGE        = JOptionPane.WARNING_MESSAGE;

    public  static final int NO_OPTION              = JOptionPane.NO_OPTION;
    public  static final int YES_OPTION             = JOptionPane.YES_OPTION;
    public  static final int OK_OPTION              = JOptionPane.OK_OPTION;
    public  static final int CANCEL_OPTION          = JOptionPane.CANCEL_OPTION;

    public  static final int YES_NO_OPTION          = JOptionPane.YES_NO_OPTION;
    public  static final int YES_NO_CANCEL_OPTION   = JOptionPane.YES_NO_CANCEL_OPTION;
    public  static final int OK_CANCEL_OPTION       = JOptionPane.OK_CANCEL_OPTION;

    // ------------------------------------------------------------------------

    protected static void _displayErrorIfNotDispatchThread()
    {
        // Only logged, and only in debug mode; the call then goes ahead on the current thread.
        if (RTConfig.isDebugMode() && !EventQueue.isDispatchThread()) {
            Print.logStackTrace("VOptionPane invoked from a non-dispatch thread");
        }
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Displays a "Not Implemented" message.
    *** @param m  Additional message text to display
    **/
    public static void showNotImplemented(String m)
    {
        StringBuffer sb = new StringBuffer();
        // A null or empty message adds nothing, and the fixed text starts the dialog.
        if ((m != null) && !m.equals("")) {
            sb.append(m).append("\n");
        }
        sb.append("This feature is not yet available.\n");
        sb.append("Please check back soon.");
        showWarningDialog(null, sb.toString(), "Under Construction");
    }
    
    /**
    *** Displays a "Not Implemented" message.
    **/
    public static void showNotImplemented()
    {
        VOptionPane.showNotImplemented(null);
    }
    
    // ------------------------------------------------------------------------

    private static class TimedDialogDisposal
        implements ActionListener
    {
        /**
         * Closes a timed message dialog or popup when its timeout elapses, or earlier through
         * stop(). Which one it closes depends on the constructor used: a component inside a
         * dialog, or a popup.
         */
        private Component comp  = null;
        private Popup popup     = null;
        private javax.swing.Timer timer = null;
        private int timeout     = 0;
        public TimedDialogDisposal(Component c, long timeoutMS) {
            this.comp    = c;
            // The timeout is kept as an int. Integer.MAX_VALUE ms, about 24.8 days, is the largest
            // value it holds.
            this.timeout = (int)timeoutMS;
        }
        public TimedDialogDisposal(Popup p, long timeoutMS) {
            this.popup   = p;
            this.timeout = (int)timeoutMS;
        }
        public void start() {
            // One-shot timer. Calling start() again while it is pending restarts the countdown
            // instead of creating a second timer.
            if (this.timer == null) {
                this.timer = new javax.swing.Timer(this.timeout, this);
                this.timer.setRepeats(false);
                this.timer.start();
            } else {
                this.timer.restart();
            }
        }
        public void stop() {
            if (this.timer != null) {
                // stop() does more than cancel: it runs the disposal at once, then drops the
                // timer.
                this.timer.stop();
                this.actionPerformed(null);
                this.timer = null;
            }
        }
        public void actionPerformed(ActionEvent ae) {
            // Cleared first, so a stop() after the timer has fired finds no timer and does not run
            // the disposal again.
            this.timer = null;
            // Disposes the dialog that holds the label, found through WinTools, only while both
            // are still visible. A dialog the user already closed is left alone.
            if ((this.comp != null) && this.comp.isVisible()) {
                Dialog dialog = WinTools.getParentDialog(this.comp);
                if ((dialog != null) && dialog.isVisible()) {
                    dialog.dispose();
                }
            }
            if (this.popup != null) {
                this.popup.hide();
                // Nulled so a repeated call does not hide the popup a second time.
                this.popup = null;
            }
        }
    };

    private static void showTimedMessageDialog(
        Component parent, String msg, String title, long displayTimeMS, int type)
    {
        _displayErrorIfNotDispatchThread();
        VLabel m = new VLabel(msg);
        TimedDialogDisposal timer = new TimedDialogDisposal(m, displayTimeMS);
        // The timer must start before the dialog, because _showMessageDialog does not return until
        // the dialog closes. The Swing timer fires on the dispatch thread while the dialog is up,
        // and disposes it.
        timer.start();
        _showMessageDialog(parent, m, title, type);
        // If the user closed the dialog first, this cancels the pending timer. The disposal it
        // runs then finds the dialog no longer visible and does nothing.
        timer.stop(); 
    }

    // ------------------------------------------------------------------------

    private static Map<Color,Border> sharedColorBorders = new HashMap<Color,Border>();
    
    /**
     * One border is built per color and shared by all popups using it. Entries are never removed,
     * so the map grows by one per distinct color.
     */
    private static Border createPopupBorder(Color color)
    {
        if (color == null) {
            // Same default as showInfoPopup. Color compares by RGB value, so both end up with the
            // same cached border.
            color = Color.blue.darker().darker();
        }
        Border border = sharedColorBorders.get(color);
        if (border == null) {
            Color hilight = color.brighter();
            Color shadow  = color.darker().darker();
            // Layers from outside in: black line, lowered bevel, 3-pixel line in the given color,
            // raised bevel.
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black),
                BorderFactory.createCompoundBorder(
                    new BevelBorder(BevelBorder.LOWERED, hilight, shadow),
                    BorderFactory.createCompoundBorder(
                        new LineBorder(color, 3),
                        new BevelBorder(BevelBorder.RAISED, hilight, shadow)
                    )
                )
            );
            sharedColorBorders.put(color, border);
        }
        return border;
    }                    

    private static Popup createMessagePopup(
        Component parent, String msg, String title, int type, Color borderColor)
    {
        VBox borderBox = new VBox(null, null, false);
        borderBox.setBorder(createPopupBorder(borderColor));
        // The title is padded with one space on each side.
        VBox box = new VBox(" " + title + " ", null, true);
        borderBox.setGBCX(0.5,0,1,0,0);
        borderBox.setGBCY(0.5,0,1,0,0);
        borderBox.add(box, borderBox.getDefaultGBC());

        // The empty options array gives the pane no buttons. The popup therefore has no control to
        // close it and goes away only through its timer.
        JOptionPane dp = new JOptionPane(msg, type, JOptionPane.DEFAULT_OPTION, null, new Object[] {});
        box.setGBCX(0.5,0,1,0,10);
        box.setGBCY(0.5,0,1,0,0);
        box.add(dp, box.getDefaultGBC());

        Point offset       = new Point(0,-10);
        Dimension boxSize  = borderBox.getPreferredSize(); 
        // getLocationOnScreen throws IllegalComponentStateException unless the parent is showing.
        // A null parent centers on the whole screen from (0,0).
        Point parLoc       = (parent != null)? parent.getLocationOnScreen() : new Point(0,0);
        Dimension parSize  = (parent != null)? parent.getSize()             : Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the box over the parent, 10 pixels higher because of offset. E.g. parent at
        // (100,200) sized 400x300 with a 200x100 box: x = 100 + (400-200)/2 = 200, y = 200 - 10 +
        // (300-100)/2 = 290.
        int x              = parLoc.x + offset.x + (parSize.width - boxSize.width) / 2;
        int y              = (      parLoc.y + offset.y + (parSize.height - boxSize.height) / 2);

        PopupFactory popupFactory = PopupFactory.getSharedInstance();
        // The popup is created hidden and appears only when show() is called on it.
        return popupFactory.getPopup(parent, borderBox, x, y);

    }

    // ------------------------------------------------------------------------

    /**
    *** Display timed message popup dialog.
    *** @param parent      Parent dialog
    *** @param msg         The displayed info message
    *** @param title       The title to display on the title bar 
    *** @param displayTimeMS  The length of time the popup should display on the screen
    *** @param msgType     The type of message to display (INFO, ERROR, ALARM, etc)
    *** @param borderColor The color of the border 
    **/
    public static void showTimedMessagePopup(
        Component parent, String msg, String title, long displayTimeMS, int msgType, Color borderColor)
    {
        _displayErrorIfNotDispatchThread();
        Popup popup = VOptionPane.createMessagePopup(parent,msg,title,msgType,borderColor);
        TimedDialogDisposal dd = new TimedDialogDisposal(popup,displayTimeMS);            
        dd.start();
        // Returns at once; unlike the timed dialog nothing blocks here, and the timer started
        // above hides the popup later.
        popup.show();
    }

    // ------------------------------------------------------------------------

    /**
    *** Display an information dialog
    **/
    public static void showInfoDialog(Component parent, Object msg, String title)
    {
        _showMessageDialog(parent, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
    *** Display an information dialog
    **/
    public static void showInfoDialog(Component parent, Object msg)
    {
        VOptionPane.showInfoDialog(parent, msg, "Information Dialog");
    }

    /**
    *** Display timed message dialog.
    *** @param parent      Parent dialog
    *** @param msg         The displayed info message
    *** @param title       The title to display on the title bar 
    *** @param displayTimeMS  The length of time the dialog should display on the screen 
    **/
    public static void showInfoDialog(Component parent, String msg, String title, long displayTimeMS)
    {
        VOptionPane.showTimedMessageDialog(parent,msg,title,displayTimeMS,JOptionPane.INFORMATION_MESSAGE);
    }

    // ------------------------------------------------------------------------

    /**
    *** Display timed message popup dialog.
    *** @param parent      Parent dialog
    *** @param msg         The displayed info message
    *** @param title       The title to display on the title bar 
    *** @param displayTimeMS  The length of time the popup should display on the screen
    **/
    public static void showInfoPopup(Component parent, String msg, String title, long displayTimeMS)
    {
        Color borderColor = Color.blue.darker().darker();
        VOptionPane.showTimedMessagePopup(parent, msg, title, displayTimeMS, JOptionPane.INFORMATION_MESSAGE, borderColor);
    }

    // ------------------------------------------------------------------------

    /**
    *** Display an error dialog
    **/
    public static void showErrorDialog(Component parent, Object msg, String title)
    {
        _showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
    *** Display an error dialog
    **/
    public static void showErrorDialog(Component parent, Object msg)
    {
        VOptionPane.showErrorDialog(parent, msg, "Error Dialog");
    }

    /**
    *** Display timed message dialog.
    *** @param parent      Parent dialog
    *** @param msg         The displayed info message
    *** @param title       The title to display on the title bar 
    *** @param displayTimeMS  The length of time the dialog should display on the screen 
    **/
    public static void showErrorDialog(Component parent, String msg, String title, long displayTimeMS)
    {
        VOptionPane.showTimedMessageDialog(parent,msg,title,displayTimeMS,JOptionPane.ERROR_MESSAGE);
    }

    // ------------------------------------------------------------------------

    /**
    *** Display timed message popup dialog.
    *** @param parent      Parent dialog
    *** @param msg         The displayed info message
    *** @param title       The title to display on the title bar 
    *** @param displayTimeMS  The length of time the popup should display on the screen
    **/
    public static void showErrorPopup(Component parent, String msg, String title, long displayTimeMS)
    {
        Color borderColor = Color.red.darker().darker();
        VOptionPane.showTimedMessagePopup(parent,msg,title,displayTimeMS,JOptionPane.ERROR_MESSAGE,borderColor);
    }

    // ------------------------------------------------------------------------

    /**
    *** Display a warning dialog
    **/
    public static void showWarningDialog(Component parent, Object msg, String title)
    {
        _showMessageDialog(parent, msg, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
    *** Display a warning dialog
    **/
    public static void showWarningDialog(Component parent, Object msg)
    {
        VOptionPane.showWarningDialog(parent, msg, "Warning Dialog");
    }

    /**
    *** Display timed message dialog.
    *** @param parent      Parent dialog
    *** @param msg         The displayed info message
    *** @param title       The title to display on the title bar 
    *** @param displayTimeMS  The length of time the dialog should display on the screen 
    **/
    public static void showWarningDialog(Component parent, String msg, String title, long displayTimeMS)
    {
        VOptionPane.showTimedMessageDialog(parent,msg,title,displayTimeMS,JOptionPane.WARNING_MESSAGE);
    }

    // ------------------------------------------------------------------------

    /**
    *** Display timed message popup dialog.
    *** @param parent      Parent dialog
    *** @param msg         The displayed info message
    *** @param title       The title to display on the title bar 
    *** @param displayTimeMS  The length of time the popup should display on the screen
    **/
    public static void showWarningPopup(Component parent, String msg, String title, long displayTimeMS)
    {
        Color borderColor = Color.yellow.darker().darker();
        VOptionPane.showTimedMessagePopup(parent,msg,title,displayTimeMS,JOptionPane.WARNING_MESSAGE,borderColor);
    }

    // ------------------------------------------------------------------------

    public static boolean showYesNoDialog(Component parent, Object msg, String title)
    {
        int rtn = _showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION);
        // Anything but YES, including closing the window, gives false.
        return (rtn == JOptionPane.YES_OPTION);
    }

    public static boolean showYesNoDialog(Component parent, Object msg)
    {
        return VOptionPane.showYesNoDialog(parent, msg, "Confirmation Dialog");
    }

    public static boolean showOkCancelDialog(Component parent, Object msg, String title)
    {
        int rtn = _showConfirmDialog(parent, msg, title, JOptionPane.OK_CANCEL_OPTION);
        // Anything but OK, including closing the window, gives false.
        return (rtn == JOptionPane.OK_OPTION);
    }

    public static boolean showOkCancelDialog(Component parent, Object msg)
    {
        return VOptionPane.showOkCancelDialog(parent, msg, "Confirmation Dialog");
    }

    /**
     * Returns the raw JOptionPane result: YES_OPTION, NO_OPTION, CANCEL_OPTION, or CLOSED_OPTION
     * when the window is closed.
     */
    public static int showYesNoCancelDialog(Component parent, Object msg, String title)
    {
        return _showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_CANCEL_OPTION);
    }

    public static int showYesNoCancelDialog(Component parent, Object msg)
    {
        return VOptionPane.showYesNoCancelDialog(parent, msg, "Confirmation Dialog");
    }

    // ------------------------------------------------------------------------

    public static String showTextInputDialog(Component parent, Object msg, String title)
    {
        _displayErrorIfNotDispatchThread();
        // The parent is replaced by its nearest enclosing JScrollPane, if any.
        String s = JOptionPane.showInputDialog(VOptionPane.getParent(parent), msg,
            title,
            JOptionPane.QUESTION_MESSAGE
        );
        // A cancelled or closed dialog gives null. OK on an empty field gives "", and other
        // entries are trimmed.
        return (s != null)? s.trim() : null;
    }

    public static String showTextInputDialog(Component parent, Object msg)
    {
        return VOptionPane.showTextInputDialog(parent, msg, "Text Input");
    }

    public static String showTextInputDialog(Component parent, Object msg, String title, String dftText)
    {
        VTextField textInput = new VTextField(null, null, false/*multiLine*/, false/*passFlag*/);
        if (dftText != null) {
            textInput.setText(dftText);
        }
        Object m[] = new Object[] { msg, textInput };
        boolean rtn = VOptionPane.showOkCancelDialog(parent, m, title);
        if (rtn) {
            // Unlike the overload above, this text is returned untrimmed.
            return textInput.getText();
        } else {
            return null;
        }
    }

    // ------------------------------------------------------------------------

    public static String showPasswordConfirmInputDialog(Component parent, Object msg, String title)
    {
        String retryMsg = "<html><i>(&nbsp;password not confirmed, please try again&nbsp;)&nbsp;</i></html>  ";
        String confirmMsg = "Confirm password:";
        VTextField password_1 = new VTextField(null, null, false/*multiLine*/, true/*passFlag*/);
        VTextField password_2 = new VTextField(null, null, false/*multiLine*/, true/*passFlag*/);
        // JOptionPane shows an array message one element per row, in array order.
        Object m[] = new Object[] { msg, password_1, confirmMsg, password_2 };
        // Repeats until both entries are equal or the dialog is cancelled. Two empty entries count
        // as equal.
        for (;;) {
            boolean rtn = VOptionPane.showOkCancelDialog(parent, m, title);
            if (!rtn) {
                return null;
            }
            String pass_1 = password_1.getText();
            String pass_2 = password_2.getText();
            if (pass_1.equals(pass_2)) {
                return pass_1; // passwords match
            }
            // Both fields are cleared and the retry notice is placed first. The array is rebuilt
            // from the same fields each time, so the notice appears only once however many retries
            // follow.
            password_1.setText("");
            password_2.setText("");
            m = new Object[] { retryMsg, msg, password_1, confirmMsg, password_2 };
        }
    }

    // ------------------------------------------------------------------------

    public static String showPasswordInputDialog(Component parent, Object msg, String title)
    {
        VTextField password = new VTextField(null, null, false/*multiLine*/, true/*passFlag*/);
        Object m[] = new Object[] { msg, password };
        boolean rtn = VOptionPane.showOkCancelDialog(parent, m, title);
        if (rtn) {
            return password.getText();
        } else {
            return null;
        }
    }

    public static String showPasswordInputDialog(Component parent, Object msg)
    {
        return VOptionPane.showPasswordInputDialog(parent, msg, "Enter Password");
    }

    // ------------------------------------------------------------------------

    public static String showTextAreaInputDialog(Component parent, Object msg, String title)
    {
        VTextArea textArea = new VTextArea(6, 45);
        Object m[] = new Object[] { msg, textArea };
        boolean rtn = VOptionPane.showOkCancelDialog(parent, m, title);
        return rtn? textArea.getText() : null;
    }

    public static String showTextAreaInputDialog(Component parent, Object msg)
    {
        return VOptionPane.showTextAreaInputDialog(parent, msg, "Text Input");
    }

    // ------------------------------------------------------------------------

    public static void showTextAreaInfoDialog(Component parent, String msg, String title)
    {
        VOptionPane.showTextAreaInfoDialog(parent, 16, 50, msg, title);
    }

    public static void showTextAreaInfoDialog(Component parent, int rows, int cols, String msg, String title)
    {
        VTextArea textArea = new VTextArea(rows, cols);
        textArea.setReadOnly(true);
        // A null message shows as an empty text area.
        textArea.setText((msg != null)? msg : "");
        Object m[] = new Object[] { textArea };
        _showMessageDialog(parent, m, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showTextAreaInfoDialog(Component parent, String msg)
    {
        VOptionPane.showTextAreaInfoDialog(parent, msg, "Text Output");
    }

    // ------------------------------------------------------------------------

    public static Object showComboInputDialog(Component parent, Object msg, Map map, String title)
    {
        VComboBox  comboBox = new VComboBox(null, null, false/* editable */);
        comboBox.setModel(map);
        Object m[] = new Object[] { msg, comboBox };
        boolean rtn = VOptionPane.showOkCancelDialog(parent, m, title);
        // Null on cancel or close; otherwise whatever VComboBox.getValue reports for the
        // selection.
        return rtn? comboBox.getValue() : null;
    }
    
    public static Object showComboInputDialog(Component parent, Object msg, Object list[], String title)
    {
        VComboBox  comboBox = new VComboBox(null, null, false/* editable */);
        comboBox.setModel(list);
        Object m[] = new Object[] { msg, comboBox };
        boolean rtn = VOptionPane.showOkCancelDialog(parent, m, title);
        return rtn? comboBox.getValue() : null;
    }
    
    public static Object showComboInputDialog(Component parent, Object msg, Object list[])
    {
        return VOptionPane.showComboInputDialog(parent, msg, list, "Selection Input");
    }

    // ------------------------------------------------------------------------

    /**
    *** Shows a progress dialog and returns the VDialog that was shown.
    *** The progress dialog should be closed by the caller by sending:<br>
    *** &nbsp;&nbsp;progressDialog.dispose();
    **/
    public static VDialog showProgressDialog(Component parent, Object msg, String title)
    {
        boolean show = true;
        return VOptionPane.showProgressDialog(parent, msg, title, show);
    }

    /**
    *** Shows a progress dialog and returns the VDialog that was shown.
    *** The progress dialog should be closed by the caller by sending:<br>
    *** &nbsp;&nbsp;progressDialog.dispose();
    **/
    public static VDialog showProgressDialog(Component parent, Object msg, String title, boolean show)
    {

        /* display error if not on dispatch thread */
        VOptionPane._displayErrorIfNotDispatchThread();

        /* create dialog */
        VDialog dialog = new VDialog(WinTools.getParentFrame(VOptionPane.getParent(parent)), title, false);

        /* create container */
        VBox container = dialog.getContentBox();

        /* dialog */
        JOptionPane dp = new JOptionPane(msg, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[] {});
        // The pane has no buttons, so the dialog stays until the caller disposes it.
        container.setGBCX(0.5,0,1,0,10);
        container.setGBCY(0.5,0,1,0,0);
        container.add(dp, container.getDefaultGBC());

        /* position popup */
        Point offset           = new Point(0,-10);
        // Copied so the padding does not change the pane's own preferred size. The extra 30 and 40
        // pixels leave room around the pane; e.g. a 250x80 pane gives a 280x120 dialog.
        Dimension boxSize      = new Dimension(dp.getPreferredSize());
        boxSize.width         += 30;
        boxSize.height        += 40;
        // The parent must be showing on screen here too, or getLocationOnScreen throws.
        Point parLoc           = (parent != null)? parent.getLocationOnScreen() : new Point(0,0);
        Dimension parSize      = (parent != null)? parent.getSize()             : Toolkit.getDefaultToolkit().getScreenSize();
        // Same centering as the popup. With no parent on a 1920x1080 screen, a 280x120 dialog
        // lands at x = (1920-280)/2 = 820, y = -10 + (1080-120)/2 = 470.
        int x                  = (      parLoc.x + offset.x + (parSize.width - boxSize.width) / 2);
        int y                  = (      parLoc.y + offset.y + (parSize.height - boxSize.height) / 2);
        dialog.setBounds(x, y, boxSize.width, boxSize.height);

        /* show dialog? */
        if (show) {
            dialog.show();
        }
        return dialog;

    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the nearest enclosing JScrollPane of the specified component,
    *** or the component itself if there is none
    **/
    private static Component getParent(Component p)
    {
        // Walks up from p, p included, and returns the first JScrollPane found. Otherwise p is
        // returned unchanged. A null p stays null, and JOptionPane then uses its default frame.
        for (Component c = p;; c = c.getParent()) {
            if (c == null) {
                break;
            } else
            if (c instanceof JScrollPane) {
                return c;
            }
        }
        return p;
    }

    // ------------------------------------------------------------------------

    /**
    *** JOptionPane.showMessageDialog(...)
    *** @throws HeadlessException
    **/
    public static void _showMessageDialog(final Component parent, final Object m, final String title, final int msgType)
        throws HeadlessException
    {

        /* are we in the display/dispatch thread? */
        boolean isDispatchThread = EventQueue.isDispatchThread();

        // Calling invokeAndWait from the dispatch thread throws an Error, so on that thread the
        // dialog is shown directly. While the modal dialog blocks, it keeps pumping events.
        if (isDispatchThread) {

            /* invoke now from this thread */
            JOptionPane.showMessageDialog(VOptionPane.getParent(parent), m, title, msgType);

        } else {

            /* invoke from the desktop display/dispatch thread */
            try {
                // Blocks the calling thread until the user closes the dialog.
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(VOptionPane.getParent(parent), m, title, msgType);
                    }
                });
            } catch (InterruptedException ie) {
                // Interruption and invocation failures are only logged. The method then returns
                // normally, as though the dialog had been closed.
                Print.logWarn("Thread interrupted ...");
            } catch (InvocationTargetException ite) {
                Print.logWarn("EventQueue.invokeAndWait failed! ...");
            }

        }
    }

    // ------------------------------------------------------------------------
    
    /**
    *** JOptionPane.showConfirmDialog(...)
    *** @throws HeadlessException
    **/
    public static int _showConfirmDialog(final Component parent, final Object m, final String title, final int optionType)
        throws HeadlessException
    {

        /* are we in the display/dispatch thread? */
        boolean isDispatchThread = EventQueue.isDispatchThread();

        // Same split as in _showMessageDialog, because invokeAndWait cannot be called from the
        // dispatch thread itself.
        if (isDispatchThread) {

            /* invoke now from this thread */
            return JOptionPane.showConfirmDialog(VOptionPane.getParent(parent), m, title, optionType);

        } else {

            /* invoke from the desktop display/dispatch thread */
            final int opt[] = new int[] { JOptionPane.CLOSED_OPTION };
            // The result comes out of the Runnable through a one-element array, since the
            // anonymous class can only capture final locals. A failed invocation leaves CLOSED.
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        opt[0] = JOptionPane.showConfirmDialog(VOptionPane.getParent(parent), m, title, optionType);
                    }
                });
            } catch (InvocationTargetException ite) {
                Print.logWarn("EventQueue.invokeAndWait failed! ...");
            } catch (InterruptedException ie) {
                Print.logWarn("Thread interrupted ...");
            }
            return opt[0];

        }

    }
    
    // ------------------------------------------------------------------------
    
}
