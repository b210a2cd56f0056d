/*
 * Keeps one process-wide instance that schedules a one-shot wake-up alarm. The alarm broadcasts
 * the action "send_log_alarm" with the given log type to PPScheduleReceiver, at a random time 0 to
 * 3600 seconds from now. The context from the first getInstance call is kept, and later contexts
 * are ignored.
 */
package jp.evvetro.android.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class LogAlarmScheduler {
    private static LogAlarmScheduler instance = null;
    private static final Object lock = new Object();
    private Context context;

    private LogAlarmScheduler(Context context) {
        this.context = context;
    }

    /**
     * Creation happens under both the class monitor and the lock, so the instance, and the context
     * it holds, is set at most once.
     */
    public static synchronized LogAlarmScheduler getInstance(Context context) {
        LogAlarmScheduler logAlarmScheduler;
        synchronized (LogAlarmScheduler.class) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LogAlarmScheduler(context);
                }
                logAlarmScheduler = instance;
            }
        }
        return logAlarmScheduler;
    }

    /**
     * Returns false when no context was stored or when any step of building or setting the alarm
     * throws.
     */
    public final boolean scheduleSendLog(String sendLogType) {
        if (this.context == null) {
            return false;
        }
        synchronized (lock) {
            try {
                AlarmManager alarmManager = (AlarmManager) this.context.getSystemService("alarm");
                // Spread the alarm over a random delay of up to one hour.
                int delaySeconds = new Random().nextInt(3601);
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.add(Calendar.SECOND, delaySeconds);
                long timeInMillis = calendar.getTimeInMillis();
                String triggerTime = String.valueOf(timeInMillis);
                Intent intent = new Intent(this.context, PPScheduleReceiver.class);
                intent.setAction("send_log_alarm");
                intent.setPackage(this.context.getPackageName());
                // The intent type is set to the trigger time. Intents with different types are not
                // equal for PendingIntent matching, so calls at different times register separate
                // alarms rather than replacing one another.
                intent.setType(triggerTime);
                intent.putExtra("intent_key_send_log_type", sendLogType);
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, PendingIntent.getBroadcast(this.context, -349, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
