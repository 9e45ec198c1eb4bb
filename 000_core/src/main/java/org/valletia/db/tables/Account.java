/*
 * Stores accounts, the root of the table tree, and builds their records through a lazily created
 * factory that declares three columns. getAccount reads a row by its accountID key, and newAccount
 * builds a record in memory that stays unsaved until its caller writes it. A password is never
 * stored as given: setDecodedPassword passes the text through EncodePassword, which salts it with
 * fresh random bytes and hashes it with SHA-256.
 */
package org.valletia.db.tables;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordKey;

/**
*** Table Account: one row per account (the root of the table tree)
**/

public class Account
    extends DBRecord
{

    // ------------------------------------------------------------------------

    public  static final String _TABLE_NAME      = "Account";

    public  static final String FLD_accountID    = "accountID";
    public  static final String FLD_description  = "description";
    public  static final String FLD_password     = "password";

    public static String TABLE_NAME()
    {
        return _TABLE_NAME;
    }

    private static DBFactory<Account> factory = null;

    /**
     * Synchronized so that concurrent first calls build only one factory; every later call returns
     * that same instance. accountID is the only key column.
     */
    public static synchronized DBFactory<Account> getFactory()
    {
        if (factory == null) {
            factory = new DBFactory<Account>(_TABLE_NAME, null, Account::new,
                new DBField(FLD_accountID  , String.class,  32, "Account ID" , true),
                new DBField(FLD_description, String.class, 128, "Description", false),
                new DBField(FLD_password   , String.class, 128, "Password"   , false));
        }
        return factory;
    }

    private Account()
    {
        super();
    }

    // ------------------------------------------------------------------------

    /**
    *** The stored account (null if there is none)
    **/
    public static Account getAccount(String acctID)
        throws DBException
    {
        DBRecordKey key = Account.getFactory().createKey();
        key.setFieldValue(FLD_accountID, acctID);
        return (Account)key.getDBRecord(true);
    }

    /**
    *** A new, unsaved account
    **/
    public static Account newAccount(String acctID, String description)
    {
        Account acct = Account.getFactory().createRecord();
        acct.setFieldValue(FLD_accountID, acctID);
        acct.setFieldValue(FLD_description, description);
        return acct;
    }

    public String getAccountID()
    {
        return this.getStringValue(FLD_accountID);
    }

    /**
    *** Sets the password from plain text; it is stored encoded (see EncodePassword).
    *** 'privLabel' is the private label whose password rules apply (none here: null).
    **/
    public void setDecodedPassword(Object privLabel, String pass)
    {
        // A null or empty 'pass' stores "" rather than a hash.
        this.setFieldValue(FLD_password, Account.EncodePassword(pass));
    }

    // ------------------------------------------------------------------------

    /**
    *** "sha256:SALT:HASH" (hex; HASH = SHA-256 of salt and password), "" for a blank password
    **/
    public static String EncodePassword(String pass)
    {
        if ((pass == null) || pass.equals("")) {
            return "";
        }
        // Each call draws 8 new random bytes, so encoding the same password twice gives different
        // strings. Checking a password means hashing it again with the salt read back from the
        // stored value.
        byte salt[] = new byte[8];
        new SecureRandom().nextBytes(salt);
        // Size example: 7 characters of prefix, 16 hex characters of salt, a colon and 64 hex
        // characters of hash make 88 characters, which fits the 128-wide password column.
        return "sha256:" + Account.hex(salt) + ":" + Account.hash(salt, pass);
    }

    private static String hash(byte salt[], String pass)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The salt goes into the digest before the UTF-8 password bytes, so a check must feed
            // them in the same order.
            md.update(salt);
            return Account.hex(md.digest(pass.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException nsae) {
            throw new IllegalStateException(nsae); // every JVM has SHA-256
        }
    }

    private static String hex(byte b[])
    {
        StringBuffer sb = new StringBuffer();
        // Masking with 0xFF stops negative bytes from sign-extending, so each byte becomes exactly
        // two lowercase hex digits; for example, -1 gives "ff".
        for (byte x : b) { sb.append(String.format("%02x", x & 0xFF)); }
        return sb.toString();
    }

}
