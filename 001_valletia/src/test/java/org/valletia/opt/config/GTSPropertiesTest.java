/*
 * Checks GTSProperties against a temporary config.conf and the project's config/config.xml,
 * covering saving, group validators and XML loading. init points both -conf and -configConf at the
 * temp file before the singleton is first built. Every test then works on that same singleton and
 * file, so values one test changes are visible to the others. group() looks up a property group by
 * name in the singleton's map.
 */
package org.valletia.opt.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.db.DBConfig;

/** GTSProperties rules: config.conf line replacement, blank-not-allowed, validators, config.xml loading */
public class GTSPropertiesTest
{

    private static File confFile;
    /**
     * ServiceAccount.ID is blank and smtp.port appears only as a '#' line, so the test can see
     * both the refusal and the in-place replacement.
     */
    private static final String CONF =
        "# header\n#smtp.port=25\nServiceAccount.ID=\nfoo=bar\n\nsmtp.host=localhost\nsmtp.user.emailAddress=gts@localhost\n";

    @BeforeClass
    public static void init() throws Exception
    {
        confFile = File.createTempFile("config", ".conf");
        Files.writeString(confFile.toPath(), CONF);
        // Must run before the first getInstance(), which reads the files named here.
        DBConfig.cmdLineInit(new String[] { "-conf=" + confFile, "-configConf=" + confFile, "-configXML=config/config.xml" }, true);
        GTSProperties.getInstance();
    }

    private static PropertyGroup group(String name)
    {
        return GTSProperties.getInstance().getPropertyGroup().get(name);
    }

    @Test
    public void testSaveRefusesBlankThenReplacesLines() throws Exception
    {
        GTSProperties gp = GTSProperties.getInstance();
        /* blank ServiceAccount.ID: refused, page of group 1, file untouched */
        String err[] = gp.save();
        assertNotNull(err);
        assertEquals("1", err[0]);
        assertTrue(err[1], err[1].contains("must not be blank"));
        assertEquals(CONF, Files.readString(confFile.toPath()));
        /* set: existing and '#' lines replaced in place, other lines kept, new keys appended */
        group("ServiceAccount").getPropertyList().get("ServiceAccount.ID").setValue("acme");
        assertNull(gp.save());
        String lines[] = Files.readString(confFile.toPath()).split("\n", -1);
        assertEquals("# header", lines[0]);
        // The '#smtp.port=25' line becomes a live setting where it stood, instead of being
        // appended at the end.
        assertEquals("smtp.port=25", lines[1]);
        assertEquals("ServiceAccount.ID=acme", lines[2]);
        assertEquals("foo=bar", lines[3]);
        assertEquals("", lines[4]);
        // Keys not yet in the file, such as Host.IP, are added after the existing lines.
        assertTrue(java.util.Arrays.asList(lines).contains("Host.IP=127.0.0.1"));
        // The .bak file holds the content from before this save.
        assertEquals(CONF, Files.readString(new File(confFile + ".bak").toPath()));
        assertFalse(gp.hasChanged());
    }

    @Test
    public void testGroupValidators()
    {
        PropertyGroup host = group("HostAddress"), smtp = group("SMTP");
        PropertyGroupValidator hv = PropertyGroupValidator.GetValidator("HostAddress");
        assertNull(hv.getValidateMessage(host, null));
        host.getPropertyList().get("Host.IP").setValue("300.1.1.1");
        assertEquals("Please enter a valid Gateway IP address", hv.getValidateMessage(host, null));
        // Naming Host.Name as the key being checked gives no message, even though Host.IP is still
        // invalid.
        assertNull(hv.getValidateMessage(host, "Host.Name"));
        // The values are set back so the shared groups stay valid for the save test.
        host.getPropertyList().get("Host.IP").setValue("127.0.0.1");
        smtp.getPropertyList().get("smtp.port").setValue("x");
        assertEquals("Please enter a valid SMTP port", PropertyGroupValidator.GetValidator("SMTP").getValidateMessage(smtp, null));
        smtp.getPropertyList().get("smtp.port").setValue("25");
    }

    @Test
    public void testXmlLoading() throws Exception
    {
        File xml = File.createTempFile("config", ".xml");
        // The tag names mix cases (gtsconfig, propertyitem, PropertyItem). The item with type
        // 'nosuch' is left out of G1's list, and G2 reuses t.str from G1.
        Files.writeString(xml.toPath(),
            "<gtsconfig><welcome>\n  Hello\n  there\n</welcome>" +
            "<PropertyGroup name='G1'><Description>One</Description>" +
            "<propertyitem key='t.list' type='list'><DefaultValue>b</DefaultValue>" +
            "<Selection><SelectionItem key='a'>Alpha</SelectionItem><SelectionItem key='b'/></Selection></propertyitem>" +
            "<PropertyItem key='t.bad' type='nosuch'/><PropertyItem key='t.str' type='string' blankOk='false'/></PropertyGroup>" +
            "<PropertyGroup name='G2'><PropertyItem key='t.str' type='string'/></PropertyGroup></gtsconfig>");
        PropertyItemLoader pil = new PropertyItemLoader(xml);
        // Each line of the welcome text is trimmed and the lines are joined with '\n', with the
        // leading and trailing blank lines dropped.
        assertEquals("Hello\nthere", pil.getWelcome());
        Map<String,PropertyGroup> groups = pil.getPropertyGroupMap();
        assertEquals(java.util.List.of("G1"), new java.util.ArrayList<String>(groups.keySet())); // duplicate key stops the load
        Map<String,PropertyItem> items = groups.get("G1").getPropertyList();
        assertEquals(java.util.List.of("t.list", "t.str"), new java.util.ArrayList<String>(items.keySet()));
        assertEquals(PropertyItem.TYPE_LIST, items.get("t.list").getType());
        // A list item with no value takes its DefaultValue.
        assertEquals("b", items.get("t.list").getValue());
        assertFalse(items.get("t.str").getBlankOK());
    }

}
