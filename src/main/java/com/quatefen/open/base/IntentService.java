package com.quatefen.open.base;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Base class for services that handle each Intent in turn on a single
 * worker thread and stop themselves for each handled start request.
 */
public abstract class IntentService extends Service {
    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    private final String threadName;
    private final int priority;
    private boolean redeliver;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread.
     * @param priority Priority of the worker thread.
     */
    public IntentService(String name, int priority) {
        super();
        this.threadName = name;
        this.priority = priority;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread per service instance. Intents queue on its looper and run one at a
        // time.
        HandlerThread thread = new HandlerThread("IntentService[" + threadName + "]", priority);
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        // Posted to the worker so onStartCommand returns without waiting for the work.
        serviceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_REDELIVER_INTENT has the system resend the intent if the process dies before
        // stopSelf; START_NOT_STICKY drops it.
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the worker thread, and queued intents not yet handled are dropped.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     *
     * @param intent The Intent the service was started with.
     */
    protected abstract void onHandleIntent(Intent intent);

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent)msg.obj);
            // stopSelf(startId) stops the service only if no newer start request has arrived.
            stopSelf(msg.arg1);
        }
    }
}
