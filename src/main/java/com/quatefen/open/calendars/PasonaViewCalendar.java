/*
 * Holds the view data of one calendar whose id is fixed to HistoryDefaults.DEFAULT_ID, together
 * with name, summary and type strings. describe and buildString render the four fields in the same
 * order, and writeToParcel and the Parcel constructor keep that order too. Because the id is a
 * final constant, the Parcel constructor reads the stored id only to step past it.
 */
package com.quatefen.open.calendars;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.open.calendarset.HistoryDefaults;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.pasonatquila.pasonamypage.R;

public class PasonaViewCalendar extends AbstractViewValue {

    /** カレンダーID */
    public final long calendarId = HistoryDefaults.DEFAULT_ID;

    /** カレンダー名称 */
    public String name;
    /** 概要文 */
    public String summary;
    /** 種別 */
    public String type;

    /**
     * Returns the name from a string resource rather than the instance's name field, so no
     * instance is needed.
     */
    public static String getCalendarName(Context context) {
        return context.getString(R.string.PASONA_calendar_name);
    }

    public PasonaViewCalendar() {
    }

    @Override
    protected String describe() {
        String string;
        string = "calendarId=" + calendarId;
        string += ", name=" + name;
        string += ", summary=" + summary;
        string += ", type=" + type;
        return string;
    }

    @Override
    protected StringBuilder buildString() {
        return new StringBuilder()
                .append(longToString(calendarId))
                .append(nonNullString(name))
                .append(nonNullString(summary))
                .append(nonNullString(type));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in the Parcel constructor.
        ParcelUtil.writeNullableLong(dest, this.calendarId);
        ParcelUtil.writeNullableString(dest, this.name);
        ParcelUtil.writeNullableString(dest, this.summary);
        ParcelUtil.writeNullableString(dest, this.type);
    }

    public PasonaViewCalendar(Parcel source) {
        // Read and discarded: the final field already holds the constant, but this read moves the
        // parcel position to the name.
        ParcelUtil.readNullableLong(source);
        this.name = ParcelUtil.readNullableString(source);
        this.summary = ParcelUtil.readNullableString(source);
        this.type = ParcelUtil.readNullableString(source);
    }

    public static final Parcelable.Creator<PasonaViewCalendar> CREATOR = new Parcelable.Creator<PasonaViewCalendar>() {

        @Override
        public PasonaViewCalendar[] newArray(int size) {
            return new PasonaViewCalendar[size];
        }

        @Override
        public PasonaViewCalendar createFromParcel(Parcel source) {
            return new PasonaViewCalendar(source);
        }
    };

}
