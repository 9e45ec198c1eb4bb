package org.valletia.opt.ui;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.WindowConstants;

import org.valletia.util.Print;

/**
*** A JWindow and Modal wrapper class
**/

public class VWindow
    extends JWindow
    implements WindowConstants
{

	// ------------------------------------------------------------------------
    
	private VBox        contentBox          = null;
    
	private JPanel      buttonBox           = null;
    private JPanel      buttonBoxFiller     = null;
    private boolean     buttonBoxDivider    = true;
    
	private boolean     exitOnHide          = false;
    
	private boolean     isModal             = false;
	private boolean     modalBlock          = false;
    
	private Map<String,Object>  attributeMap = null;

	// ------------------------------------------------------------------------

	/** 
	*** Constructor (Default Frame)
	**/
	public VWindow()
	{
		this(null);
	}

    /**
    *** Constructor (Specific Owner)
    *** @param owner  The window's owner (currently unused)
    **/
    public VWindow(Object owner)
    {
		super();
		this.initVWindow();
    }

	// ------------------------------------------------------------------------

	/**
	*** Initialization of internal Window components
	**/
	protected void initVWindow()
	{
		this.contentBox = new VBox(null, null, false);
		this.contentBox.setGBCX(0.5,  0, 1);
		this.contentBox.setGBCY(0.0, -1, 1);
		// The content pane is replaced before the listeners are attached.
		this.setContentPane(this.contentBox);
		this.initComponentListener();
		this.initWindowListener();
	}

	// ------------------------------------------------------------------------
    
	/**
	*** Initialize the component listener
	**/
    protected void initComponentListener()
    {
        this.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent ce) {
                Component c = ce.getComponent();
                if (c instanceof VWindow) { ((VWindow)c).windowMoved(); }
            }
            public void componentResized(ComponentEvent ce) {
                Component c = ce.getComponent();
                if (c instanceof VWindow) { ((VWindow)c).windowResized(); }
            }
            public void componentHidden(ComponentEvent ce) {
                Component c = ce.getComponent();
                if (c instanceof VWindow) { ((VWindow)c).windowHidden(); }
            }
        });
    }

    protected void windowMoved()   { /*override this method in a subclass*/ }

    protected void windowResized() { /*override this method in a subclass*/ }

    protected void windowHidden()  { /*override this method in a subclass*/ }

	// ------------------------------------------------------------------------
    
	/**
	*** Initialize the window listener
	**/
    protected void initWindowListener()
    {
        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent we) {
                Window w = we.getWindow();
                if (w instanceof VWindow) { ((VWindow)w).windowOpened(); }
            }
            public void windowIconified(WindowEvent we) {
                Window w = we.getWindow();
                if (w instanceof VWindow) { ((VWindow)w).windowIconified(); }
            }
            public void windowDeiconified(WindowEvent we) {
                Window w = we.getWindow();
                if (w instanceof VWindow) { ((VWindow)w).windowDeiconified(); }
            }
        });
    }

    protected void windowOpened()      { /*override this method in a subclass*/ }

    protected void windowIconified()   { /*override this method in a subclass*/ }

    protected void windowDeiconified() { /*override this method in a subclass*/ }

	// ------------------------------------------------------------------------
    
	/** 
	*** Gets the client VBox content-pane
	*** @return The client VBox content-pane
	**/
	public VBox getContentBox()
	{
		return this.contentBox;
	}

	// ------------------------------------------------------------------------
    
	/**
	*** Sets the modality of this window
	*** @param modal True if this Window should be modal
	**/
    public void setModal(boolean modal)
    {
        this.isModal = modal;
    }

	/**
	*** Returns 'true' if this Window is modal
	*** @return True if this Window is modal
	**/
    public boolean isModal()
    {
		return this.isModal;
    }

	// ------------------------------------------------------------------------

	/**
	*** Sets the window background color 
	*** @param color  The window background color
	**/
    public void setBackground(Color color)
    {
        super.setBackground(color);
		Container container = this.getContentPane();
		// The color is copied only when the content pane is a JPanel. That panel is made opaque so
		// the color is actually painted.
		if (container instanceof JPanel) {
			((JPanel)container).setBackground(color);
			((JPanel)container).setOpaque(true);
		}
    }
	
	/**
	*** Maximize Window on screen 
	**/
	public void maximizeOnScreen()
	{
		Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
		this.setBounds(0, 0, scr.width, scr.height);
	}

	/**
	*** Center Window on screen with the specified window size
	*** @param winSize  The size of the window 
	*** @param offset   The optional offset
	**/
	public void centerOnScreen(Dimension winSize, Dimension offset)
	{

		/* normalize window size */
		if ((winSize == null) || (winSize.width <= 0) || (winSize.height <= 0)) {
			int w = (winSize != null)? winSize.width  : -1;
			int h = (winSize != null)? winSize.height : -1;
			// With a missing or nonpositive size, the window is packed and its preferred size is
			// used. Any dimension that was positive is kept, so (600, 0) keeps width 600 and takes
			// the packed height.
			this.pack();
			winSize = new Dimension(this.getPreferredSize());
			if (w > 0) winSize.width  = w;
			if (h > 0) winSize.height = h;
		}

		/* center on screen */
		Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
		// A 400x300 window on a 1920x1080 screen gives x=760, y=390. If the window is larger than
		// the screen, the result is negative.
		int x = (scr.width  - winSize.width ) / 2;
		int y = (scr.height - winSize.height) / 2;
		if (offset != null) {
			// The offset is added after centering, so it shifts the window away from the exact
			// center.
			x += offset.width;
			y += offset.height;
		}
		this.setBounds(x, y, winSize.width, winSize.height);

	}

	/**
	*** Center Window on screen with the specified window size
	*** @param winSize  The size of the window 
	**/
	public void centerOnScreen(Dimension winSize)
	{
		this.centerOnScreen(winSize, null);
	}

	/**
	*** Center Window on screen with the specified window size
	*** @param width      The preferred width of the window
	*** @param height     The preferred height of the window
	*** @param ofsWidth   x-offset from center
	*** @param ofsHeight  y-offset from center
	**/
	public void centerOnScreen(int width, int height, int ofsWidth, int ofsHeight)
	{
		this.centerOnScreen(new Dimension(width,height), new Dimension(ofsWidth,ofsHeight));
	}

	/**
	*** Center Window on screen with the specified window size
	*** @param width    The preferred width of the window
	*** @param height   The preferred height of the window
	**/
	public void centerOnScreen(int width, int height)
	{
		this.centerOnScreen(new Dimension(width,height), null);
	}

	/**
	*** Center Window on screen with the specified window size
	**/
	public void centerOnScreen()
	{
		// A window that has not been sized yet has no positive size, so this packs first.
		this.centerOnScreen(this.getSize(), null);
	}

	// ------------------------------------------------------------------------

	private static boolean SET_INVISIBLE_WHILE_RESIZING = true;
	private int            isSettingBounds              = 0;
	public boolean isSettingBounds() { return (this.isSettingBounds > 0); }
	/**
	*** Sets the location and size of the window with the specified bounding rectangle.  The location of
	*** the window is relative to the parent component.
	*** @param x The new x-coordinate of this component
	*** @param y The new y-coordinate of this component
	*** @param w The new width of this component
	*** @param h The new height of this component
	**/
	public void setBounds(int x, int y, int w, int h)
	{
		Rectangle r = this.getBounds();
		// Unchanged bounds are a no-op, so a redundant call never hides and reshows the window.
		if ((x != r.x) || (y != r.y) || (w != r.width) || (h != r.height)) {
			// This counts nested calls in progress. super.setBounds goes through reshape, and a
			// nonzero count stops reshape from logging a stack trace.
			this.isSettingBounds++;
			boolean wasVisible = false;
			// A visible window is hidden during the move and shown again afterward, but only while
			// SET_INVISIBLE_WHILE_RESIZING is true, and never a modal one (showing it again would block).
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

	/**
	*** @deprecated
	**/
	public void reshape(int x, int y, int width, int height)
	{
		// Only reshape calls made outside setBounds get a stack trace logged.
		if (!this.isSettingBounds()) {
			Print.logStackTrace("Reshaping: " + x + "/" + y);
		}
		super.reshape(x, y, width, height);
	}

	/**
	*** Sets the location of the window
	*** @param x The new x-coordinate of this component
	*** @param y The new y-coordinate of this component
	**/
	public void setLocation(int x, int y)
	{
		super.setLocation(x, y);
	}

	// ------------------------------------------------------------------------
    
	/**
	*** Disposes the window
	**/
    public void dispose()
    {
    	super.dispose();
    }

	/**
	*** Sets the visibility of the window
	*** @param visible  True to make visible, false to hide
	**/
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
	}

	/** 
	*** Makes the Window visible
	**/
	public void show()
	{
		// Modal windows block here until hidden; non-modal windows return at once.
		if (this.isModal()) {
	        this.showModal();
		} else {
			super.show();
		}
	}

	// ------------------------------------------------------------------------
    
	/** 
	*** Makes the Window visible, but does not return until Window closed
	**/
	public void showModal()
	{
        // The window is shown before the loop starts, so its events can arrive. This call pumps
        // the system event queue itself and returns only after hide clears modalBlock or
        // processModalEvents returns false.
        super.show();
        this.modalBlock = true;
        while (this.modalBlock && this.processModalEvents()) {}
	}

	// ------------------------------------------------------------------------
    
	/**
	*** Hide the Window, end modal state
	*** Closes any active modals
	**/
	public void hide()
	{
        // Clearing modalBlock lets a running showModal loop exit after its current event.
        this.modalBlock = false;
        super.hide();
        // When exitOnHide is set, hiding the window ends the whole JVM.
        if (this.exitOnHide) {
            System.exit(0);
        }
	}

	// ------------------------------------------------------------------------
    
	/**
	*** Moves this window to the front
	**/
	public void toFront()
	{
		super.toFront();
	}

	// ------------------------------------------------------------------------
    
	/**
	*** Dispatches the next pending AWTEvent belonging to this window, discarding
	*** mouse/action events aimed at other components
	**/
    private boolean processModalEvents()
    {
        try {
            EventQueue theQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    		while (true) {
        		AWTEvent event = theQueue.getNextEvent();
        		boolean eventOK = true;
        		int eventID = event.getID();
        		// Event ids 500 to 507 are the AWT mouse events and 1001 is ACTION_PERFORMED. Only
        		// these are filtered; all other events are always dispatched.
        		if (((eventID >= MouseEvent.MOUSE_FIRST) && (eventID <= MouseEvent.MOUSE_LAST)) ||
        			((eventID >= ActionEvent.ACTION_FIRST) && (eventID <= ActionEvent.ACTION_LAST)) ) {
        			Object src = event.getSource();
        			if (src instanceof Component) {
        				Component c = (Component)src;
        				// Walks up the parent chain. The event is kept only if this window is the
        				// source itself or one of its ancestors.
        				while ((c != this) && (c != null)) {
        					c = c.getParent();
        				}
        				if (c != this) {
        					eventOK = false;
        					// getNextEvent has already taken the event off the queue, so not
        					// dispatching it here discards it.
        					this._consumeEvent(theQueue, event);
        				}
        			} else {
        				// Mouse or action events whose source is not a Component are logged and
        				// still dispatched.
        				Print.logDebug("Source: " + src);
        			}
        		}
        		if (eventOK) {
        			this._dispatchEvent(theQueue, event);
        			// Returns after a single dispatched event, so the caller rechecks modalBlock
        			// between events.
        			return true;
        		}
        	}
        } catch (InterruptedException ie) {
            // Interruption returns false, which ends the showModal loop.
            return false;
        } catch (Throwable t) {
            Print.logException("Processing Modal events", t);
            // Any other failure is logged and returns true, so the modal loop keeps running.
            return true;
        }
    }

	/**
	*** Purge pending AWTEvent
	**/
	private void _consumeEvent(EventQueue theQueue, AWTEvent event)
	{
		Print.logDebug("Consume event: " + event);
	}

	/**
	*** Dispatch pending AWTEvent
	**/
	private void _dispatchEvent(EventQueue theQueue, AWTEvent event)
	{
		Object src = event.getSource();
		// ActiveEvent is checked before the source, so invocation events run their own dispatch
		// and are not routed by source.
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

	// ------------------------------------------------------------------------

    /**  
    *** Process window events occurring on this component.
    *** This method is not called unless window events are enabled for this component.
    **/
    protected void processWindowEvent(WindowEvent we)
    {
    	super.processWindowEvent(we);
    }

	// ------------------------------------------------------------------------

	private Map<String,Object> getAttrMap() 
	{
		if (this.attributeMap == null) {
			// The map is created only on first use.
			this.attributeMap = new HashMap<>();
		}
		return this.attributeMap;
	}

	public void setAttribute(String key, Object val)
	{
		if (key != null) {
			// A null value removes the key and a null key is ignored, so the map never holds a
			// null value.
			if (val != null) {
				this.getAttrMap().put(key, val);
			} else {
				this.getAttrMap().remove(key);
			}
		}
	}

	public Object getAttribute(String key)
	{
		return this.getAttribute(key, null);
	}

	public Object getAttribute(String key, Object dftValue)
	{
		if (key != null) {
			Object obj = this.getAttrMap().get(key);
			// Because null values are never stored, a null lookup means the key is absent and
			// dftValue is returned.
			return (obj != null)? obj : dftValue;
		} else {
			return dftValue;
		}
	}

	// ------------------------------------------------------------------------

    /**
    *** Show specified component in test window
    **/
    public static void showTestComponent(Component c)
    {
		VWindow frame = new VWindow();
		// The size is positive, so the window is placed at 400x400 without packing.
		frame.centerOnScreen(400, 400);

		VBox container = frame.getContentBox();
		container.setGBCY(0.5, 0, 1);

		container.add(c, container.getDefaultGBC());
		frame.setVisible(true);
    }

	// ------------------------------------------------------------------------

	public static void main(String argv[])
	{

    	// This turns off hiding during resizing before the window is maximized. The window then
    	// stays shown for five seconds and the JVM exits.
    	SET_INVISIBLE_WHILE_RESIZING = false;

		VWindow win = new VWindow();
		win.maximizeOnScreen();
		win.setVisible(true);
		
		try { Thread.sleep(5000L); } catch (Throwable t) {
			//ignore
		}
		System.exit(0);
				
	}

}
