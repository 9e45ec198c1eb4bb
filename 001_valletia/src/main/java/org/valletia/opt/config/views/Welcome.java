/*
 * Builds a panel for the GTSConfig app that shows the given title in a label placed among filler
 * components, with a refresh hook that does nothing.
 */
package org.valletia.opt.config.views;

import org.valletia.opt.config.GTSConfig;
import org.valletia.opt.ui.VFiller;
import org.valletia.opt.ui.VLabel;

public class Welcome
    extends GTSConfig.GTSBox
{

    public Welcome(GTSConfig app, String title)
    {
        super(app);
        final int C0 = 0;
        final int C1 = 1;
        final int C2 = 2;

        // Each add takes getDefaultGBC after the setGBCX and setGBCY calls on its line, so for
        // every component those calls come first.
        setGBCX(0.5,C0,1); setGBCY(0.5,0,3); this.add(new VFiller(), this.getDefaultGBC());
        VLabel t = new VLabel();
        setGBCX(0.5,C1,1); setGBCY(0.0,0,1); this.add(t, this.getDefaultGBC());
        t.setText(title);
        setGBCX(0.5,C1,1); setGBCY(0.5,1,1); this.add(new VFiller(), this.getDefaultGBC());
        setGBCX(0.5,C2,1); setGBCY(0.5,0,3); this.add(new VFiller(), this.getDefaultGBC());
    }

    protected void _refresh() {
        // does nothing
    }

}
