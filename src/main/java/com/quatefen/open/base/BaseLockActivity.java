/*
 * Base activity that shows a lock screen on resume when the startup lock is enabled and no lock
 * session is active. If the lock screen returns anything other than RESULT_OK, a static flag makes
 * this activity and every later-resumed one finish. onDestroy clears that flag and starts a new
 * lock session in two cases. One is when a non-lock root activity finishes. The other is when the
 * app's own process reports background importance.
 */
package com.quatefen.open.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.quatefen.open.lock.LockManager;
import com.quatefen.open.lock.LockPasswordActivity;
import com.quatefen.open.lock.StartupLockActivity;
import com.quatefen.sdk_common.AppBuildConfig;

import java.util.List;
import java.util.Locale;

public abstract class BaseLockActivity extends FragmentActivity {

    /**
     * Static, so one cancellation is shared by every activity in the process until onDestroy
     * resets it.
     */
    private static boolean startupCancelled = false;

    protected boolean needsLock() {
        // The lock activities themselves are excluded so that the lock screen never locks itself.
        return !(this instanceof LockPasswordActivity || this instanceof StartupLockActivity) && LockManager.getInstance().isStartupLockEnabled() && !LockManager.getInstance().isSessionActive();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cancelled startup takes precedence over the lock check; the activity just finishes.
        if(startupCancelled) {
            if(AppBuildConfig.debugEnabled) {
                Log.i(LockManager.TAG, String.format(Locale.US, "startup cancel (%s).", this.getClass().getSimpleName()));
            }
            finish();
        } else if(needsLock()) {
            if(AppBuildConfig.debugEnabled) {
                Log.i(LockManager.TAG, String.format(Locale.US, "show lock screen (%s).", this.getClass().getSimpleName()));
            }
            // 239 is the request code that onActivityResult matches.
            LockManager.getInstance().showLockScreen(this, 239);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 239) {
            // Only RESULT_OK counts as unlocked. Every other result code marks startup as
            // cancelled and finishes the activity.
            switch(resultCode) {
                case Activity.RESULT_OK:
                    if(AppBuildConfig.debugEnabled) {
                        Log.i(LockManager.TAG, String.format(Locale.US, "close lock screen (%s). (authentication)", this.getClass().getSimpleName()));
                    }
                    break;
                case Activity.RESULT_CANCELED:
                case Activity.RESULT_FIRST_USER:
                default:
                    startupCancelled = true;
                    if(AppBuildConfig.debugEnabled) {
                        Log.i(LockManager.TAG, String.format(Locale.US, "close lock screen (%s). (cancel)", this.getClass().getSimpleName()));
                    }
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A restart is set when a finishing task root that is not a lock activity is destroyed.
        boolean restart = isFinishing()
                && !(this instanceof LockPasswordActivity || this instanceof StartupLockActivity) && isTaskRoot();
        if(!restart) {
            //アプリ終了確認
            String pn = this.getPackageName();
            ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> rl = am.getRunningAppProcesses();
            // Otherwise the app also counts as leaving when its own process, found by package
            // name, reports background importance or less.
            for(ActivityManager.RunningAppProcessInfo rap : rl) {
                if(pn.equals(rap.processName)) {
                    if(rap.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                        restart = true;
                        break;
                    }
                }
            }
        }
        if(restart) {
            if(AppBuildConfig.debugEnabled) {
                Log.i(LockManager.TAG, String.format(Locale.US, "destroy task root activity (%s).", this.getClass().getSimpleName()));
            }
            // セッション開始
            startupCancelled = false;
            // The cancel flag is cleared before the new session starts, so activities opened later
            // resume instead of finishing at once.
            LockManager.getInstance().startSession();
        }
        super.onDestroy();
    }
}
