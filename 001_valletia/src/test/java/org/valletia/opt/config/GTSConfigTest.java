/*
 * Runs GTSConfig console commands as separate JVM processes in a throwaway GTS_HOME and checks
 * their exit codes, their printed output and the rewritten config.conf. runJava starts a process,
 * feeds it scripted answers on stdin and collects its combined output. tempHome builds the
 * directory from the project's config.conf and config/config.xml, so the tests must run from the
 * project root.
 */
package org.valletia.opt.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/** GTSConfig console jobs, each run as a user would: a new JVM in a temp GTS_HOME (copies of config.conf, config.xml) */
public class GTSConfigTest
{

    /* runs 'java <mainClass> args' in 'home' with 'stdin'; returns {exitCode, stdout+stderr} */
    static Object[] runJava(File home, String stdin, String mainClass, String... args) throws Exception
    {
        // Uses the same java executable and class path as the running test, so the child sees the
        // compiled classes.
        java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.List.of(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(java.util.List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true);
        // The child finds its configuration through GTS_HOME and the working directory, and both
        // point at 'home'.
        pb.environment().put("GTS_HOME", home.getPath());
        Process p = pb.start();
        // All input is written up front and stdin is closed, so a prompt beyond the scripted
        // answers sees end of input instead of waiting.
        p.getOutputStream().write(stdin.getBytes());
        p.getOutputStream().close();
        // Output is drained before waitFor, so a child that prints a lot cannot block on a full
        // pipe.
        String out = new String(p.getInputStream().readAllBytes());
        return new Object[] { p.waitFor(), out };
    }

    /* a temp GTS_HOME holding copies of config.conf and config/config.xml */
    static File tempHome() throws Exception
    {
        File home = Files.createTempDirectory("gtsconfig").toFile();
        new File(home, "config").mkdir();
        // The directory is new, so the config.xml copy below needs no REPLACE_EXISTING option.
        Files.copy(new File("config.conf").toPath(), new File(home, "config.conf").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("config/config.xml").toPath(), new File(home, "config/config.xml").toPath());
        return home;
    }

    @Test
    public void testVersionAndListConfig() throws Exception
    {
        File home = tempHome();
        Object v[] = runJava(home, "", GTSConfig.class.getName(), "-version");
        assertEquals(0, v[0]);
        assertTrue((String)v[1], ((String)v[1]).trim().endsWith("1.2.2"));
        Object l[] = runJava(home, "", GTSConfig.class.getName(), "-listConfig");
        assertEquals(0, l[0]);
        String out = (String)l[1];
        assertTrue(out, out.contains("# --- ServiceAccount: Service Account"));
        assertTrue(out, out.contains("ServiceAccount.ID=demo"));
        assertTrue(out, out.contains("smtp.port=2525"));
    }

    @Test
    public void testEditConfigRefusesBadValueAndSaves() throws Exception
    {
        File home = tempHome();
        // ID=acme, accept 7 items, smtp.port: "abc" refused, 2626, accept; exit; save
        String in = "acme\n" + "\n".repeat(7) + "abc\n2626\n\nexit\nyes\n";
        Object r[] = runJava(home, in, GTSConfig.class.getName(), "-editConfig");
        assertEquals(0, r[0]);
        // 'abc' for smtp.port is rejected and the prompt repeats, so the next answer, 2626,
        // becomes its value.
        assertTrue((String)r[1], ((String)r[1]).contains("Invalid Long entry"));
        String conf = Files.readString(new File(home, "config.conf").toPath());
        assertTrue(conf, conf.contains("\nServiceAccount.ID=acme\n"));
        assertTrue(conf, conf.contains("\nsmtp.port=2626\n"));
        assertTrue(conf, conf.contains("# --- device server: tzavl05 ---"));
        // Saving keeps the previous file as config.conf.bak and keeps comment sections such as the
        // device server header.
        assertTrue(new File(home, "config.conf.bak").isFile());
    }

}
