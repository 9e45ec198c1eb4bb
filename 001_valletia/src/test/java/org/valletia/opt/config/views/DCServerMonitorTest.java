/*
 * Reads the configured device servers and starts a sleeping Java process whose arguments name
 * build/lib/tzavl05.jar. It checks that the tzavl05 config finds exactly one running jar and
 * derives logs/tzavl05.log from it. Once the process is gone, no running jar is found.
 */
package org.valletia.opt.config.views;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.valletia.db.DBConfig;
import org.valletia.db.DCServerConfig;
import org.valletia.db.DCServerFactory;
import org.valletia.opt.config.PsjavaTest;

/** DCServer Monitor: the configured servers, Stopped, and Running (with logs/<name>.log) while a Java process runs the server jar */
public class DCServerMonitorTest
{

    @Test
    public void testListsServersAndRunningState() throws Exception
    {
        // With no arguments, the configuration comes from the default locations, which must define
        // the tzavl05 and tzavl08 servers.
        DBConfig.cmdLineInit(new String[0], true);
        List<String> names = new ArrayList<String>();
        for (DCServerConfig dcs : DCServerFactory.getServerConfigList(true)) { names.add(dcs.getName()); }
        assertTrue(names.toString(), names.contains("tzavl05") && names.contains("tzavl08"));
        DCServerConfig dcs = DCServerFactory.getServerConfig("tzavl05");
        File jar = new File("build/lib/tzavl05.jar").getAbsoluteFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            PsjavaTest.Sleep.class.getName(), "-jar", jar.getPath()).start();
        try {
            // Gives the process half a second to be listed.
            Thread.sleep(500L);
            File running[] = dcs.getRunningJarPath();
            assertEquals(1, running.length);
            // The log path is built from the jar name, so tzavl05.jar gives logs/tzavl05.log under
            // the working directory.
            assertEquals(new File("logs/tzavl05.log").getAbsoluteFile(), DCServerConfig.getLogFilePath(running[0]).getAbsoluteFile());
        } finally {
            p.destroy();
            p.waitFor();
        }
        File stopped[] = dcs.getRunningJarPath();
        // A stopped server may report null or an empty array; both mean not running.
        assertTrue((stopped == null) || (stopped.length == 0));
    }

}
