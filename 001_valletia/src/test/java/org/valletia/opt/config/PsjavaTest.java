/*
 * Starts a Java process whose main class only sleeps. It then checks that bin/psjava exits with 1
 * before the process starts, 0 while it runs and 1 after it is stopped. The process is matched by
 * main class and, through the command DCServerMonitor builds, by jar name.
 */
package org.valletia.opt.config;

import static org.junit.Assert.*;

import org.junit.Test;
import org.valletia.opt.config.views.DCServerMonitor;

/** bin/psjava, as the Tomcat/DCServer pages run it: exit 0 iff a Java process has that main class / jar */
public class PsjavaTest
{

    public static class Sleep
    {
        /**
         * Sleeps 60 s so the process stays visible to psjava for the whole test.
         */
        public static void main(String argv[]) throws Exception { Thread.sleep(60000L); }
    }

    private static int exec(String cmd) throws Exception
    {
        // exec(String) splits the command at whitespace and runs bin/psjava relative to the
        // working directory; the result is the exit code.
        return Runtime.getRuntime().exec(cmd).waitFor();
    }

    @Test
    public void testFindsRunningJavaByClassAndJar() throws Exception
    {
        String psClass = "bin/psjava -q -c=" + Sleep.class.getName();
        assertEquals(1, exec(psClass));
        // '-jar' and the jar path come after the main class, so they are program arguments: the
        // path shows on the command line without any jar being run.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            Sleep.class.getName(), "-jar", "/x/build/lib/psjtest.jar").start();
        try {
            // Gives the new JVM half a second to appear in the process list.
            Thread.sleep(500L);
            assertEquals(0, exec(psClass));
            assertEquals(0, exec(DCServerMonitor.getPSDCServerCommand("psjtest")));
            // 'jtest' is only the tail of 'psjtest', and it does not match.
            assertEquals(1, exec(DCServerMonitor.getPSDCServerCommand("jtest")));
        } finally {
            p.destroy();
            p.waitFor();
        }
        assertEquals(1, exec(psClass));
    }

}
