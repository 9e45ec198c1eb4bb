package org.valletia.db;

import java.util.ArrayList;
import java.util.Collection;

/**
*** The private labels (branded set-ups) known to this installation
**/

public class BasicPrivateLabelLoader
{

    // ------------------------------------------------------------------------

    /**
    *** A new, modifiable list of the private label names; this program ships no private label
    *** definitions, so the list is empty
    **/
    public static Collection<String> getPrivateLabelNames()
    {
        return new ArrayList<String>();
    }

}
