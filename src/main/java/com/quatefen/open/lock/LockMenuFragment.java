/*
 * Turns on the app's startup lock from one button. A tap marks startup mode and resets the lock
 * session. It then checks for an active premium subscription and, only if one is active, for a
 * registered password; either check can post a dialog instead. Accepting the password prompt runs
 * LockPasswordActivity twice, first in mode 1 and then in mode 2, and the two encrypted results
 * must be equal before the password is stored. The mode and the first encrypted entry are kept in
 * fields carried through saved state, because the second result can arrive after the fragment has
 * been rebuilt.
 */
package com.quatefen.open.lock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.market.premium.PremiumActivity;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

public class LockMenuFragment extends BaseFragment implements View.OnClickListener, JAlertDialogFragment.ClickCallback {
    private static final String logTag = LockMenuFragment.class.getSimpleName();

    private JButton lockButton;
    /**
     * 遷移先
     */
    private int mode = -1;

    /**
     * 前回入力パスワード
     */
    private String lastPassword = null;

    /**
     * インスタンス生成.
     *
     */
    public static LockMenuFragment newInstance() {
        // The title goes in as a string resource id under the "title" key, not as resolved text.
        final Bundle args = new Bundle();
        args.putInt("title", R.string.password_lock);

        final LockMenuFragment fragment = new LockMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_lock_menu, container, false);

        if (savedInstanceState != null) {
            // A missing key falls back to the field default, -1 for the mode and null for the
            // password, so an absent value behaves like a fresh start.
            mode = !savedInstanceState.containsKey("arg_mode") ? -1 : savedInstanceState.getInt("arg_mode");
            lastPassword = !savedInstanceState.containsKey("arg_last_password") ? null : savedInstanceState.getString("arg_last_password");
        }

        lockButton = (JButton)view.findViewById(R.id.startup_lock);
        lockButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The mode is always written, but the password only when non-empty, so a null or "" value
        // comes back as null through the containsKey check in onCreateView.
        outState.putInt("arg_mode", mode);
        if (!TextUtils.isEmpty(lastPassword)) {
            outState.putString("arg_last_password", lastPassword);
        }
    }

    @Override
    public void onClick(final View view) {
        final int id = ((view == null) ? -1 : view.getId());
        switch (id) {
            case R.id.startup_lock: {
                // The mode is set before the checks so that, when the confirmation run returns to
                // onActivityResult, isStartupMode decides whether the startup lock is switched on.
                setStartupMode();
                LockManager.getInstance().resetSession();
                // Without premium, the premium dialog is the only outcome of the tap.
                if (checkPremium()) {
                    checkRegistration();
                }
                break;
            }
        }
    }

    /**
     * Returns true at once for an active subscription. Otherwise it posts a non-cancelable dialog
     * with request code 3 and returns false; that dialog's positive button opens PremiumActivity
     * in onButtonClicked.
     */
    private boolean checkPremium() {
        if(PremiumBilling.getInstance().isPremiumActive(getActivity())) {
            return true;
        }
        final JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 3, new JAlertDialogFragment.Builder()
                .setTitleId(R.string.premium_function)
                .setMessageId(R.string.error_not_available_premium_lock)
                .setPositiveButton(R.string.purchase_quatefen_premium)
                .setNegativeButton(R.string.cancel)
                .setCancelable(false));
        ActivityUtils.postEvent(getActivity(), dialog);
        return false;
    }

    /**
     * Returns true when LockManager already holds a password. Otherwise it posts a non-cancelable
     * yes/no dialog with request code 1 and returns false, leaving the next step to
     * onButtonClicked.
     */
    private boolean checkRegistration() {
        if (LockManager.getInstance().hasPassword()) {
            return true;
        } else {
            final JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 1, new JAlertDialogFragment.Builder()
                    .setTitleId(R.string.password)
                    .setMessageId(R.string.password_lock__confirm_registration_password)
                    .setPositiveButton(R.string.yes)
                    .setNegativeButton(R.string.no)
                    .setCancelable(false));
            ActivityUtils.postEvent(getActivity(), dialog);
        }
        return false;
    }

    private void setStartupMode() {
        mode = 1;
    }
    private boolean isStartupMode() {
        return mode == 1;
    }


    @Override
    public void onButtonClicked(final int requestCode, final Bundle params, final DialogInterface dialog, final int which) {
        // The request codes match the dialogs posted above: 1 is the registration prompt and 3 is
        // the premium prompt. Only the positive button does anything in either case.
        switch (requestCode) {
            case 1: {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    final Intent intent = new Intent(getActivity(), LockPasswordActivity.class);
                    // Mode 1 asks LockPasswordActivity for the first entry, whose result returns
                    // under request 0x101.
                    intent.putExtra("arg_mode", 1);
                    startActivityForResult(intent, 0x101);
                }
                break;
            }
            case 3: {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    final Intent intent = new Intent(getActivity(), PremiumActivity.class);
                    startActivity(intent);
                }
                break;
            }
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Requests 0x101 and 0x102 form the two-step registration: 0x101 keeps the first encrypted
        // entry and launches the confirmation run, and 0x102 compares the two. Any result other
        // than RESULT_OK changes nothing.
        switch (requestCode) {
            case 0x101: {
                if(resultCode == Activity.RESULT_OK) {
                    final Bundle args = (data == null ? null : data.getExtras());
                    // The first entry is kept until the confirmation result arrives. If the extra
                    // is missing it becomes null, and the comparison at 0x102 then always fails.
                    this.lastPassword = (args != null && args.containsKey("arg_encrypt_password") ? args.getString("arg_encrypt_password") : null);

                    final Intent intent = new Intent(getActivity(), LockPasswordActivity.class);
                    intent.putExtra("arg_mode", 2);
                    startActivityForResult(intent, 0x102);
                }
                break;
            }
            case 0x102: {
                if(resultCode == Activity.RESULT_OK) {
                    final Bundle args = (data == null ? null : data.getExtras());
                    final String password = (args != null && args.containsKey("arg_encrypt_password") ? args.getString("arg_encrypt_password") : null);
                    // The first entry must be non-empty and equal to the confirmation string, both
                    // read from arg_encrypt_password. A null or empty first entry always leads to
                    // the mismatch dialog with request code 2.
                    if(!TextUtils.isEmpty(lastPassword) && lastPassword.equals(password)) {
                        LockManager.getInstance().setPassword(lastPassword);
                        // Only startup mode (1) enables the lock and closes the host activity. In
                        // any other mode the password is still stored, but the only other effect
                        // is a log line in debug builds.
                        if(isStartupMode()) {
                            LockManager.getInstance().enableStartupLock();
                            getActivity().finish();
                        } else {
                            if (AppBuildConfig.debugEnabled) {
                                Log.e(logTag, String.format("Unmanaged window mode. (%d)", mode));
                            }
                        }
                    } else {
                        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 2, new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.password_lock__password_set)
                                .setMessageId(R.string.password_lock__message_mismatch_password)
                                .setPositiveButton(R.string.ok)
                                .setCancelable(false));
                        ActivityUtils.postEvent(getActivity(), dialog);
                    }
                }
                break;
            }
            // On RESULT_OK, request 0x10b enables the startup lock and 0x10c disables it; each
            // then finishes the host activity.
            case 0x10b: {
                if(resultCode == Activity.RESULT_OK) {
                    LockManager.getInstance().enableStartupLock();
                    getActivity().finish();
                }
                break;
            }
            case 0x10c: {
                if(resultCode == Activity.RESULT_OK) {
                    LockManager.getInstance().disableStartupLock();
                    getActivity().finish();
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
