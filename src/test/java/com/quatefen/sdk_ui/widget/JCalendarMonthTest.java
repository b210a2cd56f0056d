/*
 * Draws May 2024 in a JCalendar under Robolectric's legacy graphics and checks where the
 * ShadowCanvas recorded the text. Events come from MonthViewDriver's stub repository. drawMonth
 * measures, lays out and draws the view at 700 x 700, waits for the cache to reach 31 May, then
 * draws again. After that, the view's CalendarLayout for the month gives the cells and day buckets
 * to compare against. A second test parcels the saved state into a fresh view and checks that it
 * lays May out from Sunday, and a third checks the title text size the layout derives from the
 * cell size and the text scale.
 */
package com.quatefen.sdk_ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Parcel;
import android.view.View;

import com.quatefen.sdk_common.model.StartDayOfWeek;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.view.refill.CalendarDate;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.YearMonth;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * The month calendar view draws a month from the event data: day numbers in the cells of the grid
 * the week start gives, and each event's title in the cell of its day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class JCalendarMonthTest {

    @Before
    public void startThemes() {
        // as the application does at start-up
        ThemeManager.getInstance().init(RuntimeEnvironment.getApplication(), false);
    }

    /**
     * Months count from 0, so day(4, 1) is 1 May 2024.
     */
    private static int day(int month, int dayOfMonth) {
        return new CalendarDate(2024, month, dayOfMonth).toDayNumber();
    }

    /**
     * Timed events here last 60 minutes; a null beginMinute makes the event untimed, with no end.
     */
    private static EventData event(long id, String title, int firstDay, int lastDay, Integer beginMinute, boolean holiday) {
        EventData e = new EventData();
        e.id = id;
        e.eventId = id;
        e.title = title;
        e.expandBeginDay = firstDay;
        e.expandEndDay = lastDay;
        e.beginMinute = beginMinute;
        e.endMinute = beginMinute == null ? null : beginMinute + 60;
        e.holiday = holiday;
        e.important = false; // as EventDataDao reads a missing flag
        e.calendarType = "events";
        return e;
    }

    /**
     * Returns the rounded position of the first recorded draw of exactly this text, or null if it
     * was never drawn; only the first match is looked at.
     */
    private static Point2 drawnAt(ShadowCanvas canvas, String text) {
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent ev = canvas.getDrawnTextEvent(i);
            if (text.equals(ev.text)) {
                return new Point2(Math.round(ev.x), Math.round(ev.y));
            }
        }
        return null;
    }

    /**
     * On failure the message names what was not drawn, or where it was drawn and the rectangle of
     * the expected cell.
     */
    private static void assertInCellOf(CalendarLayout layout, int julianDay, Point2 p, String what) {
        assertNotNull(what + " was not drawn", p);
        RectF cell = layout.getCellRect(new RectF(), layout.getCellPoint(julianDay));
        assertTrue(what + " at " + p.x + "," + p.y + " is not in its day's cell " + cell, cell.contains(p.x, p.y));
    }

    @Test
    public void drawsTheEventsOfTheMonthInTheCellsOfTheirDays() throws Exception {
        EventListCache cache = MonthViewDriver.monthEvents(
                event(1, "Meeting", day(4, 20), day(4, 20), 600, false),
                event(2, "Trip", day(4, 13), day(4, 15), null, false),
                event(3, "Holiday", day(4, 3), day(4, 3), null, true));
        JCalendar view = new JCalendar(RuntimeEnvironment.getApplication());
        view.setEventListLoader(cache);
        view.setDisplayEventDetail(true);
        view.setStartDayOfWeek(StartDayOfWeek.MONDAY);
        view.setYearAndMonth(2024, 4);

        // 31 May, the last day of the month on screen, is the day to wait for.
        ShadowCanvas canvas = MonthViewDriver.drawMonth(view, cache, day(4, 31));
        CalendarLayout layout = view.getCache(new YearMonth(2024, 4));

        // Monday start: 1 May 2024 (a Wednesday) is the third cell of the first row
        assertEquals(2, layout.getCellPoint(day(4, 1)).x);
        assertEquals(0, layout.getCellPoint(day(4, 1)).y);
        assertInCellOf(layout, day(4, 1), drawnAt(canvas, "1"), "day 1");
        assertInCellOf(layout, day(4, 31), drawnAt(canvas, "31"), "day 31");
        // each event's title is drawn in the cell of its (first) day
        assertInCellOf(layout, day(4, 20), drawnAt(canvas, "Meeting"), "Meeting");
        assertInCellOf(layout, day(4, 13), drawnAt(canvas, "Trip"), "Trip");
        // the day buckets the view drew from hold the events on their days
        DayBucket trip = layout.dayBuckets.get(day(4, 14));
        assertEquals("Trip", titles(trip).get(0));
        // The holiday's bucket has hasRepeats set, and a day without events still has a bucket,
        // just an empty one.
        assertTrue(layout.dayBuckets.get(day(4, 3)).hasRepeats);
        assertEquals(0, layout.dayBuckets.get(day(4, 21)).getItemCount());
    }

    @Test
    public void weekStartMovesTheFirstDayAndTheSavedStateKeepsIt() {
        JCalendar view = new JCalendar(RuntimeEnvironment.getApplication());
        view.setStartDayOfWeek(StartDayOfWeek.SUNDAY);
        view.setYearAndMonth(2024, 4);
        view.setDisplayRokuyo(true);
        view.setTextScale(1.25f);

        // save, parcel and restore into a new view
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(view.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        JCalendar restored = new JCalendar(RuntimeEnvironment.getApplication());
        restored.onRestoreInstanceState(parcel.readParcelable(JCalendar.class.getClassLoader()));
        parcel.recycle();

        // Saving the restored view again exposes the restored fields so they can be checked.
        JCalendar.SavedState state = (JCalendar.SavedState) restored.onSaveInstanceState();
        assertEquals(Integer.valueOf(2024), state.year);
        assertEquals(Integer.valueOf(4), state.month);
        assertEquals(StartDayOfWeek.SUNDAY, state.startDayOfWeek);
        assertTrue(state.displayRokuyo);
        assertEquals(1.25f, state.textScale, 0f);

        // the restored view lays the month out from Sunday: 1 May is the fourth cell
        restored.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        restored.layout(0, 0, 700, 700);
        restored.draw(new Canvas(Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888)));
        CalendarLayout layout = restored.getCache(new YearMonth(2024, 4));
        assertEquals(3, layout.getCellPoint(day(4, 1)).x);
        // Cell (0, 0) is the Sunday before Wednesday 1 May: three days back is 28 April, which
        // day(3, 28) gives.
        assertEquals(day(3, 28), (int) layout.getJulianDay(new Point2(0, 0)));
    }

    @Test
    public void theTextScaleEnlargesTheEventTitlesOnce() throws Exception {
        JCalendar view = new JCalendar(RuntimeEnvironment.getApplication());
        view.setYearAndMonth(2024, 4);
        view.setTextScale(1.2f);
        // With no events, the title size depends only on the cell size and the scale.
        EventListCache noEvents = MonthViewDriver.monthEvents();
        view.setEventListLoader(noEvents);
        MonthViewDriver.drawMonth(view, noEvents, day(4, 31));
        // The 700 px width split over seven day columns is where the 100 px cells come from.
        CalendarLayout layout = view.getCache(new YearMonth(2024, 4));

        // cells of 100 px start the titles at 10 × 4/3, scaled by 1.2 once: 16
        assertEquals(16f, layout.textSizePx, 0.01f);
    }

    /**
     * Casts every item to EventItem, so it only suits buckets that hold plain events, as in these
     * tests.
     */
    private static List<String> titles(DayBucket bucket) {
        List<String> titles = new ArrayList<>();
        for (SortableItem item : bucket.getItemList()) {
            titles.add(((EventItem) item).title);
        }
        return titles;
    }
}
