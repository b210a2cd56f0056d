/*
 * Checks the recurrence texts built by RepeatRuleHelper and the repeat scope choices in
 * RepeatScheduleHelper, all with the Robolectric application context. The rules are parsed with
 * the google-rfc-2445 RRule class from a fixed start in UTC, so the texts do not depend on the
 * clock or the machine's zone.
 */
package com.quatefen.open.util;

import android.content.Context;

import com.google.ical.values.RRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the repeat descriptions shown with events.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatRuleHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final long START = 1700000000000L; // Tue 2023-11-14 22:13 UTC

    private String describe(String rule) throws Exception {
        // The parser reads a whole property line, hence the RRULE: prefix.
        return RepeatRuleHelper.describeRecurrence(context, new RRule("RRULE:" + rule), START, "UTC");
    }

    @Test
    public void weeklyRulesNameTheirDaysAndCountBeatsUntil() throws Exception {
        assertEquals("Weekly on weekdays", describe("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR"));
        assertEquals("Weekly every day of the week", describe("FREQ=WEEKLY;BYDAY=SU,MO,TU,WE,TH,FR,SA"));
        assertEquals("Every 2 weeks Mon, Wed", describe("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE"));
        assertEquals("Every day, 3 times", describe("FREQ=DAILY;COUNT=3"));
        // a single occurrence shows only the count
        assertEquals("1 time", describe("FREQ=DAILY;COUNT=1"));
        // Only the start is checked, since the rest of the until text can vary.
        assertTrue(describe("FREQ=DAILY;UNTIL=20231201").startsWith("Every day, (until 2023/12/01"));
    }

    @Test
    public void theUntilDateGetsTheTimeOfDay() throws Exception {
        RRule rule = new RRule("RRULE:FREQ=DAILY;UNTIL=20231201");
        // 570 minutes is 9 hours 30, which appears as T093000Z on the until date. The COUNT rule
        // has no until date and comes back unchanged.
        assertEquals("RRULE:FREQ=DAILY;UNTIL=20231201T093000Z", RepeatRuleHelper.toDisplayTextAt(rule, 570));
        assertEquals("RRULE:FREQ=DAILY;COUNT=2", RepeatRuleHelper.toDisplayTextAt(new RRule("RRULE:FREQ=DAILY;COUNT=2"), 570));
    }

    @Test
    public void scopeChoicesMatchTheirLabels() {
        // an occurrence offers this one / all / following; a whole series only all / following
        String[] labels = RepeatScheduleHelper.getDeleteRepeatLabelsAlt(context, true);
        assertEquals(3, labels.length);
        assertEquals(RepeatScheduleHelper.RepeatScope.SELECTED, RepeatScheduleHelper.toDeleteRepeatScope(0, true));
        assertEquals(RepeatScheduleHelper.RepeatScope.FOLLOWING, RepeatScheduleHelper.toDeleteRepeatScope(2, true));
        labels = RepeatScheduleHelper.getModifyRepeatLabelsAlt(context, false);
        assertEquals(2, labels.length);
        // A series' first modify label is the occurrence's second label, so the series list is the
        // occurrence list without its first entry.
        assertEquals(labels[0], RepeatScheduleHelper.getModifyRepeatLabels(context, true)[1]);
        assertEquals(RepeatScheduleHelper.RepeatScope.ALL, RepeatScheduleHelper.toModifyRepeatScope(0, false));
        // Index 2 is past the two series labels, so the mapping gives null rather than a scope.
        assertEquals(null, RepeatScheduleHelper.toModifyRepeatScope(2, false));
        // valueOfSelf(2) gives FOLLOWING, the same scope that index 2 gives for an occurrence.
        assertEquals(RepeatScheduleHelper.RepeatScope.FOLLOWING, RepeatScheduleHelper.RepeatScope.valueOfSelf(2));
    }
}
