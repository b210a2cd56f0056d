package jp.evvetro.android.obfuscated.common;

import android.content.Context;
import android.os.PowerManager;

/**
 * Partial wake locks named after the class whose work they cover.
 */
public final class WakeLockHelper {
    /** A lock is never held longer than this, even if release is missed. */
    private static final long TIMEOUT_MILLIS = 10 * 60 * 1000L;

    private WakeLockHelper() {
    }

    /** Null when the context, the power service or the WAKE_LOCK permission is missing. */
    public static PowerManager.WakeLock acquire(Context context, Class<?> owner) {
        if (context == null || !DeviceInfo.hasPermission(context, "android.permission.WAKE_LOCK")) {
            return null;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return null;
        }
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ppsdk:" + owner.getSimpleName());
        lock.setReferenceCounted(false);
        lock.acquire(TIMEOUT_MILLIS);
        return lock;
    }

    public static void release(Class<?> owner, PowerManager.WakeLock lock) {
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}
