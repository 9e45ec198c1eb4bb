/*
 * Groups a named, described set of PropertyItems keyed by property key and answers value lookups
 * and change-flag queries over them. createPropertyGroup can build a subclass given by class name
 * through a (String, String, Map) constructor. It falls back to a plain PropertyGroup when that
 * class can't be found or built.
 */
package org.valletia.opt.config;

import java.util.Map;

import org.valletia.util.MethodAction;
import org.valletia.util.OrderedMap;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** Property Group
**/

public class PropertyGroup
{
    
    // ------------------------------------------------------------------------

    public static PropertyGroup createPropertyGroup(String pgClassName, 
        String name, String desc, Map<String,PropertyItem> propList)
    {
        // A blank class name goes straight to a plain PropertyGroup.
        if (!StringTools.isBlank(pgClassName)) {
            try {
                Class pgClass = Class.forName(pgClassName);
                MethodAction  ma = new MethodAction(pgClass, 
                    new Class[] { String.class, String.class, Map.class });
                // The name, description and map are passed in the same order as this class's
                // constructor.
                return (PropertyGroup)ma.invoke(
                    new Object[] { name, desc, propList });
            } catch (ClassNotFoundException cnfe) {
                Print.logError("PropertyGroup class not found: " + pgClassName);
                // Ignore, and create default PropertyGroup class
            } catch (Throwable t) {
                // Any other failure is also logged, and a plain group is built instead.
                Print.logError("PropertyGroup creation error: " + pgClassName + " [" + t);
                // Ignore, and create default PropertyGroup class
            }
        }
        return new PropertyGroup(name, desc, propList);
    }
    
    // ------------------------------------------------------------------------
    
    /* instance fields */
    private String                    name         = null;
    private String                    description  = null;
    private Map<String,PropertyItem>  propertyList = null;
    
    /* constructor */
    public PropertyGroup(String name, String desc, Map<String,PropertyItem> propList)
    {
        super();
        // Name and description are trimmed, so group-name comparisons elsewhere see no surrounding
        // spaces.
        this.name         = StringTools.trim(name);
        this.description  = StringTools.trim(desc);
        // A null map becomes an empty OrderedMap; a given map is kept as the same object, so the
        // caller's later changes show here.
        this.propertyList = (propList != null)? propList : new OrderedMap<String,PropertyItem>();
    }
    
    /* Group Name */
    public String getName()
    {
        return this.name;
    }
    
    /* Group Description */
    public String getDescription()
    {
        return this.description;
    }
    
    /* Group Property List */
    public Map<String,PropertyItem> getPropertyList()
    {
        return this.propertyList;
    }
    
    /* get property value */
    public String getValue(String key)
    {
        // Returns null for a blank or unknown key, and logs the unknown key; otherwise it returns
        // the item's value.
        if (StringTools.isBlank(key)) {
            return null;
        } else {
            PropertyItem pi = this.propertyList.get(key);
            if (pi == null) {
                Print.logError("PropertyItem not found: " + key);
                return null;
            } else {
                return pi.getValue();
            }
        }
    }
    
    /* has any group properties changed */
    public boolean hasChanged()
    {
        // An empty group is never changed.
        for (PropertyItem pi : this.propertyList.values()) {
            if (pi.hasChanged()) { return true; }
        }
        return false;
    }

    /* clear all "changed" */
    public void clearChanged()
    {
        for (PropertyItem pi : this.propertyList.values()) {
            pi.clearChanged();
        }
    }

    /* return true if this property group is "valid" */
    public boolean isValid()
    {
        // Always returns true in this class.
        return true;
    }

}
