/*
 * Checks how event items are grouped and ordered, using events built by hand instead of read from
 * storage. DayBucket collects the items of one day number, sorts them, keeps a single copy of a
 * duplicate and carries day flags. EventItem supplies the time comparators and the cell label.
 * EventListCache, fed by MonthViewDriver's stub repository, loads a range of days and hands out
 * one bucket per loaded day, and EventListMap exposes those buckets by day number.
 */
package com.quatefen.sdk_ui.view.refill.eventlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.widget.MonthViewDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The order of events in a day and in the time lists, the day buckets and the day cache. */
@RunWith(RobolectricTestRunner.class)
public class EventListRulesTest {
    /**
     * A fixed day number; the tests use only it and small offsets from it.
     */
    private static final int DAY = 2460450;

    /**
     * Builds a minimal event covering days first to last. A null beginMinute makes it untimed,
     * with a null end and a null start instant. Otherwise it lasts 30 minutes, and its start
     * instant is beginMinute × 1,000,000, which keeps the instants in the same order as the
     * minutes.
     */
    private static EventData event(long id, String title, int first, int last, Integer beginMinute) {
        EventData e = new EventData();
        e.id = id;
        e.eventId = id;
        e.title = title;
        e.expandBeginDay = first;
        e.expandEndDay = last;
        e.beginMinute = beginMinute;
        e.endMinute = beginMinute == null ? null : beginMinute + 30;
        e.expandBegin = beginMinute == null ? null : 1_000_000L * beginMinute;
        e.begin = e.expandBegin;
        e.important = false;
        e.calendarType = "events";
        return e;
    }

    /**
     * Collects titles in iteration order, so that an ordering can be compared as a single list.
     */
    private static List<String> titles(Iterable<? extends SortableItem> items) {
        List<String> titles = new ArrayList<>();
        for (SortableItem item : items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void dayBucketOrdersUntimedFirstThenByStartAndFlagsHolidaysAndDiaries() {
        DayBucket bucket = new DayBucket(DAY);
        bucket.addItem(new EventItem(event(1, "late", DAY, DAY, 18 * 60)));
        bucket.addItem(new EventItem(event(2, "early", DAY, DAY, 9 * 60 + 30)));
        bucket.addItem(new EventItem(event(3, "all day", DAY, DAY, null)));
        EventItem same = new EventItem(event(2, "early", DAY, DAY, 9 * 60 + 30));
        // Same id and times as the second event but a new instance; the bucket must not list it
        // twice.
        bucket.addItem(same);

        assertEquals(Arrays.asList("all day", "early", "late"), titles(bucket.getItemList()));
        // hours of the last timed event added: 9:30 - 10:00
        assertEquals(Integer.valueOf(9), bucket.startHour);
        assertEquals(Integer.valueOf(10), bucket.endHour);
        // Neither flag is set while the bucket holds only plain events.
        assertFalse(bucket.hasRepeats);
        assertFalse(bucket.hasDiary);

        EventData holiday = event(4, "holiday", DAY, DAY, null);
        holiday.holiday = true;
        EventData diary = event(5, "diary", DAY, DAY, null);
        diary.kind = "diary";
        bucket.addItem(new EventItem(holiday));
        bucket.addItem(new EventItem(diary));
        // Once a holiday and a diary-kind event have been added, both flags are set.
        assertTrue(bucket.hasRepeats);
        assertTrue(bucket.hasDiary);
    }

    @Test
    public void dayBucketHoldsAReusedPasonaItemOnce() {
        QuatefenContract.PasonaEvent work = new QuatefenContract.PasonaEvent(DAY);
        work.rowId = 7L;
        // getOrCreate is called twice with the same row; after both adds the bucket counts one
        // item, and removing the first instance through getItems succeeds.
        PasonaEventItem item = PasonaEventItem.getOrCreate(work);
        DayBucket bucket = new DayBucket(DAY);
        bucket.addItem(item);
        bucket.addItem(PasonaEventItem.getOrCreate(work));

        assertEquals(1, bucket.getItemCount());
        assertTrue(bucket.getItems().remove(item));
    }

    @Test
    public void dayBucketKeepsTwoWorkTimeItemsOfOneDayAndTypeAndFindsEach() throws Exception {
        // The two timestamps differ by 3,600,000 ms, one hour; both go into the bucket of leave's
        // day, and the test expects neither one to displace the other.
        WorkTimeEvent leave = new WorkTimeEvent(new EventLink(new JSONObject("{\"title\":\"Leave\",\"milliseconds\":1700000000000}")));
        WorkTimeEvent visit = new WorkTimeEvent(new EventLink(new JSONObject("{\"title\":\"Visit\",\"milliseconds\":1700003600000}")));
        DayBucket bucket = new DayBucket(leave.getDay());
        bucket.addItem(leave);
        bucket.addItem(visit);

        assertEquals(2, bucket.getItemCount());
        assertTrue(bucket.getItems().contains(leave));
        assertTrue(bucket.getItems().contains(visit));
    }

    @Test
    public void timeOrderIsEarliestFirstWithUntimedLastAndLatestFirstIsItsReverse() {
        List<EventItem> items = new ArrayList<>(Arrays.asList(
                new EventItem(event(1, "noon", DAY, DAY, 12 * 60)),
                new EventItem(event(2, "untimed", DAY, DAY, null)),
                new EventItem(event(3, "morning", DAY, DAY, 8 * 60))));
        // TIME_ORDER puts 8:00 (480) before 12:00 (720) and the untimed event after both;
        // LATEST_FIRST gives the exact reverse, so the untimed event comes first.
        Collections.sort(items, EventItem.TIME_ORDER);
        assertEquals(Arrays.asList("morning", "noon", "untimed"), titles(items));
        Collections.sort(items, EventItem.LATEST_FIRST);
        assertEquals(Arrays.asList("untimed", "noon", "morning"), titles(items));
    }

    @Test
    public void emptyColourColumnsOfADecoratedEventReadAsNoColour() {
        EventData e = event(6, "marked", DAY, DAY, null);
        // Empty colour columns are expected to read as no colour: a null colorValue in the
        // appearance and a null alpha in the mark, while the non-empty background hex is parsed to
        // 0xFF0000FF in the mark's red field.
        e.decoColorArgb = "";
        e.decoMarkText = "A";
        e.decoMarkColorArgbFrame = "";
        e.decoMarkColorArgbBackground = "FF0000FF";
        EventLabel label = new EventItem(e).toCell();
        assertEquals("A", label.mark.name);
        assertNull(label.mark.colorArgb.alpha);
        assertEquals(Integer.valueOf(0xFF0000FF), label.mark.colorArgb.red);
        assertNull(com.quatefen.sdk_ui.util.EventAppearanceCache.getAppearance(e).colorValue);
    }

    @Test
    public void cacheLoadsTheRangeAndKeepsDaysOutsideItApart() {
        // The spanning event covers four days, starting the day after the inside event.
        EventListCache cache = MonthViewDriver.monthEvents(
                event(1, "inside", DAY + 1, DAY + 1, 600),
                event(2, "spanning", DAY + 2, DAY + 5, null));

        // prefetch from DAY with 3 returns true, and the checks below show that the loaded days
        // reach DAY+3 but not DAY+4.
        assertTrue(cache.prefetch(DAY, 3, false, false));
        assertEquals(Arrays.asList("inside"), titles(cache.findEntry(DAY + 1, false, false).getItemList()));
        assertEquals(Arrays.asList("spanning"), titles(cache.findEntry(DAY + 3, false, false).getItemList()));
        // A loaded day with no events still has an entry.
        assertNotNull(cache.findEntry(DAY, false, false));
        // day DAY+4 came only with the spanning event: it is out of the loaded range
        assertNull(cache.findEntry(DAY + 4, false, false));
        // Setting the last flag to true still finds nothing outside the loaded range.
        assertNull(cache.findEntry(DAY + 4, false, true));

        // the day view of the cache, as the month painter reads it
        EventListMap map = new EventListMap(cache);
        // EventListMap reads the same buckets by day number and gives null for a day the cache did
        // not load.
        assertEquals(1, map.get(DAY + 2).getItemCount());
        assertNull(map.get(DAY + 4));
    }
}
