package org.valletia.opt.ui;

import java.awt.Component;

import javax.swing.JSeparator;

import org.valletia.util.StringTools;

/**
*** List item
**/

public class VListItem
    implements VListViewer.ItemValidator
{

    // ------------------------------------------------------------------------

    public static interface ValidatableView
    {
        public boolean validateEntries();
    }

    // ------------------------------------------------------------------------

    /* key */
    protected String key = "";

    /* user object */
    protected Object userObject = null;

    /* custom view */
    protected Component customView = null;

    /* tool tip text */
    protected String toolTipText = null;

    /* is enabled */
    protected boolean isEnabled = true;

    /* JList compatible object */
    protected Object listObject = null;

    // ------------------------------------------------------------------------

    /**
    *** Constructor
    **/
    public VListItem()
    {
        // A null user object makes this item disabled and a separator.
        this("", null, null);
    }

    /**
    *** Constructor
    *** @param key  The item key which isn't seen by the user
    *** @param userObj  The user object displayed in the list
    **/
    public VListItem(String key, Object userObj)
    {
        this(key, userObj, null);
    }

    /**
    *** Constructor
    *** @param key  The item key which isn't seen by the user
    *** @param userObj  The user object displayed in the list
    *** @param customComp  A custom component that will be the list item view
    **/
    public VListItem(String key, Object userObj, Component customComp)
    {
        // The key is trimmed both here and in setKey.
        this.key         = StringTools.trim(key);
        this.userObject  = userObj;
        // Items start disabled when the user object is null or a JSeparator. setEnabled can change
        // that later.
        this.isEnabled   = (userObj != null) && !(userObj instanceof JSeparator);
        this.customView  = customComp;
    }

    // ------------------------------------------------------------------------

    /**
    *** VList compatible object
    **/
    public Object getListObject()
    {
        // Created once and cached. With a null user object every call returns the same VSeparator
        // instance, and otherwise returns this item.
        if (this.listObject == null) {
            this.listObject = (this.userObject != null)?
                this /*VListItem*/ :
                this.createVSeparator();
        }
        return this.listObject;
    }

    /**
    *** VList separator object
    **/
    protected VSeparator createVSeparator()
    {
        return new VSeparator(VSeparator.HORIZONTAL, 3);
    }

    /**
    *** Separator?
    **/
    public boolean isSeparator()
    {
        // True only when the cached list object is a JSeparator. A VListItem that stands for
        // itself never is.
        return (this.getListObject() instanceof JSeparator);
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the unique key to identify this item (set during construction)
    *** @param key  The unique item key.
    **/
    public void setKey(String key)
    {
        this.key = StringTools.trim(key);
    }

    /**
    *** Returns the unique key identifying this item
    *** @return key  The unique item key.
    **/
    public String getKey()
    {
        return this.key;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the specified custom component as the item view
    *** @param c The new component to display in the item view
    **/
    public void setCustomView(Component c)
    {
        this.customView = c;
    }

    /**
    *** Gets the custom component to display in the item view
    *** @return The item custom component
    **/
    public Component getCustomView()
    {
        return this.customView;
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the enabled status for this item
    *** @param enable  True to enable the item, false to disable it.
    **/
    public void setEnabled(boolean enable)
    {
        this.isEnabled = enable;
    }

    /**
    *** Gets the enabled status for this item
    *** @return enable True if this item is enabled
    **/
    public boolean getEnabled()
    {
        return this.isEnabled;
    }

    /**
    *** Gets the enabled status for this item
    *** @return enable True if this item is enabled
    **/
    public boolean isEnabled()
    {
        return this.getEnabled();
    }

    // ------------------------------------------------------------------------

    private boolean okSelectNext         = true;
    /**
     * Both default to true. VList.VJList uses them to stop arrow-key movement off this item, and
     * to block mouse selection while a disabled item that allows them is selected.
     */
    private boolean okSelectPrevious     = true;

    public void setAllowSelectNext(boolean nextOK)
    {
        this.okSelectNext = nextOK;
    }
    
    public boolean allowSelectNext()
    {
        return this.okSelectNext;
    }
    
    public void setAllowSelectPrevous(boolean prevOK)
    {
        this.okSelectPrevious = prevOK;
    }
    
    public boolean allowSelectPrevious()
    {
        return this.okSelectPrevious;
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Validates the current data for this item.
    *** @return True if valid, false otherwise.
    **/
    public boolean validateCustomView()
    {
        // True when there is no custom view or it does not implement ValidatableView.
        if (!(this.customView instanceof ValidatableView)) {
            return true;
        } else {
            return ((ValidatableView)this.customView).validateEntries();
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the tooltip text displayed when the mouse hovers over the VList  
    *** @param text  The new tooltip text
    **/
    public void setToolTipText(String text)
    {
        this.toolTipText = text;
    }

    /**
    *** Gets the tooltip text displayed when the mouse hovers over the VList  
    *** @return The tooltip text
    **/
    public String getToolTipText()
    {
        return this.toolTipText;
    }

    // ------------------------------------------------------------------------
    
    /**
    *** Returns the string form of the user object for this VListItem
    *** @return The user object string, or blank if there is no user object
    **/
    public String toString()
    {
        // Shown as the row text by the default label renderer. It is blank when there is no user
        // object.
        return (this.userObject != null)? this.userObject.toString() : ""; 
    }

    // ------------------------------------------------------------------------
    // implements VListViewer.ItemValidator

    /**
    *** Validates this item through the custom view, if it is an ItemValidator
    *** @param okToAlertUser  True if the user may be alerted
    *** @return True if valid, false if not.
    **/
    // VListViewer.ItemValidator
    public boolean isListItemValid(boolean okToAlertUser)
    {
        // If the user of the VListItem wants to do anything fancier than
        // delegating to a 'customView' implementing the
        // 'VListViewer.ItemValidator' interface, this should be overridden.
        if (this.customView instanceof VListViewer.ItemValidator) {
            // Items with no custom view, or one that is not an ItemValidator, are always valid.
            return ((VListViewer.ItemValidator)this.customView).isListItemValid(okToAlertUser);
        } else {
            return true;
        }
    }

    // ------------------------------------------------------------------------

}
