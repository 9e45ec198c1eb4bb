package org.valletia.db;

import org.valletia.db.tables.Account;
import org.valletia.db.tables.User;
import org.valletia.dbtools.DBException;

/**
*** The SystemAdmin account ('sysadmin') and its 'admin' user
**/

public class AccountRecord
{

    // ------------------------------------------------------------------------

    public static String getSystemAdminAccountID()
    {
        return "sysadmin";
    }

    /**
    *** The SystemAdmin account (null if it does not exist)
    **/
    public static Account getSystemAdminAccount()
        throws DBException
    {
        return Account.getAccount(AccountRecord.getSystemAdminAccountID());
    }

    /**
    *** Creates the SystemAdmin account and its admin user with this password, each only when it
    *** does not exist yet (an existing one keeps its password)
    **/
    public static Account createSystemAdminAccount(String pass)
        throws DBException
    {
        Account acct = AccountRecord.getSystemAdminAccount();
        if (acct == null) {
            acct = Account.newAccount(AccountRecord.getSystemAdminAccountID(), "System Administrator");
            acct.setDecodedPassword(null, pass);
            acct.insert();
        }
        if (User.getUser(acct, User.getAdminUserID()) == null) {
            User user = User.newUser(acct, User.getAdminUserID(), "Administrator");
            user.setDecodedPassword(null, pass);
            user.insert();
        }
        return acct;
    }

}
