/*
 * Maps the Resource table, one row per resource ID holding a type, a title and a binary value, and
 * writes values into it. getFactory builds the table definition once, and every key and record
 * below comes from it. setGlobalResourceValue looks up the row by key first so it can choose
 * between an insert and an update.
 */
package org.valletia.db.tables;

import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordKey;

/**
*** Table Resource: named values stored for the whole system (key resourceID)
**/

public class Resource
    extends DBRecord
{

    // ------------------------------------------------------------------------

    public  static final String _TABLE_NAME      = "Resource";

    public  static final String FLD_resourceID   = "resourceID";
    public  static final String FLD_type         = "type";
    public  static final String FLD_title        = "title";
    public  static final String FLD_value        = "value";

    private static DBFactory<Resource> factory = null;

    /**
     * Synchronized so that concurrent first calls build a single factory; later calls return that
     * same instance.
     */
    public static synchronized DBFactory<Resource> getFactory()
    {
        if (factory == null) {
            // resourceID is the only key field, and no parent table is named. The value column is
            // byte[], so its length 0 does not become a VARCHAR size.
            factory = new DBFactory<Resource>(_TABLE_NAME, null, Resource::new,
                new DBField(FLD_resourceID , String.class,  64, "Resource ID", true),
                new DBField(FLD_type       , String.class,  16, "Type"       , false),
                new DBField(FLD_title      , String.class, 128, "Title"      , false),
                new DBField(FLD_value      , byte[].class,   0, "Value"      , false));
        }
        return factory;
    }

    private Resource()
    {
        super();
    }

    // ------------------------------------------------------------------------

    /**
    *** Stores (inserts or replaces) a resource value
    **/
    public static void setGlobalResourceValue(String rezID, String type, String title, byte value[])
        throws DBException
    {
        DBRecordKey key = Resource.getFactory().createKey();
        key.setFieldValue(FLD_resourceID, rezID);
        DBRecord rez = key.getDBRecord(true);
        // A null lookup is taken to mean that no row with this ID exists yet, so a fresh record
        // built from the key is filled and inserted instead of updated.
        boolean isNew = (rez == null);
        if (isNew) {
            rez = key.getDBRecord();
        }
        rez.setFieldValue(FLD_type , type);
        rez.setFieldValue(FLD_title, title);
        rez.setFieldValue(FLD_value, value);
        if (isNew) {
            rez.insert();
        } else {
            // Only the three non-key columns are written; the resource ID already identifies the
            // row.
            rez.update(new String[] { FLD_type, FLD_title, FLD_value });
        }
    }

}
