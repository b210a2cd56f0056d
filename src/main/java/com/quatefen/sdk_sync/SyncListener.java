/*
 * Callback interface through which sync code reports to the app: errors, calendar results,
 * resource uploads and downloads, deletions, event changes and batched content uploads. Every
 * method receives a Context, and most also receive the SyncAccountProvider session of the current
 * pass. ExternalResourceSync calls onContentsUploaded once per event after its batch write, and
 * calls the two deletion callbacks after each successful remote or local delete.
 */
package com.quatefen.sdk_sync;

import android.content.Context;

import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_db.QuatefenContract;

import java.util.List;

/**
 * <p>終了時コールバック</p>
 *
 */
public interface SyncListener {

    /**
     * 処理時のトークンを表す
     */
    interface SyncToken {
    }

    void onSyncError(Context context, String phase, String errorType, SyncToken token);

    void onCalendarSynced(Context context, SyncAccountProvider session, long calendarId, long result);

    void onResourceRemoved(Context context, SyncAccountProvider session, CalendarApiClient client, long calendarId);

    /**
     * @param context
     * @param session
     * @param client
     * @param calendarId
     */
    void onResourceUploaded(Context context, SyncAccountProvider session, CalendarApiClient client, long calendarId);

    /**
     * @param context
     * @param session
     * @param uri
     */
    void onResourceDownloaded(Context context, SyncAccountProvider session, String uri);

    void onEventUpdated(Context context, SyncAccountProvider session, QuatefenContract.Event oldEvent, QuatefenContract.Event newEvent);

    void onEventCancelled(Context context, SyncAccountProvider session, QuatefenContract.Event oldEvent, QuatefenContract.CancelledEvent oldCanceled, QuatefenContract.CancelledEvent newCancel);

    /**
     * Receives the remote resource URI that was just deleted; ExternalResourceSync calls it before
     * clearing the deletion row's remote fields.
     */
    void onRemoteResourceDeleted(Context context, SyncAccountProvider session, String syncId);

    /**
     * Receives the absolute path of a local file that was deleted or was already missing.
     */
    void onLocalResourceDeleted(Context context, SyncAccountProvider session, String path);

    /**
     * Called after the batch write. Each entry has localDirty cleared and the new download URL
     * inside its value.
     */
    void onContentsUploaded(Context context, SyncAccountProvider session, long eventId, List<QuatefenContract.EventContent> contents);

    /**
     * @param context
     * @param session
     * @param client
     * @param uri
     */
    void onResourceUploadedUri(Context context, SyncAccountProvider session, CalendarApiClient client, String uri);
}
