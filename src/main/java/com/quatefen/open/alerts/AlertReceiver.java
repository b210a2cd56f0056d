package com.quatefen.open.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatefen.sdk_common.AppBuildConfig;

/**
 * Receives the reminder alarm (AppBuildConfig.actionEventReminder), posts the notifications of
 * the reminders that are due and sets the alarm for the next one.
 */
public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || AppBuildConfig.actionEventReminder == null
                || !AppBuildConfig.actionEventReminder.equals(intent.getAction())) {
            return;
        }
        // AlertUtils puts the alarm time under "alarmTime", AlarmScheduler under "alarm_time";
        // a reminder is due when its time is not later than now or than the alarm's own time.
        long alarmTime = intent.getLongExtra("alarmTime", intent.getLongExtra("alarm_time", 0L));
        long now = Math.max(System.currentTimeMillis(), alarmTime);
        AlertService.fireDueAlerts(context, now);
        AlertService.reschedule(context);
    }
}
