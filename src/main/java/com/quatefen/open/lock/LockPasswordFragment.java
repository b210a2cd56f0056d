/*
 * Collects a digit code from an on-screen keypad, shows each typed digit as an asterisk in a row
 * of slots, and acts once every slot is filled. What happens depends on a mode taken from saved
 * state or arguments. In modes 1 and 2 the code must be exactly four digits, and it is handed back
 * encrypted to the host activity as a RESULT_OK extra. In mode 11 the encrypted code is compared
 * with the stored one and unlocks, with a premium check. Error dialogs clear the input when
 * dismissed. The outcome reaches the host activity through its LockResultListener methods, or else
 * through setResult and finish.
 */
package com.quatefen.open.lock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.lock.LockEvents.LockResultListener;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

/**
 * パスコード入力.
 * 
 */
public class LockPasswordFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener, LockResultListener, JAlertDialogFragment.ClickCallback {
    private static final String logTag = LockPasswordFragment.class.getSimpleName();

    /**
     * 押下可能なキーの順番 (同時に表示部分インデックス)
     */
    private final int[] keyIds = new int[] {
            R.id.key_zero, R.id.key_one,
            R.id.key_two, R.id.key_three,
            R.id.key_four, R.id.key_five,
            R.id.key_six, R.id.key_seven,
            R.id.key_eight, R.id.key_nine
    };

    /**
     * Row of slots: its JButton children display the digits, and its TextView children set the
     * maximum input length.
     */
    private LinearLayout passwordLayout;
    private int mode = -1;
    private String title = null;
    private String encryptedPassword = null;
    /**
     * Digits typed so far, in plain text. Null and "" both mean no input.
     */
    private String inputText = null;

    /**
     * The title is resolved here from the context. Mode 1 gets the set-password title and mode 2
     * the re-enter title; any other mode, including 11, gets the generic password title.
     */
    public static LockPasswordFragment newInstance(final Context context, final int mode) {
        final Bundle args = new Bundle();
        args.putInt("arg_mode", mode);
        switch (mode) {
            case 1:
                args.putString("title", context.getString(R.string.password_lock__password_set));
                break;
            case 2:
                args.putString("title", context.getString(R.string.password_lock__password_set_re));
                break;
            default:
                args.putString("title", context.getString(R.string.password));
                break;
        }

        final LockPasswordFragment fragment = new LockPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_lock_password, container, false);

        final Bundle args = getArguments();
        // Saved state takes precedence over the arguments. Only saved state restores partly typed
        // digits, so recreation keeps what was typed while a new instance starts empty.
        if (savedInstanceState != null) {
            mode = !savedInstanceState.containsKey("arg_mode") ? -1 : savedInstanceState.getInt("arg_mode");
            title = !savedInstanceState.containsKey("title") ? null : savedInstanceState.getString("title");
            inputText = !savedInstanceState.containsKey("arg_input_text") ? null : savedInstanceState.getString("arg_input_text");
        } else if(args != null) {
            mode = !args.containsKey("arg_mode") ? -1 : args.getInt("arg_mode");
            title = !args.containsKey("title") ? null : args.getString("title");
        }

        passwordLayout = (LinearLayout) view.findViewById(R.id.layPassword);

        // キーイベント定義
        for(int id : keyIds) {
            // Every key in keyIds shares this listener, and onClick maps the view id back to a
            // digit.
            view.findViewById(id).setOnClickListener(this);
        }
        view.findViewById(R.id.key_back).setOnClickListener(this);
        view.findViewById(R.id.clear).setOnClickListener(this);

        // マスク有効化
        for (int i=0; i<passwordLayout.getChildCount(); i++) {
            final View childView = passwordLayout.getChildAt(i);
            // Each JButton slot gets a MaskTransformation, so its digit is drawn as '*' while
            // setText still stores the real digit.
            if (childView instanceof JButton) {
                ((JButton) childView).setTransformationMethod(new MaskTransformation());
            }
        }

        // 入力モード
        renderInput(inputText);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The mode is always written. The other values are written only when non-empty, and a
        // missing key restores as null in onCreateView.
        outState.putInt("arg_mode", mode);
        if (!TextUtils.isEmpty(title)) {
            outState.putString("title", title);
        }
        if (!TextUtils.isEmpty(encryptedPassword)) {
            outState.putString("arg_encrypt_password", encryptedPassword);
        }
        if (!TextUtils.isEmpty(inputText)) {
            outState.putString("arg_input_text", inputText);
        }
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            // The back key counts as a cancel and is consumed. Any other key returns false, so
            // default handling continues.
            case KeyEvent.KEYCODE_BACK: {
                onCancelled();
                return true;
            }
        }
        return false;
    }
    @Override
    public void onClick(final View view) {
        final int id = ((view == null) ? -1 : view.getId());
        switch (id) {
            case R.id.key_back: {
                deleteLastDigit();
                break;
            }
            case R.id.clear: {
                clearInput();
                break;
            }
            default: {
                // Any other view is looked up in keyIds, and its index is the digit: for example,
                // key_seven at index 7 appends "7". An id not in the table gives -1 and is
                // ignored.
                final int index = indexOfKey(id);
                if(index >= 0) {
                    appendDigit(String.valueOf(index));
                }
                break;
            }
        }
    }

    /**
     * 対象 IDを検索.
     * @param id ID
     * @return 見つからなければ -1を返却
     */
    private int indexOfKey(final int id) {
        // keyIds starts at key_zero, so the array position equals the digit value.
        for(int i=0; i<keyIds.length; i++) {
            if(keyIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private void appendDigit(final String digit) {
        String password = this.inputText;
        if(TextUtils.isEmpty(password)) {
            password = "";
        }

        password += digit;

        // The maximum length is the number of TextView children in the slot row, counted again on
        // every key press.
        int maxLength = 0;
        for (int i=0; i<passwordLayout.getChildCount(); i++) {
            final View childView = passwordLayout.getChildAt(i);
            if (childView instanceof TextView) {
                maxLength++;
            }
        }

        // A digit beyond the slot count is dropped without changing the input or the display. For
        // example, with four slots, "1234" followed by 5 stays "1234".
        if(password.length() > maxLength) {
            return;
        }

        // 入力パスワード
        this.inputText = password;

        renderInput(password);

        // The mode's action runs only when the last slot is filled, so a shorter entry just waits
        // for more keys.
        if(password.length() == maxLength) {
            switch (this.mode) {
                case 1: // パスワード登録モード①
                case 2: { // パスワード登録モード②
                    // Registration needs exactly four characters whatever the slot count.
                    // Otherwise dialog 257 is posted, and its OK button clears the input through
                    // onButtonClicked.
                    if(TextUtils.isEmpty(inputText) || inputText.length() != 4) {
                        // 再入力を促す
                        final JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 257, new JAlertDialogFragment.Builder()
                                .setTitle(getTitleOrDefault())
                                .setMessageId(R.string.password_lock__message_invalid_password)
                                .setPositiveButton(R.string.ok)
                                .setCancelable(false));
                        ActivityUtils.postEvent(getActivity(), dialog);
                        return;
                    }
                    // パスワード完了、呼び出し元へ返却
                    final Intent data = new Intent();
                    // Only the encrypted form leaves this screen. It goes under
                    // arg_encrypt_password, which the calling fragments read in onActivityResult.
                    data.putExtra("arg_encrypt_password", LockManager.getInstance().encryptPassword(inputText));
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                    break;
                }
                case 11: {
                    // パスワード再入力モード - 本来のパスワードと一致しているか
                    final String savePassword = LockManager.getInstance().getPassword();
                    // A null stored password never matches, so mode 11 then always posts dialog
                    // 258, whose OK clears the input for another try.
                    if (savePassword != null && savePassword.equals(LockManager.getInstance().encryptPassword(inputText))) {
                        if (PremiumBilling.getInstance().isPremiumActive(getActivity())) {
                            onUnlocked();
                        } else {
                            // 有効期限切れ
                            LockManager.getInstance().resetStartupLock();
                            final JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 259, new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.password_lock__premium_expiration)
                                    .setMessageId(R.string.password_lock__message_premium_expiration_lock)
                                    .setPositiveButton(R.string.ok)
                                    .setCancelable(false));
                            ActivityUtils.postEvent(getActivity(), dialog);
                        }
                    } else {
                        // マッチしない場合
                        final JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 258, new JAlertDialogFragment.Builder()
                                .setTitle(getTitleOrDefault())
                                .setMessageId(R.string.password_lock__message_mismatch_password)
                                .setPositiveButton(R.string.ok)
                                .setCancelable(false));
                        ActivityUtils.postEvent(getActivity(), dialog);
                    }
                    break;
                }
                default: {
                    // For any other mode a full entry does nothing except log in debug builds, and
                    // the digits stay on screen.
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(logTag, String.format("Unmanaged window mode. (%d)", mode));
                    }
                    break;
                }
            }
        }
    }

    private String getTitleOrDefault() {
        if(TextUtils.isEmpty(this.title)) {
            return getString(R.string.password);
        } else {
            return this.title;
        }
    }

    private void deleteLastDigit() {
        String password = this.inputText;
        if(TextUtils.isEmpty(password)) {
            password = "";
        }

        // For example, "123" becomes "12". Empty input stays "" and is redrawn unchanged.
        if (!TextUtils.isEmpty(password)) {
            password = password.substring(0, password.length() - 1);
        }

        // 入力パスワード
        this.inputText = password;
        renderInput(password);
    }
    private void clearInput() {
        // Null rather than "" here, but both render as empty slots and are treated as no input.
        this.inputText = null;
        renderInput(inputText);
    }
    private void renderInput(final String password) {
        // i walks every child, while index counts only JButton slots, so other children use up no
        // digit. For example, "12" with four slots shows "1", "2", "", "".
        for (int i = 0, index = 0; i<passwordLayout.getChildCount(); i++) {
            final View childView = passwordLayout.getChildAt(i);
            if (childView instanceof JButton) {
                final String text;
                if (!TextUtils.isEmpty(password) && password.length() > index) {
                    text = password.substring(index, index + 1);
                } else {
                    text = "";
                }
                ((JButton) childView).setText(text);
                index++;
            }
        }
    }


    @Override
    public void onButtonClicked(final int requestCode, final Bundle params, final DialogInterface dialog, final int which) {
        // Codes 257 and 258 come from the invalid-length and mismatch dialogs and clear the input
        // for a retry. Code 259 follows the premium-expiry notice and completes the unlock.
        switch (requestCode) {
            case 257:
            case 258: {
                clearInput();
                break;
            }
            case 259: {
                onUnlocked();
                break;
            }
        }
    }

    @Override
    public void onCancelled() {
        // A host activity that implements LockResultListener decides what cancel means. Otherwise
        // the host is finished with RESULT_CANCELED, and a detached fragment does nothing.
        final Activity activity = getActivity();
        if(activity instanceof LockResultListener) {
            ((LockResultListener) activity).onCancelled();
        } else if(activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }

    @Override
    public void onUnlocked() {
        // Same routing as onCancelled, but the fallback result is RESULT_OK.
        final Activity activity = getActivity();
        if(activity instanceof LockResultListener) {
            ((LockResultListener) activity).onUnlocked();
        } else if(activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }


    /*
     * マスク
     */
    protected class MaskTransformation extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(final CharSequence source, final View view) {
            // Masking happens only at draw time; the source text keeps the real digits.
            return new MaskedText(source);
        }

        /**
         * A CharSequence with the same length as its source but '*' at every position. subSequence
         * wraps its result again, so any slice stays masked; for example, "7" is drawn as "*".
         */
        private class MaskedText implements CharSequence {
            private final CharSequence text;

            public MaskedText(final CharSequence text) {
                super();
                this.text = text;
            }

            @Override
            public int length() {
                // A null source is treated as zero length.
                return (text == null ? 0 : text.length());
            }

            @Override
            public CharSequence subSequence(final int start, final int end) {
                return (text == null ? null : new MaskedText(text.subSequence(start, end)));
            }

            @Override
            public char charAt(final int index) {
                return '*';
            }
        }
    }
}
