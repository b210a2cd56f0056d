/*
 * Shows LockPasswordFragment in mode 11 on a black background and acts on its result. Unlocking
 * marks the session active through LockManager and returns RESULT_OK. Cancelling restarts
 * MainActivity in a cleared task and marks the session inactive. While resumed, the screen listens
 * for the app's refresh broadcasts and passes new view options to the password fragment.
 */
package com.quatefen.open.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ViewGroup;

import com.quatefen.open.MainActivity;
import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.sdk_common.AppBuildConfig;
import com.pasonatquila.pasonamypage.R;

public class StartupLockActivity extends BaseActivity implements LockEvents.LockResultListener {
    /**
     * One receiver instance is reused across resume and pause cycles. Registration must stay
     * paired between onResume and onPause, because unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private RefreshReceiver refreshReceiver = new RefreshReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0).setBackgroundColor(0xFF000000);
        if (savedInstanceState == null) {
            LockPasswordFragment f = LockPasswordFragment.newInstance(this, 11);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
        }
    }

    protected Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Overridden so every way this screen closes, including the finish inside startMainActivity,
     * also suppresses the exit transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(refreshReceiver, refreshReceiver.createIntentFilter(this));
        if (AppBuildConfig.debugEnabled) {
            Log.d(tag, "Registed refresh receiver.");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(refreshReceiver);
        if (AppBuildConfig.debugEnabled) {
            Log.d(tag, "Unregisted refresh receiver.");
        }
    }

    /**
     * Cancelling sends no result to the caller. Instead, startMainActivity clears the task and
     * finishes this screen, and the session is then marked inactive.
     */
    @Override
    public void onCancelled() {
        startMainActivity();
        LockManager.getInstance().startSession();
    }

    /**
     * The widget flag is set active before finishing, so it is already set when the caller
     * receives RESULT_OK.
     */
    @Override
    public void onUnlocked() {
        LockManager.getInstance().resetSession();
        setResult(RESULT_OK);
        finish();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("extras_request_finish", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
        finish();
    }

    /**
     * 更新系ブロードキャスト受信
     */
    private class RefreshReceiver extends BroadcastReceiver {
        /**
         * Does nothing unless the container's fragment implements ViewOptionsListener and isPaused
         * reports false; otherwise it tells the fragment that every option changed, through
         * enableAll.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment current = getCurrentFragment();
            if (!(current instanceof ViewOptions.ViewOptionsListener)) {
                return;
            }
            if (isPaused()) {
                return;
            }
            ((ViewOptions.ViewOptionsListener) current).onOptionsChanged(new ViewOptions().enableAll());
        }

        /**
         * Any of these eight actions triggers the same full options refresh in onReceive.
         */
        public IntentFilter createIntentFilter(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quatefen.open.action.REFRESH");
            filter.addAction("com.quatefen.open.action.FULL_REFRESH");
            filter.addAction("com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD");
            filter.addAction("com.quatefen.open.action.CALENDAR_CHANGED");
            filter.addAction("com.quatefen.open.action.FONT_CHANGED");
            filter.addAction("com.quatefen.open.action.COLORSET_CHANGED");
            filter.addAction("com.quatefen.open.action.THEME_CHANGED");
            filter.addAction("com.quatefen.open.action.THEME_REBUILD");
            return filter;
        }
    }
}
