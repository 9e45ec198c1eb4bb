/*
 * A popup menu whose add methods silently ignore null items, accept arrays that mix menu items and
 * separators, and build VMenuItem entries from a title and listener. The array constructors and
 * add(JComponent[]) send each element to the typed add overload matching its class, so every entry
 * goes through the same null check. setActionEnabled walks the menu's direct children and hands
 * each button to VButton.setActionEnabled.
 */
package org.valletia.opt.ui;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** Wrapper for JPopupMenu
**/

public class VPopupMenu
    extends JPopupMenu
{

    // ------------------------------------------------------------------------
    
    public VPopupMenu()
    {
        super();
    }

    public VPopupMenu(String title)
    {
        super(title);
    }
    
    public VPopupMenu(JComponent item[])
    {
        this();
        this.add(item);
    }
    
    public VPopupMenu(String title, JComponent item[])
    {
        this(title);
        this.add(item);
    }
    
    // ------------------------------------------------------------------------

    public JMenuItem add(JMenuItem item)
    {
        // A null item yields null instead of adding anything, so the array and title overloads can
        // pass entries through unchecked.
        return (item != null)? super.add(item) : null;
    }
    
    public void add(JComponent item[])
    {
        if (item != null) {
            for (int i = 0; i < item.length; i++) {
                JComponent jmi = item[i];
                if (jmi != null) {
                    if (jmi instanceof JMenuItem) {
                        this.add((JMenuItem)jmi);
                    } else
                    if (jmi instanceof JSeparator) {
                        this.add((JSeparator)jmi);
                    } else {
                        // Other component types, such as labels, are logged and left out of the
                        // menu rather than failing the whole array.
                        Print.logError("Unsupported menu item type: " + StringTools.className(jmi));
                    }
                }
            }
        }
    }
    
    public VMenuItem add(String title, ActionListener al)
    {
        // The cast holds because the JMenuItem overload returns the item it was given, and a
        // freshly built item is never null.
        return (VMenuItem)this.add(new VMenuItem(title, al));
    }

    public VMenuItem add(String title, ActionListener al, String cmd)
    {
        return (VMenuItem)this.add(new VMenuItem(title, al, cmd));
    }

    public JSeparator add(JSeparator sep)
    {
        return (sep != null)? (JSeparator)super.add(sep) : null;
    }

    public void addSeparator()
    {
        // Routes through add(JSeparator) so the menu gets a VSeparator instead of the default
        // separator.
        this.add(new VSeparator());
    }

    // ------------------------------------------------------------------------

    public void setActionEnabled(String ac, boolean enable)
    {
        setActionEnabled(this,ac,enable);
    }

    // ------------------------------------------------------------------------

    public static void setActionEnabled(JPopupMenu popup, String ac, boolean enable)
    {
        // Only direct children are visited; what each button does with the command is left to
        // VButton.setActionEnabled.
        int cnt = popup.getComponentCount();
        for (int i = 0; i < cnt; i++) {
            Component m = popup.getComponent(i);
            if (m instanceof AbstractButton) {
                VButton.setActionEnabled((AbstractButton)m, ac, enable);
            }
        }
    }

    // ------------------------------------------------------------------------

}
