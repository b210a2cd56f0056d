/*
 * Holds one tag with its database row id and a content id, and carries it between a Parcel, the
 * EventTag database row and the screen. writeToParcel and the private constructor keep the same
 * order: rowId, tag, contentId. toEventTag writes a row with an event id and a position supplied
 * by the caller, and fromEventTag reads back rowId and tag.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;

/**
 * タグ：View用。
 */
public class ViewTag extends AbstractViewValue {
    /**
     * _ID
     */
    public Long rowId;

    public String tag;

    public String contentId;

    /**
     * デフォルトの値を持たないコンストラクタ
     */
    public ViewTag() {
        super();
    }

    /**
     * このオブジェクトをParcelに書き込む。
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor must read these three values in this same order.
        ParcelUtil.writeNullableLong(dest, rowId);
        ParcelUtil.writeNullableString(dest, tag);
        ParcelUtil.writeNullableString(dest, contentId);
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
    private ViewTag(Parcel in) {
        // Reads in the order writeToParcel wrote; a change to one side needs the same change on
        // the other.
        rowId = ParcelUtil.readNullableLong(in);
        tag = ParcelUtil.readNullableString(in);
        contentId = ParcelUtil.readNullableString(in);
    }

    /**
     * @see AbstractViewValue#describe()
     */
    @Override
    protected String describe() {
        String describe = "";
        describe += "_id=" + rowId;
        describe += ", tag=" + tag;
        describe += ", contentId=" + contentId;

        return describe;
    }

    /**
     * @see AbstractViewValue#buildString()
     */
    @Override
    protected StringBuilder buildString() {
        StringBuilder builder = new StringBuilder();
        // Fields are appended with no separator, and nulls go through the AbstractViewValue
        // helpers.
        builder.append(longToString(rowId));
        builder.append(nonNullString(tag));
        builder.append(nonNullString(contentId));
        return builder;
    }

    /**
     * EventTagに変換する。
     * @param eventId 予定ID
     * @param sequence 並び順
     * @return EventTag
     */
    public QuatefenContract.EventTag toEventTag(Long eventId, int sequence) {
        // sequence comes from the caller, and contentId is not written to the EventTag.
        QuatefenContract.EventTag eventTag = new QuatefenContract.EventTag();
        eventTag.rowId = this.rowId;
        eventTag.eventId = eventId;
        eventTag.sequence = sequence;
        eventTag.tag = tag;
        return eventTag;
    }

    /**
     * EventTagから変換する。
     * @param eventTag EventTag
     */
    public void fromEventTag(QuatefenContract.EventTag eventTag) {
        // An EventTag carries no content id, so this keeps whatever contentId the instance already
        // had.
        rowId = eventTag.rowId;
        tag = eventTag.tag;
    }

    public static final Parcelable.Creator<ViewTag> CREATOR = new Parcelable.Creator<ViewTag>() {
        @Override
        public ViewTag createFromParcel(Parcel in) {
            return new ViewTag(in);
        }

        @Override
        public ViewTag[] newArray(int size) {
            return new ViewTag[size];
        }
    };
}
