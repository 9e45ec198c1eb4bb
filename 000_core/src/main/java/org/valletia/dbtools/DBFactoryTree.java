package org.valletia.dbtools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
*** One table in the tree of tables whose key extends their parent's key
*** (Account > Device > EventData, Account > User, Account > Geozone), with the record the
*** user has open in it
**/

public class DBFactoryTree
{

    // ------------------------------------------------------------------------

    /**
    *** The tree rooted at 'rootFact': its children are the registered tables that name it as
    *** their parent, and so on
    **/
    public static DBFactoryTree[] getDBFactoryTree(DBFactory<? extends DBRecord> rootFact)
    {
        if (rootFact == null) {
            return new DBFactoryTree[0];
        }
        return new DBFactoryTree[] { new DBFactoryTree(null, rootFact) };
    }

    // ------------------------------------------------------------------------

    private DBFactoryTree                 parent   = null;
    private DBFactory<? extends DBRecord> factory  = null;
    private int                           level    = 0;
    private DBFactoryTree                 children[] = null;
    private DBRecord                      record   = null;

    private DBFactoryTree(DBFactoryTree parent, DBFactory<? extends DBRecord> fact)
    {
        this.parent  = parent;
        this.factory = fact;
        this.level   = (parent != null)? (parent.level + 1) : 0;
        List<DBFactoryTree> kids = new ArrayList<DBFactoryTree>();
        for (DBFactory<? extends DBRecord> f : DBAdmin.getTableFactoryMap().values()) {
            if (fact.getUntranslatedTableName().equals(f.getParentTableName())) {
                kids.add(new DBFactoryTree(this, f));
            }
        }
        this.children = kids.toArray(new DBFactoryTree[kids.size()]);
    }

    // ------------------------------------------------------------------------

    public DBFactory<? extends DBRecord> getDBFactory()
    {
        return this.factory;
    }

    public String getUntranslatedTableName()
    {
        return this.factory.getUntranslatedTableName();
    }

    /**
    *** Depth in the tree (root = 0), also the index of the key field this table adds
    **/
    public int getLevel()
    {
        return this.level;
    }

    public DBFactoryTree[] getChildren()
    {
        return this.children;
    }

    public boolean hasChildren()
    {
        return this.children.length > 0;
    }

    public boolean isEditable()
    {
        return this.factory.isEditable();
    }

    // ------------------------------------------------------------------------

    public boolean hasDBRecord()
    {
        return this.record != null;
    }

    public DBRecord getDBRecord()
    {
        return this.record;
    }

    /**
    *** Sets the open record (null closes it)
    **/
    public void setDBRecord(DBRecord rcd)
    {
        this.record = rcd;
    }

    /**
    *** True at the root, else when the parent table has an open record
    **/
    public boolean hasParentDBRecord()
    {
        return (this.parent == null) || this.parent.hasDBRecord();
    }

    // ------------------------------------------------------------------------

    public DBField[] getKeyFields()
    {
        return this.factory.getKeyFields();
    }

    public String[] getKeyNames()
    {
        DBField keys[] = this.getKeyFields();
        String names[] = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            names[i] = keys[i].getName();
        }
        return names;
    }

    public DBField getField(String name)
    {
        return this.factory.getField(name);
    }

    /**
    *** A new map of key field to value, in key order: the values the open parent record's key
    *** gives are preset, the others are null (still to be entered)
    **/
    public Map<DBField,Object> getKeyMap()
    {
        DBRecordKey parentKey = ((this.parent != null) && this.parent.hasDBRecord())? this.parent.getDBRecord().getRecordKey() : null;
        Map<DBField,Object> map = new LinkedHashMap<DBField,Object>();
        for (DBField f : this.getKeyFields()) {
            map.put(f, (parentKey != null)? parentKey.getFieldValue(f.getName()) : null);
        }
        return map;
    }

    public String toString()
    {
        return this.getUntranslatedTableName();
    }

}
