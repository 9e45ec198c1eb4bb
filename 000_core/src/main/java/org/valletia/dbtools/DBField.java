package org.valletia.dbtools;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
*** A table column: name, Java type (String, Integer, Long, Double, byte[]), SQL type, title,
*** and whether it is part of the primary key
**/

public class DBField
{

    // ------------------------------------------------------------------------

    private String   name     = null;
    private Class<?> type     = null;
    private int      length   = 0;
    private String   title    = null;
    private boolean  key      = false;

    /**
    *** 'length' is the VARCHAR length of a String field (0 = TEXT)
    **/
    public DBField(String name, Class<?> type, int length, String title, boolean key)
    {
        this.name   = name;
        this.type   = type;
        this.length = length;
        this.title  = title;
        this.key    = key;
    }

    // ------------------------------------------------------------------------

    public String getName()
    {
        return this.name;
    }

    public Class<?> getTypeClass()
    {
        return this.type;
    }

    public String getTitle(Locale loc)
    {
        return this.title;
    }

    public boolean isPrimaryKey()
    {
        return this.key;
    }

    /**
    *** The column type, in the form the server reports it (information_schema COLUMN_TYPE)
    **/
    public String getSqlType()
    {
        if (this.type == Integer.class) { return "int(11)"; }
        if (this.type == Long.class)    { return "bigint(20)"; }
        if (this.type == Double.class)  { return "double"; }
        if (this.type == byte[].class)  { return "mediumblob"; }
        return (this.length > 0)? ("varchar(" + this.length + ")") : "text";
    }

    /**
    *** The column definition for CREATE/ALTER TABLE
    **/
    public String getColumnDefinition()
    {
        String sqlType = this.getSqlType();
        if ((this.type == byte[].class) || sqlType.equals("text")) {
            return "`" + this.name + "` " + sqlType + " NULL";
        }
        String dft = (this.type == String.class)? "''" : "0";
        return "`" + this.name + "` " + sqlType + " NOT NULL DEFAULT " + dft;
    }

    /**
    *** The value of a new record
    **/
    public Object getDefaultValue()
    {
        if (this.type == Integer.class) { return Integer.valueOf(0); }
        if (this.type == Long.class)    { return Long.valueOf(0L); }
        if (this.type == Double.class)  { return Double.valueOf(0.0); }
        if (this.type == byte[].class)  { return null; }
        return "";
    }

    // ------------------------------------------------------------------------

    /**
    *** Text of a value of this field ("" for null)
    **/
    public String formatValue(Object val)
    {
        if (val == null) {
            return "";
        } else
        if (val instanceof byte[]) {
            return new String((byte[])val, StandardCharsets.UTF_8);
        } else {
            return val.toString();
        }
    }

    /**
    *** Converts text to this field's type (blank numbers are 0)
    **/
    public Object parseStringValue(String s)
        throws DBException
    {
        String v = (s != null)? s.trim() : "";
        try {
            if (this.type == Integer.class) { return Integer.valueOf(Math.toIntExact(DBField.parseLong(v))); }
            if (this.type == Long.class)    { return Long.valueOf(DBField.parseLong(v)); }
            if (this.type == Double.class)  { return Double.valueOf(v.equals("")? 0.0 : Double.parseDouble(v)); }
        } catch (NumberFormatException | ArithmeticException e) { // not a number, or out of the int range
            throw new DBException("Invalid value for " + this.name + ": '" + s + "'");
        }
        if (this.type == byte[].class) {
            return (s != null)? s.getBytes(StandardCharsets.UTF_8) : null;
        }
        return this.convertValue(s);
    }

    /* decimal, or hex with "0x" ("" is 0) */
    private static long parseLong(String v)
    {
        if (v.equals("")) {
            return 0L;
        }
        return v.toLowerCase().startsWith("0x")? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
    }

    /**
    *** Converts a value to this field's type (a String longer than the column is cut)
    *** @throws IllegalArgumentException when the value does not fit the type
    **/
    public Object convertValue(Object val)
    {
        if (val == null) {
            return this.getDefaultValue();
        } else
        if (this.type == String.class) {
            String s = val.toString();
            return ((this.length > 0) && (s.length() > this.length))? s.substring(0, this.length) : s;
        } else
        if (this.type == byte[].class) {
            if (val instanceof byte[]) { return val; }
        } else
        if (val instanceof Number) {
            Number n = (Number)val;
            if (this.type == Integer.class) { return Integer.valueOf(n.intValue()); }
            if (this.type == Long.class)    { return Long.valueOf(n.longValue()); }
            return Double.valueOf(n.doubleValue());
        } else
        if (val instanceof Boolean) {
            return this.convertValue(((Boolean)val).booleanValue()? 1 : 0);
        } else
        if (val instanceof String) {
            try {
                return this.parseStringValue((String)val);
            } catch (DBException dbe) {
                throw new IllegalArgumentException(dbe.getMessage());
            }
        }
        throw new IllegalArgumentException("Invalid value for " + this.name + ": " + val.getClass().getName());
    }

    // ------------------------------------------------------------------------

    public String toString()
    {
        return this.name;
    }

}
