package com.quatefen.sdk_db.event;

import com.quatefen.sdk_db.dao.annotation.DaoBinding;

import java.util.Comparator;

/**
 * One event instance as the provider returns it for the event lists: the instance range, the event
 * it belongs to and a few columns of its calendar (see EventDataDao, which reads every field by its
 * position in EventDataDao.projection). The key fields (id, begin, end, allDay, calendarId, title)
 * come from EventKey; rowId holds the same _id as id.
 */
@DaoBinding(entityClass = EventDataDao.class)
public class EventData extends EventKey {
    /**
     * The order of instances in a list: by begin, all-day instances first, then display order,
     * end, calendar, title and id, as the event caches key them; missing values sort last.
     */
    public static final Comparator<EventData> COMPARATOR = new Comparator<EventData>() {
        @Override
        public int compare(EventData l, EventData r) {
            int c = compareNullable(l.begin, r.begin);
            if (c == 0) c = compareNullable(!Boolean.TRUE.equals(l.allDay), !Boolean.TRUE.equals(r.allDay));
            if (c == 0) c = compareNullable(l.displayOrder, r.displayOrder);
            if (c == 0) c = compareNullable(l.end, r.end);
            if (c == 0) c = compareNullable(l.calendarId, r.calendarId);
            if (c == 0) c = compareNullable(l.title, r.title);
            if (c == 0) c = compareNullable(l.id, r.id);
            return c;
        }
    };

    private static <T extends Comparable<T>> int compareNullable(T l, T r) {
        if (l == null) return r == null ? 0 : 1;
        if (r == null) return -1;
        return l.compareTo(r);
    }

    public String packageName;
    public Long eventId; // event_id
    public Long expandBegin; // expand_begin
    public Integer expandBeginDay; // expand_begin_day
    public Integer expandBeginMinute; // expand_begin_minute
    public Long expandEnd; // expand_end
    public Integer expandEndDay; // expand_end_day
    public Integer expandEndMinute; // expand_end_minute
    public String ownerAccount; // owner_account
    public String ownerName; // owner_name
    public String ownerAvatar; // owner_avatar
    public String ownerAuthnId; // owner_authn_id
    public String kind; // kind
    public String beginTimezone; // begin_timezone
    public Integer beginOffset; // begin_offset
    public Integer beginMinute; // begin_minute
    public String endTimezone; // end_timezone
    public Integer endOffset; // end_offset
    public Integer endMinute; // end_minute
    public String calendarScale; // calendar_scale
    public String recurrence; // recurrence
    public Long recurrenceEnd; // recurrence_end
    public Long recurringParentId; // recurring_parent_id
    public String syncRecurringParentId; // _sync_recurring_parent_id
    public String recurringParentBeginTimezone; // recurring_parent_begin_timezone
    public Integer recurringParentBeginOffset; // recurring_parent_begin_offset
    public Long recurringParentBegin; // recurring_parent_begin
    public Integer recurringParentBeginDay; // recurring_parent_begin_day
    public Integer recurringParentBeginMinute; // recurring_parent_begin_minute
    public String location; // location
    public String summary; // summary
    public Boolean hasContents; // has_contents
    public String decoColorId; // deco_color_id
    public String decoColorArgb; // deco_color_argb
    public String decoIconUrl; // deco_icon_url
    public String decoMarkText; // deco_mark_text
    public String decoMarkShape; // deco_mark_shape
    public String decoMarkColorId; // deco_mark_color_id
    public Boolean decoMarkColorFill; // deco_mark_color_fill
    public String decoMarkColorArgbFrame; // deco_mark_color_argb_frame
    public String decoMarkColorArgbBackground; // deco_mark_color_argb_background
    public String decoMarkColorArgbForeground; // deco_mark_color_argb_foreground
    public String decoPhotoUri; // deco_photo_uri
    public String counterColorId; // counter_color_id
    public Long counterDownSinceAgo; // counter_down_since_ago
    public Integer rating; // rating
    public Boolean holiday; // holiday
    public Boolean important; // important
    public Boolean complete; // complete
    public Boolean hasReminders; // has_reminders
    public String type; // type
    public String extension; // extension
    public String altTitle; // alt_title
    public String syncAccount; // _sync_account
    public String syncId; // _sync_id
    public String syncCreatorAccount; // _sync_creator_account
    public String syncCreatorName; // _sync_creator_name
    public String syncCreatorAvatar; // _sync_creator_avatar
    public String syncCreatorAuthnId; // _sync_creator_authn_id
    public String syncLastModifierAccount; // _sync_last_modifier_account
    public String syncLastModifierName; // _sync_last_modifier_name
    public Boolean shared; // shared
    public String name; // name
    public String calendarType; // calendar_type
    public String calendarSyncId; // _calendar_sync_id
    public Long calendarSyncLastModified; // _calendar_sync_last_modified
    public Integer settingColor; // setting_color
    public String alternativeUri; // alternative_uri
    /** Not a column: set by the list adapters before a row is drawn, whether it shows its calendar name. */
    public boolean showCalendarName;
    /** Not a column: set by the list adapters before a row is drawn, whether it shows the attachment. */
    public boolean showAttachment;
}
