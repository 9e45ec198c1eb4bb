package org.valletia.opt.config;

import java.util.HashMap;
import java.util.Map;

import org.valletia.util.Print;
import org.valletia.util.StringTools;

public class PropertyGroupValidator
{

    // ------------------------------------------------------------------------

    private static PropertyGroupValidator       AlwaysValid       = new PropertyGroupValidator();
    /**
     * GetValidator never returns null: it falls back to this default, which starts as a validator
     * that is bound to no group and so reports every group valid.
     */
    private static PropertyGroupValidator       DefaultValidator  = AlwaysValid;
    private static Map<String,PropertyGroupValidator> ValidatorMap = new HashMap<String,PropertyGroupValidator>();

    /**
     *** Sets the default PropertyGroupValidator
     **/
    public static void SetDefaultValidator(PropertyGroupValidator pgv)
    {
        // Passing null restores the always-valid validator, so the default is never null.
        DefaultValidator = (pgv != null)? pgv : AlwaysValid;
    }

    /**
     *** Add an PropertyGroupValidator to the Map
     **/
    public static void AddValidator(String name, PropertyGroupValidator pgv)
    {
        // Blank names and null validators are silently ignored. Adding a name that is already
        // present replaces the earlier validator.
        if (!StringTools.isBlank(name) && (pgv != null)) {
            ValidatorMap.put(name, pgv);
        }
    }

    /**
     *** Gets the PropertyGroupValidator for the specified name
     **/
    public static PropertyGroupValidator GetValidator(String name)
    {
        PropertyGroupValidator pgv = ValidatorMap.get(name);
        // Names with no registered validator, including null, get the current default.
        return (pgv != null)? pgv : DefaultValidator;
    }

    /**
     *** Returns true if the validator map contains a validator for the specified property group name
     **/
    public static boolean HasValidator(String name)
    {
        // This is true only for names added through AddValidator; falling back to the default does
        // not count.
        return ValidatorMap.containsKey(name);
    }
    
    // ------------------------------------------------------------------------

    private PropertyGroup propGroup = null;

    public PropertyGroupValidator()
    {
        this(null);
    }

    public PropertyGroupValidator(PropertyGroup pg)
    {
        this.propGroup = pg;
    }

    // ------------------------------------------------------------------------

    public boolean hasPropertyGroup()
    {
        return (this.propGroup != null)? true : false;
    }

    public PropertyGroup getPropertyGroup()
    {
        return this.propGroup;
    }

    // ------------------------------------------------------------------------

    /**
     *** Gets the validation error message for the specified PropertyGroup
     *** @param pg      The PropertyGroup
     *** @param itemKey The item key
     *** @return The validation message, or null if no error
     **/
    public String getValidateMessage(PropertyGroup pg, String itemKey)
    {
        // An explicit group argument takes precedence over the bound group. A mismatch is only
        // logged, and the argument is still validated. With neither group present, the result is
        // null (valid).
        if (pg != null) {
            if (this.propGroup != null) {
                if (this.propGroup != pg) {
                    Print.logError("Invalid argument to 'PropertyGroupValidator.isValid'");
                    // continue
                }
            }
            if (pg.isValid()) {
                return null; // is valid
            }
            return "Invalid PropertyGroup: " + pg.getName();
        } else
        if (this.propGroup != null) {
            if (this.propGroup.isValid()) {
                return null; // is valid
            }
            return "Invalid PropertyGroup: " + this.propGroup.getName();
        } else {
            return null; // is valid
        }
    }

    // ------------------------------------------------------------------------

}
