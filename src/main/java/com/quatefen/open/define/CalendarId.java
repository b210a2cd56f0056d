package com.quatefen.open.define;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.QuatefenContract;

/**
 * カレンダーID
 */
public class CalendarId implements Parcelable {

    /** 六曜 */
    public final static CalendarId rokuyo =
            new CalendarId(CalendarType.ROKUYO, 1L);
    /** 旧暦カレンダー */
    public final static CalendarId oldCalendar =
            new CalendarId(CalendarType.OLDCAL, 1L);
    /** イスラムカレンダー */
    public final static CalendarId islamicCalendar =
            new CalendarId(CalendarType.ISLAMICCAL, 1L);
    /** WeekNumberカレンダー */
    public final static CalendarId weekNumber =
            new CalendarId(CalendarType.WEEKNUM, 1L);
    /** 月齢カレンダー */
    public final static CalendarId moonAge =
            new CalendarId(CalendarType.MOONAGE, 1L);
    /**
     * Like the other preset ids above, this uses the fixed calendar value 1.
     */
    public final static CalendarId pasona =
            new CalendarId(CalendarType.PASONA, 1L);
    /** PECカレンダー */
    public final static CalendarId pec =
            new CalendarId(CalendarType.PEC, 1L);

    /** カレンダー種別 */
    public final CalendarType type;
    /** カレンダー値 */
    public final Long calendarValue;
    /**
     * コンストラクタ
     * @param type カレンダー種類 (CalendarTypeから指定)
     * @param calendarValue カレンダー値 (以下を参照)
     *   外部カレンダー: ユニークID
     *   自前のカレンダー: カレンダーID
     */
    public CalendarId(CalendarType type, Long calendarValue) {
        this.type = type;
        this.calendarValue = calendarValue;
    }

    /**
     * コンストラクタ
     * @param type カレンダー種類
     * @param calendarValue カレンダー値 (以下を参照)
     *   外部カレンダー: ユニークID
     *   自前のカレンダー: カレンダーID
     */
    public CalendarId(String type, Long calendarValue) {
        // The type string is resolved through CalendarType.valueOfSelf, the same lookup the Parcel
        // constructor uses.
        this.type = CalendarType.valueOfSelf(type);
        this.calendarValue = calendarValue;
    }

    /**
     * コンストラクタ
     * @param id ペア
     */
    public CalendarId(StringLongPair id) {
        this(id.first, id.second);
    }

    /**
     * コンストラクタ
     * @param calendar カレンダー
     */
    public CalendarId(QuatefenContract.Calendar calendar) {
        // The calendar's type serves as the type string and its rowId as the value.
        this(calendar.type, calendar.rowId);
    }

    /**
     * コンストラクタ
     * @param calendar Googleカレンダー
     */
    public CalendarId(GcalContract.Calendar calendar) {
        this(CalendarType.GOOGLE_CALENDARS, calendar.rowId);
    }

    /**
     * ペアとして値を返します
     * @return ペア
     */
    public StringLongPair toPair() {
        // Carries type.value() rather than the enum name used by toKey; a null type stays null in
        // the pair.
        return new StringLongPair(type == null ? null : type.value(), calendarValue);
    }

    /**
     * プリミティブなキー文字列にして返します
     * @return キー
     */
    public String toKey() {
        // Format is NAME@value, e.g. GOOGLE_CALENDARS with value 12 gives "GOOGLE_CALENDARS@12". A
        // missing part becomes the text "null". The result is the same text as toString.
        return (type == null ? "null" : type.name()) + "@" + (calendarValue == null ? "null" : String.valueOf(calendarValue));
    }

    @Override
    public String toString() {
        return (type == null ? "null" : type.name()) + "@" + (calendarValue == null ? "null" : String.valueOf(calendarValue));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal ids get equal hashes.
        return toString().hashCode();
    }

    /**
     * 各メンバを比較して同一かどうかを返します
     * @param o 比較対象
     * @return 同一の場合はtrue、同一でない場合はfalse
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarId)) {
            // Always false here, because o is not a CalendarId and so cannot be this object.
            return super.equals(o);
        }

        CalendarId that = (CalendarId)o;

        if (ValueUtils.equalsNullable(this.type, that.type) &&
                ValueUtils.equalsNullable(this.calendarValue, that.calendarValue)) {
            return true;
        }
        // The fields differ, so this falls back to Object identity.
        return super.equals(o);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: first the type value string, then the
        // calendar value.
        ParcelUtil.writeNullableString(dest, type == null ? null : type.value());
        ParcelUtil.writeNullableLong(dest, calendarValue);
    }

    /**
     * Parcel -&gt; CalendarId へ変換します。
     *
     * @param in
     */
    private CalendarId(Parcel in) {
        // Reads in the order writeToParcel writes. The type string goes back through
        // CalendarType.valueOfSelf.
        this.type = CalendarType.valueOfSelf(ParcelUtil.readNullableString(in));
        this.calendarValue = ParcelUtil.readNullableLong(in);
    }

    /**
     * インスタンスのジェネレータ
     */
    public static final Parcelable.Creator<CalendarId> CREATOR =
            new Parcelable.Creator<CalendarId>() {
                @Override
                public CalendarId[] newArray(int size) {
                    return new CalendarId[size];
                }
                @Override
                public CalendarId createFromParcel(Parcel in) {
                    return new CalendarId(in);
                }
            };

    /**
     * クラウドカレンダーかどうか判定します。
     * @return クラウドカレンダーである場合にtrue、それ以外はfalse
     */
    public boolean isCloudType() {
        // Only QUATEFEN_CALENDARS, CALENDARS and NATIONAL_HOLIDAY count as cloud calendars. A null
        // type gives false.
        return CalendarType.QUATEFEN_CALENDARS.equals(type) || CalendarType.CALENDARS.equals(type)
                || CalendarType.NATIONAL_HOLIDAY.equals(type);
    }

    /**
     * Googleカレンダーかどうか判定します。
     * @return Googleカレンダーである場合にtrue、それ以外はfalse
     */
    public boolean isGoogle() {
        return CalendarType.GOOGLE_CALENDARS.equals(type);
    }

    public boolean isQuatefenType() {
        return CalendarType.QUATEFEN_CALENDARS.equals(type);
    }
}
