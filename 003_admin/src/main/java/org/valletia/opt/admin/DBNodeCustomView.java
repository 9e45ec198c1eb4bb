package org.valletia.opt.admin;

import org.valletia.dbtools.DBFactoryTree;

/**
*** Database record editor custom view (new record, open record, change record, etc.)
**/

public interface DBNodeCustomView
{

    // ------------------------------------------------------------------------

    public DBFactoryTree getDBFactoryTree();

    /**
     * Implemented by the editor panel shown for an EditorNode.
     */
    public void refresh();

    /**
     * EditorNode uses this to color a node, and its parents, when edits are not saved.
     */
    public boolean hasChanged();

    public boolean reloadRecord();

    public boolean openRecord();
    
    public boolean newRecord();

    public boolean closeRecord();

    public boolean deleteRecord();

    // ------------------------------------------------------------------------

}
