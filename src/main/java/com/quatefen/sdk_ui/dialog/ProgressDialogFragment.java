/*
 * Shows a non-cancelable ProgressDialog whose title and message come from the fragment arguments,
 * either as text or as string resource ids. The factories build those arguments and record the
 * caller as target fragment with a request code, -1 in the short forms. onCreateDialog builds the
 * dialog and reads back the request code. The cancel and dismiss handlers pass that code to the
 * target fragment, or else to the activity, when it implements the matching callback interface.
 */
package com.quatefen.sdk_ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_ui.ResourceIds;

/**
 * プログレス表示ダイアログ
 */
public class ProgressDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private static final String TAG = "c";

    /** リクエストコード */
    private int requestCode = -1;

    /** デフォルトテーマを適用するか */
    private boolean useDefaultTheme = false;

    /**
     * ダイアログキャンセルコールバック
     */
    public interface OnCancelCallback {
        /**
         * プログレス表示ダイアログのキャンセル通知
         */
        void onDialogCancelled(int requestCode, DialogInterface dialog);
    }

    /**
     * ダイアログ消去コールバック
     */
    public interface OnDismissCallback {
        /**
         * プログレス表示ダイアログの消去通知
         */
        void onDialogDismissed(int requestCode, DialogInterface dialog);
    }


    /**
     * Dialogを作成
     */
    public static ProgressDialogFragment newInstance(Fragment fm) {
        // No title or message is set, so the dialog shows only the progress indicator.
        return create(fm, -1, null, null);
    }
    /**
     * Dialogを作成
     */
    public static ProgressDialogFragment newInstanceWithMessage(Fragment fm, String message) {
        return create(fm, -1, null, message);
    }
    /**
     * Dialogを作成。
     * メッセージはリソースから取得する。
     */
    public static ProgressDialogFragment newInstanceWithTitle(Fragment fm, Integer messageId) {
        // The given id becomes the message; no title is set.
        return createWithResIds(fm, -1, null, messageId);
    }

    /**
     * Dialogを作成
     */
    public static ProgressDialogFragment create(Fragment manager, int requestCode, String title, String message) {
        Bundle args = new Bundle();
        // The request code is kept in the arguments as well as on the target, so onCreateDialog
        // can read it back.
        args.putInt("request_code", requestCode);
        // Null or empty text leaves the key out, and onCreateDialog then sets nothing for it.
        if (!TextUtils.isEmpty(title)) {
            args.putString("title", title);
        }
        if (!TextUtils.isEmpty(message)) {
            args.putString("message", message);
        }

        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        // The target fragment is the first receiver asked for cancel and dismiss callbacks.
        dialogFragment.setTargetFragment(manager, requestCode);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Dialogを作成。
     * タイトルとメッセージはリソースから取得する。
     * @param titleId titleのリソースID（nullなら設定なし）
     * @param messageId messageのリソースID（nullなら設定なし）
     */
    public static ProgressDialogFragment createWithResIds(Fragment manager, int requestCode, Integer titleId, Integer messageId) {
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        if (titleId != null) {
            // Resource ids are stored as ints under the same keys as text. onCreateDialog() tells them apart by
            // type.
            args.putInt("title", titleId);
        }
        if (messageId != null) {
            args.putInt("message", messageId);
        }

        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        dialogFragment.setTargetFragment(manager, requestCode);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * デフォルトテーマを使用する
     */
    public ProgressDialogFragment withDefaultTheme() {
        // Takes effect only if called before onCreateDialog, which is where the flag is read;
        // returns this so calls can be chained.
        this.useDefaultTheme = true;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dialog;
        if (this.useDefaultTheme) {
            dialog = new ProgressDialog(getActivity());
        } else {
            dialog = new ProgressDialog(getActivity(), ResourceIds.StyleIds.JProgressDialog);
        }

        final Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("title")) {
                Object o = args.get("title");
                // The key may hold text from create() or a resource id from createWithResIds(); a
                // value of any other type is ignored.
                if (o instanceof CharSequence) {
                    dialog.setTitle((CharSequence) o);
                } else if (o instanceof Integer) {
                    dialog.setTitle((Integer)o);
                }
            }
            if (args.containsKey("message")){
                Object o = args.get("message");
                if (o instanceof CharSequence) {
                    dialog.setMessage((CharSequence) o);
                } else if (o instanceof Integer) {
                    // ProgressDialog.setMessage takes only text, so a message id is resolved
                    // through the activity first.
                    dialog.setMessage(getActivity().getString((Integer) o));
                }
            }
        }
        // Saved state takes precedence over the arguments, so a recreated fragment keeps the code
        // written by onSaveInstanceState; a missing key gives -1.
        if (savedInstanceState != null) {
            this.requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
        } else if (args != null) {
            this.requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
        }
        // The fragment and the dialog are both made non-cancelable, so the back key and outside
        // touches do not cancel it. onCancel then runs only on an explicit cancel() call.
        setCancelable(false);
        dialog.setCancelable(false);
        // The fragment listens to its own dialog so it can forward both events with its request
        // code.
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written so that a recreated fragment restores the same code in onCreateDialog.
        outState.putInt("request_code", this.requestCode);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super.onCancel runs before the callback, so the fragment's own cancel handling finishes
        // first.
        if (AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format("onCancel(req=%d, dialog=%s)", this.requestCode, dialog));
        }
        // Only the first of getTargetFragment() and getActivity() that implements OnCancelCallback is notified, never both.
        super.onCancel(dialog);
        // OnCancelCallbackがあれば通知
        if (this.getTargetFragment() instanceof OnCancelCallback) {
            ((OnCancelCallback)this.getTargetFragment()).onDialogCancelled(this.requestCode, dialog);
        } else if (this.getActivity() instanceof OnCancelCallback) {
            ((OnCancelCallback)this.getActivity()).onDialogCancelled(this.requestCode, dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every close, including the dismiss that follows a cancel, so a receiver
        // implementing both callbacks is told of a cancel twice.
        if (AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format("onDismiss(code=%d, dialog=%s)", this.requestCode, dialog));
        }
        // Only the first of getTargetFragment() and getActivity() that implements OnDismissCallback is notified, never both.
        super.onDismiss(dialog);
        // OnDismissCallbackがあれば通知
        if (this.getTargetFragment() instanceof OnDismissCallback) {
            ((OnDismissCallback)this.getTargetFragment()).onDialogDismissed(this.requestCode, dialog);
        } else if (this.getActivity() instanceof OnDismissCallback) {
            ((OnDismissCallback)this.getActivity()).onDialogDismissed(this.requestCode, dialog);
        }
    }
}
