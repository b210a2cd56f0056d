package com.quatefen.sdk_provider;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;

/**
 * Job the provider schedules after a local (not sync) change of an event: it announces the change
 * with ACTION_PROVIDER_CHANGED (extra "eventId", -1 when several events changed) to the app, which
 * refreshes what shows events and uploads the change.
 */
public class QuatefenContentProviderHelperService extends JobService {
    public static final String EXTRA_EVENT_ID = "eventId";

    @Override
    public boolean onStartJob(JobParameters params) {
        long eventId = params.getExtras() == null ? -1L : params.getExtras().getLong(EXTRA_EVENT_ID, -1L);
        Intent intent = new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://" + QuatefenContract.AUTHORITY));
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        sendBroadcast(intent);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
