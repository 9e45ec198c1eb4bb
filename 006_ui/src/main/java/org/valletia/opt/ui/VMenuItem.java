package org.valletia.opt.ui;

import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
*** A menu item with its listener, action command or mnemonic given at construction.
**/

public class VMenuItem
    extends JMenuItem
{

    // ------------------------------------------------------------------------

    public VMenuItem(String title)
    {
        super(title);
    }

    public VMenuItem(String title, Icon icon)
    {
        super(title, icon);
    }

    public VMenuItem(String title, ActionListener al)
    {
        super(title);
        if (al != null) {
            this.addActionListener(al);
        }
    }

    public VMenuItem(String title, ActionListener al, String cmd)
    {
        this(title, al);
        this.setActionCommand(cmd); // matched by VButton.setActionEnabled
    }

    public VMenuItem(String title, ActionListener al, char mnemonic)
    {
        this(title, al);
        this.setMnemonic(mnemonic); // the char form upper-cases 'a'..'z' to their key codes
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets the accelerator to the platform menu-shortcut key plus the given key
    *** @return This menu item
    **/
    public VMenuItem setShortcut(char key)
    {
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        this.setAccelerator(KeyStroke.getKeyStroke(Character.toUpperCase(key), mask));
        return this;
    }

}
