/*
 * Holds a date, optional minutes after midnight and a time zone ID for display, and can be written
 * to and read from a Parcel. A value can be built from fields, copied, or resolved from a Julian
 * day in a given zone. equalsTime compares only the date and the zone.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_ui.model.AbstractViewValue;

public class ViewTime extends AbstractViewValue {

    /** 年 */
    public Integer year;

    /** 月 */
    public Integer month;

    /** 日 */
    public Integer day;

    /** 0:00からの分 */
    public Integer minutes;

    /** タイムゾーン */
    public String timeZone;

    public ViewTime() {
    }

    public ViewTime(int year, int month, int day, Integer minutes, String timeZone) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.minutes = minutes;
        this.timeZone = timeZone;
    }

    /**
     * The zone defaults to TimeZoneManager's default zone ID.
     */
    public ViewTime(int year, int month, int day, Integer minutes) {
        this(year, month, day, minutes, TimeZoneManager.getInstance().getDefaultZoneId());
    }

    /**
     * Minutes stay null, so hasMinutes returns false.
     */
    public ViewTime(int year, int month, int day) {
        this(year, month, day, null);
    }

    /**
     * A field-by-field copy. src must not be null.
     */
    public ViewTime(ViewTime src) {
        this.year = src.year;
        this.month = src.month;
        this.day = src.day;
        this.minutes = src.minutes;
        this.timeZone = src.timeZone;
    }

    /**
     * The Julian day is resolved in the given zone, and month is CalendarTime's month plus one, so
     * a CalendarTime month of 0 is stored as 1. A null Julian day stores 0 for year, month and
     * day, and isDateSet still counts those as set. An empty zone is replaced by the default zone
     * only when a Julian day is given, and the replacement is also stored.
     */
    public ViewTime(Integer julianDay, Integer minutes, String timeZone) {
        if(julianDay == null) {
            this.year = this.month = this.day = 0;
        } else {
            if(TextUtils.isEmpty(timeZone)) {
                timeZone = TimeZoneManager.getInstance().getDefaultZoneId();
            }
            CalendarTime calendarTime = new CalendarTime(timeZone);
            calendarTime.setJulianDay(julianDay);
            this.year = calendarTime.year;
            this.month = calendarTime.month + 1;
            this.day = calendarTime.day;
        }
        this.minutes = minutes;
        this.timeZone = timeZone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the order the Parcel constructor reads, and the nullable
        // helpers keep null fields null.
        ParcelUtil.writeNullableInt(dest, this.year);
        ParcelUtil.writeNullableInt(dest, this.month);
        ParcelUtil.writeNullableInt(dest, this.day);
        ParcelUtil.writeNullableInt(dest, this.minutes);
        ParcelUtil.writeNullableString(dest, this.timeZone);
    }

    private ViewTime(Parcel in) {
        this.year = ParcelUtil.readNullableInt(in);
        this.month = ParcelUtil.readNullableInt(in);
        this.day = ParcelUtil.readNullableInt(in);
        this.minutes = ParcelUtil.readNullableInt(in);
        this.timeZone = ParcelUtil.readNullableString(in);
    }

    public static final Parcelable.Creator<ViewTime> CREATOR = new Parcelable.Creator<ViewTime>() {
        @Override
        public ViewTime createFromParcel(Parcel in) {
            return new ViewTime(in);
        }

        @Override
        public ViewTime[] newArray(int size) {
            return new ViewTime[size];
        }
    };

    @Override
    protected String describe() {
        String desc = "year=" + this.year;
        desc += ", month=" + this.month;
        desc += ", day=" + this.day;
        desc += ", minutes=" + this.minutes;
        desc += ", timezone=" + this.timeZone;
        return desc;
    }

    @Override
    protected StringBuilder buildString() {
        // The fields are concatenated in field order with no separator between them.
        return new StringBuilder().append(integerToString(this.year)).append(integerToString(this.month))
                .append(integerToString(this.day)).append(integerToString(this.minutes)).append(nonNullString(timeZone));
    }

    public boolean isDateSet() {
        // Zeros count as set; only nulls make this false.
        return year != null && month != null && day != null;
    }

    public boolean hasMinutes() {
        return minutes != null;
    }

    /**
     * もう一つのViewTimeに対して現在のViewTimeが日付、およびタイムゾーンが等しいか返します。
     * 分はチェックしません。
     * @param other 対象のViewTime
     * @return 日付、およびタイムゾーンが等しい場合true、それ以外はfalse
     */
    public boolean equalsTime(ViewTime other) {
        if(other == null) {
            return false;
        }
        // Returns false if either side lacks a full date. Zones match when both are null or the
        // strings are equal, so a null zone never matches a non-null one.
        if(isDateSet() && other.isDateSet()) {
            return this.year.equals(other.year) && this.month.equals(other.month) &&
                    this.day.equals(other.day) && (
                    (this.timeZone == null && other.timeZone == null) ||
                            (this.timeZone != null && this.timeZone.equals(other.timeZone))
            );
        }

        return false;
    }
}
