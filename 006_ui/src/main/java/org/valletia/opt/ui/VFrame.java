/*
 * Swing top-level window whose content pane is a VBox, with a lazily built menu bar, a button row
 * in the box's status area, and overridable hooks for move, resize, hide, open and iconify events.
 * Buttons and separators share one GridBagLayout panel whose horizontal filler makes the row lean
 * east or west, so the divider and anchor settings must be made before the first button or
 * separator builds that panel. A modal frame blocks inside show by pulling events from the system
 * queue itself until hide clears the modalBlock flag. Bounds changes hide and reshow the frame,
 * and the isSettingBounds counter stops that inner hide from ending the process under
 * setExitOnClose.
 */
package org.valletia.opt.ui;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.MenuComponent;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.valletia.util.OSTools;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
* Standard vertical frame containing a menubar, status bar and button bar.
*/

public class VFrame
    extends JFrame
{

    // ------------------------------------------------------------------------

    private JPanel  buttonBox           = null;
    /**
     * Created once, together with the button box. A stretching separator removes it and sets this
     * to null, and it is never rebuilt, because _getButtonBox only calls _addButtonFiller when it
     * first builds the box.
     */
    private JPanel  buttonBoxFiller     = null;
    /**
     * Read only when the button box is first built, so changing it after the first button or
     * separator leaves the existing row as it is.
     */
    private boolean buttonBoxDivider    = true;
    /**
     * Read by _addButtonFiller when the box is built and by every later button or separator. A
     * change after that alters the anchor of new items but does not move the filler.
     */
    private int     buttonAnchor        = GridBagConstraints.EAST;
    /**
     * Set only by setExitOnClose and cleared by setDoNothingOnClose; while true, hide calls
     * System.exit.
     */
    private boolean exitOnHide          = false;
    /**
     * Consulted by show, to choose the blocking path, and by setBounds, to skip the
     * hide-and-reshow.
     */
    private boolean isModal             = false;
    /**
     * Loop flag for showModal. hide clears it, and the loop then returns once the event being
     * dispatched has finished.
     */
    private boolean modalBlock          = false;

    /**
     * Created on first use by getAttrMap.
     */
    private Map<String,Object> attributeMap = null;

    public VFrame(String title)
    {
        this(null, title, false);
    }

    /**
     * The modal flag is stored before initVFrame runs; it only matters later, when show or
     * setBounds is called.
     */
    public VFrame(Object owner, String title, boolean isModal)
    {
        super(title);
        this.setModal(isModal);
        this.initVFrame();
    }

    protected void initVFrame()
    {
        VBox vb = new VBox(null, null, false);
        vb.setGBCX(0.5, 0, 1); 
        vb.setGBCY(0.0, -1, 1);
        vb.setBorder(new EmptyBorder(5,5,5,5)); // top,left,bottom,right
        // getContentBox and _getButtonBox cast the content pane back to VBox, so replacing it with
        // another type makes those calls fail.
        this.setContentPane(vb);
        this.initComponentListener();
        this.initWindowListener();
    }

    // ------------------------------------------------------------------------
    // ComponentListener to monitor window movement/resizing

    protected void initComponentListener() {
        // The adapter forwards to the hooks below, which do nothing here; subclasses override
        // windowMoved, windowResized or windowHidden to react.
        this.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent ce) {
                Component c = ce.getComponent();
                if (c instanceof VFrame) {
                    ((VFrame)c).windowMoved();
                }
            }
            public void componentResized(ComponentEvent ce) {
                Component c = ce.getComponent();
                if (c instanceof VFrame) {
                    ((VFrame)c).windowResized();
                }
            }
            public void componentHidden(ComponentEvent ce) {
                Component c = ce.getComponent();
                if (c instanceof VFrame) {
                    ((VFrame)c).windowHidden();
                }
            }
        });
    }

    protected void windowMoved()
    {
        // VFrame moved
    }

    protected void windowResized()
    {
        // VFrame resized
    }

    protected void windowHidden()
    {
        // VFrame hidden
    }

    // ------------------------------------------------------------------------
    // WindowListener to monitor window iconification

    protected void initWindowListener() {
        // AWT delivers windowOpened only the first time the window is made visible; the iconify
        // hooks fire on each change.
        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent we) {
                Window w = we.getWindow();
                if (w instanceof VFrame) {
                    ((VFrame)w).windowOpened();
                }
            }
            public void windowIconified(WindowEvent we) {
                Window w = we.getWindow();
                if (w instanceof VFrame) {
                    ((VFrame)w).windowIconified();
                }
            }
            public void windowDeiconified(WindowEvent we) {
                Window w = we.getWindow();
                if (w instanceof VFrame) {
                    ((VFrame)w).windowDeiconified();
                }
            }
        });
    }

    protected void windowOpened()
    {
        // VFrame opened
    }

    protected void windowIconified()
    {
        // VFrame iconified
    }

    protected void windowDeiconified()
    {
        // VFrame de-iconified
    }

    // ------------------------------------------------------------------------

    public VBox getContentBox()
    {
        // The cast holds only while the VBox installed by initVFrame is still the content pane.
        return (VBox)this.getContentPane();
    }

    // ------------------------------------------------------------------------

    public void addMenu(JMenu menu)
    {
        // mergeAdd folds menus with the same title into one, so adding two menus both titled the
        // same yields a single menu holding both sets of items.
        this.getVMenuBar().mergeAdd(menu);
    }

    public void addMenuSpace()
    {
        // Menus added after this filler are pushed to the right edge of the bar.
        this.getVMenuBar().addFiller();
    }
    
    public VMenuBar getVMenuBar() 
    {
        return (VMenuBar)this.getJMenuBar();
    }

    /**
     * Overrides JFrame so that the first call creates and installs an empty VMenuBar; calling it
     * therefore creates a bar even when no menu is added. A bar installed elsewhere through
     * setJMenuBar must be a VMenuBar, or the cast throws.
     */
    public JMenuBar getJMenuBar()
    {
        VMenuBar mb = (VMenuBar)super.getJMenuBar();
        if (mb == null) {
            mb = new VMenuBar();
            this.setJMenuBar(mb);
        }
        return mb;
    }

    // ------------------------------------------------------------------------

    protected Container _getButtonBox()
    {
        // Built on the first button or separator. The optional divider is added to the status area
        // first, then the button panel.
        if (this.buttonBox == null) {
            JPanel statusBox = this.getContentBox().getStatusArea();

            /* button divider */
            if (this.getDrawButtonDivider()) {
                // Drawn only if the divider flag is true at this moment.
                GridBagConstraints sepGBC = VBox.NewGBC();
                VBox.SetGBCX(sepGBC, 0.5, 0, 1, 0, 0);
                VBox.SetGBCY(sepGBC, 0.0, 0, 1, 0, 0);
                statusBox.add(new VSeparator(), sepGBC);
            }

            /* button box panel */
            GridBagConstraints btnGBC = VBox.NewGBC();
            VBox.SetGBCX(btnGBC, 0.5, 0, 1, 0, 0);
            VBox.SetGBCY(btnGBC, 0.0, 1, 1, 0, 0);
            // Made non-opaque so the status area's background shows through the row.
            this.buttonBox = new JPanel(new GridBagLayout());
            this.buttonBox.setOpaque(false);
            statusBox.add(this.buttonBox, btnGBC);
            
            /* button filler */
            this._addButtonFiller();

        }
        return this.buttonBox;
    }

    protected void _addButtonFiller()
    {
        // Only one filler is created, and none when buttons are centred. Its 0.5 weight against
        // the buttons' 0 weight absorbs the spare width. With the west anchor it stays after the
        // buttons (see _buttonIndex).
        if ((this.buttonBoxFiller == null) && (this.buttonAnchor != GridBagConstraints.CENTER)) {
            // Example: with the west anchor the filler gets a RELATIVE column, so it follows
            // whatever precedes it in component order, and _buttonIndex keeps it last. With the
            // east anchor it is pinned to column 0, and the buttons added after it fill the cells
            // to its right.
            int gridX = (this.buttonAnchor == GridBagConstraints.WEST)? GridBagConstraints.RELATIVE : 0;
            GridBagConstraints fillGBC = VBox.NewGBC();
            VBox.SetGBCX(fillGBC, 0.5, gridX, 1, 0, 0);
            VBox.SetGBCY(fillGBC, 0.0, 0, 1);
            fillGBC.fill = GridBagConstraints.HORIZONTAL;
            this.buttonBoxFiller = new JPanel();
            this.buttonBoxFiller.setOpaque(false);
            this.buttonBox.add(this.buttonBoxFiller, fillGBC);
        }
    }

    /**
     * Example with the west anchor and only the filler present: a count of 1 gives index 0, so the
     * first button goes in front, giving [btn1, filler]. The next button gets index 1, giving
     * [btn1, btn2, filler].
     */
    private int _buttonIndex()
    {
        // With the west anchor, buttons are inserted before the filler, which is always last.
        Container bb = this._getButtonBox();
        boolean west = (this.buttonBoxFiller != null) && (this.buttonAnchor == GridBagConstraints.WEST);
        // -1 makes Container.add append at the end. This happens for the east anchor, the centre
        // anchor, or once the filler is gone.
        return west? (bb.getComponentCount() - 1) : -1;
    }

    public void setDrawButtonDivider(boolean state)
    {
        // Only takes effect if called before the first button or separator (see _getButtonBox).
        this.buttonBoxDivider = state;
    }
    
    public boolean getDrawButtonDivider()
    {
        return this.buttonBoxDivider;
    }

    /**
     * Expects a GridBagConstraints anchor value. For a row with no filler at all, CENTER must be
     * set before the first button.
     */
    public void setButtonAnchor(int anchor)
    {
        this.buttonAnchor = anchor;
    }

    public void setButtonAnchorWest()
    {
        this.setButtonAnchor(GridBagConstraints.WEST);
    }

    public void setButtonAnchorEast()
    {
        this.setButtonAnchor(GridBagConstraints.EAST);
    }

    public void setButtonAnchorCenter()
    {
        this.setButtonAnchor(GridBagConstraints.CENTER);
    }

    public int getButtonAnchor()
    {
        return this.buttonAnchor;
    }

    // ------------------------------------------------------------------------

    public VButton addButton(VButton btn)
    {
        return this.addButton(btn, false);
    }

    public VButton addButton(VButton btn, boolean makeDefault)
    {
        GridBagConstraints gbc = VBox.NewGBC();
        // Zero horizontal weight means only the filler or a stretching separator takes up spare
        // width. The anchor is whatever is current when the button is added.
        VBox.SetGBCX(gbc, 0.0, GridBagConstraints.RELATIVE, 1, 5, 0);
        VBox.SetGBCY(gbc, 0.0, 0, 1);
        gbc.anchor = this.getButtonAnchor();
        this._getButtonBox().add(btn, gbc, this._buttonIndex());
        // The root pane's default button; the previous default, if any, is replaced.
        if (makeDefault) {
            this.setDefaultButton(btn);
        }
        return btn;
    }

    public JButton addButton(JButton btn)
    {
        return this.addButton(btn, false);
    }

    /**
     * Same layout as the VButton overload; only the VButton variant unwraps to its inner JButton
     * when made the default.
     */
    public JButton addButton(JButton btn, boolean makeDefault)
    {
        GridBagConstraints gbc = VBox.NewGBC();
        VBox.SetGBCX(gbc, 0.0, GridBagConstraints.RELATIVE, 1, 5, 0);
        VBox.SetGBCY(gbc, 0.0, 0, 1);
        gbc.anchor = this.getButtonAnchor();
        this._getButtonBox().add(btn, gbc, this._buttonIndex());
        if (makeDefault) {
            this.setDefaultButton(btn);
        }
        return btn;
    }

    // ------------------------------------------------------------------------
    // Button separator
    
    public void addButtonSeparator()
    {
        this.addButtonSeparator(-1);
    }
    
    public void addButtonSeparator(int fixedWidth)
    {

        // A stretching separator takes over the filler's job: the filler is removed so that the
        // separator's 0.5 weight alone takes the spare width, and _buttonIndex then returns -1, so
        // later buttons are appended after it. If the box is not built yet, the filler is still
        // null here; _getButtonBox then creates it, and the filler and separator share the spare
        // width.
        if ((fixedWidth < 0) && (this.buttonBoxFiller != null)) {
            this._getButtonBox().remove(this.buttonBoxFiller);
            this.buttonBoxFiller = null;
        }
        
        JPanel sep = new ButtonSeparator(fixedWidth);
        GridBagConstraints gbc = VBox.NewGBC();
        // Example: addButtonSeparator(-1) gives weight 0.5 and stretches; addButtonSeparator(20)
        // gives weight 0 and a preferred width of 20 pixels.
        double weightx = (fixedWidth < 0)? 0.5 : 0.0;
        VBox.SetGBCX(gbc, weightx, GridBagConstraints.RELATIVE, 1, 0, 0);
        VBox.SetGBCY(gbc, 0.0, 0, 1);
        gbc.anchor = this.getButtonAnchor();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this._getButtonBox().add(sep, gbc, this._buttonIndex());
        
    }
    
    private class ButtonSeparator extends JPanel
    {
        private int fixedWidth = -1;
        public ButtonSeparator(int width) 
        {
            this.fixedWidth = width;
        }
        /**
         * Keeps the panel's own preferred height and replaces only the width when one was given.
         * For example, fixedWidth 20 with a height of 10 yields 20 by 10.
         */
        public Dimension getPreferredSize()
        {
            Dimension ps = super.getPreferredSize();
            if (this.fixedWidth < 0) {
                return ps;
            } else {
                return new Dimension(this.fixedWidth, ps.height);
            }
        }
    }

    // ------------------------------------------------------------------------

    public void setDefaultButton(VButton btn)
    {
        // The root pane holds the inner JButton, so getDefaultButton afterwards returns that
        // JButton, not the VButton.
        this.getRootPane().setDefaultButton(btn.getJButton());
    }

    public void setDefaultButton(JButton btn)
    {
        this.getRootPane().setDefaultButton(btn);
    }

    public JButton getDefaultButton()
    {
        return this.getRootPane().getDefaultButton();
    }

    // ------------------------------------------------------------------------

    public void setModal(boolean modal)
    {
        // AWT's setVisible(true) ends up in the show override, so a modal frame blocks on
        // setVisible as well as on show.
        this.isModal = modal;
    }

    public boolean isModal()
    {
        return this.isModal;
    }

    // ------------------------------------------------------------------------

   public void setBackground(Color color)
   {
      // The content pane is also made opaque, because a non-opaque panel would not paint the
      // colour.
      super.setBackground(color);

      Container container = this.getContentPane();
      if (container instanceof JPanel) {
          ((JPanel)container).setBackground(color);
          ((JPanel)container).setOpaque(true);
      }
   }

    // ------------------------------------------------------------------------

    public void centerOnScreen(Dimension winSize, Dimension offset)
    {
        // Example: winSize (500, 0) packs the frame, and with a preferred size of 320 by 240 the
        // result is 500 by 240. A null winSize takes the packed size in full.
        if ((winSize == null) || (winSize.width <= 0) || (winSize.height <= 0)) {
            // use the packed preferred size, keeping any positive width/height
            int w = (winSize != null)? winSize.width  : -1;
            int h = (winSize != null)? winSize.height : -1;
            this.pack();
            winSize = new Dimension(this.getPreferredSize());
            if (w > 0) { winSize.width  = w; }
            if (h > 0) { winSize.height = h; }
        }
        // Example on a 1920 by 1080 screen with a 400 by 300 window: x = 760 and y = 390, and an
        // offset of 10 by 20 moves it to 770, 410. A window larger than the screen gets a negative
        // origin.
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        int x = (scr.width  - winSize.width ) / 2;
        int y = (scr.height - winSize.height) / 2;
        if (offset != null) {
            x += offset.width;
            y += offset.height;
        }
        this.setBounds(x, y, winSize.width, winSize.height);
    }

    public void centerOnScreen(Dimension winSize)
    {
        this.centerOnScreen(winSize, null);
    }

    public void centerOnScreen(int width, int height, int ofsWidth, int ofsHeight)
    {
        this.centerOnScreen(new Dimension(width, height), new Dimension(ofsWidth, ofsHeight));
    }

    public void centerOnScreen(int width, int height)
    {
        this.centerOnScreen(new Dimension(width, height), null);
    }

    public void centerOnScreen()
    {
        // Before the frame has been sized, getSize is 0 by 0, so this packs the frame and centres
        // it at its preferred size.
        this.centerOnScreen(this.getSize(), null);
    }

    // ------------------------------------------------------------------------

    private static boolean SET_INVISIBLE_WHILE_RESIZING = true;
    /**
     * A counter rather than a flag, so nested setBounds calls keep it positive until the outermost
     * call returns. The static switch above applies to every VFrame in the process.
     */
    private int isSettingBounds = 0;
    public boolean isSettingBounds()
    {
        return (this.isSettingBounds > 0);
    }
    public void setBounds(int x, int y, int w, int h)
    {
        Rectangle r = this.getBounds(); // Component
        // An unchanged rectangle does nothing, which avoids a pointless hide and reshow.
        if ((x != r.x) || (y != r.y) || (w != r.width) || (h != r.height)) {
            this.isSettingBounds++;
            boolean wasVisible = false;
            // The frame is hidden during the move and shown again afterwards (not a modal frame,
            // whose show would block). main turns this off so its moves stay visible.
            if (SET_INVISIBLE_WHILE_RESIZING && this.isVisible() && !this.isModal()) {
                Print.logDebug("Setting window invisible before moving ...");
                wasVisible = true;
                this.setVisible(false);
            }
            super.setBounds(x, y, w, h);
            if (SET_INVISIBLE_WHILE_RESIZING && wasVisible) {
                this.setVisible(true);
            }
            this.isSettingBounds--;
        }
    }
    public void reshape(int x, int y, int width, int height)
    {
        // Reshapes reached while setBounds is running stay quiet; any other reshape is logged with
        // a stack trace.
        if (!this.isSettingBounds()) {
            Print.logStackTrace("Reshaping: "+x+"/"+y);
        }
        super.reshape(x, y, width, height);
    }
    public void setLocation(int x, int y)
    {
        super.setLocation(x, y);
    }

    // ------------------------------------------------------------------------
    // Frame Window attributes/methods
    
    public void dispose()
    {
        super.dispose();
    }
    
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
    }
    
    /**
     * Only modal frames take the blocking path.
     */
    public void show() // deprecated
    {
        if (this.isModal()) {
            this.showModal();
        } else {
            super.show();
        }
    }

    /**
     * Shows the frame, then pulls and dispatches one accepted event per pass on the calling
     * thread. It returns when hide clears modalBlock or when waiting for an event is interrupted.
     */
    public void showModal()
    {
        super.show();
        this.modalBlock = true;
        while (this.modalBlock) {
            if (!this.processModalEvents()) {
                break;
            }
        }
    }
    
    public void hide() // deprecated
    {
        // Cleared before hiding, so a showModal loop further up the stack stops after the current
        // event.
        this.modalBlock = false; // blocking version only
        super.hide();
        // With setExitOnClose, hiding the frame ends the process, except the hide during setBounds.
        if (this.exitOnHide && !this.isSettingBounds()) {
            System.exit(0);
        }
    }

    public void toFront() // Window
    {
        if (OSTools.isBrokenToFront()) {
            // work around platforms where toFront does not raise the window
            this.setIconified(true);
        }
        // Sets the whole extended state to NORMAL, so a maximized frame is un-maximized as well as
        // deiconified before it is raised.
        this.setIconified(false);
        super.toFront();
    }
    
    /**
    *** Modal Event Processing.<br>
    *** Reference: public EventQueue.getNextEvent() throws InterruptedException
    *** Reference: public void EventQueue.dispatchEvent(AWTEvent event) 
    **/
    private boolean processModalEvents()
    {
        try {
            EventQueue theQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            AWTEvent event;
            for (;;) {
                // getNextEvent removes the event and blocks while the queue is empty. Being
                // interrupted there returns false and ends the modal loop.
                event = theQueue.getNextEvent();
                boolean eventOK = true;
                int eventID = event.getID();
                // Only mouse and action events are filtered. Such an event is dropped when its
                // source component is not this frame or a descendant of it. Key, paint and all
                // other events always pass.
                if (((eventID >= MouseEvent.MOUSE_FIRST  ) && (eventID <= MouseEvent.MOUSE_LAST  )) ||
                    ((eventID >= ActionEvent.ACTION_FIRST) && (eventID <= ActionEvent.ACTION_LAST))   
                    ) {
                    Object src = event.getSource();
                    if (src instanceof Component) {
                        Component c;
                        // Climbs the parent chain until it reaches this frame or runs out of
                        // parents; c is this frame only if the source lies inside it.
                        for (c = (Component)src; (c != this) && (c != null); c = c.getParent()) {}
                        if (c != this) {
                            eventOK = false;
                            this._consumeEvent(theQueue, event);
                        }
                    } else {
                        // A mouse or action event whose source is not a Component is logged and
                        // still dispatched.
                        Print.logDebug("Source: "+src);
                    }
                }
                if (eventOK) {
                    break;
                }
            }
            this._dispatchEvent(theQueue, event);
            return true;
        } catch (InterruptedException ie) {
            return false;
        } catch (Throwable t) {
            Print.logException("Processing Modal events", t);
            return true;
        }
    }
    
    /**
     * Dropping an event only logs it; getNextEvent has already taken it off the queue, so it is
     * never delivered.
     */
    private void _consumeEvent(EventQueue theQueue, AWTEvent event) 
    {
        Print.logDebug("Consume event: " + event);
    }

    private void _dispatchEvent(EventQueue theQueue, AWTEvent event) 
    {
        Object src = event.getSource();
        // ActiveEvents, such as the ones posted by invokeLater, run themselves; any other event is
        // handed to its source component or menu component.
        if (event instanceof ActiveEvent) {
            ((ActiveEvent)event).dispatch();
        } else if (src instanceof Component) {
            ((Component)src).dispatchEvent(event);
        } else if (src instanceof MenuComponent) {
            ((MenuComponent)src).dispatchEvent(event);
        } else {
            System.err.println("unable to dispatch event: " + event);
        }
    }

    public void setDoNothingOnClose()
    {
        // Clearing exitOnHide also undoes setExitOnClose, so hiding no longer ends the process.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.exitOnHide = false;
    }

    public void setExitOnClose()
    {
        // EXIT_ON_CLOSE covers the window's close button, while exitOnHide makes a programmatic
        // hide or setVisible(false) exit as well.
        this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        this.exitOnHide = true;
    }

    // ------------------------------------------------------------------------

    private WindowListener winListener   = null;
    /**
     * Read when the close event arrives, so a later setActionOnClose only swaps this target.
     */
    private ActionTarget   winClosingAction = null;
    /**
     * Greater than zero while the closing action is running.
     */
    private int            winInvokeLevel    = 0;

    public void setActionOnClose(ActionListener al, String cmd)
    {
        this.setActionOnClose(new ActionTarget(al, cmd));
    }

    /**
     * Switches close handling to DO_NOTHING_ON_CLOSE, turns exit-on-hide off, and installs at most
     * one listener. Passing null leaves any installed listener in place, and it then does nothing.
     */
    public void setActionOnClose(ActionTarget actTarg)
    {
        this.setDoNothingOnClose();
        this.winClosingAction = actTarg;
        if ((this.winClosingAction != null) && (this.winListener == null)) {
            this.winListener = new WindowAdapter() {
                public void windowClosing(WindowEvent ae) {
                    if (VFrame.this.winClosingAction != null) {
                        // A close request that arrives while the action is still running, for
                        // example from events it dispatches itself, is ignored rather than
                        // starting the action again.
                        if (VFrame.this.winInvokeLevel == 0) {
                            try {
                                VFrame.this.winInvokeLevel++;
                                VFrame.this.winClosingAction.invoke(VFrame.this);
                            } finally {
                                VFrame.this.winInvokeLevel--;
                            }
                        }
                    }
                }
            };
            this.addWindowListener(this.winListener);
        }
    }

    // ------------------------------------------------------------------------

    public void setNormal()
    {
        this.setExtendedState(Frame.NORMAL);
    }

    public boolean isMaximized()
    {
        int extState = this.getExtendedState();
        // True if either maximized bit is set, so a frame maximized only vertically also counts.
        return ((extState & (Frame.MAXIMIZED_HORIZ|Frame.MAXIMIZED_VERT)) != 0);
    }
    
    public boolean isIconified()
    {
        int extState = this.getExtendedState();
        return ((extState & Frame.ICONIFIED) != 0);
    }

    public void setIconified(boolean iconified)
    {
        // Replaces the whole extended state, so iconifying and then deiconifying a maximized frame
        // leaves it in the normal state.
        this.setExtendedState(iconified? Frame.ICONIFIED : Frame.NORMAL);
    }

    // ------------------------------------------------------------------------

    protected void processWindowEvent(WindowEvent we)
    {
        super.processWindowEvent(we);
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the attribute value map
    **/
    private Map<String,Object> getAttrMap() 
    {
        if (this.attributeMap == null) {
            this.attributeMap = new HashMap<String,Object>();
        }
        return this.attributeMap;
    }

    /**
    *** Sets named attribute with specified value
    **/
    public void setAttribute(String key, Object val)
    {
        // A null key is ignored and a null value removes the key, so the map never holds null
        // values.
        if (key != null) {
            if (val != null) {
                this.getAttrMap().put(key, val);
            } else {
                this.getAttrMap().remove(key);
            }
        }
    }

    /**
    *** Gets named attribute with no default value
    **/
    public Object getAttribute(String key)
    {
        return this.getAttribute(key, null);
    }

    /**
    *** Gets named attribute with default value if key is not found
    **/
    public Object getAttribute(String key, Object dftValue)
    {
        if (key != null) {
            Object obj = this.getAttrMap().get(key);
            // A missing key and a null key both return dftValue, for example getAttribute("x", 5)
            // gives 5 when nothing is stored under "x".
            return (obj != null)? obj : dftValue;
        } else {
            return dftValue;
        }
    }

    // ------------------------------------------------------------------------

    public static void showTestComponent(Component c)
    {
        showTestComponent(c, null);
    }

    public static void showTestComponent(Component c, JMenu m) 
    {
        showTestComponent(c, m, 400, 400);
    }

    public static void showTestComponent(Component c, int width, int height) 
    {
        showTestComponent(c, null, width, height);
    }

    /**
     * Builds a throwaway frame, sizes and centres it before adding the component, and makes
     * closing it end the process. The box's default Y constraints are changed before the component
     * is added with them.
     */
    public static void showTestComponent(Component c, JMenu m, int width, int height) 
    {
        VFrame frame = new VFrame("Test Component");
        if (m != null) {
            frame.addMenu(m);
        }
        frame.centerOnScreen(width, height);
        frame.setExitOnClose();
        VBox container = frame.getContentBox();
        container.setGBCY(0.50D, 0, 1);
        container.add(c, container.getDefaultGBC());
        frame.setVisible(true);
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the standard Look and Feel<br>
    *** The following are valid look and feel parameters:<br>
    ***   - "system"              Set System Look and Feel (MacOS default)<br>
    ***   - "common" or "cross"   Set Cross Platform Look and Feel (default ... except MacOS)<br>
    ***   - "metal"               Javax Metal Look and Feel<br>
    ***   - "mac"                 Apple Macintosh Look and Feel<br>
    ***   - <javax-look-and-feel-classname> Fully qualified Look and Feel Classname
    *** @return The name of the Look and Feel that was set
    **/
    public static String setLookAndFeel(String laf) 
    {
        try {
            // A blank value picks the system look on macOS and the cross-platform look elsewhere.
            // The aliases are matched ignoring case, and any other text is passed to UIManager
            // unchanged as a class name.
            if (StringTools.isBlank(laf)) {
                laf = OSTools.isMacOS()? 
                    UIManager.getSystemLookAndFeelClassName() : 
                    UIManager.getCrossPlatformLookAndFeelClassName() ; 
            } else
            if (laf.equalsIgnoreCase("system")) {
                laf = UIManager.getSystemLookAndFeelClassName();
            } else
            if (laf.equalsIgnoreCase("common") || laf.equalsIgnoreCase("cross")) {
                laf = UIManager.getCrossPlatformLookAndFeelClassName();
            } else
            if (laf.equalsIgnoreCase("metal")) {
                laf = "javax.swing.plaf.metal.MetalLookAndFeel";
            } else
            if (laf.equalsIgnoreCase("mac")) {
                laf = "apple.laf.AquaLookAndFeel";
            }
            UIManager.setLookAndFeel(laf);
            return laf;
        } catch (Throwable th) {
            // Any failure, including an unknown class name, is logged and reported by returning
            // null.
            Print.logException("Error setting Look&Feel ...", th);
            return null;
        }
    }

    // ------------------------------------------------------------------------

    public static void main(String argv[]) 
    {
        // Turns off hiding during moves for every frame in the process, so each of the moves below
        // stays visible.
        VFrame.SET_INVISIBLE_WHILE_RESIZING = false;
        VFrame frame = new VFrame("Test");
        frame.centerOnScreen(400, 400);
        frame.setExitOnClose();
        frame.setVisible(true);

        Point p = frame.getLocation();
        // Each step moves the frame by 10 by 10 pixels, so after ten steps it sits 100 pixels
        // right of and below its centred start.
        for (int i = 0; i < 10; i++) {
            p = new Point(p.x + 10, p.y + 10);
            frame.setLocation(p);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Menu bar: adds menus, merging a menu into one of the same title already present
    **/
    public static class VMenuBar
        extends JMenuBar
    {
        public VMenuBar()
        {
            super();
        }
        /**
         * Titles are compared exactly. On a match, the new menu's items move into the existing
         * menu, which is returned, and the passed menu itself is not added; otherwise the menu is
         * appended and returned.
         */
        public JMenu mergeAdd(JMenu menu)
        {
            for (int i = 0; i < this.getMenuCount(); i++) {
                JMenu m = this.getMenu(i); // null for a filler
                if ((m != null) && m.getText().equals(menu.getText())) {
                    // getMenuComponents returns an array. Adding each item to m takes it out of
                    // menu, and walking the array means no entry is skipped as they move.
                    Component mc[] = menu.getMenuComponents();
                    for (int c = 0; c < mc.length; c++) {
                        m.add(mc[c]);
                    }
                    return m;
                }
            }
            return this.add(menu);
        }
        public void addFiller()
        {
            // the glue pushes the menus added later to the right
            this.add(javax.swing.Box.createHorizontalGlue());
        }
    }

}
