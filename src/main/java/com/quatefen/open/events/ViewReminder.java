/*
 * Represents one reminder: a database row id, a method string and a number of minutes. A DEFAULT
 * is built from the notification kind and QuatefenConstants.DEFAULT_MINUTES. equals and hashCode
 * compare only method and minutes, which lets isOnlyDefault check whether every reminder in a list
 * matches DEFAULT whatever its row id. toEventReminder and fromEventReminder map to and from the
 * database row, and writeToParcel and the private constructor must keep the same field order.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.open.QuatefenConstants;
import com.quatefen.sdk_common.types.NotificationKind;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import java.util.List;

/**
 * リマインダ画面用
 */
public class ViewReminder extends AbstractViewValue implements Cloneable {
    /**
     * デフォルト値
     */
    public static final ViewReminder DEFAULT;
    static {
        // DEFAULT is built once when the class loads, and its rowId stays null.
        DEFAULT = new ViewReminder();
        DEFAULT.method  = NotificationKind.NOTIFICATION.value();
        DEFAULT.minutes = QuatefenConstants.DEFAULT_MINUTES;
    }

    public Long rowId;

    /**
     * 種類
     */
    public String method;

    /**
     * 分
     */
    public Integer minutes;

    /**
     * デフォルトの値を持たないコンストラクタ
     */
    public ViewReminder() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns copy(), so no CloneNotSupportedException is ever thrown from here.
        return copy();
    }

    /**
     * このオブジェクトをParcelに書き込む。
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is rowId, method, minutes, and the private constructor reads them in the same
        // order.
        ParcelUtil.writeNullableLong(dest, rowId);
        ParcelUtil.writeNullableString(dest, method);
        ParcelUtil.writeNullableInt(dest, minutes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelからのコンストラクタ
     *
     * @param in
     */
    private ViewReminder(Parcel in) {
        rowId = ParcelUtil.readNullableLong(in);
        method = ParcelUtil.readNullableString(in);
        minutes = ParcelUtil.readNullableInt(in);
    }

    /**
     * 複製する
     * @return 複製
     */
    public ViewReminder copy() {
        // Every field holds an immutable value, so copying the references gives an independent
        // copy.
        ViewReminder obj = new ViewReminder();
        obj.rowId = rowId;
        obj.method = method;
        obj.minutes = minutes;
        return obj;
    }

    /**
     * @see AbstractViewValue#describe()
     */
    @Override
    protected String describe() {
        String describe = "";
        describe += "_id=" + rowId;
        describe += ", method=" + method;
        describe += ", minutes=" + minutes;

        return describe;
    }

    /**
     * @see AbstractViewValue#buildString()
     */
    @Override
    protected StringBuilder buildString() {
        StringBuilder builder = new StringBuilder();
        builder.append(longToString(rowId));
        builder.append(nonNullString(method));
        builder.append(integerToString(minutes));
        return builder;
    }

    @Override
    public String toString() {
        // Fields are joined with "@@", and null prints as "null"; rowId 3, a null method and 10
        // minutes give "3@@null@@10".
        return (rowId == null ? "null" : rowId.toString()) + "@@"
                + (method == null ? "null" : method) + "@@"
                + (minutes == null ? "null" : minutes.toString());
    }

    @Override
    public int hashCode() {
        // rowId is left out and an empty method hashes like null, matching equals.
        int result = method == null || method.isEmpty() ? 0 : method.hashCode();
        return 31 * result + (minutes == null ? 0 : minutes.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        // Objects that are not ViewReminders are left to the superclass equals.
        if (!(o instanceof ViewReminder)) {
            return super.equals(o);
        }
        ViewReminder obj = (ViewReminder) o;
        // Only method and minutes are compared, and rowId takes no part. When they differ, the
        // result is not false straight away but whatever super.equals gives for the pair.
        return ValueUtils.equalsIgnoringEmpty(method, obj.method)
                && ValueUtils.equalsNullable(minutes, obj.minutes) ? true : super.equals(o);
    }

    /**
     * EventReminderに変換する。
     * @param eventId 予定ID
     * @return EventReminder
     */
    public QuatefenContract.EventReminder toEventReminder(Long eventId) {
        QuatefenContract.EventReminder reminder = new QuatefenContract.EventReminder();
        reminder.rowId = rowId;
        // eventId comes from the caller, and the other three fields are copied as they are.
        reminder.eventId = eventId;
        reminder.method = method;
        reminder.minutes = minutes;
        return reminder;
    }

    /**
     * EventReminderから変換する。
     * @param reminder EventReminder
     */
    public void fromEventReminder(QuatefenContract.EventReminder reminder) {
        rowId = reminder.rowId;
        method = reminder.method;
        minutes = reminder.minutes;
    }

    /**
     * リマインダリストがデフォルト値だけで構成されているかどうかを取得する
     * @param list リマインダリスト
     * @return リマインダリストがデフォルト値だけで構成されている場合true。それ以外はfalse
     */
    public static boolean isOnlyDefault(List<ViewReminder> list) {
        // A null or empty list gives false, so the check needs at least one reminder.
        if (list == null || list.isEmpty()) {
            return false;
        }

        int count = 0;
        for (ViewReminder reminder : list) {
            // DEFAULT.equals ignores rowId, so reminders already stored with a row id still count
            // when their method and minutes match.
            if (ViewReminder.DEFAULT.equals(reminder)) {
                count++;
            }
        }
        // True only when every element matched. For three reminders of which two match, count is 2
        // and size is 3, so the result is false.
        return count > 0 && list.size() == count;
    }

    public static final Parcelable.Creator<ViewReminder> CREATOR = new Parcelable.Creator<ViewReminder>() {
        @Override
        public ViewReminder createFromParcel(Parcel in) {
            return new ViewReminder(in);
        }

        @Override
        public ViewReminder[] newArray(int size) {
            return new ViewReminder[size];
        }
    };
}
