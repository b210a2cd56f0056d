package com.quatefen.open;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.init.InitSettingActivity;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.share.InvitationListActivity;
import com.quatefen.open.walkthrough.TutorialFragment;
import com.quatefen.sdk_common.PrefsUtil;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.pasonatquila.pasonamypage.R;

/**
 * The launcher: hosts the walkthrough on the first run, asks for the current terms of use when
 * the agreed version is older, and otherwise shows the main calendar (MainFragment). The lock
 * screen is shown by BaseLockActivity when a passcode is set.
 */
public class MainActivity extends MainLocationActivity implements Callbacks.Listener, TutorialFragment.OnTutorialFinishListener {

    /** Version of the terms of use that this build asks the user to agree to. */
    static final int AGREEMENT_VERSION = BuildConfig.AGREEMENT_VERSION;

    private static final int REQUEST_TERMS_OF_USE = 1;

    private final RefreshReceiver refreshReceiver = new RefreshReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // StartupLockActivity cancelled: it restarts the task with this extra to close the app.
        if (getIntent() != null && getIntent().getBooleanExtra("extras_request_finish", false)) {
            finish();
            return;
        }

        if (savedInstanceState == null) {
            if (!GeneralSettings.getInstance().getBoolean("consent_of_user", false)) {
                // First run: the walkthrough, whose first page asks for the terms of use.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, TutorialFragment.newInstance())
                        .commit();
            } else {
                showMain();
                if (PrefsUtil.getInt2(this, "com.quatefen.open.agreement_version", 0) < AGREEMENT_VERSION) {
                    // The terms have changed since the user agreed: ask again before going on.
                    Intent terms = new Intent(this, TermsOfUseActivity.class);
                    terms.putExtra("extra_startup", true);
                    startActivityForResult(terms, REQUEST_TERMS_OF_USE);
                }
            }
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra("extras_request_finish", false)) {
            finish();
            return;
        }
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = refreshReceiver.createIntentFilter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TERMS_OF_USE) {
            // TermsOfUseActivity answers 2 when the user agrees and 3 when the user declines.
            if (resultCode == 2) {
                PrefsUtil.putInt(this, "com.quatefen.open.agreement_version", AGREEMENT_VERSION);
            } else {
                finish();
            }
        }
    }

    /**
     * The walkthrough is done: the user has agreed to the terms. The main calendar is shown and
     * the set-up wizard opens over it.
     */
    @Override
    public void isShowHint() {
        GeneralSettings.getInstance().putBoolean("consent_of_user", true);
        PrefsUtil.putInt(this, "com.quatefen.open.agreement_version", AGREEMENT_VERSION);
        showMain();
        startActivity(new Intent(this, InitSettingActivity.class));
    }

    @Override
    public void onFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment current = isShowMenu();
        if (current instanceof View.OnKeyListener && ((View.OnKeyListener) current).onKey(current.getView(), keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Fragment isShowMenu() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    protected boolean isShowBadge() {
        // The calendar asks for no location updates.
        return false;
    }

    private void showMain() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MainFragment.newInstance())
                .commit();
    }

    /**
     * Actions sent by the sync service's notifications and by the legacy export receiver.
     */
    private void handleIntent(Intent intent) {
        final String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.quatefen.open.action.AUTH_ERROR":
                // The cloud account must sign in again.
                startActivity(new Intent(this, CloudSettingActivity.class));
                break;
            case "com.quatefen.open.action.USER_QUOTA_OVERFLOW_ERROR":
                ActivityUtils.showDialog(this, JAlertDialogFragment.newInstance(null, -1,
                        new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.error)
                                .setMessageId(R.string.user_quota_overflow_error_message)
                                .setPositiveButton(R.string.ok)));
                break;
            case "com.quatefen.open.action.CALENDAR_INVITATION":
                startActivity(new Intent(this, InvitationListActivity.class));
                break;
            case "com.quatefen.open.action.MARKET_NOTIFICATION":
                // The main screen lists the current market notifications; reload them.
                notifyOptions(new ViewOptions().setShowFooter(true));
                break;
            case "jp.co.johospace.quatefen.action.response.finish":
                // Data came back from the legacy app: redraw everything.
                notifyOptions(new ViewOptions().enableAll());
                break;
            default:
                break;
        }
    }

    private void notifyOptions(ViewOptions options) {
        Fragment current = isShowMenu();
        if (current instanceof ViewOptions.ViewOptionsListener) {
            ((ViewOptions.ViewOptionsListener) current).onOptionsChanged(options);
        }
    }

    /**
     * Refresh broadcasts (sync done, calendars, theme, fonts) redraw the current screen.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPaused()) {
                return;
            }
            notifyOptions(new ViewOptions().enableAll());
        }

        IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quatefen.open.action.REFRESH");
            filter.addAction("com.quatefen.open.action.FULL_REFRESH");
            filter.addAction("com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD");
            filter.addAction("com.quatefen.open.action.CALENDAR_CHANGED");
            filter.addAction("com.quatefen.open.action.FONT_CHANGED");
            filter.addAction("com.quatefen.open.action.COLORSET_CHANGED");
            filter.addAction("com.quatefen.open.action.THEME_CHANGED");
            filter.addAction("com.quatefen.open.action.THEME_REBUILD");
            filter.addAction("com.quatefen.open.action.PASONA_MAIN_REFRESH");
            return filter;
        }
    }
}
