/*
 * Checks how RTConfig reads options and in what order it looks them up. A temp file named by
 * -conf, system properties and command-line options are combined; the command line wins over the
 * file, and the file wins over system properties.
 */
package org.valletia.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class RTConfigTest
{

    @Test
    public void argumentFormsAndPrecedence() throws Exception
    {
        File conf = File.createTempFile("rtconfig", ".conf");
        conf.deleteOnExit();
        Files.writeString(conf.toPath(), "# comment\nfile.only=fromFile\nboth=fromFile\nsys.both=fromFile\n");
        // These system properties stay set for the rest of the JVM run.
        System.setProperty("sys.both", "fromSystem");
        System.setProperty("sys.only", "fromSystem");
        // An option may use '=' or ':' as its separator. A dash with no value sets a flag, and an
        // argument without a leading dash is not taken as an option.
        RTConfig.setCommandLineArgs(new String[] { "-conf=" + conf, "-both:fromCmd", "-eq=a=b", "-flag", "plain" });
        assertEquals("fromCmd", RTConfig.getString("both", null));         // command line over file
        assertEquals("a=b", RTConfig.getString("eq", null));               // split at the first separator
        assertTrue(RTConfig.getBoolean("flag"));                           // bare flag
        assertFalse(RTConfig.hasProperty("plain"));                        // not an option
        assertEquals("fromFile", RTConfig.getString("file.only", null));
        assertEquals("fromFile", RTConfig.getString("sys.both", null));    // file over system property
        assertEquals("fromSystem", RTConfig.getString("sys.only", null));
        // Each key in the array is tried in turn; when none is defined, the default is returned.
        assertEquals("dft", RTConfig.getString(new String[] { "none1", "none2" }, "dft"));
        assertEquals(conf.getCanonicalFile(), RTConfig.getLoadedConfigFile().getCanonicalFile());
    }

}
