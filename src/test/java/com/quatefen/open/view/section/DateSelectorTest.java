package com.quatefen.open.view.section;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The time view's day selector, refreshed around a day, lists 20 days before and after it
 * between a leading and a trailing terminus (no endless loading of pages on its own).
 */
@RunWith(RobolectricTestRunner.class)
public class DateSelectorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refreshListsTheDaysAroundTheSelectionBetweenTwoTermini() {
        // As the time view builds it (TimeviewPanel).
        final SelectorAdapter adapter = new SelectorAdapter(app);
        ListView list = new ListView(app);
        list.setAdapter(adapter);
        adapter.setHeaderView(list);
        final int day = QuatefenDateUtils.getTodayJulianDay();
        adapter.setSelectedDate(day);
        adapter.refresh();

        // the termini are set around the new days once the list has settled (200 ms later)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(41 + 2, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof DateListAdapter.LeadingItem);
        assertTrue(adapter.getItem(adapter.getCount() - 1) instanceof DateListAdapter.TrailingItem);
        assertEquals(day - 20, adapter.getItem(0).toDayNumber());
        assertEquals(day + 20, adapter.getItem(adapter.getCount() - 1).toDayNumber());
        assertEquals(day - 20, adapter.getItem(1).toDayNumber());
        assertEquals(day + 20, adapter.getItem(adapter.getCount() - 2).toDayNumber());
    }
}
