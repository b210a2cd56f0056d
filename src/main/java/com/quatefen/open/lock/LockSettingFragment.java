/*
 * Backs the lock settings screen, which has three actions: close, release the startup lock, and
 * set or change the password. Changing an existing password first verifies it with
 * LockPasswordActivity in mode 11. It then runs the same two-step entry as a new password, mode 1
 * and then mode 2, chained through request codes 0x101, 0x102 and 0x103 in onActivityResult. The
 * first encrypted entry is held in a field and kept through saved state until the confirmation
 * arrives. Releasing asks for confirmation while the lock is enabled, and can delete the stored
 * password afterwards.
 */
package com.quatefen.open.lock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

public class LockSettingFragment extends BaseFragment implements View.OnClickListener, JAlertDialogFragment.ClickCallback {
    private static final String logTag = LockSettingFragment.class.getSimpleName();

    private JButton releaseButton;
    private JButton passwordButton;
    private JButton closeButton;
    private JTextView warnText;

    /**
     * 前回入力パスワード
     */
    private String lastPassword = null;

    /**
     * インスタンス生成.
     */
    public static LockSettingFragment newInstance() {
        final Bundle args = new Bundle();
        // The title goes in as a string resource id under the "title" key, not as resolved text.
        args.putInt("title", R.string.password_lock);

        final LockSettingFragment fragment = new LockSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_lock_setting, container, false);

        getActivity().setTitle(R.string.password_lock);

        releaseButton = (JButton)view.findViewById(R.id.lock_release);
        passwordButton = (JButton)view.findViewById(R.id.password);
        warnText = (JTextView)view.findViewById(R.id.warn_password);
        closeButton = (JButton)view.findViewById(R.id.close);

        // The field is reset before restoring, so an earlier entry held by a reused instance is
        // dropped, and only saved state can bring one back.
        lastPassword = null;
        if (savedInstanceState != null) {
            lastPassword = !savedInstanceState.containsKey("arg_last_password") ? null : savedInstanceState.getString("arg_last_password");
        }

        releaseButton.setOnClickListener(this);
        passwordButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        ToolbarBinder.bindDefault(view);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The warning text takes the current theme's holiday_title_color, applied once the view
        // exists.
        warnText.setTextColor(ThemeManager.getInstance().getColorSet().holiday_title_color);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty entry is saved. A missing key restores as null, which later forces the
        // mismatch branch at 0x103.
        if (!TextUtils.isEmpty(lastPassword)) {
            outState.putString("arg_last_password", lastPassword);
        }
    }

    @Override
    public void onClick(final View view) {
        final int id = ((view == null) ? -1 : view.getId());
        switch (id) {
            case R.id.close: {
                getActivity().finish();
                break;
            }
            case R.id.lock_release: {
                release(ReleaseMode.UNUSED);
                break;
            }
            case R.id.password: {
                // With an existing password, the current code is verified first (mode 11, request
                // 0x101). A new password skips that step and goes straight to the first entry
                // under 0x102.
                if(LockManager.getInstance().hasPassword()) {
                    // 本人確認後 パスワード再設定
                    final Intent confirm = new Intent(getActivity(), LockPasswordActivity.class);
                    confirm.putExtra("arg_mode", 11);
                    startActivityForResult(confirm, 0x101);
                } else {
                    // 新規 パスワードの設定ページへ
                    final Intent intent = new Intent(getActivity(), LockPasswordActivity.class);
                    intent.putExtra("arg_mode", 1);
                    startActivityForResult(intent, 0x102);
                }

                break;
            }
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Each RESULT_OK moves the chain one step: 0x101 leads to the first entry, 0x102 to
            // the confirmation, and 0x103 to the comparison. Any other result ends the chain with
            // nothing changed.
            case 0x101: {
                if(resultCode == Activity.RESULT_OK) {
                    final Intent intent = new Intent(getActivity(), LockPasswordActivity.class);
                    intent.putExtra("arg_mode", 1);
                    startActivityForResult(intent, 0x102);
                }
                break;
            }
            case 0x102: {
                if(resultCode == Activity.RESULT_OK) {
                    final Bundle args = (data == null ? null : data.getExtras());
                    // The first entry is kept for comparison at 0x103. It becomes null if the
                    // extra is missing, and the comparison then always fails.
                    this.lastPassword = (args != null && args.containsKey("arg_encrypt_password") ? args.getString("arg_encrypt_password") : null);

                    final Intent intent = new Intent(getActivity(), LockPasswordActivity.class);
                    intent.putExtra("arg_mode", 2);
                    startActivityForResult(intent, 0x103);
                }
                break;
            }
            case 0x103: {
                if(resultCode == Activity.RESULT_OK) {
                    final Bundle args = (data == null ? null : data.getExtras());
                    final String password = (args != null && args.containsKey("arg_encrypt_password") ? args.getString("arg_encrypt_password") : null);
                    // When the first entry is non-empty and equal to the confirmation, the
                    // password is stored and the change dialog (code 2) is shown. Otherwise the
                    // mismatch dialog (code 1) is shown and the stored password is left as it was.
                    if(!TextUtils.isEmpty(lastPassword) && lastPassword.equals(password)) {
                        LockManager.getInstance().setPassword(lastPassword);
                        // 変更完了メッセージ
                        final JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 2, new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.password_lock__password_change)
                                .setMessageId(R.string.password_lock__message_change_password)
                                .setPositiveButton(R.string.ok)
                                .setCancelable(false));
                        ActivityUtils.postEvent(getActivity(), dialog);
                    } else {
                        // 不一致
                        final JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 1, new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.password_lock__password_set)
                                .setMessageId(R.string.password_lock__message_mismatch_password)
                                .setPositiveButton(R.string.ok)
                                .setCancelable(false));
                        ActivityUtils.postEvent(getActivity(), dialog);
                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * アプリ起動時ロックを解除した場合
     */
    private enum ReleaseMode {
        STARTUP,
        UNUSED
    }
    /**
     * STARTUP resets the session first. UNUSED with the lock enabled asks through dialog 3. Every
     * other case is applied at once and the host activity is finished.
     */
    private void release(final ReleaseMode mode) {
        if(ReleaseMode.STARTUP.equals(mode)) {
            LockManager.getInstance().resetSession();
        }
        if(LockManager.getInstance().isLockEnabled() && ReleaseMode.UNUSED.equals(mode)) {
            final JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 3, new JAlertDialogFragment.Builder()
                    .setTitleId(R.string.password_lock__lock_release)
                    .setMessageId(R.string.password_lock__warn_password_clear)
                    .setPositiveButton(R.string.yes)
                    .setNegativeButton(R.string.no)
                    .setCancelable(false));
            ActivityUtils.postEvent(getActivity(), dialog);
        } else {
            // すでにロックが解除されているか、アプリ起動ロック以外の解除は直ちに
            applyRelease(mode);
            getActivity().finish();
        }
    }

    /**
     * UNUSED and the default case disable the startup lock, and STARTUP enables it.
     */
    private void applyRelease(final ReleaseMode mode) {
        switch (mode) {
            case UNUSED: {
                LockManager.getInstance().disableStartupLock();
                break;
            }
            case STARTUP: {
                LockManager.getInstance().enableStartupLock();
                break;
            }
            default: {
                LockManager.getInstance().disableStartupLock();
                break;
            }
        }
        // The password is cleared only if isLockEnabled reports false after the startup lock has
        // been disabled; otherwise it is kept.
        if(ReleaseMode.UNUSED.equals(mode)) {
            // 未使用だった場合
            if(!LockManager.getInstance().isLockEnabled()) {
                // パスワードを削除
                LockManager.getInstance().clearPassword();
            }
        }
    }


    @Override
    public void onButtonClicked(final int requestCode, final Bundle params, final DialogInterface dialog, final int which) {
        switch (requestCode) {
            case 3: {
                // Yes applies the UNUSED release and closes the screen. No leaves both the lock
                // and the screen as they were.
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    applyRelease(ReleaseMode.UNUSED);
                    getActivity().finish();
                }
                break;
            }
        }
    }
}
