/*
 * Holds a recurrence for an event screen: an RRULE string, an until time, a repeat count, an
 * interval and three integer flags. It is sent through a Parcel by writeToParcel and rebuilt by
 * the private constructor, which reads the fields in the same order. toRecurrence and
 * toRecurrenceRule turn the rule string into an RRule from the google iCal library, which parses
 * it and throws ParseException for a malformed rule. Only rule takes part in that conversion,
 * while until, count, interval and the flags are carried alongside it.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import java.text.ParseException;

/**
 * 繰り返し：View用。
 */
public class ViewRecurrence extends AbstractViewValue {
    /**
     * RRULE
     */
    public String rule;

    /**
     * UNTIL日時
     */
    public ViewTime until;
    /**
     * 繰り返し回数
     */
    public Integer count;
    /**
     * 間隔
     */
    public Integer interval;

    /**
     * UIフラグ
     */
    public Integer byCheck;
    /**
     * UIフラグ
     */
    public Integer endCheck;
    /**
     * UIフラグ
     */
    public Integer endDescCheck;

    /**
     * デフォルトの値を持たないコンストラクタ
     */
    public ViewRecurrence() {
        super();
    }

    /**
     * 繰り返しルールを指定するコンストラクタ
     * @param rule 繰り返しルール
     */
    public ViewRecurrence(String rule) {
        super();
        this.rule = rule;
    }

    /**
     * このオブジェクトをParcelに書き込む。
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is rule, until, count, interval and then the three flags, and the private
        // constructor must read them in the same order.
        ParcelUtil.writeNullableString(dest, rule);
        ParcelUtil.writeNullableParcelable(dest, until);
        ParcelUtil.writeNullableInt(dest, count);
        ParcelUtil.writeNullableInt(dest, interval);
        ParcelUtil.writeNullableInt(dest, byCheck);
        ParcelUtil.writeNullableInt(dest, endCheck);
        ParcelUtil.writeNullableInt(dest, endDescCheck);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelからのコンストラクタ
     * @param in
     */
    private ViewRecurrence(Parcel in) {
        rule = ParcelUtil.readNullableString(in);
        // ViewTime's class loader is passed so the nested Parcelable can be rebuilt; a null
        // written here comes back as null.
        until = (ViewTime) ParcelUtil.readNullableParcelable(in, ViewTime.class.getClassLoader());
        count = ParcelUtil.readNullableInt(in);
        interval = ParcelUtil.readNullableInt(in);
        byCheck = ParcelUtil.readNullableInt(in);
        endCheck = ParcelUtil.readNullableInt(in);
        endDescCheck = ParcelUtil.readNullableInt(in);
    }

    /**
     * @see AbstractViewValue#describe()
     */
    @Override
    protected String describe() {
        String describe = "";
        describe += "rRule=" + rule;
        // A null until prints as "null" instead of calling describe on it.
        describe += "Until=" + (until == null ? null : until.describe());
        describe += "Count=" + count;
        // Labels are appended with no separator between fields, so the output reads like
        // "rRule=...Until=...Count=3Interval2".
        describe += "Interval" + interval;
        describe += "ByCheckbtn=" + byCheck;
        describe += "EndCheckBtn=" + endCheck;
        describe += "EndDescCheckBtn=" + endDescCheck;

        return describe;
    }

    /**
     * @see AbstractViewValue#buildString()
     */
    @Override
    protected StringBuilder buildString() {
        StringBuilder builder = new StringBuilder();
        builder.append(nonNullString(rule));
        // A null until adds nothing, while null integers are still passed to integerToString.
        if (until != null) {
            builder.append(until.buildString());
        }
        builder.append(integerToString(count));
        builder.append(integerToString(interval));
        builder.append(integerToString(byCheck));
        builder.append(integerToString(endCheck));
        builder.append(integerToString(endDescCheck));
        return builder;
    }

    /**
     * 繰り返しルールに変換する。
     * @return 繰り返しルール
     */
    public com.google.ical.values.RRule toRecurrence() throws ParseException {
        // Delegates to toRecurrenceRule, so both methods give the same result and throw the same
        // ParseException.
        return this.toRecurrenceRule();
    }

    /**
     * 繰り返しルールに変換する。
     * @return 繰り返しルール
     */
    public com.google.ical.values.RRule toRecurrenceRule() throws ParseException {
        // Only the rule string is parsed into the RRule. A malformed string raises ParseException
        // to the caller.
        return new com.google.ical.values.RRule(rule);
    }

    public static final Parcelable.Creator<ViewRecurrence> CREATOR = new Parcelable.Creator<ViewRecurrence>() {
        @Override
        public ViewRecurrence createFromParcel(Parcel in) {
            return new ViewRecurrence(in);
        }

        @Override
        public ViewRecurrence[] newArray(int size) {
            return new ViewRecurrence[size];
        }
    };
}
