/*
 * Tests for the V* menu classes: overflow chaining into "More ..." submenus, the column-flowing
 * VMenuLayout, popups supplied by a provider, list-backed scroll menus, and VFrame menu-bar
 * merging and right alignment. Only the frame test lays out a real window; the others inspect
 * components and popups directly.
 */
package org.valletia.opt.ui;

import static org.junit.Assert.*;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.junit.Test;

/**
*** Menus (VTest -VMenu, the GTSAdmin/GTSConfig menu bars)
**/

public class VMenuTest
{

    @Test
    public void overflowChainsIntoMoreMenus()
    {
        VMenu m = new VMenu("Sub Menu 4");
        // The assertions below imply 100 slots per level, matching 25 x 4, with the last slot
        // taken by a "More ..." submenu.
        m.setMaxRows(25, 4);
        for (int i = 1; i <= 250; i++) {
            m.add("SubItem_" + i);
        }
        // 99 items + "More ..." per level: 250 = 99 + 99 + 52
        Component c[] = m.getMenuComponents();
        // 99 items plus the "More ..." submenu.
        assertEquals(100, c.length);
        VMenu more = (VMenu)c[99];
        assertEquals("More ...", more.getText());
        // The second level starts where the first stopped, at item 100.
        assertEquals("SubItem_100", ((JMenuItem)more.getMenuComponent(0)).getText());
        VMenu more2 = (VMenu)more.getMenuComponent(99);
        // The third level holds what remains: 250 - 99 - 99 = 52 items, with no further "More ..."
        // needed.
        assertEquals(52, more2.getMenuComponentCount());
        assertTrue(more2.getPopupMenu().getLayout() instanceof VMenuLayout);
    }

    @Test
    public void menuLayoutFillsColumnsThenFlows()
    {
        JPopupMenu p = new JPopupMenu();
        // With 3 rows, the 7 items form columns of 3, 3 and 1; item 4 is the widest, so the middle
        // column takes its width.
        VMenuLayout ml = new VMenuLayout(3);
        p.setLayout(ml);
        for (int i = 0; i < 7; i++) {
            p.add(new JMenuItem((i == 4)? "A much longer item" : "Item " + i));
        }
        // Sizing the popup to its preferred size before doLayout gives the layout the room it
        // asked for.
        p.setSize(p.getPreferredSize());
        p.doLayout();
        Component c[] = p.getComponents();
        assertEquals(c[0].getX(), c[2].getX());
        assertTrue(c[2].getY() > c[1].getY());
        assertEquals(c[0].getY(), c[3].getY());                     // 4th item tops column 2
        // Each column starts exactly at the previous column's right edge.
        assertEquals(c[0].getX() + c[0].getWidth(), c[3].getX());
        assertEquals(c[4].getWidth(), c[3].getWidth());             // column as wide as its widest
        assertEquals(c[3].getX() + c[3].getWidth(), c[6].getX());   // 7th item starts column 3
        int w = p.getPreferredSize().width;
        ml.setRows(-1);                                             // no limit: one column
        // Without a row limit there is one column, as wide as the widest item, which is narrower
        // than three columns side by side.
        assertTrue(p.getPreferredSize().width < w);
        p.doLayout();
        assertEquals(c[0].getX(), c[6].getX());
    }

    @Test
    public void popupProviderItemsReachTheMenu()
    {
        // GTSAdmin's Context menu: the provider's popup becomes the menu's each time it opens
        VMenu ctx = new VMenu("Context");
        JPopupMenu pum = new JPopupMenu();
        pum.add(new JMenuItem("Open"));
        ctx.setPopupMenuProvider(() -> pum);
        // Selecting the menu acts like opening it, which is when the provider's popup is taken
        // over.
        ctx.menuSelectionChanged(true);
        assertSame(pum, ctx.getPopupMenu());
        // The provided popup now reports the menu as its invoker.
        assertSame(ctx, pum.getInvoker());
        assertEquals("Open", ((JMenuItem)ctx.getMenuComponent(0)).getText());
    }

    @Test
    public void scrollMenuListsItsItemsAsMenuEntries()
    {
        VScrollMenu sm = new VScrollMenu("Scroll");
        JMenuItem open = new JMenuItem("Open");
        sm.add(open);
        JPopupMenu pum = sm.getPopupMenu();
        // The scroll menu's popup holds a scroll pane whose view is a JList of the added items.
        JList list = (JList)((JScrollPane)pum.getComponent(0)).getViewport().getView();
        assertEquals(1, list.getModel().getSize());
        Component cell = list.getCellRenderer().getListCellRendererComponent(list, open, 0, true, false);
        // The renderer returns the menu item itself, so each list cell is drawn as a real menu
        // entry.
        assertSame(open, cell);
        int h1 = list.getPreferredSize().height;
        sm.add(new JMenuItem("Close"));
        // The two items have equal height, so a second one doubles the list's preferred height.
        assertEquals(2 * h1, list.getPreferredSize().height);
    }

    @Test
    public void frameMenuBarMergesSameTitleAndFillerPushesRight()
    {
        VFrame f = new VFrame("Menus");
        VMenu file1 = new VMenu("File");
        file1.add(new VMenuItem("Save"));
        VMenu file2 = new VMenu("File");
        file2.add(new VMenuItem("Exit"));
        f.addMenu(file1);
        f.addMenu(file2);
        f.addMenuSpace();
        VMenu ctx = new VMenu("Context");
        f.addMenu(ctx);
        // The second "File" menu is merged into the first: its entries now hold both Save and
        // Exit.
        assertEquals(2, file1.getMenuComponentCount());
        f.setSize(600, 200);
        f.validate();
        VFrame.VMenuBar mb = f.getVMenuBar();
        // The space added before "Context" pushes it to the far right: its right edge plus the
        // bar's right inset equals the bar's width.
        assertEquals(mb.getWidth(), ctx.getX() + ctx.getWidth() + mb.getInsets().right);
        f.dispose();
    }

}
