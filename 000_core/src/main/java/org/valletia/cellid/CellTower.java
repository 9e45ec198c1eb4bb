/*
 * Holds the four numeric identifiers of a device's serving cell tower. Each starts at zero and is
 * set separately, and toString joins them into one comma-separated string.
 */
package org.valletia.cellid;

/**
*** The serving cell tower reported by a device
**/
public class CellTower
{

    // ------------------------------------------------------------------------

    private int mcc = 0;
    private int mnc = 0;
    private int lac = 0;
    private int cid = 0;

    public CellTower()
    {
        super();
    }

    public void setMobileCountryCode(int mcc)
    {
        this.mcc = mcc;
    }

    public void setMobileNetworkCode(int mnc)
    {
        this.mnc = mnc;
    }

    public void setLocationAreaCode(int lac)
    {
        this.lac = lac;
    }

    public void setCellTowerID(int cid)
    {
        this.cid = cid;
    }

    /* "mcc=..,mnc=..,lac=..,cid=.." */
    public String toString()
    {
        // Unset fields print as zero; e.g. after only setCellTowerID(1234) the result is
        // "mcc=0,mnc=0,lac=0,cid=1234".
        return "mcc=" + this.mcc + ",mnc=" + this.mnc + ",lac=" + this.lac + ",cid=" + this.cid;
    }

}
