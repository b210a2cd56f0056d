/*
 * Serves as the Android sync adapter entry point and runs a calendar sync for the account the
 * framework passes in. Each onPerformSync builds a fresh AccountContext whose CredentialStore
 * answers every lookup with null or false. It also builds a SyncListener whose callbacks all do
 * nothing, then hands both to CalendarSync and syncs by account name. Only IOException is caught;
 * it is counted in the SyncResult stats and logged in debug builds, and other exceptions propagate
 * to the framework.
 */
package com.quatefen.sdk_sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_db.QuatefenContract;

import java.io.IOException;
import java.util.List;

/**
 * Synchronization adapter of the Quatefen.
 */
public class QuatefenSyncAdapter extends AbstractThreadedSyncAdapter {
  private final String logTag = QuatefenSyncAdapter.class.getSimpleName();

  /**
   * ContentResolver.
   */
  private final ContentResolver resolver;

  /**
   * autoInitialize is passed through, and parallel syncs are disallowed, so the framework runs
   * this adapter's syncs one at a time.
   */
  public QuatefenSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize, false);
    resolver = context.getContentResolver();
  }

  /**
   * The framework calls this on its own worker thread. Only account.name drives the sync, and
   * authority appears only in the debug log.
   */
  @Override
  public void onPerformSync(Account account, Bundle extras, String authority,
                            ContentProviderClient provider, SyncResult syncResult) {
    if (AppBuildConfig.debugEnabled) {
      Log.d(logTag, "Starting calendar sync[" + account.name + "] " + authority);
    }
    AccountManager accountManager = AccountManager.get(getContext());
    // Every lookup through this store yields null, and saveCredential reports false, so no account
    // data or tokens reach the AccountContext from here.
    AccountContext context = new AccountContext(getContext(), new CredentialStore() {

      @Override
      public AccountInfo getAccount(String s) {
        return null;
      }

      @Override
      public Credential getCredential(String s) {
        return null;
      }

      @Override
      public String getPassword(String s) {
        return null;
      }

      @Override
      public List<Credential> listAllCredentials() {
        return null;
      }

      @Override
      public List<Credential> listCredentials(boolean b) {
        return null;
      }

      @Override
      public Credential findCredential(Carrier carrier, String s) {
        return null;
      }

      @Override
      public boolean saveCredential(String accessToken, Carrier carrier, String refreshToken, Credential credential) throws IOException {
        return false;
      }
    });

    // Every callback is empty, so errors, progress, uploads and deletions are not reported
    // anywhere by this adapter.
    SyncListener listener = new SyncListener() {
      @Override
      public void onSyncError(Context context, String s, String s1, SyncToken syncToken) {
      }

      @Override
      public void onCalendarSynced(Context context, SyncAccountProvider syncAccountProvider, long l, long l1) {
      }

      @Override
      public void onResourceRemoved(Context context, SyncAccountProvider syncAccountProvider, CalendarApiClient calendarApiClient, long l) {
      }

      @Override
      public void onResourceUploaded(Context context, SyncAccountProvider syncAccountProvider, CalendarApiClient calendarApiClient, long l) {
      }

      @Override
      public void onResourceDownloaded(Context context, SyncAccountProvider syncAccountProvider, String s) {
      }

      @Override
      public void onEventUpdated(Context context, SyncAccountProvider syncAccountProvider, QuatefenContract.Event event, QuatefenContract.Event event1) {
      }

      @Override
      public void onEventCancelled(Context context, SyncAccountProvider syncAccountProvider, QuatefenContract.Event event, QuatefenContract.CancelledEvent cancelledEvent, QuatefenContract.CancelledEvent cancelledEvent1) {
      }

      @Override
      public void onRemoteResourceDeleted(Context context, SyncAccountProvider syncAccountProvider, String s) {
      }

      @Override
      public void onLocalResourceDeleted(Context context, SyncAccountProvider syncAccountProvider, String s) {
      }

      @Override
      public void onContentsUploaded(Context context, SyncAccountProvider syncAccountProvider, long l, List<QuatefenContract.EventContent> list) {
      }

      @Override
      public void onResourceUploadedUri(Context context, SyncAccountProvider syncAccountProvider, CalendarApiClient calendarApiClient, String s) {
      }
    };

    // A new CalendarSync is built for each request from the context and listener above.
    CalendarSync sync = new CalendarSync(context, listener);

    try {
      sync.syncAccount(account.name);
    } catch (IOException e) {
      // Incrementing numIoExceptions tells the sync manager that the run hit an I/O error, which
      // it treats as a soft error.
      syncResult.stats.numIoExceptions++;
      if (AppBuildConfig.debugEnabled) {
        Log.e("QuatefenSyncAdapter", "Failed to sync fully", e);
      }
    }
  }
}
