/*
 * Checks that system broadcasts sent through the Robolectric application reach the app's
 * receivers. A time change must leave an RTC alarm aimed at PPScheduleReceiver about one hour
 * ahead, and a screen-off broadcast must end the LockManager session. Each test sends its
 * broadcast and then idles the main looper so the receivers run before the assertions.
 * findBatchAlarm picks the batch alarm out of the shadow alarm list by the receiver class and
 * action of its saved intent.
 */
package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quatefen.open.lock.LockManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.tasks.PPScheduleReceiver;

/**
 * J22: system broadcasts reach the receivers the app declares or registers at start-up: a clock
 * change sets the geo-area SDK's batch alarm again, and the screen going off ends the lock
 * session, so the passcode is asked for again.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    @Test
    public void aClockChangeReschedulesTheBatchAlarm() throws Exception {
        Application app = SdkTestSupport.grantPermissions();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        // No batch alarm may exist beforehand, so the alarm found later can only have come from
        // the broadcast.
        assertTrue(findBatchAlarm(shadow) == null);

        // This timestamp bounds the trigger window: if it is 1,000,000 ms and the check runs at
        // 1,000,500 ms, the trigger must fall within 4,600,000 to 4,600,500 ms.
        long before = System.currentTimeMillis();
        // sent as the system sends it: implicit, to whoever declared the action
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The looper idle delivers the broadcast to the receivers; the drain follows so their
        // hand-off work finishes before the alarm list is read.
        shadowOf(Looper.getMainLooper()).idle();
        SdkTestSupport.drain();

        ShadowAlarmManager.ScheduledAlarm batch = findBatchAlarm(shadow);
        assertNotNull(batch);
        assertEquals(AlarmManager.RTC, batch.getType());
        long hour = 60L * 60L * 1000L;
        assertTrue(batch.getTriggerAtMs() >= before + hour && batch.getTriggerAtMs() <= System.currentTimeMillis() + hour);
    }

    @Test
    public void theScreenGoingOffEndsTheLockSession() {
        Application app = RuntimeEnvironment.getApplication();
        LockManager lock = LockManager.getInstance();
        // The session is reset and checked active first, so the later false can only come from the
        // screen-off broadcast.
        lock.resetSession();
        assertTrue(lock.isSessionActive());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(lock.isSessionActive());
    }

    private static ShadowAlarmManager.ScheduledAlarm findBatchAlarm(ShadowAlarmManager shadow) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
            // An alarm without a PendingIntent gets an empty Intent, whose null component fails
            // the match below instead of throwing.
            Intent intent = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
            // An alarm matches only when both the receiver class and this exact action agree; the
            // first match wins.
            if (intent.getComponent() != null && PPScheduleReceiver.class.getName().equals(intent.getComponent().getClassName())
                    && "jp.pp.android.schedulemanager.update.time".equals(intent.getAction())) {
                return alarm;
            }
        }
        // Null when nothing matches, which the test's first assertion relies on.
        return null;
    }
}
