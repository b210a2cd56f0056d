package com.quatefen.sdk_common.recurrence;

import android.text.TextUtils;

import com.google.b.a.e;
import com.google.d.a.m;
import com.google.d.a.n;
import com.google.d.b.a_2;
import com.google.d.c.b_2;
import com.google.d.c.d;
import com.google.d.c.f;
import com.google.d.c.l;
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
     * True only for GREGORIAN rules whose h() is positive or whose g() is non-null. Parses the
     * rule, so it may throw ParseException.
     */
    public boolean isBounded() throws ParseException {
        boolean result = false;
        if(isGregorian()) {
            l rrule = parseRule();
            int limit = rrule.h();
            d last = rrule.g();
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
     * form. The cast is unchecked, so callers must expect l. For GREGORIAN, rule must be non-null
     * here; other scales return null.
     */
    public <T> T parseRule() throws ParseException {

        if (isGregorian()) {
            if(!rule.startsWith("RRULE:")) {
                rule = "RRULE:" + rule;
            }
            return (T) new l(rule);
        }
        return null;
    }

    public Iterator<d> getInstances(long eventStartTime, String eventTimezone, Long instancesLimit, m filter) throws ParseException {
        if (isGregorian()) {
            l rrule = parseRule();
            if (rrule == null) {
                return new EmptyIterator();
            }
            // Start fields are read in the event's time zone.
            CalendarTime start = new CalendarTime(eventTimezone);
            start.setMillis(eventStartTime);

            TimeZone timezone = TimeZone.getTimeZone(eventTimezone);
            // The month is shifted up by one for a_2, the reverse of the -1 in
            // RecurrenceProcessor.
            b_2 dt = new a_2(start.year, start.month + 1, start.day, start.hour, start.minute, start.second).a();

            // rule carries the "RRULE:" prefix here because parseRule ran above.
            m tmpIterator = n.a(rule, dt, timezone, true);
            if (filter != null) {
                tmpIterator = n.a(tmpIterator, filter);
            }

            if (instancesLimit != null) {
                // A limit at or before the start leaves the iterator at its first instance.
                if (eventStartTime < instancesLimit) {
                    // Unlike the start, the limit's fields are read in UTC. start is reused here
                    // and no longer holds the event start.
                    start.timezoneId = "UTC";
                    start.setMillis(instancesLimit);
                    d last = new a_2(start.year, start.month + 1, start.day, start.hour, start.minute, start.second).a();
                    // For YEARLY rules of this shape, the iterator is advanced by hand instead of
                    // through a(last). If no date reaches the limit, tmpIterator is left
                    // exhausted.
                    if (rrule.e() == f.YEARLY && rrule.l() !=null && rrule.l().length > 1
                            && rrule.o() != null && rrule.o()[0] == -1) {
                        while (tmpIterator.hasNext()) {
                            d date = tmpIterator.a();
                            if (last.compareTo(date) <= 0) {
                                final d extra = date;
                                // re-emits the first date consumed at or after the limit
                                m finalIterator = new m() {
                                    // One-shot: hasNext turns false after the first a() or next(),
                                    // and a(d) and remove() do nothing.
                                    private d pending = extra;

                                    @Override
                                    public Object next() {
                                        return a();
                                    }

                                    @Override
                                    public d a() {
                                        d other = pending;
                                        pending = null;
                                        return other;
                                    }

                                    @Override
                                    public boolean hasNext() {
                                        return pending != null;
                                    }

                                    @Override
                                    public void a(d dt) {}

                                    @Override
                                    public void remove() {}
                                };
                                m[] iteratorList = {finalIterator};
                                tmpIterator = n.a(tmpIterator, iteratorList);
                                // Stops reading tmpIterator, which now refers to the combined
                                // iterator.
                                break;
                            }
                        }
                    } else {
                        tmpIterator.a(last);
                    }
                }
            }
            return tmpIterator;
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
        return e.a("RecurrenceSet")
            .a("scale", type.value())
            .a("recur", rule)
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

        public d nextValue() {
            return null;
        }

    }
}
