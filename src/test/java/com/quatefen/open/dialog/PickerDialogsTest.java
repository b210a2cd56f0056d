/*
 * Opens each picker dialog through its newInstance on the shared DialogHost and feeds it taps or
 * values the way a user would. The tests then compare the last recorded callback with the expected
 * minutes, day or count. setUp forces the 24-hour clock, which the time dialog's limits depend on.
 * Small helpers click a view inside a dialog's window, with looper idling after each click, and
 * find the first NumberPicker in a view tree. The last test recreates the activity to check that
 * the count picker's value survives.
 */
package com.quatefen.open.dialog;

import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.NumberPicker;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.dialog.CalendarDatePickerDialog;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The picker dialogs (date, time of day, minutes, count) open from their newInstance, show the
 * starting value, keep to their input rules and hand the result to the fragment that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerDialogsTest {

    private DialogHost host;

    @Before
    public void setUp() {
        // The time dialog follows the device's 24-hour setting.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        // The host is created after the setting is written, so a dialog opened from it reads the
        // 24-hour clock.
        host = DialogHost.start();
    }

    /**
     * Each click is followed by idling the looper, so the dialog updates its state before the next
     * tap.
     */
    private static void click(DialogFragmentView v, int id) {
        v.root.findViewById(id).performClick();
        DialogHost.idle();
    }

    /** The dialog's own view, found through its window. */
    private static final class DialogFragmentView {
        final View root;
        DialogFragmentView(android.support.v4.app.DialogFragment f) {
            // Views are looked up from the window's decor view, which contains the dialog's own
            // content.
            root = f.getDialog().getWindow().getDecorView();
        }
    }

    @Test
    public void datePickerOpensOnTheGivenDayOrTodayAndReportsTheDay() {
        // Request code 7 with year 2024, month 3 and day 15.
        DatePickerFragment dialog = host.show(DatePickerFragment.newInstance(host, null, 7, "day", 2024, 3, 15));
        CalendarDatePickerDialog picker = (CalendarDatePickerDialog) dialog.getDialog();
        // The month argument is 1-based; the calendar marks that day.
        CalendarTime day = new CalendarTime();
        // setFields takes a 0-based month, so 2 here is the March passed as 3 above.
        day.setFields(0, 0, 0, 15, 2, 2024);
        day.toMillis(false);
        assertEquals(Integer.valueOf(QuatefenDateUtils.getJulianDay(day)), picker.getEmphasizedDay());
        // The themed dialog hides the framework's buttons, so button1 is found among the shown
        // ones.
        DialogHost.clickShown(picker.getWindow().getDecorView(), android.R.id.button1);
        assertEquals("date:7:2024-3-15", host.calls.get(host.calls.size() - 1));

        // Without a full date the calendar opens on today.
        DatePickerFragment second = host.show(DatePickerFragment.newInstance(host, null, 8, "day", 2024, null, 15));
        CalendarTime today = new CalendarTime();
        today.setNow();
        DialogHost.clickShown(second.getDialog().getWindow().getDecorView(), android.R.id.button1);
        // The callback reports a 1-based month, hence today.month plus one.
        assertEquals("date:8:" + today.year + "-" + (today.month + 1) + "-" + today.day, host.calls.get(host.calls.size() - 1));
    }

    @Test
    public void timeDialogTakesDigitsWithinTheClockAndReportsMinutes() {
        // The dialog opens at 600 minutes, that is 10:00, under request code 5.
        TimeEditDialog dialog = host.show(TimeEditDialog.newInstance(host.getActivity(), host, 5, "time", false, 600));
        DialogFragmentView v = new DialogFragmentView(dialog);
        // 2, then 5 (no 25 o'clock: refused), then 1 3 0 gives 21:30.
        click(v, R.id.key_two);
        click(v, R.id.key_five);
        click(v, R.id.key_one);
        click(v, R.id.key_three);
        click(v, R.id.key_zero);
        click(v, R.id.ok);
        // 21*60+30 = 1290 minutes.
        assertEquals("time:5:" + (21 * 60 + 30), host.calls.get(host.calls.size() - 1));
    }

    @Test
    public void timeDialogIgnoresATapOnTheTimeShownWhileOnAMinuteDigit() {
        TimeEditDialog dialog = host.show(TimeEditDialog.newInstance(host.getActivity(), host, 7, "time", false, 600));
        DialogFragmentView v = new DialogFragmentView(dialog);
        click(v, R.id.key_one);
        click(v, R.id.key_two);        // 12, the cursor is on the minute tens
        click(v, R.id.time_label);     // not a digit
        click(v, R.id.key_three);
        click(v, R.id.key_zero);
        click(v, R.id.ok);
        // 12*60+30 = 750; the tap on the label changed nothing.
        assertEquals("time:7:" + (12 * 60 + 30), host.calls.get(host.calls.size() - 1));
    }

    @Test
    public void timeDialogCapsTheStartAtTheDayAndClearReportsNoTime() {
        // A start past 23:59 on a 24-hour clock opens as 23:59.
        TimeEditDialog dialog = host.show(TimeEditDialog.newInstance(host.getActivity(), host, 6, "time", false, 30 * 60));
        click(new DialogFragmentView(dialog), R.id.ok);
        assertEquals("time:6:1439", host.calls.get(host.calls.size() - 1));

        TimeEditDialog second = host.show(TimeEditDialog.newInstance(host.getActivity(), host, 8, "time", false, 600));
        // Clear reports the request code alone, with no minutes.
        click(new DialogFragmentView(second), R.id.clear);
        assertEquals("timeCleared:8", host.calls.get(host.calls.size() - 1));
    }

    @Test
    public void minuteDialogShiftsDigitsInFromTheRightAndReportsMinutes() {
        MinuteEditDialog dialog = host.show(MinuteEditDialog.newInstance(host, 4, "break", 45));
        DialogFragmentView v = new DialogFragmentView(dialog);
        click(v, R.id.key_one);
        click(v, R.id.key_two);
        click(v, R.id.key_zero);
        click(v, R.id.ok);
        // Typing 1, 2, 0 gives 120 minutes; the starting 45 does not appear in the result.
        assertEquals("time:4:120", host.calls.get(host.calls.size() - 1));
    }

    @Test
    public void countPickerStartsOnTheCountAndReportsTheValuePicked() {
        // This newInstance shows the dialog itself, so only an idle is needed; it starts at 4 and
        // the picker's range is 1 to 999.
        CountPickerDialog dialog = CountPickerDialog.newInstance(host, host.getFragmentManager(), 3, "count", 4, 1);
        DialogHost.idle();
        android.app.AlertDialog alert = (android.app.AlertDialog) dialog.getDialog();
        NumberPicker picker = findPicker(alert.getWindow().getDecorView());
        assertEquals(4, picker.getValue());
        assertEquals(1, picker.getMinValue());
        assertEquals(999, picker.getMaxValue());
        picker.setValue(12);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialogHost.idle();
        // contains is used rather than the last entry, so the check does not depend on other
        // callbacks arriving after the count.
        assertTrue(host.calls.contains("count:12"));
    }

    @Test
    public void countPickerKeepsThePickedValueWhenTheScreenTurns() {
        // A controller is kept here so the activity can be recreated later.
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        DialogHost turning = new DialogHost();
        screen.get().getSupportFragmentManager().beginTransaction().add(turning, "host").commitNow();
        CountPickerDialog dialog = CountPickerDialog.newInstance(turning, turning.getFragmentManager(), 3, "count", 4, 1);
        DialogHost.idle();
        findPicker(dialog.getDialog().getWindow().getDecorView()).setValue(12);

        // Recreating destroys and rebuilds the activity; the fragment manager restores the dialog,
        // and the loop below finds that restored instance.
        screen.recreate();
        DialogHost.idle();
        CountPickerDialog shown = null;
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof CountPickerDialog) {
                shown = (CountPickerDialog) f;
            }
        }
        // 12 was set before the rebuild and must survive it, rather than the starting 4.
        assertEquals(12, findPicker(shown.getDialog().getWindow().getDecorView()).getValue());
    }

    /**
     * Depth-first search that returns the first NumberPicker, or null if there is none.
     */
    private static NumberPicker findPicker(View v) {
        if (v instanceof NumberPicker) {
            return (NumberPicker) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                NumberPicker p = findPicker(g.getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
