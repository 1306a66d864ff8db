/*
 * Represents a window of time of day that recurs each day, and answers whether an instant falls
 * inside it. parse splits text such as "9:00 - 12:00" at the first '-' into start and end Time
 * values. Containment is judged against the start and end placed on the instant's own day. A
 * cached segment lets repeated queries that are close together in time skip the Day and Time
 * computation.
 */
package com.selmero.common.util.time;

import java.util.Date;
import java.util.TimeZone;

public class TimeInterval {

    static public boolean tmp;

    private Time start;

    private Time end;


    static public TimeInterval parse(String s) {
        int idx = s.indexOf('-');
        if (idx < 0)
            throw new RuntimeException("Couldn't parse time interval: " + s);
        String t1s = s.substring(0, idx);
        String t2s = s.substring(idx + 1);
        Time t1 = Time.parse(t1s);
        Time t2 = Time.parse(t2s);
        // If only the end names a time zone, the start is rebuilt with the end's zone; a start
        // that has its own zone is kept.
        if (!t2.isDefaultTimeZone() && t1.isDefaultTimeZone())
            t1 = new Time(t1, t2.getTimeZone());
        return new TimeInterval(t1, t2);
    }

    static public TimeInterval parse(String s, TimeZone tz) {
        TimeInterval ti = parse(s);
        return new TimeInterval(new Time(ti.getStart(), tz), new Time(ti.getEnd(), tz));
    }

    public TimeInterval(Time start, Time end) {
        this.start = start;
        this.end = end;
    }

    public Time getStart() {
        return start;
    }

    public Time getEnd() {
        return end;
    }

    public boolean contains(long t) {
        return containsFast(t);
    }

    public boolean contains(Date t) {
        return containsFast(t.getTime());
    }

    /**
     * Half-open check, as the branch comments show: the time is outside if it falls before the
     * start or at or after the end.
     */
    private boolean contains(Time time, Day day) {
        if (start.isAfter(time, day)) {
            // Before interval's start
            return false;
        } else if (!end.isAfter(time, day)) {
            // In or after interval's end
            return false;
        } else {
            return true;
        }
    }

    private boolean containsSlow(Date t) {
        return contains(new Time(t), new Day(t));
    }

    /**
     * Bounds of the last computed segment, in epoch milliseconds, over which the cached answer in
     * contains holds. Both start at 0, so the first query always misses the cache.
     */
    long cStart, cEnd;
    boolean contains;

    /**
     * Caches the segment [cStart, cEnd) around the last queried time, so that
     * further queries inside the same segment reuse the cached result.
     */
    private synchronized boolean containsFast(long t) {
        // Synchronized because cStart, cEnd and contains are read and rewritten together across
        // calls.
        if (t >= cStart && t < cEnd)
            return contains;
        // Three cases split the timeline around the interval. Before today's start, the segment
        // runs from the previous day's end up to s. At or after today's end, it runs from e to the
        // next day's start. Otherwise it is [s, e). For 9:00-12:00 and t at 16:00, the segment
        // runs from 12:00 to 9:00 the next day, with the answer false.
        long s = getStart().getDate(new Date(t)).getTime();
        if (t < s) {
            cStart = getEnd().getDate(new Day(t).getPrevious()).getTime();
            cEnd = s;
        } else {
            long e = getEnd().getDate(new Date(t)).getTime();
            if (t >= e) {
                cStart = e;
                cEnd = getStart().getDate(new Day(t).getNext()).getTime();
            } else {
                cStart = s;
                cEnd = e;
            }
        }
        // The answer itself still comes from the slow per-day check, run once per new segment.
        contains = containsSlow(new Date(t));
        return contains;
    }

    public static void main(String[] args) throws Exception {
        TimeInterval ti = parse("9:00 - 12:00");
        Day d1 = new Day("2013/10/30");
        Day d2 = new Day("2013/11/05");
        Time t1 = new Time("16:00");
        Time t2 = new Time("17:00");

        System.out.println(ti.contains(t1, d1));
        System.out.println(ti.contains(t2, d1));
        System.out.println(ti.contains(t1, d2));
        System.out.println(ti.contains(t2, d2));

        long t = t1.getDate(d1).getTime();

        System.out.println("Started with: " + new Date(t));

        for (int i = 0; i < 1000000; i++) {
            Date d = new Date(t);

            // Steps one second at a time over a million seconds (about 11.6 days) and throws as
            // soon as the cached and direct answers differ.
            if (ti.containsFast(t) != ti.containsSlow(d))
                throw new RuntimeException();

            t += 1 * 1000;
        }

        System.out.println("Finished with: " + new Date(t));

        long s = System.currentTimeMillis();
        // Ten million queries 100 ms apart, most of them falling inside the cached segment.
        for (int i = 0; i < 10000000; i++) {
            Date d = new Date(t);
            tmp = ti.containsFast(t);
            t += 100;
        }

        System.out.println("Time: " + (System.currentTimeMillis() - s) + " ms");
    }
}
