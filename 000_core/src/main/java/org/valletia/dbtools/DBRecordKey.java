package org.valletia.dbtools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
*** The primary key values of a record: read, test and delete the row they name, or build a
*** WHERE clause from them
**/

public class DBRecordKey
{

    // ------------------------------------------------------------------------

    private DBFactory<? extends DBRecord> factory = null;
    private Map<String,Object>            values  = new LinkedHashMap<String,Object>();

    public DBRecordKey(DBFactory<? extends DBRecord> fact)
    {
        this.factory = fact;
    }

    // ------------------------------------------------------------------------

    public DBFactory<? extends DBRecord> getFactory()
    {
        return this.factory;
    }

    public DBField[] getKeyFields()
    {
        return this.factory.getKeyFields();
    }

    private DBField getKeyField(String name)
    {
        for (DBField f : this.factory.getKeyFields()) {
            if (f.getName().equalsIgnoreCase(name)) { return f; }
        }
        return null;
    }

    public boolean hasFieldValue(String name)
    {
        DBField f = this.getKeyField(name);
        return (f != null) && (this.values.get(f.getName()) != null);
    }

    public Object getFieldValue(String name)
    {
        DBField f = this.getKeyField(name);
        return (f != null)? this.values.get(f.getName()) : null;
    }

    /**
    *** Sets a key value (converted to the field's type; null clears it); false for a name that
    *** is not a key field, or a value that does not fit
    **/
    public boolean setFieldValue(String name, Object value)
    {
        DBField f = this.getKeyField(name);
        if (f == null) {
            return false;
        } else
        if (value == null) {
            this.values.remove(f.getName());
            return true;
        }
        try {
            this.values.put(f.getName(), f.convertValue(value));
            return true;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** WHERE clause of the key values: DBWhere.KEY_FULL needs every key field;
    *** DBWhere.KEY_PARTIAL_FIRST uses the leading key fields that have values ("" when none)
    **/
    public String getWhereClause(int type)
        throws DBException
    {
        DBWhere dbw = new DBWhere(this.factory);
        String where = null;
        for (DBField f : this.factory.getKeyFields()) {
            Object v = this.values.get(f.getName());
            if (v == null) {
                if (type == DBWhere.KEY_PARTIAL_FIRST) { break; }
                throw new DBException("Key field has no value: " + this.factory.getUntranslatedTableName() + "." + f.getName());
            }
            String eq = dbw.EQ(f.getName(), v);
            where = (where == null)? eq : dbw.AND(where, eq);
        }
        return (where != null)? dbw.WHERE_(where) : "";
    }

    /* " WHERE k1=? AND k2=? ..." over all key fields */
    String getKeyWhere()
    {
        StringBuffer sb = new StringBuffer(" WHERE ");
        DBField keys[] = this.factory.getKeyFields();
        for (int i = 0; i < keys.length; i++) {
            sb.append((i > 0)? " AND " : "").append("`").append(keys[i].getName()).append("`=?");
        }
        return sb.toString();
    }

    /* sets the key values as parameters from index 'p' (every key field needs a value) */
    void setKeyParameters(PreparedStatement ps, int p)
        throws DBException, SQLException
    {
        for (DBField f : this.factory.getKeyFields()) {
            Object v = this.values.get(f.getName());
            if (v == null) {
                throw new DBException("Key field has no value: " + this.factory.getUntranslatedTableName() + "." + f.getName());
            }
            ps.setObject(p++, v);
        }
    }

    // ------------------------------------------------------------------------

    public boolean exists()
        throws DBException
    {
        String sql = "SELECT COUNT(*) FROM `" + this.factory.getUntranslatedTableName() + "`" + this.getKeyWhere();
        try (PreparedStatement ps = DBFactory.prepare(sql)) {
            this.setKeyParameters(ps, 1);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && (rs.getLong(1) > 0L);
            }
        } catch (SQLException sqe) {
            throw DBFactory.error("Reading " + this.factory.getUntranslatedTableName() + " " + this, sqe);
        }
    }

    /**
    *** A new, unsaved record with these key values
    **/
    public DBRecord getDBRecord()
    {
        DBRecord rcd = this.factory.createRecord();
        for (String name : this.values.keySet()) {
            rcd.setFieldValue(name, this.values.get(name));
        }
        return rcd;
    }

    /**
    *** 'reload' true: the stored row with this key (null if there is none);
    *** false: a new, unsaved record
    **/
    public DBRecord getDBRecord(boolean reload)
        throws DBException
    {
        if (!reload) {
            return this.getDBRecord();
        }
        return DBRecordKey.read(this.factory, this);
    }

    private static <T extends DBRecord> T read(DBFactory<T> fact, DBRecordKey key)
        throws DBException
    {
        String sql = "SELECT * FROM `" + fact.getUntranslatedTableName() + "`" + key.getKeyWhere();
        try (PreparedStatement ps = DBFactory.prepare(sql)) {
            key.setKeyParameters(ps, 1);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next()? DBRecord.fromResultSet(fact, rs) : null;
            }
        } catch (SQLException sqe) {
            throw DBFactory.error("Reading " + fact.getUntranslatedTableName() + " " + key, sqe);
        }
    }

    /**
    *** Deletes the row with this key
    **/
    public void delete()
        throws DBException
    {
        String sql = "DELETE FROM `" + this.factory.getUntranslatedTableName() + "`" + this.getKeyWhere();
        try (PreparedStatement ps = DBFactory.prepare(sql)) {
            this.setKeyParameters(ps, 1);
            ps.executeUpdate();
        } catch (SQLException sqe) {
            throw DBFactory.error("Deleting " + this.factory.getUntranslatedTableName() + " " + this, sqe);
        }
    }

    public String toString()
    {
        return this.values.toString();
    }

}
