/*
 * Holds the process-wide registry of table factories, keyed by table name, and checks that their
 * tables exist. The registry is filled lazily: reading it while it is empty first calls
 * DBConfig.initTableFactories. As a result, getTableFactory and verifyTablesExist need no explicit
 * setup call.
 */
package org.valletia.dbtools;

import org.valletia.db.DBConfig;
import org.valletia.util.OrderedMap;
import org.valletia.util.Print;

/**
*** The registry of table factories, by table name, in registration order
**/

public class DBAdmin
{

    // ------------------------------------------------------------------------

    private static OrderedMap<String,DBFactory<? extends DBRecord>> tableFactoryMap =
        new OrderedMap<String,DBFactory<? extends DBRecord>>();

    public static synchronized void addTableFactory(DBFactory<? extends DBRecord> fact)
    {
        // Entries are keyed by the untranslated table name, the same name getTableFactory looks
        // up.
        tableFactoryMap.put(fact.getUntranslatedTableName(), fact);
    }

    public static synchronized OrderedMap<String,DBFactory<? extends DBRecord>> getTableFactoryMap()
    {
        // The emptiness check and the init call both run under the class lock, so concurrent first
        // readers do not both start initialisation.
        if (tableFactoryMap.isEmpty()) {
            DBConfig.initTableFactories();
        }
        return tableFactoryMap;
    }

    public static DBFactory<? extends DBRecord> getTableFactory(String tableName)
    {
        // Returns null when no factory is registered under this name.
        return DBAdmin.getTableFactoryMap().get(tableName);
    }

    // ------------------------------------------------------------------------

    /**
    *** True when every registered table exists (false when one is missing or the database
    *** cannot be reached)
    **/
    public static boolean verifyTablesExist()
    {
        try {
            for (DBFactory<? extends DBRecord> fact : DBAdmin.getTableFactoryMap().values()) {
                // Stops at the first missing table, so only that one is logged. Any database error
                // is treated as not verified.
                if (!fact.tableExists()) {
                    Print.logError("Table does not exist: " + fact.getUntranslatedTableName());
                    return false;
                }
            }
            return true;
        } catch (DBException dbe) {
            Print.logError("Unable to verify tables: " + dbe.getMessage());
            return false;
        }
    }

}
