/*
 * Feeds the geofence service intents built with the transition and id extras of the Play services
 * location API, calling onHandleIntent directly. A dwell transition and an intent with no extras
 * are sent first, and the notification manager must still be empty. Only then does an enter with
 * two ids post a notice under the service's notification id.
 */
package com.quatefen.open.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17/J22: the geofence service tells the user which areas were entered; other transitions and
 * intents without a transition post nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class QuatefenGeofenceServiceTest {

    /**
     * Builds an intent addressed to the service, carrying the transition kind and the area ids in
     * the order given.
     */
    private static Intent transition(int kind, String... ids) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuatefenGeofenceService.class);
        intent.putExtra("com.google.android.gms.location.EXTRA_TRANSITION", kind);
        intent.putStringArrayListExtra("com.google.android.gms.location.EXTRA_GEOFENCE_IDS", new ArrayList<>(Arrays.asList(ids)));
        return intent;
    }

    @Test
    public void enteringAnAreaPostsANoticeNamingIt() {
        QuatefenGeofenceService service = Robolectric.buildService(QuatefenGeofenceService.class).create().get();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        service.onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "Office"));
        service.onHandleIntent(new Intent());
        // Checked before the enter transition, so any notice posted by the dwell or the bare
        // intent would fail here.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        service.onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "Office", "Station"));
        Notification n = shadowOf(nm).getNotification(QuatefenGeofenceService.NOTIFICATION_ID);
        // The two ids appear joined by a comma and space, in the order they were passed.
        assertEquals("Entered: Office, Station", shadowOf(n).getContentText().toString());
    }
}
