package com.quatefen.sdk_ui.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Showing dialogs and handing results to an activity's event bus ({@link DispatcherProvider}).
 */
public class ActivityUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows the dialog in the activity. Nothing happens when the activity is gone or finishing;
     * after the activity saved its state the dialog is still added (state loss allowed).
     */
    public static void showDialog(Activity activity, DialogFragment dialog) {
        if (dialog == null || !(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return;
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        fm.beginTransaction().add(dialog, dialog.getClass().getName()).commitAllowingStateLoss();
    }

    /**
     * Hands an object to the activity on the main thread: a dialog is shown, anything else is
     * posted on the activity's event bus, where its subscribers receive it.
     */
    public static void postEvent(final Activity activity, final Object event) {
        if (activity == null || event == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (event instanceof DialogFragment) {
                    showDialog(activity, (DialogFragment) event);
                    return;
                }
                ItemObserver dispatcher = activity instanceof DispatcherProvider
                        ? ((DispatcherProvider) activity).getDispatcher() : null;
                if (dispatcher != null) {
                    dispatcher.post(event);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Hands the result of a screen to its activity's event bus, whose subscriber closes the
     * screen; an activity without a bus is finished here.
     */
    public static void finishWithResult(Activity activity, Object result) {
        if (activity == null) {
            return;
        }
        ItemObserver dispatcher = activity instanceof DispatcherProvider
                ? ((DispatcherProvider) activity).getDispatcher() : null;
        if (dispatcher != null && result != null) {
            postEvent(activity, result);
        } else {
            activity.finish();
        }
    }
}
