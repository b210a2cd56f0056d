/*
 * Shows the detail of one Google Calendar event instance. setGoogleEvent stores the calendar,
 * instance and reminders in fields, converts the instance into an EventData and adds it to the
 * adapter. When the adapter binds that item, bindExtra hides the rows this view does not use, then
 * fills the repeat row from the stored instance's rule and the notification row from the stored
 * reminders. bindExtra reads these fields rather than the bound item, so setGoogleEvent must run
 * before binding. clear resets both the fields and the adapter's items.
 */
package com.quatefen.open.events;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;

import com.quatefen.open.EventManager;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.RepeatRuleHelper;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.adapter.EventDetailAdapter2;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.PairFactory;
import com.quatefen.sdk_common.recurrence.RecurrenceSet;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.widget.JTextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Extends the shared event detail adapter with Google-specific rows, keeping the last set
 * calendar, instance and reminders as state shared by setGoogleEvent, bindExtra and clear.
 */
public class GoogleEventDetailView extends EventDetailAdapter2 implements Refreshable {

    private static final String TAG = "l";

    /**
     * セットされたカレンダー
     */
    private GcalContract.Calendar calendar = null;

    /**
     * セットされたイベントデータ
     */
    private GcalContract.InstanceEvent instanceEvent = null;

    /**
     * セットされたイベントのリマインダー群
     */
    private final List<GcalContract.Reminder> reminders = new ArrayList<>();

    /**
     * refresh is empty here, so a new adapter holds no items until setGoogleEvent adds one.
     */
    public GoogleEventDetailView(Context context) {
        super(context);
        refresh();
    }

    @Override
    protected void bindExtra(int pos, View view, ViewHolder holder, EventData item) {
        super.bindExtra(pos, view, holder, item);
        // Appearance is looked up only for a non-null item; a null item leaves every flag below
        // false, so the title stays visible.
        EventAppearanceCache.EventAppearance appearance = item == null ? null : EventAppearanceCache.getAppearance(item);
        boolean hasDetail = item != null && !TextUtils.isEmpty(item.altTitle);
        boolean hasMiniIcon = appearance != null && (appearance.icon != null || appearance.mark != null);
        boolean hasColor = appearance != null && !TextUtils.isEmpty(appearance.colorName);
        if (holder.titleView != null) {
            // The title is hidden only when there is no alternative title but an icon, mark or
            // colour name can stand in; e.g. no altTitle plus a mark hides it, while any altTitle
            // keeps it.
            if (!hasDetail && (hasMiniIcon || hasColor)) {
                holder.titleView.setVisibility(View.GONE);
            } else {
                holder.titleView.setVisibility(View.VISIBLE);
            }
        }
        // The header container and border stay visible while the icon or the title is visible, so
        // hiding the title when the icon is also gone collapses the whole header.
        if (holder.titleContainer != null || holder.titleBorder != null) {
            boolean visible = (holder.iconView != null && holder.iconView.getVisibility() == View.VISIBLE)
                    || (holder.titleView != null && holder.titleView.getVisibility() == View.VISIBLE);
            if (holder.titleContainer != null) {
                holder.titleContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (holder.titleBorder != null) {
                holder.titleBorder.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        // Countdown, tags and contents are always hidden for Google events, whatever the base
        // binding set.
        if (holder.countdownView != null) {
            holder.countdownView.setVisibility(View.GONE);
        }
        if (holder.tagsContainer != null) {
            holder.tagsContainer.setVisibility(View.GONE);
        }
        if (holder.tagsContainerRelative != null) {
            holder.tagsContainerRelative.setVisibility(View.GONE);
        }
        if (holder.contentsContainer != null) {
            holder.contentsContainer.setVisibility(View.GONE);
        }

        // set basic data
        final Context context = getContext2();
        // The fields are read into locals, and the reminders are copied, so the rest of the bind
        // works on one snapshot.
        GcalContract.Calendar calendar = this.calendar;
        GcalContract.InstanceEvent event = this.instanceEvent;
        List<GcalContract.Reminder> reminders = new ArrayList<>(this.reminders);

        // The row needs rule, start and timezone together because describeRepeatStrings below
        // takes all three.
        boolean hasRepeat = event != null && !TextUtils.isEmpty(event.rrule) && event.dtstart != null && !TextUtils.isEmpty(event.eventTimezone);

        if(holder.repeatRow != null) {
            holder.repeatRow.setVisibility(hasRepeat ? View.VISIBLE : View.GONE);
        }
        if(holder.repeatView != null) {
            String ruleString = event == null ? null : event.rrule;
            // Only a non-empty rule that RecurrenceSet reports as valid is parsed; otherwise
            // ruleString stays the raw rrule.
            RecurrenceSet recursSet = !TextUtils.isEmpty(ruleString) ? new RecurrenceSet(CalendarSystem.GREGORIAN.value(), ruleString) : null;
            if(recursSet != null && recursSet.isValidRecurrence()) {
                try {
                    com.google.ical.values.RRule rule = (com.google.ical.values.RRule)recursSet.parseRule();
                    com.google.ical.values.DateValue ucal = rule.getUntil();
                    // Only a rule with an UNTIL is rewritten; without one the raw rule text is
                    // described as is.
                    if(ucal != null) {
                        int hour = 0;
                        int min = 0;
                        int day = ucal.day();
                        int month = ucal.month();
                        int year = ucal.year();
                        // A date-only UNTIL keeps both time values at 0; a date-time UNTIL
                        // supplies them from its time fields as read here.
                        if(ucal instanceof com.google.ical.values.DateTimeValue) {
                            hour = ((com.google.ical.values.DateTimeValue)ucal).minute();
                            min = ((com.google.ical.values.DateTimeValue)ucal).hour();
                        }
                        // UTC の日時を端末のタイムゾーンに変換してルールに設定する
                        CalendarTime calendarTime = new CalendarTime("UTC");
                        // The fields are set while the time is in UTC, then the zone is switched
                        // to the device default and toMillis is called before the fields are read
                        // back into the new UNTIL.
                        calendarTime.setFields(0, hour, min, day, month, year);
                        calendarTime.setTimezone(TimeUtils2.getDefaultZoneId());
                        calendarTime.toMillis(false);
                        rule.setUntil(new com.google.ical.values.DateTimeValueImpl(
                                calendarTime.year,
                                calendarTime.month,
                                calendarTime.day,
                                calendarTime.hour,
                                calendarTime.minute,
                                calendarTime.second));
                        // The display text is built at minutes since midnight of the converted
                        // time; e.g. 09:30 gives 30 + 9 * 60 = 570.
                        ruleString = RepeatRuleHelper.toDisplayTextAt(rule, calendarTime.minute + calendarTime.hour * 60);
                    }
                } catch(ParseException ex) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Parse error on event recurrence.", ex);
                    }
                }
            }
            // An empty string is set when there is no repeat, so text from an earlier bind does
            // not linger.
            String recurs = !hasRepeat ? "" : RepeatRuleHelper.describeRepeatStrings(context, CalendarSystem.GREGORIAN.value(), ruleString, event.dtstart, event.eventTimezone);
            holder.repeatView.setText(recurs);
        }

        boolean hasNotification = reminders.size() > 0;
        if(holder.notifyRow != null) {
            holder.notifyRow.setVisibility(hasNotification ? View.VISIBLE : View.GONE);
        }
        if(holder.notifyContainer != null) {
            LinearLayout container = holder.notifyContainer;
            // Old labels are removed first so rebinding does not duplicate them.
            container.removeAllViews();
            if(hasNotification) {
                for (GcalContract.Reminder notify : reminders) {
                    JTextView textView = new JTextView(context);
                    // One label per reminder, in list order, formatted from its offset in minutes.
                    textView.setText(QuatefenDateUtils.formatReminderOffset(context, notify.minutes));
                    container.addView(textView);
                }
                // The toolbar styling is applied only when at least one reminder label was added.
                ToolbarBinder.bindDefault(container);
            }
        }
    }

    @Override
    public void clear() {
        // The reminders list must be emptied here because setGoogleEvent only appends to it.
        calendar = null;
        instanceEvent = null;
        reminders.clear();
        super.clear();
    }

    @Override
    public void refresh() {
    }

    /**
     * Google Calendar の詳細データを設定します。
     * @param calendar 該当Calendar
     * @param calendarEvent InstanceEvent
     * @param reminders 通知
     */
    public void setGoogleEvent(GcalContract.Calendar calendar, GcalContract.InstanceEvent calendarEvent, List<GcalContract.Reminder> reminders) {
        this.calendar = calendar;
        this.instanceEvent = calendarEvent;
        // Reminders are appended, not replaced: two calls without clear keep both sets, and a null
        // or empty list leaves the existing ones.
        if(reminders != null && reminders.size() > 0) {
            this.reminders.addAll(reminders);
        }

        Context context = getContext2();
        // Without a context or an instance the fields are still stored, but no item is added, so
        // nothing is bound.
        if(context != null && calendarEvent != null) {
            final EventData quatefenEvent = toQuatefenEvent(context, calendarEvent);
            add(quatefenEvent);
        }
    }

    /**
     * Maps the instance's columns onto EventData; eventId carries the Google row id, which the
     * icon lookup below uses.
     */
    private EventData toQuatefenEvent(Context context, GcalContract.InstanceEvent instanceEvent) {
        EventData output = new EventData();
        output.rowId = null;
        output.eventId = instanceEvent.rowId;
        output.calendarId = instanceEvent.calendarId;
        String description = instanceEvent.description;
        // Label, title and subtitle are all parsed out of the description text rather than taken
        // from separate columns.
        output.altTitle = GcalEventConverter.parseLabel(description);
        output.title = GcalEventConverter.parseTitle(description);
        output.summary = GcalEventConverter.parseSubtitle(description);
        output.location = instanceEvent.eventLocation;
        output.ownerName = instanceEvent.organizer;
        output.settingColor = instanceEvent.eventColor;
        output.beginTimezone = instanceEvent.eventTimezone;
        output.endTimezone = instanceEvent.eventEndTimezone;
        output.allDay = instanceEvent.allDay != null && instanceEvent.allDay.intValue() != 0;
        output.begin = instanceEvent.dtstart;
        output.end = instanceEvent.dtend;
        output.expandBegin = instanceEvent.instanceBegin;
        output.expandEnd = instanceEvent.instanceEnd;
        output.expandBeginDay = instanceEvent.instanceStartDay;
        output.expandBeginMinute = instanceEvent.instanceStartMinute;
        output.expandEndDay = instanceEvent.instanceEndDay;
        output.endMinute = instanceEvent.instanceEndMinute;
        // The end is replaced by the instance end, so the result spans this occurrence and not the
        // series' dtend.
        output.end = output.expandEnd;
        // copy end range to viewEnd
        output.expandEndDay = output.expandEndDay;
        output.expandEndMinute = output.endMinute;
        output.type = "google";

        // A missing end timezone falls back to the begin timezone.
        if(TextUtils.isEmpty(output.endTimezone)) {
            output.endTimezone = output.beginTimezone;
        }

        // 終日
        if(output.allDay) {
            // 終了日・終了分は全てnullにする
            output.expandEndDay = null;
            output.expandEndDay = null;
            output.expandEndMinute = null;
            output.endMinute = null;
            // 終了時刻を一日前に戻す
            output.end -= DateUtils.DAY_IN_MILLIS;
            // expandEnd is moved back with end so both shift by one day; e.g. an end of day 2 at
            // 00:00 becomes day 1 at 00:00.
            output.expandEnd -= DateUtils.DAY_IN_MILLIS;
        }

        // 色をGoogleカレンダーの設定と合わせる
        if (GeneralSettings.getInstance().getBoolean("display_setting_google_calendar_color", false) == true) {
            // Only when the setting is on does the calendar's own colour replace the event colour;
            // a missing calendar or colour keeps the event colour.
            final ViewCalendar viewCalendar = ViewCalendar.find(context, CalendarType.GOOGLE_CALENDARS.value(), output.calendarId);
            if (viewCalendar != null && viewCalendar.color != null) {
                output.settingColor = viewCalendar.color;
            }
        }

        // カレンダー名
        final Set<StringIntegerPair> nameSet = EventManager.getDefault().getEventMap(context).get(PairFactory.newStringLongPair(CalendarType.GOOGLE_CALENDARS.value(), output.calendarId));
        // The name comes from the set stored under the Google type and calendar id; with several
        // entries, whichever the iterator returns first is used.
        if (nameSet != null && nameSet.size() > 0) {
            output.name = nameSet.iterator().next().first;
        }

        /*
         * イベントアイコンの取得
         */
        if(android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // Icons are fetched only when both read and write calendar permissions are granted;
            // otherwise the decoration fields stay unset.
            Pair<EventIcon, EventMark> icons = EventManager.getDefault().getIcon(context, output.eventId);
            if(icons!=null) {
                EventIcon icon = icons.first;
                EventMark mark = icons.second;
                if (icon != null) {
                    // A preset icon takes precedence over a custom one; only its name is stored.
                    if (icon.presetIcon != null) {
                        output.decoIconUrl = icon.presetIcon.name;
                    } else if (icon.customIcon != null) {
                        output.decoIconUrl = icon.customIcon.name;
                    }
                }
                if (mark != null) {
                    // A present mark always supplies its name and shape; its colour fields are
                    // copied only when present.
                    output.decoMarkText = mark.name;
                    output.decoMarkShape = mark.type.value();
                    if (mark.colorCode!=null) {
                        output.decoMarkColorId = mark.colorCode.code;
                        // EventData keeps only the colour key of a mark; its label is not stored.
                    }
                    if (mark.colorArgb!=null) {
                        // Each ARGB component is stored as its string form, or as null when that
                        // component is missing.
                        output.decoMarkColorArgbFrame = mark.colorArgb.alpha==null? null : mark.colorArgb.alpha.toString();
                        output.decoMarkColorArgbBackground = mark.colorArgb.red==null? null : mark.colorArgb.red.toString();
                        output.decoMarkColorArgbForeground = mark.colorArgb.green==null? null : mark.colorArgb.green.toString();
                    }
                }
            }
        }
        // The caller, setGoogleEvent, adds the returned event to the adapter.
        return output;
    }
}
