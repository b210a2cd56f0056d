/*
 * Gives dialog tests a hosting fragment inside a started activity, and a way to show dialogs
 * through ActivityUtils.showDialog. Every listener callback appends a "name:args" string to calls,
 * so a test reads the dialog's result from the last entry. After showing or clicking, the main
 * looper is idled so posted work runs before assertions. clickShown searches the view tree for a
 * visible view with the given id. For the optional alert, the checked field both records the box's
 * state and answers isChecked back to the dialog.
 */
package com.quatefen.open.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A screen fragment that opens the dialogs the way the app's screens do and records what each
 * dialog hands back ("name:args" entries in calls).
 */
public class DialogHost extends Fragment implements
        DatePickerFragment.OnDatePickerDialogListener,
        TimeEditDialog.OnTimeEditListener,
        MinuteEditDialog.OnTimeEditDialogListener,
        CountPickerDialog.CountListener,
        WorkTypeDialog.TypeSelectListener,
        TimezoneSelectDialog.OnTimezoneSelectListener,
        InputHistoryDialog.OnInputHistoryTitleListener,
        JAlertDialogFragment.ClickCallback,
        OptionalAlertDialogFragment.CheckStateListener {

    /**
     * Entries are added in callback order; tests usually read the last one.
     */
    public final List<String> calls = new ArrayList<String>();
    /**
     * isChecked returns this value, so the dialog sees whatever state was last reported to
     * onCheckChanged.
     */
    public boolean checked = false;

    /** Starts an activity holding a new host fragment. */
    public static DialogHost start() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DialogHost host = new DialogHost();
        // commitNow attaches the fragment before returning, so getActivity and getFragmentManager
        // work at once.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        return host;
    }

    /** Shows the dialog as the app does and lets it build its view. */
    public <T extends DialogFragment> T show(T dialog) {
        ActivityUtils.showDialog(getActivity(), dialog);
        // Idling the looper runs the pending fragment transaction, so the dialog and its view
        // exist when this returns.
        idle();
        return dialog;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the shown view with the id. The app's themed dialogs put their own buttons (with the
     * framework's button ids) in their content and hide the framework's.
     */
    public static void clickShown(android.view.View root, int id) {
        // The search is depth-first and returns the first view with the id that is actually shown,
        // which skips a hidden button with the same id.
        android.view.View v = findShown(root, id);
        if (v == null) {
            throw new AssertionError("no shown view with id " + id);
        }
        v.performClick();
        idle();
    }

    private static android.view.View findShown(android.view.View v, int id) {
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View found = findShown(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void onDateSelected(int requestCode, int year, int month, int day) {
        // For example, request 7 with March 15 2024 reported as month 3 is recorded as
        // "date:7:2024-3-15".
        calls.add("date:" + requestCode + ":" + year + "-" + month + "-" + day);
    }

    @Override
    public void onTimeSet(int requestCode, int minutes) {
        calls.add("time:" + requestCode + ":" + minutes);
    }

    @Override
    public void onTimeCleared(int requestCode) {
        calls.add("timeCleared:" + requestCode);
    }

    @Override
    public void onCountPicked(int count) {
        calls.add("count:" + count);
    }

    @Override
    public void onTypeSelected(int type) {
        calls.add("type:" + type);
    }

    @Override
    public void onTimezoneCleared2() {
        calls.add("zoneCleared");
    }

    @Override
    public void onTimezoneSelected2(String timezoneId) {
        calls.add("zone:" + timezoneId);
    }

    @Override
    public void onTitleSelected(String title) {
        calls.add("title:" + title);
    }

    @Override
    public void onButtonClicked(int requestCode, Bundle data, DialogInterface dialog, int buttonId) {
        calls.add("button:" + requestCode + ":" + buttonId);
    }

    @Override
    public void onCheckChanged(int requestCode, Bundle data, boolean isChecked) {
        // The state is stored before the call is recorded, so a later isChecked call agrees with
        // the last report.
        checked = isChecked;
        calls.add("check:" + requestCode + ":" + isChecked);
    }

    @Override
    public boolean isChecked(int requestCode, Bundle data) {
        return checked;
    }
}
