package com.quatefen.sdk_common.recurrence;

import android.util.Log;

import com.google.common.base.Objects;
import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateValue;
import com.google.ical.values.RRule;
import com.quatefen.sdk_common.CalendarTime;

import java.text.ParseException;
import java.util.Iterator;

public class RecurrenceProcessor {
    public interface TimeCallback {
        public boolean accept(long occurrenceTime);
    }

    /**
     * Expands the given recurrence set from the event's start time and passes
     * the resulting occurrence times to the given "callback" one at a time.
     * Iteration stops when the callback returns false.
     *
     * @param eventStartTime The start time of the event these occurrences are
     *            based on
     * @param eventTimezone The time zone to use for this event
     * @param rset The recurrence set to expand
     * @param filter An optional iterator combined with the recurrence, may be null
     * @param instancesLimit A time to advance the iteration to when it is later
     *            than the start time, may be null
     * @param callback The callback to pass the resulting occurrences to
     * @param floating True when the start time isn't a fixed point in time and
     *            has to be displayed properly regardless of the reader's time
     *            zone.
     * @param floatingTz The time zone used for floating events. When it differs
     *            from eventTimezone, occurrences are resolved in eventTimezone.
     * @throws ParseException if the recurrence rule can't be parsed
     */
    public void iterateInstances(long eventStartTime, String eventTimezone,
                                 RecurrenceSet rset, RecurrenceIterator filter, Long instancesLimit, TimeCallback callback,
                                 boolean floating, String floatingTz) throws ParseException {
        // tmp is reused for every occurrence, so each pass resets its zone and all six date fields
        // before converting.
        CalendarTime start = new CalendarTime();
        CalendarTime tmp = new CalendarTime();

        // Floating starts are moved back one day in floatingTz before expansion, and the day++
        // below adds it back to every occurrence. Change both or neither, or all results shift by
        // a day.
        if (floating) {
            tmp.timezoneId = floatingTz;
            tmp.setMillis(eventStartTime);
            tmp.day--;
            eventStartTime = tmp.toMillis(false);
        }
        Iterator<DateValue> iter = rset.getInstances(eventStartTime, eventTimezone, instancesLimit, filter);
        while (iter.hasNext()) {
            DateValue dt = iter.next();
            // Occurrence fields are read as UTC wall-clock values.
            tmp.timezoneId = "UTC";
            tmp.year = dt.year();
            // The month() value is shifted down by one for tmp.month, the reverse of the +1 used when
            // RecurrenceSet builds its start.
            tmp.month = dt.month() - 1;
            tmp.day = dt.day();
            if (dt instanceof DateTimeValue) {
                DateTimeValue b = (DateTimeValue) dt;
                tmp.hour = b.hour();
                tmp.minute = b.minute();
                tmp.second = b.second();
            } else {
                // Values that are not DateTimeValue get midnight as their time of day.
                tmp.hour = 0;
                tmp.minute = 0;
                tmp.second = 0;
            }
            long dateInMillis = tmp.toMillis(false);
            if (floating) {
                tmp.timezoneId = floatingTz;
                tmp.setMillis(dateInMillis);
                tmp.day++;
                dateInMillis = tmp.toMillis(false);
            }
            if (!Objects.equal(eventTimezone, floatingTz)) {
                // for timezone based event that should use event timezone
                tmp.setTimezone(eventTimezone);
                dateInMillis = tmp.getMillisResolved(false);
            }
            start.setMillis(dateInMillis);

            // Returning false is the only way to end the loop before the iterator runs out.
            if (!callback.accept(start.getMillisResolved(false))) {
                break;
            }
        }
    }

    public Long findLastOccurrence(long eventStartTime, String eventTimezone,
                                        RecurrenceSet rset) throws ParseException {
        // Same as findLastOccurrenceUntil with a null limitTime.
        return findLastOccurrenceUntil(eventStartTime, eventTimezone, null, rset);
    }

    /**
     * Returns null when the recurrence is invalid or the rule has neither a non-null UNTIL nor a
     * positive COUNT. Only those two cases produce a value, so a rule with neither is never
     * iterated.
     */
    public Long findLastOccurrenceUntil(long eventStartTime, String eventTimezone,
                                        Long limitTime, RecurrenceSet rset) throws ParseException {
        Iterator<DateValue> iterator = null;

        if (rset.isValidRecurrence()) {

            if (!rset.isGregorian()) {
                if (Log.isLoggable("RecurrenceProcessor", Log.DEBUG)) Log.d("RecurrenceProcessor", "Unknown recurrence type: " + rset.toString());
                iterator = rset.getInstances(eventStartTime, eventTimezone, null, null);
            }
            else {
                RRule rrule = rset.parseRule();
                DateValue last = rrule.getUntil();
                if (last != null) {
                    // use UNTIL
                    CalendarTime cal = new CalendarTime();
                    cal.setDate(last.day(), last.month() - 1, last.year());
                    return cal.getMillisResolved(false);
                } else if (rrule.getCount() > 0) {
                    // use COUNT
                    // execute iterator and last item
                    iterator = rset.getInstances(eventStartTime, eventTimezone, null, null);
                }
            }
        }

        DateValue lastOccurrence = null;
        if (iterator != null) {
            // Runs the iterator to the end and keeps only the last element, so cost grows with the
            // number of occurrences.
            while (iterator.hasNext()) {
                DateValue occurrence = iterator.next();
                lastOccurrence = occurrence;
            }
        }

        // secsSinceEpoch counts from 0001-01-01, so the count at 1970-01-01 is taken off before
        // the value is multiplied by 1000 to give milliseconds. With no occurrences the result is
        // null.
        return lastOccurrence != null ? (com.google.ical.util.TimeUtils.secsSinceEpoch(lastOccurrence)
                - com.google.ical.util.TimeUtils.secsSinceEpoch(new com.google.ical.values.DateValueImpl(1970, 1, 1))) * 1000L : null;
    }

}
