/*
 * Handles geofencing intents on the IntentService worker thread: each intent is parsed into a
 * GeofencingEvent, an enter or exit transition picks a message string, and the request ids of the
 * triggering geofences fill that message. Errors and other transition types end the intent without
 * a notification. notify posts the text under one fixed notification id, creating the channel
 * first on API 26 and above.
 */
package com.quatefen.open.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.pasonatquila.pasonamypage.R;
import com.quatefen.sdk_common.AppBuildConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the geofence transitions registered by MainGeofenceActivity and tells the user which
 * areas were entered or left.
 */
public class QuatefenGeofenceService extends IntentService {
    private static final String TAG = "QuatefenGeofenceService";
    static final String CHANNEL_ID = "geofence";
    static final int NOTIFICATION_ID = 7;

    public QuatefenGeofenceService() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A missing event or an error code is only logged, and only in debug builds.
        if (event == null || event.hasError()) {
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Geofence error: " + (event == null ? "no event" : event.getErrorCode()));
            }
            return;
        }
        int transition = event.getGeofenceTransition();
        int messageId;
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            messageId = R.string.geofence_entered;
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            messageId = R.string.geofence_exited;
        } else {
            // Any other transition type, such as dwell, produces nothing.
            return;
        }
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            ids.add(geofence.getRequestId());
        }
        // Ids "home" and "office" are joined as "home, office" and passed as the format argument
        // of the message.
        notify(this, getString(messageId, TextUtils.join(", ", ids)));
    }

    private static void notify(Context context, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating the channel on every call does not duplicate
        // it, since the same id is reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.geofence_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);
        // The fixed NOTIFICATION_ID means each new transition replaces the previous notification
        // instead of adding one.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
