package org.valletia.opt.ui;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
*** A JSplitPane extension
**/

public class VSplitPane extends JSplitPane
{
    
    // ------------------------------------------------------------------------

    /* vertical split pane */
    public VSplitPane()
    {
        // A vertical split stacks the two components one above the other.
        this(JSplitPane.VERTICAL_SPLIT);
    }

    /* specified orientation split pane */
    public VSplitPane(int newOrientation)
    {
        // Any JSplitPane orientation may be passed, so this pane is not limited to a vertical
        // split.
        super(newOrientation);
    }
    
    /* specified split pane */
    public VSplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent)
    {
        super(newOrientation, newLeftComponent, newRightComponent);
    }

    /* vertical split pane */
    public VSplitPane(Component newLeftComponent, Component newRightComponent)
    {
        // Same vertical split: the "left" component goes on top and the "right" one below it.
        super(JSplitPane.VERTICAL_SPLIT, newLeftComponent, newRightComponent);
    }

    // ------------------------------------------------------------------------

    /* divider size */
    public int getDividerSize()
    {
        return super.getDividerSize();
    }

    /* divider size */
    public void setDividerSize(int newDividerSize)
    {
        super.setDividerSize(newDividerSize);
    }

    // ------------------------------------------------------------------------

    /* resize weight */
    public double getResizeWeight()
    {
        return super.getResizeWeight();
    }

    /* resize weight */
    public void setResizeWeight(double weight)
    {
        super.setResizeWeight(weight);
    }

    // ------------------------------------------------------------------------

    /* continuous layout state */
    public void setContinuousLayout(boolean newContinuousLayout)
    {
        super.setContinuousLayout(newContinuousLayout);
    }
    
    // ------------------------------------------------------------------------

}
