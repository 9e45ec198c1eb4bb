/*
 * Locates Swing icons either as image resources on the classpath or by calling named factory
 * methods on MetalIconFactory, and steps through fixed lists of both kinds one icon per call.
 * getImageResource and getIcon each return null instead of failing when nothing is produced.
 * getIconIteration drives them over IconResourceNames and then MetalIconMethodNames, keeps its
 * position in static index fields, and records the name it ended on in lastIconName. The main
 * method builds a test panel whose Next button calls getIconIteration(false) and shows the icon
 * with lastIconName, so each click advances the shared position.
 */
package org.valletia.opt.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.valletia.util.MethodAction;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;

/**
 * All members are static, so the lists, indices and lastIconName below are shared state for the
 * whole JVM, not per instance.
 */
public class VIcon
{

    // ------------------------------------------------------------------------

    /* icon resources */

    // "com/sun/java/swing/plaf/windows/icons/*"
    public static final String ICON_RESOURCE_TREE_LEAF                   = "com/sun/java/swing/plaf/windows/icons/TreeLeaf.gif";
    // "javax/swing/plaf/metal/icons/ocean/*"
    public static final String ICON_RESOURCE_SMALL_X                     = "javax/swing/plaf/metal/icons/ocean/paletteClose-pressed.gif";

    // "org/valletia/opt/ui/images/*"
    public static final String ICON_TREE_LEAF_BLACK_11                   = "org/valletia/opt/ui/images/TreeLeaf_black_11.gif";
    public static final String ICON_TREE_LEAF_GRAY_11                    = "org/valletia/opt/ui/images/TreeLeaf_gray_11.gif";
    public static final String ICON_TREE_LEAF_BLUE_11                    = "org/valletia/opt/ui/images/TreeLeaf_blue_11.gif";
    public static final String ICON_TREE_LEAF_DARKBLUE_11                = "org/valletia/opt/ui/images/TreeLeaf_darkblue_11.gif";
    public static final String ICON_TREE_LEAF_GREEN_11                   = "org/valletia/opt/ui/images/TreeLeaf_green_11.gif";

    // ------------------------------------------------------------------------

    // "org/valletia/opt/ui/images/TreeLeaf_<color>_<size>.gif"
    public static final String CustomIconResourceNames[] = new String[] {
        "org/valletia/opt/ui/images/TreeLeaf_black_11.gif",
        "org/valletia/opt/ui/images/TreeLeaf_black_16.gif",
        "org/valletia/opt/ui/images/TreeLeaf_blue_11.gif",
        "org/valletia/opt/ui/images/TreeLeaf_blue_16.gif",
        "org/valletia/opt/ui/images/TreeLeaf_darkblue_11.gif",
        "org/valletia/opt/ui/images/TreeLeaf_gray_11.gif",
        "org/valletia/opt/ui/images/TreeLeaf_gray_16.gif",
        "org/valletia/opt/ui/images/TreeLeaf_green_11.gif",
        "org/valletia/opt/ui/images/TreeLeaf_green_16.gif",
        "org/valletia/opt/ui/images/TreeLeaf_orange_11.gif",
        "org/valletia/opt/ui/images/TreeLeaf_orange_16.gif",
        "org/valletia/opt/ui/images/TreeLeaf_red_11.gif",
        "org/valletia/opt/ui/images/TreeLeaf_red_16.gif",
        "org/valletia/opt/ui/images/TreeLeaf_yellow_11.gif",
        "org/valletia/opt/ui/images/TreeLeaf_yellow_16.gif"
    };

    // ------------------------------------------------------------------------

    /* icon resource: image files */
    public static final String IconResourceNames[] = new String[] {
        "com/sun/java/swing/plaf/gtk/icons/File.gif",
        "com/sun/java/swing/plaf/gtk/icons/Directory.gif",
        "com/sun/java/swing/plaf/motif/icons/ScrollKnobH.gif",
        "com/sun/java/swing/plaf/motif/icons/Question.gif",
        "com/sun/java/swing/plaf/motif/icons/Warn.gif",
        "com/sun/java/swing/plaf/motif/icons/DesktopIcon.gif",
        "com/sun/java/swing/plaf/motif/icons/ScrollDownArrowActive.gif",
        "com/sun/java/swing/plaf/motif/icons/ScrollDownArrow.gif",
        "com/sun/java/swing/plaf/motif/icons/ScrollLeftArrow.gif",
        "com/sun/java/swing/plaf/motif/icons/Error.gif",
        "com/sun/java/swing/plaf/motif/icons/TrayTop.gif",
        "com/sun/java/swing/plaf/motif/icons/TrayRight.gif",
        "com/sun/java/swing/plaf/motif/icons/ScrollLeftArrowActive.gif",
        "com/sun/java/swing/plaf/motif/icons/TrayBottom.gif",
        "com/sun/java/swing/plaf/motif/icons/TreeClosed.gif",
        "com/sun/java/swing/plaf/motif/icons/TreeOpen.gif",
        "com/sun/java/swing/plaf/motif/icons/ScrollUpArrowActive.gif",
        "com/sun/java/swing/plaf/motif/icons/ScrollRightArrowActive.gif",
        "com/sun/java/swing/plaf/motif/icons/Inform.gif",
        "com/sun/java/swing/plaf/motif/icons/ScrollRightArrow.gif",
        "com/sun/java/swing/plaf/motif/icons/TrayLeft.gif",
        "com/sun/java/swing/plaf/motif/icons/ScrollUpArrow.gif",
        "com/sun/java/swing/plaf/windows/icons/FloppyDrive.gif",
        "com/sun/java/swing/plaf/windows/icons/UpFolder.gif",
        "com/sun/java/swing/plaf/windows/icons/DetailsView.gif",
        "com/sun/java/swing/plaf/windows/icons/File.gif",
        "com/sun/java/swing/plaf/windows/icons/Question.gif",
        "com/sun/java/swing/plaf/windows/icons/Warn.gif",
        "com/sun/java/swing/plaf/windows/icons/Computer.gif",
        ICON_RESOURCE_TREE_LEAF                                     ,
        "com/sun/java/swing/plaf/windows/icons/ListView.gif",
        "com/sun/java/swing/plaf/windows/icons/HardDrive.gif",
        "com/sun/java/swing/plaf/windows/icons/Directory.gif",
        "com/sun/java/swing/plaf/windows/icons/NewFolder.gif",
        "com/sun/java/swing/plaf/windows/icons/Error.gif",
        "com/sun/java/swing/plaf/windows/icons/TreeClosed.gif",
        "com/sun/java/swing/plaf/windows/icons/TreeOpen.gif",
        "com/sun/java/swing/plaf/windows/icons/HomeFolder.gif",
        "com/sun/java/swing/plaf/windows/icons/StandardBackground.gif",
        "com/sun/java/swing/plaf/windows/icons/Inform.gif",
        "sun/print/resources/orientRevLandscape.gif",
        "sun/print/resources/tumble.gif",
        "sun/print/resources/orientPortrait.gif",
        "sun/print/resources/orientLandscape.gif",
        "sun/print/resources/duplex.gif",
        "sun/print/resources/orientRevPortrait.gif",
        "sun/print/resources/oneside.gif",
        "javax/swing/plaf/metal/icons/ocean/menu.gif",
        "javax/swing/plaf/metal/icons/ocean/expanded.gif",
        "javax/swing/plaf/metal/icons/ocean/maximize.gif",
        "javax/swing/plaf/metal/icons/ocean/homeFolder.gif",
        "javax/swing/plaf/metal/icons/ocean/hardDrive.gif",
        "javax/swing/plaf/metal/icons/ocean/directory.gif",
        "javax/swing/plaf/metal/icons/ocean/newFolder.gif",
        "javax/swing/plaf/metal/icons/ocean/maximize-pressed.gif",
        "javax/swing/plaf/metal/icons/ocean/file.gif",
        "javax/swing/plaf/metal/icons/ocean/paletteClose.gif",
        "javax/swing/plaf/metal/icons/ocean/iconify.gif",
        "javax/swing/plaf/metal/icons/ocean/minimize-pressed.gif",
        "javax/swing/plaf/metal/icons/ocean/minimize.gif",
        "javax/swing/plaf/metal/icons/ocean/upFolder.gif",
        "javax/swing/plaf/metal/icons/ocean/floppy.gif",
        "javax/swing/plaf/metal/icons/ocean/collapsed-rtl.gif",
        "javax/swing/plaf/metal/icons/ocean/iconify-pressed.gif",
        ICON_RESOURCE_SMALL_X                                       ,
        "javax/swing/plaf/metal/icons/ocean/close.gif",
        "javax/swing/plaf/metal/icons/ocean/computer.gif",
        "javax/swing/plaf/metal/icons/ocean/close-pressed.gif",
        "javax/swing/plaf/metal/icons/ocean/collapsed.gif",
        "javax/swing/plaf/metal/icons/Question.gif",
        "javax/swing/plaf/metal/icons/Warn.gif",
        "javax/swing/plaf/metal/icons/Error.gif",
        "javax/swing/plaf/metal/icons/Inform.gif",
        "javax/swing/text/html/icons/image-failed.gif",
        "javax/swing/text/html/icons/image-delayed.gif"
    };

    // ------------------------------------------------------------------------

    /* icon resource: icon factories */
    public static final String MetalIconFactory      = "javax.swing.plaf.metal.MetalIconFactory";

    /**
     * Method names tried in order by getIconIteration against the MetalIconFactory class name once
     * IconResourceNames is exhausted; a name whose call yields no icon is overwritten with null so
     * later passes skip it.
     */
    public static final String MetalIconMethodNames[] = new String[] {
        /* javax.swing.plaf.metal.MetalIconFactory, static */
        "getFileChooserDetailViewIcon",
        "getFileChooserHomeFolderIcon",
        "getFileChooserListViewIcon",
        "getFileChooserNewFolderIcon",
        "getFileChooserUpFolderIcon",
        "getInternalFrameDefaultMenuIcon",
        "getTreeComputerIcon",
        "getTreeFloppyDriveIcon",
        "getTreeFolderIcon",
        "getTreeHardDriveIcon",
        "getTreeLeafIcon",
        "getHorizontalSliderThumbIcon",
        "getVerticalSliderThumbIcon",
    };

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // return image icon (null if not found)

    public static Icon getImageResource(String imageName)
    {

        /* invalid image name */
        if ((imageName == null) || imageName.equals("")) {
            // A null or empty name is rejected before either class loader is asked.
            return null;
        }

        /* application class loader */
        ClassLoader cl = VIcon.class.getClassLoader();
        // The loader that loaded VIcon is tried first; the system loader is consulted only when
        // that lookup returns no URL, so a resource visible to both comes from VIcon's loader.
        URL cl_url = cl.getResource(imageName);
        if (cl_url != null) {
            // Only the presence of a URL is checked before the ImageIcon is built.
            return new ImageIcon(cl_url);
        }

        /* system class loader */
        URL sys_url = ClassLoader.getSystemResource(imageName);
        if (sys_url != null) {
            return new ImageIcon(sys_url);
        }

        /* unable to locate image */
        return null;

    }

    // ------------------------------------------------------------------------
    // return icon (null if not found)

    public static Icon getIcon(String iconClassName, String methodName)
    {
        // The class and method are named by strings and invoked through MethodAction; the result
        // is cast to Icon inside the try, so a wrong return type also ends in the catch.
        try {
            MethodAction ma = new MethodAction(iconClassName, methodName);
            return (Icon)ma.invoke();
        } catch (Throwable t) {
            // Any Throwable is reported through Print and turned into a null result, which
            // getIconIteration treats as a missing icon.
            Print.println("Unable to create Icon: " + t);
            return null;
        }
    }

    // ------------------------------------------------------------------------
    // return iteration test of icons (null if no more iterations)

    public static int    IconResourceNames_index   = 0;
    /**
     * Positions of the next entry to try in IconResourceNames and MetalIconMethodNames; they
     * persist between calls, and only a reset call sets them back to 0.
     */
    public static int    MetalIconMethodNames_index = 0;
    /**
     * Name of the entry the most recent getIconIteration call ended on, read by main's button
     * handler to caption the shown icon; null before the first call.
     */
    public static String lastIconName              = null;

    /**
     * Returns the next icon that can actually be produced, scanning image resources first and
     * factory methods second, or null when both lists are used up. Example: after a reset, if the
     * first two resource paths yield nothing and the third loads, the call nulls slots 0 and 1,
     * returns the third icon and leaves IconResourceNames_index at 3.
     */
    public static Icon getIconIteration(boolean reset)
    {

        /* reset? */
        if (reset) {
            // Resetting moves only the positions; slots already set to null by earlier failures
            // stay null, so a restarted pass skips them.
            IconResourceNames_index   = 0;
            MetalIconMethodNames_index = 0;
        }

        /* get next Icon */
        String name = null;
        Icon icon   = null;
        // icon is always null at this point, so this test reduces to whether resource entries
        // remain.
        if ((icon == null) && (IconResourceNames_index < IconResourceNames.length)) {
            while ((icon == null) && (IconResourceNames_index < IconResourceNames.length)) {
                name = IconResourceNames[IconResourceNames_index];
                if (name != null) {
                    icon = VIcon.getImageResource(name);
                    if (icon == null) {
                        // A failed path is erased from the shared array, a lasting change for
                        // every later pass and for any other reader of IconResourceNames.
                        IconResourceNames[IconResourceNames_index] = null;
                    }
                }
                // The index advances even on success, so the next call starts after the icon just
                // returned.
                IconResourceNames_index++;
            }
        }
        // Factory methods are tried only once the resource list is exhausted and this call found
        // nothing there.
        if ((icon == null) && (MetalIconMethodNames_index < MetalIconMethodNames.length)) {
            while ((icon == null) && (MetalIconMethodNames_index < MetalIconMethodNames.length)) {
                name = MetalIconMethodNames[MetalIconMethodNames_index];
                if (name != null) {
                    icon = getIcon(MetalIconFactory,name);
                    if (icon == null) {
                        MetalIconMethodNames[MetalIconMethodNames_index] = null;
                    }
                }
                MetalIconMethodNames_index++;
            }
        }

        /* icon not found */
        if (icon == null) {
            // Reaching here means both lists ran out during this call; name is then the last entry
            // tried, or null when no entries remained or the last slot read had been nulled
            // earlier, and that value is still stored in lastIconName below.
            Print.println("Icon not found: " + name);
        }

        /* return icon */
        lastIconName = name;
        return icon;

    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public static void main(String argv[])
    {
        // Command-line arguments are handed to RTConfig before any component is built.
        RTConfig.setCommandLineArgs(argv);

        /* VBox */
        VBox box = new VBox(null/*title*/, null/*border*/, true/*width limit*/);
        // Declared final so the anonymous listener below can update it; the label starts with no
        // icon and empty text until the first click.
        final VLabel label = new VLabel();
        // Settings are made just before each add, which takes box.getDefaultGBC(); the button's
        // block further down differs from this one only in the second setGBCY argument, 1 instead
        // of 0.
        box.setGBCX(0.5, 0,1, 0,0);
        box.setGBCY(0.5, 0,1, 0,0);
        box.add(label, box.getDefaultGBC());
        VButton btn = new VButton("Next");
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Passing false keeps advancing the shared position; once both lists are spent,
                // every further click shows no icon and, through VLabel.setText turning null into
                // an empty string, no text.
                label.setIcon(getIconIteration(false));
                label.setText(lastIconName);
            }
        });
        box.setGBCX(0.5, 0,1, 0,0);
        box.setGBCY(0.5, 1,1, 0,0);
        box.add(btn, box.getDefaultGBC());
        VDialog.showTestComponent(box);
    }

}
