package org.valletia.dbtools;

/**
*** A database error (connection, SQL, or a value that does not fit a field)
**/

public class DBException
    extends Exception
{

    // ------------------------------------------------------------------------

    public DBException(String msg)
    {
        super(msg);
    }

    public DBException(String msg, Throwable cause)
    {
        super(msg + ((cause != null)? (": " + cause.getMessage()) : ""), cause);
    }

}
