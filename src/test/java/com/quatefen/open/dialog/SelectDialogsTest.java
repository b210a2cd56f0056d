/*
 * Opens each choosing dialog on the shared DialogHost, checks how it marks the current choice, and
 * reads the reported choice from the host's recorded calls. The input history test first fills the
 * internal provider with title and location rows at distinct times, to check filtering and
 * ordering. The tag list tests show the dialog both without a calendar and with one whose load is
 * cut short by closing the dialog. Separate tests cover a themed item list with no listener, and
 * the optional alert's check box and button.
 */
package com.quatefen.open.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.InputHistoryDao;
import com.quatefen.open.define.FieldKind;
import com.quatefen.open.providers.InternalProvider;
import com.quatefen.open.providers.TestProviders;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_ui.dialog.QuatefenAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The choosing dialogs (work type, time zone, input history, optional alert) open with their
 * layout, mark the current choice and hand the choice to the fragment that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectDialogsTest {

    private DialogHost host;

    @Before
    public void setUp() {
        host = DialogHost.start();
    }

    private static View root(android.support.v4.app.DialogFragment f) {
        return f.getDialog().getWindow().getDecorView();
    }

    @Test
    public void workTypeDialogChecksTheCurrentTypeAndReportsThePickedOne() {
        // The current work type passed in is 1.
        WorkTypeDialog dialog = host.show(WorkTypeDialog.newInstance(host, 1));
        ViewGroup list = (ViewGroup) root(dialog).findViewById(R.id.list);
        // At least three rows are needed, so that row 2 exists to tap.
        assertTrue(list.getChildCount() > 2);
        // One row per work type, the row id being the type; only the current one is checked.
        assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.radio)).isChecked());
        assertTrue(!((RadioButton) list.getChildAt(0).findViewById(R.id.radio)).isChecked());
        list.getChildAt(2).performClick();
        DialogHost.idle();
        // Tapping row 2 reports type 2, as the row index equals the type.
        assertEquals("type:2", host.calls.get(host.calls.size() - 1));
    }

    @Test
    public void timezoneDialogReportsThePickedZoneAndOffersClearingAGivenOne() {
        // "Asia/Tokyo" is passed as the current zone.
        TimezoneSelectDialog dialog = host.show(TimezoneSelectDialog.newInstance(host, "Asia/Tokyo"));
        View v = root(dialog);
        // A zone was given, so it can be cleared.
        assertEquals(View.VISIBLE, v.findViewById(R.id.delete).getVisibility());
        ListView list = (ListView) v.findViewById(R.id.list);
        assertTrue(list.getAdapter().getCount() > 0);
        // Taps the first row; any non-empty zone id is accepted, since the list's contents are not
        // fixed by this test.
        list.performItemClick(null, 0, 0);
        DialogHost.idle();
        String picked = host.calls.get(host.calls.size() - 1);
        assertTrue(picked, picked.startsWith("zone:") && picked.length() > "zone:".length());

        TimezoneSelectDialog second = host.show(TimezoneSelectDialog.newInstance(host, "Asia/Tokyo"));
        root(second).findViewById(R.id.delete).performClick();
        DialogHost.idle();
        assertEquals("zoneCleared", host.calls.get(host.calls.size() - 1));

        // Without a zone there is nothing to clear.
        TimezoneSelectDialog third = host.show(TimezoneSelectDialog.newInstance(host, null));
        // The button is INVISIBLE rather than GONE when there is no zone.
        assertEquals(View.INVISIBLE, root(third).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void inputHistoryDialogListsTheSavedTitlesAndReportsTheSelectedOne() {
        // The internal provider must be registered before the DAO inserts rows into it.
        Robolectric.setupContentProvider(InternalProvider.class, InternalContract.AUTHORITY);
        InputHistoryDao dao = (InputHistoryDao) DaoManager.getDao(InternalContract.InputHistory.class);
        InternalContract.InputHistory old = new InternalContract.InputHistory();
        old.type = FieldKind.TITLE.value();
        old.text = "Dentist";
        old.referenceTime = 1000L;
        dao.insert(RuntimeEnvironment.getApplication(), old);
        InternalContract.InputHistory recent = new InternalContract.InputHistory();
        recent.type = FieldKind.TITLE.value();
        recent.text = "Team meeting";
        recent.referenceTime = 2000L;
        dao.insert(RuntimeEnvironment.getApplication(), recent);
        InternalContract.InputHistory place = new InternalContract.InputHistory();
        place.type = FieldKind.LOCATION.value();
        place.text = "Office";
        place.referenceTime = 3000L;
        // Two title rows at 1000 and 2000 and one location row at 3000; the location row is the
        // newest but must be left out.
        dao.insert(RuntimeEnvironment.getApplication(), place);

        InputHistoryDialog dialog = host.show(InputHistoryDialog.newInstance(host, FieldKind.TITLE));
        // A further idle gives the list's loading another pass on the main looper before the rows
        // are counted.
        DialogHost.idle();
        ListView list = (ListView) root(dialog).findViewById(R.id.list);
        // Only titles, the most recently used first.
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is picked with its own item id and then confirmed with select; the reported title
        // is the one used at 2000.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        root(dialog).findViewById(R.id.select).performClick();
        DialogHost.idle();
        assertEquals("title:Team meeting", host.calls.get(host.calls.size() - 1));
    }

    @Test
    public void tagListDialogWithoutACalendarTakesAddAndOkAndCloses() {
        TagListEditDialog dialog = host.show(TagListEditDialog.newInstance(host, null));
        ((EditText) root(dialog).findViewById(R.id.tag_name_input)).setText("Office");
        root(dialog).findViewById(R.id.add).performClick();
        root(dialog).findViewById(R.id.ok).performClick();
        DialogHost.idle();
        // With no calendar, add and then ok close the dialog, so it is no longer added.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void tagListDialogClosedWhileItsCalendarLoadsLeavesTheScreenAsItIs() throws Exception {
        TestProviders.install(RuntimeEnvironment.getApplication());
        // A real calendar row gives the dialog something to load.
        long calendarId = TestProviders.insertCalendar(RuntimeEnvironment.getApplication(), "Home");
        TagListEditDialog dialog = TagListEditDialog.newInstance(host, calendarId);
        // opened, so the load starts, and closed before its result comes back
        host.getFragmentManager().beginTransaction().add(dialog, "tags").commitNow();
        // Added and removed at once, so the load is still pending when the dialog goes away.
        host.getFragmentManager().beginTransaction().remove(dialog).commitNow();
        CountDownLatch loaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this latch counts down only after
        // tasks queued before it on that executor have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Idling then delivers any result the load posted to the main thread, after the dialog is
        // already gone.
        DialogHost.idle();
        assertFalse(host.getActivity().isFinishing());
    }

    @Test
    public void themedItemListWithoutAListenerClosesOnARowTap() {
        AlertDialog alert = new QuatefenAlertDialog.ThemedAlertDialogBuilder(host.getActivity())
                .setItems(new CharSequence[]{"Day", "Week"}, null).create();
        alert.show();
        ListView list = (ListView) alert.getWindow().getDecorView().findViewById(android.R.id.list);
        list.performItemClick(null, 1, 1);
        DialogHost.idle();
        // Tapping row 1 closes the dialog even with no listener.
        assertFalse(alert.isShowing());
    }

    @Test
    public void optionalAlertShowsTheNeverAskCheckAndReportsCheckAndButton() {
        OptionalAlertDialogFragment dialog = host.show(OptionalAlertDialogFragment.show(host, 9,
                new OptionalAlertDialogFragment.Builder().setMessage("Use this calendar?").setPositiveButton(R.string.ok)));
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        CheckBox never = findCheckBox(alert.getWindow().getDecorView());
        assertNotNull("the host listens to the check, so the dialog offers it", never);
        never.performClick();
        // The check reports at once, before any idle.
        assertEquals("check:9:true", host.calls.get(host.calls.size() - 1));
        // clickShown is used because the themed alert shows its own button1 and hides the
        // framework's.
        DialogHost.clickShown(alert.getWindow().getDecorView(), android.R.id.button1);
        assertTrue(host.calls.contains("button:9:" + DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Depth-first search that returns the first CheckBox, or null if there is none.
     */
    private static CheckBox findCheckBox(View v) {
        if (v instanceof CheckBox) {
            return (CheckBox) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CheckBox c = findCheckBox(((ViewGroup) v).getChildAt(i));
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }
}
