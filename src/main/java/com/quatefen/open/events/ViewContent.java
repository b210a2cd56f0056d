/*
 * Holds one content item: a database row id, a type string, the item's value kept as a JSON
 * string, a local value and a content id. It converts in two directions. fromData and toData map
 * to the ContentItem network model, turning the value into and out of JSON, while fromEventContent
 * and toEventContent map to the database row, with toEventContent also filling searchText through
 * extractText. extractText resolves the type through ContentType and pulls readable text out of
 * TEXT and WEBLINK values. writeToParcel and the private Parcel constructor must keep the same
 * field order.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.open.util.ContentHelper;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.http.data.model.ContentItem;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import java.util.ArrayList;
import java.util.List;

/**
 * コンテンツ：View用。
 */
public class ViewContent extends AbstractViewValue {
    public Long rowId;

    public String type;

    public String value;

    public String localValue;

    public String contentId;

    /**
     * デフォルトの値を持たないコンストラクタ
     */
    public ViewContent() {
        super();
    }

    /**
     * タイプを指定して新しいインスタンスを生成する
     * @param type 種類
     */
    public ViewContent(String type) {
        // Passes a null content id; rowId, value and localValue start out null.
        this(type, null);
    }

    /**
     * タイプ・コンテンツIDを指定して新しいインスタンスを生成する
     * @param type 種類
     * @param contentId コンテンツID
     */
    public ViewContent(String type, String contentId) {
        this.type = type;
        this.contentId = contentId;
    }

    /**
     * このオブジェクトをParcelに書き込む。
     * @param dest 書き込み先
     * @see android.os.Parcelable#writeToParcel(Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is rowId, type, value, localValue, contentId, and the private Parcel
        // constructor must read them in the same order.
        ParcelUtil.writeNullableLong(dest, rowId);
        ParcelUtil.writeNullableString(dest, type);
        ParcelUtil.writeNullableString(dest, value);
        ParcelUtil.writeNullableString(dest, localValue);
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
    private ViewContent(Parcel in) {
        // Reads in exactly the order writeToParcel wrote; a change to one side needs the same
        // change on the other.
        rowId = ParcelUtil.readNullableLong(in);
        type = ParcelUtil.readNullableString(in);
        value = ParcelUtil.readNullableString(in);
        localValue = ParcelUtil.readNullableString(in);
        contentId = ParcelUtil.readNullableString(in);
    }

    /**
     * @see AbstractViewValue#describe()
     */
    @Override
    protected String describe() {
        String describe = "";
        describe += "_id=" + rowId;
        describe += ", type=" + type;
        describe += ", value=" + value;
        describe += ", localValue=" + localValue;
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
        builder.append(nonNullString(type));
        builder.append(nonNullString(value));
        builder.append(nonNullString(localValue));
        builder.append(nonNullString(contentId));
        return builder;
    }

    /**
     * EventContentに変換する。
     * @param parentId イベントのID
     * @param sequence 順序
     * @return EventContent
     */
    public QuatefenContract.EventContent toEventContent(Long parentId, int sequence) {
        // Content fields are stored in the EventContent fields of the same name, and the extracted
        // plain text in searchText.
        QuatefenContract.EventContent eventContent = new QuatefenContract.EventContent();
        eventContent.rowId = rowId;
        eventContent.eventId = parentId;
        eventContent.contentId = contentId;
        // sequence is the position the caller passes in and is not kept in this object, so the
        // stored order depends entirely on the caller.
        eventContent.sequence = sequence;
        eventContent.type = type;
        eventContent.value = value;
        eventContent.localValue = localValue;
        // extractText throws a RuntimeException for a resolved content type that its switch does
        // not handle, and that exception propagates out of this method.
        eventContent.searchText = extractText();
        return eventContent;
    }

    /**
     * EventContentから変換する。
     * @param eventContent EventContent
     */
    public void fromEventContent(QuatefenContract.EventContent eventContent) {
        // searchText is not read back. The text is derived from value and rebuilt on each
        // toEventContent call.
        rowId = eventContent.rowId;
        contentId = eventContent.contentId;
        type = eventContent.type;
        value = eventContent.value;
        localValue = eventContent.localValue;
    }

    /**
     * データを設定
     * @param content
     */
    public void fromData(ContentItem content) {
        // rowId and localValue are cleared because a ContentItem carries neither; only id, type
        // and value are taken from it.
        rowId = null;
        contentId = content.id;
        type = content.type;
        // The item's value is serialized to a JSON string here, and toData parses that string
        // back.
        value = JsonUtils.toJson(content.value);
        localValue = null;
    }

    /**
     * コンテンツアイテムを生成する。
     * @return
     */
    public ContentItem toData() {
        ContentItem content = new ContentItem();
        content.id = contentId;
        content.type = type;
        // The string is parsed into a generic JsonNode, not into a typed object.
        content.value = JsonUtils.fromJson(value, com.fasterxml.jackson.databind.JsonNode.class);
        return content;
    }

    /**
     * コンテンツからテキストを抜き出す。
     * @return テキスト
     */
    private String extractText() {
        // A type string that valueOfSelf does not map gives null, and then no text is extracted at
        // all.
        ContentType tipe = ContentType.valueOfSelf(type);
        if (tipe == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        // Only TEXT and WEBLINK contribute text. BREAK, PHOTO and QUATEFEN_PHOTO contribute nothing,
        // and any other type throws.
        switch (tipe) {
            case TEXT: {
                // ContentHelper.parseBody reads the TEXT value. A null result, or text that is
                // empty after line-break replacement, adds nothing.
                ContentItems.TextItem text = ContentHelper.parseBody(value);
                if (text != null) {
                    String s = normalizeLineBreaks(text.text);
                    if (!TextUtils.isEmpty(s)) {
                        result.add(s);
                    }
                }
                break;
            }
            case BREAK: {
                break;
            }
            case PHOTO: {
                break;
            }
            case WEBLINK: {
                // For a weblink, the url is added first and the appearance text second, each only
                // when it is non-empty after line breaks are replaced.
                ContentItems.WeblinkItem weblink = ContentHelper.parseTag(value);
                if (weblink != null) {
                    String url = normalizeLineBreaks(weblink.url);
                    if (!TextUtils.isEmpty(url)) {
                        result.add(url);
                    }
                    if (weblink.appearance != null) {
                        String text = normalizeLineBreaks(weblink.appearance.text);
                        if (!TextUtils.isEmpty(text)) {
                            result.add(text);
                        }
                    }
                }
                break;
            }
            case QUATEFEN_PHOTO: {
                break;
            }
            default: {
                throw new RuntimeException(String.format("Unimplemented type. [%s (%s)]", tipe.name(), tipe.value()));
            }
        }
        // Parts are joined with single spaces, and an empty list gives null, not "". For a weblink
        // with url "a\nb" and text "c", the result is "a b c".
        return result.size() > 0 ? TextUtils.join(" ", result) : null;
    }

    private static String normalizeLineBreaks(String text) {
        // Both null and empty input give null, which the callers treat as nothing to add.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // CRLF is replaced before LF so a Windows line break becomes a single space; "x\r\ny"
        // gives "x y", where doing LF first would leave a "\r" behind.
        text = text.replace("\r\n", " ");
        text = text.replace("\n", " ");
        return text;
    }

    /**
     * Rebuilds ViewContent objects through the private Parcel constructor, including those read by
     * createTypedArrayList in ViewComment.
     */
    public static final Parcelable.Creator<ViewContent> CREATOR = new Parcelable.Creator<ViewContent>() {
        @Override
        public ViewContent createFromParcel(Parcel in) {
            return new ViewContent(in);
        }

        @Override
        public ViewContent[] newArray(int size) {
            return new ViewContent[size];
        }
    };
}
