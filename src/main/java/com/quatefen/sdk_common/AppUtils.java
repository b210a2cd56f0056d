/*
 * Static helpers shared across the SDK: random tokens, digests, choosing a service entry,
 * package-scoped broadcasts, running tasks in parallel while the caller blocks, process, SIM and
 * network lookups, and crash reporting. Threads made by runParallel also get a CrashHandler, and
 * appendStackTrace writes timestamped traces under the app's internal files directory, holding a
 * file lock while it writes. Each debug log is gated by AppBuildConfig.debugEnabled, so with it
 * off, failures are silent.
 */
package com.quatefen.sdk_common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class AppUtils {
    private static final String TAG = "d";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Draws 130 random bits from the shared SecureRandom and prints them in base 32, five bits per
     * digit, so the token has at most 26 characters and fewer when leading bits are zero.
     */
    public static String randomString() {
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Returns the 16-byte MD5 digest, or null when the platform lacks MD5, so callers must check
     * for null.
     */
    public static byte[] md5(byte[] data) {
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Unsupported MD5.", e);
            }
            return null;
        }
    }

    /**
     * Prefers the entry whose service belongs to this app's own package and otherwise falls back
     * to the first entry; a null context or a null or empty list gives null.
     */
    public static ResolveInfo selectResolveInfo(final Context context, final List<ResolveInfo> infos) {
        if (context == null || infos == null || infos.isEmpty()) {
            return null;
        }
        final String pkg = context.getPackageName();
        for (ResolveInfo info : infos) {
            final ServiceInfo sv = info.serviceInfo;
            if (pkg.equals(sv.packageName)) {
                return info;
            }
        }
        return infos.get(0);
    }

    /**
     * Setting the package limits delivery to receivers in this app; a null context drops the
     * broadcast after a debug warning.
     */
    public static void sendPackageBroadcast(final Context context, final Intent intent) {
        if (context == null) {
            if (AppBuildConfig.debugEnabled) {
                Log.w(TAG, "Failed to send broadcast.");
            }
            return;
        }
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Runs each runnable on its own pool thread, all named threadName, and blocks until every one
     * has finished. The array must not be empty, because Executors.newFixedThreadPool throws
     * IllegalArgumentException for zero threads.
     */
    public static void runParallel(final String tag, final String threadName, final Runnable[] runnables) {
        final int poolSize = runnables.length;
        final CountDownLatch latch = new CountDownLatch(poolSize);
        // Threads get normal priority and a logging handler, but attachCrashHandler then replaces
        // that handler with a CrashHandler whenever LibApplication.getInstance() is non-null.
        final ExecutorService pool = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    final Thread th = new Thread(r, threadName);
                    th.setPriority(Thread.NORM_PRIORITY);
                    th.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            if(AppBuildConfig.debugEnabled) {
                                Log.e(tag, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", t.getId(), t.getName()), e);
                            }
                        }
                    });
                    attachCrashHandler(th);
                    return th;
                }
            });
        for (final Runnable runnable : runnables) {
            // countDown runs in finally, so a runnable that throws still counts down, and its
            // runtime exception is logged here. submit keeps any other throwable inside the unused
            // Future, so it never reaches the thread's uncaught-exception handler.
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        if(AppBuildConfig.debugEnabled) {
                            Log.e(tag, "Failed in parallel execution.", e);
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        try {
            // A wait of Long.MAX_VALUE ms is effectively unbounded; an interrupt ends the wait
            // early, and the pool is then shut down while tasks may still be running.
            if(!latch.await(Long.MAX_VALUE, TimeUnit.MILLISECONDS) && AppBuildConfig.debugEnabled) {
                Log.e(tag, "Failed to wait parallel execution.");
            }
        } catch (InterruptedException e) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(tag, "Failed to wait parallel execution.", e);
            }
        }
        pool.shutdown();
    }

    /**
     * Looks the pid up among running processes and drops any ':suffix', so a process named
     * com.example:remote yields com.example; null when the pid is not listed.
     */
    public static String getProcessName(Context context, int pid) {
        if (context == null) return null;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                return process.processName.replaceAll(":.*$", "");
            }
        }
        return null;
    }

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    
    /**
     * Returns null without a context or a ready SIM; otherwise the SHA-1 of the SIM operator
     * string in the platform default charset, as URL-safe Base64. The 20-byte digest gives 28
     * characters with one '=' pad, and since NO_WRAP is not set a newline follows.
     */
    public static String getSimHash(final Context context) {
        if (context == null) return null;
    
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) return null;
    
        final String operator = tm.getSimOperator();
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            final byte[] base = md.digest(operator.getBytes());
            return Base64.encodeToString(base, Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * True as soon as any mobile, Wi-Fi, WiMAX or Bluetooth network reports connected; other types
     * are skipped, and any throwable is logged and treated as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;

        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo[] infos = cm.getAllNetworkInfo();
            for (NetworkInfo info : infos) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        if (info.isConnected()) return true;
                        continue;
                }
            }
        } catch (Throwable t) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to check network status.", t);
            }
        }
        return false;
    }

    public static void installCrashHandler(final Context context) {
	    AppUtils.attachCrashHandler(context, Thread.currentThread());
	}

    /**
     * The instanceof check keeps repeated calls from wrapping a CrashHandler inside another; a
     * null context logs and returns, a null thread returns silently.
     */
    public static void attachCrashHandler(final Context context, final Thread thread) {
        if (context == null) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to update UncaughtExceptionHandler. context is null.");
            }
            return;
        }
        if (thread == null) return;

        if (!(thread.getUncaughtExceptionHandler() instanceof CrashHandler)) {
            thread.setUncaughtExceptionHandler(new CrashHandler(context, thread));
        }
    }

    /**
     * When LibApplication.getInstance() returns null, this only logs in debug builds and returns.
     */
    public static void attachCrashHandler(final Thread thread) {
        AppUtils.attachCrashHandler(LibApplication.getInstance(), thread);
    }

    private static File getErrorDir(Context context) {
        // This resolves to <filesDir>/quatefen/error in internal storage.
        return new File(context.getFilesDir(), "quatefen/error");
    }

    public static File getErrorFile(Context context, String filename) {
        return new File(AppUtils.getErrorDir(context), filename);
    }

    public static File getStackTraceFile(Context context) {
        return getErrorFile(context, "stacktrace.txt");
    }

    /**
     * Appends one entry: a timestamp line in yyyy-MM-dd'T'HH:mm:ss.SSSZ form, the stack trace, and
     * two blank lines. Returns false for a null throwable or when no lock was obtained, including
     * after an interrupt; an IOException from opening the file propagates.
     */
    public static boolean appendStackTrace(final File output, final Throwable t) throws IOException {
        if (t == null) return false;

        // The mkdirs result is ignored; if the directory still does not exist, the stream
        // constructor below throws instead.
        output.getParentFile().mkdirs();

        FileOutputStream os = null;
        FileLock lock = null;
        try {
            os = new FileOutputStream(output, true);
            FileChannel channel = os.getChannel();
            try {
                // wait for the file lock, retrying every 100 ms
                final int retryCount = Math.max(1, Long.valueOf(1800L).intValue());
                for (int i = 0; i < retryCount; i++) {
                    try {
                        // tryLock returns null when another process holds the lock and throws
                        // OverlappingFileLockException when this JVM already holds it; both count
                        // as busy and lead to another sleep.
                        lock = channel.tryLock();
                        if (lock != null) {
                            break;
                        }
                    } catch (OverlappingFileLockException e) {
                    }
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
            }

            if (lock == null) {
                return false;
            }

            final OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
            // Autoflush makes println and printStackTrace push text through to the stream, so all
            // of it is written before the finally block releases the lock.
            final PrintWriter out = new PrintWriter(writer, true);
            final CalendarTime calendar = new CalendarTime();
            calendar.setNow();
            out.println(calendar.formatDate(false));

            t.printStackTrace(out);
            out.println();
            out.println();
            return true;
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the first non-null argument in order, or null when all are null.
     */
    public static <T> T firstNonNull(T first, T... rest) {
        if (first != null) return first;
        for (T t : rest) {
            if (t != null) return t;
        }
        return null;
    }
}
