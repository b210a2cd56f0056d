package com.quatefen.sdk_common.recurrence;

import android.text.TextUtils;

import com.google.common.base.MoreObjects;
import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.util.DTBuilder;
import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.model.CalendarSystem;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Pairs a calendar scale with a rule string. Only the GREGORIAN scale is expanded; any other scale
 * yields no instances.
 */
public class RecurrenceSet {
    private CalendarSystem type;
    private String rule;


    public RecurrenceSet(String scale, String recur) {
        this.type = CalendarSystem.valueOfSelf(scale);
        this.rule = recur;
    }

    /**
     * False for a null or empty rule and for every scale other than GREGORIAN.
     */
    public boolean isValidRecurrence() {
        if(TextUtils.isEmpty(rule)) {
            return false;
        }

        return Arrays.asList(new CalendarSystem[]{CalendarSystem.GREGORIAN}).contains(type);
    }

    /**
     * True only for GREGORIAN rules whose COUNT is positive or whose UNTIL is non-null. Parses the
     * rule, so it may throw ParseException.
     */
    public boolean isBounded() throws ParseException {
        boolean result = false;
        if(isGregorian()) {
            RRule rrule = parseRule();
            int limit = rrule.getCount();
            DateValue last = rrule.getUntil();
            result = limit > 0 || last != null;
        } else {
            result = false;
        }
        return result;
    }

    public boolean isGregorian() {
        return CalendarSystem.GREGORIAN == type;
    }

    /**
     * Rewrites the stored rule with an "RRULE:" prefix, so later reads of rule see the prefixed
     * form. The cast is unchecked, so callers must expect RRule. For GREGORIAN, rule must be non-null
     * here; other scales return null.
     */
    public <T> T parseRule() throws ParseException {

        if (isGregorian()) {
            if(!rule.startsWith("RRULE:")) {
                rule = "RRULE:" + rule;
            }
            return (T) new RRule(rule);
        }
        return null;
    }

    public Iterator<DateValue> getInstances(long eventStartTime, String eventTimezone, Long instancesLimit, RecurrenceIterator filter) throws ParseException {
        if (isGregorian()) {
            RRule rrule = parseRule();
            if (rrule == null) {
                return new EmptyIterator();
            }
            // Start fields are read in the event's time zone.
            CalendarTime start = new CalendarTime(eventTimezone);
            start.setMillis(eventStartTime);

            TimeZone timezone = TimeZone.getTimeZone(eventTimezone);
            // The month is shifted up by one for DTBuilder, the reverse of the -1 in
            // RecurrenceProcessor.
            DateTimeValue dt = new DTBuilder(start.year, start.month + 1, start.day, start.hour, start.minute, start.second).toDateTime();

            // rule carries the "RRULE:" prefix here because parseRule ran above.
            RecurrenceIterator instances = RecurrenceIteratorFactory.createRecurrenceIterator(rule, dt, timezone, true);
            if (filter != null) {
                instances = RecurrenceIteratorFactory.except(instances, filter);
            }

            if (instancesLimit != null) {
                // A limit at or before the start leaves the iterator at its first instance.
                if (eventStartTime < instancesLimit) {
                    // Unlike the start, the limit's fields are read in UTC. start is reused here
                    // and no longer holds the event start.
                    start.timezoneId = "UTC";
                    start.setMillis(instancesLimit);
                    DateValue last = new DTBuilder(start.year, start.month + 1, start.day, start.hour, start.minute, start.second).toDateTime();
                    // For YEARLY rules of this shape, the iterator is advanced by hand instead of
                    // through advanceTo(last). If no date reaches the limit, instances is left
                    // exhausted.
                    if (rrule.getFreq() == Frequency.YEARLY && rrule.getByMonthDay() !=null && rrule.getByMonthDay().length > 1
                            && rrule.getBySetPos() != null && rrule.getBySetPos()[0] == -1) {
                        while (instances.hasNext()) {
                            DateValue date = instances.next();
                            if (last.compareTo(date) <= 0) {
                                final DateValue extra = date;
                                // re-emits the first date consumed at or after the limit
                                RecurrenceIterator finalIterator = new RecurrenceIterator() {
                                    // One-shot: hasNext turns false after the first next(),
                                    // and advanceTo(DateValue) and remove() do nothing.
                                    private DateValue pending = extra;

                                    @Override
                                    public DateValue next() {
                                        DateValue other = pending;
                                        pending = null;
                                        return other;
                                    }

                                    @Override
                                    public boolean hasNext() {
                                        return pending != null;
                                    }

                                    @Override
                                    public void advanceTo(DateValue dt) {}

                                    @Override
                                    public void remove() {}
                                };
                                RecurrenceIterator[] iteratorList = {finalIterator};
                                instances = RecurrenceIteratorFactory.join(instances, iteratorList);
                                // Stops reading instances, which now refers to the combined
                                // iterator.
                                break;
                            }
                        }
                    } else {
                        instances.advanceTo(last);
                    }
                }
            }
            return instances;
        }
        // Non-Gregorian sets get an empty iterator, never null.
        return new EmptyIterator();
    }

    public CalendarSystem getType() {
        return type;
    }

    /**
     * Returns null for an empty rule. For GREGORIAN it strips the "RRULE:" prefix that parseRule
     * may have added, so the text matches the constructor input either way.
     */
    public String getRuleString() {

        if (TextUtils.isEmpty(rule)) {
            return null;
        }

        switch (type) {
            case GREGORIAN:
                if (rule.startsWith("RRULE:")) {
                    return rule.substring("RRULE:".length());
                }
        }
        return rule;
    }

    public String toString() {
        return MoreObjects.toStringHelper("RecurrenceSet")
            .add("scale", type.value())
            .add("recur", rule)
            .toString();
    }

    /**
     * next() returns null instead of throwing, but hasNext is always false.
     */
    private class EmptyIterator implements Iterator {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Object next() {
            return nextValue();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        public DateValue nextValue() {
            return null;
        }

    }
}
