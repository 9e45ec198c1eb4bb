package org.valletia.extra.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.valletia.util.MethodAction;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;

/**
*** Runs the tasks configured in the runtime config at the minutes their crontab-style schedules name.
*** <br>
*** One key per task: cron.task.&lt;name&gt;=&lt;min&gt; &lt;hour&gt; &lt;dom&gt; &lt;mon&gt; &lt;dow&gt; &lt;class&gt; [args...]
*** <br>
*** Each field is '*' or a list of values and ranges ('a', 'a-b'), each with an optional '/step'.
*** The class's static main(String[]) is called with the arguments.
**/

public class Cron
{

    // ------------------------------------------------------------------------

    public  static final String PROP_cron_task_ = "cron.task.";

    private static final long   MINUTE_MS       = 60L * 1000L;
    private static final int    FIELD_MIN[]     = { 0,  0,  1,  1, 0 }; // min hour dom mon dow
    private static final int    FIELD_MAX[]     = { 59, 23, 31, 12, 7 }; // dow 0 and 7 are Sunday

    // ------------------------------------------------------------------------

    /**
    *** A configured task: the schedule of allowed values (one bit per value) and the class to run
    **/
    public static class Task
    {
        private String  name      = null;
        private long    mask[]    = new long[5];
        private boolean anyDay    = false;
        private String  className = null;
        private String  args[]    = null;

        public Task(String name, String spec)
        {
            String f[] = spec.trim().split("\\s+");
            if (f.length < 6) {
                throw new IllegalArgumentException("Needs 5 schedule fields and a class: " + spec);
            }
            for (int i = 0; i < 5; i++) {
                this.mask[i] = Cron.parseField(f[i], FIELD_MIN[i], FIELD_MAX[i]);
            }
            if ((this.mask[4] & (1L << 7)) != 0L) { this.mask[4] |= 1L; } // 7 is Sunday too
            this.anyDay    = f[2].startsWith("*") || f[4].startsWith("*");
            this.name      = name;
            this.className = f[5];
            this.args      = Arrays.copyOfRange(f, 6, f.length);
        }

        /* true if the schedule names the minute of 'cal' */
        public boolean isDue(Calendar cal)
        {
            boolean dom = this.has(2, cal.get(Calendar.DAY_OF_MONTH));
            boolean dow = this.has(4, cal.get(Calendar.DAY_OF_WEEK) - 1);
            // as in crontab: with both day fields restricted, either one matches
            return this.has(0, cal.get(Calendar.MINUTE)) && this.has(1, cal.get(Calendar.HOUR_OF_DAY)) &&
                this.has(3, cal.get(Calendar.MONTH) + 1) && (this.anyDay? (dom && dow) : (dom || dow));
        }

        private boolean has(int field, int value)
        {
            return (this.mask[field] & (1L << value)) != 0L;
        }

        /* calls the static main(String[]) of the task class */
        public void run()
            throws Throwable
        {
            MethodAction ma = new MethodAction(this.className, "main", new Class[] { String[].class });
            ma.invoke(new Object[] { this.args.clone() });
        }

    }

    // ------------------------------------------------------------------------

    /* returns the allowed values of a schedule field as bits */
    public static long parseField(String fld, int min, int max)
    {
        long m = 0L;
        for (String item : fld.split(",", -1)) {
            String r[] = item.split("/", 2); // range / step
            int step = (r.length > 1)? Integer.parseInt(r[1]) : 1;
            int lo = min, hi = max, d = r[0].indexOf('-');
            if (!r[0].equals("*")) {
                lo = Integer.parseInt((d < 0)? r[0] : r[0].substring(0, d));
                hi = (d >= 0)? Integer.parseInt(r[0].substring(d + 1)) : (r.length > 1)? max : lo;
            }
            if ((lo < min) || (hi > max) || (lo > hi) || (step < 1)) {
                throw new IllegalArgumentException("Invalid schedule field: " + fld);
            }
            for (int v = lo; v <= hi; v += step) { m |= 1L << v; }
        }
        return m;
    }

    // ------------------------------------------------------------------------

    private Map<String,Task> tasks = new TreeMap<String,Task>();

    /* loads the tasks from the 'cron.task.<name>' keys; an invalid one is logged and left out */
    public Cron()
    {
        for (String key : RTConfig.getPropertyKeys(PROP_cron_task_)) {
            String name = key.substring(PROP_cron_task_.length());
            try {
                this.tasks.put(name, new Task(name, RTConfig.getString(key, "")));
            } catch (IllegalArgumentException iae) {
                Print.logError("Invalid cron task '" + name + "': " + iae.getMessage());
            }
        }
    }

    /* runs the tasks due at the minute of 'cal'; a failing task is logged and the rest go on */
    public int runDue(Calendar cal)
    {
        int count = 0;
        for (Task t : this.tasks.values()) {
            if (t.isDue(cal)) {
                Print.logInfo("Running cron task '" + t.name + "': " + (t.className + " " + String.join(" ", t.args)).trim());
                try {
                    t.run();
                    count++;
                } catch (Throwable th) {
                    Print.logException("Cron task '" + t.name + "' failed: " + t.className, th);
                }
            }
        }
        return count;
    }

    /* runs the due tasks at the start of every minute, without end */
    public void run()
    {
        if (this.tasks.isEmpty()) {
            Print.logInfo("No cron tasks configured (" + PROP_cron_task_ + "<name>=<min> <hour> <dom> <mon> <dow> <class> [args...])");
        } else {
            Print.logInfo("Cron tasks: " + this.tasks.keySet());
        }
        long next = (System.currentTimeMillis() / MINUTE_MS + 1L) * MINUTE_MS;
        for (;;) {
            long wait = next - System.currentTimeMillis();
            if (wait > 0L) {
                try { Thread.sleep(wait); } catch (InterruptedException ie) { return; }
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(next);
            this.runDue(cal);
            next += MINUTE_MS; // a long task delays the following minutes, it does not skip them
        }
    }

    // ------------------------------------------------------------------------

    /* the configuration is initialised by the caller */
    public static void main(String argv[])
    {
        new Cron().run();
    }

}
