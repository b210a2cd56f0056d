/*
 * Shows a progress dialog for as long as a background task runs. onPreExecute builds the dialog
 * and keeps it in the dialog field, and onPostExecute or onCancelled later dismisses it. AsyncTask
 * runs all three callbacks on the main thread. The caller's activity and fragment are held only
 * weakly, so a subclass that calls getActivity or getFragment must handle null.
 */
package com.quatefen.open.util;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.quatefen.sdk_ui.dialog.ProgressDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;

import java.lang.ref.WeakReference;

/**
 * {@link AsyncTask}の抽象クラス
 * <p>ダイアログを表示する。
 */
public abstract class DialogAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /** 呼出し側Activity */
    private final WeakReference<FragmentActivity> activityRef;
    /** 呼出し側Fragment */
    private final WeakReference<Fragment> fragmentRef;

    /** プログレスダイアログ */
    private ProgressDialogFragment dialog = null;
    /** プログレスダイアログに表示する文言 */
    private Integer messageId = null;
    private String message = null;
    private boolean cancellable = false;

    /**
     * コンストラクタ
     * @param activity Activity
     * @param fragment Fragment
     */
    public DialogAsyncTask(FragmentActivity activity, Fragment fragment) {
        // Weak references let the activity and fragment be garbage collected while the task is
        // still running, so the getters below can return null.
        activityRef = new WeakReference<FragmentActivity>(activity);
        fragmentRef = new WeakReference<Fragment>(fragment);
    }

    /**
     * Activityを取得する
     * @return
     */
    protected FragmentActivity getActivity() {
        return activityRef.get();
    }

    /**
     * Fragmentを取得する
     * @return
     */
    protected Fragment getFragment() {
        return fragmentRef.get();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        FragmentActivity act = activityRef.get();
        Fragment fragment = fragmentRef.get();

        // If the activity is already gone, no dialog is built and dialog stays null, so both
        // dismissal callbacks skip it.
        if(act != null) {
            // ダイアログを表示する
            if (!TextUtils.isEmpty(message)) {
                dialog = ProgressDialogFragment.newInstanceWithMessage(fragment, message);
            } else if(messageId != null) {
                dialog = ProgressDialogFragment.newInstanceWithTitle(fragment, messageId);
            } else {
                dialog = ProgressDialogFragment.newInstance(fragment);
            }
            if (cancellable) {
                dialog.withDefaultTheme();
            }
            // The dialog is handed to the activity through ActivityUtils.postEvent instead of
            // being shown here.
            ActivityUtils.postEvent(act, dialog);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // dialog is null when no activity was present in onPreExecute.
        if (dialog != null) {
            dialog.onDismiss(dialog.getDialog());
        }
    }

    @Override
    protected void onPostExecute(Result aBoolean) {
        super.onPostExecute(aBoolean);
        if (dialog != null) {
            dialog.onDismiss(dialog.getDialog());
        }
    }
}
