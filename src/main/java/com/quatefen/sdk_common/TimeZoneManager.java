package com.quatefen.sdk_common;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Time zones of the app: the device's zone, the ids that can be stored and chosen, their labels,
 * and zones built from a stored id with its offset as the fallback.
 */
public class TimeZoneManager {

    private static final TimeZoneManager INSTANCE = new TimeZoneManager();

    private volatile String timezoneId;
    private volatile Set<String> availableIds;
    private volatile List<String> zoneIds;

    public static TimeZoneManager getInstance() {
        return INSTANCE;
    }

    private TimeZoneManager() {
    }

    /**
     * Takes the device's current zone as the local zone. Called again whenever the device zone
     * may have changed.
     */
    public synchronized void init(Context context) {
        this.timezoneId = TimeZone.getDefault().getID();
    }

    /** The local zone id taken at the last {@link #init(Context)} (the device zone before it). */
    public String getTimezoneId() {
        String id = this.timezoneId;
        return id == null ? TimeZone.getDefault().getID() : id;
    }

    /** The device's default zone id, now. */
    public String getDefaultZoneId() {
        return TimeZone.getDefault().getID();
    }

    /** Same as {@link #getDefaultZoneId()}. */
    public String getDefaultId() {
        return getDefaultZoneId();
    }

    /** Every zone id that can be stored. */
    public Set<String> getAvailableIds() {
        Set<String> ids = this.availableIds;
        if (ids == null) {
            ids = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs())));
            this.availableIds = ids;
        }
        return ids;
    }

    /**
     * The zones offered for choice: region ids ("Area/City") and UTC, ordered by their current
     * offset, then by id.
     */
    public List<String> getZoneIds() {
        List<String> ids = this.zoneIds;
        if (ids == null) {
            final long now = System.currentTimeMillis();
            ids = new ArrayList<String>();
            for (String id : TimeZone.getAvailableIDs()) {
                if ("UTC".equals(id) || (id.indexOf('/') > 0 && !id.startsWith("Etc/")
                        && !id.startsWith("SystemV/") && !id.startsWith("US/") && !id.startsWith("Brazil/")
                        && !id.startsWith("Canada/") && !id.startsWith("Chile/") && !id.startsWith("Mexico/"))) {
                    ids.add(id);
                }
            }
            Collections.sort(ids, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    int l = TimeZone.getTimeZone(lhs).getOffset(now);
                    int r = TimeZone.getTimeZone(rhs).getOffset(now);
                    return l != r ? (l < r ? -1 : 1) : lhs.compareTo(rhs);
                }
            });
            ids = Collections.unmodifiableList(ids);
            this.zoneIds = ids;
        }
        return ids;
    }

    /**
     * The zone of id. An id that is not known gives a fixed zone of fallbackOffsetMillis under the
     * same id; with no usable id and no offset it is the default zone.
     */
    public TimeZone createTimeZone(String id, Integer fallbackOffsetMillis) {
        if (!TextUtils.isEmpty(id) && getAvailableIds().contains(id)) {
            return TimeZone.getTimeZone(id);
        }
        if (fallbackOffsetMillis != null) {
            return new SimpleTimeZone(fallbackOffsetMillis, TextUtils.isEmpty(id) ? formatOffset("GMT", fallbackOffsetMillis) : id);
        }
        if (!TextUtils.isEmpty(id)) {
            // custom ids such as "GMT+09:00"
            return TimeZone.getTimeZone(id);
        }
        return TimeZone.getTimeZone(getDefaultZoneId());
    }

    /** Long name of the zone in the default locale, e.g. "Japan Standard Time". */
    public String getDisplayName(String id) {
        TimeZone tz = TimeZone.getTimeZone(TextUtils.isEmpty(id) ? getDefaultZoneId() : id);
        return tz.getDisplayName(tz.inDaylightTime(new java.util.Date()), TimeZone.LONG, Locale.getDefault());
    }

    /** The zone's current offset, e.g. "UTC+09:00". */
    public String getUtcOffset(String id) {
        TimeZone tz = TimeZone.getTimeZone(TextUtils.isEmpty(id) ? getDefaultZoneId() : id);
        return formatOffset("UTC", tz.getOffset(System.currentTimeMillis()));
    }

    /** Same label as {@link #getUtcOffset(String)}. */
    public String getOffsetLabel(String id) {
        return getUtcOffset(id);
    }

    static String formatOffset(String prefix, int offsetMillis) {
        int minutes = Math.abs(offsetMillis) / 60000;
        return String.format(Locale.US, "%s%s%02d:%02d", prefix, offsetMillis < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }
}
