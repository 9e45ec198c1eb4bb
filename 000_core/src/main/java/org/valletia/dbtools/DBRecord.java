/*
 * Holds one table row as a map of field values, plus an ordered set of the fields set since the
 * row was read or last written. A DBFactory creates each record and calls _init to fill in the
 * defaults. fromResultSet refills the values from a query row without marking anything changed.
 * insert writes every field, and update writes chosen non-key fields against the key that
 * getRecordKey builds; each clears change marks only after its statement runs. Static select runs
 * the queries, and getRecords builds its WHERE, ORDER BY and LIMIT text before passing it to
 * select.
 */
package org.valletia.dbtools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
*** One row of a table: field values by name, the fields changed since it was read, and the
*** row jobs (insert, update, read by key, select, count)
**/

public class DBRecord
{

    // ------------------------------------------------------------------------

    private DBFactory<? extends DBRecord> factory = null;
    /**
     * Keys are always the factory's field name (f.getName()), so every access first resolves the
     * caller's name through factory.getField.
     */
    private Map<String,Object>            values  = new HashMap<String,Object>();
    /**
     * Duplicate marks are dropped and first-set order is kept. Setting "speed", then "heading",
     * then "speed" again reports [speed, heading].
     */
    private Set<String>                   changed = new LinkedHashSet<String>();

    /**
     * factory stays null until _init runs, and almost every method dereferences it, so a record
     * used before _init throws NullPointerException.
     */
    protected DBRecord()
    {
    }

    /* called by DBFactory.createRecord: default values, nothing changed */
    void _init(DBFactory<? extends DBRecord> fact)
    {
        this.factory = fact;
        // Every field gets an entry, even when its default is null, and changed stays empty, so a
        // new record reports no changes.
        for (DBField f : fact.getFields()) {
            this.values.put(f.getName(), f.getDefaultValue());
        }
    }

    // ------------------------------------------------------------------------

    public DBRecordKey getRecordKey()
    {
        // A key field whose value is null is passed on as null, which DBRecordKey.setFieldValue
        // treats as "remove". The key then lacks that field, and building its key WHERE parameters
        // fails.
        DBRecordKey key = this.factory.createKey();
        for (DBField f : this.factory.getKeyFields()) {
            key.setFieldValue(f.getName(), this.values.get(f.getName()));
        }
        return key;
    }

    public Object getFieldValue(String name)
    {
        DBField f = this.factory.getField(name);
        // An unknown name and a field holding null both give null here.
        return (f != null)? this.values.get(f.getName()) : null;
    }

    /**
    *** Sets a field (converted to its type) and marks it changed; false when the table has no
    *** such field or the value does not fit its type
    **/
    public boolean setFieldValue(String name, Object value)
    {
        DBField f = this.factory.getField(name);
        if (f == null) {
            return false;
        }
        // Only IllegalArgumentException from convertValue is caught. On that path the stored value
        // and the change marks are left as they were.
        try {
            this.values.put(f.getName(), f.convertValue(value));
            // The field is marked even when the converted value equals the old one.
            this.changed.add(f.getName());
            return true;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }

    protected String getStringValue(String name)
    {
        Object v = this.getFieldValue(name);
        // null gives "" rather than "null".
        return (v != null)? v.toString() : "";
    }

    protected long getLongValue(String name)
    {
        Object v = this.getFieldValue(name);
        // Only Number instances convert, so the text "12" gives 0.
        return (v instanceof Number)? ((Number)v).longValue() : 0L;
    }

    protected double getDoubleValue(String name)
    {
        Object v = this.getFieldValue(name);
        return (v instanceof Number)? ((Number)v).doubleValue() : 0.0;
    }

    /**
    *** Names of the fields set since the record was read or last written
    **/
    public String[] getChangedFieldNames()
    {
        return this.changed.toArray(new String[this.changed.size()]);
    }

    // ------------------------------------------------------------------------

    /**
    *** Inserts this record as a new row
    **/
    public void insert()
        throws DBException
    {
        DBField flds[] = this.factory.getFields();
        // Every field is written, changed or not. Parameter i+1 binds flds[i], so the placeholders
        // match the columns only while columnList lists flds in array order.
        StringBuffer sb = new StringBuffer("INSERT INTO `" + this.factory.getUntranslatedTableName() + "` (");
        sb.append(DBFactory.columnList(flds)).append(") VALUES (");
        for (int i = 0; i < flds.length; i++) {
            sb.append((i > 0)? ",?" : "?");
        }
        sb.append(")");
        try (PreparedStatement ps = DBFactory.prepare(sb.toString())) {
            for (int i = 0; i < flds.length; i++) {
                ps.setObject(i + 1, this.values.get(flds[i].getName()));
            }
            ps.executeUpdate();
            // Marks are cleared only after executeUpdate returns, so a failed insert keeps them.
            this.changed.clear();
        } catch (SQLException sqe) {
            throw DBFactory.error("Inserting into " + this.factory.getUntranslatedTableName() + " " + this.getRecordKey(), sqe);
        }
    }

    /**
    *** Writes the named fields of the row with this record's key (null = all non-key fields)
    **/
    public void update(String fieldNames[])
        throws DBException
    {
        List<DBField> flds = new ArrayList<DBField>();
        // Named key fields are skipped without error. An unknown name throws before any SQL is
        // built.
        if (fieldNames != null) {
            for (String n : fieldNames) {
                DBField f = this.factory.getField(n);
                if (f == null) { throw new DBException("Invalid field: " + this.factory.getUntranslatedTableName() + "." + n); }
                if (!f.isPrimaryKey()) { flds.add(f); }
            }
        } else {
            for (DBField f : this.factory.getFields()) {
                if (!f.isPrimaryKey()) { flds.add(f); }
            }
        }
        // With nothing to write (an empty array, or only key fields named), no statement runs and
        // no marks change.
        if (flds.isEmpty()) {
            return;
        }
        DBRecordKey key = this.getRecordKey();
        StringBuffer sb = new StringBuffer("UPDATE `" + this.factory.getUntranslatedTableName() + "` SET ");
        for (int i = 0; i < flds.size(); i++) {
            sb.append((i > 0)? "," : "").append("`").append(flds.get(i).getName()).append("`=?");
        }
        // Key placeholders follow the SET placeholders. With two fields and one key, the SET
        // values take parameters 1 and 2 and the key takes 3.
        sb.append(key.getKeyWhere());
        try (PreparedStatement ps = DBFactory.prepare(sb.toString())) {
            int p = 1;
            for (DBField f : flds) {
                ps.setObject(p++, this.values.get(f.getName()));
            }
            // Throws DBException before executeUpdate if any key field has no value.
            key.setKeyParameters(ps, p);
            ps.executeUpdate();
            // Only the written fields are unmarked; other changed fields stay marked for a later
            // update.
            for (DBField f : flds) { this.changed.remove(f.getName()); }
        } catch (SQLException sqe) {
            throw DBFactory.error("Updating " + this.factory.getUntranslatedTableName() + " " + key, sqe);
        }
    }

    public String toString()
    {
        return this.factory.getUntranslatedTableName() + ":" + this.getRecordKey();
    }

    // ------------------------------------------------------------------------

    /* a record from the current row of a result set (all columns of the table selected) */
    static <T extends DBRecord> T fromResultSet(DBFactory<T> fact, ResultSet rs)
        throws SQLException
    {
        T rcd = fact.createRecord();
        for (DBField f : fact.getFields()) {
            // byte[] columns are read with getBytes, all others with getObject. Values go straight
            // into the map, so the new record has no change marks.
            Object v = (f.getTypeClass() == byte[].class)? rs.getBytes(f.getName()) : rs.getObject(f.getName());
            ((DBRecord)rcd).values.put(f.getName(), f.convertValue(v));
        }
        return rcd;
    }

    /**
    *** Records of a table matching 'where' ("" = all), sorted by 'orderBy' (ascending or not),
    *** at most 'limit' (<= 0 = all) from 'offset'. 'columns' is unused (callers pass null):
    *** every column is read.
    **/
    public static <T extends DBRecord> DBRecord[] getRecords(DBFactory<T> fact, String where, String columns[],
        String orderBy[], boolean ascending, long limit, long offset)
        throws DBException
    {
        // Each order name is checked and emitted under its declared name, with one direction for
        // every column. orderBy {"a","b"} with ascending false gives " ORDER BY `a` DESC,`b`
        // DESC".
        StringBuffer sb = new StringBuffer(DBFactory.whereClause(where));
        if ((orderBy != null) && (orderBy.length > 0)) {
            String dir = ascending? " ASC" : " DESC";
            sb.append(" ORDER BY ");
            for (int i = 0; i < orderBy.length; i++) {
                DBField f = fact.getField(orderBy[i]);
                if (f == null) { throw new DBException("Invalid order field: " + orderBy[i]); }
                sb.append((i > 0)? "," : "").append("`").append(f.getName()).append("`").append(dir);
            }
        }
        // LIMIT is added only for limit > 0, so offset is ignored otherwise, and a negative offset
        // becomes 0. limit 10 with offset -5 gives " LIMIT 10 OFFSET 0".
        if (limit > 0L) {
            sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(Math.max(offset, 0L));
        }
        List<T> list = DBRecord.select(fact, sb.toString());
        return list.toArray(new DBRecord[list.size()]);
    }

    /**
    *** Records of a table; 'clause' is " WHERE ... ORDER BY ..." with '?' for each of 'args'
    **/
    public static <T extends DBRecord> List<T> select(DBFactory<T> fact, String clause, Object... args)
        throws DBException
    {
        List<T> list = new ArrayList<T>();
        // clause is appended right after the table name, so it must begin with a space or be
        // empty. args bind to 1-based parameters in order.
        try (PreparedStatement ps = DBFactory.prepare("SELECT * FROM `" + fact.getUntranslatedTableName() + "`" + clause)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) { list.add(DBRecord.fromResultSet(fact, rs)); }
            }
        } catch (SQLException sqe) {
            throw DBFactory.error("Reading " + fact.getUntranslatedTableName(), sqe);
        }
        return list;
    }

    public static long getRecordCount(DBFactory<? extends DBRecord> fact)
        throws DBException
    {
        // Delegates with an empty where.
        return fact.getRecordCount("", true);
    }

    public static long getRecordCount(DBFactory<? extends DBRecord> fact, String where)
        throws DBException
    {
        return fact.getRecordCount(where, true);
    }

}
