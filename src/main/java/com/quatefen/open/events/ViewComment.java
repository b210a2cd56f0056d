/*
 * Holds one comment in a form a screen can keep and pass between Android components: an id, a
 * rating, a list of ViewContent items, a posting time, an author and two permission flags.
 * fromData builds it from a Comment model and toData builds a Comment back, with each nested part
 * converting itself through its own fromData and toData. Instances travel in a Parcel, so
 * writeToParcel and the private Parcel constructor must keep the same field order; the nested User
 * and Datetime classes follow the same pattern. copy, which clone also returns, gives a new
 * top-level list and fresh User and Datetime objects.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.http.data.model.Comment;
import com.quatefen.sdk_common.http.data.model.DateTime;
import com.quatefen.sdk_common.http.data.model.ContentItem;
import com.quatefen.sdk_common.http.data.model.Person;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * コメント：View用。
 */
public class ViewComment extends AbstractViewValue implements Cloneable {
    /**
     * コメントID
     */
    public String commentId;
    /**
     * 評価
     */
    public Integer rating;
    /**
     * 表示内容
     */
    public ArrayList<ViewContent> contents;
    /**
     * 投稿日時
     */
    public Datetime date;
    /**
     * 投稿者
     */
    public User user;
    /**
     * 編集可否
     */
    public Boolean canModify;
    /**
     * 削除可否
     */
    public Boolean canDelete;

    /**
     * コンストラクタ
     */
    public ViewComment() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns copy() instead of calling Object.clone, so it never throws
        // CloneNotSupportedException even though the signature allows it, and the result is
        // exactly as deep as copy makes it.
        return copy();
    }

    /**
     * このオブジェクトをParcelに書き込む。
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back one for one.
        // Adding, removing or reordering a field here needs the same change there, or every later
        // value is read from the wrong slot.
        ParcelUtil.writeNullableString(dest, commentId);
        ParcelUtil.writeNullableInt(dest, rating);
        // A 0/1 marker is written before the list so the reader can tell a null list apart, since
        // nothing else for the list is written when it is null.
        dest.writeInt(contents == null ? 0 : 1);
        if (contents != null) {
            dest.writeTypedList(contents);
        }
        ParcelUtil.writeNullableParcelable(dest, date);
        ParcelUtil.writeNullableParcelable(dest, user);
        ParcelUtil.writeNullableBoolean(dest, canModify);
        ParcelUtil.writeNullableBoolean(dest, canDelete);
    }

    /**
     * Parcelからインスタンスを復元する。
     * @param in
     */
    private ViewComment(Parcel in) {
        // Reads in exactly the order writeToParcel wrote: id, rating, list marker and list, date,
        // user, then the two flags.
        commentId = ParcelUtil.readNullableString(in);
        rating = ParcelUtil.readNullableInt(in);
        // A marker of 0 means contents was null when written and no list data follows. Any other
        // value means a typed list of ViewContent follows.
        if (in.readInt() == 0) {
            contents = null;
        } else {
            contents = in.createTypedArrayList(ViewContent.CREATOR);
        }
        // The class loader of the concrete type is passed so the nested Parcelable can be rebuilt.
        // The cast holds as long as writeToParcel put a Datetime, or null, in this slot, and the
        // same goes for User on the next line.
        date = (Datetime) ParcelUtil.readNullableParcelable(in, Datetime.class.getClassLoader());
        user = (User) ParcelUtil.readNullableParcelable(in, User.class.getClassLoader());
        canModify = ParcelUtil.readNullableBoolean(in);
        canDelete = ParcelUtil.readNullableBoolean(in);
    }

    /**
     * コピーを生成する。
     */
    public ViewComment copy() {
        ViewComment obj = new ViewComment();
        obj.commentId = commentId;
        obj.rating = rating;
        // The list object is new, but the ViewContent items in it are the same objects as in this
        // instance. Adding or removing items in one copy does not affect the other, while changing
        // a field of an item shows in both.
        obj.contents = (contents == null ? null : new ArrayList<>(contents));
        // Date and user are copied through their own copy methods, so the result shares no
        // Datetime or User with this instance.
        obj.date = (date == null ? null : date.copy());
        obj.user = (user == null ? null : user.copy());
        obj.canModify = canModify;
        obj.canDelete = canDelete;
        return obj;
    }

    /**
     * @see AbstractViewValue#describe()
     */
    @Override
    protected String describe() {
        // contentStr joins each item's describe text with commas and puts none before the first;
        // for two items that describe as a and b it becomes "a,b".
        String contentStr = "";
        int i=0;
        if (contents != null) {
            for(ViewContent vc : contents) {
                contentStr = contentStr + (i==0?"":",") + vc.describe();
                i++;
            }
        }
        String describe = "";
        describe += "id=" + commentId;
        describe += ", rating=" + rating;
        // A null contents, date or user is left out of the text entirely, while a null id, rating
        // or flag still prints as "null".
        describe += (contents == null ? "" : ", contents=[" + contentStr + "]");
        describe += (date == null ? "" : ", date={" + date.describe() + "}");
        describe += (user == null ? "" : ", user={" + user.describe() + "}");
        describe += ", canModify=" + canModify;
        describe += ", canDelete=" + canDelete;

        return describe;
    }

    /**
     * @see AbstractViewValue#buildString()
     */
    @Override
    protected StringBuilder buildString() {
        // Appends every field with no separators between them. Null nested objects add nothing,
        // and the other fields go through the nonNullString, integerToString and booleanToString
        // helpers of AbstractViewValue.
        StringBuilder builder = new StringBuilder();
        builder.append(nonNullString(commentId));
        builder.append(integerToString(rating));
        if (contents != null) {
            for (ViewContent vc : contents) {
                builder.append(vc.buildString());
            }
        }
        builder.append(date == null ? "" : date.buildString());
        builder.append(user == null ? "" : user.buildString());
        builder.append(booleanToString(canModify));
        builder.append(booleanToString(canDelete));
        return builder;
    }

    /**
     * データを設定
     * @param comment
     */
    public void fromData(Comment comment) {
        // A null comment clears every field to null instead of throwing.
        commentId = (comment == null ? null : comment.id);
        rating = (comment == null ? null : comment.rating);
        
        // contents stays null both for a null list and for an empty one, so a Comment with an
        // empty contents list comes back from toData with contents null.
        contents = null;
        if (comment != null && comment.contents != null && !comment.contents.isEmpty()) {
            contents = new ArrayList<>();
            // Each ContentItem becomes a ViewContent through ViewContent.fromData, which stores
            // the item's value as a JSON string; the list order is kept.
            for (ContentItem content : comment.contents) {
                ViewContent item = new ViewContent();
                item.fromData(content);
                contents.add(item);
            }
        }
        
        date = null;
        if (comment != null && comment.date != null) {
            date = new Datetime();
            date.fromData(comment.date);
        }
        
        user = null;
        // User.fromData reads its argument without a null check, so this check is what keeps a
        // comment with no user from failing.
        if (comment != null && comment.user != null) {
            user = new User();
            user.fromData(comment.user);
        }
        
        canModify = (comment == null ? null : comment.canModify);
        canDelete = (comment == null ? null : comment.canDelete);
    }

    /**
     * コメントを生成する。
     * @return
     */
    public Comment toData() {
        // Only id, user, date, rating and contents are set on the new Comment; canModify and
        // canDelete are not written to it.
        Comment comment = new Comment();
        comment.id = commentId;
        comment.user = (user == null ? null : user.toData());
        comment.date = (date == null ? null : date.toData());
        comment.rating = rating;
        comment.contents = null;
        // A null list stays null and an empty list gives an empty list. Each ViewContent.toData
        // parses its JSON string back into a JsonNode.
        if (contents != null) {
            comment.contents = new ArrayList<ContentItem>();
            for (ViewContent content : contents) {
                comment.contents.add(content.toData());
            }
        }
        return comment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the static field the Android Parcelable mechanism looks up to rebuild ViewComment
     * instances and to make arrays of them.
     */
    public static final Parcelable.Creator<ViewComment> CREATOR = new Parcelable.Creator<ViewComment>() {
        @Override
        public ViewComment createFromParcel(Parcel in) {
            return new ViewComment(in);
        }

        @Override
        public ViewComment[] newArray(int size) {
            return new ViewComment[size];
        }
    };

    /**
     * 投稿者：View用。
     */
    public static class User extends AbstractViewValue implements Cloneable {
        /**
         * アカウント
         */
        public String account;
        /**
         * 表示名
         */
        public String name;
        /**
         * アバター
         */
        public String avatar;
        /**
         * AUTHNID
         */
        public String authnId;

        /**
         * コンストラクタ
         */
        public User() {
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
            // Four nullable strings, in the order the private constructor reads them back.
            ParcelUtil.writeNullableString(dest, account);
            ParcelUtil.writeNullableString(dest, name);
            ParcelUtil.writeNullableString(dest, avatar);
            ParcelUtil.writeNullableString(dest, authnId);
        }

        /**
         * Parcelからインスタンスを復元する。
         * @param in
         */
        private User(Parcel in) {
            account = ParcelUtil.readNullableString(in);
            name = ParcelUtil.readNullableString(in);
            avatar = ParcelUtil.readNullableString(in);
            authnId = ParcelUtil.readNullableString(in);
        }

        /**
         * コピーを作成する。
         */
        public User copy() {
            // All four fields are Strings, which are immutable, so copying the references gives a
            // fully independent copy.
            User obj = new User();
            obj.account = account;
            obj.name = name;
            obj.avatar = avatar;
            obj.authnId = authnId;
            return obj;
        }

        /**
         * @see AbstractViewValue#describe()
         */
        @Override
        protected String describe() {
            String describe = "";
            describe += "account=" + account;
            describe += ", name=" + name;
            describe += ", avatar=" + avatar;
            describe += ", authnId=" + authnId;

            return describe;
        }

        /**
         * @see AbstractViewValue#buildString()
         */
        @Override
        protected StringBuilder buildString() {
            StringBuilder builder = new StringBuilder();
            builder.append(nonNullString(account));
            builder.append(nonNullString(name));
            builder.append(nonNullString(avatar));
            builder.append(nonNullString(authnId));
            return builder;
        }

        /**
         * 投稿者データを生成する。
         * @return
         */
        public Person toData() {
            // Builds a new Person with the same four values; nothing is shared but the immutable
            // strings.
            Person person = new Person();
            person.account = account;
            person.name = name;
            person.avatar = avatar;
            person.authnId = authnId;
            return person;
        }

        /**
         * データを設定
         * @param person
         */
        public void fromData(Person person) {
            // person must not be null. ViewComment.fromData only calls this when comment.user is
            // non-null.
            account = person.account;
            name = person.name;
            avatar = person.avatar;
            authnId = person.authnId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Rebuilds User objects through the private Parcel constructor, including the one read
         * inside the ViewComment Parcel constructor.
         */
        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
            @Override
            public User createFromParcel(Parcel in) {
                return new User(in);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }

    /**
     * 時間：View用。
     */
    public static class Datetime extends AbstractViewValue implements Cloneable {
        /**
         * タイムゾーン
         */
        public String timezone;
        /**
         * 時間あり日時
         */
        public String datetime;
        /**
         * 終日日付
         */
        public String date;

        /**
         * コンストラクタ
         */
        public Datetime() {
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
            // Order is timezone, datetime, date, and the private constructor must read them in the
            // same order.
            ParcelUtil.writeNullableString(dest, timezone);
            ParcelUtil.writeNullableString(dest, datetime);
            ParcelUtil.writeNullableString(dest, date);
        }

        /**
         * Parcelからインスタンスを復元する。
         * @param in
         */
        private Datetime(Parcel in) {
            timezone = ParcelUtil.readNullableString(in);
            datetime = ParcelUtil.readNullableString(in);
            date = ParcelUtil.readNullableString(in);
        }

        /**
         * コピーを作成する。
         */
        public Datetime copy() {
            // All three fields are immutable Strings, so this copy shares no mutable state with
            // the original.
            Datetime obj = new Datetime();
            obj.timezone = timezone;
            obj.datetime = datetime;
            obj.date = date;
            return obj;
        }

        /**
         * @see AbstractViewValue#describe()
         */
        @Override
        protected String describe() {
            String describe = "";
            describe += "timezone=" + timezone;
            describe += ", datetime=" + datetime;
            describe += ", date=" + date;

            return describe;
        }

        /**
         * @see AbstractViewValue#buildString()
         */
        @Override
        protected StringBuilder buildString() {
            StringBuilder builder = new StringBuilder();
            builder.append(nonNullString(timezone));
            builder.append(nonNullString(datetime));
            builder.append(nonNullString(date));
            return builder;
        }

        /**
         * 時間データを生成する。
         * @return
         */
        public DateTime toData() {
            // The local variable has the same name as the field. this.datetime refers to the
            // field, and the unqualified name refers to the new DateTime.
            DateTime datetime = new DateTime();
            datetime.timezone = timezone;
            datetime.datetime = this.datetime;
            datetime.date = date;
            return datetime;
        }

        /**
         * データを設定
         * @param datetime
         */
        public void fromData(DateTime datetime) {
            // A null argument clears all three fields to null instead of throwing.
            timezone = (datetime == null ? null : datetime.timezone);
            this.datetime = (datetime == null ? null : datetime.datetime);
            date = (datetime == null ? null : datetime.date);
        }

        /**
         * タイムスタンプを生成する。
         * @return
         */
        public Long toTimestamp() {
            try {
                // A null timezone falls back to GMT. TimeZone.getTimeZone also returns GMT for an
                // ID it does not recognise, so an unknown zone name does not throw here.
                TimeZone tz = (timezone == null ? TimeZone.getTimeZone("GMT") : TimeZone.getTimeZone(timezone));
                // The date field is used when it is non-empty, even if datetime is also set. The
                // two parse calls differ only in the second argument passed to
                // TimeUtils2.parseDate.
                if (!TextUtils.isEmpty(date)) {
                    return TimeUtils2.parseDate(date, false, false, tz);
                } else
                if (!TextUtils.isEmpty(this.datetime)) {
                    return TimeUtils2.parseDate(this.datetime, true, false, tz);
                }
            } catch (ParseException e) {
                // A parse failure is logged only in debug builds. The method then returns null,
                // the same result as when both strings are empty.
                if (AppBuildConfig.debugEnabled) Log.e(getClass().getSimpleName(), "Failed to parse: " + this.datetime + " or " + date);
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Datetime> CREATOR = new Parcelable.Creator<Datetime>() {
            @Override
            public Datetime createFromParcel(Parcel in) {
                return new Datetime(in);
            }

            @Override
            public Datetime[] newArray(int size) {
                return new Datetime[size];
            }
        };
    }
}
