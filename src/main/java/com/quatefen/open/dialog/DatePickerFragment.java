/*
 * Shows a date-picker dialog built on CalendarDatePickerDialog and sends the picked date to the
 * target fragment. The starting date comes from saved state, then from the arguments, and
 * otherwise is today. Months are 1-based in bundles and in the listener callback, and 0-based
 * inside CalendarTime and DatePicker, so each crossing adds or subtracts one. A two-thread pool is
 * created in onCreate, handed to the dialog, and shut down in onDestroy. The request code travels
 * through the arguments and saved state and is returned with the selection.
 */
package com.quatefen.open.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Window;
import android.widget.DatePicker;

import com.quatefen.open.EventManager;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_ui.dialog.CalendarDatePickerDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 日付の選択画面を表現するクラス。
 *
 * <p>起動するには{@link #newInstance(Fragment, FragmentManager, int, String, Integer, Integer, Integer)}メソッドを呼ぶ。
 */
public class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Built from the runtime class, so a subclass gets its own name in thread names and log lines.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Exists only between onCreate and onDestroy; onCreateDialog passes it to the dialog.
     */
    private ExecutorService threadPool;
    /** リクエストコード */
    private int requestCode = -1;

    /**
     * The month parameter is 1-based, because onCreateDialog subtracts one. When a FragmentManager
     * is given, the instance is added without a tag in a committed transaction, so the caller
     * doesn't need to show it; with null, showing it is up to the caller. The request code is
     * stored both in the arguments and as the target request code.
     */
    public static DatePickerFragment newInstance(
            final Fragment target,
            final FragmentManager fragmentManager,
            final int requestCode,
            final String title,
            final Integer year,
            final Integer month,
            final Integer day) {

        final Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString("title", title);
        // A date is stored only when all three parts are given; a partial date is dropped and the
        // picker opens on today.
        if (year != null && month != null && day != null) {
            args.putInt("arg_year", year);
            args.putInt("arg_month", month);
            args.putInt("arg_day", day);
        }
        final DatePickerFragment instance = new DatePickerFragment();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().add(instance, null).commit();
        }
        instance.setTargetFragment(target, requestCode);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Two worker threads, each named TAG + ":drawDatePicker" and given normal priority.
        threadPool = Executors.newFixedThreadPool(
                2,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, TAG + ":drawDatePicker");
                        thread.setPriority(Thread.NORM_PRIORITY);
                        // Uncaught exceptions on these threads are logged with the thread id and
                        // name, but only when debugEnabled is set.
                        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                            public void uncaughtException(Thread thread, Throwable ex) {
                                if(AppBuildConfig.debugEnabled){
                                    Log.e(TAG, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", thread.getId(), thread.getName()), ex);
                                }
                            }
                        });
                        AppUtils.attachCrashHandler(thread);
                        return thread;
                    }
                }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        threadPool.shutdown();
        try {
            // A zero timeout makes awaitTermination return at once, so any task still running is
            // interrupted by shutdownNow instead of being waited for.
            if (!threadPool.awaitTermination(0L, TimeUnit.MILLISECONDS)) {
                threadPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            threadPool.shutdownNow();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        // 初期表示日付
        final CalendarTime calendarTime = new CalendarTime();
        calendarTime.setNow();
        // Saved state is used only if it holds a year; otherwise the arguments are used. All three
        // keys must be present, or the date stays at now.
        final Bundle dateSource = savedInstanceState != null && savedInstanceState.containsKey("arg_year") ? savedInstanceState : args;
        if (dateSource != null && dateSource.containsKey("arg_year") && dateSource.containsKey("arg_month") && dateSource.containsKey("arg_day")) {
            // The stored 1-based month becomes 0-based here; for example, a stored 3 becomes 2.
            calendarTime.setFields(0, 0, 0, dateSource.getInt("arg_day"), dateSource.getInt("arg_month") - 1, dateSource.getInt("arg_year"));
            calendarTime.toMillis(false);
        }
        // The first day of the week comes from the "start_day_of_week" preference, which defaults
        // to the locale's week start; this fragment receives the onDateSet callback.
        final CalendarDatePickerDialog dialog = new CalendarDatePickerDialog(
                getActivity(), this,
                EventManager.getDefault().getRefillManager(), threadPool,
                calendarTime.year,
                calendarTime.month,
                calendarTime.day,
                com.quatefen.sdk_common.model.StartDayOfWeek.valueOfSelf(Integer.valueOf(ThemePreferences.getInstance().getInt("start_day_of_week", LocaleHelper.getWeekStart(getActivity()).value())))
        );
        // Removes the window's title bar from the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Saved state is preferred over the arguments; with neither present, the code keeps its
        // default of -1.
        if (savedInstanceState != null) {
            this.requestCode =
                    !savedInstanceState.containsKey("request_code") ? -1 : savedInstanceState.getInt("request_code");
        } else if (args != null) {
            this.requestCode =
                    !args.containsKey("request_code") ? -1 : args.getInt("request_code");
        }

        return dialog;
    }

    // Saves the request code and the picked date.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The request code is always saved. The date is saved only when the dialog is a
        // DatePickerDialog with a picker, and its month is put back into 1-based form to match the
        // arguments.
        outState.putInt("request_code", requestCode);
        final Dialog dialog = getDialog();
        if (dialog instanceof DatePickerDialog) {
            final DatePicker datePicker = ((DatePickerDialog)dialog).getDatePicker();
            if (datePicker != null) {
                outState.putInt("arg_year", datePicker.getYear());
                outState.putInt("arg_month", datePicker.getMonth() + 1);
                outState.putInt("arg_day", datePicker.getDayOfMonth());
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the target fragment is checked, not the activity. The month is made 1-based, so a
        // picker month of 0 is reported as 1. The dialog is dismissed only after the listener
        // returns.
        final Fragment listener = getTargetFragment();
        if (listener instanceof OnDatePickerDialogListener) {
            ((OnDatePickerDialogListener)listener).onDateSelected(requestCode, year, monthOfYear + 1, dayOfMonth);
        } else {
            throw new IllegalStateException("OnDatePickerDialogListener is not implemented in fragment.");
        }

        onDismiss(getDialog());
    }

    /**
     * 日付ダイアログリスナ。
     */
    public interface OnDatePickerDialogListener {
        /**
         * The month is 1-based, from 1 to 12.
         */
        void onDateSelected(int requestCode, int year, int month, int day);
    }
}
