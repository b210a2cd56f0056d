/*
 * Waits for a fixed set of list adapters to report ready, then tells a callback whether the wait
 * ended normally. Each adapter passed to the constructor counts once toward a CountDownLatch.
 * markLoaded and attachAdapter flag an adapter, count it down and call onAllLoaded on the main
 * thread. waitForLoad blocks a separate thread for up to three minutes, then posts the result
 * through the handler. onDataChanged, called directly or on timeout, flags every pending adapter
 * and makes the result report cancellation.
 */
package com.quatefen.open.view.adapter;

import android.os.Handler;
import android.util.Log;
import android.widget.ListAdapter;

import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdapterReadyLatch implements AdapterConsumer {
	/**
	 * False until the adapter has been counted down. The keys are fixed here, so every method
	 * ignores adapters that were not passed to the constructor.
	 */
	private final Map<ListAdapter, Boolean> loadedAdapters = new HashMap<ListAdapter, Boolean>();
	private final CountDownLatch readyLatch;
	private final Handler handler;
	/**
	 * Set only by onDataChanged and read once by the waiting thread. Once true it stays true, so
	 * every later result reports timeout or cancellation.
	 */
	private boolean cancelled = false;

	private static final String logTag = "ao";

	public AdapterReadyLatch(Handler handler, List<ListAdapter> adapters) {
		super();
		this.handler = handler;
		// The count comes from the list size, while equal entries collapse into one map key. An
		// empty list gives a count of zero, so await returns at once.
		this.readyLatch = new CountDownLatch(adapters.size());
		for(ListAdapter adapter : adapters){
			this.loadedAdapters.put(adapter, false);
		}
	}

	/**
	 * アダプタの準備完了を通知する
	 * @param key
	 */
	public final void markLoaded(ListAdapter key){
		// The check outside the lock skips locking for unknown or already counted adapters. The
		// repeat inside the lock stops two threads from counting the same adapter twice.
		if(loadedAdapters.containsKey(key)
				&& !loadedAdapters.get(key)){
			synchronized (this) {
				if(loadedAdapters.containsKey(key)
						&& !loadedAdapters.get(key)){
					loadedAdapters.put(key, true);
					readyLatch.countDown();
					// onAllLoaded runs after each adapter that gets counted, not only the last
					// one. It receives the whole map, so an override can test whether all values
					// are true.
					if(ActivityUtils.isMainThread()){
						onAllLoaded(loadedAdapters);
					}else{
						handler.post(new Runnable() {
							@Override
							public void run() {
								onAllLoaded(loadedAdapters);
							}
						});
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.quatefen.open.view.adapter.AdapterConsumer#attachAdapter(android.widget.ListAdapter)
	 */
	@Override
	public final void attachAdapter(ListAdapter adapter) {
		if(loadedAdapters.containsKey(adapter)
				&& !loadedAdapters.get(adapter)){
			synchronized (this) {
				if (loadedAdapters.containsKey(adapter) && !loadedAdapters.get(adapter)) {
					loadedAdapters.put(adapter, true);
					readyLatch.countDown();
					if(ActivityUtils.isMainThread()){
						onAllLoaded(loadedAdapters);
					}else{
						handler.post(new Runnable() {
							@Override
							public void run() {
								onAllLoaded(loadedAdapters);
							}
						});
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.quatefen.open.view.adapter.AdapterConsumer#onDataChanged()
	 */
	@Override
	public void onDataChanged() {
		// The flag is set before marking, so the waiting thread, released by the last countDown,
		// already sees the cancelled state.
		cancelled = true;
		synchronized (this) {
			for(Map.Entry<ListAdapter, Boolean> entry : loadedAdapters.entrySet()){
				if(!entry.getValue()){
					// markLoaded takes the same monitor again, which Java allows. Its put only
					// replaces an existing value, so the entry iteration is not disturbed.
					markLoaded(entry.getKey());
				}
			}
		}
	}

	/**
	 * 別スレッドで全アダプタの準備完了（または3分のタイムアウト）を待ち、結果をコールバックに通知する
	 * @param callback
	 */
	public final void waitForLoad(final LoadCallback callback){
		Thread waiter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 完了またはタイムアウトまで待ち
                    boolean comp =  readyLatch.await(180, TimeUnit.SECONDS);
                    if(!comp){
                        // タイムアウト時
                        onDataChanged();
                    }
                    // The flag is copied into a final local for the posted Runnable. A timeout
                    // reports true because onDataChanged set the flag just above.
                    final boolean isTimeoutOrCanceled = cancelled;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(isTimeoutOrCanceled);
                        }
                    });
                    onFinished(false);
                } catch (InterruptedException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(logTag, "Failed to wait on callback.", e);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(true);
                        }
                    });
                    onFinished(true);
                } catch (Throwable e) {
                    onFinished(true);
                    throw e;
                }
            }
        });
        AppUtils.attachCrashHandler(waiter);
        waiter.start();
	}

    /**
	 * アダプタの終了時処理
	 * @param withFailure
	 */
	protected void onFinished(boolean withFailure) {
	}

	/**
	 * アダプタ準備完了時
	 * @param loadedAdapters
	 */
	protected void onAllLoaded(Map<ListAdapter, Boolean> loadedAdapters) {
	}

	/**
	 * コールバック用インタフェース
	 */
	public interface LoadCallback {
		void onResult(boolean isTimeoutOrCanceled);
	}

}
