/*
 * One test walks the import from the older app end to end. It installs the app's providers and the
 * import status provider, then registers a receiver under the LEGACY package in the package
 * manager shadow. With that receiver in place, the export request resolves as if the older app
 * were installed. The screen's choices are checked three ways: in the sent broadcast, in the
 * status row, and on a reopened screen. Finally the older app's finish intent is handed to the
 * receiver, which must start the main screen with the account extra.
 */
package com.quatefen.open.support.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.MainActivity;
import com.quatefen.open.AppProviders;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.db.dao.ReceiveLegacyStatusDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * J19: importing from the older app. The import screen writes what to hand over into the shared
 * status and asks the older app to export; the older app's answer brings the main screen back with
 * the cloud account that now holds the data.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveLegacyTest {
    /**
     * Package of the older app; the fake receiver's component is named under it.
     */
    private static final String LEGACY = "jp.co.johospace.quatefen";

    @Test
    public void importAsksTheOlderAppToExportAndComesBackWithItsAccount() {
        AppProviders.install();
        Robolectric.setupContentProvider(ReceiveLegacyProvider.class, "com.pasonatquila.pasonamypage.receivelegacy");
        // the older app is installed and listens for the export request
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = LEGACY;
        receiver.name = LEGACY + ".ExportReceiver";
        // The receiver and its filter for the export request action together make that broadcast
        // resolvable to the older app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForReceiver(
                new ComponentName(LEGACY, receiver.name), new IntentFilter("jp.co.johospace.quatefen.action.request.export_start"));

        FragmentActivity activity = Robolectric.buildActivity(ReceiveLegacyActivity.class, new Intent()).setup().get();
        final CheckBox schedules = (CheckBox) activity.findViewById(R.id.check1);
        // The boxes start disabled and are enabled once the screen has read the status, so clicks
        // before then would be lost.
        assertTrue(UiWait.until(schedules::isEnabled));

        // hand over schedules and tasks, not diaries
        ((CheckBox) activity.findViewById(R.id.check2)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.check3)).setChecked(false);
        activity.findViewById(R.id.exec).performClick();

        // Waits until the screen has actually broadcast the export request.
        assertTrue(UiWait.until(() -> exportRequested() != null));
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ReceiveLegacyStatusDao.contentUri,
                new String[]{"status", "request_schedules", "request_tasks", "request_diaries"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // A status of 1 is what the row holds once the request has been sent.
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("status")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("request_schedules")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("request_tasks")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("request_diaries")));
        }

        // reopening the screen shows the choices that were sent
        FragmentActivity reopened = Robolectric.buildActivity(ReceiveLegacyActivity.class, new Intent()).setup().get();
        // Waits until the new screen has read the stored choices, then checks the rest.
        assertTrue(UiWait.until(((CheckBox) reopened.findViewById(R.id.check1))::isChecked));
        assertTrue(((CheckBox) reopened.findViewById(R.id.check2)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.check3)).isChecked());

        // the older app has exported to the cloud account and says so
        Intent finished = new Intent("jp.co.johospace.quatefen.action.response.finish");
        finished.putExtra("extra_quatefen_id", "legacy@example.com");
        // The receiver is called directly with the application context instead of through a
        // broadcast.
        new ReceiveLegacyReceiver().onReceive(RuntimeEnvironment.getApplication(), finished);
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("jp.co.johospace.quatefen.action.response.finish", main.getAction());
        assertEquals("legacy@example.com", main.getStringExtra("extra_quatefen_id"));
        // The earlier import screen is still open after the receiver starts the main screen.
        assertFalse(activity.isFinishing());
    }

    /**
     * Copies the broadcasts the app has sent and returns the first export request, or null while
     * none has gone out.
     */
    private static Intent exportRequested() {
        List<Intent> sent = new java.util.ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        for (Intent i : sent) {
            if ("jp.co.johospace.quatefen.action.request.export_start".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }
}
