/*
 * Runs a subclass's compute on a shared fixed pool of background threads and delivers the result
 * to onPostExecute on the main thread. execute calls onPreExecute synchronously on the calling
 * thread, then queues compute with the given params. After compute, a runnable posted through the
 * main-looper handler calls onPostExecute. Each step reaches the task through a weak reference and
 * is skipped if the reference has been cleared. If compute throws, nothing is posted and the
 * worker's uncaught-exception handling takes over.
 */
package com.quatefen.open.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 並列実行用の Async Task.
 *
 * スレッドプールを利用してバックグラウンドで処理を行う
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> {
    private static final String TAG = "p";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Two threads per core plus one, e.g. 4 cores give 9 threads. All tasks in the process share
     * them, and extra tasks wait in the pool's queue.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    /**
     * Bound to the main looper, so every posted result runs on the UI thread no matter which
     * thread posted it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Executor executor = Executors.newFixedThreadPool(MAXIMUM_POOL_SIZE, new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 in creation order, e.g. "ParallelAsyncTask #1".
            Thread t = new Thread(r, "ParallelAsyncTask #" + threadNumber.getAndIncrement());
            t.setPriority(Thread.NORM_PRIORITY);
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
                @Override
                public void uncaughtException(Thread thread, Throwable t) {
                    // Logs only in debug builds; either way the throwing thread ends.
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(TAG, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", thread.getId(), thread.getName()), t);
                    }
                }
            });
            AppUtils.attachCrashHandler(t);
            return t;
        }
    });

    /**
     * 結果を受け取るスレッドで実行する Runnable
     *
     * @param <Result>
     */
    private abstract class ResultRunnable<Result> implements Runnable {
        private Result result;

        public ResultRunnable(Result result) {
            this.result = result;
        }
        protected Result getResult() {
            return result;
        }
    }

    /**
     * params をとって下位のスレッドで実行する Runnable
     *
     * @param <Params>
     */
    private abstract class ParamsRunnable<Params> implements Runnable {
        private Params[] params;

        public ParamsRunnable(Params[] params) {
            this.params = params;
        }
        protected Params[] getParams() {
            return params;
        }
    }

    /**
     * When true, postResult places results ahead of messages already waiting on the main thread.
     */
    private boolean atFrontOfQueue = false;

    /**
     * 結果を投稿.
     *
     * @param r
     */
    private void postResult(Runnable r) {
        if (atFrontOfQueue) {
            handler.postAtFrontOfQueue(r);
        } else {
            handler.post(r);
        }
    }

    /**
     * 事前処理.
     *
     * 結果を受ける Threadで処理される.
     */
    protected void onPreExecute() {
    }

    /**
     * 事後処理.
     *
     * 結果を受ける Threadで処理される.
     *
     * @param result
     */
    protected void onPostExecute(final Result result) {
    }

    /**
     * バックグラウンド処理.
     *
     * 結果を受ける ThreadとはことなるThread 上で処理される.<br/>
     *
     * @param params
     * @return
     */
    protected abstract Result compute(final Params... params);

    /**
     * 必ずMainLooper, UIスレッドから呼び出すこと。
     *
     * @param params Parameters for compute() execution.
     */
    public final void execute(final Params... params) {
        // Runs on the caller's thread before the work is queued, so anything it sets up is visible
        // to compute.
        onPreExecute();
        final WeakReference<ParallelAsyncTask<Params, Progress, Result>> reference =
                new WeakReference<ParallelAsyncTask<Params, Progress, Result>>(ParallelAsyncTask.this);
        executor.execute(new ParamsRunnable<Params>(params) {
            @Override
            public void run() {
                ParallelAsyncTask<Params, Progress, Result> pat = reference.get();
                if (pat != null) {
                    // compute runs on a pool thread; its result is captured in a new runnable and
                    // handed to the main thread.
                    Result result = pat.compute(getParams());
                    pat.postResult(new ResultRunnable<Result>(result) {
                        @Override
                        public void run() {
                            // Read again because the reference may have been cleared while the
                            // result waited in the main queue.
                            ParallelAsyncTask<Params, Progress, Result> pat = reference.get();
                            if (pat != null) {
                                pat.onPostExecute(getResult());
                            }
                        }
                    });
                }
            }
        });
    }
}
