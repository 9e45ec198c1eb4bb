/*
 * Describes one table (its name, ordered fields, primary key fields and optional parent table) and
 * runs table-level SQL on the shared connection from DBProvider. Records and keys are created
 * through it, so each of them carries this definition. Schema checks read information_schema
 * through getTableColumnTypes: tableExists and validateColumns compare the definition against it,
 * while createTable and column changes issue DDL through execute. SQLExceptions from these calls
 * pass through error, which drops the shared connection on connection-class failures.
 */
package org.valletia.dbtools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.valletia.util.Print;

/**
*** The definition of one table (name, fields, primary key, parent table) and its table-level
*** jobs: create, check and update columns, count rows
**/

public class DBFactory<R extends DBRecord>
{

    // ------------------------------------------------------------------------

    /* validateColumns mask bits */
    public  static final int VALIDATE_ADD_COLUMNS   = 0x0002;   // add missing columns
    /**
     * The bits are tested independently and may be combined; a mask of 0 only reports differences.
     */
    public  static final int VALIDATE_ALTER_COLUMNS = 0x0004;   // change columns of another type

    // ------------------------------------------------------------------------

    private String      tableName   = null;
    /**
     * Null for a root table; otherwise it is the name that DBFactoryTree matches to place this
     * table as a child.
     */
    private String      parentTable = null;
    private Supplier<R> creator     = null;
    private DBField     fields[]    = null;
    /**
     * The primary key subset of 'fields', computed once in the constructor.
     */
    private DBField     keyFields[] = null;

    /**
    *** 'parentTable' is the table whose key this table's key extends (null for none)
    **/
    public DBFactory(String tableName, String parentTable, Supplier<R> creator, DBField... fields)
    {
        this.tableName   = tableName;
        this.parentTable = parentTable;
        this.creator     = creator;
        this.fields      = fields;
        List<DBField> keys = new ArrayList<DBField>();
        // Key order follows declaration order, which also fixes the column order of the PRIMARY
        // KEY clause in createTable.
        for (DBField f : fields) {
            if (f.isPrimaryKey()) { keys.add(f); }
        }
        this.keyFields   = keys.toArray(new DBField[keys.size()]);
    }

    // ------------------------------------------------------------------------

    public String getUntranslatedTableName()
    {
        return this.tableName;
    }

    public String getParentTableName()
    {
        return this.parentTable;
    }

    public boolean isViewable()
    {
        return true;
    }

    public boolean isEditable()
    {
        return true;
    }

    public DBField[] getFields()
    {
        return this.fields;
    }

    public DBField[] getKeyFields()
    {
        return this.keyFields;
    }

    public DBField getField(String name)
    {
        for (DBField f : this.fields) {
            if (f.getName().equalsIgnoreCase(name)) { return f; }
        }
        return null;
    }

    public boolean hasField(String name)
    {
        return (name != null) && (this.getField(name) != null);
    }

    public DBRecordKey createKey()
    {
        return new DBRecordKey(this);
    }

    /**
    *** A new, unsaved record with the default field values
    **/
    public R createRecord()
    {
        // The record comes from the supplier, and _init then attaches this factory before the
        // record is returned.
        R rcd = this.creator.get();
        rcd._init(this);
        return rcd;
    }

    // ------------------------------------------------------------------------

    public boolean tableExists()
        throws DBException
    {
        // A table with no columns in information_schema is treated as missing; there is no
        // separate existence query.
        return !this.getTableColumnTypes().isEmpty();
    }

    /**
    *** Column name to column type, as the server has them (empty when the table is missing)
    **/
    public Map<String,String> getTableColumnTypes()
        throws DBException
    {
        // DATABASE() limits the lookup to the database of the shared connection, and
        // ORDINAL_POSITION keeps the map in table column order.
        String sql = "SELECT COLUMN_NAME, COLUMN_TYPE FROM information_schema.COLUMNS" +
            " WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? ORDER BY ORDINAL_POSITION";
        Map<String,String> cols = new LinkedHashMap<String,String>();
        try (PreparedStatement ps = DBFactory.prepare(sql)) {
            ps.setString(1, this.tableName);
            try (ResultSet rs = ps.executeQuery()) {
                // COLUMN_TYPE is the full type text, such as varchar(64), which validateColumns
                // compares with DBField.getSqlType.
                while (rs.next()) { cols.put(rs.getString(1), rs.getString(2)); }
            }
        } catch (SQLException sqe) {
            throw DBFactory.error("Reading columns of " + this.tableName, sqe);
        }
        return cols;
    }

    public boolean createTable()
        throws DBException
    {
        // IF NOT EXISTS makes this a no-op on an existing table, so such a table's columns are
        // neither checked nor changed here, and true is returned either way.
        StringBuffer sb = new StringBuffer("CREATE TABLE IF NOT EXISTS `" + this.tableName + "` (");
        for (DBField f : this.fields) {
            sb.append(f.getColumnDefinition()).append(", ");
        }
        // Example: for User this appends PRIMARY KEY (`accountID`,`userID`).
        sb.append("PRIMARY KEY (").append(DBFactory.columnList(this.keyFields)).append(")");
        sb.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        DBFactory.execute(sb.toString());
        Print.logInfo("Table created: " + this.tableName);
        return true;
    }

    /**
    *** Adds missing columns (VALIDATE_ADD_COLUMNS) and changes columns of another type
    *** (VALIDATE_ALTER_COLUMNS); 'log' lists each difference. Returns true when the columns match.
    **/
    public boolean validateColumns(int mask, boolean log)
    {
        try {
            // A case-insensitive map, so field names match the server's column names regardless of
            // case.
            Map<String,String> cols = new java.util.TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
            cols.putAll(this.getTableColumnTypes());
            if (cols.isEmpty()) {
                Print.logError("Table does not exist: " + this.tableName);
                return false;
            }
            boolean ok = true;
            String  prev = null;
            for (DBField f : this.fields) {
                String dbType = cols.get(f.getName());
                // A missing column is placed after the field that precedes it in the definition,
                // or FIRST for the first field, which keeps table order close to definition order.
                String where  = (prev != null)? (" AFTER `" + prev + "`") : " FIRST";
                prev = f.getName();
                if (dbType == null) {
                    if (log) { Print.logInfo("Column missing: " + this.tableName + "." + f.getName()); }
                    // Without the ADD bit the difference remains and the result becomes false.
                    // With the bit set, the column is added and the result is unaffected.
                    if ((mask & VALIDATE_ADD_COLUMNS) == 0) { ok = false; continue; }
                    DBFactory.execute("ALTER TABLE `" + this.tableName + "` ADD COLUMN " + f.getColumnDefinition() + where);
                    Print.logInfo("Column added: " + this.tableName + "." + f.getName());
                } else
                if (!dbType.equalsIgnoreCase(f.getSqlType())) {
                    // Types must match exactly apart from case. For example, a 64-length String
                    // field expects varchar(64), so a server type of varchar(32) is modified only
                    // when the ALTER bit is set.
                    if (log) { Print.logInfo("Column type differs: " + this.tableName + "." + f.getName() + " " + dbType + " != " + f.getSqlType()); }
                    if ((mask & VALIDATE_ALTER_COLUMNS) == 0) { ok = false; continue; }
                    DBFactory.execute("ALTER TABLE `" + this.tableName + "` MODIFY COLUMN " + f.getColumnDefinition());
                    Print.logInfo("Column changed: " + this.tableName + "." + f.getName());
                }
            }
            // True when there were no differences or every difference was applied. A failing
            // statement ends the pass through the catch below.
            return ok;
        } catch (DBException dbe) {
            Print.logException("Unable to update columns of " + this.tableName, dbe);
            return false;
        }
    }

    /**
    *** Rows matching 'where' ("" = all, else "WHERE ..." as built by DBWhere/DBRecordKey);
    *** 'exact' is accepted for callers, counting is always exact
    **/
    public long getRecordCount(String where, boolean exact)
        throws DBException
    {
        // 'where' is appended as given and must already be valid SQL; 'exact' plays no part in the
        // query.
        String sql = "SELECT COUNT(*) FROM `" + this.tableName + "`" + DBFactory.whereClause(where);
        try (PreparedStatement ps = DBFactory.prepare(sql); ResultSet rs = ps.executeQuery()) {
            // COUNT(*) yields one row; 0 covers the case where no row comes back.
            return rs.next()? rs.getLong(1) : 0L;
        } catch (SQLException sqe) {
            throw DBFactory.error("Counting " + this.tableName, sqe);
        }
    }

    public String toString()
    {
        return this.tableName;
    }

    // ------------------------------------------------------------------------

    /* " WHERE ..." from a clause with or without its leading WHERE ("" when blank) */
    static String whereClause(String where)
    {
        // Null and blank clauses both mean that every row is counted.
        String w = (where != null)? where.trim() : "";
        if (w.equals("")) {
            return "";
        }
        // Example: 'a=1' becomes ' WHERE a=1', while 'where a=1' keeps its own keyword and becomes
        // ' where a=1'.
        return w.regionMatches(true, 0, "WHERE ", 0, 6)? (" " + w) : (" WHERE " + w);
    }

    static String columnList(DBField flds[])
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < flds.length; i++) {
            if (i > 0) { sb.append(","); }
            // Names are backquoted and comma-separated with no spaces, for example
            // `accountID`,`userID`.
            sb.append("`").append(flds[i].getName()).append("`");
        }
        return sb.toString();
    }

    static PreparedStatement prepare(String sql)
        throws DBException, SQLException
    {
        Connection conn = DBProvider.getConnection();
        // The statement is built on the shared connection, so callers close only the statement,
        // never the connection.
        return conn.prepareStatement(sql);
    }

    static void execute(String sql)
        throws DBException
    {
        // Only the Statement is closed here, because the connection is shared.
        try (Statement st = DBProvider.getConnection().createStatement()) {
            st.executeUpdate(sql);
        } catch (SQLException sqe) {
            throw DBFactory.error(sql, sqe);
        }
    }

    /* a DBException for an SQL error; a lost connection is dropped so the next call reconnects */
    static DBException error(String msg, SQLException sqe)
    {
        String state = sqe.getSQLState();
        // SQLState class 08 is the standard connection-exception class. Dropping the connection
        // lets the next DBProvider.getConnection call open a new one.
        if ((state != null) && state.startsWith("08")) {
            DBProvider.closeConnection();
        }
        return new DBException(msg, sqe);
    }

}
