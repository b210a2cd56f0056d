/*
 * Pairs two CalendarId values with a display label, and gives the triple text, hashing, equality
 * and Parcel transfer. Equality and hashing both build on CalendarId's own equals and toString.
 * The Parcel form writes first, second, then label, and the private Parcel constructor reads them
 * back in that same order.
 */
package com.quatefen.open.define;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.ValueUtils;

public class CalendarSetId implements Parcelable {
    /** 要素1 */
    public final CalendarId first;
    /** 要素2 */
    public final CalendarId second;
    /** 表示名 */
    public final String label;
    /**
     * コンストラクタ
     * @param first カレンダーID
     * @param second カレンダーID2つ目
     * @param label 表示名
     */
    public CalendarSetId(CalendarId first, CalendarId second, String label) {
        // Any of the three may be null; toString and hashCode put text in place of a null member.
        this.first = first;
        this.second = second;
        this.label = label;
    }
    @Override
    public String toString() {
        // Format is first@@second@@label, e.g. "GOOGLE_CALENDARS@3@@null@@Work" when second is
        // null. hashCode uses the same text, with a null label written as empty.
        return (first == null ? "null" : first.toString()) + "@@" +
                (second == null ? "null" : second.toString()) + "@@" +
                (label == null ? "null" : label);
    }
    @Override
    public int hashCode() {
        return ((first == null ? "null" : first.toString()) + "@@" +
                (second == null ? "null" : second.toString()) + "@@" +
                (label == null ? "" : label)).hashCode();
    }

    /**
     * 各メンバを比較して同一かどうかを返します
     * @param o 比較対象
     * @return 同一の場合はtrue、同一でない場合はfalse
     */
    @Override
    public boolean equals(Object o) {
        // A non-CalendarSetId argument, null included, goes to Object.equals, which compares
        // identity and so returns false here.
        if (!(o instanceof CalendarSetId)) {
            return super.equals(o);
        }

        CalendarSetId that = (CalendarSetId)o;

        // The two ids use one helper and the label uses a different one, so the label's matching
        // rule is kept apart from the ids' rule.
        if (ValueUtils.equalsNullable(this.first, that.first) &&
                ValueUtils.equalsNullable(this.second, that.second) &&
                ValueUtils.equalsIgnoringEmpty(this.label, that.label)) {
            return true;
        }
        // When the members differ, identity is the last check, so only the same instance still
        // counts as equal.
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
        // The write order first, second, label must match the reads in the private constructor
        // below; changing one side alone shifts every later field.
        ParcelUtil.writeNullableParcelable(dest, first);
        ParcelUtil.writeNullableParcelable(dest, second);
        ParcelUtil.writeNullableString(dest, label);
    }

    /**
     * Parcel -&gt; CalendarSetId へ変換します。
     *
     * @param in
     */
    private CalendarSetId(Parcel in) {
        // Both ids are read with CalendarId's class loader so the reading side can resolve that
        // class.
        this.first = (CalendarId) ParcelUtil.readNullableParcelable(in, CalendarId.class.getClassLoader());
        this.second = (CalendarId) ParcelUtil.readNullableParcelable(in, CalendarId.class.getClassLoader());
        this.label = ParcelUtil.readNullableString(in);
    }

    /**
     * インスタンスのジェネレータ
     */
    public static final Parcelable.Creator<CalendarSetId> CREATOR =
            new Parcelable.Creator<CalendarSetId>() {
                @Override
                public CalendarSetId[] newArray(int size) {
                    return new CalendarSetId[size];
                }
                @Override
                public CalendarSetId createFromParcel(Parcel in) {
                    return new CalendarSetId(in);
                }
            };
}
