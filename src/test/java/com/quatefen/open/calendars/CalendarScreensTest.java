/*
 * Drives the calendar screens as real activities built by Robolectric against a freshly started
 * provider, and checks the stored calendar rows after each step. One test follows a single
 * calendar row through create, show, rename, make default and delete, and checks that the row id
 * stays the same throughout. The other test checks that the editor refuses an empty name and a
 * 201-character name with the matching alert, and saves nothing. Private helpers open the detail
 * screen for an id, look up a row by its exact name, and read and dismiss the editor's alert
 * dialog.
 */
package com.quatefen.open.calendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * J4: a calendar is created and renamed on the edit screen, shown on the detail screen, made the
 * default calendar on the confirmation screen, and once deleted the detail screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from a freshly set-up provider, so names like "Team" are not left over
        // from an earlier test.
        com.quatefen.open.ProviderStartup.fresh(app);
    }

    @Test
    public void aCalendarIsCreatedRenamedMadeDefaultAndDeleted() {
        // created: the editor opened without an id (MainFragment's "new calendar")
        CalendarEditActivity create = Robolectric.buildActivity(CalendarEditActivity.class,
                new Intent(app, CalendarEditActivity.class)).setup().get();
        ((EditText) create.findViewById(R.id.calendar_name)).setText("Team");
        create.findViewById(R.id.create).performClick();
        // UiWait.until polls until the row can be found, because the save may finish after the
        // click returns.
        assertTrue(UiWait.until(() -> findByName("Team") != null));
        // This row id is the key used by every later step, including the rename check, which
        // expects the same id.
        final long id = findByName("Team").rowId;

        // shown on the detail screen (the intent MainFragment sends)
        CalendarDetailActivity detail = openDetail(id);
        assertEquals("Team", ((TextView) detail.findViewById(R.id.calendar_name)).getText().toString());

        // renamed: the editor opened with its id
        Intent edit = new Intent(app, CalendarEditActivity.class);
        edit.putExtra("id", id);
        CalendarEditActivity rename = Robolectric.buildActivity(CalendarEditActivity.class, edit).setup().get();
        EditText name = (EditText) rename.findViewById(R.id.calendar_name);
        // The test waits for the stored name to load into the field before typing; typing sooner
        // could be overwritten when the loaded name arrives.
        assertTrue(UiWait.until(() -> "Team".equals(name.getText().toString())));
        name.setText("Team A");
        rename.findViewById(R.id.edit).performClick();
        assertTrue(UiWait.until(() -> findByName("Team A") != null));
        assertNull(findByName("Team"));
        // Renaming updates the existing row rather than adding a new one, so the id is unchanged.
        assertEquals(id, (long) findByName("Team A").rowId);

        // made default on the confirmation screen (CalendarHelper's intent)
        Intent ask = new Intent(app, ChangeDefaultCalendarActivity.class);
        // This screen reads a CalendarId under "calendar_id", unlike the edit and detail screens,
        // which take a bare long under "id".
        ask.putExtra("calendar_id", new CalendarId(CalendarType.QUATEFEN_CALENDARS, id));
        ChangeDefaultCalendarActivity makeDefault = Robolectric.buildActivity(ChangeDefaultCalendarActivity.class, ask).setup().get();
        makeDefault.findViewById(R.id.yes).performClick();
        assertTrue(makeDefault.isFinishing());
        // Tapping yes both closes the screen and stores this calendar as the primary calendar id.
        assertEquals(new CalendarId(CalendarType.QUATEFEN_CALENDARS, id), GeneralSettings.getInstance().getPrimaryCalendarId());

        // deleted: the detail screen no longer opens
        app.getContentResolver().delete(Uri.parse("content://" + AppBuildConfig.providerAuthorityQuatefen + "/calendar/" + id), null, null);
        assertNull(findByName("Team A"));
        // Opening the detail screen for an id with no row finishes it at once.
        assertTrue(openDetail(id).isFinishing());
    }

    @Test
    public void anEmptyOrTooLongNameIsRefused() {
        CalendarEditActivity create = Robolectric.buildActivity(CalendarEditActivity.class,
                new Intent(app, CalendarEditActivity.class)).setup().get();
        create.findViewById(R.id.create).performClick();
        // An empty name shows the missing-name alert; alertText also dismisses that alert so the
        // next check sees only the new one.
        assertEquals(app.getString(R.string.calendars__error_name_missing), alertText(create));

        // 201 characters is one past the limit of 200 that appears in the length error message.
        StringBuilder longName = new StringBuilder();
        for (int i = 0; i < 201; i++) {
            longName.append('a');
        }
        ((EditText) create.findViewById(R.id.calendar_name)).setText(longName);
        create.findViewById(R.id.create).performClick();
        assertEquals(app.getString(R.string.calendars__error_name_length, 200), alertText(create));
        // After a refusal the editor stays open and no row with that name is written.
        assertFalse(create.isFinishing());
        assertNull(findByName(longName.toString()));
    }

    private CalendarDetailActivity openDetail(long id) {
        Intent intent = new Intent(app, CalendarDetailActivity.class);
        intent.putExtra("id", id);
        return Robolectric.buildActivity(CalendarDetailActivity.class, intent).setup().get();
    }

    /**
     * Returns the first row whose name matches exactly, or null when there is none.
     */
    private QuatefenContract.Calendar findByName(String name) {
        List<QuatefenContract.Calendar> rows = DaoManager.getDao(QuatefenContract.Calendar.class)
                .query(app, "name=?", new String[]{name}, null).getEntities(true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Waits for the alert fragment, which is tagged with its class name, and reads its "message"
     * argument. It then removes the fragment with commitNow, so a later call cannot find the old
     * alert.
     */
    private static String alertText(CalendarEditActivity activity) {
        String tag = com.quatefen.sdk_ui.dialog.JAlertDialogFragment.class.getName();
        assertTrue(UiWait.until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
        android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        CharSequence message = f.getArguments().getCharSequence("message");
        activity.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        return message == null ? null : message.toString();
    }
}
