/*
 * Holds one calendar event as a mutable value with public fields, and moves it between storage
 * rows, Android parcels and the UI. Data comes in through the copyFrom overloads. They read a
 * Quatefen entity row (with optional tag, content and reminder cursors), an EventData row, or a
 * Google Calendar instance, and fromEvent wraps the entity path in a static cache keyed by type
 * and row id. Data goes out through toContract and the toTagList, toContentList and toReminderList
 * helpers, which build rows for writing. The private Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. Before saving, callers can run applyPhotoUri,
 * applyDiaryText and prepareForSave, which fill the decoration photo, altTitle and the flag
 * defaults from the other fields.
 */
package com.quatefen.open.events;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.util.PresetIconRegistry;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.types.MarkerShape;
import com.quatefen.sdk_common.types.NotificationKind;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.model.CustomIcon;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.model.PresetIcon;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ViewModel for Quatefen events
 */
public class ViewEvent extends AbstractViewValue implements Cloneable {

    /**
     * Row id of the event. Together with type it forms the cache key used by fromEvent, and
     * toTagList, toContentList and toReminderList stamp it onto every child row as is.
     */
    public Long id;
    /**
     * Stored as calendarRowId by toContract and read back from calendarRowId, EventData.calendarId
     * or the Google instance's calendarId.
     */
    public Long calendarId;
    /**
     * applyDiaryText compares this with EntryKind.DIARY. The Google instance path sets it to null.
     */
    public String kind;
    public String beginTz;
    /**
     * Julian day number of the start, as produced by CalendarTime.getJulianDay in the Google path.
     * getBeginTime returns null whenever this is null, whatever beginMin holds.
     */
    public Integer beginDay;
    /**
     * Minutes from midnight of the start day. For example, 09:15 gives 555. For all-day Google
     * instances it is not assigned, so it keeps its previous value.
     */
    public Integer beginMin;
    public String title;
    /**
     * Starts as false, but a parcel read or a copyFrom from a row holding null can set it to null.
     * prepareForSave restores false before writing.
     */
    public Boolean important = false;
    /**
     * End counterpart of beginTz. endDay and endMin follow the same Julian-day and
     * minutes-from-midnight scheme as the begin fields.
     */
    public String endTz;
    public Integer endDay;
    public Integer endMin;
    /**
     * Written to and read from the calendarScale column, not a column of its own name.
     */
    public String colorScheme;
    /**
     * Stored as the entity's recurrence. rruleEnd maps to recurrenceEnd, and the Google instance
     * path leaves it unchanged.
     */
    public String rrule;
    public Long rruleEnd;
    /**
     * rrulePID maps to recurringParentId, and rrulePBId maps to syncRecurringParentId. The Google
     * path fills rrulePBId from originalId and sets rrulePID to null.
     */
    public Long rrulePID;
    public String rrulePBId;
    public String rrulePBTz;
    /**
     * Julian day and minute of the original occurrence. The Google path sets them only when
     * originalInstanceTime is present.
     */
    public Integer rrulePBDay;
    public Integer rrulePBMin;
    public String location;
    public String summary;
    /**
     * Stored as counterColorId. counterAgo is stored as counterDownSinceAgo. The Google path sets
     * both to null.
     */
    public String counterColor;
    public Long counterAgo;
    /**
     * Same default rules as important: false at construction, possibly null after a parcel read or
     * copyFrom, and reset to false by prepareForSave.
     */
    public Boolean holiday = false;
    public Boolean complete = false;
    /**
     * Null unless the source row had at least one decoration, icon or mark column set.
     * applyPhotoUri may create it. copy makes a deep copy of it.
     */
    public Decoration decoration;
    /**
     * Null and empty are different states. The parcel format keeps them apart with a marker int,
     * and copyFrom with cursors leaves a list null when its cursor yields no rows.
     */
    public ArrayList<ViewTag> tags;
    /**
     * Scanned in order by applyPhotoUri and applyDiaryText. toContract sets hasContents only when
     * this list has at least one element.
     */
    public ArrayList<ViewContent> contents;
    /**
     * toContract sets hasReminders from this list. The Google path always replaces it with a new
     * list.
     */
    public ArrayList<ViewReminder> reminders;

    /**
     * Filled by applyDiaryText from the first usable text or weblink content of a diary entry.
     * Otherwise it is cleared to null there.
     */
    public String altTitle;
    /**
     * Stored as the entity's rating. The Google path sets it to null.
     */
    public Integer rating;
    /**
     * JSON text. toContract passes it through JsonUtils.mergeJson as a one-element array before
     * storing it.
     */
    public String extension;
    /**
     * Forms the first half of the cache key and is passed to CalendarSource.valueOfSelf in
     * toContract. The Google path sets it to null.
     */
    public String type;
    /**
     * Longitude and latitude kept as strings. copyFrom(EventData) and the Google path both set
     * them to null.
     */
    public String geolLon;
    public String geolLat;
    /**
     * Read from the row, but toContract writes none of syncId, syncAccount, the owner fields or
     * the creator fields back.
     */
    public String syncId;
    public String syncAccount;
    /**
     * fromEvent compares this with the row's value to decide whether a cached model is still
     * current. A null here means the cached entry is never reused.
     */
    public Long syncLastModified;
    public String ownerAccount;
    public String ownerName;
    public String ownerAvatar;
    public String ownerAuthnId;
    /**
     * The creator fields come from the row's syncCreator* columns.
     */
    public String creatorAccount;
    public String creatorName;
    public String creatorAvatar;
    public String creatorAuthnId;

    /**
     * Leaves important, holiday and complete false and every other field null.
     */
    public ViewEvent() {
    }

    /**
     * Delegates to copy instead of Object.clone, so it never actually throws, and the lists in the
     * result hold the same elements as the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Reads fields in exactly the sequence writeToParcel writes them, because a Parcel has no
     * field names. Adding, removing or reordering a field on one side without the other shifts
     * every later read.
     */
    private ViewEvent(Parcel in) {
        this.id = ParcelUtil.readNullableLong(in);
        this.calendarId = ParcelUtil.readNullableLong(in);
        this.kind = ParcelUtil.readNullableString(in);
        this.beginTz = ParcelUtil.readNullableString(in);
        this.beginDay = ParcelUtil.readNullableInt(in);
        this.beginMin = ParcelUtil.readNullableInt(in);
        this.title = ParcelUtil.readNullableString(in);
        this.important = ParcelUtil.readNullableBoolean(in);
        this.endTz = ParcelUtil.readNullableString(in);
        this.endDay = ParcelUtil.readNullableInt(in);
        this.endMin = ParcelUtil.readNullableInt(in);
        this.colorScheme = ParcelUtil.readNullableString(in);
        this.rrule = ParcelUtil.readNullableString(in);
        this.rruleEnd = ParcelUtil.readNullableLong(in);
        this.rrulePID = ParcelUtil.readNullableLong(in);
        this.rrulePBId = ParcelUtil.readNullableString(in);
        this.rrulePBTz = ParcelUtil.readNullableString(in);
        this.rrulePBDay = ParcelUtil.readNullableInt(in);
        this.rrulePBMin = ParcelUtil.readNullableInt(in);
        this.location = ParcelUtil.readNullableString(in);
        this.summary = ParcelUtil.readNullableString(in);
        this.counterColor = ParcelUtil.readNullableString(in);
        this.counterAgo = ParcelUtil.readNullableLong(in);
        this.holiday = ParcelUtil.readNullableBoolean(in);
        this.complete = ParcelUtil.readNullableBoolean(in);
        // The nested Decoration is read with its own class loader through ParcelUtil, which
        // matches writeNullableParcelable on the write side.
        this.decoration = (Decoration) ParcelUtil.readNullableParcelable(in, Decoration.class.getClassLoader());
        // A 0 marker means the list was null when written. Any other value means a typed list
        // follows. This keeps null and empty lists distinct across the parcel.
        int tagExists = in.readInt();
        if(tagExists == 0) {
            this.tags = null;
        } else {
            this.tags = in.createTypedArrayList(ViewTag.CREATOR);
        }
        // Contents use the same marker-then-list layout as tags.
        int contentExists = in.readInt();
        if(contentExists == 0) {
            this.contents = null;
        } else {
            this.contents = in.createTypedArrayList(ViewContent.CREATOR);
        }
        // Reminders use the same marker-then-list layout.
        int reminderExists = in.readInt();
        if(reminderExists == 0) {
            this.reminders = null;
        } else {
            this.reminders = in.createTypedArrayList(ViewReminder.CREATOR);
        }
        // The fields after the three lists must still follow writeToParcel's order.
        this.altTitle = ParcelUtil.readNullableString(in);
        this.rating = ParcelUtil.readNullableInt(in);
        this.extension = ParcelUtil.readNullableString(in);
        this.type = ParcelUtil.readNullableString(in);
        this.geolLon = ParcelUtil.readNullableString(in);
        this.geolLat = ParcelUtil.readNullableString(in);
        this.syncId = ParcelUtil.readNullableString(in);
        this.syncAccount = ParcelUtil.readNullableString(in);
        this.syncLastModified = ParcelUtil.readNullableLong(in);
        this.ownerAccount = ParcelUtil.readNullableString(in);
        this.ownerName = ParcelUtil.readNullableString(in);
        this.ownerAvatar = ParcelUtil.readNullableString(in);
        this.ownerAuthnId = ParcelUtil.readNullableString(in);
        this.creatorAccount = ParcelUtil.readNullableString(in);
        this.creatorName = ParcelUtil.readNullableString(in);
        this.creatorAvatar = ParcelUtil.readNullableString(in);
        this.creatorAuthnId = ParcelUtil.readNullableString(in);
    }

    /**
     * Writes in the order the private Parcel constructor reads. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeNullableLong(dest, this.id);
        ParcelUtil.writeNullableLong(dest, this.calendarId);
        ParcelUtil.writeNullableString(dest, this.kind);
        ParcelUtil.writeNullableString(dest, this.beginTz);
        ParcelUtil.writeNullableInt(dest, this.beginDay);
        ParcelUtil.writeNullableInt(dest, this.beginMin);
        ParcelUtil.writeNullableString(dest, this.title);
        ParcelUtil.writeNullableBoolean(dest, this.important);
        ParcelUtil.writeNullableString(dest, this.endTz);
        ParcelUtil.writeNullableInt(dest, this.endDay);
        ParcelUtil.writeNullableInt(dest, this.endMin);
        ParcelUtil.writeNullableString(dest, this.colorScheme);
        ParcelUtil.writeNullableString(dest, this.rrule);
        ParcelUtil.writeNullableLong(dest, this.rruleEnd);
        ParcelUtil.writeNullableLong(dest, this.rrulePID);
        ParcelUtil.writeNullableString(dest, this.rrulePBId);
        ParcelUtil.writeNullableString(dest, this.rrulePBTz);
        ParcelUtil.writeNullableInt(dest, this.rrulePBDay);
        ParcelUtil.writeNullableInt(dest, this.rrulePBMin);
        ParcelUtil.writeNullableString(dest, this.location);
        ParcelUtil.writeNullableString(dest, this.summary);
        ParcelUtil.writeNullableString(dest, this.counterColor);
        ParcelUtil.writeNullableLong(dest, this.counterAgo);
        ParcelUtil.writeNullableBoolean(dest, this.holiday);
        ParcelUtil.writeNullableBoolean(dest, this.complete);
        ParcelUtil.writeNullableParcelable(dest, this.decoration);
        // Writes 1 before a non-null list and 0 for null, so the reader knows whether
        // createTypedArrayList must be called.
        dest.writeInt(this.tags == null ? 0 : 1);
        if(this.tags != null) {
            dest.writeTypedList(this.tags);
        }
        dest.writeInt(this.contents == null ? 0 : 1);
        if(this.contents != null) {
            dest.writeTypedList(this.contents);
        }
        dest.writeInt(this.reminders == null ? 0 : 1);
        if(this.reminders != null) {
            dest.writeTypedList(this.reminders);
        }
        ParcelUtil.writeNullableString(dest, this.altTitle);
        ParcelUtil.writeNullableInt(dest, this.rating);
        ParcelUtil.writeNullableString(dest, this.extension);
        ParcelUtil.writeNullableString(dest, this.type);
        ParcelUtil.writeNullableString(dest, this.geolLon);
        ParcelUtil.writeNullableString(dest, this.geolLat);
        ParcelUtil.writeNullableString(dest, this.syncId);
        ParcelUtil.writeNullableString(dest, this.syncAccount);
        ParcelUtil.writeNullableLong(dest, this.syncLastModified);
        ParcelUtil.writeNullableString(dest, this.ownerAccount);
        ParcelUtil.writeNullableString(dest, this.ownerName);
        ParcelUtil.writeNullableString(dest, this.ownerAvatar);
        ParcelUtil.writeNullableString(dest, this.ownerAuthnId);
        ParcelUtil.writeNullableString(dest, this.creatorAccount);
        ParcelUtil.writeNullableString(dest, this.creatorName);
        ParcelUtil.writeNullableString(dest, this.creatorAvatar);
        ParcelUtil.writeNullableString(dest, this.creatorAuthnId);
    }

    /**
     * Scalar fields are copied by value or reference. Decoration is deep-copied through
     * Decoration.copy. Each list is a new ArrayList holding the same ViewTag, ViewContent and
     * ViewReminder objects, so editing an element affects both events while adding or removing
     * elements does not.
     */
    public ViewEvent copy() {
        ViewEvent v = new ViewEvent();
        v.id = this.id;
        v.calendarId = this.calendarId;
        v.kind = this.kind;
        v.beginTz = this.beginTz;
        v.beginDay = this.beginDay;
        v.beginMin = this.beginMin;
        v.title = this.title;
        v.important = this.important;
        v.endTz = this.endTz;
        v.endDay = this.endDay;
        v.endMin = this.endMin;
        v.colorScheme = this.colorScheme;
        v.rrule = this.rrule;
        v.rruleEnd = this.rruleEnd;
        v.rrulePID = this.rrulePID;
        v.rrulePBId = this.rrulePBId;
        v.rrulePBTz = this.rrulePBTz;
        v.rrulePBDay = this.rrulePBDay;
        v.rrulePBMin = this.rrulePBMin;
        v.location = this.location;
        v.summary = this.summary;
        v.counterColor = this.counterColor;
        v.counterAgo = this.counterAgo;
        v.holiday = this.holiday;
        v.complete = this.complete;
        v.decoration = this.decoration == null ? null : this.decoration.copy();
        v.tags = this.tags == null ? null : new ArrayList<ViewTag>(this.tags);
        v.contents = this.contents == null ? null : new ArrayList<ViewContent>(this.contents);
        v.reminders = this.reminders == null ? null : new ArrayList<ViewReminder>(this.reminders);
        v.altTitle = this.altTitle;
        v.rating = this.rating;
        v.extension = this.extension;
        v.type = this.type;
        v.geolLon = this.geolLon;
        v.geolLat = this.geolLat;
        v.syncId = this.syncId;
        v.syncAccount = this.syncAccount;
        v.syncLastModified = this.syncLastModified;
        v.ownerAccount = this.ownerAccount;
        v.ownerName = this.ownerName;
        v.ownerAvatar = this.ownerAvatar;
        v.ownerAuthnId = this.ownerAuthnId;
        v.creatorAccount = this.creatorAccount;
        v.creatorName = this.creatorName;
        v.creatorAvatar = this.creatorAvatar;
        v.creatorAuthnId = this.creatorAuthnId;
        return v;
    }

    /**
     * Builds a readable one-line summary of the event. A null decoration and null lists are left
     * out entirely, while an empty list shows as tags=[] and so on.
     */
    @Override
    protected String describe() {
        String desc = "";
        desc += "_id=" + id;
        desc += ", cid=" + calendarId;
        desc += ", kind=" + kind;
        desc += ", beginTz=" + beginTz;
        desc += ", beginDay=" + beginDay;
        desc += ", beginMin=" + beginMin;
        desc += ", title=" + title;
        desc += ", important=" + important;
        desc += ", endTz=" + endTz;
        desc += ", endDay=" + endDay;
        desc += ", endMin=" + endMin;
        desc += ", cs=" + colorScheme;
        desc += ", rrule=" + rrule;
        desc += ", rruleEnd=" + rruleEnd;
        desc += ", rrulePID=" + rrulePID;
        desc += ", rrulePBTz=" + rrulePBTz;
        desc += ", rrulePBD=" + rrulePBDay;
        desc += ", rrulePBMin=" + rrulePBMin;
        desc += ", location=" + location;
        desc += ", summary=" + summary;
        desc += ", counterColor=" + counterColor;
        desc += ", counterAgo=" + counterAgo;
        desc += ", holiday=" + holiday;
        desc += ", complete=" + complete;
        // The nested decoration text is wrapped in braces so its comma-separated fields stay apart
        // from the event's fields.
        desc += decoration == null ? "" : ", decoration={" + decoration.describe() + "}";
        final String CS = ",";
        if(tags != null) {
            String tstr = "";
            int i = 0;
            for(ViewTag tag : tags) {
                // The post-increment makes only the first item skip the separator. For example,
                // three tags whose describe returns a, b and c give tags=[a,b,c].
                tstr += (i++ == 0 ? "" : CS) + tag.describe();
            }
            desc += ", tags=[" + tstr + "]";
        }
        if(contents != null) {
            String cstr = "";
            int j = 0;
            for(ViewContent content : contents) {
                cstr += (j++ == 0 ? "" : CS) + content.describe();
            }
            desc += ", contents=[" + cstr + "]";
        }
        if(reminders != null) {
            String rstr = "";
            int k = 0;
            for(ViewReminder reminder : reminders) {
                rstr += (k++ == 0 ? "" : CS) + reminder.describe();
            }
            desc += ", reminders=[" + rstr + "]";
        }
        desc += ", altTitle=" + altTitle;
        desc += ", rating=" + rating;
        desc += ", extension=" + extension;
        desc += ", type=" + type;
        desc += ", geolLon=" + geolLon;
        desc += ", geolLat=" + geolLat;
        desc += ", _syncId=" + syncId;
        desc += ", _syncAccount=" + syncAccount;
        desc += ", _syncLastModified=" + syncLastModified;
        desc += ", ownerAccount=" + ownerAccount;
        desc += ", ownerName=" + ownerName;
        desc += ", ownerAvatar=" + ownerAvatar;
        desc += ", ownerAuthnId=" + ownerAuthnId;
        desc += ", creatorAccount=" + creatorAccount;
        desc += ", creatorName=" + creatorName;
        desc += ", creatorAvatar=" + creatorAvatar;
        desc += ", creatorAuthnId=" + creatorAuthnId;
        return desc;
    }

    /**
     * Concatenates the string form of every field in a fixed order with no separators, using the
     * AbstractViewValue helpers. A null decoration or a null list adds nothing, and each list
     * element adds its own buildString.
     */
    @Override
    protected StringBuilder buildString() {
        StringBuilder str = new StringBuilder();
        str.append(longToString(this.id));
        str.append(longToString(this.calendarId));
        str.append(nonNullString(this.kind));
        str.append(nonNullString(this.beginTz))
                .append(integerToString(this.beginDay))
                .append(integerToString(this.beginMin))
                .append(nonNullString(this.title))
                .append(booleanToString(this.important));
        str.append(nonNullString(this.endTz))
                .append(integerToString(this.endDay))
                .append(integerToString(this.endMin))
                .append(nonNullString(this.colorScheme));
        str.append(nonNullString(this.rrule))
                .append(longToString(this.rruleEnd))
                .append(longToString(this.rrulePID))
                .append(nonNullString(this.rrulePBTz))
                .append(integerToString(this.rrulePBDay))
                .append(integerToString(this.rrulePBMin));
        str.append(nonNullString(this.location))
                .append(nonNullString(this.summary))
                .append(nonNullString(this.counterColor))
                .append(longToString(this.counterAgo))
                .append(booleanToString(this.holiday))
                .append(booleanToString(this.complete));
        // The decoration, tags, contents and reminders are appended between the scalar groups.
        // Moving them changes the resulting string for any event that has them.
        if(this.decoration != null) {
            str.append(this.decoration.buildString());
        }
        if(this.tags != null) {
            for(ViewTag tag : this.tags) {
                str.append(tag.buildString());
            }
        }
        if(this.contents != null) {
            for(ViewContent content : this.contents) {
                str.append(content.buildString());
            }
        }
        if(this.reminders != null) {
            for(ViewReminder reminder : this.reminders) {
                str.append(reminder.buildString());
            }
        }
        str.append(nonNullString(this.altTitle))
                .append(integerToString(this.rating))
                .append(nonNullString(this.extension))
                .append(nonNullString(this.type))
                .append(nonNullString(this.geolLon))
                .append(nonNullString(this.geolLat));
        str.append(nonNullString(this.syncId))
                .append(nonNullString(this.syncAccount))
                .append(longToString(this.syncLastModified));
        str.append(nonNullString(this.ownerAccount))
                .append(nonNullString(this.ownerName))
                .append(nonNullString(this.ownerAvatar))
                .append(nonNullString(this.ownerAuthnId));
        str.append(nonNullString(this.creatorAccount))
                .append(nonNullString(this.creatorName))
                .append(nonNullString(this.creatorAvatar))
                .append(nonNullString(this.creatorAuthnId));
        return str;
    }

    /**
     * The column for each field here is the reverse of the pairing in
     * copyFrom(QuatefenContract.Event). For example, beginTz goes to beginTimezone and beginTimezone is read
     * back into beginTz. A change to one side needs the same change on the other.
     */
    public QuatefenContract.Event toContract() {
        // Builds a fresh entity row. The id goes to rowId and calendarId to calendarRowId.
        QuatefenContract.Event entity = new QuatefenContract.Event();
        entity.rowId = this.id;
        entity.calendarRowId = this.calendarId;

        entity.kind = this.kind;
        entity.beginTimezone = this.beginTz;
        entity.beginDay = this.beginDay;
        entity.beginMinute = this.beginMin;
        entity.title = this.title;
        entity.important = this.important;
        entity.endTimezone = this.endTz;
        entity.endDay = this.endDay;
        entity.endMinute = this.endMin;
        // colorScheme goes to calendarScale, which copyFrom reads back into colorScheme.
        entity.calendarScale = this.colorScheme;
        entity.recurrence = this.rrule;
        entity.recurrenceEnd = this.rruleEnd;
        entity.recurringParentId = this.rrulePID;
        entity.recurringParentBeginTimezone = this.rrulePBTz;
        // rrulePBId goes to syncRecurringParentId.
        entity.syncRecurringParentId = this.rrulePBId;
        entity.recurringParentBeginDay = this.rrulePBDay;
        entity.recurringParentBeginMinute = this.rrulePBMin;
        entity.location = this.location;
        entity.summary = this.summary;
        entity.counterColorId = this.counterColor;
        entity.counterDownSinceAgo = this.counterAgo;
        entity.holiday = this.holiday;
        entity.complete = this.complete;
        entity.rating = this.rating;
        entity.type = this.type;

        // hasContents is true only when at least one content exists. hasReminders is true only when at
        // least one reminder exists. A null list and an empty list both give false.
        entity.hasContents = (this.contents != null && this.contents.size() > 0);
        entity.hasReminders = (this.reminders != null && this.reminders.size() > 0);
        entity.altTitle = this.altTitle;
        entity.geolLon = this.geolLon;
        entity.geolLat = this.geolLat;

        // extension is placed in a one-element list and turned into an array for
        // JsonUtils.mergeJson. The merged result becomes the stored extension.
        List<String> json = new ArrayList<String>();
        json.add(this.extension);
        CalendarSource.QUATEFEN_EVENTS.equals(CalendarSource.valueOfSelf(this.type));
        entity.extension = JsonUtils.mergeJson(json.toArray(new String[json.size()]));

        // Every mark column is set to null first. An event without a decoration, or without a
        // mark, then writes null for all of them, and only the present parts are filled below.
        entity.decoMarkText = null;
        entity.decoMarkShape = null;
        entity.decoMarkColorId = null;
        entity.decoMarkColorFill = null;
        entity.decoMarkColorArgbFrame = null;
        entity.decoMarkColorArgbBackground = null;
        entity.decoMarkColorArgbForeground = null;

        if(decoration != null) {
            entity.decoColorId = decoration.cid;
            // The ARGB int becomes eight zero-padded lowercase hex digits. For example, 0xFF00FF00
            // gives "ff00ff00", which copyFrom parses back with Color.parseColor("#ff00ff00") into
            // the same int. Null stays null.
            entity.decoColorArgb = decoration.argb == null ? null : String.format("%08x", decoration.argb);
            entity.decoPhotoUri = decoration.photo;
            // decoIconUrl is assigned only when an icon object exists. With a decoration but no
            // icon, it is left as the new entity holds it.
            if(decoration.icon != null) {
                EventIcon icon = decoration.icon;
                // A preset icon takes priority over a custom icon; decoIconUrl holds only the icon name.
                // On reading, a name found in PresetIconRegistry becomes a preset icon and any
                // other name becomes a custom icon.
                if(icon.presetIcon != null) {
                    entity.decoIconUrl = icon.presetIcon.name;
                } else if(icon.customIcon != null) {
                    entity.decoIconUrl = icon.customIcon.name;
                } else {
                    entity.decoIconUrl = null;
                }
            }
            if(decoration.mark != null) {
                EventMark mark = decoration.mark;
                entity.decoMarkText = mark.name;
                // The shape is stored through MarkerShape.value(), and copyFrom turns it back with
                // MarkerShape.valueOfSelf.
                entity.decoMarkShape = mark.type == null ? null : mark.type.value();
                // The code and fill columns are filled only when the mark has a color code.
                // Otherwise they stay null from the reset above.
                if(mark.colorCode != null) {
                    EventMark.ColorCode cc = mark.colorCode;
                    entity.decoMarkColorId = cc.code;
                    entity.decoMarkColorFill = cc.enabled;
                }
                // Each channel is written as unpadded hex, so 255 becomes "ff" and 16 becomes
                // "10". alpha goes to the Frame column, red to Background and green to Foreground,
                // and copyFrom reads them back in the same pairing.
                if(mark.colorArgb != null) {
                    EventMark.ColorArgb ca = mark.colorArgb;
                    entity.decoMarkColorArgbFrame = ca.alpha == null ? null : Integer.toHexString(ca.alpha);
                    entity.decoMarkColorArgbBackground = ca.red == null ? null : Integer.toHexString(ca.red);
                    entity.decoMarkColorArgbForeground = ca.green == null ? null : Integer.toHexString(ca.green);
                }
            }
        }
        // Carries the modification stamp that fromEvent later compares against a cached model.
        entity.syncLastModified = this.syncLastModified;

        return entity;
    }

    /**
     * Turns tags into rows numbered from 1 in list order, so three tags get orders 1, 2 and 3.
     * Null tags give an empty list, never null.
     */
    public List<QuatefenContract.EventTag> toTagList() {
        List<QuatefenContract.EventTag> tags = new ArrayList<QuatefenContract.EventTag>();
        if(this.tags != null) {
            int order = 0;
            for(ViewTag tag : this.tags) {
                tags.add(tag.toEventTag(this.id, ++order));
            }
        }
        return tags;
    }

    /**
     * Contents are numbered from 1 in list order, like toTagList. Null contents give an empty
     * list.
     */
    public List<QuatefenContract.EventContent> toContentList() {
        List<QuatefenContract.EventContent> details = new ArrayList<QuatefenContract.EventContent>();
        if(this.contents != null) {
            int order = 0;
            for(ViewContent content : this.contents) {
                details.add(content.toEventContent(this.id, ++order));
            }
        }
        return details;
    }

    /**
     * Reminders get no order number, only the event id. Null reminders give an empty list.
     */
    public List<QuatefenContract.EventReminder> toReminderList() {
        List<QuatefenContract.EventReminder> details = new ArrayList<QuatefenContract.EventReminder>();
        if(this.reminders != null) {
            for(ViewReminder reminder : this.reminders) {
                details.add(reminder.toEventReminder(this.id));
            }
        }
        return details;
    }

    /**
     * Returns null only when beginDay is null. A null beginMin or beginTz is passed on to ViewTime
     * as is.
     */
    public ViewTime getBeginTime() {
        if(this.beginDay == null) return null;
        return new ViewTime(this.beginDay, this.beginMin, this.beginTz);
    }

    /**
     * End counterpart of getBeginTime: null exactly when endDay is null.
     */
    public ViewTime getEndTime() {
        if(this.endDay == null) return null;
        return new ViewTime(this.endDay, this.endMin, this.endTz);
    }

    /**
     * Returns 0 because neither this event nor its nested values write file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Visual styling for one event: a color id, a packed ARGB color, a photo URI, an icon and a
     * mark. It is parcelable and copied deeply.
     */
    public static class Decoration extends AbstractViewValue implements Cloneable {
        /**
         * Stored in decoColorId.
         */
        public String cid;
        /**
         * Packed ARGB int, stored as eight hex digits in decoColorArgb.
         */
        public Integer argb;
        /**
         * Cleared and then refilled from the first photo content by applyPhotoUri. Stored in
         * decoPhotoUri.
         */
        public String photo; // uri
        /**
         * Holds either a preset or a custom icon. toContract prefers the preset when both are set.
         */
        public EventIcon icon;
        public EventMark mark;

        /**
         * Delegates to copy, so it never throws and returns a deep copy.
         */
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        /**
         * Reads in the same order as Decoration.writeToParcel. icon and mark are nullable
         * parcelables.
         */
        private Decoration(Parcel in) {
            this.cid = ParcelUtil.readNullableString(in);
            this.argb = ParcelUtil.readNullableInt(in);
            this.photo = ParcelUtil.readNullableString(in);
            this.icon = (EventIcon) ParcelUtil.readNullableParcelable(in, EventIcon.class.getClassLoader());
            this.mark = (EventMark) ParcelUtil.readNullableParcelable(in, EventMark.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtil.writeNullableString(dest, this.cid);
            ParcelUtil.writeNullableInt(dest, this.argb);
            ParcelUtil.writeNullableString(dest, this.photo);
            ParcelUtil.writeNullableParcelable(dest, this.icon);
            ParcelUtil.writeNullableParcelable(dest, this.mark);
        }

        public Decoration() {
        }

        /**
         * icon and mark are copied through their own copy methods, so changing them in the copy
         * leaves this decoration untouched.
         */
        public Decoration copy() {
            Decoration v = new Decoration();
            v.cid = this.cid;
            v.argb = this.argb;
            v.photo = this.photo;
            v.icon = this.icon == null ? null : this.icon.copy();
            v.mark = this.mark == null ? null : this.mark.copy();
            return v;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * icon and mark are rendered as JSON with a new ObjectMapper on each call.
         */
        @Override
        protected String describe() {
            String desc = "";
            desc += "cid=" + cid;
            desc += ", argb=" + argb;
            desc += ", photo=" + photo;
            ObjectMapper mapper = new ObjectMapper();
            desc += ", icon=" + JsonUtils.toJson(mapper, this.icon);
            desc += ", mark=" + JsonUtils.toJson(mapper, this.mark);
            return desc;
        }

        /**
         * Like describe, icon and mark go in as JSON. nonNullString handles the case where
         * JsonUtils.toJson gives null.
         */
        @Override
        protected StringBuilder buildString() {
            StringBuilder str = new StringBuilder();
            str.append(nonNullString(this.cid))
                    .append(integerToString(this.argb))
                    .append(nonNullString(this.photo));
            ObjectMapper mapper = new ObjectMapper();
            str.append(nonNullString(JsonUtils.toJson(mapper, this.icon)))
                    .append(nonNullString(JsonUtils.toJson(mapper, this.mark)));
            return str;
        }

        /**
         * Hands parcels to the private Parcel constructor. ParcelUtil.readNullableParcelable uses
         * this on the read side.
         */
        public static final Parcelable.Creator<Decoration> CREATOR = new Parcelable.Creator<Decoration>() {
            public Decoration createFromParcel(Parcel source) {
                return new Decoration(source);
            }

            public Decoration[] newArray(int size) {
                return new Decoration[size];
            }
        };
    }

    /**
     * Passing no cursors makes copyFrom return before touching the lists. A fresh model therefore
     * has null tags, contents and reminders, but a cache hit may return a model whose lists an
     * earlier call filled.
     */
    public static ViewEvent fromEvent(QuatefenContract.Event entity) {
        return fromEvent(entity, null, null, null);
    }

    /**
     * Returns the cached instance when its syncLastModified is non-null and equals
     * entity.syncLastModified. The caller then gets a shared object, so changing it changes what later
     * callers see.
     */
    public static ViewEvent fromEvent(QuatefenContract.Event entity, EntityCursor<QuatefenContract.EventTag> tags, EntityCursor<QuatefenContract.EventContent> contents, EntityCursor<QuatefenContract.EventReminder> reminders) {
        // The lookup key is type and rowId. A model is reused only when both stamps are equal and
        // non-null.
        ViewEvent cached = getCached(entity.type, entity.rowId);
        if(cached != null && cached.syncLastModified != null && cached.syncLastModified.equals(entity.syncLastModified)) {
            return cached;
        }

        // On a miss or a stale stamp, a new model is built from the row and cursors, and it
        // replaces any earlier cache entry for the same key.
        ViewEvent model = new ViewEvent();
        model.copyFrom(entity, tags, contents, reminders);

        putCached(entity.type, entity.rowId, model);
        return model;
    }

    /**
     * Rebuilds the plain fields and the decoration from one entity row, but leaves tags, contents
     * and reminders untouched. The decoration is null unless at least one
     * decoration, icon or mark column is non-empty.
     */
    public void copyFrom(QuatefenContract.Event entity) {
        // Overwrites every plain field from the row. The three lists are the only fields left
        // untouched.
        this.id = entity.rowId;
        this.calendarId = entity.calendarRowId;

        this.syncId = entity.syncId;
        this.syncAccount = entity.syncAccount;
        this.syncLastModified = entity.syncLastModified;
        this.ownerAccount = entity.ownerAccount;
        this.ownerName = entity.ownerName;
        this.ownerAvatar = entity.ownerAvatar;
        this.ownerAuthnId = entity.ownerAuthnId;
        // The creator fields come from the syncCreator* columns.
        this.creatorAccount = entity.syncCreatorAccount;
        this.creatorName = entity.syncCreatorName;
        this.creatorAvatar = entity.syncCreatorAvatar;
        this.creatorAuthnId = entity.syncCreatorAuthnId;

        this.kind = entity.kind;
        this.beginTz = entity.beginTimezone;
        this.beginDay = entity.beginDay;
        this.beginMin = entity.beginMinute;
        this.title = entity.title;
        this.important = entity.important;
        this.endTz = entity.endTimezone;
        this.endDay = entity.endDay;
        this.endMin = entity.endMinute;
        // calendarScale is read back into colorScheme, the reverse of toContract.
        this.colorScheme = entity.calendarScale;
        this.rrule = entity.recurrence;
        this.rruleEnd = entity.recurrenceEnd;
        this.rrulePID = entity.recurringParentId;
        this.rrulePBId = entity.syncRecurringParentId;
        this.rrulePBTz = entity.recurringParentBeginTimezone;
        this.rrulePBDay = entity.recurringParentBeginDay;
        this.rrulePBMin = entity.recurringParentBeginMinute;
        this.location = entity.location;
        this.summary = entity.summary;
        this.counterColor = entity.counterColorId;
        this.counterAgo = entity.counterDownSinceAgo;
        this.holiday = entity.holiday;
        this.complete = entity.complete;
        this.rating = entity.rating;
        this.extension = entity.extension;
        this.type = entity.type;

        this.altTitle = entity.altTitle;
        this.geolLon = entity.geolLon;
        this.geolLat = entity.geolLat;

        // The old decoration is dropped first. A row without decoration columns then clears a
        // decoration left from an earlier copyFrom on this same object.
        this.decoration = null;
        if(hasDecoration(entity)) {
            this.decoration = new ViewEvent.Decoration();
            this.decoration.cid = entity.decoColorId;
            // Stored hex gets a leading # for Color.parseColor. For example, "ff00ff00" becomes
            // the int 0xFF00FF00. A string parseColor cannot read makes it throw
            // IllegalArgumentException.
            this.decoration.argb = entity.decoColorArgb == null ? null : Color.parseColor("#" + entity.decoColorArgb);
            this.decoration.photo = entity.decoPhotoUri;
            if(hasIcon(entity)) {
                this.decoration.icon = new EventIcon();
                if(!TextUtils.isEmpty(entity.decoIconUrl)) {
                    // The name is looked up in the PresetIconRegistry singleton. A hit becomes a
                    // preset icon, and a miss is kept as a custom icon under the same name.
                    PresetIcon preset = PresetIconRegistry.getInstance().findIcon(entity.decoIconUrl);
                    if(preset != null) {
                        this.decoration.icon.presetIcon = preset;
                    } else {
                        this.decoration.icon.customIcon = new CustomIcon(entity.decoIconUrl);
                    }
                }
            }
            if(hasMark(entity)) {
                this.decoration.mark = new EventMark();
                this.decoration.mark.name = entity.decoMarkText;
                // The shape string is turned back into a MarkerShape.
                this.decoration.mark.type = MarkerShape.valueOfSelf(entity.decoMarkShape);
                // A color code is built only when its code column is non-empty. Its enabled flag
                // comes from decoMarkColorFill.
                if(!TextUtils.isEmpty(entity.decoMarkColorId)) {
                    this.decoration.mark.colorCode = new EventMark.ColorCode();
                    this.decoration.mark.colorCode.code = entity.decoMarkColorId;
                    this.decoration.mark.colorCode.enabled = entity.decoMarkColorFill;
                }
                // colorArgb is created when any one of the three columns is non-empty. Each
                // channel is parsed on its own, so a null column leaves only that channel null.
                if(!TextUtils.isEmpty(entity.decoMarkColorArgbFrame) || !TextUtils.isEmpty(entity.decoMarkColorArgbBackground) || !TextUtils.isEmpty(entity.decoMarkColorArgbForeground)) {
                    this.decoration.mark.colorArgb = new EventMark.ColorArgb();
                    this.decoration.mark.colorArgb.alpha = entity.decoMarkColorArgbFrame == null ? null : Color.parseColor("#" + entity.decoMarkColorArgbFrame);
                    this.decoration.mark.colorArgb.red = entity.decoMarkColorArgbBackground == null ? null : Color.parseColor("#" + entity.decoMarkColorArgbBackground);
                    this.decoration.mark.colorArgb.green = entity.decoMarkColorArgbForeground == null ? null : Color.parseColor("#" + entity.decoMarkColorArgbForeground);
                }
            }
        }
    }

    /**
     * When all three cursors are null, the existing lists are kept. Otherwise each list is reset
     * and rebuilt from its cursor in row order, and a null or empty cursor leaves that list null
     * rather than empty. The cursors are left advanced past their last row.
     */
    public void copyFrom(QuatefenContract.Event entity, EntityCursor<QuatefenContract.EventTag> tags, EntityCursor<QuatefenContract.EventContent> contents, EntityCursor<QuatefenContract.EventReminder> reminders) {
        copyFrom(entity);

        if(tags == null && contents == null && reminders == null) return;

        // A single row object is reused for every tag row. Each ViewTag is filled from it before
        // the next writeEntity overwrites it.
        QuatefenContract.EventTag eventTag = new QuatefenContract.EventTag();
        this.tags = null;
        while(tags != null && tags.moveToNext()) {
            if(this.tags == null) {
                this.tags = new ArrayList<ViewTag>();
            }
            tags.writeEntity(eventTag);
            ViewTag tag = new ViewTag();
            tag.fromEventTag(eventTag);
            this.tags.add(tag);
        }
        // Contents follow the same reuse-and-fill pattern as tags.
        QuatefenContract.EventContent eventContent = new QuatefenContract.EventContent();
        this.contents = null;
        while(contents != null && contents.moveToNext()) {
            if(this.contents == null) {
                this.contents = new ArrayList<ViewContent>();
            }
            contents.writeEntity(eventContent);
            ViewContent content = new ViewContent();
            content.fromEventContent(eventContent);
            this.contents.add(content);
        }
        // Reminders follow the same reuse-and-fill pattern.
        QuatefenContract.EventReminder eventReminder = new QuatefenContract.EventReminder();
        this.reminders = null;
        while(reminders != null && reminders.moveToNext()) {
            if(this.reminders == null) {
                this.reminders = new ArrayList<ViewReminder>();
            }
            reminders.writeEntity(eventReminder);
            ViewReminder reminder = new ViewReminder();
            reminder.fromEventReminder(eventReminder);
            this.reminders.add(reminder);
        }
    }

    /**
     * True when any color, photo, icon or mark column is non-empty. TextUtils.isEmpty treats null
     * and "" alike, so an empty string counts as absent.
     */
    private boolean hasDecoration(QuatefenContract.Event entity) {
        return (!TextUtils.isEmpty(entity.decoColorId) || !TextUtils.isEmpty(entity.decoColorArgb) || !TextUtils.isEmpty(entity.decoPhotoUri) || hasIcon(entity) || hasMark(entity));
    }
    /**
     * An icon exists exactly when decoIconUrl is non-empty.
     */
    private boolean hasIcon(QuatefenContract.Event entity) {
        return (!TextUtils.isEmpty(entity.decoIconUrl));
    }
    /**
     * A mark exists when any of its text, shape, color code or three ARGB columns is non-empty,
     * even if the others are empty.
     */
    private boolean hasMark(QuatefenContract.Event entity) {
        return (!TextUtils.isEmpty(entity.decoMarkText) || !TextUtils.isEmpty(entity.decoMarkShape) || !TextUtils.isEmpty(entity.decoMarkColorId) || !TextUtils.isEmpty(entity.decoMarkColorArgbFrame) || !TextUtils.isEmpty(entity.decoMarkColorArgbBackground) || !TextUtils.isEmpty(entity.decoMarkColorArgbForeground));
    }

    /**
     * Fills the event from an EventData row. The begin and end days come from expandBeginDay and
     * expandEndDay rather than the plain day columns. syncLastModified and the three lists are
     * left as they were, and the location coordinates are cleared.
     */
    public void copyFrom(EventData data) {
        this.id = data.rowId;
        this.calendarId = data.calendarId;
        this.syncId = data.syncId;
        this.syncAccount = data.syncAccount;
        this.ownerAccount = data.ownerAccount;
        this.ownerName = data.ownerName;
        this.ownerAvatar = data.ownerAvatar;
        this.ownerAuthnId = data.ownerAuthnId;
        this.creatorAccount = data.syncCreatorAccount;
        this.creatorName = data.syncCreatorName;
        this.creatorAvatar = data.syncCreatorAvatar;
        this.creatorAuthnId = data.syncCreatorAuthnId;

        this.kind = data.kind;
        this.beginTz = data.beginTimezone;
        // Uses expandBeginDay and, below, expandEndDay.
        this.beginDay = data.expandBeginDay;
        this.beginMin = data.beginMinute;
        this.title = data.title;
        this.important = data.important;
        this.endTz = data.endTimezone;
        this.endDay = data.expandEndDay;
        this.endMin = data.endMinute;
        this.colorScheme = data.calendarScale;
        this.rrule = data.recurrence;
        this.rruleEnd = data.recurrenceEnd;
        this.rrulePID = data.recurringParentId;
        this.rrulePBId = data.syncRecurringParentId;
        this.rrulePBTz = data.recurringParentBeginTimezone;
        this.rrulePBDay = data.recurringParentBeginDay;
        this.rrulePBMin = data.recurringParentBeginMinute;
        this.location = data.location;
        this.summary = data.summary;
        this.counterColor = data.counterColorId;
        this.counterAgo = data.counterDownSinceAgo;
        this.holiday = data.holiday;
        this.complete = data.complete;
        this.rating = data.rating;
        this.extension = data.extension;
        this.type = data.type;

        this.altTitle = data.altTitle;
        // EventData gives no coordinates here, so both are set to null rather than kept.
        this.geolLon = null;
        this.geolLat = null;

        // Decoration is rebuilt with the same rules as in copyFrom(QuatefenContract.Event): reset
        // to null, created only when a decoration column is set, and the icon resolved through
        // PresetIconRegistry.
        this.decoration = null;
        if(hasDecoration(data)) {
            this.decoration = new ViewEvent.Decoration();
            this.decoration.cid = data.decoColorId;
            this.decoration.argb = data.decoColorArgb == null ? null : Color.parseColor("#" + data.decoColorArgb);
            this.decoration.photo = data.decoPhotoUri;
            if(hasIcon(data)) {
                this.decoration.icon = new EventIcon();
                if(!TextUtils.isEmpty(data.decoIconUrl)) {
                    PresetIcon preset = PresetIconRegistry.getInstance().findIcon(data.decoIconUrl);
                    if(preset != null) {
                        this.decoration.icon.presetIcon = preset;
                    } else {
                        this.decoration.icon.customIcon = new CustomIcon(data.decoIconUrl);
                    }
                }
            }
            if(hasMark(data)) {
                this.decoration.mark = new EventMark();
                this.decoration.mark.name = data.decoMarkText;
                this.decoration.mark.type = MarkerShape.valueOfSelf(data.decoMarkShape);
                if(!TextUtils.isEmpty(data.decoMarkColorId)) {
                    this.decoration.mark.colorCode = new EventMark.ColorCode();
                    this.decoration.mark.colorCode.code = data.decoMarkColorId;
                    this.decoration.mark.colorCode.enabled = data.decoMarkColorFill;
                }
                // As in the entity path, any one non-empty ARGB column creates colorArgb, and each
                // channel parses on its own.
                if(!TextUtils.isEmpty(data.decoMarkColorArgbFrame) || !TextUtils.isEmpty(data.decoMarkColorArgbBackground) || !TextUtils.isEmpty(data.decoMarkColorArgbForeground)) {
                    this.decoration.mark.colorArgb = new EventMark.ColorArgb();
                    this.decoration.mark.colorArgb.alpha = data.decoMarkColorArgbFrame == null ? null : Color.parseColor("#" + data.decoMarkColorArgbFrame);
                    this.decoration.mark.colorArgb.red = data.decoMarkColorArgbBackground == null ? null : Color.parseColor("#" + data.decoMarkColorArgbBackground);
                    this.decoration.mark.colorArgb.green = data.decoMarkColorArgbForeground == null ? null : Color.parseColor("#" + data.decoMarkColorArgbForeground);
                }
            }
        }
    }

    /**
     * Same rule as the entity version, applied to EventData's columns.
     */
    private boolean hasDecoration(EventData data) {
        return (!TextUtils.isEmpty(data.decoColorId) || !TextUtils.isEmpty(data.decoColorArgb) || !TextUtils.isEmpty(data.decoPhotoUri) || hasIcon(data) || hasMark(data));
    }
    private boolean hasIcon(EventData data) {
        return (!TextUtils.isEmpty(data.decoIconUrl));
    }
    private boolean hasMark(EventData data) {
        return (!TextUtils.isEmpty(data.decoMarkText) || !TextUtils.isEmpty(data.decoMarkShape) || !TextUtils.isEmpty(data.decoMarkColorId) || !TextUtils.isEmpty(data.decoMarkColorArgbFrame) || !TextUtils.isEmpty(data.decoMarkColorArgbBackground) || !TextUtils.isEmpty(data.decoMarkColorArgbForeground));
    }

    /**
     * Fills the event from a Google Calendar instance. Owner, creator, sync-account and
     * Quatefen-only fields are set to null, and times are converted from milliseconds to Julian
     * day and minute with CalendarTime. rruleEnd, decoration, tags, contents, reminders and
     * syncLastModified are not assigned.
     */
    public void copyFrom(GcalContract.InstanceEvent instance) {
        this.id = instance.rowId;
        this.calendarId = instance.calendarId;
        this.syncId = instance.syncId;
        this.syncAccount = null;
        this.ownerAccount = null;
        this.ownerName = null;
        this.ownerAvatar = null;
        this.ownerAuthnId = null;
        this.creatorAccount = null;
        this.creatorName = null;
        this.creatorAvatar = null;
        this.creatorAuthnId = null;

        this.kind = null;
        // The begin time is read in the event's time zone. toMillis(true) runs after setMillis and
        // before the Julian day and hour and minute are read, in the same order as in the end and
        // original-time blocks.
        CalendarTime time = new CalendarTime(instance.eventTimezone);
        time.setMillis(instance.instanceBegin);
        time.toMillis(true);
        this.beginTz = instance.eventTimezone;
        this.beginDay = time.getJulianDay();
        // beginMin counts minutes from midnight in instance.timeZone; for example, 14:30 gives
        // 870. When allDay is true, beginMin is left unchanged rather than cleared.
        if(!SqlUtils.toBoolean(instance.allDay)) {
            this.beginMin = time.hour * 60 + time.minute;
        }
        // The calendar is switched to the end time zone only when one is given. Otherwise the
        // begin zone stays in effect for reading the end instant.
        if(!TextUtils.isEmpty(instance.eventEndTimezone)) {
            time.setTimezone(instance.eventEndTimezone);
        }
        time.setMillis(instance.instanceEnd);
        time.toMillis(true);
        String endTz = instance.eventTimezone;
        time.setTimezone(!TextUtils.isEmpty(instance.eventEndTimezone) ? instance.eventTimezone : endTz);
        this.endDay = time.getJulianDay();
        // When allDay is false, endMin is set from the end time. Otherwise the day is stepped
        // back by one before the Julian day is read, and endMin is left unchanged.
        if(!SqlUtils.toBoolean(instance.allDay)) {
            this.endMin = time.hour * 60 + time.minute;
        } else {
            // For all-day instances, the end instant is stepped back one calendar day and
            // normalized again. An all-day event whose end instant falls on day N+1 therefore gets
            // endDay N, and a one-day event begins and ends on the same Julian day.
            --time.day;
            time.toMillis(true);
            this.endDay = time.getJulianDay();
        }
        // The stored title, the important flag and the complete flag are all taken from the raw
        // Google title through GcalEventConverter.
        this.title = GcalEventConverter.parseTitle(instance.title);
        this.important = GcalEventConverter.extractImportant(instance.title);
        this.complete = GcalEventConverter.isCompleted(instance.title);
        this.colorScheme = null;
        this.rrule = instance.rrule;
        this.rrulePID = null;
        this.rrulePBId = instance.originalId;
        this.rrulePBTz = null;
        // With no originalInstanceTime, rrulePBDay and rrulePBMin keep their previous values. When
        // it is present, the day is the original instance's Julian day, and the minute is null
        // when accessLevel is 1, or hour times 60 plus minute otherwise.
        if(instance.originalInstanceTime != null) {
            CalendarTime rule = new CalendarTime(instance.eventTimezone);
            rule.setMillis(instance.originalInstanceTime);
            rule.toMillis(true);
            this.rrulePBDay = rule.getJulianDay();
            this.rrulePBMin = instance.accessLevel == 1 ? null : rule.hour * 60 + rule.minute;
        }
        this.location = instance.eventLocation;
        this.summary = instance.description;
        this.counterColor = null;
        this.counterAgo = null;
        // holiday becomes null, which prepareForSave turns into false.
        this.holiday = null;
        this.rating = null;
        this.extension = null;
        this.type = null;

        this.altTitle = null;
        this.geolLon = null;
        this.geolLat = null;
    }

    /**
     * Unlike the Quatefen cursor version, reminders always ends up non-null here and may be empty.
     * Every reminder gets the NOTIFICATION method.
     */
    public void copyFrom(GcalContract.InstanceEvent instance, EntityCursor<GcalContract.Reminder> reminderCursor) {
        // Sets every field that copyFrom(instance) sets, then replaces the reminder list.
        copyFrom(instance);

        this.reminders = new ArrayList<ViewReminder>();
        // A null cursor still leaves an empty, non-null list.
        while(reminderCursor != null && reminderCursor.moveToNext()) {
            GcalContract.Reminder reminder = reminderCursor.getEntity();
            ViewReminder rm = new ViewReminder();
            rm.method = NotificationKind.NOTIFICATION.value();
            rm.minutes = reminder.method;
            this.reminders.add(rm);
        }
    }

    /**
     * Returns null when the title passes JsonUtils.isWithinLength with a limit of 200. Otherwise
     * it returns the localized error string with 200 filled in.
     */
    public String validateTitle(Context context) {
        if(!JsonUtils.isWithinLength(this.title, 200)) {
            // タイトルの入力可能な最大文字数は200文字です。
            return context.getString(R.string.events__error_title_length, 200);
        }
        return null;
    }

    /**
     * Same pattern with a limit of 1000 and the location error string.
     */
    public String validateLocation(Context context) {
        if(!JsonUtils.isWithinLength(this.location, 1000)) {
            // 場所の入力可能な最大文字数は1000文字です。
            return context.getString(R.string.events__error_location_length, 1000);
        }
        return null;
    }

    /**
     * Same pattern with a limit of 1000 and the summary error string.
     */
    public String validateSummary(Context context) {
        if(!JsonUtils.isWithinLength(this.summary, 1000)) {
            // 概要の入力可能な最大文字数は1000文字です。
            return context.getString(R.string.events__error_summary_length, 1000);
        }
        return null;
    }

    /**
     * Sets decoration.photo from the first photo-bearing content that yields a URI. The JSON uri
     * wins over localValue. Any old photo is cleared first, and a decoration created here only
     * carries the photo.
     */
    public void applyPhotoUri() {
        if(decoration != null) {
            decoration.photo = null;
        }
        // With no contents, the photo stays cleared and a null decoration stays null.
        if(contents == null) return;

        for(ViewContent content : contents) {
            ContentType contentType = ContentType.valueOfSelf(content.type);
            // ContentType.valueOfSelf may return null for unknown types, and those contents are
            // skipped.
            if(contentType != null && contentType.hasPhoto()) {
                ContentItems.QuatefenPhotoItem json = JsonUtils.fromJson(content.value, ContentItems.QuatefenPhotoItem.class);
                String uri = null;
                if(json != null && !TextUtils.isEmpty(json.uri)) {
                    uri = json.uri;
                } else if(!TextUtils.isEmpty(content.localValue)) {
                    uri = content.localValue;
                }
                // A photo content with neither a JSON uri nor a localValue does not end the
                // search. The loop moves on to the next content.
                if(!TextUtils.isEmpty(uri)) {
                    if(decoration == null) {
                        decoration = new Decoration();
                    }
                    decoration.photo = uri;
                    // The first usable photo wins. For example, with contents [text, photo with
                    // empty uri and localValue L, photo with uri U], the photo is L.
                    break;
                }
            }
        }
    }

    /**
     * Last step before the event is written: the flags that parcel reads and copyFrom may leave
     * null get their default, false.
     */
    public void prepareForSave() {
        // Only null values are replaced, so a true flag stays true.
        if(important == null) important = false;
        if(holiday == null) holiday = false;
        if(complete == null) complete = false;
    }

    /**
     * Clears altTitle, then for diary entries only takes the first non-empty text from TEXT or
     * WEBLINK contents in list order. For a weblink, appearance.text wins over url. For example,
     * [PHOTO, WEBLINK with url U and no appearance, TEXT "hi"] gives U.
     */
    public void applyDiaryText() {
        altTitle = null;
        // Any kind other than DIARY, including null or unknown kinds, leaves altTitle null.
        if(!EntryKind.DIARY.equals(EntryKind.valueOfSelf(kind))) return;
        if(contents == null) return;

        for(ViewContent content : contents) {
            ContentType contentType = ContentType.valueOfSelf(content.type);
            if(ContentType.TEXT.equals(contentType)) {
                ContentItems.TextItem json = JsonUtils.fromJson(content.value, ContentItems.TextItem.class);
                if(json != null && !TextUtils.isEmpty(json.text)) {
                    altTitle = json.text;
                }
            } else if(ContentType.WEBLINK.equals(contentType)) {
                ContentItems.WeblinkItem json = JsonUtils.fromJson(content.value, ContentItems.WeblinkItem.class);
                if(json != null) {
                    if(json.appearance != null && !TextUtils.isEmpty(json.appearance.text)) {
                        altTitle = json.appearance.text;
                    } else if(!TextUtils.isEmpty(json.url)) {
                        altTitle = json.url;
                    }
                }
            }
            // Stops at the first content that produced a non-empty altTitle. Contents that
            // produced nothing let the scan continue.
            if(!TextUtils.isEmpty(altTitle)) {
                break;
            }
        }
    }

    // キャッシュ
    private static final HashMap<String, ViewEvent> cache = new HashMap<String, ViewEvent>();

    /**
     * Builds the key as type, then "__", then id, so type "T" and id 42 give "T__42". A null type
     * or id appears as "null" in the key. The returned model is the shared cached object, not a
     * copy.
     */
    public static ViewEvent getCached(String type, Long id) {
        synchronized (cache) {
            String key = type + "__" + id;
            // containsKey and get run under the same lock on the map, so another thread cannot
            // change the entry between them.
            if(cache.containsKey(key)) {
                return cache.get(key);
            }
            return null;
        }
    }

    /**
     * Replaces any earlier entry for the same type and id. Access is synchronized on the same map
     * as getCached.
     */
    public static void putCached(String type, Long id, ViewEvent value) {
        synchronized (cache) {
            String key = type + "__" + id;
            cache.put(key, value);
        }
    }

    /**
     * Lets Android rebuild events from a parcel through the private Parcel constructor, which must
     * mirror writeToParcel.
     */
    public static final Parcelable.Creator<ViewEvent> CREATOR = new Parcelable.Creator<ViewEvent>() {
        public ViewEvent createFromParcel(Parcel source) {
            return new ViewEvent(source);
        }

        // Gives an array of the requested size with every slot null.
        public ViewEvent[] newArray(int size) {
            return new ViewEvent[size];
        }
    };
}
