/*
 * An editable panel that shows the items of one or more PropertyGroups as label/value rows, with
 * values kept in a private RTProperties. init builds the rows once and links each visible item to
 * its row by key. _refresh reloads each visible item from privateConf, using the item's own value
 * when the key is missing, and writes the result into its row. When a row is edited, the item's
 * value is updated, the panel is marked changed if the value really changed, the value is written
 * back to privateConf, and the panel is refreshed again.
 */
package org.valletia.opt.config.views;

import java.awt.GridBagConstraints;
import java.io.File;
import java.util.Map;

import org.valletia.opt.config.GTSConfig;
import org.valletia.opt.config.PropertyGroup;
import org.valletia.opt.config.PropertyGroupValidator;
import org.valletia.opt.config.PropertyItem;
import org.valletia.opt.ui.VBox;
import org.valletia.opt.ui.VFiller;
import org.valletia.opt.ui.VLabelValue;
import org.valletia.opt.ui.VListViewer;
import org.valletia.opt.ui.VScrollPane;
import org.valletia.util.OrderedMap;
import org.valletia.util.Print;
import org.valletia.util.RTProperties;
import org.valletia.util.StringTools;

/**
 * The panel acts as the validator for its own list, through isListItemValid.
 */
public class ConfigProperties
    extends GTSConfig.GTSBox
    implements VListViewer.ItemValidator
{

    // ------------------------------------------------------------------------

    private ConfigLabelValue         labelValue      = null;

    private File                     configXMLFile   = null;

    private String                   headerTitle     = null;

    /**
     * Maps group names to groups. When the panel is built from a single group, this is an
     * OrderedMap that holds only that group.
     */
    private Map<String,PropertyGroup> propGroupMap    = null;

    /**
     * Stores the values entered in this panel, keyed by PropertyItem key. _refresh reads from it
     * first.
     */
    private RTProperties             privateConf     = null;

    /**
     * Set only when an edit changes an item's value, and cleared only by clearChanged.
     */
    private boolean                  changed         = false;

    // ------------------------------------------------------------------------

    public ConfigProperties(final GTSConfig gtsCfg, PropertyGroup propGroup, RTProperties privateConf)
    {
        super(gtsCfg);
        this.headerTitle = propGroup.getDescription();
        this.privateConf = privateConf;
        this.propGroupMap = new OrderedMap<String,PropertyGroup>();
        // A group title is shown as a header only in this single-group form. The map form leaves
        // headerTitle as null.
        this.propGroupMap.put(propGroup.getName(),propGroup);
        this.init();
    }

    public ConfigProperties(final GTSConfig gtsCfg, Map<String,PropertyGroup> propGroupMap, RTProperties privateConf)
    {
        super(gtsCfg);
        this.headerTitle = null;
        this.privateConf = privateConf;
        // The caller's map is used directly. If it is null, getPropertyGroups later replaces it
        // with an empty map.
        this.propGroupMap = propGroupMap;
        this.init();
    }

    // ------------------------------------------------------------------------

    public void init()
    {
        // The scroll pane is added to the panel itself, unless there is a header title. In that
        // case it goes inside a titled VBox.
        VBox container = this;

        /* header */
        if (!StringTools.isBlank(this.headerTitle)) {
            container = new VBox(this.headerTitle, null, true);
            this.setGBCX(0.5, 0, 1);
            this.setGBCY(0.5, 0, 1);
            this.add(container, this.getDefaultGBC());
        }

        /* configuration */
        VBox configBox = new VBox(null, null, false);
        {
            this.labelValue = new ConfigLabelValue();
            GridBagConstraints configGBC = VBox.NewGBC();
            // The rows are anchored at the top left in row 0. The weighted filler in row 1 takes
            // up the remaining height, so the rows stay at the top.
            VBox.SetGBCX(configGBC, 0.5, 0, 1, 5, 0);
            VBox.SetGBCY(configGBC, 0.0, 0, 1);
            configGBC.anchor = GridBagConstraints.NORTHWEST;
            configBox.add(this.labelValue, configGBC);

            VBox.SetGBCX(configGBC, 0.5, 0, 1);
            VBox.SetGBCY(configGBC, 0.5, 1, 1);
            configBox.add(new VFiller(), configGBC);
        }

        /* scroll pane */
        VScrollPane scrollView = new VScrollPane(configBox, true, true);
        container.setGBCX(0.5, 0, 1);
        container.setGBCY(0.5, 1, 1);
        container.add(scrollView, container.getDefaultGBC());
        
        /* property list */
        int pgCnt = 0;
        // A separator is added before each group once an earlier group has contributed at least
        // one visible row. A group with no visible rows does not increase pgCnt.
        for (PropertyGroup pg : this.getPropertyGroups().values()) {
            if (pgCnt > 0) {
                this.labelValue.addSeparator();
            }
            int piCnt = 0;
            for (PropertyItem pi : pg.getPropertyList().values()) {
                // An item with a blank key becomes a separator, not a row. Hidden items get
                // neither a row nor a separator.
                if (StringTools.isBlank(pi.getKey())) {
                    this.labelValue.addSeparator();
                } else 
                if (!pi.isHidden()) {
                    // The PropertyItem is stored as the row's data, and ConfigLabelValue.changed
                    // reads it back from there. The key is the lookup key that _refresh uses.
                    VLabelValue.VLabelValueRow row = this.labelValue.addRow(
                        pi.getTitle(),
                        pi.getLabel(),
                        pi.getHelp(),
                        pi.getEditor(),
                        pi,
                        pi.getKey());
                    row.setReadOnly(pi.getReadOnly());
                    row.setToolTipText(pi.getToolTip());
                    pi.setLabelValueRow(row); // maintain relationship for 'refresh'
                    piCnt++;
                }
            }
            if (piCnt > 0) {
                pgCnt++;
            }
        }
        // This first refresh fills every row with its starting value.
        this.refresh();
        
    }

    /**
     * The map is created lazily, so callers never receive null.
     */
    protected Map<String,PropertyGroup> getPropertyGroups()
    {
        if (this.propGroupMap == null) {
            this.propGroupMap = new OrderedMap<String,PropertyGroup>();
        }
        return this.propGroupMap;
    }

    // ------------------------------------------------------------------------

    protected void _refresh()
    {
        for (PropertyGroup pg : this.getPropertyGroups().values()) {
            for (PropertyItem pi : pg.getPropertyList().values()) {
                if (!pi.isHidden()) {
                    // Rows are found by item key, not through the link stored by setLabelValueRow.
                    VLabelValue.VLabelValueRow row = this.labelValue.getRow(pi.getKey());
                    if (row != null) {
                        String piKey = pi.getKey();
                        String piVal = pi.getValue();
                        // A value in privateConf takes priority. Example: if an item holds "5" and
                        // privateConf has "7" for its key, both the item and the row become "7".
                        // If the key is absent, the item keeps "5".
                        String cfVal = this.privateConf.getString(piKey, piVal); // previous value
                        pi.setValue(cfVal);
                        row.setValue(pi.getValue());
                        // The read-only state is set again on every refresh, not only when the row
                        // is created.
                        row.setReadOnly(pi.getReadOnly());
                    } else {
                        // this should not happen
                        Print.logError("Row key not found: " + pi.getKey());
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    public boolean hasChanged()
    {
        return this.changed;
    }

    public void setChanged()
    {
        this.changed = true;
    }

    public void clearChanged()
    {
        this.changed = false;
    }

    // ------------------------------------------------------------------------

    public boolean isListItemValid(boolean okToAlertUser)
    {
        // Groups are checked in map order, and the method stops at the first one that fails. An
        // empty map returns true.
        for (PropertyGroup pg : this.propGroupMap.values()) {
            // A group that fails isValid makes the result false, and no dialog is shown.
            if (!pg.isValid()) {
                return false;
            }
            // The validator is looked up by group name. A non-blank message counts as a failure
            // and is shown only when okToAlertUser is true.
            PropertyGroupValidator validator = PropertyGroupValidator.GetValidator(pg.getName());
            String validateMsg = validator.getValidateMessage(pg, null);
            if (StringTools.isBlank(validateMsg)) {
                continue;
            } else {
                if (okToAlertUser) {
                    GTSConfig.showErrorDialog(
                        validateMsg,
                        "Invalid value specified");
                }
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------------

    protected class ConfigLabelValue
        extends VLabelValue
    {
        public ConfigLabelValue() {
            super(null, null, false);
            // Each property is shown in a two-row layout.
            this.setDoubleRowDisplay(true);
        }
        /**
         * Called when a row's value is edited. A null row value is passed to the item as a null
         * string.
         */
        protected void changed(VLabelValue.VLabelValueRow row) {
            if (row != null) {
                String key = row.getKey();
                PropertyItem pi = (PropertyItem)row.getData();
                Object rv = row.getValue();
                String newVal = (rv != null)? rv.toString() : null;
                // The panel is marked changed only when setValue returns true. An edit that leaves
                // the value the same does not set the flag.
                if (pi.setValue(newVal)) {
                    ConfigProperties.this.setChanged();
                }
                // The value stored in privateConf is the one the item holds after setValue, not
                // the raw input. The following refresh then reloads every row from privateConf.
                ConfigProperties.this.privateConf.setString(key, pi.getValue());
                ConfigProperties.this.refresh();
            }
        }
    }


}
