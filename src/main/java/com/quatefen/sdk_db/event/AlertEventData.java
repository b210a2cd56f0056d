package com.quatefen.sdk_db.event;

/**
 * An event instance together with the reminder alert that fires for it (event_alerts joined with
 * the event, see AlertEventDataDao).
 */
public class AlertEventData extends EventData {
    /** event_alerts.alarm_time (epoch millis) */
    public Long alarmTime;
    /** event_alerts.reminder_minutes */
    public Integer reminderMinutes;
    /** event_alerts.status (AlertState value) */
    public String status;
}
