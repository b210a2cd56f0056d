/*
 * Checks that GeneralSettings stores the active calendar ids and the per-calendar notice switches.
 * The shared instance is initialised with the Robolectric application before each test. A Google
 * calendar id is stored as a plain number and read back as a CalendarId of the Google type. Both 0
 * and null read back as none.
 */
package com.quatefen.open.prefs;

import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_common.model.CalendarType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J9: the general settings store keeps the chosen calendars and per-calendar notices.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {
    private GeneralSettings settings;

    @Before
    public void setUp() {
        settings = GeneralSettings.getInstance();
        // The shared instance is initialised with the application before each test, so its storage
        // is ready for the calls below.
        settings.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void chosenCalendarsAreKeptAndCleared() {
        CalendarId id = new CalendarId(CalendarType.QUATEFEN_CALENDARS, 42L);
        // An app calendar id is read back equal to the one set.
        settings.setActiveCalendarId(id);
        assertEquals(id, settings.getActiveCalendarId());

        // a Google calendar id of 0 counts as none
        settings.setActiveGoogleCalendarId(0L);
        assertNull(settings.getActiveGoogleCalendarId());
        settings.setActiveGoogleCalendarId(7L);
        assertEquals(new CalendarId(CalendarType.GOOGLE_CALENDARS, 7L), settings.getActiveGoogleCalendarId());
        // Null also clears the id set just before it.
        settings.setActiveGoogleCalendarId(null);
        assertNull(settings.getActiveGoogleCalendarId());
    }

    @Test
    public void calendarNoticesAreOnUntilTurnedOff() {
        // Notices default to on for a calendar never set. Turning off calendar 5 leaves calendar 6
        // on.
        assertTrue(settings.isCalendarNotificationEnabled(5L));
        settings.setCalendarNotificationEnabled(5L, false);
        assertFalse(settings.isCalendarNotificationEnabled(5L));
        assertTrue(settings.isCalendarNotificationEnabled(6L));
    }
}
