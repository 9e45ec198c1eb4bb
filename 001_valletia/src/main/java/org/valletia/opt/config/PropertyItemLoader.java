/*
 * Reads a configuration XML file whose root element must be GTSConfig and collects three things
 * from it: welcome text, a map of property groups keyed by group name, and completion text. The
 * constructor runs loadXML once, and the getters then return what was collected. loadXML walks the
 * root's child elements in document order. ConfigProperties entries seed GTSProperties only for
 * keys that are not already set. Each PropertyItem inside a PropertyGroup is built by
 * parseTag_PropertyItem, which gets the group's items read so far, so a ReadOnly "unless" can only
 * refer to an earlier item of the same group.
 */
package org.valletia.opt.config;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.valletia.util.FileTools;
import org.valletia.util.OrderedMap;
import org.valletia.util.Print;
import org.valletia.util.StringTools;
import org.valletia.util.XMLTools;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
*** Loads a GTSConfig XML configuration file
**/

public class PropertyItemLoader
{

    // ------------------------------------------------------------------------

    public static  final String     TAG_GTSConfig                   = "GTSConfig";           // root element
    /**
     * Element names are compared with equalsIgnoreCase, so "welcome" or "WELCOME" also match these
     * tags. Attribute names are passed to XMLTools exactly as written here.
     */
    public static  final String     TAG_Welcome                     = "Welcome";
    public static  final String     TAG_ConfigProperties            = "ConfigProperties";    // optional
    public static  final String     TAG_Property                    = "Property";            //   optional/multiple
    public static  final String     TAG_Completion                  = "Completion";
    
    public static  final String     TAG_PropertyGroup               = "PropertyGroup";       // optional/multiple
    public static  final String     TAG_PropertyItem                = "PropertyItem";        //   required/multiple
    public static  final String     TAG_Description                 = "Description";         //     optional
    public static  final String     TAG_Label                       = "Label";               //     optional
    public static  final String     TAG_Help                        = "Help";
    public static  final String     TAG_Separator                   = "Separator";           //     optional/multiple
    public static  final String     TAG_FieldLength                 = "FieldLength";         //     optional
    public static  final String     TAG_DefaultValue                = "DefaultValue";        //     optional
    public static  final String     TAG_Selection                   = "Selection";           //     optional
    public static  final String     TAG_SelectionItem               = "SelectionItem";       //       optional/multiple
    public static  final String     TAG_ReadOnly                    = "ReadOnly";            //     optional/multiple
    public static  final String     TAG_ToolTip                     = "ToolTip";             //     optional

    public static  final String     ATTR_name                       = "name";                // Property
    public static  final String     ATTR_class                      = "class";               // Property
    /**
     * Also read from Property elements inside ConfigProperties, where it gives the GTSProperties
     * key to seed.
     */
    public static  final String     ATTR_key                        = "key";                 // PropertyItem
    public static  final String     ATTR_type                       = "type";                // PropertyItem
    public static  final String     ATTR_readOnly                   = "readOnly";            // PropertyItem, ReadOnly
    public static  final String     ATTR_hidden                     = "hidden";              // PropertyItem
    public static  final String     ATTR_blankOk                    = "blankOk";             // PropertyItem
    public static  final String     ATTR_default                    = "default";             // SelectionItem
    /**
     * Names the key of a PropertyItem defined earlier in the same group. A key from a later item
     * or from another group is not found and rejects the item.
     */
    public static  final String     ATTR_unless                     = "unless";              // ReadOnly

    // ------------------------------------------------------------------------
    
    private String                  welcome                         = null;
    /**
     * Keyed by each group's name attribute. A second group with the same name replaces the first
     * through Map.put, and a group with no name is stored under "".
     */
    private Map<String,PropertyGroup> propGroupMap                  = null;
    private String                  completion                      = null;
    
    // ------------------------------------------------------------------------

    public PropertyItemLoader(File configXMLFile)
    {
        super();
        // The boolean from loadXML is not kept. A failed load shows only in the log and in
        // whatever groups were stored before it stopped.
        this.loadXML(configXMLFile);
    }
    
    // ------------------------------------------------------------------------
    
    public String getWelcome()
    {
        // Welcome text keeps the newlines that joined its text nodes; this trims only its ends.
        return StringTools.trim(this.welcome);
    }
    
    // ------------------------------------------------------------------------
    
    public Map<String,PropertyGroup> getPropertyGroupMap()
    {
        // Creates an empty map on demand, so callers get a map even when loadXML returned before
        // it built one.
        if (this.propGroupMap == null) {
            this.propGroupMap = new OrderedMap<String,PropertyGroup>(); 
        }
        return this.propGroupMap;
    }
    
    // ------------------------------------------------------------------------
    
    public String getCompletion()
    {
        return StringTools.trim(this.completion);
    }

    // ------------------------------------------------------------------------
    
    protected boolean loadXML(File configXMLFile)
    {

        /* invalid XML file specified? */
        if (configXMLFile == null) {
            Print.logError("Specified GTSConfig XML file is null");
            return false;
        }

        /* resolve the xml input file */
        File realCfgFile = FileTools.getRealFile(configXMLFile);
        // A file that cannot be resolved ends the load, leaving welcome, groups and completion
        // unset.
        if (realCfgFile == null) {
            Print.logError("Unable to resolve GTSConfig file: " + configXMLFile);
            return false;
        } else {
            configXMLFile = realCfgFile;
        }

        /* load XML file */
        Print.logInfo("Loading GTSConfig xml file: " + configXMLFile);
        Document xmlDoc = (configXMLFile != null)? XMLTools.getDocument(configXMLFile) : null;
        if (xmlDoc == null) {
            Print.logError("Unable to create XML Document from file: " + configXMLFile);
            return false;
        }

        /* get root node and check to make sure it is 'GTSConfig' node */
        Element gtsConfig = xmlDoc.getDocumentElement();
        // The root is checked before propGroupMap is replaced, so a wrong root leaves any earlier
        // state as it was.
        if (!gtsConfig.getTagName().equalsIgnoreCase(TAG_GTSConfig)) {
            Print.logError("Missing '" + TAG_GTSConfig + "' tag");
            return false;
        }

        /* process XML document */
        this.propGroupMap = new OrderedMap<String,PropertyGroup>();
        // Collects item keys across all groups, because keys must be unique in the whole file and
        // not only within one group.
        Set<String> piSet = new HashSet<String>();
        NodeList gtsConfigNodeList = gtsConfig.getChildNodes();
        for (int n = 0; n < gtsConfigNodeList.getLength(); n++) {

            /* get next child node */
            Node configNode = gtsConfigNodeList.item(n);
            // Text, comment and whitespace nodes between elements are skipped, so only element
            // children are processed.
            if (!(configNode instanceof Element)) { continue; }
            Element configNodeElem   = (Element)configNode;
            String  configNodeName   = configNode.getNodeName();

            if (configNodeName.equalsIgnoreCase(TAG_ConfigProperties)) {
                NodeList propertyList = configNodeElem.getChildNodes();
                for (int p = 0; p < propertyList.getLength(); p++) {
                    Node propertyNode = propertyList.item(p);
                    if (!(propertyNode instanceof Element)) { continue; }
                    Element propertyElem    = (Element)propertyNode;
                    String  propNodeName    = propertyNode.getNodeName();
                    if (propNodeName.equalsIgnoreCase(TAG_Property)) {
                        String propKey = XMLTools.getAttribute(propertyElem,ATTR_key,"",false);
                        // Text nodes are joined with a space and trimmed, so a value spread over
                        // several lines becomes a single line.
                        String propVal = XMLTools.getNodeText(propertyElem," ",true/*trimText*/).trim();
                        // A value already present in GTSProperties wins over the file. For
                        // example, if key "x" is already set, a Property with key "x" is ignored.
                        // Property elements with a blank key are skipped.
                        if (!StringTools.isBlank(propKey) && !GTSProperties.hasProperty(propKey)) {
                            GTSProperties.setString(propKey,propVal);
                        }
                    }
                }
            } else
            if (configNodeName.equalsIgnoreCase(TAG_Welcome)) {
                this.welcome = XMLTools.getNodeText(configNodeElem,"\n",true);
            } else
            if (configNodeName.equalsIgnoreCase(TAG_PropertyGroup)) {
                // A missing name or class attribute comes back as "", not null.
                String pgName = XMLTools.getAttribute(configNodeElem,ATTR_name,"",false);
                String pgClas = XMLTools.getAttribute(configNodeElem,ATTR_class,"",false);
                String pgDesc = null;
                Map<String,PropertyItem> piMap = new OrderedMap<String,PropertyItem>();
                NodeList groupNodeList = configNodeElem.getChildNodes();
                for (int e = 0; e < groupNodeList.getLength(); e++) {
                    Node groupNode = groupNodeList.item(e);
                    if (!(groupNode instanceof Element)) { continue; }
                    Element groupNodeElem = (Element)groupNode;
                    String  groupNodeName = groupNode.getNodeName();
                    if (groupNodeName.equalsIgnoreCase(TAG_PropertyItem)) {
                        // The map passed in holds only the items read so far, which is what limits
                        // ReadOnly "unless" to earlier items.
                        PropertyItem pi = this.parseTag_PropertyItem(piMap, groupNodeElem);
                        // A null result covers both an ignored "none" key and a rejected item.
                        // Either way the item is left out and the rest of the group is still read.
                        if (pi != null) {
                            if (piSet.contains(pi.getKey())) {
                                // - all PropertyItem keys should be globally unique
                                Print.logError("PropertyItem key already defined: " + pgName + "/" + pi.getKey());
                                // A duplicate key aborts the whole load. Groups stored before this
                                // point stay in propGroupMap, and the current group is not added.
                                return false;
                            } else {
                                piSet.add(pi.getKey());
                            }
                            piMap.put(pi.getKey(), pi);
                        }
                    } else
                    if (groupNodeName.equalsIgnoreCase(TAG_Separator)) {
                        // The key is built from the current map size. After two items, for
                        // example, the separator is stored as "sep_2", so it does not replace an
                        // earlier separator.
                        piMap.put("sep_"+piMap.size(), new PropertyItem());
                    } else
                    if (groupNodeName.equalsIgnoreCase(TAG_Description)) {
                        // If a group has several Description tags, the last one wins.
                        pgDesc = XMLTools.getNodeText(groupNodeElem,"\n",true).trim();
                    }
                }
                // The group is stored only after all of its children have been read, with the
                // class attribute passed to the factory.
                this.propGroupMap.put(pgName,PropertyGroup.createPropertyGroup(pgClas,pgName,pgDesc,piMap));
            } else
            if (configNodeName.equalsIgnoreCase(TAG_Completion)) {
                this.completion = XMLTools.getNodeText(configNodeElem,"\n",true);
            }

        }

        return true;

    }

    /**
     * Builds one item from the PropertyItem attributes and then its child tags, taken in document
     * order. It returns null both for a key to be skipped and for a rejected item, logging an
     * error in the rejected case. The value given to the item is the one stored in GTSProperties,
     * falling back to the default, and it is checked against any Selection list.
     */
    protected PropertyItem parseTag_PropertyItem(
        Map<String,PropertyItem> piMap,
        Element propertyItem)
    {

        /* PropertyItem element attributes */
        String  key      = XMLTools.getAttribute(propertyItem,ATTR_key,null,false);   // 'key' attribute required
        String  type     = XMLTools.getAttribute(propertyItem,ATTR_type,null,false);
        boolean hidden   = XMLTools.getAttributeBoolean(propertyItem, ATTR_hidden, false, false);
        // A missing blankOk attribute means blanks are allowed; a missing hidden attribute means
        // the item is visible.
        boolean blankOk  = XMLTools.getAttributeBoolean(propertyItem, ATTR_blankOk, true, false);

        /* tag items */
        String         desc      = null;
        String         label     = null;
        String         help      = null;
        String         tooltip   = null;
        String         dftValue  = null;
        // -1 means no field length was given, and an empty FieldLength tag resets it to -1.
        int            fldLen    = -1;
        Map<String,String> selection = null;

        /* check key/type */
        if (StringTools.isBlank(key)) {
            // - "key" attribute required
            Print.logError("Missing '" + ATTR_key + "' attribute");
            // Rejected before the type is looked at, so a bad key is reported even when the type
            // is also missing.
            return null;
        } else
        if (key.equalsIgnoreCase("none")) {
            // - ignore
            return null;
        } else
        if (key.equalsIgnoreCase("separator")) {
            // - separator
            return new PropertyItem();
        }

        /* read-only */
        boolean      readOnly         = XMLTools.getAttributeBoolean(propertyItem, ATTR_readOnly, false, false);
        // The readOnly attribute is only the starting value: every ReadOnly child tag can replace
        // it, and the last such tag wins.
        PropertyItem readOnlyUnlessProp  = null;
        String       readOnlyUnlessVal   = null;
        
        /* type enumerator */
        int typeEnum = PropertyItem.TYPE_STRING; // default (string)
        // The separator check happens before this point, so only real items need a type. "none" is
        // still a valid type here, while a key of "none" drops the item.
        if (StringTools.isBlank(type)) {
            // - "type" attribute required
            Print.logError("Missing '" + ATTR_type + "' attribute");
            return null;
        } else
        if (type.equalsIgnoreCase("none")) {
            // -ignore
            typeEnum = PropertyItem.TYPE_NONE;
        } else
        if (type.equalsIgnoreCase("boolean")) {
            typeEnum = PropertyItem.TYPE_BOOLEAN;
        } else
        if (type.equalsIgnoreCase("long")) {
            typeEnum = PropertyItem.TYPE_LONG;
        } else
        if (type.equalsIgnoreCase("double")) {
            typeEnum = PropertyItem.TYPE_DOUBLE;
        } else
        if (type.equalsIgnoreCase("password")) {
            typeEnum = PropertyItem.TYPE_PASSWORD;
        } else
        if (type.equalsIgnoreCase("string")) {
            typeEnum = PropertyItem.TYPE_STRING;
        } else
        if (type.equalsIgnoreCase("list")){
            typeEnum = PropertyItem.TYPE_LIST;
        } else 
        if (type.equalsIgnoreCase("color")){
            typeEnum = PropertyItem.TYPE_COLOR;
        } else {
            // unrecognized type value
            Print.logError("Unrecognized '" + ATTR_type + "' attribute: " + type);
            // An unknown type such as "int" rejects the item instead of falling back to string.
            return null;
        }
        
        /* tag items */
        NodeList tagList = propertyItem.getChildNodes();
        for (int c = 0; c < tagList.getLength(); c++) {

            /* get next child node */
            Node tagNode = tagList.item(c);
            if (!(tagNode instanceof Element)) {
                // - ignore
                continue;
            }
            String  tagName = tagNode.getNodeName();
            Element tagElem = (Element)tagNode;

            if (tagName.equalsIgnoreCase(TAG_Description)) {
                desc = XMLTools.getNodeText(tagElem,"\n",true).trim();
                // A description that spans several lines is filtered through htmlFilterText and
                // wrapped in html tags, unless it already starts with "<html".
                if ((desc.indexOf("\n") >= 0) && !StringTools.startsWithIgnoreCase(desc,"<html")) {
                    // "wrap" string with "<html>...</html>"
                    desc = "<html>" + StringTools.htmlFilterText(desc) + "</html>";
                }
            } else
            if (tagName.equalsIgnoreCase(TAG_Label)) {
                label = XMLTools.getNodeText(tagElem,"\n",true);
            } else 
            if (tagName.equalsIgnoreCase(TAG_Help)) {
                help = XMLTools.getNodeText(tagElem,"\n",true);
            } else 
            if (tagName.equalsIgnoreCase(TAG_ToolTip)) {
                // Tooltip text is joined with spaces, while label and help keep their line breaks.
                tooltip = XMLTools.getNodeText(tagElem," ",true);
            } else
            if (tagName.equalsIgnoreCase(TAG_FieldLength)) {
                // The text is read untrimmed. A non-numeric value rejects the whole item, and a
                // parsed value is cast to int.
                String lenStr = XMLTools.getNodeText(tagElem," ",false);
                if (StringTools.isBlank(lenStr)) {
                    // - empty value allowed
                    fldLen = -1;
                } else 
                if (!StringTools.isLong(lenStr,true)) {
                    // - numeric value expected
                    Print.logError("Unrecognized '" + TAG_FieldLength + "' tag value: " + lenStr);
                    return null;
                } else {
                    // - length value
                    fldLen = (int)StringTools.parseLong(lenStr,0L);
                }
            } else
            if (tagName.equalsIgnoreCase(TAG_DefaultValue)) {
                // A DefaultValue tag placed after Selection replaces any default taken from a
                // SelectionItem.
                dftValue = XMLTools.getNodeText(tagElem," ",true);
            } else
            if (tagName.equalsIgnoreCase(TAG_ReadOnly)) {
                String unlessKey = XMLTools.getAttribute(tagElem, ATTR_unless, null, false);
                String roValue   = XMLTools.getNodeText(tagElem," ",false);
                // A readOnly attribute on the ReadOnly tag overrides the earlier value, and it is
                // kept if the tag has no usable text.
                readOnly = XMLTools.getAttributeBoolean(tagElem, ATTR_readOnly, readOnly, false);
                if (!StringTools.isBlank(unlessKey)) {
                    // Only items already in the group's map can be found, so the referenced item
                    // must appear earlier in the XML.
                    PropertyItem unlessProp = piMap.get(unlessKey);
                    if (unlessProp == null) {
                        Print.logError("'" + TAG_ReadOnly + "' tag '" + ATTR_unless + "' property key not found: " + unlessKey);
                        return null;
                    } else {
                        readOnlyUnlessProp  = unlessProp;
                        // With "unless", the tag text is not parsed as a boolean. It is passed,
                        // together with the referenced item, to setReadOnly.
                        readOnlyUnlessVal   = roValue;
                    }
                } else {
                    // Without "unless", the tag text is parsed as a boolean, falling back to the
                    // current readOnly, and any earlier "unless" from a previous ReadOnly tag is
                    // cleared.
                    readOnly = StringTools.parseBoolean(roValue, readOnly);
                    readOnlyUnlessProp = null;
                    readOnlyUnlessVal = null;
                }
            } else
            if (tagName.equalsIgnoreCase(TAG_Selection)) {
                // Maps the shown description to the stored key. A second Selection tag starts a
                // new map, so only the last one counts.
                selection = new OrderedMap<String,String>();
                NodeList selList = XMLTools.getChildElements(tagElem,TAG_SelectionItem);
                for (int s = 0; s < selList.getLength(); s++) {
                    Element selItem = (Element)selList.item(s);
                    String  selKey  = XMLTools.getAttribute(selItem,"key",null,false);
                    boolean selDft  = XMLTools.getAttributeBoolean(selItem,ATTR_default,false,false);
                    if (StringTools.isBlank(selKey)) {
                        Print.logError("[" + key + "] Missing " + TAG_SelectionItem + " '" + "key" + "' attribute");
                        return null;
                    } else {
                        // When a SelectionItem has no text, its key is used as its description.
                        String selDesc = StringTools.blankDefault(
                            XMLTools.getNodeText(selItem," ",false),
                            selKey);
                        if (!selection.containsKey(selDesc)) {
                            if (StringTools.isBlank(selDesc)) {
                                Print.logWarn("[" + key +"] Selection description is blank, key=" + selKey);
                            }
                            selection.put(selDesc, selKey);
                            // The first item marked default=true becomes the default, but only if
                            // no DefaultValue tag has appeared before this Selection.
                            if (selDft && StringTools.isBlank(dftValue)) {
                                // - if no "DefaultValue" tag, then any selection item "default=true" attribute will be the default
                                dftValue = selKey;
                            }
                        } else {
                            // A repeated description is only logged. The first entry is kept and
                            // parsing goes on.
                            Print.logError("[" + key + "] Selection already contains description '" + selDesc + "', key=" + selKey);
                        }
                    }
                }
                // Only a Selection with no SelectionItem children gets here empty, since a
                // duplicate never removes the first entry.
                if (selection.size() <= 0) {
                    Print.logError("[" + key + "] Selection tag with no items");
                    return null;
                }
            }
            
        }
        
        /* load current value from GTSProperties */
        String propValue = GTSProperties.hasProperty(key)? GTSProperties.getString(key,dftValue) : dftValue;
        
        /* validate current value against selections */
        if (selection != null) {
            // A blank default or blank value counts as already found. Otherwise each is compared
            // with the selection keys, which are the map's values. For example, with
            // {"Yes"->"true","No"->"false"}, a default of "true" and a stored "maybe", the default
            // is found and the value is not.
            boolean foundDefault = StringTools.isBlank(dftValue);
            boolean foundValue   = StringTools.isBlank(propValue);
            if (!foundDefault || !foundValue) {
                Iterator selKeyIter = selection.keySet().iterator();
                while (selKeyIter.hasNext()) {
                    String selKey = (String)selKeyIter.next();
                    String selVal = selection.get(selKey);
                    if (!foundDefault && selVal.equals(dftValue)) {
                        foundDefault = true;
                    }
                    if (!foundValue && selVal.equals(propValue)) {
                        foundValue = true;
                    }
                    if (foundDefault && foundValue) {
                        break;
                    }
                }
            }
            // A default outside the list rejects the item, while a current value outside the list
            // only leads to a warning.
            if (!foundDefault) {
                // - default value not found in 'Selection' list
                Print.logError("'" + TAG_DefaultValue + "' not found in '" + TAG_Selection + "' list: " + dftValue);
                return null;
            }
            if (!foundValue) {
                // - current value not found in 'Selection' list
                Print.logWarn("Property value not found in 'Selection' list: " + propValue);
                // In the example above, "maybe" is replaced by "true".
                propValue = dftValue;
            }
        }
        
        /* create PropertyItem */
        PropertyItem pi = new PropertyItem(key, desc, typeEnum, fldLen);
        pi.setHidden(hidden);
        pi.setBlankOK(blankOk);
        pi.setReadOnly(readOnly, readOnlyUnlessProp, readOnlyUnlessVal);
        pi.setSelection(selection);
        // Both the default and the value are set to the resolved current value, not to the raw
        // DefaultValue text.
        pi.setDefaultValue(propValue);
        pi.setValue(propValue);
        pi.setLabel(label);
        pi.setHelp(help);
        pi.setToolTip(tooltip);
        return pi;

    }

    // ------------------------------------------------------------------------

}
