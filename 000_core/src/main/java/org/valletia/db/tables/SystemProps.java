/*
 * Keeps system properties as ID/value rows and uses them to record which library version last
 * updated the tables. Both methods build a key for the fixed property ID and look up its row.
 * getGTSVersion only reads the row and falls back to the caller's default. updateVersions writes
 * Version.getVersion() into the row, inserting it the first time. Neither method throws: database
 * errors are logged and become the default value or no change.
 */
package org.valletia.db.tables;

import org.valletia.Version;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordKey;
import org.valletia.util.Print;

/**
*** Table SystemProps: system properties, such as the version the tables were made with
**/

public class SystemProps
    extends DBRecord
{

    // ------------------------------------------------------------------------

    public  static final String _TABLE_NAME      = "SystemProps";

    public  static final String FLD_propertyID   = "propertyID";
    public  static final String FLD_value        = "value";

    /**
     * The property ID under which the version is kept; it must fit the 32-character propertyID key
     * column.
     */
    public  static final String PROP_GTS_VERSION = "version.gts";

    private static DBFactory<SystemProps> factory = null;

    public static synchronized DBFactory<SystemProps> getFactory()
    {
        if (factory == null) {
            factory = new DBFactory<SystemProps>(_TABLE_NAME, null, SystemProps::new,
                new DBField(FLD_propertyID , String.class,  32, "Property ID", true),
                new DBField(FLD_value      , String.class, 255, "Value"      , false));
        }
        return factory;
    }

    private SystemProps()
    {
        super();
    }

    // ------------------------------------------------------------------------

    /**
    *** The library version the tables were last updated with ('dft' when unknown or unreadable)
    **/
    public static String getGTSVersion(String dft)
    {
        try {
            DBRecordKey key = SystemProps.getFactory().createKey();
            key.setFieldValue(FLD_propertyID, PROP_GTS_VERSION);
            DBRecord prop = key.getDBRecord(true);
            // A missing row gives 'dft', and a stored row gives its value as text.
            return (prop != null)? prop.getFieldValue(FLD_value).toString() : dft;
        } catch (DBException dbe) {
            // The error is logged without a stack trace, and the caller simply sees the default.
            Print.logError("Unable to read " + PROP_GTS_VERSION + ": " + dbe.getMessage());
            return dft;
        }
    }

    /**
    *** Stores the current library version as the tables' version (errors are logged)
    **/
    public static void updateVersions()
    {
        try {
            DBRecordKey key = SystemProps.getFactory().createKey();
            key.setFieldValue(FLD_propertyID, PROP_GTS_VERSION);
            DBRecord prop = key.getDBRecord(true);
            // On the first run the row does not exist, so it is created from the key and inserted.
            // Later runs update only the value column.
            if (prop == null) {
                prop = key.getDBRecord();
                prop.setFieldValue(FLD_value, Version.getVersion());
                prop.insert();
            } else {
                prop.setFieldValue(FLD_value, Version.getVersion());
                prop.update(new String[] { FLD_value });
            }
        } catch (DBException dbe) {
            // Failures are logged with the exception and swallowed, so a caller cannot tell
            // whether the version was stored.
            Print.logException("Unable to update " + PROP_GTS_VERSION, dbe);
        }
    }

}
