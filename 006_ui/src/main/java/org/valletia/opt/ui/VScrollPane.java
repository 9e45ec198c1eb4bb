package org.valletia.opt.ui;

import java.awt.Component;

import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
*** VScrollPane
**/

public class VScrollPane
    extends JScrollPane
    implements VPopupMenuProvider
{
    
    // ------------------------------------------------------------------------

    /**
    *** Default constructor for a component with both vertical and horizontal scroll bars.
    **/
    public VScrollPane() 
    {
        super();
    }
    
    /**
    *** Component constructor with as-needed vertical and horizontal scroll bars
    *** @param c The JComponent to set as the scroll pane view child
    **/
    public VScrollPane(Component c) 
    {
        // Both scroll bars appear only when the view is larger than the viewport.
        super(c, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }
    
    /**
    *** Component constructor
    *** @param c The JComponent to set as the scroll pane view child
    *** @param vertPolicy The vertical scroll bar policy
    *** @param horzPolicy The horizontal scroll bar policy
    **/
    public VScrollPane(Component c, int vertPolicy, int horzPolicy) 
    {
        super(c, vertPolicy, horzPolicy);
    }
    
    /**
    *** Component constructor
    *** @param c The JComponent to set as the scroll pane view child
    *** @param vertScroll True to allow a vertical scroll bar as needed; never displayed otherwise. 
    *** @param horzScroll True to allow a horizontal scroll bar as needed; never displayed otherwise. 
    **/
    public VScrollPane(Component c, boolean vertScroll, boolean horzScroll) 
    {
        // True maps to AS_NEEDED and false maps to NEVER; a scroll bar is never forced to show
        // always.
        this(c, (vertScroll ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED : JScrollPane.VERTICAL_SCROLLBAR_NEVER),
               (horzScroll ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
    }
    
    /**
    *** Constructor.
    *** @param vertPolicy The vertical scroll bar policy
    *** @param horzPolicy The horizontal scroll bar policy
    **/
    public VScrollPane(int vertPolicy, int horzPolicy) 
    {
        super(vertPolicy, horzPolicy);
    }

    /**
    *** Constructor.
    *** @param vertScroll True to allow a vertical scroll bar as needed; never displayed otherwise. 
    *** @param horzScroll True to allow a horizontal scroll bar as needed; never displayed otherwise. 
    **/
    public VScrollPane(boolean vertScroll, boolean horzScroll) 
    {
        // Same boolean-to-policy mapping as the component constructor. The view is set later with
        // setViewportView.
        this((vertScroll ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED : JScrollPane.VERTICAL_SCROLLBAR_NEVER),
               (horzScroll ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the view child for this component
    *** @param c  The component containing the desired view for this component
    **/
    public void setViewportView(Component c)
    {
        super.setViewportView(c);
    }
    
    /**
    *** Returns the component set as the view for this component
    *** @return The view component of this scroll pane
    **/
    public Component getViewportView()
    {
        // Null when no view has been set.
        return super.getViewport().getView();
    }
    
    // ------------------------------------------------------------------------
    
    /**
    *** Sets the (vertical) increment for unit scrolling
    *** @param v The increment
    **/
    public void setVerticalUnitScrollSize(int v)
    {
        // The unit increment is the distance in pixels moved per arrow click or wheel unit.
        JScrollBar vScrollBar = this.getVerticalScrollBar();
        vScrollBar.setUnitIncrement(v);
    }
    
    /**
    *** Sets the (horizontal) increment for unit scrolling
    *** @param h The increment
    **/
    public void setHorizontalUnitScrollSize(int h)
    {
        // With HORIZONTAL_SCROLLBAR_NEVER the bar still exists; it is just not shown, so setting
        // its increment has no visible effect.
        JScrollBar hScrollBar = this.getHorizontalScrollBar();
        hScrollBar.setUnitIncrement(h);
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the popup menu assigned to this ScrollPane
    *** (overrides VPopupMenuProvider)
    **/
    public JPopupMenu getPopupMenu()
    {
        // The popup menu comes from the view. The result is null when there is no view or the view
        // is not a VPopupMenuProvider.
        Component view = this.getViewportView();
        if (view instanceof VPopupMenuProvider) {
            return ((VPopupMenuProvider)view).getPopupMenu();
        } else {
            return null;
        }
    }
    
}
