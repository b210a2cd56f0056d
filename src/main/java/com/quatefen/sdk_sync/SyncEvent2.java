/*
 * Converts one event between its local database form and the http SDK Event model. The local form
 * is the inherited QuatefenContract.Event columns plus four child lists: contents, tags, reminders
 * and hash tags. toHttpEvent fills a caller-supplied http event through the build* helpers.
 * fromHttpEvent runs the matching apply* helpers in a fixed order, then derives altTitle from the
 * merged contents. Times are stored as timezone, Julian day, minute of day, offset and millis;
 * buildTime and parseTime convert between that form and DateTime values. applyPhoto is a separate
 * public step that fromHttpEvent does not call, and copy backs both copyFields and clone.
 */
package com.quatefen.sdk_sync;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.content.ContentItems.QuatefenPhotoItem;
import com.quatefen.sdk_common.content.ContentItems.TextItem;
import com.quatefen.sdk_common.content.ContentItems.WeblinkItem;
import com.quatefen.sdk_common.http.data.model.ColorScheme;
import com.quatefen.sdk_common.http.data.model.ContentItem;
import com.quatefen.sdk_common.http.data.model.DateTime;
import com.quatefen.sdk_common.http.data.model.EventCounter;
import com.quatefen.sdk_common.http.data.model.EventDecoration;
import com.quatefen.sdk_common.http.data.model.Geolocation;
import com.quatefen.sdk_common.http.data.model.Mark;
import com.quatefen.sdk_common.http.data.model.MarkColor;
import com.quatefen.sdk_common.http.data.model.Person;
import com.quatefen.sdk_common.http.data.model.Photo;
import com.quatefen.sdk_common.http.data.model.RecurringParent;
import com.quatefen.sdk_common.http.data.model.Reminder;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.annotation.DaoBinding;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * イベントデータ2
 *
 * イベントデータ及びイベントタグ・リマインダ・コンテンツデータを含む
 */
@DaoBinding(entityClass = SyncEventAccessor.SyncEventDao.class)
class SyncEvent2 extends QuatefenContract.Event {
    /**
     * Handle to the synced event list below; the event rows themselves come from the
     * QuatefenContract.Event fields.
     */
    private static final String TAG = "l";
    /**
     * 同期対象のイベントコンテンツデータ
     */
    public List<SyncEventContent> contents = new ArrayList<>();
    /**
     * イベントタグデータ
     */
    public List<EventTagBuilder> tags = new ArrayList<>();
    /**
     * イベントリマインダーデータ
     */
    public List<EventReminderConverter> reminders = new ArrayList<>();
    /**
     * イベントハッシュタグデータ
     */
    public List<EventHashTagBuilder> hashTags = new ArrayList<>();

    /**
     * Delegates to copy(), so the returned row is a SyncEvent2 that carries the four child lists
     * as well as the contract columns.
     */
    @Override
    public QuatefenContract.Event copyFields() {
        return this.copy();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns copy() instead of calling Object.clone, so nothing here throws
        // CloneNotSupportedException. The child lists in the result are new ArrayLists that hold
        // the same element objects.
        return this.copy();
    }

    /**
     * QUATEFEN httpSDKのイベントデータに変換する
     *
     * @param event httpSDKイベント
     * @param mapper ObjectMapper
     * @return httpSDKイベント
     * @throws IOException
     */
    public com.quatefen.sdk_common.http.data.model.Event toHttpEvent(com.quatefen.sdk_common.http.data.model.Event event, ObjectMapper mapper) throws IOException {
        // One CalendarTime is created per conversion and handed to every time builder as scratch
        // space, so the builders reuse it one after another.
        CalendarTime calendar = new CalendarTime();

        // The server ID is syncId; the local rowId is never sent.
        event.id = syncId;
        // Owner, expansion, created, creator, lastModified and lastModifier are always sent as
        // null. The values fromHttpEvent stored for them are not echoed back.
        event.owner = null;
        event.kind = kind;
        // buildBegin and buildEnd can also write the default zone ID into beginTimezone or
        // endTimezone when those are empty, so this call may change this object.
        applyBeginEnd(event, calendar);
        event.calendarScale = calendarScale;
        event.recurrence = recurrence;
        // buildNone always returns null, so recurrenceEnd is never sent even though the local
        // recurrenceEnd field exists and is copied by copy().
        event.recurrenceEnd = buildNone(calendar);
        event.recurringParent = buildRecurringParent(calendar);
        event.title = title;
        event.summary = summary;
        event.location = location;
        // Every entry in contents is serialized in list order, including entries that
        // applyContents marked stale.
        event.contents = buildContents(mapper);
        // A counter is sent only when counterDownSinceAgo is set; a counterColorId on its own
        // produces no counter.
        event.counter = buildCounter();
        event.rating = rating;
        event.tags = buildTags();
        event.holiday = holiday;
        event.important = important;
        event.completed = complete;
        // Reminders whose copyTo returns null are left out of the list.
        event.reminders = buildReminders();
        event.geolocation = buildGeolocation();
        event.hashTags = buildHashTags();
        event.alternativeUri = alternativeUri;
        event.expansion = null;
        event.created = null;
        event.creator = null;
        event.lastModified = null;
        event.lastModifier = null;
        event.type = type;
        // The stored extension is JSON text parsed back into a tree; malformed text surfaces here
        // as an IOException.
        event.extension = buildExtension(mapper);
        event.decoration = buildDecoration(mapper);

        return event;
    }

    /**
     *  開始・終了日時を設定する
     *
     * @param event httpSDKイベント
     * @param calendar CalendarTime
     */
    private void applyBeginEnd(com.quatefen.sdk_common.http.data.model.Event event, CalendarTime calendar) {
        event.begin = buildBegin(calendar);
        // After fromHttpEvent, the stored minute can be 1440 or more, meaning a time past midnight
        // counted on the previous day; it is sent back unchanged.
        event.beginMinutes = beginMinute;
        event.end = buildEnd(calendar);
        event.endMinutes = endMinute;
    }

    /**
     * イベントデコレーションデータをビルドする
     * @param mapper ObjectMapper
     * @return イベントデコレーションデータ
     */
    private EventDecoration buildDecoration(ObjectMapper mapper) {
        // Returns null instead of an empty object when no decoration field is set. A
        // decoMarkColorFill of false alone still counts as set.
        if (TextUtils.isEmpty(decoColorId) && TextUtils.isEmpty(decoColorArgb)
                && TextUtils.isEmpty(decoIconUrl)
                && TextUtils.isEmpty(decoMarkText) && TextUtils.isEmpty(decoMarkShape) && TextUtils.isEmpty(decoMarkColorId) && decoMarkColorFill == null
                && TextUtils.isEmpty(decoMarkColorArgbFrame) && TextUtils.isEmpty(decoMarkColorArgbBackground) && TextUtils.isEmpty(decoMarkColorArgbForeground)
                && TextUtils.isEmpty(decoPhotoUri)) {
            return null;
        }
        // Each sub-object is created only when at least one of its own fields is non-empty, so
        // absent parts stay null rather than becoming empty objects.
        EventDecoration decoration = new EventDecoration();
        if (!TextUtils.isEmpty(decoColorId) || !TextUtils.isEmpty(decoColorArgb)) {
            // Both id and argb are copied together, so the color object can carry one real value
            // and one null or empty value.
            decoration.color = new com.quatefen.sdk_common.http.data.model.Color2();
            decoration.color.id = decoColorId;
            decoration.color.argb = decoColorArgb;
        }
        if (!TextUtils.isEmpty(decoIconUrl)) {
            decoration.iconUrl = decoIconUrl;
        }
        if (!TextUtils.isEmpty(decoMarkText) || !TextUtils.isEmpty(decoMarkShape) || !TextUtils.isEmpty(decoMarkColorId) || decoMarkColorFill != null
                || !TextUtils.isEmpty(decoMarkColorArgbFrame) || !TextUtils.isEmpty(decoMarkColorArgbBackground) || !TextUtils.isEmpty(decoMarkColorArgbForeground)) {
            decoration.mark = new Mark();
            // Text and shape are copied even when empty, because the mark exists as soon as any
            // mark field is set.
            decoration.mark.text = decoMarkText;
            decoration.mark.shape = decoMarkShape;
            if (!TextUtils.isEmpty(decoMarkColorId) || decoMarkColorFill != null
                    || !TextUtils.isEmpty(decoMarkColorArgbFrame) || !TextUtils.isEmpty(decoMarkColorArgbBackground) || !TextUtils.isEmpty(decoMarkColorArgbForeground)) {
                decoration.mark.color = new MarkColor();
                decoration.mark.color.id = decoMarkColorId;
                // Fill is written only alongside a color ID and defaults to false. For example,
                // decoMarkColorId "x" with decoMarkColorFill null sends fill=false, while a null
                // decoMarkColorId leaves fill unset even if decoMarkColorFill is true.
                if (!TextUtils.isEmpty(decoMarkColorId)) {
                    decoration.mark.color.fill = decoMarkColorFill == null ? false : decoMarkColorFill;
                }
                // The argb scheme is built when any of the three colors is present; the other two
                // are copied as they are, possibly null.
                if (!TextUtils.isEmpty(decoMarkColorArgbFrame) || !TextUtils.isEmpty(decoMarkColorArgbBackground) || !TextUtils.isEmpty(decoMarkColorArgbForeground)) {
                    decoration.mark.color.argb = new ColorScheme();
                    decoration.mark.color.argb.frame = decoMarkColorArgbFrame;
                    decoration.mark.color.argb.background = decoMarkColorArgbBackground;
                    decoration.mark.color.argb.foreground = decoMarkColorArgbForeground;
                }
            }
        }
        if (!TextUtils.isEmpty(decoPhotoUri)) {
            decoration.photo = new Photo();
            decoration.photo.uri = decoPhotoUri;
        }
        return decoration;
    }

    /**
     * httpSDKイベントからデータベース用イベントデータに変換する
     *
     * @param eo httpSDKイベントデータ
     * @param mapper ObjectMapper
     * @return イベントデータ
     * @throws IOException
     */
    public SyncEvent2 fromHttpEvent(com.quatefen.sdk_common.http.data.model.Event eo, ObjectMapper mapper) throws IOException, ParseException {
        CalendarTime calendar = new CalendarTime();

        // The call order matters. applyTimes must run before applyRecurringParent because
        // applyBegin reads this.beginMinute. applyContents must run before applyText, which reads
        // the merged contents.
        this.syncId = eo.id;
        applyOwner(eo.owner);
        this.kind = eo.kind;
        // Turns the server's DateTime values into the stored timezone, day, minute, offset and
        // millis columns; see applyTimes for the past-24h rule.
        applyTimes(eo.begin, eo.beginMinutes, eo.end, eo.endMinutes);
        this.calendarScale = eo.calendarScale;
        this.recurrence = eo.recurrence;
        // The server's parent ID goes into syncRecurringParentId, and the parent's begin is stored
        // in the recurringParentBegin* columns.
        applyRecurringParent(eo.recurringParent);
        this.title = eo.title;
        this.summary = eo.summary;
        this.location = eo.location;
        // Merges rather than replaces: existing content rows are matched by contentId so they keep
        // their rowId.
        applyContents(eo.contents, mapper);
        applyDecoration(eo.decoration);
        applyCounter(eo.counter);
        this.rating = eo.rating;
        applyTags(eo.tags);
        this.holiday = eo.holiday;
        this.important = eo.important;
        this.complete = eo.completed;
        // Reminders are rebuilt and take eventId from the current rowId, which is null for an
        // event not yet stored.
        applyReminders(eo.reminders);
        applyGeolocation(eo.geolocation);
        applyHashTags(eo.hashTags);
        this.alternativeUri = eo.alternativeUri;
        // Server-side creation and modification data go into the sync* columns. toHttpEvent sends
        // these back as null.
        this.syncCreated = eo.created;
        applyCreator(eo.creator);
        this.syncLastModified = eo.lastModified;
        applyLastModifier(eo.lastModifier);
        this.type = eo.type;
        applyExtension(eo.extension, mapper);

        // communication text from note/weblink contents
        applyText(mapper);

        return this;
    }

    /**
     * 開始・終了日時を設定する
     *
     * @param begin 開始日時
     * @param beginMinutes 開始分(24時以上も可)
     * @param end 終了日時
     * @param endMinutes 終了分(24時以上も可)
     * @throws ParseException
     */
    private void applyTimes(DateTime begin, Integer beginMinutes, DateTime end, Integer endMinutes) throws ParseException {
        // A missing begin clears every begin column, so no stale begin survives an update that
        // drops the begin time.
        if (begin == null) {
            this.beginTimezone = null;
            this.beginOffset = null;
            this.beginDay = null;
            this.begin = null;
            this.beginMinute = null;
        } else {
            CalendarTime beginCal = parseTime(begin);
            this.beginTimezone = begin.timezone;
            // The day is the Julian day of the parsed instant, shifted by the parsed calendar's
            // gmtOffset, so it is the local date in the event's own zone.
            this.beginDay = CalendarTime.julianDayWithOffset(beginCal.getMillisResolved(false), beginCal.gmtOffset);
            // A minute of 1440 or more names a time past midnight counted on the previous day. A
            // begin parsed as day N+1 at 01:00 with beginMinutes 1500 is stored as day N, minute
            // 1500, so the day and minute pair keeps the original meaning.
            if (beginMinutes != null && beginMinutes >= 1440) {
                //24時以降指定の場合は-step day
                this.beginDay--;
            }
            this.beginMinute = beginMinutes;
            // This millis value holds only when end is null; with both ends present it is replaced
            // by the range computed below.
            this.begin = beginCal.getMillisResolved(false);
            // The offset comes from the zone's rules at that instant, in milliseconds, so it
            // includes daylight saving when that applies.
            this.beginOffset = TimeZone.getTimeZone(begin.timezone).getOffset(beginCal.getMillisResolved(false));
        }

        if (end == null) {
            this.endTimezone = null;
            this.endOffset = null;
            this.end = null;
            this.endDay = null;
            this.endMinute = null;
        } else {
            CalendarTime endCal = parseTime(end);
            this.endTimezone = end.timezone;
            // Same local-date rule as for begin, including the decrement below for end minutes of
            // 1440 or more.
            this.endDay = CalendarTime.julianDayWithOffset(endCal.getMillisResolved(false), endCal.gmtOffset);
            if (endMinutes != null && endMinutes >= 1440) {
                //24時以降指定の場合は-step day
                this.endDay--;
            }
            this.endMinute = endMinutes;
            this.endOffset = TimeZone.getTimeZone(end.timezone).getOffset(endCal.getMillisResolved(false));
        }
        // With both ends present, the begin and end millis are recomputed from timezone, day and
        // minute through createTimeRange. The stored day and minute, not the raw parse, then
        // decide the instants.
        if (begin != null && end != null) {
            LongLongPair rangeMillis = TimeUtils2.createTimeRange(this.beginTimezone, this.beginDay, this.beginMinute, this.endTimezone, this.endDay, this.endMinute);
            this.begin = rangeMillis.first;
            this.end = rangeMillis.second;
        }
    }

    /**
     * 管理者データを適用する
     *
     * @param owner 管理者データ
     */
    private void applyOwner(Person owner) {
        // A missing owner clears account, name and avatar; a present owner also supplies authnId.
        if (owner == null) {
            this.ownerAccount = null;
            this.ownerName = null;
            this.ownerAvatar = null;
        } else {
            this.ownerAccount = owner.account;
            this.ownerName = owner.name;
            this.ownerAvatar = owner.avatar;
            this.ownerAuthnId = owner.authnId;
        }
    }

    /**
     * 親マスター繰り返しデータを適用する
     *
     * @param recurringParent 親マスター繰り返しデータ
     * @throws ParseException
     */
    private void applyRecurringParent(RecurringParent recurringParent) throws ParseException {
        // A missing parent clears the local parent columns.
        if (recurringParent == null) {
            this.recurringParentId = null;
            this.recurringParentBeginTimezone = null;
            this.recurringParentBeginOffset = null;
            this.recurringParentBegin = null;
            this.recurringParentBeginMinute = null;
        } else {
            this.syncRecurringParentId = recurringParent.id;
            applyBegin(recurringParent.begin);
        }
    }

    /**
     * 親マスター繰り返しデータの開始日時を適用する
     *
     * @param begin 開始日時
     * @throws ParseException
     */
    private void applyBegin(DateTime begin) throws ParseException {
        // begin must be non-null here, because its timezone is read before parseTime's own null
        // check.
        this.recurringParentBeginTimezone = begin.timezone;
        CalendarTime instanceCal = parseTime(begin);
        this.recurringParentBegin = instanceCal.getMillisResolved(false);
        // The day number is computed with this event's beginMinute, not the parent's, which is
        // another reason applyTimes must run before this.
        this.recurringParentBeginDay = TimeUtils2.computeDayNumber(instanceCal.year, instanceCal.month, instanceCal.day, this.beginMinute, instanceCal.timezoneId, instanceCal);
        // The parent's minute of day is re-derived by loading its millis into a fresh CalendarTime
        // in the parent's zone. 09:30 gives 9 * 60 + 30 = 570, so this value always stays below
        // 1440, unlike beginMinute.
        CalendarTime calMinute = new CalendarTime(begin.timezone);
        calMinute.setMillis(this.recurringParentBegin);
        calMinute.toMillis(false);
        this.recurringParentBeginMinute = calMinute.hour * 60 + calMinute.minute;
        // The offset is the zone's offset at the parent's begin instant, in milliseconds.
        this.recurringParentBeginOffset = TimeZone.getTimeZone(begin.timezone).getOffset(recurringParentBegin);
    }

    /**
     * コンテンツデータを適用する
     *
     * @param eventContents コンテンツデータリスト
     * @param mapper ObjectMapper
     */
    private void applyContents(List<ContentItem> eventContents, ObjectMapper mapper) throws IOException {
        // Every existing content is first marked stale and indexed by contentId. Incoming items
        // that match an ID are updated in place and unmarked. Anything still stale afterwards was
        // absent from the server list, which the stale field describes as a deletion target.
        Map<String, SyncEventContent> ecMap = new HashMap<String, SyncEventContent>();
        if (this.contents != null) {
            for (SyncEventContent ec : this.contents) {
                ec.stale = true;
                ecMap.put(ec.contentId, ec);
            }
        }
        // Sequence numbers follow server order starting at 1. For example, three incoming items
        // get 1, 2 and 3 whether they are new or reused.
        int order = 1;
        // A null or empty server list skips the loop, so every existing content stays marked
        // stale.
        if (eventContents != null && eventContents.size() > 0) {
            for (ContentItem ec : eventContents) {
                SyncEventContent bo = ecMap.get(ec.id);
                // An ID not found in ecMap produces a fresh content object.
                if (bo == null) {
                    bo = new SyncEventContent();
                }
                bo = bo.fromHttpContent(ec, mapper);
                bo.eventId = this.rowId;
                bo.syncEventId = this.syncId;
                bo.sequence = order++;
                bo.stale = false;
                // Reused objects are already in contents; fresh ones have no rowId and are
                // appended. The list order is therefore old entries first and new ones last, which
                // need not match sequence order.
                if (bo.rowId == null) {
                    this.contents.add(bo);
                }
            }
        }
    }

    /**
     * イベントデコレーションデータを適用する
     *
     * @param decoration イベントデコレーションデータ
     */
    private void applyDecoration(EventDecoration decoration) {
        // A missing decoration clears every decoration column.
        if (decoration == null) {
            this.decoColorId = null;
            this.decoColorArgb = null;
            this.decoIconUrl = null;
            this.decoMarkText = null;
            this.decoMarkShape = null;
            this.decoMarkColorId = null;
            this.decoMarkColorFill = null;
            this.decoMarkColorArgbFrame = null;
            this.decoMarkColorArgbBackground = null;
            this.decoMarkColorArgbForeground = null;
            this.decoPhotoUri = null;
        } else {
            // A present decoration without a color leaves decoColorId and decoColorArgb as they
            // were. The same applies to decoPhotoUri when photo is null.
            if (decoration.color != null) {
                this.decoColorId = decoration.color.id;
                this.decoColorArgb = decoration.color.argb;
            }
            // iconUrl is always overwritten, so a present decoration without an icon clears it.
            this.decoIconUrl = decoration.iconUrl;
            if (decoration.mark != null) {
                this.decoMarkText = decoration.mark.text;
                this.decoMarkShape = decoration.mark.shape;
                // A mark without a color leaves the mark color columns as they were, and a mark
                // color without argb leaves the three argb columns as they were.
                if (decoration.mark.color != null) {
                    this.decoMarkColorId = decoration.mark.color.id;
                    this.decoMarkColorFill = decoration.mark.color.fill;
                    if (decoration.mark.color.argb != null) {
                        this.decoMarkColorArgbFrame = decoration.mark.color.argb.frame;
                        this.decoMarkColorArgbBackground = decoration.mark.color.argb.background;
                        this.decoMarkColorArgbForeground = decoration.mark.color.argb.foreground;
                    }
                }
            } else {
                // A present decoration with no mark clears all mark columns.
                this.decoMarkText = null;
                this.decoMarkShape = null;
                this.decoMarkColorId = null;
                this.decoMarkColorFill = null;
                this.decoMarkColorArgbFrame = null;
                this.decoMarkColorArgbBackground = null;
                this.decoMarkColorArgbForeground = null;
            }
            if (decoration.photo != null) {
                this.decoPhotoUri = decoration.photo.uri;
            }
        }
    }

    /**
     * イベントカウンターデータを適用する
     *
     * @param eventCounter イベントカウンターデータ
     */
    private void applyCounter(EventCounter eventCounter) {
        // A missing counter clears both counter columns; buildCounter later needs
        // counterDownSinceAgo to send the counter at all.
        if (eventCounter == null) {
            this.counterColorId = null;
            this.counterDownSinceAgo = null;
        } else {
            this.counterColorId = eventCounter.colorId;
            this.counterDownSinceAgo = eventCounter.downSinceAgo;
        }
    }

    /**
     * イベントタグを適用する
     *
     * @param tagList タグ名リスト
     */
    private void applyTags(List<String> tagList) {
        // Tags are cleared and rebuilt from the server names. They are numbered 1..n in server
        // order, and duplicate names are kept.
        this.tags.clear();
        if (tagList != null && tagList.size() > 0) {
            int sortOrder = 1;
            for (String tag : tagList) {
                EventTagBuilder tagBo = new EventTagBuilder().setTagName(tag);
                tagBo.sequence = sortOrder++;
                this.tags.add(tagBo);
            }
        }
    }

    /**
     * イベントハッシュタグを適用する
     *
     * @param hashTags タグ名リスト
     */
    private void applyHashTags(List<String> hashTags) {
        // Rebuilt in the same way as tags: cleared, then numbered 1..n in server order.
        this.hashTags.clear();
        if (hashTags != null && hashTags.size() > 0) {
            int sortOrder = 1;
            for (String hashTag : hashTags) {
                EventHashTagBuilder hashTagBo = new EventHashTagBuilder().setTagName(hashTag);
                hashTagBo.sequence = sortOrder++;
                this.hashTags.add(hashTagBo);
            }
        }
    }

    /**
     * リマインダーを適用する
     * @param reminders
     */
    private void applyReminders(List<Reminder> reminders) {
        // Reminders are replaced wholesale, with no matching against existing reminder rows.
        this.reminders.clear();
        if (reminders != null && reminders.size() > 0) {
            for (Reminder r : reminders) {
                EventReminderConverter rc = new EventReminderConverter().copyFrom(r);
                rc.eventId = this.rowId;
                this.reminders.add(rc);
            }
        }
    }

    /**
     * 位置情報を適用する
     *
     * @param geolocation 位置情報
     */
    private void applyGeolocation(Geolocation geolocation) {
        // Both coordinates are required; if either is empty, both are cleared, mirroring
        // buildGeolocation, which sends a location only when both are present.
        if (geolocation == null || TextUtils.isEmpty(geolocation.longitude) || TextUtils.isEmpty(geolocation.latitude)) {
            this.geolLon = null;
            this.geolLat = null;
        } else {
            this.geolLon = geolocation.longitude;
            this.geolLat = geolocation.latitude;
        }
    }

    /**
     * 作成者データを適用する
     *
     * @param creator 作成者データ
     */
    private void applyCreator(Person creator) {
        // Same pattern as applyOwner, applied to the sync creator columns.
        if (creator == null) {
            this.syncCreatorAccount = null;
            this.syncCreatorName = null;
            this.syncCreatorAvatar = null;
        } else {
            this.syncCreatorAccount = creator.account;
            this.syncCreatorName = creator.name;
            this.syncCreatorAvatar = creator.avatar;
            this.syncCreatorAuthnId = creator.authnId;
        }
    }

    /**
     * 更新者データを適用する
     *
     * @param lastModifier 更新者データ
     */
    private void applyLastModifier(Person lastModifier) {
        // Same pattern as applyOwner, applied to the sync last-modifier columns.
        if (lastModifier == null) {
            this.syncLastModifierAccount = null;
            this.syncLastModifierName = null;
            this.syncLastModifierAvatar = null;
        } else {
            this.syncLastModifierAccount = lastModifier.account;
            this.syncLastModifierName = lastModifier.name;
            this.syncLastModifierAvatar = lastModifier.avatar;
            this.syncLastModifierAuthnId = lastModifier.authnId;
        }
    }

    /**
     * 拡張データを適用する
     *
     * @param extension 拡張データ
     * @param mapper ObjectMapper
     * @throws IOException
     */
    private void applyExtension(JsonNode extension, ObjectMapper mapper) throws IOException {
        // A JSON null node counts the same as no extension. Anything else is stored as serialized
        // JSON text, which buildExtension parses back.
        if (extension == null || extension.isNull()) {
            this.extension = null;
        } else {
            this.extension = mapper.writeValueAsString(extension);
        }
    }

    /**
     * 開始日時を構築する
     *
     * @param calendar 内部使用インスタンス
     * @return 開始日時
     */
    private DateTime buildBegin(CalendarTime calendar) {
        // begin millis only decides whether a begin exists; the outgoing value is built from
        // timezone, day and minute.
        if (this.begin == null) {
            return null;
        }
        if (TextUtils.isEmpty(this.beginTimezone)) {
            // An empty zone is filled with the default zone ID and kept in the field, so the row
            // keeps that zone after the conversion.
            this.beginTimezone = TimeZoneManager.getInstance().getDefaultZoneId();
        }
        return buildTime(this.beginTimezone, this.beginDay, this.beginMinute, calendar);
    }

    /**
     * 終了日時を構築する
     *
     * @param calendar 内部使用インスタンス
     * @return 終了日時
     */
    private DateTime buildEnd(CalendarTime calendar) {
        if (this.end == null) {
            return null;
        }
        if (TextUtils.isEmpty(this.endTimezone)) {
            // Same default-zone rule as buildBegin, applied to the end side.
            this.endTimezone = TimeZoneManager.getInstance().getDefaultZoneId();
        }
        return buildTime(this.endTimezone, this.endDay, this.endMinute, calendar);
    }

    /**
     * 繰り返し終了日時を構築する
     *
     * @param calendar 内部使用インスタンス
     * @return なし
     */
    private DateTime buildNone(CalendarTime calendar) {
        // Always null, whatever the calendar argument holds.
        return null;
    }

    /**
     * 繰り返しのサブイベントデータを構築する
     *
     * @param calendar 内部使用インスタンス
     * @return 繰り返しのサブイベントデータ
     */
    private RecurringParent buildRecurringParent(CalendarTime calendar) {
        // The parent is sent only when its begin millis exist. Its zone is used as stored, with no
        // default filled in here.
        if (this.recurringParentBegin == null) {
            return null;
        }
        String recTimeId = this.recurringParentBeginTimezone;
        RecurringParent instance = new RecurringParent();
        instance.begin = buildTime(recTimeId, this.recurringParentBeginDay, this.recurringParentBeginMinute, calendar);
        instance.id = this.syncRecurringParentId;
        return instance;
    }

    /**
     * イベントカウンターデータを構築する
     *
     * @return イベントカウンターデータ
     */
    private EventCounter buildCounter() {
        EventCounter eventCounter = null;
        // Gated on counterDownSinceAgo only; counterColorId may still be null in the result.
        if (this.counterDownSinceAgo != null) {
            eventCounter = new EventCounter();
            eventCounter.colorId = this.counterColorId;
            eventCounter.downSinceAgo = this.counterDownSinceAgo;
        }
        return eventCounter;
    }

    /**
     * タグ名リストを構築する
     *
     * @return タグ名リスト
     */
    private List<String> buildTags() {
        List<String> tagNames = null;
        // Returns null rather than an empty list when there are no tags; the same holds for hash
        // tags, reminders and contents below.
        if (this.tags != null && this.tags.size() != 0) {
            tagNames = new ArrayList<String>();
            for (EventTagBuilder tag : this.tags) {
                tagNames.add(tag.tag);
            }
        }
        return tagNames;
    }

    /**
     * ハッシュタグ名リストを構築する
     *
     * @return ハッシュタグ名リスト
     */
    private List<String> buildHashTags() {
        List<String> hashTagNames = null;
        if (this.hashTags != null && this.hashTags.size() != 0) {
            hashTagNames = new ArrayList<String>();
            for (EventHashTagBuilder tag : this.hashTags) {
                hashTagNames.add(tag.tag);
            }
        }
        return hashTagNames;
    }

    /**
     * リマインダーリストを構築する
     * @return リマインダーリスト
     */
    private List<Reminder> buildReminders() {
        List<Reminder> reminders = null;
        if (this.reminders != null && this.reminders.size() != 0) {
            reminders = new ArrayList<Reminder>();
            for (EventReminderConverter r : this.reminders) {
                Reminder newR = r.copyTo(new Reminder());
                // Reminders that copyTo cannot convert are skipped, so the result can be shorter
                // than the local list.
                if (newR != null) {
                    reminders.add(newR);
                }
            }
        }
        return reminders;
    }

    /**
     * 位置情報を構築する
     *
     * @return 位置情報
     */
    private Geolocation buildGeolocation() {
        Geolocation geolocation = null;
        // Both coordinates must be non-empty; distance is always sent as null.
        if (!TextUtils.isEmpty(this.geolLon) && !TextUtils.isEmpty(this.geolLat)) {
            geolocation = new Geolocation();
            geolocation.longitude = this.geolLon;
            geolocation.latitude = this.geolLat;
            geolocation.distance = null;
        }
        return geolocation;
    }

    /**
     * 拡張データを構築する
     *
     * @param mapper ObjectMapper
     * @return 拡張データ
     * @throws IOException
     */
    private JsonNode buildExtension(ObjectMapper mapper) throws IOException {
        JsonNode extension = null;
        // An empty or null stored extension yields no extension node.
        if (!TextUtils.isEmpty(this.extension)) {
            extension = mapper.readTree(this.extension);
        }
        return extension;
    }

    /**
     * コンテンツデータを構築する
     *
     * @param mapper ObjectMapper
     * @return コンテンツデータ
     * @throws IOException
     */
    private List<ContentItem> buildContents(ObjectMapper mapper) throws IOException {
        List<ContentItem> contents = null;
        if (this.contents != null && this.contents.size() != 0) {
            contents = new ArrayList<ContentItem>();
            // Stale entries are not filtered out; each entry becomes a ContentItem through
            // toHttpContent.
            for (SyncEventContent ec : this.contents) {
                contents.add(ec.toHttpContent(new ContentItem(), mapper));
            }
        }
        return contents;
    }

    /**
     * 日時データを構築する
     *
     * @param tzid タイムゾーンID
     * @param julianDay ユリウス日
     * @param minutes 日内分
     * @param calendar 内部使用インスタンス
     * @return 日時データ
     */
    private DateTime buildTime(String tzid, Integer julianDay, Integer minutes, CalendarTime calendar) {
        DateTime time = new DateTime();
        time.timezone = tzid;
        // A null minute means an all-day value: the formatted result goes into date and datetime
        // stays null. Otherwise the result goes into datetime. Exactly one of the two is set.
        if (minutes == null) {
            time.datetime = null;
            time.date = TimeUtils2.formatWithOffset(julianDay, minutes, false, TimeZone.getTimeZone(tzid), calendar);
        } else {
            time.datetime = TimeUtils2.formatWithOffset(julianDay, minutes, false, TimeZone.getTimeZone(tzid), calendar);
            time.date = null;
        }
        return time;
    }

    /**
     * 日時データを表すCalendarTimeを構築する
     *
     * @param time 日時データ
     * @return CalendarTime
     * @throws ParseException
     */
    public static CalendarTime parseTime(DateTime time) throws ParseException {
        // A null time yields null. The date form is checked before datetime, so a value carrying
        // both is read as all-day.
        if (time == null) {
            return null;
        }
        // TimeZone.getTimeZone falls back to GMT for an unrecognized ID, so a bad zone parses in
        // GMT instead of failing.
        TimeZone tz = TimeZone.getTimeZone(time.timezone);
        CalendarTime c = new CalendarTime(tz.getID());
        long millis;
        if (!TextUtils.isEmpty(time.date)) {
            millis = TimeUtils2.parseDate(time.date, false, false, tz);
        } else if (!TextUtils.isEmpty(time.datetime)) {
            millis = TimeUtils2.parseDate(time.datetime, true, false, tz);
        } else {
            // Neither field present raises the unchecked IllegalArgumentException, not
            // ParseException.
            throw new IllegalArgumentException("Invalid datetime");
        }
        c.setMillis(millis);
        return c;
    }

    /**
     * 写真データを適用する
     *
     * @param useFallback true:フォールバックで適用 false:フォールバックでは適用しない
     */
    public void applyPhoto(boolean useFallback) {
        // Cleared first, so an event with no usable photo content ends with a null decoPhotoUri.
        this.decoPhotoUri = null;
        // No content list leaves decoPhotoUri null.
        if (contents == null) {
            return;
        }
        for (SyncEventContent ec : contents) {
            if (ec.stale) {
                continue;
            }
            // Non-stale items whose type has a photo are tried in list order.
            ContentType contentType = ContentType.valueOfSelf(ec.type);
            if (contentType == null || !contentType.hasPhoto()) {
                continue;
            }

            QuatefenPhotoItem photo = JsonUtils.fromJson(ec.value, QuatefenPhotoItem.class);
            // The uri stored in the photo JSON wins. Otherwise localValue is used only when
            // useFallback is true; with useFallback false and no uri, the result is null.
            this.decoPhotoUri = photo != null && !TextUtils.isEmpty(photo.uri) ? photo.uri : useFallback ? ec.localValue : null;
            // An empty result does not stop the loop, so a later photo item can still supply the
            // URI.
            if(!TextUtils.isEmpty(this.decoPhotoUri)) {
                break;
            }
        }
    }

    /**
     * Apply note/weblink content to 'communication text'.
     * 'Communication text' is description field specifically for kind=diary.
     *
     * @param mapper JsonMapper.
     */
    public void applyText(ObjectMapper mapper) throws IOException {
        // altTitle is cleared first, so non-diary events and diaries with no usable text end with
        // a null altTitle.
        this.altTitle = null;

        // set communication text for kind=diary only
        if(!EntryKind.DIARY.equals(EntryKind.valueOfSelf(this.kind))) {
            return;
        }

        // no contents
        if(this.contents == null) {
            return;
        }

        // pick text body from contents
        for(SyncEventContent ec : this.contents) {
            if (ec.stale) {
                continue;
            }
            ContentType contentType = ContentType.valueOfSelf(ec.type);

            // note
            if (ContentType.TEXT.equals(contentType)) {
                TextItem content = JsonUtils.fromJson(ec.value, TextItem.class);
                if (content != null && !TextUtils.isEmpty(content.text)) {
                    this.altTitle = content.text;
                }

                // weblink
            } else if (ContentType.WEBLINK.equals(contentType)) {
                WeblinkItem content = JsonUtils.fromJson(ec.value, WeblinkItem.class);
                if (content != null) {
                    // For a weblink, the appearance text is preferred and the raw url is the
                    // fallback.
                    if (content.appearance != null && !TextUtils.isEmpty(content.appearance.text)) {
                        this.altTitle = content.appearance.text;
                    } else if (!TextUtils.isEmpty(content.url)) {
                        this.altTitle = content.url;
                    }
                }
            }

            // Stops at the first non-empty value; an empty note or weblink lets the scan move on.
            if (!TextUtils.isEmpty(this.altTitle)) {
                break;
            }
        }
    }

    /**
     * オブジェクトをコピーする
     *
     * @return オブジェクト
     */
    public SyncEvent2 copy() {
        // A field-by-field shallow copy: every contract column present on this class has to be
        // listed here, or the copy silently loses it.
        SyncEvent2 copy = new SyncEvent2();

        // Event table
        copy.rowId = this.rowId;
        copy.calendarRowId = this.calendarRowId;
        copy.ownerAccount = this.ownerAccount;
        copy.ownerName = this.ownerName;
        copy.ownerAvatar = this.ownerAvatar;
        copy.ownerAuthnId = this.ownerAuthnId;
        copy.kind = this.kind;
        copy.beginTimezone = this.beginTimezone;
        copy.beginOffset = this.beginOffset;
        copy.begin = this.begin;
        copy.beginDay = this.beginDay;
        copy.beginMinute = this.beginMinute;
        copy.endTimezone = this.endTimezone;
        copy.endOffset = this.endOffset;
        copy.end = this.end;
        copy.endDay = this.endDay;
        copy.endMinute = this.endMinute;
        copy.calendarScale = this.calendarScale;
        copy.recurrence = this.recurrence;
        copy.recurrenceEnd = this.recurrenceEnd;
        copy.recurringParentId = this.recurringParentId;
        copy.syncRecurringParentId = this.syncRecurringParentId;
        copy.recurringParentBeginTimezone = this.recurringParentBeginTimezone;
        copy.recurringParentBeginOffset = this.recurringParentBeginOffset;
        copy.recurringParentBegin = this.recurringParentBegin;
        copy.recurringParentBeginDay = this.recurringParentBeginDay;
        copy.recurringParentBeginMinute = this.recurringParentBeginMinute;
        copy.title = this.title;
        copy.altTitle = this.altTitle;
        copy.location = this.location;
        copy.summary = this.summary;
        copy.hasContents = this.hasContents;
        copy.decoColorId = this.decoColorId;
        copy.decoColorArgb = this.decoColorArgb;
        copy.decoIconUrl = this.decoIconUrl;
        copy.decoMarkText = this.decoMarkText;
        copy.decoMarkShape = this.decoMarkShape;
        copy.decoMarkColorId = this.decoMarkColorId;
        copy.decoMarkColorFill = this.decoMarkColorFill;
        copy.decoMarkColorArgbFrame = this.decoMarkColorArgbFrame;
        copy.decoMarkColorArgbBackground = this.decoMarkColorArgbBackground;
        copy.decoMarkColorArgbForeground = this.decoMarkColorArgbForeground;
        copy.decoPhotoUri = this.decoPhotoUri;
        copy.counterColorId = this.counterColorId;
        copy.counterDownSinceAgo = this.counterDownSinceAgo;
        copy.rating = this.rating;
        copy.holiday = this.holiday;
        copy.important = this.important;
        copy.complete = this.complete;
        copy.hasReminders = this.hasReminders;
        copy.type = this.type;
        copy.geolLon = this.geolLon;
        copy.geolLat = this.geolLat;
        copy.extension = this.extension;
        copy.alternativeUri = this.alternativeUri;
        copy.syncAccount = this.syncAccount;
        copy.syncId = this.syncId;
        copy.syncCreated = this.syncCreated;
        copy.syncCreatorAccount = this.syncCreatorAccount;
        copy.syncCreatorName = this.syncCreatorName;
        copy.syncCreatorAvatar = this.syncCreatorAvatar;
        copy.syncCreatorAuthnId = this.syncCreatorAuthnId;
        copy.syncLastModified = this.syncLastModified;
        copy.syncLastModifierAccount = this.syncLastModifierAccount;
        copy.syncLastModifierName = this.syncLastModifierName;
        copy.syncLastModifierAvatar = this.syncLastModifierAvatar;
        copy.syncLastModifierAuthnId = this.syncLastModifierAuthnId;
        copy.syncDirty = this.syncDirty;
        copy.syncFailure = this.syncFailure;
        copy.syncLastStatus = this.syncLastStatus;
        copy.syncCalendarId = this.syncCalendarId;

        // EventContent, EventTag, EventReminder, EventHashTag
        copy.contents = new ArrayList<>(this.contents);
        copy.tags = new ArrayList<>(this.tags);
        copy.reminders = new ArrayList<>(this.reminders);
        copy.hashTags = new ArrayList<>(this.hashTags);

        return copy;
    }
}
