/*
 * Wraps a JButton subclass inside a VBox panel so it can be laid out and enabled like the other V
 * components, either as a normal text or icon button or as a small round LED indicator. The outer
 * VButton forwards most calls to its inner VJButton. The inner button paints the LED or a
 * background icon, keeps a fixed size in those modes, and can disable itself for a debounce
 * interval after each action. Its model is replaced by VButtonModel, which can return a different
 * action command when the triggering event carries Alt, Ctrl, Meta or Shift. The box's enabled and
 * read-only state are combined and pushed down to the inner button.
 */
package org.valletia.opt.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.Border;

import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
**  Swing 'JButton' wrapper class
**/

public class VButton
    extends VBox
    implements ActionListener
{

    // ----------------------------------------------------------------------------

    public  static final int    ALT_MASK                = InputEvent.ALT_MASK;
    public  static final int    CTRL_MASK               = InputEvent.CTRL_MASK;
    public  static final int    META_MASK               = InputEvent.META_MASK;
    public  static final int    SHIFT_MASK              = InputEvent.SHIFT_MASK;
    /**
     * The union of the four modifiers, used to strip every other bit (such as mouse-button bits)
     * from an event's modifiers before a command lookup, so those bits can't prevent a match.
     */
    public  static final int    ALL_MASK                = (ALT_MASK|CTRL_MASK|META_MASK|SHIFT_MASK);

    // ----------------------------------------------------------------------------

    private static final int    LED_WIDTH               = 13;
    /**
     * The LED oval is 13 by 13 pixels; setLedColor reserves one more pixel each way because
     * paintComponent draws the oval offset by (1,1), giving a 14 by 14 preferred size.
     */
    private static final int    LED_HEIGHT              = 13;

    private static final Color  LED_COLOR_RED           = Color.red.darker();
    private static final Color  LED_COLOR_GREEN         = Color.green.darker();
    private static final Color  LED_COLOR_YELLOW        = Color.yellow.darker();

    // ----------------------------------------------------------------------------
    
    private VJButton        btnView         = null;
    /**
     * Created by addFiller on its first call; once it is non-null, later calls add nothing.
     */
    private JPanel          btnFiller       = null;

    // ----------------------------------------------------------------------------

    public VButton(String text)
    {
        // Text-only button with no listener; VJButton makes the text the action command because
        // the command passed is null.
        this(text, (Icon)null, null, null);
    }

    // ----------------------------------------------------------------------------

    public VButton(ActionTarget at)
    {
        // Title, listener and command are all read from the ActionTarget, which must not be null.
        this(at.getTitle(), at.getListener(), at.getCommand());
    }

    // ----------------------------------------------------------------------------

    public VButton(String text, ActionListener al)
    {
        // The text also serves as the action command.
        this(text, (Icon)null, al, text);
    }

    // ----------------------------------------------------------------------------

    public VButton(String text, ActionListener al, String actionCmd)
    {
        this(text, (Icon)null, al, actionCmd);
    }

    // ----------------------------------------------------------------------------

    public VButton(Icon icon, ActionListener al, String actionCmd)
    {
        this(null, icon, al, actionCmd);
    }

    // ----------------------------------------------------------------------------

    public VButton(String text, Icon icon, ActionListener al)
    {
        this(text, icon, al, text);
    }

    // ----------------------------------------------------------------------------

    public VButton(String text, Icon icon, ActionListener al, String actionCmd)
    {
        // The box gets no title or label here; the text is shown by the inner button itself.
        super(null, null, false);

        /* button */
        this.btnView = new VJButton(text, icon, null, actionCmd);
        // The listener is not passed to VJButton but registered through the box's
        // addActionListener; a null actionCmd makes VJButton fall back to the text, so an
        // icon-only button with a null command keeps a null command.
        if (al != null) {
            this.addActionListener(al);
        }
        super.setComponentListeners(this.btnView);

        /* add button */
        this.setGBCX(0.5, 0, 1, 0, 0);
        this.setGBCY(0.5, 0, 1, 0, 0);
        this.add(this.btnView, this.getDefaultGBC());

    }

    // ----------------------------------------------------------------------------

    public VButton(Color ledColor)
    {
        this(null, ledColor, null, null);
    }

    // ----------------------------------------------------------------------------

    public VButton(String text, Color ledColor)
    {
        this(text, ledColor, null, null);
    }

    // ----------------------------------------------------------------------------

    public VButton(Color ledColor, ActionListener al, String actionCmd)
    {
        this(null, ledColor, al, actionCmd);
    }

    // ----------------------------------------------------------------------------

    public VButton(String text, Color ledColor, ActionListener al, String actionCmd)
    {
        // The text goes to the box's label argument rather than to the button, which is built
        // without text so only the colored dot is painted on it.
        super(null, text, false);

        /* button */
        this.btnView = new VJButton(null, null, null, actionCmd);
        // With a null ledColor the button gets no fixed size and stays an ordinary empty JButton.
        this.btnView.setLedColor(ledColor, false);
        if (al != null) {
            this.addActionListener(al);
        }
        super.setComponentListeners(this.btnView);

        /* add button */
        this.setGBCX(0.0, 0, 1, 0, 0);
        this.setGBCY(0.0, 0, 1, 0, 0);
        this.add(this.btnView, this.getDefaultGBC());

    }

    // ----------------------------------------------------------------------------

    public JButton getJButton()
    {
        // Hands out the inner button itself, so calls made on it skip the forwarding done by
        // VButton, though VJButton's own overrides still apply.
        return this.btnView;
    }

    // ----------------------------------------------------------------------------

    public Border getBorder()
    {
        return super.getBorder();
    }

    // ----------------------------------------------------------------------------

    public void setBorder(Border border)
    {
        // The given border is not applied; the wrapper's own border is cleared, and
        // setButtonBorder is the way to set a border on the inner button.
        super.setBorder(null);  // disable border
    }

    // ----------------------------------------------------------------------------

    public void setButtonBorder(Border border)
    {
        JButton jbtn = this.getJButton();
        if (jbtn != null) {
            jbtn.setBorder(border);
        }
    }

    // ----------------------------------------------------------------------------

    protected void paintBorder(Graphics g)
    {
        super.paintBorder(g);
    }

    // ----------------------------------------------------------------------------

    public int getMnemonic()
    {
        JButton jbtn = this.getJButton();
        return jbtn.getMnemonic();
    }

    // ----------------------------------------------------------------------------

    public void setMnemonic(int mnemonic)
    {
        JButton jbtn = this.getJButton();
        jbtn.setMnemonic(mnemonic);
    }

    // ----------------------------------------------------------------------------

    public Icon getIcon()
    {
        JButton jbtn = this.getJButton();
        return (jbtn != null)? jbtn.getIcon() : null;
    }

    // ----------------------------------------------------------------------------

    public void setIcon(Icon icon)
    {
        JButton jbtn = this.getJButton();
        if (jbtn != null) {
            jbtn.setIcon(icon);
        }
    }

    // ----------------------------------------------------------------------------

    public void setBackgroundIcon(Icon icon)
    {
        // Defaults to not painting the button border around the icon.
        this.setBackgroundIcon(icon, false);
    }

    // ----------------------------------------------------------------------------

    public void setBackgroundIcon(Icon icon, boolean drawBorder)
    {
        // Does nothing when the button is not a VJButton; the check guards the cast.
        JButton btn = this.getJButton();
        if (btn instanceof VJButton) {
            ((VJButton)btn).setBackgroundIcon(icon, drawBorder);
        }
    }

    // ----------------------------------------------------------------------------

    public void setLedColor(Color color)
    {
        this.setLedColor(color, false);
    }

    // ----------------------------------------------------------------------------

    public void setLedColor(Color color, boolean drawBorder)
    {
        JButton btn = this.getJButton();
        if (btn instanceof VJButton) {
            ((VJButton)btn).setLedColor(color, drawBorder);
        }
    }

    // ----------------------------------------------------------------------------

    public void setText(String text)
    {
        // Goes through VJButton.setText, so null becomes an empty string and text containing a
        // newline is wrapped as centered HTML.
        this.btnView.setText(text);
    }

    // ----------------------------------------------------------------------------

    public String getText()
    {
        // Returns the stored text, which for multi-line input is the HTML-wrapped form rather than
        // the string that was passed in.
        return this.btnView.getText();
    }

    // ----------------------------------------------------------------------------

    public void setHorizontalAlignment(int align)
    {
        this.btnView.setHorizontalAlignment(align);
    }

    // ----------------------------------------------------------------------------

    public void setHorizontalTextPosition(int textPos)
    {
        this.btnView.setHorizontalTextPosition(textPos);
    }

    // ----------------------------------------------------------------------------

    public void setToolTipText(String text)
    {
        JButton jbtn = this.getJButton();
        if (jbtn != null) {
            jbtn.setToolTipText(text);
        }
    }

    // ----------------------------------------------------------------------------

    public void setActionCommand(String cmd)
    {
        // Sets the box's command and the button model's base command; commands registered per
        // modifier mask stay in place because only the single-argument form is called.
        super.setActionCommand(cmd);
        this.getJButton().setActionCommand(cmd);
    }

    // ----------------------------------------------------------------------------

    public void setDeBounceTime(int timeMillis)
    {
        // A value of 0 or less turns debouncing off; the inner button starts at -1.
        this.btnView.setDeBounceTime(timeMillis);
    }

    public int getDeBounceTime()
    {
        return this.btnView.getDeBounceTime();
    }

    /**
     * Lets subclasses block the button for the debounce time without a click having been fired.
     */
    protected void startDeBounce()
    {
        this.btnView.startDeBounce();
    }

    // ----------------------------------------------------------------------------

    public void setMargin(Insets insets)
    {
        this.btnView.setMargin(insets);
    }

    // ----------------------------------------------------------------------------

    public Insets getMargin()
    {
        return this.btnView.getMargin();
    }

    // ----------------------------------------------------------------------------

    public void setActionCommand(String cmd, int mask)
    {
        // Only the inner button's model learns this mapping; the box's own action command is
        // unchanged. A mask with no Alt, Ctrl, Meta or Shift bit sets the base command instead.
        this.btnView.setActionCommand(cmd, mask);
    }

    // ----------------------------------------------------------------------------

    public String getActionCommand()
    {
        // Resolved by VButtonModel, so the result depends on the modifiers of the event being
        // dispatched when it is called.
        return this.btnView.getActionCommand();
    }

    // ----------------------------------------------------------------------------

    public void actionPerformed(ActionEvent ae) // ActionListener
    {
        // Lets this wrapper act as the listener of another component: each event it receives
        // becomes a doClick on the inner button, which fires this button's listeners and, if a
        // debounce time is set, starts the debounce.
        JButton btn = this.getJButton();
        if (btn instanceof VJButton) {
            ((VJButton)btn).actionPerformed(ae); // calls "doClick"
        } else {
            Print.logError("Button is not a 'VJButton': " + StringTools.className(btn));
        }
    }

    // ----------------------------------------------------------------------------

    public static boolean setActionEnabled(AbstractButton item, String ac, boolean enable)
    {
        // Every item whose command equals ac is changed, not only the first one; ac must be
        // non-null because equals is called on it. Returns true if this item or any nested item
        // matched.
        boolean found = false;
        if (ac.equals(item.getActionCommand())) {
            item.setEnabled(enable);
            found = true;
        }
        // Submenus are searched recursively through their menu components; separators and other
        // components that aren't buttons are skipped.
        if (item instanceof JMenu) {
            Component mc[] = ((JMenu)item).getMenuComponents();
            for (int i = 0; i < mc.length; i++) {
                if (mc[i] instanceof AbstractButton) {
                    if (setActionEnabled((AbstractButton)mc[i], ac, enable)) {
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    // ----------------------------------------------------------------------------

    protected void readOnlyStateChanged(boolean readOnly)
    {
        // The button is enabled only when neither the new flag nor the box's own read-only state
        // is set and the box is enabled; for example readOnly=false with an enabled box gives
        // true.
        boolean readOnlyFlag = readOnly || this._isReadOnly();
        boolean enabledFlag  = this.isEnabled();
        // During a debounce VJButton.setEnabled only records this value, and it takes effect when
        // the timer ends.
        this.btnView.setEnabled(!readOnlyFlag && enabledFlag);
    }

    // ----------------------------------------------------------------------------

    protected void enabledStateChanged(boolean enabled)
    {
        // Guards calls made before the constructor has created the inner button.
        if (this.btnView != null) {
            boolean readOnlyFlag = this.isReadOnly();
            boolean enabledFlag  = enabled && this._isEnabled();
            this.btnView.setEnabled(enabledFlag && !readOnlyFlag);
        }
    }

    // ----------------------------------------------------------------------------

    public void addFiller()
    {
        if (this.btnFiller == null) {
            this.btnFiller = new JPanel();
            this.btnFiller.setOpaque(false);
            this.setGBCX(0.5, GridBagConstraints.RELATIVE, 1);
            this.setGBCY(0.0, 0, 1);
            this.add(this.btnFiller, this.getDefaultGBC());
            GridBagLayout gbl = this.getContainerLayout();
            // GridBagLayout.getConstraints returns a copy, so the changed constraints only take
            // effect once written back with setConstraints.
            GridBagConstraints gbc = gbl.getConstraints(this.btnView);
            // The button stops stretching and is pinned to the left, leaving the rest of the row
            // to the filler panel.
            gbc.weightx = 0.0;
            gbc.fill    = GridBagConstraints.NONE;
            gbc.anchor  = GridBagConstraints.WEST;
            gbl.setConstraints(this.btnView, gbc);
        }
    }

    // ----------------------------------------------------------------------------

    public static class VJButton
        extends JButton
    {

        /**
         * Any value of 0 or less means no debounce after an action.
         */
        private int             deBounceTime    = -1;
        /**
         * True from startDeBounce until the timer callback runs; while it is set, setEnabled only
         * records the requested state.
         */
        private boolean         deBounceActive  = false;
        /**
         * Enabled state to restore when the debounce ends, including any change requested during
         * the interval.
         */
        private boolean         deBounceEnable  = true;
        /**
         * Created on the first debounce and reused by every later timer.
         */
        private ActionListener  deBounceTask    = null;

        /**
         * When set, paintComponent draws this icon in place of the LED and the button takes the
         * icon's size.
         */
        private Icon            backgroundIcon  = null;
        private Color           ledColor        = null;

        /**
         * Fixed size returned as both preferred and minimum size while an LED color or background
         * icon is set; null means normal JButton sizing.
         */
        private Dimension       prefSize        = null;

        // ------------------------------------------------------------------------

        public VJButton(String text, ActionListener al, String actionCmd)
        {
            this(text, null, al, actionCmd);
        }

        // ------------------------------------------------------------------------

        public VJButton(Icon icon, ActionListener al, String actionCmd)
        {
            this(null, icon, al, actionCmd);
        }

        // ------------------------------------------------------------------------

        public VJButton(String text, Icon icon, ActionListener al, String actionCmd)
        {
            // JButton's constructor calls setModel, which the override below turns into a
            // VButtonModel, and then setText, so the newline handling applies from the start.
            super(text);
            // A null command falls back to the text; for example new VJButton("OK", null, null,
            // null) gets the command "OK".
            this.setActionCommand((actionCmd != null)? actionCmd : text);
            if (icon != null) {
                this.setIcon(icon);
            }
            if (al != null) {
                this.addActionListener(al);
            }
        }

        // ------------------------------------------------------------------------

        public void setText(String text)
        {
            // Null is stored as an empty string. Text with a newline, such as "Start\nNow", is
            // passed through StringTools.htmlFilterText and wrapped in html and center tags, which
            // Swing renders as centered HTML.
            if (text == null) {
                super.setText("");
            } else
            if (text.indexOf("\n") >= 0) {
                String htmlText = "<html><center>" +
                    StringTools.htmlFilterText(text) +
                    "</center></html>";
                super.setText(htmlText);
            } else {
                super.setText(text);
            }
        }

        // ------------------------------------------------------------------------

        public void setEnabled(boolean flag)
        {
            // While a debounce is active the request is only remembered, so the button stays
            // disabled until the timer restores this value.
            if (this.deBounceActive) {
                this.deBounceEnable = flag;
            } else {
                super.setEnabled(flag);
            }
        }

        // ------------------------------------------------------------------------

        public void setActionCommand(String cmd, int mask)
        {
            // Relies on the VButtonModel that setModel installs; with any other model a stack
            // trace is logged and the mapping is not stored.
            ButtonModel model = this.getModel();
            if (model instanceof VButtonModel) {
                ((VButtonModel)model).setActionCommand(cmd, mask);
            } else {
                Print.logStackTrace("getModel() is not an instance of VButtonModel");
            }
        }

        // ------------------------------------------------------------------------

        protected void fireActionPerformed(ActionEvent ae)
        {
            // Listeners are notified first and the debounce starts afterwards, so the current
            // click is delivered and only later ones are blocked.
            super.fireActionPerformed(ae);
            if (this.deBounceTime > 0) {
                this.startDeBounce();
            }
        }

        // ------------------------------------------------------------------------

        public void actionPerformed(ActionEvent ae) // ActionListener
        {
            // doClick presses and releases the model, which reaches fireActionPerformed, so the
            // debounce applies to these clicks as well.
            this.doClick();
        }

        // ------------------------------------------------------------------------

        public void setDeBounceTime(int timeMillis)
        {
            this.deBounceTime = timeMillis;
        }

        public int getDeBounceTime()
        {
            return this.deBounceTime;
        }

        protected void startDeBounce()
        {
            // starts deBounce timer.  During the deBounce interval,
            // 'actionPerformed' events will be filtered out.
            if ((this.deBounceTime > 0) && !this.deBounceActive) {
                // The state is saved before disabling, and setEnabled(false) runs before
                // deBounceActive is set so that it reaches JButton instead of only being recorded.
                // A call made while a debounce is active is ignored, so the interval is not
                // extended.
                this.deBounceEnable = this.isEnabled();
                this.setEnabled(false);
                this.deBounceActive = true;
                if (this.deBounceTask == null) {
                    this.deBounceTask = new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                // The flag is cleared first so that the following setEnabled
                                // reaches JButton and restores the saved or last requested state.
                                VJButton.this.deBounceActive = false;
                                VJButton.this.setEnabled(VJButton.this.deBounceEnable);
                            }
                        };
                }
                // A new one-shot Swing Timer each time, whose callback runs on the event dispatch
                // thread; for example a deBounceTime of 500 keeps the button disabled for about
                // half a second after a click.
                Timer debounce = new Timer(this.deBounceTime, this.deBounceTask);
                debounce.setRepeats(false); // one-shot timer
                debounce.start();
            }
        }

        // ------------------------------------------------------------------------

        public void setModel(ButtonModel newModel)
        {
            // Ignores the model passed in and always installs a new VButtonModel, so a later call
            // also drops any commands registered per modifier mask.
            super.setModel(new VButtonModel());
        }

        public Dimension getPreferredSize()
        {
            // A fixed size is returned for both preferred and minimum size, so a layout cannot
            // shrink an LED or icon button below it.
            if (this.prefSize != null) {
                return this.prefSize;
            } else {
                return super.getPreferredSize();
            }
        }

        public Dimension getMinimumSize()
        {
            if (this.prefSize != null) {
                return this.prefSize;
            } else {
                return super.getMinimumSize();
            }
        }

        // ------------------------------------------------------------------------

        public void setLedColor(Color color, boolean drawBorder)
        {
            if (color != null) {
                this.ledColor = color;
                // For example 13+1 by 13+1 gives 14 by 14, which fits the oval drawn at offset
                // (1,1).
                this.prefSize = new Dimension(LED_WIDTH+1, LED_HEIGHT+1);
                // With content-area filling off, the look and feel does not paint the button face
                // over the dot drawn in paintComponent.
                this.setContentAreaFilled(false);
                this.setBorderPainted(drawBorder);
            } else {
                // Clearing only drops the color and the fixed size; content-area filling and
                // border painting stay as they were last set.
                this.ledColor = null;
                this.prefSize = null;
            }
            // Revalidation makes the layout pick up the new preferred size.
            this.revalidate();
            this.repaint();
        }

        // ------------------------------------------------------------------------

        public void setBackgroundIcon(Icon icon, boolean drawBorder)
        {
            if (icon != null) {
                this.backgroundIcon = icon;
                // The icon's own dimensions become the fixed size; for example a 32 by 24 icon
                // gives a 32 by 24 button.
                this.prefSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
                this.setContentAreaFilled(false);
                this.setBorderPainted(drawBorder);
            } else {
                this.backgroundIcon = null;
                this.prefSize = null;
            }
            // The layout is recomputed at once so the new fixed size takes effect.
            this.invalidate();
            this.validate();
            this.repaint();
        }

        // ------------------------------------------------------------------------

        public void paintComponent(Graphics g)
        {
            // The background icon takes precedence over the LED when both are set. Either is drawn
            // before super.paintComponent, so the button's own text and icon appear on top.
            if (this.backgroundIcon != null) {
                this.backgroundIcon.paintIcon(this, g, 0, 0);
            } else
            if (this.ledColor != null) {
                Color oldColor = g.getColor();
                g.setColor(this.ledColor);
                // Shifted one pixel so the 13-pixel oval sits inside the 14-pixel size; the
                // translation and color are undone afterwards so later painting is unaffected.
                g.translate(1,1);
                g.fillOval(0, 0, LED_WIDTH, LED_HEIGHT);
                g.translate(-1,-1);
                g.setColor(oldColor);
            }
            super.paintComponent(g);
        }

    }

    // ----------------------------------------------------------------------------

    protected static class VButtonModel
        extends DefaultButtonModel
    {

        /**
         * Maps a modifier combination, already masked to ALL_MASK, to its command; stays null
         * until the first command is set with a non-zero mask.
         */
        private HashMap<Integer,String> modActionCmds = null;

        public VButtonModel()
        {
        }

        public String getActionCommand() {
            if (this.modActionCmds != null) {
                // The model has no direct access to the click, so it reads the event the
                // EventQueue is dispatching at the moment the command is requested.
                AWTEvent currentEvent = EventQueue.getCurrentEvent();
                int modifiers = 0;
                if (currentEvent instanceof InputEvent) {
                    modifiers = ((InputEvent)currentEvent).getModifiers() & ALL_MASK;
                } else
                if (currentEvent instanceof ActionEvent) {
                    modifiers = ((ActionEvent)currentEvent).getModifiers() & ALL_MASK;
                }
                // Only the exact combination matches: with only SHIFT_MASK registered, a
                // Ctrl+Shift click finds no entry and falls back to the base command.
                if (modifiers != 0) {
                    Integer key = new Integer(modifiers);
                    String actionCmd = this.modActionCmds.get(key);
                    if (actionCmd != null) {
                        return actionCmd;
                    }
                }
            }
            return super.getActionCommand();
        }

        public void setActionCommand(String cmd, int mask) {
            // Bits outside Alt, Ctrl, Meta and Shift are discarded, so a mask of 0 or one with
            // only other bits sets the base command.
            mask &= ALL_MASK;
            if (mask != 0) {
                if (this.modActionCmds == null) {
                    this.modActionCmds = new HashMap<Integer,String>();
                }
                // A null command is stored as an empty string, so that combination then yields ""
                // rather than the base command.
                this.modActionCmds.put(new Integer(mask), (cmd != null)? cmd : "");
            } else {
                super.setActionCommand(cmd);
            }
        }

    }

    // ----------------------------------------------------------------------------

}
