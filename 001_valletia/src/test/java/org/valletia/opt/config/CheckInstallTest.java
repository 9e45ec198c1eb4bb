package org.valletia.opt.config;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.valletia.tools.CheckInstall;

/** CheckInstall report (run as checkInstall.sh runs it, in a new JVM): database reachable with tables, or unreachable */
public class CheckInstallTest
{

    @Test
    public void testReportsDatabaseState() throws Exception
    {
        SysAdminTest.init(); // scratch database gts_cfgtest with its tables
        File home = new File(".").getCanonicalFile();
        Object up[] = GTSConfigTest.runJava(home, "", CheckInstall.class.getName(), "-full", "-db.sql.dbname=gts_cfgtest");
        String out = (String)up[1];
        assertTrue(out, out.matches("(?s).*Java version +: OK .*config/config.xml +: OK .*Database server +: OK .*Database tables +: OK .*SMTP host:port +: OK .*"));
        Object down[] = GTSConfigTest.runJava(home, "", CheckInstall.class.getName(), "-full", "-db.sql.port=1");
        assertEquals(1, down[0]);
        assertTrue((String)down[1], ((String)down[1]).contains("is unreachable"));
    }

}
