package org.valletia.util;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/**
*** Operating system and JVM tools
**/
public class OSTools
{

    // ------------------------------------------------------------------------

    private static String osName()
    {
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isLinux()
    {
        return OSTools.osName().startsWith("linux");
    }

    public static boolean isWindows()
    {
        return OSTools.osName().startsWith("windows");
    }

    public static boolean isMacOSX()
    {
        return OSTools.osName().startsWith("mac os x");
    }

    public static boolean isMacOS()
    {
        return OSTools.osName().startsWith("mac");
    }

    /* platforms where Window.toFront does not raise the window */
    public static boolean isBrokenToFront()
    {
        return OSTools.isWindows();
    }

    // ------------------------------------------------------------------------

    public static boolean hasGetCallerClass()
    {
        return true;
    }

    /* the class 'lvl' frames up: 0 is the caller of this method, 1 its caller, ... (null past the top) */
    public static Class<?> getCallerClass(int lvl)
    {
        List<Class<?>> stack = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(
            s -> s.skip(1).map(StackWalker.StackFrame::getDeclaringClass).collect(Collectors.toList()));
        return ((lvl >= 0) && (lvl < stack.size()))? stack.get(lvl) : null;
    }

    /* "used/total/max" memory in Mb */
    public static String getMemoryUsageStringMb(boolean inclFree)
    {
        Runtime rt = Runtime.getRuntime();
        long Mb = 1024L * 1024L;
        long total = rt.totalMemory() / Mb, free = rt.freeMemory() / Mb, max = rt.maxMemory() / Mb;
        return (total - free) + (inclFree? "/" + free : "") + "/" + total + "/" + max;
    }

    /* command line that runs 'mainClass' with 'args' in this JVM's java, with the classpath */
    public static String[] createJavaCommand(String classpath[], String mainClass, String args[])
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String cmd[] = new String[] { java, "-cp", String.join(File.pathSeparator, (classpath != null)? classpath : new String[0]), mainClass };
        for (int i = 0; (args != null) && (i < args.length); i++) {
            cmd = ListTools.add(cmd, args[i]);
        }
        return cmd;
    }

}
