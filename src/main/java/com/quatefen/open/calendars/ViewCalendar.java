package com.quatefen.open.calendars;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.LruCache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.util.CalendarHelper;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.a.AccessLevel;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.EntryType;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.model.ThemeSettings;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View model for one calendar, built from a Quatefen row, a Google row or a server resource. It
 * parcels its fields in a fixed order and keeps static LRU caches for calendars and for
 * subscription and stray lookups.
 */
public class ViewCalendar extends AbstractViewValue implements Cloneable {

    /**
     * 購読中カレンダーキャッシュ
     */
    private static final LruCache<String, Boolean> subscriptionCache = new LruCache<String, Boolean>(64);

    /**
     * 迷子カレンダーキャッシュ
     */
    private static final LruCache<String, Boolean> strayCache = new LruCache<String, Boolean>(64);

    /**
     * カレンダー情報キャッシュ
     */
    @Deprecated
    private static final LruCache<String, ViewCalendar> calendarCache = new LruCache<String, ViewCalendar>(100);

    /**
     * カレンダーキャッシュをクリアする
     */
    @Deprecated
    public static void clearCache() {
        // Evicts under the same lock the loaders use, so a clear cannot interleave with a
        // check-then-put in getCalendar.
        synchronized(calendarCache) {
            calendarCache.evictAll();
        }
    }

    /**
     * 指定したカレンダキーのカレンダー情報を取得する
     * @param context
     * @param calendarId カレンダーID
     * @return カレンダー
     */
    @Deprecated
    public static ViewCalendar getCalendar(Context context, CalendarId calendarId) {
        // A null id returns null. Otherwise the key is CalendarId.toKey(), the same key the two
        // fromCalendar overloads use, so all three share entries.
        if(calendarId == null) {
            return null;
        }
        String key = calendarId.toKey();
        ViewCalendar calendar = calendarCache.get(key);
        if(calendar == null) {
            // Double-checked lookup. The outer get is lock-free, and only a miss takes the lock
            // and re-reads, so concurrent misses for the same key hit the database once.
            synchronized (calendarCache) {
                calendar = calendarCache.get(key);
                if(calendar == null) {
                    //from SQL
                    if(calendarId.isGoogle()) {
                        //GOOGLEカレンダー
                        GcalContract.Calendar gCal = DaoManager.getDao(GcalContract.Calendar.class).findById(context, calendarId.calendarValue);
                        // A missing row caches nothing and returns null, so later calls for the
                        // same id query again. Ids that are neither Google nor Quatefen type also
                        // return null.
                        if(gCal != null) {
                            calendar = new ViewCalendar();
                            calendar.fillFromGcal(gCal);
                            calendarCache.put(key, calendar);
                        }
                    } else if(calendarId.isQuatefenType()) {
                        //Jorteカレンダー
                        QuatefenContract.Calendar jCal = DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, calendarId.calendarValue);
                        if(jCal != null) {
                            calendar = new ViewCalendar();
                            calendar.fillFromQuatefen(jCal);
                            calendarCache.put(key, calendar);
                        }
                    }
                }
            }
        }
        return calendar;
    }

    /**
     * 指定したカレンダキーのカレンダー情報を取得する
     * @param context
     * @param calendarType カレンダタイプ
     * @param calendarId カレンダーID
     * @return カレンダー
     */
    @Deprecated
    public static ViewCalendar find(Context context, String calendarType, Long calendarId) {
        // An empty type or a null id returns null without touching the cache.
        if(!TextUtils.isEmpty(calendarType) && calendarId != null) {
            CalendarId key = new CalendarId(calendarType, calendarId);
            return getCalendar(context, key);
        }
        return null;
    }

    /**
     * The legacy entry type (calendar, task, diary) that a Quatefen calendar is linked to: the
     * value of its calendar_extended_properties row under the legacy key, or null without one.
     */
    public static String getLinkedSource(QuatefenContract.Calendar calendar) {
        if (calendar == null || calendar.rowId == null) {
            return null;
        }
        QuatefenContract.CalendarExtendedProperty property = DaoManager.getDao(QuatefenContract.CalendarExtendedProperty.class).findFirst(
                com.quatefen.sdk_common.LibApplication.getInstance(), "calendar_id=? AND key=?",
                com.quatefen.sdk_db.sql.SqlUtils.valuesToStringArray(calendar.rowId, com.quatefen.sdk_db.CalendarDatabaseHelper2.LEGACY_EXTENSION_KEY), null);
        return property == null ? null : property.value;
    }

    /**
     * Jorteカレンダーからカレンダー情報に変換する
     * @param ecal Jorteカレンダー
     * @return カレンダー
     */
    @Deprecated
    public static ViewCalendar fromCalendar(QuatefenContract.Calendar ecal) {
        if(ecal == null) {
            return null;
        }
        String key = new CalendarId(ecal).toKey();
        ViewCalendar calendar = calendarCache.get(key);
        // The cached entry is rebuilt when it is missing, has no lastModified, or its lastModified
        // differs from the row's syncLastModified. Otherwise the cached object itself is returned, so
        // callers share it and should copy() before mutating.
        if (calendar == null || calendar.lastModified == null || !calendar.lastModified.equals(ecal.syncLastModified)) {
            synchronized (calendarCache) {
                // There is no re-check inside the lock, so each caller that saw a stale entry
                // builds its own object. The lock only serialises the put, and the last put wins.
                calendar = new ViewCalendar();
                calendar.fillFromQuatefen(ecal);
                calendarCache.put(key, calendar);
            }
        }
        return calendar;
    }

    /**
     * Googleカレンダーからカレンダー情報に変換する
     * @param gcal Googleカレンダー
     * @return カレンダー
     */
    @Deprecated
    public static ViewCalendar fromCalendar(GcalContract.Calendar gcal) {
        if(gcal == null) {
            return null;
        }
        String key = new CalendarId(gcal).toKey();
        ViewCalendar calendar = calendarCache.get(key);
        // Unlike fromCalendar(QuatefenContract.Calendar), a cached Google entry is returned as is whenever one exists, with no
        // comparison against the row. Only eviction or clearCache() replaces it.
        if (calendar == null) {
            synchronized (calendarCache) {
                calendar = new ViewCalendar();
                calendar.fillFromGcal(gcal);
                calendarCache.put(key, calendar);
            }
        }
        return calendar;
    }

    public Long       id;
    public String     name;
    public String     description;
    public String     timezone;
    public String     calendarSystem;
    public ArrayList<String> tags;
    public String     sourceType;
    public String     extension;
    public ViewQuatefenCalendarExt ext;
    public String     syncId;
    public String     externalId;
    public String     productId;
    public String     ownerAccount;
    public String     ownerName;
    public String     ownerAvatar;
    public String     ownerAuthnId;
    public String     accessLevel;
    public Boolean    isMain;
    public Boolean    isPublic;
    public Boolean    isMine;
    public Boolean    isShared;
    public Boolean    invited;
    public Boolean    subscribing;
    public Boolean    permitUpdate;
    public Boolean    permitDelete;
    public Boolean    permitManage;
    /** Sharing allowed by the server; null when it gives no flag (no restriction). */
    public Boolean    permitShare;
    @Deprecated
    public Boolean    permitCreate;
    public Long       created;
    public String     creatorAccount;
    public String     creatorName;
    public String     creatorAvatar;
    public String     creatorAuthnId;
    public Long       lastModified;
    public String     lastModifierAccount;
    public String     lastModifierName;
    public String     lastModifierAvatar;
    public String     lastModifierAuthnId;
    public Long       referred;
    public Integer    color;

    public ViewCalendar() {
    }

    /**
     * Delegates to copy() instead of super.clone(), so CloneNotSupportedException is never thrown
     * from here and the list and extension are copied rather than shared.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public static final Creator<ViewCalendar> CREATOR = new Creator<ViewCalendar>() {
        public ViewCalendar createViewCalendar(Parcel in) {
            return new ViewCalendar(in);
        }

        public ViewCalendar[] createViewCalendarArray(int size) {
            return new ViewCalendar[size];
        }

        @Override
        public ViewCalendar createFromParcel(Parcel in) {
            return createViewCalendar(in);
        }

        @Override
        public ViewCalendar[] newArray(int i) {
            return createViewCalendarArray(i);
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, one nullable helper per field.
     * Adding, removing or reordering a field on only one side shifts every later read and corrupts
     * the rest of the object.
     */
    private ViewCalendar(Parcel in) {
        id = ParcelUtil.readNullableLong(in);
        name = ParcelUtil.readNullableString(in);
        description = ParcelUtil.readNullableString(in);
        timezone = ParcelUtil.readNullableString(in);
        calendarSystem = ParcelUtil.readNullableString(in);
        tags = ParcelUtil.readNullableStringList(in);
        sourceType = ParcelUtil.readNullableString(in);
        extension = ParcelUtil.readNullableString(in);
        ext = (ViewQuatefenCalendarExt)ParcelUtil.readNullableParcelable(in, ViewQuatefenCalendarExt.class.getClassLoader());
        syncId = ParcelUtil.readNullableString(in);
        externalId = ParcelUtil.readNullableString(in);
        productId = ParcelUtil.readNullableString(in);
        ownerAccount = ParcelUtil.readNullableString(in);
        ownerName = ParcelUtil.readNullableString(in);
        ownerAvatar = ParcelUtil.readNullableString(in);
        ownerAuthnId = ParcelUtil.readNullableString(in);
        accessLevel = ParcelUtil.readNullableString(in);
        isMain = ParcelUtil.readNullableBoolean(in);
        isPublic = ParcelUtil.readNullableBoolean(in);
        isMine = ParcelUtil.readNullableBoolean(in);
        isShared = ParcelUtil.readNullableBoolean(in);
        invited = ParcelUtil.readNullableBoolean(in);
        subscribing = ParcelUtil.readNullableBoolean(in);
        permitUpdate = ParcelUtil.readNullableBoolean(in);
        permitDelete = ParcelUtil.readNullableBoolean(in);
        permitManage = ParcelUtil.readNullableBoolean(in);
        permitShare = ParcelUtil.readNullableBoolean(in);
        permitCreate = ParcelUtil.readNullableBoolean(in);
        created = ParcelUtil.readNullableLong(in);
        creatorAccount = ParcelUtil.readNullableString(in);
        creatorName = ParcelUtil.readNullableString(in);
        creatorAvatar = ParcelUtil.readNullableString(in);
        creatorAuthnId = ParcelUtil.readNullableString(in);
        lastModified = ParcelUtil.readNullableLong(in);
        lastModifierAccount = ParcelUtil.readNullableString(in);
        lastModifierName = ParcelUtil.readNullableString(in);
        lastModifierAvatar = ParcelUtil.readNullableString(in);
        lastModifierAuthnId = ParcelUtil.readNullableString(in);
        referred = ParcelUtil.readNullableLong(in);
        color = ParcelUtil.readNullableInt(in);
    }

    /**
     * The write order here is the wire format read back by the Parcel constructor. Keep the two
     * lists in step. The cached entryType is not written and is recomputed after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeNullableLong(dest, id);
        ParcelUtil.writeNullableString(dest, name);
        ParcelUtil.writeNullableString(dest, description);
        ParcelUtil.writeNullableString(dest, timezone);
        ParcelUtil.writeNullableString(dest, calendarSystem);
        ParcelUtil.writeNullableStringList(dest, tags);
        ParcelUtil.writeNullableString(dest, sourceType);
        ParcelUtil.writeNullableString(dest, extension);
        ParcelUtil.writeNullableParcelable(dest, ext);
        ParcelUtil.writeNullableString(dest, syncId);
        ParcelUtil.writeNullableString(dest, externalId);
        ParcelUtil.writeNullableString(dest, productId);
        ParcelUtil.writeNullableString(dest, ownerAccount);
        ParcelUtil.writeNullableString(dest, ownerName);
        ParcelUtil.writeNullableString(dest, ownerAvatar);
        ParcelUtil.writeNullableString(dest, ownerAuthnId);
        ParcelUtil.writeNullableString(dest, accessLevel);
        ParcelUtil.writeNullableBoolean(dest, isMain);
        ParcelUtil.writeNullableBoolean(dest, isPublic);
        ParcelUtil.writeNullableBoolean(dest, isMine);
        ParcelUtil.writeNullableBoolean(dest, isShared);
        ParcelUtil.writeNullableBoolean(dest, invited);
        ParcelUtil.writeNullableBoolean(dest, subscribing);
        ParcelUtil.writeNullableBoolean(dest, permitUpdate);
        ParcelUtil.writeNullableBoolean(dest, permitDelete);
        ParcelUtil.writeNullableBoolean(dest, permitManage);
        ParcelUtil.writeNullableBoolean(dest, permitShare);
        ParcelUtil.writeNullableBoolean(dest, permitCreate);
        ParcelUtil.writeNullableLong(dest, created);
        ParcelUtil.writeNullableString(dest, creatorAccount);
        ParcelUtil.writeNullableString(dest, creatorName);
        ParcelUtil.writeNullableString(dest, creatorAvatar);
        ParcelUtil.writeNullableString(dest, creatorAuthnId);
        ParcelUtil.writeNullableLong(dest, lastModified);
        ParcelUtil.writeNullableString(dest, lastModifierAccount);
        ParcelUtil.writeNullableString(dest, lastModifierName);
        ParcelUtil.writeNullableString(dest, lastModifierAvatar);
        ParcelUtil.writeNullableString(dest, lastModifierAuthnId);
        ParcelUtil.writeNullableLong(dest, referred);
        ParcelUtil.writeNullableInt(dest, color);
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public ViewCalendar copy() {
        ViewCalendar item = new ViewCalendar();
        item.id   = this.id;
        item.name         = this.name;
        item.description      = this.description;
        item.timezone = this.timezone;
        item.calendarSystem = this.calendarSystem;
        // eventTags and quatefenExtension are copied so that editing the copy leaves the source
        // untouched. The remaining fields are immutable wrappers or Strings and are shared. The
        // cached entryType is not copied and is resolved again on first use.
        item.tags    = tags == null ? null: new ArrayList<String>(tags);
        item.sourceType         = this.sourceType;
        item.extension    = this.extension;
        item.ext = this.ext == null ? null : this.ext.copy();
        item.syncId       = this.syncId;
        item.externalId          = this.externalId;
        item.productId    = this.productId;
        item.ownerAccount = this.ownerAccount;
        item.ownerName    = this.ownerName;
        item.ownerAvatar  = this.ownerAvatar;
        item.ownerAuthnId = this.ownerAuthnId;
        item.accessLevel   = this.accessLevel;
        item.isMain       = this.isMain;
        item.isPublic       = this.isPublic;
        item.isMine       = this.isMine;
        item.isShared     = this.isShared;
        item.invited      = this.invited;
        item.subscribing  = this.subscribing;
        item.permitUpdate    = this.permitUpdate;
        item.permitDelete    = this.permitDelete;
        item.permitManage = this.permitManage;
        item.permitShare = this.permitShare;
        item.permitCreate = this.permitCreate;
        item.created      = this.created;
        item.creatorAccount = this.creatorAccount;
        item.creatorName  = this.creatorName;
        item.creatorAvatar = this.creatorAvatar;
        item.creatorAuthnId = this.creatorAuthnId;
        item.lastModified = this.lastModified;
        item.lastModifierAccount = this.lastModifierAccount;
        item.lastModifierName = this.lastModifierName;
        item.lastModifierAvatar = this.lastModifierAvatar;
        item.lastModifierAuthnId = this.lastModifierAuthnId;
        item.referred = this.referred;
        item.color = this.color;
        return item;
    }

    @Override
    protected String describe() {
        String dst = "";
        dst += "id=" + id;
        dst += ", name=" + name;
        dst += ", description=" + description;
        dst += ", timezone=" + timezone;
        dst += ", calendarSystem=" + calendarSystem;
        // Tags are joined with commas and the part is omitted when the list is null. For example
        // ["a","b"] gives ", eventTags=[a,b]".
        if(tags != null) {
            String tag = "";
            int i = 0;
            for(String t : tags) {
                tag += (i++ == 0 ? "" : ",") + t;
            }
            dst += ", tags=" + "[" + tag + "]";
        }
        dst += ", sourceType=" + sourceType;
        dst += ", extension=" + extension;
        // The extension part is omitted entirely when quatefenExtension is null, rather than printed
        // as null.
        if (ext != null) {
            dst += ", ext=" + "{" + ext.describe() + "}";
        }
        dst += ", _syncId=" + syncId;
        dst += ", externalId=" + externalId;
        dst += ", productId=" + productId;
        dst += ", ownerAccount=" + ownerAccount;
        dst += ", ownerName=" + ownerName;
        dst += ", ownerAvatar=" + ownerAvatar;
        dst += ", ownerAuthnId=" + ownerAuthnId;
        dst += ", accessLevel=" + accessLevel;
        dst += ", isMain=" + isMain;
        dst += ", isPublic=" + isPublic;
        dst += ", isMine=" + isMine;
        dst += ", isShared=" + isShared;
        dst += ", invited=" + invited;
        dst += ", subscribing=" + subscribing;
        dst += ", permitUpdate=" + permitUpdate;
        dst += ", permitDelete=" + permitDelete;
        dst += ", permitManage=" + permitManage;
        dst += ", permitCreate=" + permitCreate;
        dst += ", created=" + created;
        dst += ", creatorAccount=" + creatorAccount;
        dst += ", creatorName=" + creatorName;
        dst += ", creatorAvatar=" + creatorAvatar;
        dst += ", creatorAuthnId=" + creatorAuthnId;
        dst += ", lastModified=" + lastModified;
        dst += ", lastModifierAccount=" + lastModifierAccount;
        dst += ", lastModifierName=" + lastModifierName;
        dst += ", lastModifierAvatar=" + lastModifierAvatar;
        dst += ", lastModifierAuthnId=" + lastModifierAuthnId;
        dst += ", referred=" + referred;
        dst += ", color=" + color;
        return dst;
    }

    @Override
    protected StringBuilder buildString() {
        StringBuilder sb = new StringBuilder();
        sb.append    (longToString   (id));
        sb.append    (nonNullString  (name));
        sb.append    (nonNullString  (description));
        sb.append    (nonNullString  (timezone));
        sb.append    (nonNullString  (calendarSystem));
        // Null eventTags and null quatefenExtension add nothing. A null list and an empty list
        // therefore produce the same text, and tags are appended without separators, so ["ab"] and
        // ["a","b"] also match.
        if(tags != null) {
            for(String tag : tags) {
                sb.append(nonNullString(tag));
            }
        }
        sb.append    (nonNullString  (sourceType));
        sb.append    (nonNullString  (extension));
        if (ext != null) {
            sb.append(ext.buildString());
        }
        sb.append    (nonNullString  (syncId));
        sb.append    (nonNullString  (externalId));
        sb.append    (nonNullString  (productId));
        sb.append    (nonNullString  (ownerAccount));
        sb.append    (nonNullString  (ownerName));
        sb.append    (nonNullString  (ownerAvatar));
        sb.append    (nonNullString  (ownerAuthnId));
        sb.append    (nonNullString  (accessLevel));
        sb.append    (booleanToString(isMain));
        sb.append    (booleanToString(isPublic));
        sb.append    (booleanToString(isMine));
        sb.append    (booleanToString(isShared));
        sb.append    (booleanToString(invited));
        sb.append    (booleanToString(subscribing));
        sb.append    (booleanToString(permitUpdate));
        sb.append    (booleanToString(permitDelete));
        sb.append    (booleanToString(permitManage));
        sb.append    (booleanToString(permitCreate));
        sb.append    (longToString   (created));
        sb.append    (nonNullString  (creatorAccount));
        sb.append    (nonNullString  (creatorName));
        sb.append    (nonNullString  (creatorAvatar));
        sb.append    (nonNullString  (creatorAuthnId));
        sb.append    (longToString   (lastModified));
        sb.append    (nonNullString  (lastModifierAccount));
        sb.append    (nonNullString  (lastModifierName));
        sb.append    (nonNullString  (lastModifierAvatar));
        sb.append    (nonNullString  (lastModifierAuthnId));
        sb.append    (longToString   (referred));
        sb.append    (integerToString(color));
        return sb;
    }

    /**
     * Jorteカレンダーに変換する
     * @return Jorteカレンダー
     */
    public QuatefenContract.Calendar toQuatefen() {
        QuatefenContract.Calendar jcal = new QuatefenContract.Calendar();
        jcal.rowId           = this.id;
        jcal.cid          = this.externalId;
        jcal.productId          = this.productId;
        jcal.main     = this.isMain;
        jcal.open        = this.isPublic;
        jcal.mine    = this.isMine;
        jcal.shared     = this.isShared;
        jcal.invited     = this.invited;
        jcal.subscribing      = this.subscribing;
        jcal.canModify     = this.permitUpdate;
        jcal.canDelete    = this.permitDelete;
        jcal.canManageAcl   = this.permitManage;
        jcal.canCreateEvents   = this.permitCreate;
        jcal.ownerAccount      = this.ownerAccount;
        jcal.ownerName      = this.ownerName;
        jcal.ownerAvatar     = this.ownerAvatar;
        jcal.ownerAuthnId     = this.ownerAuthnId;
        jcal.name     = this.name;
        jcal.summary       = this.description;
        jcal.permission      = this.accessLevel;
        jcal.eventsTimezone         = this.timezone;
        jcal.eventsCalendarScale       = this.calendarSystem;
        jcal.eventTags       = JsonUtils.toJson(this.tags);
        jcal.type        = this.sourceType;
        List<String> jsonList = new ArrayList<String>();
        jsonList.add(this.extension);
        // extension is always merged. The quatefenExtension JSON is added only for QUATEFEN_CALENDARS,
        // so for other types quatefenExtension is not written back.
        if (SourceType.QUATEFEN_CALENDARS.equals(SourceType.valueOfSelf(this.sourceType))) {
            jsonList.add(this.ext == null ? null : this.ext.toJson());
        }
        jcal.extension       = JsonUtils.mergeJson(jsonList.toArray(new String[jsonList.size()]));
        return jcal;
    }

    /**
     * Jorteカレンダーからカレンダー情報を生成する
     * @param jcal Jorteカレンダー
     */
    private void fillFromQuatefen(QuatefenContract.Calendar jcal) {
        this.id     = jcal.rowId;
        this.syncId         = jcal.syncId;
        this.externalId            = jcal.cid;
        this.productId      = jcal.productId;
        // Null flags from the row become false. The can* permission flags below are copied as is
        // and may stay null, so they remain three-valued.
        this.isMain         = jcal.main  == null ? false : jcal.main.booleanValue();
        this.isPublic         = jcal.open     == null ? false : jcal.open.booleanValue();
        this.isMine         = jcal.mine == null ? false : jcal.mine.booleanValue();
        this.isShared       = jcal.shared  == null ? false : jcal.shared.booleanValue();
        this.invited        = jcal.invited  == null ? false : jcal.invited.booleanValue();
        this.subscribing    = jcal.subscribing   == null ? false : jcal.subscribing.booleanValue();
        this.permitUpdate      = jcal.canModify;
        this.permitDelete      = jcal.canDelete;
        this.permitManage   = jcal.canManageAcl;
        this.permitCreate = jcal.canCreateEvents;
        this.ownerAccount   = jcal.ownerAccount;
        this.ownerName      = jcal.ownerName;
        this.ownerAvatar    = jcal.ownerAvatar;
        this.ownerAuthnId   = jcal.ownerAuthnId;
        this.name           = jcal.name;
        this.description        = jcal.summary;
        this.accessLevel     = jcal.permission;
        this.timezone  = jcal.eventsTimezone;
        this.calendarSystem  = jcal.eventsCalendarScale;
        this.tags      = JsonUtils.fromJson(jcal.eventTags, new TypeReference<ArrayList<String>>() {});
        this.sourceType           = jcal.type;
        this.extension      = jcal.extension;
        this.ext = null;
        // quatefenExtension is rebuilt only for QUATEFEN_CALENDARS with a non-empty extension. Otherwise
        // it stays null from the line above, so a previous value never survives a refill.
        if (SourceType.QUATEFEN_CALENDARS.equals(SourceType.valueOfSelf(this.sourceType))) {
            if (!TextUtils.isEmpty(jcal.extension)) {
                this.ext = new ViewQuatefenCalendarExt();
                this.ext.setFromJson(jcal.extension);
            }
        }
        this.created        = jcal.syncCreated;
        this.creatorAccount = jcal.syncCreatorAccount;
        this.creatorName    = jcal.syncCreatorName;
        this.creatorAvatar  = jcal.syncCreatorAvatar;
        this.creatorAuthnId = jcal.syncCreatorAuthnId;
        this.lastModified   = jcal.syncLastModified;
        this.lastModifierAccount = jcal.syncLastModifierAccount;
        this.lastModifierName    = jcal.syncLastModifierName;
        this.lastModifierAvatar  = jcal.syncLastModifierAvatar;
        this.lastModifierAuthnId = jcal.syncLastModifierAuthnId;
        this.referred       = jcal.referred;
    }

    /**
     * Goolgeカレンダーからカレンダー情報を生成する
     * @param gcal Googleカレンダー
     */
    private void fillFromGcal(GcalContract.Calendar gcal) {
        this.id     = gcal.rowId;
        this.syncId         = gcal.displayName;
        this.ownerAccount   = gcal.ownerAccount;
        this.name           = gcal.accountType;
        this.description        = gcal.name;
        this.timezone  = gcal.etag;
        // Google rows always get the Gregorian scale and the GOOGLE_CALENDARS type, whatever the
        // row holds. The permission is null when the converter yields no level.
        this.calendarSystem  = CalendarSystem.GREGORIAN.value();
        AccessLevel level   = GcalEventConverter.toAccessLevel(gcal.deleted);
        this.accessLevel     = level == null ? null : level.value();
        this.sourceType           = CalendarType.GOOGLE_CALENDARS.value();
        this.color  = gcal.color;
    }

    /**
     * カレンダーリソースからカレンダー情報を生成する
     * @param res カレンダーリソース
     */
    public void fillFromResource(Calendar2 res) {
        // A server resource has no local row id, so calendarId is cleared. It must be set
        // separately before the object is used as a local row.
        this.id     = null;
        this.syncId         = res.id;
        this.externalId            = res.cid;
        this.productId      = res.productId;
        // Null booleans from the resource become false, while the can* flags below keep null.
        this.isMain         = res.isMain  == null ? false : res.isMain.booleanValue();
        this.isPublic         = res.isOpen  == null ? false : res.isOpen.booleanValue();
        this.isMine         = res.isMine  == null ? false : res.isMine.booleanValue();
        this.isShared       = res.isShared== null ? false : res.isShared.booleanValue();
        this.invited        = res.invited == null ? false : res.invited.booleanValue();
        this.subscribing    = res.subscribing == null ? false : res.subscribing.booleanValue();
        this.permitUpdate      = res.canModify;
        this.permitDelete      = res.canDelete;
        this.permitManage   = res.canManageAcl;
        this.permitCreate = res.canCreateEvents;
        this.ownerAccount   = res.owner == null ? null : res.owner.account;
        this.ownerName      = res.owner == null ? null : res.owner.name;
        this.ownerAvatar    = res.owner == null ? null : res.owner.avatar;
        this.ownerAuthnId   = res.owner == null ? null : res.owner.authnId;
        this.name           = res.name;
        this.description        = res.summary;
        this.accessLevel     = res.permission;
        this.timezone  = res.events == null ? null : res.events.timezone;
        this.calendarSystem  = res.events == null ? null : res.events.calendarScale;
        this.tags      = res.eventTags == null ? null : new ArrayList<String>(res.eventTags);
        this.sourceType           = res.type;
        // extension is re-serialised from the resource object. quatefenExtension is then parsed from
        // that text, so both describe the same data.
        this.extension      = JsonUtils.toJson(res.extension);
        this.ext = null;
        // Same rule as fillFromQuatefen: only QUATEFEN_CALENDARS with non-empty extension get a
        // quatefenExtension.
        if (SourceType.QUATEFEN_CALENDARS.equals(SourceType.valueOfSelf(this.sourceType))) {
            if (!TextUtils.isEmpty(this.extension)) {
                this.ext = new ViewQuatefenCalendarExt();
                this.ext.setFromJson(this.extension);
            }
        }
        this.created        = res.created;
        this.creatorAccount = res.creator == null ? null : res.creator.account;
        this.creatorName    = res.creator == null ? null : res.creator.name;
        this.creatorAvatar  = res.creator == null ? null : res.creator.avatar;
        this.creatorAuthnId = res.creator == null ? null : res.creator.authnId;
        this.lastModified   = res.lastModified;
        this.lastModifierAccount = res.lastModifier == null ? null : res.lastModifier.account;
        this.lastModifierName    = res.lastModifier == null ? null : res.lastModifier.name;
        this.lastModifierAvatar  = res.lastModifier == null ? null : res.lastModifier.avatar;
        this.lastModifierAuthnId = res.lastModifier == null ? null : res.lastModifier.authnId;
        this.referred       = res.referred;
    }

    /**
     * カレンダー名'name'をバリデーションする
     * @param context
     * @return エラーの場合はエラーメッセージを返す
     */
    public String validateName(Context context) {
        // A missing name is reported before length, so an empty name yields only the missing-name
        // message.
        if(JsonUtils.isEmpty(this.name)) {
            return context.getString(R.string.calendars__error_name_missing);
        }
        // The 200-character limit is also passed as the format argument, so the message and the
        // check must change together.
        if(!JsonUtils.isWithinLength(this.name, 200)) {
            return context.getString(R.string.calendars__error_name_length, 200);
        }
        return null;
    }

    /**
     * カレンダーの概要'summary'をバリデーションする
     * @param context
     * @return エラーの場合はエラーメッセージを返す
     */
    public String validateSummary(Context context) {
        // A summary may be empty. Only the 1000-character limit is enforced, and that number also
        // goes into the message.
        if(!JsonUtils.isWithinLength(this.description, 1000)) {
            return context.getString(R.string.calendars__error_summary_length, 1000);
        }
        return null;
    }

    /**
     * 購読中か否か
     * @param context
     * @param calendarType カレンダータイプ
     * @param syncId 同期ID
     * @return 購読中ならtrue
     */
    public static boolean isSubscribed(Context context, String calendarType, final String syncId) {
        // An empty syncId or a non-Quatefen type returns false without a query and without caching.
        if(TextUtils.isEmpty(syncId)) {
            return false;
        }
        CalendarType source = CalendarType.valueOfSelf(calendarType);
        if(source == null || !source.isQuatefen()) {
            return false;
        }
        // Both true and false results are cached per syncId for up to 64 entries. Nothing here
        // invalidates an entry, so a later subscribe or unsubscribe is not seen until the entry is
        // evicted. The key omits calendarType, but only Quatefen types reach this point.
        Boolean subscribed = subscriptionCache.get(syncId);
        if(subscribed != null) {
            return subscribed.booleanValue();
        }
        synchronized (subscriptionCache) {
            subscribed = subscriptionCache.get(syncId);
            if(subscribed != null) {
                return subscribed.booleanValue();
            }
            EntityCursor<QuatefenContract.CalendarSubscription> c = null;
            try {
                c = CalendarRepository.querySubscription(context, syncId);
                // A null cursor or an empty result counts as not subscribed. The cursor is closed
                // in finally even when the query or moveToNext throws, and then nothing is cached.
                subscribed = Boolean.valueOf(c != null && c.moveToNext());
                subscriptionCache.put(syncId, subscribed);
                return subscribed.booleanValue();
            } finally {
                if(c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * 迷子カレンダーか否か
     * @param context
     * @param calendarType カレンダータイプ
     * @param syncId 同期ID
     * @return 迷子カレンダーならtrue
     */
    public static boolean isStrayCalendar(Context context, String calendarType, final String syncId) {
        // An empty syncId or a non-Quatefen type returns false without a query and without caching.
        if(TextUtils.isEmpty(syncId)) {
            return false;
        }
        CalendarType source = CalendarType.valueOfSelf(calendarType);
        if(source == null || !source.isQuatefen()) {
            return false;
        }
        // Same caching rule as isSubscribed: positive and negative answers are kept per syncId in
        // a separate 64-entry cache with no invalidation here.
        Boolean stray = strayCache.get(syncId);
        if(stray != null) {
            return stray.booleanValue();
        }
        synchronized (strayCache) {
            stray = strayCache.get(syncId);
            if(stray != null) {
                return stray.booleanValue();
            }
            EntityCursor<QuatefenContract.StrayCalendar> c = null;
            try {
                c = CalendarRepository.queryStrayCalendar(context, syncId);
                stray = Boolean.valueOf(c != null && c.moveToNext());
                strayCache.put(syncId, stray);
                return stray.booleanValue();
            } finally {
                if(c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * 情報プロバイダーを取得する
     * @param calendarType カレンダータイプ
     * @param extension　拡張フィールドJSONテキスト
     * @return 情報プロバイダー
     */
    public static ThemeSettings.Provider getProvider(final String calendarType, final String extension) {
        SourceType sourceType = SourceType.valueOfSelf(calendarType);
        // Only QUATEFEN_CALENDARS parses extension as ThemeSettings. An empty extension, a failed
        // parse, holiday calendars and every other type give null.
        if(SourceType.QUATEFEN_CALENDARS.equals(sourceType)) {
            ThemeSettings settings = TextUtils.isEmpty(extension) ? null : JsonUtils.fromJson(extension, ThemeSettings.class);
            return settings != null ? settings.provider : null;
        } else if(SourceType.QUATEFEN_HOLIDAY.equals(sourceType)) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * 情報プロバイダーを取得する
     * @param calendar カレンダー
     * @return 情報プロバイダー
     */
    public static ThemeSettings.Provider getProvider(final QuatefenContract.Calendar calendar) {
        // A null row gives null, using the same type/extension mapping as resolveEntryType.
        return calendar == null ? null : getProvider(calendar.type, calendar.extension);
    }

    /**
     * エントリータイプ'type', 'extension'から取得した値をキャッシュ
     */
    private EntryType entryType = null;

    /**
     * エントリータイプを取得する
     *
     * type, extensionの値がないと不明
     *
     * @return エントリータイプ
     */
    public EntryType getEntryType() {
        // Computed once from type and extension and then kept. Changing type or extension after
        // the first call does not change the result. Reading into a local returns the value seen
        // at the check, not a second read of the field.
        EntryType entryType = this.entryType;
        if(entryType == null) {
            synchronized (this) {
                entryType = this.entryType;
                if(entryType == null) {
                    this.entryType = entryType = resolveEntryType(this.sourceType, this.extension);
                }
            }
        }
        return entryType;
    }

    /**
     * エントリータイプを取得する
     *
     * type, extensionの値から取得する
     *
     * @return エントリータイプ
     */
    public static EntryType resolveEntryType(final String calendarType, final String extension) {
        return CalendarHelper.parseKind(calendarType, extension);
    }

    /**
     * エントリータイプを取得する
     *
     * type, extensionの値から取得する
     *
     * @return エントリータイプ
     */
    public static EntryType resolveEntryType(final String calendarType, final Long calendarId, final String extension) {
        // calendarId is ignored. The result depends only on calendarType and extension.
        return resolveEntryType(calendarType, extension);
    }

    /**
     * エントリータイプを取得する
     *
     * type, extensionの値から取得する
     *
     * @return エントリータイプ
     */
    public static EntryType resolveEntryType(final QuatefenContract.Calendar calendar) {
        // A null row gives null. Otherwise its type and extension fields are passed on as type and
        // extension.
        return calendar == null ? null : resolveEntryType(calendar.type, calendar.extension);
    }

    /**
     * 表示名を取得する
     * @param context
     * @param forceRenderType エントリータイプが不明でもタイプ表示を付加したい場合はtrue
     * @return 表示名
     */
    public String getDisplayName(final Context context, boolean forceRenderType) {
        return buildDisplayName(context, forceRenderType, this.syncId, this.name, this.sourceType, this.subscribing, getEntryType());
    }

    /**
     * 表示名を取得する
     * @param context
     * @param forceRenderType エントリータイプが不明でもタイプ表示を付加したい場合はtrue
     * @param syncId 同期ID
     * @param name 名前
     * @param calendarType カレンダタイプ
     * @param subscribing 購読中ならtrue
     * @param entryType エントリータイプ
     * @return 表示名
     */
    public static String buildDisplayName(final Context context, boolean forceRenderType, final String syncId, final String name, final String calendarType, final Boolean subscribing, final EntryType entryType) {
        String displayName = TextUtils.isEmpty(name) ? "" : name;
        // Without a context no resources can be read, so the raw name, or "" for an empty name, is
        // returned before any type handling.
        if(context == null) {
            return displayName;
        }
        // Type suffixes are added only for types whose isQuatefen() is true. Other types return the
        // name, or "", unchanged.
        CalendarType source = CalendarType.valueOfSelf(calendarType);
        if(source != null && source.isQuatefen()) {
            // With a known entry type, an empty name becomes the generic calendar label. The quatefen
            // suffix is appended when forced or when the name equals the default my-calendar
            // label. Example: an empty name with forceRenderType false stays the plain label,
            // because that label is compared against the my-calendar label, not assumed equal.
            if(entryType != null) {
                //カレンダーの種類判定可能なのでカレンダ種別付与
                if(TextUtils.isEmpty(displayName)) {
                    displayName = context.getString(R.string.calendar);
                }
                if(forceRenderType || context.getString(R.string.quatefen_res_my_calendar).equals(displayName)) {
                    displayName += " (" + context.getString(R.string.quatefen) + ")";
                }
            } else if(subscribing != null && subscribing) {
                //カレンダーの種類判定は出来ないが購読中カレンダーに見えるので付与しない
                if(TextUtils.isEmpty(displayName)) {
                    displayName = context.getString(R.string.calendar);
                }
            } else {
                //カレンダー種別不明
                if(TextUtils.isEmpty(displayName)) {
                    displayName = context.getString(R.string.calendar);
                }
                if(forceRenderType || context.getString(R.string.quatefen_res_my_calendar).equals(displayName)) {
                    displayName += " (" + context.getString(R.string.agenda) + ")";
                }
            }
        }
        return displayName;
    }

    /**
     * 表示名を取得する
     * @param context
     * @param calendar Jorteカレンダー
     * @return 表示名
     */
    public static String getDisplayName(final Context context, final QuatefenContract.Calendar calendar) {
        if(calendar == null) {
            return "";
        }
        // forceRenderType is always true here. The name comes from name, and subscribing is
        // passed in the subscribing position, matching the field mapping used in fillFromQuatefen.
        return buildDisplayName(context, true, calendar.syncId, calendar.name, calendar.type, calendar.subscribing, resolveEntryType(calendar));
    }

    /**
     * 表示名を取得する
     * @param context
     * @param calendarId カレンダーID
     * @return 表示名
     */
    public static String getDisplayName(final Context context, final CalendarId calendarId) {
        if(calendarId == null) {
            return "";
        }
        if(calendarId.isGoogle()) {
            GcalContract.Calendar gcal = DaoManager.getDao(GcalContract.Calendar.class).findById(context, calendarId.calendarValue);
            if(gcal != null) {
                // Google calendars are shown by accountName, with subscribing false and no entry
                // type, so only the isQuatefen() check decides whether a suffix can appear.
                return buildDisplayName(context, true, gcal.displayName, gcal.accountName, CalendarType.GOOGLE_CALENDARS.value(), false, null);
            }
        } else if(calendarId.isQuatefenType()) {
            QuatefenContract.Calendar ecal = DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, calendarId.calendarValue);
            if(ecal != null) {
                return buildDisplayName(context, true, ecal.syncId, ecal.name, ecal.type, ecal.subscribing, resolveEntryType(ecal));
            }
        }
        return "";
    }

}
