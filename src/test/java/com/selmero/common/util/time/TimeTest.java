package com.selmero.common.util.time;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The day, time and time frame rules that the plan schedule's intervals rest on
 */
class TimeTest {

    @Test
    void fullDatesAndFrameNamesParse() {
        assertEquals(new MDate(2012, 8, 1), new MDate("01.08.2012"));
        // A two-digit year is read as 20xx: 12 gives 2012.
        assertEquals(new MDate(2012, 8, 1), MDate.parseInterval("01.08.12").start);
        // Without a year the date falls in 1970.
        assertEquals(new MDate(1970, 3, 15), new MDate("15.03"));

        for (int seconds : Arrays.asList(1, 2, 3, 5, 10, 20, 30, 60, 300, 900, 3600, 14400, 86400, 604800, 2419200, 29030400)) {
            TimeFrame frame = TimeFrame.getTimeFrame(seconds);
            // Each frame's name parses back to the very same instance.
            assertSame(frame, TimeFrame.parse(frame.toString()));
        }
    }

    @Test
    void timesPrintInTheirZoneAndWrapAtMidnight() {
        assertEquals("10:30 (Asia/Tokyo)", new Time(10, 30, TimeZone.getTimeZone("Asia/Tokyo")).toString());
        assertEquals("10:30:15", new Time(10, 30, 15).toString());

        // 0:30 minus 60 minutes wraps to 23:30, not to a negative hour.
        Time beforeMidnight = new Time(0, 30).addMinutes(-60);
        assertEquals(23, beforeMidnight.getHour());
        assertEquals(30, beforeMidnight.getMin());
        assertEquals("23:30", beforeMidnight.toString());
    }

    @Test
    void daysDiffCountsLocalDaysOverDaylightSavingChanges() {
        TimeZone zone = TimeZone.getDefault();
        // The clocks in this zone move forward between these two dates, making a 23-hour span that
        // must still count as one day.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vilnius"));
        try {
            assertEquals(1, DateUtils.daysDiff(DateUtils.create(2024, 3, 31), DateUtils.create(2024, 4, 1)));
        } finally {
            // Restores the JVM-wide default zone for other tests.
            TimeZone.setDefault(zone);
        }
    }
}
