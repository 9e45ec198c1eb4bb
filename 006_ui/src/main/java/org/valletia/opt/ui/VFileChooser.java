package org.valletia.opt.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
*** File chooser offering only the files with the given extensions.
**/

public class VFileChooser
    extends JFileChooser
{

    // ------------------------------------------------------------------------

    public VFileChooser(File dir, String description, String extensions[])
    {
        super(dir);
        this.setAcceptAllFileFilterUsed(false);
        this.setFileFilter(new FileNameExtensionFilter(description, extensions));
    }

    // ------------------------------------------------------------------------

    /**
    *** Shows an "Open" (open=true) or "Save" dialog
    *** @return The chosen file, or null if the dialog was cancelled
    **/
    public File showChooser(Component parent, String title, boolean open)
    {
        this.setDialogTitle(title);
        int rtn = open? this.showOpenDialog(parent) : this.showSaveDialog(parent);
        return (rtn == JFileChooser.APPROVE_OPTION)? this.getSelectedFile() : null;
    }

}
