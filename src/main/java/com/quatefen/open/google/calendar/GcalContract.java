/*
 * Entity classes for calendars, events, event instances, reminders and extended event properties.
 * Each of the five annotated classes is bound by @DaoBinding to its DAO and inherits rowId from
 * BaseEntity. Every entity copies itself field by field in copy(), and clone() returns that copy
 * instead of calling Object.clone. InstanceEvent joins one Instance and one Event into a single
 * Event subtype whose copies keep both halves. Every field is a String or a boxed number, so any
 * field can be null and copies share only immutable objects.
 */
package com.quatefen.open.google.calendar;

import com.quatefen.open.google.calendar.dao.GcalCalendarDao;
import com.quatefen.open.google.calendar.dao.GcalEventDao;
import com.quatefen.open.google.calendar.dao.GcalExtendedPropertiesDao;
import com.quatefen.open.google.calendar.dao.GcalInstanceDao;
import com.quatefen.open.google.calendar.dao.GcalReminderDao;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.annotation.DaoBinding;

/**
 * Google Calendar用のエンティティ定義。
 */
public class GcalContract {

    /**
     * Declares no members; Calendar implements it only as a type, so adding a method here forces
     * Calendar to provide it. The other Columns interfaces below follow the same pattern.
     */
    public interface CalendarColumns {
    }

    /**
     * カレンダー
     */
    @DaoBinding(entityClass = GcalCalendarDao.class)
    public static class Calendar extends BaseEntity<Calendar> implements CalendarColumns, Cloneable {
        /**
         * The 29 Calendar fields are all nullable. Integer flags such as visible, syncEvents,
         * deleted and dirty are boxed rather than boolean, so a null value stays distinguishable
         * from 0.
         */
        public String accountName;
        public String accountType;
        public Integer visible;
        public Integer syncEvents;
        public String ownerAccount;
        public String name;
        public Integer color;
        public String displayName;
        public Integer accessLevel;
        public String timeZone;
        public Integer selected;
        public String location;
        public Integer sticky;
        public Integer canModify;
        public Integer canOrganize;
        public String syncId;
        public String etag;
        public Integer deleted;
        public Integer dirty;
        public String summary;
        public String description;
        public String extraText1;
        public String extraText2;
        public String extraText3;
        public String extraText4;
        public String extraText5;
        public String extraText6;
        public String extraText7;
        public String extraText8;

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Delegates to copy(), so Object.clone is never reached and the declared
            // CloneNotSupportedException is never thrown here; the result can be cast back to
            // Calendar.
            return copy();
        }

        public Calendar copy() {
            // Builds a fresh Calendar and assigns rowId plus all 29 fields. Because each value is
            // a String or Integer, both immutable, changing the copy never affects the source. A
            // field added to the class but not to this list is left null in every copy.
            Calendar bean = new Calendar();

            // Copying rowId gives the copy the same row identity as the source.
            bean.rowId = this.rowId;

            bean.accountName = this.accountName;
            bean.accountType = this.accountType;
            bean.visible = this.visible;
            bean.syncEvents = this.syncEvents;
            bean.ownerAccount = this.ownerAccount;
            bean.name = this.name;
            bean.color = this.color;
            bean.displayName = this.displayName;
            bean.accessLevel = this.accessLevel;
            bean.timeZone = this.timeZone;
            bean.selected = this.selected;
            bean.location = this.location;
            bean.sticky = this.sticky;
            bean.canModify = this.canModify;
            bean.canOrganize = this.canOrganize;
            bean.syncId = this.syncId;
            bean.etag = this.etag;
            bean.deleted = this.deleted;
            bean.dirty = this.dirty;
            bean.summary = this.summary;
            bean.description = this.description;
            bean.extraText1 = this.extraText1;
            bean.extraText2 = this.extraText2;
            bean.extraText3 = this.extraText3;
            bean.extraText4 = this.extraText4;
            bean.extraText5 = this.extraText5;
            bean.extraText6 = this.extraText6;
            bean.extraText7 = this.extraText7;
            bean.extraText8 = this.extraText8;

            return bean;
        }
    }

    public interface EventColumns {
    }

    /**
     * イベント
     */
    @DaoBinding(entityClass = GcalEventDao.class)
    public static class Event extends BaseEntity<Event> implements EventColumns, Cloneable {
        /**
         * The 41 Event fields are all nullable boxed numbers or Strings and are copied one by one
         * by copy() and by InstanceEvent.
         */
        public Long calendarId;
        public String organizer;
        public String title;
        public String eventLocation;
        public String description;
        public Integer eventColor;
        public Long dtstart;
        public Long dtend;
        public String eventTimezone;
        public String eventEndTimezone;
        public String duration;
        public Integer allDay;
        /**
         * rrule, rdate, exrule and exdate are held as raw strings; nothing in this class parses or
         * validates them.
         */
        public String rrule;
        public String rdate;
        public String exrule;
        public String exdate;
        public String originalId;
        public Integer eventStatus;
        public String originalSyncId;
        public Long originalInstanceTime;
        public Integer originalAllDay;
        public Integer accessLevel;
        public Integer availability;
        public Integer guestsCanModify;
        public Integer guestsCanInviteOthers;
        public Integer guestsCanSeeGuests;
        public Integer dirty;
        public String syncId;
        public String syncData1;
        public String syncData2;
        public String syncData3;
        public String syncData4;
        public String syncData5;
        public String syncData6;
        public String syncData7;
        public String syncData8;
        public String syncData9;
        public String syncData10;
        public Integer hasAlarm;
        public Integer hasAttendeeData;
        public Integer hasExtendedProperties;

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Returns copy(), which is virtual, so for a subclass that overrides copy the clone is
            // built by that override.
            return copy();
        }

        /**
         * Copies rowId and all 41 Event fields. A subclass that adds fields must override this, as
         * InstanceEvent does, or copies made through an Event reference lose those fields.
         */
        public Event copy() {
            Event bean = new Event();

            bean.rowId = this.rowId;

            bean.calendarId = this.calendarId;
            bean.organizer = this.organizer;
            bean.title = this.title;
            bean.eventLocation = this.eventLocation;
            bean.description = this.description;
            bean.eventColor = this.eventColor;
            bean.dtstart = this.dtstart;
            bean.dtend = this.dtend;
            bean.eventTimezone = this.eventTimezone;
            bean.eventEndTimezone = this.eventEndTimezone;
            bean.duration = this.duration;
            bean.allDay = this.allDay;
            bean.rrule = this.rrule;
            bean.rdate = this.rdate;
            bean.exrule = this.exrule;
            bean.exdate = this.exdate;
            bean.originalId = this.originalId;
            bean.eventStatus = this.eventStatus;
            bean.originalSyncId = this.originalSyncId;
            bean.originalInstanceTime = this.originalInstanceTime;
            bean.originalAllDay = this.originalAllDay;
            bean.accessLevel = this.accessLevel;
            bean.availability = this.availability;
            bean.guestsCanModify = this.guestsCanModify;
            bean.guestsCanInviteOthers = this.guestsCanInviteOthers;
            bean.guestsCanSeeGuests = this.guestsCanSeeGuests;
            bean.dirty = this.dirty;
            bean.syncId = this.syncId;
            bean.syncData1 = this.syncData1;
            bean.syncData2 = this.syncData2;
            bean.syncData3 = this.syncData3;
            bean.syncData4 = this.syncData4;
            bean.syncData5 = this.syncData5;
            bean.syncData6 = this.syncData6;
            bean.syncData7 = this.syncData7;
            bean.syncData8 = this.syncData8;
            bean.syncData9 = this.syncData9;
            bean.syncData10 = this.syncData10;
            bean.hasAlarm = this.hasAlarm;
            bean.hasAttendeeData = this.hasAttendeeData;
            bean.hasExtendedProperties = this.hasExtendedProperties;

            return bean;
        }
    }

    public interface InstanceColumns {
    }

    /**
     * Instance holds begin and end values, day and minute values and an eventId. InstanceEvent's
     * constructor copies all seven fields, and the rowId, into its instance-prefixed fields.
     */
    @DaoBinding(entityClass = GcalInstanceDao.class)
    public static class Instance extends BaseEntity<Instance> implements InstanceColumns, Cloneable {
        public Long begin;
        public Long end;
        public Long eventId;
        public Integer startDay;
        public Integer endDay;
        public Integer startMinute;
        public Integer endMinute;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        /**
         * Copies rowId and the seven Instance fields into a new Instance.
         */
        public Instance copy() {
            Instance bean = new Instance();

            bean.rowId = this.rowId;

            bean.begin = this.begin;
            bean.end = this.end;
            bean.eventId = this.eventId;
            bean.startDay = this.startDay;
            bean.endDay = this.endDay;
            bean.startMinute = this.startMinute;
            bean.endMinute = this.endMinute;

            return bean;
        }
    }

    /**
     * Event subtype without its own DaoBinding annotation. It carries eight instance-prefixed
     * fields next to every inherited Event field, so one object can be passed wherever an Event is
     * expected while still holding the occurrence data.
     */
    public static class InstanceEvent extends Event implements Cloneable {
        public Long instanceId;
        public Long instanceBegin;
        public Long instanceEnd;
        public Long instanceEventId;
        public Integer instanceStartDay;
        public Integer instanceEndDay;
        public Integer instanceStartMinute;
        public Integer instanceEndMinute;

        @Override
        public Event copy() {
            return copyInstance();
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Returns an InstanceEvent from copyInstance, matching copy(), so clone and copy both
            // produce a full copy.
            return copyInstance();
        }

        /**
         * No-argument constructor used by copyInstance; every field starts null.
         */
        public InstanceEvent(){}

        /**
         * Joins one Instance and one Event. The instance's rowId becomes instanceId, while this
         * object's rowId is the event's, so rowId here identifies the event row. No check ties
         * instance.eventId to event.rowId; both values are kept as given. A null for either
         * argument throws NullPointerException on the first field read from it.
         */
        public InstanceEvent(Instance instance, Event event) {
            this.instanceId = instance.rowId;
            this.instanceBegin = instance.begin;
            this.instanceEnd = instance.end;
            this.instanceEventId = instance.eventId;
            this.instanceStartDay = instance.startDay;
            this.instanceEndDay = instance.endDay;
            this.instanceStartMinute = instance.startMinute;
            this.instanceEndMinute = instance.endMinute;

            this.rowId = event.rowId;
            this.calendarId = event.calendarId;
            this.organizer = event.organizer;
            this.title = event.title;
            this.eventLocation = event.eventLocation;
            this.description = event.description;
            this.eventColor = event.eventColor;
            this.dtstart = event.dtstart;
            this.dtend = event.dtend;
            this.eventTimezone = event.eventTimezone;
            this.eventEndTimezone = event.eventEndTimezone;
            this.duration = event.duration;
            this.allDay = event.allDay;
            this.rrule = event.rrule;
            this.rdate = event.rdate;
            this.exrule = event.exrule;
            this.exdate = event.exdate;
            this.originalId = event.originalId;
            this.eventStatus = event.eventStatus;
            this.originalSyncId = event.originalSyncId;
            this.originalInstanceTime = event.originalInstanceTime;
            this.originalAllDay = event.originalAllDay;
            this.accessLevel = event.accessLevel;
            this.availability = event.availability;
            this.guestsCanModify = event.guestsCanModify;
            this.guestsCanInviteOthers = event.guestsCanInviteOthers;
            this.guestsCanSeeGuests = event.guestsCanSeeGuests;
            this.dirty = event.dirty;
            this.syncId = event.syncId;
            this.syncData1 = event.syncData1;
            this.syncData2 = event.syncData2;
            this.syncData3 = event.syncData3;
            this.syncData4 = event.syncData4;
            this.syncData5 = event.syncData5;
            this.syncData6 = event.syncData6;
            this.syncData7 = event.syncData7;
            this.syncData8 = event.syncData8;
            this.syncData9 = event.syncData9;
            this.syncData10 = event.syncData10;
            this.hasAlarm = event.hasAlarm;
            this.hasAttendeeData = event.hasAttendeeData;
            this.hasExtendedProperties = event.hasExtendedProperties;
        }

        /**
         * Copies the eight instance fields, rowId and the 41 Event fields into a new
         * InstanceEvent. This list, the constructor above and Event.copy must change together when
         * fields are added.
         */
        public InstanceEvent copyInstance() {
            InstanceEvent bean = new InstanceEvent();

            bean.instanceId = this.instanceId;
            bean.instanceBegin = this.instanceBegin;
            bean.instanceEnd = this.instanceEnd;
            bean.instanceEventId = this.instanceEventId;
            bean.instanceStartDay = this.instanceStartDay;
            bean.instanceEndDay = this.instanceEndDay;
            bean.instanceStartMinute = this.instanceStartMinute;
            bean.instanceEndMinute = this.instanceEndMinute;

            bean.rowId = this.rowId;

            bean.calendarId = this.calendarId;
            bean.organizer = this.organizer;
            bean.title = this.title;
            bean.eventLocation = this.eventLocation;
            bean.description = this.description;
            bean.eventColor = this.eventColor;
            bean.dtstart = this.dtstart;
            bean.dtend = this.dtend;
            bean.eventTimezone = this.eventTimezone;
            bean.eventEndTimezone = this.eventEndTimezone;
            bean.duration = this.duration;
            bean.allDay = this.allDay;
            bean.rrule = this.rrule;
            bean.rdate = this.rdate;
            bean.exrule = this.exrule;
            bean.exdate = this.exdate;
            bean.originalId = this.originalId;
            bean.eventStatus = this.eventStatus;
            bean.originalSyncId = this.originalSyncId;
            bean.originalInstanceTime = this.originalInstanceTime;
            bean.originalAllDay = this.originalAllDay;
            bean.accessLevel = this.accessLevel;
            bean.availability = this.availability;
            bean.guestsCanModify = this.guestsCanModify;
            bean.guestsCanInviteOthers = this.guestsCanInviteOthers;
            bean.guestsCanSeeGuests = this.guestsCanSeeGuests;
            bean.dirty = this.dirty;
            bean.syncId = this.syncId;
            bean.syncData1 = this.syncData1;
            bean.syncData2 = this.syncData2;
            bean.syncData3 = this.syncData3;
            bean.syncData4 = this.syncData4;
            bean.syncData5 = this.syncData5;
            bean.syncData6 = this.syncData6;
            bean.syncData7 = this.syncData7;
            bean.syncData8 = this.syncData8;
            bean.syncData9 = this.syncData9;
            bean.syncData10 = this.syncData10;
            bean.hasAlarm = this.hasAlarm;
            bean.hasAttendeeData = this.hasAttendeeData;
            bean.hasExtendedProperties = this.hasExtendedProperties;

            return bean;
        }
    }

    public interface ReminderColumns {
    }

    /**
     * Reminder keeps eventId and calendarId as plain Long values; nothing here checks them against
     * Event or Calendar rows.
     */
    @DaoBinding(entityClass = GcalReminderDao.class)
    public static class Reminder extends BaseEntity<Reminder> implements ReminderColumns, Cloneable {
        public Long eventId;
        public Long calendarId;
        public Integer minutes;
        public Integer method;
        public String title;
        public String description;
        public String location;
        public String organizer;
        public Integer status;
        public Long startTime;
        public Long endTime;
        public String timeZone;
        public String rrule;
        public String rdate;
        public Integer allDay;
        public String uid;
        public String recurrenceId;
        public String etag;
        public String syncId;
        public String sourceUrl;
        public String extraText1;
        public Long modified;
        public Integer flags;
        public Integer priority;
        public Integer visibility;
        public Integer transparency;
        public Integer reminderType;
        public Integer reminderStatus;
        public String note;
        public String note2;
        public String extraText2;
        public String extraText3;
        public String extraText4;
        public String extraText5;
        public String extraText6;
        public String extraText7;
        public String extraText8;
        public String extraText9;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        /**
         * Copies rowId and all 38 Reminder fields into a new Reminder; a field missing from this
         * list would be null in copies.
         */
        public Reminder copy() {
            Reminder bean = new Reminder();

            bean.rowId = this.rowId;

            bean.eventId = this.eventId;
            bean.calendarId = this.calendarId;
            bean.minutes = this.minutes;
            bean.method = this.method;
            bean.title = this.title;
            bean.description = this.description;
            bean.location = this.location;
            bean.organizer = this.organizer;
            bean.status = this.status;
            bean.startTime = this.startTime;
            bean.endTime = this.endTime;
            bean.timeZone = this.timeZone;
            bean.rrule = this.rrule;
            bean.rdate = this.rdate;
            bean.allDay = this.allDay;
            bean.uid = this.uid;
            bean.recurrenceId = this.recurrenceId;
            bean.etag = this.etag;
            bean.syncId = this.syncId;
            bean.sourceUrl = this.sourceUrl;
            bean.extraText1 = this.extraText1;
            bean.modified = this.modified;
            bean.flags = this.flags;
            bean.priority = this.priority;
            bean.visibility = this.visibility;
            bean.transparency = this.transparency;
            bean.reminderType = this.reminderType;
            bean.reminderStatus = this.reminderStatus;
            bean.note = this.note;
            bean.note2 = this.note2;
            bean.extraText2 = this.extraText2;
            bean.extraText3 = this.extraText3;
            bean.extraText4 = this.extraText4;
            bean.extraText5 = this.extraText5;
            bean.extraText6 = this.extraText6;
            bean.extraText7 = this.extraText7;
            bean.extraText8 = this.extraText8;
            bean.extraText9 = this.extraText9;

            return bean;
        }
    }

    public interface ExtendedPropertiesColumns {
    }

    /**
     * Name and value strings tied to an event through eventId; this class enforces no uniqueness
     * of name per event.
     */
    @DaoBinding(entityClass = GcalExtendedPropertiesDao.class)
    public static class ExtendedProperties extends BaseEntity<ExtendedProperties> implements ExtendedPropertiesColumns, Cloneable {
        public Long eventId;
        public String name;
        public String value;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        /**
         * Copies rowId, eventId, name and value into a new ExtendedProperties.
         */
        public ExtendedProperties copy() {
            ExtendedProperties bean = new ExtendedProperties();

            bean.rowId = this.rowId;

            bean.eventId = this.eventId;
            bean.name = this.name;
            bean.value = this.value;

            return bean;
        }
    }
}
