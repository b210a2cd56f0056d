/*
 * Robolectric test that inserts a calendar through the content resolver, builds a LeftMenuListView
 * in a plain FragmentActivity and switches it to calendar check mode for the active calendar. It
 * then polls with UiWait until the menu's adapter holds a CalendarItem whose title contains the
 * new name and draws a row for it. The order matters: initContents comes before
 * setCalendarCheckMode, and the adapter is read only inside the poll because it may still be null
 * or empty right after the switch.
 */
package com.quatefen.open.view.sidemenu;

import android.content.ContentValues;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.view.adapters.model.CalendarItem;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The left side menu, in its calendar-set mode, lists the user's calendars as the provider holds
 * them, each with its check box.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuListsTest {

    @Test
    public void leftMenuListsTheCalendarsFromTheProvider() {
        // The DAO is used only for its content URI; the row itself goes in through the content
        // resolver, so the provider path the menu reads is the one that gets written.
        CalendarDao dao = DaoManager.getDao(QuatefenContract.Calendar.class);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContentValues v = new ContentValues();
        v.put("name", "Family");
        v.put("type", SourceType.QUATEFEN_CALENDARS.value());
        // The new calendar is marked as the user's own and as a main calendar, and not as invited.
        v.put("mine", 1);
        v.put("main", 1);
        v.put("invited", 0);
        v.put("events_timezone", "Asia/Tokyo");
        v.put("events_calendar_scale", "gregorian");
        activity.getContentResolver().insert(dao.getContentUri(), v);

        final LeftMenuListView list = new LeftMenuListView(activity);
        activity.setContentView(list);
        // initContents has to run before the mode switch, which then fills the list for the given
        // calendar.
        list.initContents();
        // As the side menu does for its main and calendar positions: the calendars shown with
        // the active calendar.
        CalendarId active = GeneralSettings.getInstance().getActiveCalendarId();
        assertNotNull("the app starts with an active calendar", active);
        // The mode takes the active calendar's type value and its row id.
        list.setCalendarCheckMode(active.type.value(), active.calendarValue);

        assertTrue("the calendar shows in the menu", UiWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is fetched on each poll, since it can change or be set after the
                // mode switch.
                return listsCalendar(list.getAdapter(), "Family");
            }
        }));
    }

    private static boolean listsCalendar(ListAdapter adapter, String name) {
        // A null adapter counts as not yet loaded, so the poll keeps waiting instead of failing.
        if (adapter == null) {
            return false;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The title is matched by substring, so a title that only contains the name also
            // counts.
            if (item instanceof CalendarItem && ((CalendarItem) item).title != null
                    && ((CalendarItem) item).title.contains(name)) {
                // The row is drawn with its name.
                return adapter.getView(i, null, null) != null;
            }
        }
        // Reached when no row matches yet; UiWait then tries again.
        return false;
    }
}
