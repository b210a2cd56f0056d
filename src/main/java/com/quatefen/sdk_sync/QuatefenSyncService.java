package com.quatefen.sdk_sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * サービスクラス
 */
public class QuatefenSyncService extends Service {
    /** シンクアダプタ */
    private static QuatefenSyncAdapter syncAdapter = null;
    /** シンクアダプタロックインスタンス */
    private static final Object syncAdapterLock = new Object();

    /*
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        // The adapter is static and built once under the lock, so every instance of this service
        // hands out the same adapter and concurrent onCreate calls cannot create a second one.
        super.onCreate();
        synchronized (syncAdapterLock) {
            if(syncAdapter == null){
                syncAdapter = new QuatefenSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param intent The Intent that was used to bind to this service
     * @return シンクアダプタのIBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Android runs onCreate before onBind, so the adapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
