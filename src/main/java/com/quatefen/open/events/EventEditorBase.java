/*
 * Provides shared helpers for event editor fragments: they format date and minutes-of-day buttons
 * from a ViewTime, choose a time zone id that TimeZoneManager lists, and decide whether a time
 * section is shown. Subclasses supply editor state through the abstract accessors and call these
 * helpers when refreshing views. updateTimeButtons drives setTimeText and setDayText, and
 * updateTimeSection relies on pickValidOption for the label it writes.
 */
package com.quatefen.open.events;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.DataHashFragment;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.widget.JButton;

/**
 * 行動予定エディタの基底クラス。
 */
public abstract class EventEditorBase extends DataHashFragment {

    /**
     * イベント選択リスナー
     */
    public interface ViewEventListener {
        /**
         * イベントアイテムが選択されたことを通知する。
         * @param itemId 選択されたアイテム
         * @param event 選択されたイベント
         */
        void onEventSelected(final CalendarId itemId, final ViewEvent event);

        /**
         * イベントアイテムが変更（イベントの内容変更）されたことを通知する。
         * @param itemId 選択されたアイテム
         * @param event 選択されたイベント
         */
        void onEventChanged(final CalendarId itemId, final ViewEvent event);
    }

    protected abstract boolean isReadOnly();
    protected abstract void reloadContent();
    protected abstract void applyCalendar(final CalendarId calendarId);
    protected abstract CalendarId getCalendarId();
    protected abstract EntryKind getStyleSettings();
    protected abstract void applyViewValue(final AbstractViewValue value);
    protected abstract String getTitle();

    /**
     * A date is formatted only when year, month and day are all present; if any part is missing, a
     * null CalendarTime is formatted instead, and the cast selects that formatDate overload. The
     * month is reduced by one before setFields, so a stored month of 3 is set as 2, and the three
     * leading arguments are zero.
     */
    protected void setTimeText(JButton button, Integer year, Integer month, Integer day) {
        if (button != null) {
            if (year == null || month == null || day == null) {
                button.setText(QuatefenDateUtils.formatDate(getContext(), (CalendarTime) null));

            } else {
                CalendarTime dateTime = new CalendarTime();
                dateTime.setFields(0, 0, 0, day, month - 1, year);
                button.setText(QuatefenDateUtils.formatDate(getContext(), dateTime));
            }
        }
    }

    protected void setDayText(JButton button, Integer minutes) {
        if (button != null) {
            button.setText(QuatefenDateUtils.formatMinutesOfDay(getContext(), minutes));
        }
    }

    /**
     * Both buttons are used here without a null check, so they must be non-null. A null time
     * disables both buttons; a time whose isDateSet is false keeps the date button enabled but
     * disables the day button; otherwise both are enabled, and the text is refreshed in every
     * case.
     */
    protected void updateTimeButtons(JButton dateButton, JButton dayButton, ViewTime time) {
        if (time == null) {
            dateButton.setEnabled(false);
            dayButton.setEnabled(false);
            setTimeText(dateButton, null, null, null);
            setDayText(dayButton, null);

        } else if (!time.isDateSet()) {
            dateButton.setEnabled(true);
            dayButton.setEnabled(false);
            setTimeText(dateButton, time.year, time.month, time.day);
            setDayText(dayButton, time.minutes);

        } else {
            dateButton.setEnabled(true);
            dayButton.setEnabled(true);
            setTimeText(dateButton, time.year, time.month, time.day);
            setDayText(dayButton, time.minutes);
        }
    }

    /**
     * タイムゾーンIDの選択対象リストから、保持可能なタイムゾーンIDを選択する。
     * (1)timeZones[0] … (n)timeZones[n] > (n+1)calendar.timeZone > (x)defZone
     */
    protected String pickValidOption(final ViewCalendar calendar, final String... timeZones) {
        // Candidates are checked in argument order against the available ids, and the first match
        // wins; for example, with candidates "Bad/Zone" and "Asia/Tokyo" and only the second
        // available, Asia/Tokyo is returned without consulting the calendar.
        final TimeZoneManager manager = TimeZoneManager.getInstance();
        if (timeZones != null && timeZones.length > 0) {
            for (final String tmp : timeZones) {
                if (manager.getAvailableIds().contains(tmp)) {
                    return tmp;
                }
            }
        }
        if (calendar != null && manager.getAvailableIds().contains(calendar.timezone)) {
            return calendar.timezone;
        }
        // Reached when neither a candidate nor the calendar zone is among the available ids; the
        // default id is returned without being checked against that list.
        return manager.getDefaultId();
    }

    protected void updateTimeSection(final ViewGroup section, final JButton timeZone, final ViewCalendar calendar, final ViewTime... times) {
        String tz = null;
        boolean enableTZ = false;
        boolean enableTime = false;
        if (times != null && times.length > 0) {
            for (final ViewTime time : times) {
                if (time != null) {
                    // Only the first non-empty zone among non-null times is kept; later times
                    // still set enableTZ, and they set enableTime if they carry minutes.
                    if (TextUtils.isEmpty(tz)) {
                        tz = time.timeZone;
                    }
                    enableTZ = true;
                    if (time.minutes != null) {
                        enableTime = true;
                    }
                }
            }
        }
        if (timeZone != null) {
            // The label uses the validated id, so an unknown or empty tz shows the calendar or
            // default zone, while the visibility test below still compares the raw tz.
            final String validTz = pickValidOption(calendar, tz);
            timeZone.setText(
                    TimeZoneManager.getInstance().getDisplayName(validTz)
                            + "  [ " + TimeZoneManager.getInstance().getOffsetLabel(validTz) + " (" + validTz + ") ]"
            );
        }
        if (section != null) {
            // enableTime is set only where enableTZ is also set, so this test amounts to checking
            // for at least one non-null time; with none, the section is hidden.
            if (enableTZ || enableTime) {
                if (!enableTime) {
                    if (ValueUtils.isEqual(tz, TimeZoneManager.getInstance().getDefaultId()) && (calendar == null || ValueUtils.isEqual(tz, calendar.timezone))) {
                        // 時刻の指定がなく、タイムゾーンがデフォルトおよびカレンダーのタイムゾーンと同じ場合は表示しない
                        section.setVisibility(View.GONE);
                        return;
                    }
                }
                section.setVisibility(View.VISIBLE);

            } else {
                section.setVisibility(View.GONE);
            }
        }
    }
}
