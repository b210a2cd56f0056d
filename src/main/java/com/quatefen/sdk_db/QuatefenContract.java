/*
 * Declares the URIs and the row holder classes for a content provider's tables: the authority
 * string and base URIs, a set of empty column marker interfaces, and one static entity class per
 * table, each tied to a DAO class through @DaoBinding. Every entity except PasonaCalendar follows
 * one pattern. The no-argument constructor delegates to the boolean constructor with true, and
 * that constructor calls setDefaults when asked. copyFields builds a fresh instance through the
 * no-argument constructor and assigns each declared field, and clone just returns copyFields. None
 * of this code touches storage or shares state; the entities are plain mutable holders with public
 * fields and no locking.
 */
package com.quatefen.sdk_db;

import android.net.Uri;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.dao.AccountDao;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.CalendarDeletionDao;
import com.quatefen.sdk_db.dao.CalendarExtendedPropertyDao;
import com.quatefen.sdk_db.dao.CalendarInvitationDao;
import com.quatefen.sdk_db.dao.CalendarInvitationDeletionDao;
import com.quatefen.sdk_db.dao.CalendarMetadataDao;
import com.quatefen.sdk_db.dao.CalendarPropertyDao;
import com.quatefen.sdk_db.dao.CalendarSetDao;
import com.quatefen.sdk_db.dao.CalendarSubSetDao;
import com.quatefen.sdk_db.dao.CalendarSubSetTagDao;
import com.quatefen.sdk_db.dao.CalendarSubscriptionDao;
import com.quatefen.sdk_db.dao.CancelledEventDao;
import com.quatefen.sdk_db.dao.CancelledEventDeletionDao;
import com.quatefen.sdk_db.dao.CooperationServiceDao;
import com.quatefen.sdk_db.dao.CountdownEventInstanceDao;
import com.quatefen.sdk_db.dao.EventAlertDao;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventContentExtendedPropertyDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.EventDeletionDao;
import com.quatefen.sdk_db.dao.EventExtendedPropertyDao;
import com.quatefen.sdk_db.dao.EventHashTagDao;
import com.quatefen.sdk_db.dao.EventInstanceDao;
import com.quatefen.sdk_db.dao.EventReminderDao;
import com.quatefen.sdk_db.dao.EventTagDao;
import com.quatefen.sdk_db.dao.ExternalResourceDeletionDao;
import com.quatefen.sdk_db.dao.NotificationDao;
import com.quatefen.sdk_db.dao.PasonaCalendarDao;
import com.quatefen.sdk_db.dao.PasonaEventDao;
import com.quatefen.sdk_db.dao.StrayCalendarDao;
import com.quatefen.sdk_db.dao.ThirdpartyAccountDao;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.annotation.DaoBinding;

/**
 * Serves only as a namespace. Every member is static, so no instance of the outer class is ever
 * needed, and the nested entity classes can be created on their own.
 */
public class QuatefenContract {

    /**
     * Read from the build configuration once, when this class initialises. It is declared before
     * the fields below because they concatenate it, and static fields are initialised in textual
     * order.
     */
    public static final String authority = AppBuildConfig.providerAuthorityQuatefen;

    public static final Uri contentUri = Uri.parse("content://" + authority);

    /** The same authority under the name most callers use. */
    public static final String AUTHORITY = authority;

    /** A data URI that only makes alarm intents distinct; no provider path answers it. */
    public static final Uri NOTHING_AUTHORITY_CONTENT_URI = Uri.parse("content://" + authority + "/nothing");

    /**
     * The column interfaces declare no members, and each entity class implements exactly one of
     * them, so here they act only as type markers. Any constant later added to one would become an
     * inherited member of the entities that implement it.
     */
    public static interface EventColumns {
    }

    public static interface EventReminderColumns {
    }

    public static interface CancelledEventColumns {
    }

    public static interface EventHashTagColumns {
    }

    public static interface EventTagColumns {
    }

    public static interface PasonaEventColumns {
    }

    /**
     * Implemented by both Calendar and PasonaCalendar, the only column interface that two entity
     * classes share.
     */
    public static interface CalendarColumns {
    }


    public static interface NotificationColumns {
    }

    public static interface CalendarInvitationColumns {
    }

    public static interface CalendarSubSetTagColumns {
    }

    public static interface CalendarSubSetColumns {
    }

    public static interface CalendarSetColumns {
    }

    public static interface StrayCalendarColumns {
    }

    public static interface CalendarSubscriptionColumns {
    }

    public static interface CalendarDeletionColumns {
    }

    public static interface CalendarInvitationDeletionColumns {
    }

    public static interface EventDeletionColumns {
    }

    public static interface CancelledEventDeletionColumns {
    }

    public static interface ExternalResourceDeletionColumns {
    }

    public static interface AccountColumns {
    }

    public static interface CooperationServiceColumns {
    }

    public static interface ThirdpartyAccountColumns {
    }

    public static interface CalendarMetadataColumns {
    }

    public static interface CalendarPropertyColumns {
    }

    public static interface CalendarExtendedPropertyColumns {
    }

    public static interface EventExtendedPropertyColumns {
    }

    public static interface EventInstanceColumns {
    }

    public static interface CountdownEventInstanceColumns {
    }

    public static interface EventAlertColumns {
    }

    public static interface EventContentExtendedPropertyColumns {
    }

    public static interface EventContentColumns {
    }

    /**
     * Reminder row keyed by eventId. setDefaults is empty, so every field, including method and
     * minutes, starts null whichever constructor is used.
     */
    @DaoBinding(entityClass = EventReminderDao.class)
    public static class EventReminder extends BaseEntity<EventReminder> implements EventReminderColumns, Cloneable {

        public Long eventId;
        public String method;
        public Integer minutes;

        /**
         * Overrides Object.clone without calling super.clone, so this body never throws the
         * declared CloneNotSupportedException and returns whatever copyFields builds. Callers
         * still need a cast, because the return type is Object.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        /**
         * Delegates to the boolean constructor with true, so plain construction always runs
         * setDefaults; code that needs untouched fields must use the false form instead.
         */
        public EventReminder() {
            this(true);
        }

        /**
         * With false nothing is assigned, so every boxed field stays null. For entities whose
         * setDefaults does assign values, this is the only way to get an instance without them.
         */
        public EventReminder(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * Builds the copy through the no-argument constructor, so setDefaults runs first and is
         * then overwritten field by field; a null in the source therefore stays null in the copy
         * rather than falling back to a default. Only the fields declared here are assigned, so an
         * inherited field such as rowId keeps whatever construction gives it. References are
         * shared, which is harmless here because Long, Integer and String are immutable.
         */
        public EventReminder copyFields() {
            EventReminder to = new EventReminder();
            to.eventId = eventId;
            to.method = method;
            to.minutes = minutes;
            return to;
        }

        /**
         * Empty, since a reminder has no field with a default, so construction with or without
         * defaults produces the same object.
         */
        public void setDefaults() {
        }
    }

    /**
     * Row holding an event id and a calendar id, a recurring begin given as timezone, offset, Long
     * value and day and minute integers, and the creator, last-modifier, dirty and failure sync
     * columns that Event and CalendarInvitation also carry.
     */
    @DaoBinding(entityClass = CancelledEventDao.class)
    public static class CancelledEvent extends BaseEntity<CancelledEvent> implements CancelledEventColumns, Cloneable {

        public Long eventId;
        public Long calendarId;
        /**
         * The recurring begin is held in five independent fields. Nothing in this class derives
         * one from another, so a writer must set the ones that matter together; copyFields copies
         * each one separately.
         */
        public String recurringTimezone; // recurring_timezone
        public Integer recurringBeginOffset; // recurring_begin_offset
        public Long recurringBegin; // recurring_begin
        public Integer recurringBeginDay; // recurring_begin_day
        public Integer recurringBeginMinute; // recurring_begin_minute
        public String syncAccount;
        public String syncId;
        public Long syncCreated; // _sync_created
        public String syncCreatorAccount; // _sync_creator_account
        public String syncCreatorName; // _sync_creator_name
        public String syncCreatorAvatar; // _sync_creator_avatar
        public String syncCreatorAuthnId; // _sync_creator_authn_id
        public Long syncLastModified; // _sync_last_modified
        public String syncLastModifierAccount; // _sync_last_modifier_account
        public String syncLastModifierName; // _sync_last_modifier_name
        public String syncLastModifierAvatar; // _sync_last_modifier_avatar
        public String syncLastModifierAuthnId; // _sync_last_modifier_authn_id
        /**
         * Boxed, so besides true and false it can be null. setDefaults makes it false and
         * syncFailure 0, but the false constructor, or a copy of a source that holds null, leaves
         * both null.
         */
        public Boolean syncDirty; // _sync_dirty
        public Integer syncFailure; // _sync_failure
        public String syncLastStatus; // _sync_last_status
        public String syncEventId; // _sync_event_id
        public String syncCalendarId; // _sync_calendar_id

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        /**
         * Only syncDirty and syncFailure get defaults; both ids and all the recurring-begin fields
         * start null.
         */
        public void setDefaults() {
            syncDirty = false;
            syncFailure = 0;
        }

        public CancelledEvent() {
            this(true);
        }

        public CancelledEvent(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * Copies all 24 declared fields, mixing bare and this-qualified reads. Both forms read the
         * same instance fields, because no local variable or parameter shadows them here.
         */
        public CancelledEvent copyFields() {
            CancelledEvent to = new CancelledEvent();
            to.eventId = eventId;
            to.calendarId = this.calendarId;
            to.recurringTimezone = this.recurringTimezone;
            to.recurringBeginOffset = this.recurringBeginOffset;
            to.recurringBegin = this.recurringBegin;
            to.recurringBeginDay = this.recurringBeginDay;
            to.recurringBeginMinute = this.recurringBeginMinute;
            to.syncAccount = this.syncAccount;
            to.syncId = this.syncId;
            to.syncCreated = this.syncCreated;
            to.syncCreatorAccount = this.syncCreatorAccount;
            to.syncCreatorName = this.syncCreatorName;
            to.syncCreatorAvatar = this.syncCreatorAvatar;
            to.syncCreatorAuthnId = this.syncCreatorAuthnId;
            to.syncLastModified = this.syncLastModified;
            to.syncLastModifierAccount = this.syncLastModifierAccount;
            to.syncLastModifierName = this.syncLastModifierName;
            to.syncLastModifierAvatar = this.syncLastModifierAvatar;
            to.syncLastModifierAuthnId = this.syncLastModifierAuthnId;
            to.syncDirty = this.syncDirty;
            to.syncFailure = this.syncFailure;
            to.syncLastStatus = this.syncLastStatus;
            to.syncEventId = this.syncEventId;
            to.syncCalendarId = this.syncCalendarId;
            return to;
        }
    }

    /**
     * Ordered tag row made of eventId, an Integer sequence and the tag string. There are no
     * defaults, so sequence starts null rather than 0, unlike EventContent.sequence.
     */
    @DaoBinding(entityClass = EventHashTagDao.class)
    public static class EventHashTag extends BaseEntity<EventHashTag> implements EventHashTagColumns, Cloneable {

        public Long eventId;
        public Integer sequence;
        public String tag;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public EventHashTag() {
            this(true);
        }

        public EventHashTag(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public EventHashTag copyFields() {
            EventHashTag to = new EventHashTag();
            to.eventId = eventId;
            to.sequence = sequence;
            to.tag = tag;
            return to;
        }

        public void setDefaults() {
        }
    }

    /**
     * Has the same three fields and the same behaviour as EventHashTag, but it is bound to its own
     * DAO and marker interface, so neither class can stand in for the other.
     */
    @DaoBinding(entityClass = EventTagDao.class)
    public static class EventTag extends BaseEntity<EventTag> implements EventTagColumns, Cloneable {

        public Long eventId;
        public Integer sequence;
        public String tag;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public EventTag() {
            this(true);
        }

        public EventTag(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public EventTag copyFields() {
            EventTag to = new EventTag();
            to.eventId = eventId;
            to.sequence = sequence;
            to.tag = tag;
            return to;
        }

        public void setDefaults() {
        }
    }

    /**
     * Main event row with 74 fields: owner, begin and end, a recurrence link to a parent, text,
     * decoration and counter settings, flags, coordinates, and both the sync and the third-party
     * columns.
     */
    @DaoBinding(entityClass = EventDao.class)
    public static class Event extends BaseEntity<Event> implements EventColumns, Cloneable {

        /**
         * The field is named calendarRowId, but its trailing note names the column calendar_id;
         * that difference matters whenever this field is matched to its column.
         */
        public Long calendarRowId; // calendar_id
        public String ownerAccount;
        public String ownerName;
        public String ownerAvatar;
        public String ownerAuthnId;
        public String kind;
        /**
         * Begin and end each use the same five-part shape as the recurring parent begin below: a
         * timezone, an Integer offset, a Long value, an Integer day and an Integer minute.
         * copyFields treats each part separately, and nothing here checks that the parts agree.
         */
        public String beginTimezone;
        public Integer beginOffset;
        /**
         * begin is a Long but beginMinute is an Integer, so the two cannot be swapped or compared
         * without converting one of them.
         */
        public Long begin;
        public Integer beginDay;
        public Integer beginMinute;
        public String endTimezone;
        public Integer endOffset;
        public Long end;
        public Integer endDay;
        public Integer endMinute;
        public String calendarScale;
        public String recurrence;
        public Long recurrenceEnd;
        /**
         * recurringParentId holds the parent as a Long and syncRecurringParentId holds it as a
         * String; the recurringParentBegin group that follows repeats the five-part begin shape
         * for the parent.
         */
        public Long recurringParentId;
        public String syncRecurringParentId;
        public String recurringParentBeginTimezone;
        public Integer recurringParentBeginOffset;
        public Long recurringParentBegin;
        public Integer recurringParentBeginDay;
        public Integer recurringParentBeginMinute;
        public String title;
        public String altTitle;
        public String location;
        public String summary;
        /**
         * setDefaults sets this to false. No code in this class derives it from content rows, so
         * it changes only when a caller assigns it.
         */
        public Boolean hasContents;
        public String decoColorId;
        public String decoColorArgb;
        public String decoIconUrl;
        public String decoMarkText;
        public String decoMarkShape;
        public String decoMarkColorId;
        public Boolean decoMarkColorFill;
        public String decoMarkColorArgbFrame;
        public String decoMarkColorArgbBackground;
        public String decoMarkColorArgbForeground;
        public String decoPhotoUri;
        public String counterColorId;
        public Long counterDownSinceAgo; // counter_down_since_ago
        public Integer rating;
        public Boolean holiday;
        public Boolean important;
        public Boolean complete;
        public Boolean hasReminders;
        public String type;
        public String geolLon;
        public String geolLat;
        public String extension;
        public String alternativeUri;
        public String syncAccount;
        public String syncId;
        public Long syncCreated;
        public String syncCreatorAccount;
        public String syncCreatorName;
        public String syncCreatorAvatar;
        public String syncCreatorAuthnId;
        public Long syncLastModified;
        public String syncLastModifierAccount;
        public String syncLastModifierName;
        public String syncLastModifierAvatar;
        public String syncLastModifierAuthnId;
        /**
         * With defaults, syncDirty and syncFailure start as false and 0, while syncLastStatus has
         * no default and starts null.
         */
        public Boolean syncDirty;
        public Integer syncFailure;
        public String syncLastStatus;
        public String syncCalendarId;
        public String thirdpartyServiceId;
        public String thirdpartyUserId;
        public String thirdpartySyncId;
        public String thirdpartyRawData;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        /**
         * A new event starts as kind "event" on calendar scale "gregorian", with hasContents, holiday,
         * important, complete, hasReminders and syncDirty false and syncFailure 0; decoMarkColorFill gets no default
         * and stays null.
         */
        public void setDefaults() {
            // kind and calendarScale are the only Strings given defaults; the separate type field
            // starts null.
            this.kind = "event";
            this.calendarScale = "gregorian";
            this.hasContents = false;
            this.holiday = false;
            this.important = false;
            this.complete = false;
            this.hasReminders = false;
            this.syncDirty = false;
            this.syncFailure = 0;
        }

        public Event() {
            this(true);
        }

        /**
         * Works the same way as on the other entities. With false, kind and calendarScale stay
         * null instead of "event" and "gregorian", so new Event(false).kind is null while new
         * Event().kind is "event".
         */
        public Event(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * Starts from a defaulted Event and then overwrites all 74 fields, so a source whose kind
         * is null produces a copy whose kind is null, not "event".
         */
        public Event copyFields() {
            Event to = new Event();
            to.calendarRowId = calendarRowId;
            to.ownerAccount = ownerAccount;
            to.ownerName = ownerName;
            to.ownerAvatar = ownerAvatar;
            to.ownerAuthnId = ownerAuthnId;
            to.kind = kind;
            to.beginTimezone = beginTimezone;
            to.beginOffset = beginOffset;
            to.begin = begin;
            to.beginDay = beginDay;
            to.beginMinute = beginMinute;
            to.endTimezone = endTimezone;
            to.endOffset = endOffset;
            to.end = end;
            to.endDay = endDay;
            to.endMinute = endMinute;
            to.calendarScale = calendarScale;
            to.recurrence = recurrence;
            to.recurrenceEnd = recurrenceEnd;
            to.recurringParentId = recurringParentId;
            to.syncRecurringParentId = syncRecurringParentId;
            to.recurringParentBeginTimezone = recurringParentBeginTimezone;
            to.recurringParentBeginOffset = recurringParentBeginOffset;
            to.recurringParentBegin = recurringParentBegin;
            to.recurringParentBeginDay = recurringParentBeginDay;
            to.recurringParentBeginMinute = recurringParentBeginMinute;
            to.title = title;
            to.altTitle = altTitle;
            to.location = location;
            to.summary = summary;
            to.hasContents = hasContents;
            to.decoColorId = decoColorId;
            to.decoColorArgb = decoColorArgb;
            to.decoIconUrl = decoIconUrl;
            to.decoMarkText = decoMarkText;
            to.decoMarkShape = decoMarkShape;
            to.decoMarkColorId = decoMarkColorId;
            to.decoMarkColorFill = decoMarkColorFill;
            to.decoMarkColorArgbFrame = decoMarkColorArgbFrame;
            to.decoMarkColorArgbBackground = decoMarkColorArgbBackground;
            to.decoMarkColorArgbForeground = decoMarkColorArgbForeground;
            to.decoPhotoUri = decoPhotoUri;
            to.counterColorId = counterColorId;
            to.counterDownSinceAgo = counterDownSinceAgo;
            to.rating = rating;
            to.holiday = holiday;
            to.important = important;
            to.complete = complete;
            to.hasReminders = hasReminders;
            to.type = type;
            to.geolLon = geolLon;
            to.geolLat = geolLat;
            to.extension = extension;
            to.alternativeUri = alternativeUri;
            to.syncAccount = syncAccount;
            to.syncId = syncId;
            to.syncCreated = syncCreated;
            to.syncCreatorAccount = syncCreatorAccount;
            to.syncCreatorName = syncCreatorName;
            to.syncCreatorAvatar = syncCreatorAvatar;
            to.syncCreatorAuthnId = syncCreatorAuthnId;
            to.syncLastModified = syncLastModified;
            to.syncLastModifierAccount = syncLastModifierAccount;
            to.syncLastModifierName = syncLastModifierName;
            to.syncLastModifierAvatar = syncLastModifierAvatar;
            to.syncLastModifierAuthnId = syncLastModifierAuthnId;
            to.syncDirty = syncDirty;
            to.syncFailure = syncFailure;
            to.syncLastStatus = syncLastStatus;
            to.syncCalendarId = syncCalendarId;
            to.thirdpartyServiceId = thirdpartyServiceId;
            to.thirdpartyUserId = thirdpartyUserId;
            to.thirdpartySyncId = thirdpartySyncId;
            to.thirdpartyRawData = thirdpartyRawData;
            return to;
        }
    }

    /**
     * Entity stored through CalendarDao, holding the flag, owner, sync and third-party sync fields.
     */
    @DaoBinding(entityClass = CalendarDao.class)
    public static class Calendar extends BaseEntity<Calendar> implements CalendarColumns {

        public String cid; // cid
        public String productId;
        /**
         * main, open, mine, shared, invited and subscribing start false under setDefaults, so only
         * a Calendar built with false can hold null in them.
         */
        public Boolean main;
        public Boolean open;
        public Boolean mine;
        public Boolean shared;
        public Boolean invited;
        public Boolean subscribing;
        public Boolean canModify;
        public Boolean canDelete;
        public Boolean canManageAcl;
        public Boolean canCreateEvents;
        public Boolean protectStyle;
        public String ownerAccount;
        public String ownerName;
        public String ownerAvatar;
        public String ownerAuthnId;
        public String name;
        public String summary;
        public String permission;
        public String eventsTimezone;
        public String eventsCalendarScale;
        public String eventTags;
        public Long referred;
        public String type;
        public String extension;
        public String syncAccount;
        public String syncId;
        public Long syncCreated;
        public String syncCreatorAccount;
        public String syncCreatorName;
        public String syncCreatorAvatar;
        public String syncCreatorAuthnId;
        public Long syncLastModified;
        public String syncLastModifierAccount;
        public String syncLastModifierName;
        public String syncLastModifierAvatar;
        public String syncLastModifierAuthnId;
        public Boolean syncDirty;
        public Integer syncFailure;
        public String syncLastStatus;
        /**
         * owner is a plain String that sits beside the four owner-prefixed fields. copyFields
         * copies it on its own, and nothing here keeps it in line with ownerAccount.
         */
        public String owner;
        /**
         * Two separate String tokens, one for events and one for cancelled events. Neither has a
         * default, and copyFields copies both.
         */
        public String eventNextSyncToken;
        public String cancelledEventNextSyncToken; // _cancelled_event_next_sync_token

        /**
         * The fourteen thirdparty_* columns, all copied by copyFields.
         */
        public String thirdpartyServiceId;
        public String thirdpartyUserId;
        public String thirdpartySyncEtag;
        public String thirdpartySyncLastModified;
        public String thirdpartySyncData1;
        public String thirdpartySyncData2;
        public String thirdpartySyncData3;
        public String thirdpartySyncData4;
        public String thirdpartySyncData5;
        public String thirdpartySyncData6;
        public String thirdpartySyncData7;
        public String thirdpartySyncData8;
        public String thirdpartySyncData9;
        public String thirdpartySyncData10;

        /**
         * Calendar does not list Cloneable, but this override never calls Object.clone, so it
         * still returns a copy instead of throwing CloneNotSupportedException.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        /**
         * canModify, canDelete, canManageAcl and canCreateEvents get no default and stay null;
         * protectStyle starts false.
         */
        public void setDefaults() {
            this.main = false;
            this.open = false;
            this.mine = false;
            this.shared = false;
            this.invited = false;
            this.subscribing = false;
            this.protectStyle = false;
            this.syncDirty = false;
            this.syncFailure = 0;
        }

        public Calendar() {
            this(true);
        }

        public Calendar(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * Overwrites all 58 declared fields of a defaulted Calendar, so a source with main set to
         * null, for example, produces a copy with main null rather than false.
         */
        public Calendar copyFields() {
            Calendar to = new Calendar();
            to.cid = this.cid;
            to.productId = this.productId;
            to.main = this.main;
            to.open = this.open;
            to.mine = this.mine;
            to.shared = this.shared;
            to.invited = this.invited;
            to.subscribing = this.subscribing;
            to.canModify = this.canModify;
            to.canDelete = this.canDelete;
            to.canManageAcl = this.canManageAcl;
            to.canCreateEvents = this.canCreateEvents;
            to.protectStyle = this.protectStyle;
            to.ownerAccount = this.ownerAccount;
            to.ownerName = this.ownerName;
            to.ownerAvatar = this.ownerAvatar;
            to.ownerAuthnId = this.ownerAuthnId;
            to.name = this.name;
            to.summary = this.summary;
            to.permission = this.permission;
            to.eventsTimezone = this.eventsTimezone;
            to.eventsCalendarScale = this.eventsCalendarScale;
            to.eventTags = this.eventTags;
            to.referred = this.referred;
            to.type = this.type;
            to.extension = this.extension;
            to.syncAccount = this.syncAccount;
            to.syncId = this.syncId;
            to.syncCreated = this.syncCreated;
            to.syncCreatorAccount = this.syncCreatorAccount;
            to.syncCreatorName = this.syncCreatorName;
            to.syncCreatorAvatar = this.syncCreatorAvatar;
            to.syncCreatorAuthnId = this.syncCreatorAuthnId;
            to.syncLastModified = this.syncLastModified;
            to.syncLastModifierAccount = this.syncLastModifierAccount;
            to.syncLastModifierName = this.syncLastModifierName;
            to.syncLastModifierAvatar = this.syncLastModifierAvatar;
            to.syncLastModifierAuthnId = this.syncLastModifierAuthnId;
            to.syncDirty = this.syncDirty;
            to.syncFailure = this.syncFailure;
            to.syncLastStatus = this.syncLastStatus;
            to.owner = this.owner;
            to.eventNextSyncToken = this.eventNextSyncToken;
            to.cancelledEventNextSyncToken = this.cancelledEventNextSyncToken;
            to.thirdpartyServiceId = this.thirdpartyServiceId;
            to.thirdpartyUserId = this.thirdpartyUserId;
            to.thirdpartySyncEtag = this.thirdpartySyncEtag;
            to.thirdpartySyncLastModified = this.thirdpartySyncLastModified;
            to.thirdpartySyncData1 = this.thirdpartySyncData1;
            to.thirdpartySyncData2 = this.thirdpartySyncData2;
            to.thirdpartySyncData3 = this.thirdpartySyncData3;
            to.thirdpartySyncData4 = this.thirdpartySyncData4;
            to.thirdpartySyncData5 = this.thirdpartySyncData5;
            to.thirdpartySyncData6 = this.thirdpartySyncData6;
            to.thirdpartySyncData7 = this.thirdpartySyncData7;
            to.thirdpartySyncData8 = this.thirdpartySyncData8;
            to.thirdpartySyncData9 = this.thirdpartySyncData9;
            to.thirdpartySyncData10 = this.thirdpartySyncData10;
            return to;
        }
    }

    /**
     * Declares only cid, name, summary and type, and no constructor, clone, copyFields or
     * setDefaults of its own, so it gets Java's implicit no-argument constructor and all four
     * fields start null. It implements CalendarColumns, the same marker that Calendar uses.
     */
    @DaoBinding(entityClass = PasonaCalendarDao.class)
    public static class PasonaCalendar extends BaseEntity<PasonaCalendar> implements CalendarColumns {

        public String cid;
        public String name;
        public String summary;
        public String type;
    }


    /**
     * Built only from primitive fields, so unlike the other entities none of its fields can be
     * null; setDefaults uses -1 as the unset marker instead.
     */
    @DaoBinding(entityClass = PasonaEventDao.class)
    public static class PasonaEvent extends BaseEntity<PasonaEvent> implements PasonaEventColumns, Cloneable {

        /**
         * Hours and minutes are bytes, whose range of -128 to 127 holds every hour and minute
         * value as well as the -1 marker.
         */
        public byte subtype;
        public byte clockInHr;
        public byte clockInMin;
        public byte clockOutHr;
        public byte clockOutMin;
        /**
         * breakTime is a short with a range of -32768 to 32767. It starts at 0 rather than -1, so
         * a defaulted event cannot tell an unset break from a break of zero.
         */
        public short breakTime;
        /**
         * The int julianDay is the only field the one-argument constructor sets; for example, new
         * PasonaEvent(100) has julianDay 100 while the four clock fields are still -1.
         */
        public int julianDay;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        /**
         * -1 marks clockInHr, clockInMin, clockOutHr, clockOutMin and julianDay as unset, while
         * subtype and breakTime start at 0; code reading these fields must treat -1 as "not given",
         * not as a value.
         */
        public void setDefaults() {
            this.subtype = 0;
            this.clockInHr = -1;
            this.clockInMin = -1;
            this.clockOutHr = -1;
            this.clockOutMin = -1;
            this.julianDay = -1;
            this.breakTime = 0;
        }

        public PasonaEvent() {
            this(true);
        }

        /**
         * Defaults run first so every field except julianDay holds its unset value; the argument
         * then replaces the -1 julianDay.
         */
        public PasonaEvent(int julianDay) {
            this(true);
            this.julianDay = julianDay;
        }

        /**
         * With false, setDefaults is skipped and the primitive fields keep Java's zero values, so
         * clockInHr, clockInMin, clockOutHr, clockOutMin and julianDay read 0 here rather than the -1
         * unset marker.
         */
        public PasonaEvent(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * Builds the copy from a defaulted PasonaEvent and then assigns all seven fields, so the
         * -1 markers reach the copy only if the source still holds them. rowId is not assigned, so
         * a source with a non-null rowId fails equals against a copy whose rowId construction left
         * null.
         */
        public PasonaEvent copyFields() {
            PasonaEvent to = new PasonaEvent();
            to.subtype = subtype;
            to.clockInHr = clockInHr;
            to.clockInMin = clockInMin;
            to.clockOutHr = clockOutHr;
            to.clockOutMin = clockOutMin;
            to.julianDay = julianDay;
            to.breakTime = breakTime;
            return to;
        }

        // Compares the row id and every event field
        @Override
        public boolean equals(Object aVal) {
            // A null argument or one of another type leaves target null, so the target != null
            // test makes the method return false.
            PasonaEvent target = aVal instanceof PasonaEvent ? (PasonaEvent)aVal : null;
            // The rowId clause passes when both ids are null, or when both are non-null and pass
            // ==. When one is null and the other is set, the clause fails; rowId null against 5,
            // for example, is unequal even when every other field matches. The seven primitive
            // fields are then compared with ==, so the -1 markers must match as well.
            return target != null
                    && ((this.rowId != null && target.rowId != null && this.rowId == target.rowId) || (this.rowId == null && target.rowId == null))
                    && this.julianDay == target.julianDay
                    && this.subtype == target.subtype
                    && this.clockInHr == target.clockInHr
                    && this.clockInMin == target.clockInMin
                    && this.clockOutHr == target.clockOutHr
                    && this.clockOutMin == target.clockOutMin
                    && this.breakTime == target.breakTime;
        }

    }

    /**
     * Entity stored through AccountDao; no defaults, so account, syncable and priority start null.
     */
    @DaoBinding(entityClass = AccountDao.class)
    public static class Account extends BaseEntity<Account> implements AccountColumns, Cloneable {

        public String account;
        public Boolean syncable;
        public Integer priority;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public void setDefaults() {
        }

        public Account() {
            this(true);
        }

        public Account(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * Copies account, syncable and priority exactly as they are, nulls included, onto a new
         * instance.
         */
        public Account copyFields() {
            Account to = new Account();
            to.account = account;
            to.syncable = syncable;
            to.priority = priority;
            return to;
        }

    }

    /**
     * Row holding an account string with type, authnId, priority, credential and scope.
     * setDefaults is empty, so all six fields start null.
     */
    @DaoBinding(entityClass = CooperationServiceDao.class)
    public static class CooperationService extends BaseEntity<CooperationService> implements CooperationServiceColumns, Cloneable {

        public String account;
        public String type; // type
        public String authnId; // authn_id
        public Integer priority;
        /**
         * credential and scope are plain Strings, and copyFields puts the same references into the
         * copy, so every copy or clone carries the credential too.
         */
        public String credential; // credential
        public String scope; // scope

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public void setDefaults() {
        }

        public CooperationService() {
            this(true);
        }

        public CooperationService(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public CooperationService copyFields() {
            CooperationService to = new CooperationService();
            to.account = account;
            to.type = type;
            to.authnId = authnId;
            to.priority = priority;
            to.credential = credential;
            to.scope = scope;
            return to;
        }

    }

    /**
     * Entity stored through ThirdpartyAccountDao; syncable and priority have no defaults and
     * start null.
     */
    @DaoBinding(entityClass = ThirdpartyAccountDao.class)
    public static class ThirdpartyAccount extends BaseEntity<ThirdpartyAccount> implements ThirdpartyAccountColumns, Cloneable {

        /**
         * Five of the seven fields are Strings; syncable and priority are the only Boolean and
         * Integer fields. All seven start null.
         */
        public String serviceId;
        public String userId;
        public String credential;
        public String scope;
        public Boolean syncable;
        public Integer priority;
        public String userAttribute;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public void setDefaults() {
        }

        public ThirdpartyAccount() {
            this(true);
        }

        public ThirdpartyAccount(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * The copy carries the same scope string as its source.
         */
        public ThirdpartyAccount copyFields() {
            // Copies all seven fields, credential included, into a new instance; the defaulting
            // step adds nothing, because setDefaults is empty.
            ThirdpartyAccount to = new ThirdpartyAccount();
            to.serviceId = serviceId;
            to.userId = userId;
            to.credential = credential;
            to.scope = scope;
            to.syncable = syncable;
            to.priority = priority;
            to.userAttribute = userAttribute;
            return to;
        }

    }

    /**
     * Row holding a local timezone String and two Long values, minInstance and maxInstance. All
     * three start null, and nothing here checks that minInstance is no greater than maxInstance.
     */
    @DaoBinding(entityClass = CalendarMetadataDao.class)
    public static class CalendarMetadata extends BaseEntity<CalendarMetadata> implements CalendarMetadataColumns, Cloneable {

        public String localTimezone; // local_timezone
        public Long minInstance; // min_instance
        public Long maxInstance; // max_instance

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public void setDefaults() {
        }

        public CalendarMetadata() {
            this(true);
        }

        public CalendarMetadata(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public CalendarMetadata copyFields() {
            CalendarMetadata to = new CalendarMetadata();
            to.localTimezone = localTimezone;
            to.minInstance = minInstance;
            to.maxInstance = maxInstance;
            return to;
        }

    }

    /**
     * Key and value pair stored through CalendarPropertyDao, with no owning id field.
     */
    @DaoBinding(entityClass = CalendarPropertyDao.class)
    public static class CalendarProperty extends BaseEntity<CalendarProperty> implements CalendarPropertyColumns, Cloneable {

        public String key;
        public String value;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public void setDefaults() {
        }

        public CalendarProperty() {
            this(true);
        }

        public CalendarProperty(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * Copies key and value only. Nothing in this class prevents two properties with the same
         * key.
         */
        public CalendarProperty copyFields() {
            CalendarProperty to = new CalendarProperty();
            to.key = key;
            to.value = value;
            return to;
        }
    }

    /**
     * Key and value pair stored through CalendarExtendedPropertyDao, tied to a calendar by a Long
     * calendarId.
     */
    @DaoBinding(entityClass = CalendarExtendedPropertyDao.class)
    public static class CalendarExtendedProperty extends BaseEntity<CalendarExtendedProperty> implements CalendarExtendedPropertyColumns, Cloneable {

        /**
         * calendarId is a Long that starts null, because setDefaults is empty; nothing here checks
         * that it refers to an existing calendar row.
         */
        public Long calendarId;
        public String key;
        public String value;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public void setDefaults() {
        }

        public CalendarExtendedProperty() {
            this(true);
        }

        public CalendarExtendedProperty(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public CalendarExtendedProperty copyFields() {
            CalendarExtendedProperty to = new CalendarExtendedProperty();
            to.calendarId = calendarId;
            to.key = key;
            to.value = value;
            return to;
        }
    }

    /**
     * Key and value pair stored through EventExtendedPropertyDao, tied to an event by eventId.
     */
    @DaoBinding(entityClass = EventExtendedPropertyDao.class)
    public static class EventExtendedProperty extends BaseEntity<EventExtendedProperty> implements EventExtendedPropertyColumns, Cloneable {

        /**
         * eventId, key and value all start null and are not checked, so the same key can appear on
         * any number of instances.
         */
        public Long eventId;
        public String key;
        public String value;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public void setDefaults() {
        }

        public EventExtendedProperty() {
            this(true);
        }

        public EventExtendedProperty(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public EventExtendedProperty copyFields() {
            EventExtendedProperty to = new EventExtendedProperty();
            to.eventId = eventId;
            to.key = key;
            to.value = value;
            return to;
        }
    }

    /**
     * Row of eventId plus expandBegin and expandEnd, each given as a Long with Integer day and
     * minute companions; all seven fields start null.
     */
    @DaoBinding(entityClass = EventInstanceDao.class)
    public static class EventInstance extends BaseEntity<EventInstance> implements EventInstanceColumns, Cloneable {

        public Long eventId;
        /**
         * The Long and its day and minute companions are separate columns. Nothing in this class
         * computes the day or minute from the Long, so they agree only if the writer sets them
         * together.
         */
        public Long expandBegin; // expand_begin
        public Integer expandBeginDay; // expand_begin_day
        public Integer expandBeginMinute; // expand_begin_minute
        public Long expandEnd; // expand_end
        public Integer expandEndDay; // expand_end_day
        public Integer expandEndMinute; // expand_end_minute

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public void setDefaults() {
        }

        public EventInstance() {
            this(true);
        }

        public EventInstance(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public EventInstance copyFields() {
            EventInstance to = new EventInstance();
            to.eventId = eventId;
            to.expandBegin = expandBegin;
            to.expandBeginDay = expandBeginDay;
            to.expandBeginMinute = expandBeginMinute;
            to.expandEnd = expandEnd;
            to.expandEndDay = expandEndDay;
            to.expandEndMinute = expandEndMinute;
            return to;
        }
    }

    /**
     * Has the same seven fields as EventInstance plus visibleBegin, but it is a separate class
     * bound to its own DAO, so an instance of one cannot be passed where the other is expected.
     */
    @DaoBinding(entityClass = CountdownEventInstanceDao.class)
    public static class CountdownEventInstance extends BaseEntity<CountdownEventInstance> implements CountdownEventInstanceColumns, Cloneable {

        public Long eventId;
        public Long expandBegin; // expand_begin
        public Integer expandBeginDay; // expand_begin_day
        public Integer expandBeginMinute; // expand_begin_minute
        public Long expandEnd; // expand_end
        public Integer expandEndDay; // expand_end_day
        public Integer expandEndMinute; // expand_end_minute
        /**
         * visibleBegin is one more nullable Long; it has no default, and copyFields copies it.
         */
        public Long visibleBegin; // visible_begin

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public void setDefaults() {
        }

        public CountdownEventInstance() {
            this(true);
        }

        public CountdownEventInstance(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public CountdownEventInstance copyFields() {
            CountdownEventInstance to = new CountdownEventInstance();
            to.eventId = eventId;
            to.expandBegin = expandBegin;
            to.expandBeginDay = expandBeginDay;
            to.expandBeginMinute = expandBeginMinute;
            to.expandEnd = expandEnd;
            to.expandEndDay = expandEndDay;
            to.expandEndMinute = expandEndMinute;
            to.visibleBegin = visibleBegin;
            return to;
        }
    }

    /**
     * Adds alarmTime, reminderMinutes and status to the EventInstance fields. Here status is a
     * free String with no default, unlike the status fields of StrayCalendar and
     * CalendarSubscription.
     */
    @DaoBinding(entityClass = EventAlertDao.class)
    public static class EventAlert extends BaseEntity<EventAlert> implements EventAlertColumns, Cloneable {

        public Long eventId;
        public Long expandBegin; // expand_begin
        public Integer expandBeginDay; // expand_begin_day
        public Integer expandBeginMinute; // expand_begin_minute
        public Long expandEnd; // expand_end
        public Integer expandEndDay; // expand_end_day
        public Integer expandEndMinute; // expand_end_minute
        /**
         * alarmTime is its own column, and nothing here derives it from expandBegin and
         * reminderMinutes, so a writer must keep the three consistent.
         */
        public Long alarmTime; // alarm_time
        public Integer reminderMinutes;
        public String status;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public void setDefaults() {
        }

        public EventAlert() {
            this(true);
        }

        public EventAlert(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public EventAlert copyFields() {
            EventAlert to = new EventAlert();
            to.eventId = eventId;
            to.expandBegin = expandBegin;
            to.expandBeginDay = expandBeginDay;
            to.expandBeginMinute = expandBeginMinute;
            to.expandEnd = expandEnd;
            to.expandEndDay = expandEndDay;
            to.expandEndMinute = expandEndMinute;
            to.alarmTime = alarmTime;
            to.reminderMinutes = reminderMinutes;
            to.status = status;
            return to;
        }
    }

    /**
     * Key and value pair stored through EventContentExtendedPropertyDao, tied to an event's content
     * by eventId and contentId.
     */
    @DaoBinding(entityClass = EventContentExtendedPropertyDao.class)
    public static class EventContentExtendedProperty extends BaseEntity<EventContentExtendedProperty> implements EventContentExtendedPropertyColumns, Cloneable {

        /**
         * contentId is a String while eventId is a Long, so a property row points at its content
         * through the pair of values; this class checks neither of them.
         */
        public Long eventId;
        public String contentId;
        public String key;
        public String value;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public void setDefaults() {
        }

        public EventContentExtendedProperty() {
            this(true);
        }

        public EventContentExtendedProperty(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public EventContentExtendedProperty copyFields() {
            EventContentExtendedProperty to = new EventContentExtendedProperty();
            to.eventId = eventId;
            to.contentId = contentId;
            to.key = key;
            to.value = value;
            return to;
        }
    }

    /**
     * Entity stored through EventContentDao; sequence is an Integer here.
     */
    @DaoBinding(entityClass = EventContentDao.class)
    public static class EventContent extends BaseEntity<EventContent> implements EventContentColumns, Cloneable {

        public Long eventId;
        public String contentId;
        public Integer sequence;
        public String type;
        public String value;
        /**
         * value and localValue, and likewise verifier and localVerifier, are separate String pairs
         * with no defaults; copyFields copies all four independently.
         */
        public String localValue;
        public Boolean realUpload; // real_upload
        public Boolean jphotoThumb; // jphoto_thumb
        public String verifier; // verifier
        public String localVerifier;
        public Boolean localDirty;
        public String searchText;
        public Boolean externalResourceSave; // external_resource_save
        public String batchId; // batch_id
        public String syncAccount;
        public Integer syncFailure; // _sync_failure
        public String syncLastStatus; // _sync_last_status
        public String syncEventId; // _sync_event_id

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        /**
         * sequence and syncFailure start at 0 and realUpload, jphotoThumb, localDirty and
         * externalResourceSave at false, so a default instance has no null in those six fields.
         */
        public void setDefaults() {
            this.sequence = 0;
            this.realUpload = false;
            this.jphotoThumb = false;
            this.localDirty = false;
            this.externalResourceSave = false;
            this.syncFailure = 0;
        }

        public EventContent() {
            this(true);
        }

        public EventContent(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * Copies all 18 fields onto a defaulted instance, so a null sequence in the source stays
         * null rather than becoming 0.
         */
        public EventContent copyFields() {
            EventContent to = new EventContent();
            to.eventId = eventId;
            to.contentId = contentId;
            to.sequence = sequence;
            to.type = type;
            to.value = value;
            to.localValue = localValue;
            to.realUpload = realUpload;
            to.jphotoThumb = jphotoThumb;
            to.verifier = verifier;
            to.localVerifier = localVerifier;
            to.localDirty = localDirty;
            to.searchText = searchText;
            to.externalResourceSave = externalResourceSave;
            to.batchId = batchId;
            to.syncAccount = syncAccount;
            to.syncFailure = syncFailure;
            to.syncLastStatus = syncLastStatus;
            to.syncEventId = syncEventId;
            return to;
        }
    }

    /**
     * Row with a release date and an end date, each split into a timezone, an Integer offset and a
     * Long value, plus updated, sync ids and a Long syncVersion. setDefaults is empty, so every
     * field starts null.
     */
    @DaoBinding(entityClass = NotificationDao.class)
    public static class Notification extends BaseEntity<Notification> implements NotificationColumns, Cloneable {

        public Long calendarId;
        public String value;
        public String status;
        public String releaseDateTimezone; // release_date_timezone
        public Integer releaseDateOffset;
        public Long releaseDate;
        public String endDateTimezone; // end_date_timezone
        public Integer endDateOffset; // end_date_offset
        public Long endDate;
        public Long updated;
        public String syncId; // _sync_id
        public String syncCalendarId;
        public Long syncVersion;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        /**
         * Calls setDefaults, which is declared further down the class; Java resolves methods
         * regardless of where they are declared. Because setDefaults is empty, both constructors
         * produce the same all-null object.
         */
        public Notification() {
            this(true);
        }

        public Notification(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public Notification copyFields() {
            Notification to = new Notification();
            to.calendarId = calendarId;
            to.value = value;
            to.status = status;
            to.releaseDateTimezone = releaseDateTimezone;
            to.releaseDateOffset = releaseDateOffset;
            to.releaseDate = releaseDate;
            to.endDateTimezone = endDateTimezone;
            to.endDateOffset = endDateOffset;
            to.endDate = endDate;
            to.updated = updated;
            to.syncId = syncId;
            to.syncCalendarId = syncCalendarId;
            to.syncVersion = syncVersion;
            return to;
        }

        public void setDefaults() {
        }
    }

    /**
     * Row holding host details, a message, calendar, permission, acceptance, a token and the sync
     * columns; calendar is a String here, not a Long id.
     */
    @DaoBinding(entityClass = CalendarInvitationDao.class)
    public static class CalendarInvitation extends BaseEntity<CalendarInvitation> implements CalendarInvitationColumns, Cloneable {

        public String hostAccount; // host_account
        public String hostName; // host_name
        public String hostAvatar; // host_avatar
        public String hostAuthnId; // host_authn_id
        public String message;
        public String calendar; // calendar
        public String permission;
        public String acceptance; // acceptance
        public String token;
        public String syncAccount;
        public String syncId;
        public Long syncCreated; // _sync_created
        public String syncCreatorAccount; // _sync_creator_account
        public String syncCreatorName; // _sync_creator_name
        public String syncCreatorAvatar; // _sync_creator_avatar
        public String syncCreatorAuthnId; // _sync_creator_authn_id
        public Long syncLastModified; // _sync_last_modified
        public String syncLastModifierAccount; // _sync_last_modifier_account
        public String syncLastModifierName; // _sync_last_modifier_name
        public String syncLastModifierAvatar; // _sync_last_modifier_avatar
        public String syncLastModifierAuthnId; // _sync_last_modifier_authn_id
        public Boolean syncDirty; // _sync_dirty
        public Integer syncFailure; // _sync_failure
        public String syncLastStatus; // _sync_last_status

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public CalendarInvitation() {
            this(true);
        }

        public CalendarInvitation(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * acceptance starts as "none", so a defaulted invitation never has a null acceptance,
         * while one built with false does; syncDirty and syncFailure start as false and 0, as they
         * do on Event.
         */
        public void setDefaults() {
            acceptance = "none";
            syncDirty = false;
            syncFailure = 0;
        }

        /**
         * Copies all 24 fields, so a source whose acceptance is null produces a copy with null
         * acceptance rather than "none".
         */
        public CalendarInvitation copyFields() {
            CalendarInvitation to = new CalendarInvitation();
            to.hostAccount = hostAccount;
            to.hostName = hostName;
            to.hostAvatar = hostAvatar;
            to.hostAuthnId = hostAuthnId;
            to.message = message;
            to.calendar = calendar;
            to.permission = permission;
            to.acceptance = acceptance;
            to.token = token;
            to.syncAccount = syncAccount;
            to.syncId = syncId;
            to.syncCreated = syncCreated;
            to.syncCreatorAccount = syncCreatorAccount;
            to.syncCreatorName = syncCreatorName;
            to.syncCreatorAvatar = syncCreatorAvatar;
            to.syncCreatorAuthnId = syncCreatorAuthnId;
            to.syncLastModified = syncLastModified;
            to.syncLastModifierAccount = syncLastModifierAccount;
            to.syncLastModifierName = syncLastModifierName;
            to.syncLastModifierAvatar = syncLastModifierAvatar;
            to.syncLastModifierAuthnId = syncLastModifierAuthnId;
            to.syncDirty = syncDirty;
            to.syncFailure = syncFailure;
            to.syncLastStatus = syncLastStatus;
            return to;
        }
    }

    /**
     * Entity stored through CalendarSubSetTagDao; visible and color have no defaults and
     * start null.
     */
    @DaoBinding(entityClass = CalendarSubSetTagDao.class)
    public static class CalendarSubSetTag extends BaseEntity<CalendarSubSetTag> implements CalendarSubSetTagColumns, Cloneable {

        public Boolean visible; // visible
        /**
         * Holds two Long ids, calendarSetId and calendarSubSetId, beside calendarId and serviceId;
         * none of them is checked here.
         */
        public Long calendarSetId;
        public Long calendarSubSetId; // calendar_sub_set_id
        public String serviceId;
        public Long calendarId;
        public String tag;
        public Integer color;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public CalendarSubSetTag() {
            this(true);
        }

        public CalendarSubSetTag(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public CalendarSubSetTag copyFields() {
            CalendarSubSetTag to = new CalendarSubSetTag();
            to.visible = visible;
            to.calendarSetId = calendarSetId;
            to.calendarSubSetId = calendarSubSetId;
            to.serviceId = serviceId;
            to.calendarId = calendarId;
            to.tag = tag;
            to.color = color;
            return to;
        }

        public void setDefaults() {
        }
    }

    /**
     * Entity stored through CalendarSubSetDao; visible and color have no defaults and start
     * null.
     */
    @DaoBinding(entityClass = CalendarSubSetDao.class)
    public static class CalendarSubSet extends BaseEntity<CalendarSubSet> implements CalendarSubSetColumns, Cloneable {

        public Boolean visible;
        public Long calendarSetId; // calendar_set_id
        public String serviceId;
        public Long calendarId;
        public Integer color;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public CalendarSubSet() {
            this(true);
        }

        public CalendarSubSet(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * Copies all five fields onto a new instance; because setDefaults is empty, the defaulting
         * step adds nothing.
         */
        public CalendarSubSet copyFields() {
            CalendarSubSet to = new CalendarSubSet();
            to.visible = visible;
            to.calendarSetId = calendarSetId;
            to.serviceId = serviceId;
            to.calendarId = calendarId;
            to.color = color;
            return to;
        }

        public void setDefaults() {
        }
    }

    /**
     * Carries three fields that CalendarSubSet also has: visible, serviceId and calendarId. All
     * three start null.
     */
    @DaoBinding(entityClass = CalendarSetDao.class)
    public static class CalendarSet extends BaseEntity<CalendarSet> implements CalendarSetColumns, Cloneable {

        public Boolean visible;
        public String serviceId;
        public Long calendarId;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public CalendarSet() {
            this(true);
        }

        public CalendarSet(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public CalendarSet copyFields() {
            CalendarSet to = new CalendarSet();
            to.visible = visible;
            to.serviceId = serviceId;
            to.calendarId = calendarId;
            return to;
        }

        public void setDefaults() {
        }
    }

    /**
     * Row with strayKind, calendarId, syncCalendarId and status, where status is the only field
     * given a default.
     */
    @DaoBinding(entityClass = StrayCalendarDao.class)
    public static class StrayCalendar extends BaseEntity<StrayCalendar> implements StrayCalendarColumns, Cloneable {

        public String strayKind;
        public Long calendarId;
        public String syncCalendarId;
        public String status;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public StrayCalendar() {
            this(true);
        }

        public StrayCalendar(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * status starts as "subscribing". A StrayCalendar built with false, or copied from one
         * whose status is null, has a null status instead.
         */
        public void setDefaults() {
            status = "subscribing";
        }

        public StrayCalendar copyFields() {
            StrayCalendar to = new StrayCalendar();
            to.strayKind = strayKind;
            to.calendarId = calendarId;
            to.syncCalendarId = syncCalendarId;
            to.status = status;
            return to;
        }
    }

    /**
     * Row with calendarId, syncCalendarId, productId, status and syncAccount; status is the only
     * field given a default.
     */
    @DaoBinding(entityClass = CalendarSubscriptionDao.class)
    public static class CalendarSubscription extends BaseEntity<CalendarSubscription> implements CalendarSubscriptionColumns, Cloneable {

        public Long calendarId;
        public String syncCalendarId;
        public String productId;
        public String status;
        public String syncAccount;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public CalendarSubscription() {
            this(true);
        }

        public CalendarSubscription(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        /**
         * status starts as "preparation", the only default in this class; the other four fields
         * start null.
         */
        public void setDefaults() {
            status = "preparation";
        }

        public CalendarSubscription copyFields() {
            CalendarSubscription to = new CalendarSubscription();
            to.calendarId = calendarId;
            to.syncCalendarId = syncCalendarId;
            to.productId = productId;
            to.status = status;
            to.syncAccount = syncAccount;
            return to;
        }
    }

    /**
     * Holds only two sync strings, syncId and syncAccount, and both start null.
     */
    @DaoBinding(entityClass = CalendarDeletionDao.class)
    public static class CalendarDeletion extends BaseEntity<CalendarDeletion> implements CalendarDeletionColumns, Cloneable {

        public String syncId;
        public String syncAccount;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public CalendarDeletion() {
            this(true);
        }

        public CalendarDeletion(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public CalendarDeletion copyFields() {
            CalendarDeletion to = new CalendarDeletion();
            to.syncId = syncId;
            to.syncAccount = syncAccount;
            return to;
        }

        public void setDefaults() {
        }
    }

    /**
     * Has the same two fields as CalendarDeletion, but it is bound to its own DAO and marker
     * interface.
     */
    @DaoBinding(entityClass = CalendarInvitationDeletionDao.class)
    public static class CalendarInvitationDeletion extends BaseEntity<CalendarInvitationDeletion> implements CalendarInvitationDeletionColumns, Cloneable {

        public String syncId;
        public String syncAccount;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public CalendarInvitationDeletion() {
            this(true);
        }

        public CalendarInvitationDeletion(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public CalendarInvitationDeletion copyFields() {
            CalendarInvitationDeletion to = new CalendarInvitationDeletion();
            to.syncId = syncId;
            to.syncAccount = syncAccount;
            return to;
        }

        public void setDefaults() {
        }
    }

    /**
     * Adds syncCalendarId to the two fields that CalendarDeletion carries.
     */
    @DaoBinding(entityClass = EventDeletionDao.class)
    public static class EventDeletion extends BaseEntity<EventDeletion> implements EventDeletionColumns, Cloneable {

        public String syncId;
        public String syncAccount;
        public String syncCalendarId; // _sync_calendar_id

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public EventDeletion() {
            this(true);
        }

        public EventDeletion(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public EventDeletion copyFields() {
            EventDeletion to = new EventDeletion();
            to.syncId = syncId;
            to.syncAccount = syncAccount;
            to.syncCalendarId = syncCalendarId;
            return to;
        }

        public void setDefaults() {
        }
    }

    /**
     * Holds four String sync fields, more than any other deletion row in this class; setDefaults
     * is empty, so all four start null.
     */
    @DaoBinding(entityClass = CancelledEventDeletionDao.class)
    public static class CancelledEventDeletion extends BaseEntity<CancelledEventDeletion> implements CancelledEventDeletionColumns, Cloneable {

        public String syncAccount;
        public String syncId;
        public String syncEventId; // _sync_event_id
        public String syncCalendarId; // _sync_calendar_id

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public CancelledEventDeletion() {
            this(true);
        }

        public CancelledEventDeletion(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public CancelledEventDeletion copyFields() {
            CancelledEventDeletion to = new CancelledEventDeletion();
            to.syncAccount = syncAccount;
            to.syncId = syncId;
            to.syncEventId = syncEventId;
            to.syncCalendarId = syncCalendarId;
            return to;
        }

        public void setDefaults() {
        }
    }

    /**
     * Row with remote and local resource strings and a syncAccount, all null by default.
     */
    @DaoBinding(entityClass = ExternalResourceDeletionDao.class)
    public static class ExternalResourceDeletion extends BaseEntity<ExternalResourceDeletion> implements ExternalResourceDeletionColumns, Cloneable {

        /** remote_resource_type of a file kept in the cloud storage. */
        public static final String REMOTE_TYPE_STORAGE = "storage";

        /**
         * remoteResourceType is a free String. REMOTE_TYPE_STORAGE is the only value this class
         * names, and nothing limits the field to it.
         */
        public String remoteResourceType; // remote_resource_type
        public String remoteResourceUri; // remote_resource_uri
        public String localResourceUri; // local_resource_uri
        public String syncAccount;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFields();
        }

        public ExternalResourceDeletion() {
            this(true);
        }

        public ExternalResourceDeletion(boolean withDefaultValues) {
            if (withDefaultValues) {
                setDefaults();
            }
        }

        public ExternalResourceDeletion copyFields() {
            ExternalResourceDeletion to = new ExternalResourceDeletion();
            to.remoteResourceType = remoteResourceType;
            to.remoteResourceUri = remoteResourceUri;
            to.localResourceUri = localResourceUri;
            to.syncAccount = syncAccount;
            return to;
        }

        /**
         * Empty, so remoteResourceType does not start as REMOTE_TYPE_STORAGE; callers have to set
         * it themselves.
         */
        public void setDefaults() {
        }
    }

}
