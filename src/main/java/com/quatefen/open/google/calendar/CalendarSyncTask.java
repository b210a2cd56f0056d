/*
 * Background task that re-selects the calendar the app uses, then broadcasts an
 * event-changed-and-theme-rebuild action. Depending on GcalEventConverter.isCalendarLinked, it
 * either clears the stored calendar ids and reads the active id back, or requires both calendar
 * permissions and takes the device calendar from CalendarLoader. The resulting id, possibly null,
 * goes to applyCalendar before the broadcast is sent.
 */
package com.quatefen.open.google.calendar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.prefs.GeneralSettings;

/**
 * 使用するカレンダーを再設定し、変更を通知します。
 */
public class CalendarSyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        // Stays null unless one of the branches below finds a usable calendar.
        CalendarId calendarId = null;
        if(GcalEventConverter.isCalendarLinked()) {
            // Both stored ids are cleared first, so the read that follows reflects the settings
            // after the reset.
            GeneralSettings.getInstance().setActiveGoogleCalendarId(null);
            GeneralSettings.getInstance().setActiveCalendarId(null);
            calendarId = GeneralSettings.getInstance().getActiveCalendarId();
        } else {
            // Missing write or read permission ends the task early: applyCalendar is not called
            // and no broadcast is sent.
            int permissionWrite = ContextCompat.checkSelfPermission(QuatefenApplication.getInstance(), android.Manifest.permission.WRITE_CALENDAR);
            if(permissionWrite != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            int permissionRead = ContextCompat.checkSelfPermission(QuatefenApplication.getInstance(), android.Manifest.permission.READ_CALENDAR);
            if(permissionRead != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            // 端末のカレンダーを取得
            GcalContract.Calendar calendar = CalendarLoader.loadCalendar(QuatefenApplication.getInstance());
            // A calendar without a rowId is treated like no calendar, so calendarId stays null.
            if(calendar != null && calendar.rowId != null) {
                calendarId = new CalendarId(calendar);
            }
        }
        // Reached on every path that did not return early, including when calendarId is null; the
        // broadcast below is sent after this call.
        QuatefenApplication.getInstance().applyCalendar(calendarId);
        Intent intent = new Intent("com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD");
        QuatefenApplication.getInstance().broadcast(intent);

        return null;
    }
}
