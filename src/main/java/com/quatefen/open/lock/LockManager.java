/*
 * Keeps the app lock state in GeneralSettings: the password under "lock_password" and the
 * startup-lock flag under "lock_startup_enabled", both read fresh on each call. showLockScreen
 * launches StartupLockActivity only while that flag is on. The session methods toggle
 * QuatefenApplication's widget-active flag, which StartupLockActivity sets when the user unlocks
 * or cancels.
 */
package com.quatefen.open.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.AppBuildConfig;

import java.io.UnsupportedEncodingException;

public class LockManager {
    public static final String TAG = "b";

    private Context appContext = null;
    private boolean initialized = false;

    public static LockManager getInstance() {
        return LockManagerHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * guarantees a single instance even when several threads make that first call at once.
     */
    private static class LockManagerHolder {
        private static final LockManager INSTANCE = new LockManager();
    }

    private LockManager() {
    }

    public void init(Context context) {
        this.appContext = context.getApplicationContext();
        if (!initialized) {
            initialized = true;
        }
    }

    public boolean hasPassword() {
        return !TextUtils.isEmpty(getPassword());
    }

    /**
     * Stores the string exactly as given, without the byte mapping that encryptPassword applies.
     */
    public void setPassword(String password) {
        GeneralSettings.getInstance().putString("lock_password", password);
    }

    public void clearPassword() {
        GeneralSettings.getInstance().remove("lock_password");
    }

    public String getPassword() {
        return GeneralSettings.getInstance().getString("lock_password", null);
    }

    /**
     * Maps each byte b to ((b - 33) XOR 0x2A) + 33. For 'A' (65): 65 - 33 = 32, 32 XOR 42 = 10, 10
     * + 33 = 43, which is '+'. Null or empty input gives null.
     */
    private String scramblePassword(String password) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(password)) {
            return null;
        }
        byte[] bs = password.getBytes("US-ASCII");
        for (int i=0; i< bs.length; i++) {
            bs[i] = (byte) (((((int)bs[i])-33) ^ 0x2A) + 33);
        }
        return new String(bs, "US-ASCII");
    }

    /**
     * Returns null both for null or empty input and when US-ASCII is unsupported, so a null result
     * does not say which case happened.
     */
    public String encryptPassword(String password) {
        try {
            return scramblePassword(password);
        } catch (UnsupportedEncodingException e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, String.format("failed to encrypt password."), e);
            }
        }
        return null;
    }

    /**
     * Returns true only after launching the lock screen. The result reaches onActivityResult only
     * when context is an Activity and requestCode is non-null; otherwise the screen is started
     * with no result.
     */
    public boolean showLockScreen(Context context, Integer requestCode) {
        if (!isStartupLockEnabled()) {
            return false;
        }
        Intent intent = new Intent(context, StartupLockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (context instanceof Activity && requestCode != null) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
        return true;
    }

    public void resetSession() {
        QuatefenApplication.getInstance().markWidgetActive();
    }

    public void startSession() {
        QuatefenApplication.getInstance().markWidgetInactive();
    }

    public boolean isSessionActive() {
        return QuatefenApplication.getInstance().isWidgetActive();
    }

    public boolean isLockEnabled() {
        return isStartupLockEnabled();
    }

    /**
     * isLockEnabled reads the flag that disableStartupLock has just written, so the password is
     * cleared unless that read still reports the lock as on.
     */
    public void resetStartupLock() {
        disableStartupLock();

        if (!isLockEnabled()) {
            clearPassword();
        }
    }

    public boolean isStartupLockEnabled() {
        return GeneralSettings.getInstance().getBoolean("lock_startup_enabled", false);
    }

    public void enableStartupLock() {
        GeneralSettings.getInstance().putBoolean("lock_startup_enabled", true);
    }

    public void disableStartupLock() {
        GeneralSettings.getInstance().putBoolean("lock_startup_enabled", false);
    }

}
