/*
 * Wraps a delegate ActionListener with an optional display title, an optional command string and a
 * lazily created attribute map. Callers fire it through invoke, which builds an ACTION_PERFORMED
 * event carrying the command and passes it through actionPerformed to the delegate. Because it is
 * itself an ActionListener, it can be registered where a plain listener is expected.
 */
package org.valletia.opt.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

public class ActionTarget
    implements ActionListener
{
    
    // ------------------------------------------------------------------------
    
    private String actionTitle = null;
    private ActionListener actionTarget = null;
    private String actionCommand = null;
    /**
     * Stays null until the first non-null value is stored, so readers must treat null as an empty
     * map. Hashtable rejects null keys and values, which is why setAttribute filters them.
     */
    private Hashtable<Object,Object> properties = null;
    
    // ------------------------------------------------------------------------
    
    public ActionTarget(String title, ActionListener target, String actionCmd)
    {
        this.setTitle(title);
        this.setListener(target);
        this.setCommand(actionCmd);
    }

    public ActionTarget(ActionListener target, String actionCmd)
    {
        // Passes a null title, which getTitle reports as "".
        this(null, target, actionCmd);
    }

    public ActionTarget(ActionListener target)
    {
        this(null, target, null);
    }

    // ------------------------------------------------------------------------

    public void setTitle(String title)
    {
        this.actionTitle = title;
    }
    
    public String getTitle()
    {
        // Returning "" rather than null lets callers show the title without a null check.
        return (this.actionTitle != null)? this.actionTitle : "";
    }
    
    // ------------------------------------------------------------------------
    
    public void setListener(ActionListener target)
    {
        this.actionTarget = target;
    }
    
    public ActionListener getListener()
    {
        return this.actionTarget;
    }

    // ------------------------------------------------------------------------
    
    public void setCommand(String cmd)
    {
        this.actionCommand = cmd; // may be null
    }
    
    public String getCommand()
    {
        return this.actionCommand; // may be null
    }

    // ------------------------------------------------------------------------
    
    public void setAttribute(Object key, Object value)
    {
        // A null key is ignored, and a null value removes the key rather than storing it. Removing
        // from a map never created does nothing.
        if (key != null) {
            if (value != null) {
                if (this.properties == null) {
                    this.properties = new Hashtable<Object,Object>();
                }
                this.properties.put(key, value);
            } else
            if (this.properties != null) {
                this.properties.remove(key);
            }
        }
    }

    public boolean hasAttribute(Object key)
    {
        return (this.properties != null)? this.properties.containsKey(key) : false;
    }

    public Object getAttribute(Object key)
    {
        return (this.properties != null)? this.properties.get(key) : null;
    }

    // ------------------------------------------------------------------------

    protected ActionEvent createActionEvent(Object src)
    {
        // The command may be null, giving an event whose getActionCommand is null.
        return new ActionEvent(src, ActionEvent.ACTION_PERFORMED, this.getCommand());
    }
    
    // ------------------------------------------------------------------------

    public void invoke(Object source) 
    {
        // The source can be any object, such as the control that triggered it.
        this.actionPerformed(this.createActionEvent(source));
    }
    
    // ------------------------------------------------------------------------
    
    public void actionPerformed(ActionEvent ae) 
    {
        // The listener must be set before this runs, since the call is made on it directly.
        this.getListener().actionPerformed(ae);
    }
    
    // ------------------------------------------------------------------------

}
