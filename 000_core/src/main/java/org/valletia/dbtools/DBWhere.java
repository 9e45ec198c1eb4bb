package org.valletia.dbtools;

/**
*** Builds WHERE clause text for a table. The callers pass where clauses as text, so values
*** are written as escaped SQL literals and column names are checked against the table.
**/

public class DBWhere
{

    // ------------------------------------------------------------------------

    public  static final int KEY_FULL          = 0;    // every key field
    public  static final int KEY_PARTIAL_FIRST = 1;    // the leading key fields that have values

    // ------------------------------------------------------------------------

    private DBFactory<? extends DBRecord> factory = null;

    public DBWhere(DBFactory<? extends DBRecord> fact)
    {
        this.factory = fact;
    }

    // ------------------------------------------------------------------------

    /**
    *** "`field`=value"
    *** @throws IllegalArgumentException for a field the table does not have
    **/
    public String EQ(String field, Object value)
    {
        DBField f = this.factory.getField(field);
        if (f == null) {
            throw new IllegalArgumentException("Invalid field: " + this.factory.getUntranslatedTableName() + "." + field);
        }
        return "`" + f.getName() + "`=" + DBWhere.literal(f.convertValue(value));
    }

    public String AND(String a, String b)
    {
        return "(" + a + " AND " + b + ")";
    }

    public String OR(String a, String b)
    {
        return "(" + a + " OR " + b + ")";
    }

    public String WHERE_(String clause)
    {
        return "WHERE " + clause;
    }

    // ------------------------------------------------------------------------

    /* a value as SQL literal: numbers as they are, text quoted with \ ' and NUL escaped */
    static String literal(Object v)
    {
        if (v instanceof Number) {
            return v.toString();
        }
        String s = (v instanceof byte[])? new String((byte[])v, java.nio.charset.StandardCharsets.UTF_8) : String.valueOf(v);
        StringBuffer sb = new StringBuffer("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'");  break;
                case '\0': sb.append("\\0");  break;
                default  : sb.append(c);      break;
            }
        }
        return sb.append("'").toString();
    }

}
