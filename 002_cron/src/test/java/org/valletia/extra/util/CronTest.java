/*
 * Tests Cron in two ways: end to end through the runtime config and runDue, and by matching single
 * schedules with Task.isDue. The test class is also the task that Cron runs. Its static main adds
 * its arguments, joined by spaces, to the static list 'ran', and the end-to-end test checks that
 * list after calling runDue. In the schedule tests the class field is never run, because only
 * isDue is called.
 */
package org.valletia.extra.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.valletia.util.RTConfig;

public class CronTest
{

    /**
     * Static and shared by every test, so the end-to-end test clears it before it counts runs.
     */
    private static List<String> ran = new ArrayList<String>();

    /* the task the tests configure */
    public static void main(String argv[])
    {
        ran.add(String.join(" ", argv));
    }

    /**
     * Seconds are zero. Going by the weekday named here, the 19th is a Saturday and the 20th a
     * Sunday.
     */
    private static Calendar at(int day, int hour, int min) // December 2026: the 17th is a Thursday
    {
        return new GregorianCalendar(2026, Calendar.DECEMBER, day, hour, min);
    }

    private static boolean due(String sched, Calendar cal)
    {
        // Appends a class field so the spec reaches the six fields the Task constructor needs. A
        // four-field schedule plus "X" still has only five, so it is rejected.
        return new Cron.Task("t", sched + " X").isDue(cal);
    }

    @Test
    public void testTasksRunThroughCron()
    {
        String task = CronTest.class.getName();
        // Has a valid schedule, but its class can't be invoked: runDue logs the failure and
        // doesn't count it.
        RTConfig.setString("cron.task.a_missing", "* * * * * org.valletia.NoSuchClass");
        // Minute 61 is above 59, so the Cron constructor logs this task and leaves it out.
        RTConfig.setString("cron.task.bad", "61 * * * * " + task + " bad");
        RTConfig.setString("cron.task.every", "* * * * * " + task + " every 1");
        RTConfig.setString("cron.task.later", "30 * * * * " + task + " later");
        Cron cron = new Cron();
        ran.clear();
        // At 10:05 "a_missing" and "every" are due, but only "every" succeeds, so the count is 1.
        assertEquals(1, cron.runDue(at(17, 10, 5)));
        assertEquals(2, cron.runDue(at(17, 10, 30)));
        // Tasks run in TreeMap name order (a_missing, every, later), which fixes the order of this
        // list.
        assertEquals(List.of("every 1", "every 1", "later"), ran);
    }

    @Test
    public void testScheduleMatch()
    {
        assertTrue(due("30 10 * * *", at(17, 10, 30)));
        assertFalse(due("30 10 * * *", at(17, 10, 31)));
        assertFalse(due("30 10 * * *", at(17, 11, 30)));
        // Month 11 excludes December, since isDue compares MONTH + 1, which is 12.
        assertFalse(due("30 10 * 11 *", at(17, 10, 30)));
    }

    @Test
    public void testScheduleFields()
    {
        /* '*', lists, ranges, steps */
        assertTrue(due("* * * * *", at(1, 0, 0)));
        assertTrue(due("5,20,40 * * * *", at(17, 3, 20)) && !due("5,20,40 * * * *", at(17, 3, 21)));
        assertTrue(due("* 9-17 * * *", at(17, 17, 0)) && !due("* 9-17 * * *", at(17, 18, 0)));
        assertTrue(due("*/15 * * * *", at(17, 3, 45)) && !due("*/15 * * * *", at(17, 3, 50)));
        // The range 10-30 stepped by 10 gives 10, 20 and 30, so 40 is out.
        assertTrue(due("10-30/10 * * * *", at(17, 3, 20)) && !due("10-30/10 * * * *", at(17, 3, 40)));
        // A single value with a step runs to the field maximum: 5, 25, 45, so 40 is out.
        assertTrue(due("5/20 * * * *", at(17, 3, 45)) && !due("5/20 * * * *", at(17, 3, 40)));
        /* days: 0 and 7 are Sunday (the 20th); with both day fields set either one matches */
        assertTrue(due("* * * * 7", at(20, 0, 0)) && due("* * * * 0", at(20, 0, 0)) && !due("* * * * 1-5", at(20, 0, 0)));
        // Both day fields are restricted, so either may match. The 17th has weekday 4 (Thursday,
        // DAY_OF_WEEK 5 minus 1), so "1 * 4" matches by weekday and "17 * 1" by day; "1 * 1"
        // matches neither.
        assertTrue(due("* * 1 * 4", at(17, 0, 0)) && due("* * 17 * 1", at(17, 0, 0)) && !due("* * 1 * 1", at(17, 0, 0)));
        assertFalse(due("* * */2 * 4", at(19, 0, 0)));
        /* invalid fields */
        for (String s : new String[] { "60 * * * *", "* 24 * * *", "* * 0 * *", "5-1 * * * *", "*/0 * * * *", "a * * * *", "1,,2 * * * *", "* * * *" }) {
            // Each case fails in parseField: above max, below min, lo > hi, step 0, or a
            // NumberFormatException from "a" or the empty item in "1,,2". "* * * *" fails the
            // length check instead. NumberFormatException is an IllegalArgumentException, so every
            // case lands in this catch.
            try { due(s, at(17, 0, 0)); fail(s); } catch (IllegalArgumentException iae) { /* expected */ }
        }
    }

}
