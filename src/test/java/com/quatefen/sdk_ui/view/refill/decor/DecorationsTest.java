/*
 * Checks the values the month cells decorate days with, under Robolectric's legacy graphics so
 * that a ShadowCanvas records the drawn text. Rokuyo names and old-calendar dates come from static
 * helpers keyed by day number, and the count-badge and overflow rules come from CalendarLayout
 * fields alone. Week numbers are found by drawing a Monday-start May 2024 through MonthViewDriver
 * and matching the drawn text to cells. The icon test puts a bitmap into BitmapCache so that
 * EventIconDrawer draws it from the cache. Every test runs with the default time zone pinned, and
 * the zone is restored afterwards.
 */
package com.quatefen.sdk_ui.view.refill.decor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.model.StartDayOfWeek;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.view.refill.CalendarDate;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.YearMonth;
import com.quatefen.sdk_ui.view.refill.eventlist.EventLabel;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;
import com.quatefen.sdk_ui.widget.JCalendar;
import com.quatefen.sdk_ui.widget.MonthViewDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The values the cell decorations show: rokuyo, old-calendar dates, week numbers, event counts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DecorationsTest {
    private Context context;
    private TimeZone zone;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ThemeManager.getInstance().init(context, false);
        // The machine's zone is kept so tearDown can restore it; the default is then fixed so that
        // any code here reading it sees the same zone on every machine.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @After
    public void tearDown() {
        // The default zone is process-wide and would otherwise carry over into later tests.
        TimeZone.setDefault(zone);
    }

    /**
     * Months count from 0, as day(2024, 0, 1) for 1 January shows; the result is the CalendarDate
     * day number that the helpers and layouts are keyed by.
     */
    private static int day(int year, int month, int dayOfMonth) {
        return new CalendarDate(year, month, dayOfMonth).toDayNumber();
    }

    @Test
    public void rokuyoAndOldCalendarFollowTheLunarDate() {
        // 1 Jan 2024 is lunar 11/20 (赤口), 2 Jan lunar 11/21 (先勝); 10 Feb 2024 is lunar New Year
        assertEquals("赤口", RokuyoCalculator.getRokuyoName(context, day(2024, 0, 1)));
        assertEquals("先勝", RokuyoCalculator.getRokuyoName(context, day(2024, 0, 2)));
        // 6 January is four days on from 先勝, which is where the six-name cycle reaches 大安.
        assertEquals("大安", RokuyoCalculator.getRokuyoName(context, day(2024, 0, 6)));
        // formatInfo writes the lunar month and day joined by a dot, with no zero padding, so
        // lunar New Year reads 1.1.
        assertEquals("11.20", InfoTextFormatter.formatInfo(context, day(2024, 0, 1)));
        assertEquals("1.1", InfoTextFormatter.formatInfo(context, day(2024, 1, 10)));
    }

    @Test
    public void eventCountBadgeOrOverflowMarkFollowTheCountSettings() {
        CalendarLayout layout = new CalendarLayout();
        // With two event rows a cell fits two events, so 2 is the last count that is not an
        // overflow and 3 is the first that is.
        layout.maxEventRows = 2;
        // type 1: a count badge, always (mode 1) or only when the events overflow the cell (mode 0)
        layout.eventCountViewType = 1;
        layout.eventCountViewMode = 1;
        assertTrue(layout.isCountVisible(1));
        // Even in mode 1, a day with no events gets no badge.
        assertFalse(layout.isCountVisible(0));
        // Under type 1 the badge stands in for the overflow mark, so five events still report no
        // hidden events.
        assertFalse(layout.hasHiddenEvents(5));
        layout.eventCountViewMode = 0;
        assertFalse(layout.isCountVisible(2));
        assertTrue(layout.isCountVisible(3));
        // type 0: no badge, an overflow mark once the events do not fit
        layout.eventCountViewType = 0;
        assertFalse(layout.isCountVisible(3));
        assertFalse(layout.hasHiddenEvents(2));
        assertTrue(layout.hasHiddenEvents(3));
    }

    @Test
    public void weekNumbersAreDrawnOnceAWeekInTheFirstColumn() throws Exception {
        JCalendar view = new JCalendar(context);
        view.setStartDayOfWeek(StartDayOfWeek.MONDAY);
        view.setDisplayWeekNumber(true);
        // Month 4 is May; with a Monday start, the first column holds the Mondays, where the week
        // numbers go.
        view.setYearAndMonth(2024, 4);
        // An empty cache still has to load, so drawMonth waits for it to hold 31 May before
        // drawing the second time.
        EventListCache noEvents = MonthViewDriver.monthEvents();
        view.setEventListLoader(noEvents);
        ShadowCanvas canvas = MonthViewDriver.drawMonth(view, noEvents, day(2024, 4, 31));
        CalendarLayout layout = view.getCache(new YearMonth(2024, 4));

        // Monday 6 May 2024 is in week 19, Monday 20 May in week 21; Tuesday 7 May gets none
        assertTrue(drawnIn(canvas, layout, day(2024, 4, 6), "19"));
        assertTrue(drawnIn(canvas, layout, day(2024, 4, 20), "21"));
        assertFalse(drawnIn(canvas, layout, day(2024, 4, 7), "19"));
        // getDayFlag is expected to be 1 for Monday 27 May, a first-column day, and 0 for Tuesday
        // 28 May.
        assertEquals(1, layout.getDayFlag(day(2024, 4, 27)));
        assertEquals(0, layout.getDayFlag(day(2024, 4, 28)));
    }

    @Test
    public void aCustomIconIsDrawnFromItsUrl() {
        // a label whose icon is a URL (as an event's decoration icon gives), its image already loaded
        String url = "http://127.0.0.1:1/icons/star.png";
        Bitmap star = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        // The cache entry is keyed by the same URI and a 96 x 96 request; the test expects the
        // drawer to draw this bitmap instead of fetching the URL.
        BitmapCache.getInstance().putBitmap(CacheStore.ImageSourceType.ONLINE, new CacheStore.CacheRequest(Uri.parse(url), 96, 96), star);
        final List<Bitmap> drawn = new ArrayList<>();
        // The canvas subclass records each drawBitmap(Bitmap, Matrix, Paint) call instead of
        // drawing, so the test can see which bitmap the drawer chose.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                drawn.add(bitmap);
            }
        };

        // Both constructor arguments of the drawer are null; the call returns the size it drew at,
        // which is expected to be the 40 passed in.
        Float size = new EventIconDrawer(null, null).drawDrawableIcon(context, canvas, new CalendarLayout(),
                new EventLabel(new EventIcon(url)), 10, 10, 40, 40, false);

        assertEquals(40f, size, 0f);
        assertEquals(1, drawn.size());
        // assertSame expects the very instance that was put in the cache, not a copy.
        assertSame(star, drawn.get(0));
    }

    /**
     * Finds the day's cell rectangle from the layout, then scans the recorded text for this string
     * drawn at a point inside that rectangle; the same text drawn in any other cell does not
     * count.
     */
    private static boolean drawnIn(ShadowCanvas shadow, CalendarLayout layout, int julianDay, String text) {
        RectF cell = layout.getCellRect(new RectF(), layout.getCellPoint(julianDay));
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent ev = shadow.getDrawnTextEvent(i);
            if (text.equals(ev.text) && cell.contains(ev.x, ev.y)) {
                return true;
            }
        }
        return false;
    }
}
