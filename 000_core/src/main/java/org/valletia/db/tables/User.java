/*
 * Maps the User table, whose rows are keyed by account ID plus user ID, and offers lookups and
 * construction of users under an Account. Naming Account as the parent table lets the factory tree
 * place User under Account, and the account ID is the first key field to match. getUser reads a
 * stored row, while newUser only builds an unsaved record that the caller must insert itself.
 */
package org.valletia.db.tables;

import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordKey;

/**
*** Table User: the login users of an account (key accountID, userID)
**/

public class User
    extends DBRecord
{

    // ------------------------------------------------------------------------

    public  static final String _TABLE_NAME      = "User";

    public  static final String FLD_accountID    = "accountID";
    public  static final String FLD_userID       = "userID";
    public  static final String FLD_description  = "description";
    public  static final String FLD_password     = "password";

    private static DBFactory<User> factory = null;

    public static synchronized DBFactory<User> getFactory()
    {
        if (factory == null) {
            // Key fields come out in declaration order, accountID then userID: the parent Account
            // key followed by this table's own ID.
            factory = new DBFactory<User>(_TABLE_NAME, Account._TABLE_NAME, User::new,
                new DBField(FLD_accountID  , String.class,  32, "Account ID" , true),
                new DBField(FLD_userID     , String.class,  32, "User ID"    , true),
                new DBField(FLD_description, String.class, 128, "Description", false),
                new DBField(FLD_password   , String.class, 128, "Password"   , false));
        }
        return factory;
    }

    private User()
    {
        super();
    }

    // ------------------------------------------------------------------------

    /**
    *** The ID of an account's administrator user
    **/
    public static String getAdminUserID()
    {
        // A fixed ID, the same for every account.
        return "admin";
    }

    /**
    *** The stored user of the account (null if there is none)
    **/
    public static User getUser(Account acct, String userID)
        throws DBException
    {
        // Without an account there is no key to look up, so a null account returns null rather
        // than raising an error.
        if (acct == null) {
            return null;
        }
        DBRecordKey key = User.getFactory().createKey();
        key.setFieldValue(FLD_accountID, acct.getAccountID());
        key.setFieldValue(FLD_userID, userID);
        // A null result means the account has no user with this ID.
        return (User)key.getDBRecord(true);
    }

    /**
    *** A new, unsaved user of the account
    **/
    public static User newUser(Account acct, String userID, String description)
    {
        User user = User.getFactory().createRecord();
        // Precondition: acct must not be null, since its ID becomes the first key field.
        user.setFieldValue(FLD_accountID, acct.getAccountID());
        user.setFieldValue(FLD_userID, userID);
        user.setFieldValue(FLD_description, description);
        return user;
    }

    /**
    *** Sets the password from plain text, stored encoded as the Account password is
    **/
    public void setDecodedPassword(Object privLabel, String pass)
    {
        // The field receives the result of Account.EncodePassword rather than 'pass' itself, and
        // the record must still be saved for the change to persist.
        this.setFieldValue(FLD_password, Account.EncodePassword(pass));
    }

}
