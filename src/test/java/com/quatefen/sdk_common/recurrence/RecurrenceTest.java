/*
 * Checks recurrence-rule parsing in RecurrenceSet and expansion in RecurrenceProcessor from one
 * fixed start, with the event zone given by ID. iterateInstances hands each occurrence time to a
 * callback, and findLastOccurrence gives the final time of a bounded rule or null for an unbounded
 * one. Each expected time is START plus whole days.
 */
package com.quatefen.sdk_common.recurrence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecurrenceTest {

    // 2024-01-01 09:00 Tokyo (Monday)
    private static final long START = 1704067200000L;
    /**
     * One day in milliseconds; Tokyo keeps no daylight time, so adding whole days gives exact
     * local times.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void weeklyRuleExpandsFromTheStartInTheEventZone() throws Exception {
        // COUNT is what makes the rule bounded.
        RecurrenceSet rset = new RecurrenceSet("gregorian", "FREQ=WEEKLY;COUNT=3");
        assertTrue(rset.isValidRecurrence());
        assertTrue(rset.isBounded());
        final List<Long> times = new ArrayList<>();
        new RecurrenceProcessor().iterateInstances(START, "Asia/Tokyo", rset, null, null,
                new RecurrenceProcessor.TimeCallback() {
                    @Override
                    public boolean accept(long occurrenceTime) {
                        times.add(occurrenceTime);
                        // Accepts every occurrence; COUNT=3 is what stops the expansion after
                        // three.
                        return true;
                    }
                }, false, null);
        assertEquals(Arrays.asList(START, START + 7 * DAY, START + 14 * DAY), times);
    }

    @Test
    public void lastOccurrenceComesFromCountOrUntil() throws Exception {
        RecurrenceProcessor p = new RecurrenceProcessor();
        // A daily rule with COUNT=3 yields START, START + 1 day and START + 2 days, so the last
        // occurrence is START + 2 days.
        assertEquals(Long.valueOf(START + 2 * DAY),
                p.findLastOccurrence(START, "Asia/Tokyo", new RecurrenceSet("gregorian", "FREQ=DAILY;COUNT=3")));
        // With neither COUNT nor UNTIL there is no last occurrence, so the result is null.
        assertNull(p.findLastOccurrence(START, "Asia/Tokyo", new RecurrenceSet("gregorian", "FREQ=DAILY")));
        assertFalse(new RecurrenceSet("gregorian", "FREQ=DAILY").isBounded());
        // A daily rule under the lunar calendar label is not a valid recurrence.
        assertFalse(new RecurrenceSet("lunar", "FREQ=DAILY").isValidRecurrence());
        // A leading RRULE: prefix is dropped from the rule string the set reports.
        assertEquals("FREQ=DAILY;COUNT=3", new RecurrenceSet("gregorian", "RRULE:FREQ=DAILY;COUNT=3").getRuleString());
    }
}
