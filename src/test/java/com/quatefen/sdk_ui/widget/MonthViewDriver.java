package com.quatefen.sdk_ui.widget;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.repository.EventRepository;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;

import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Test helper: a month view's event source and its drawing as the window does it. */
public class MonthViewDriver {

    /** The events of the month, as the event store returns them for a day range. */
    public static EventListCache monthEvents(final EventData... events) {
        return new EventListCache(new StubRepository(events));
    }

    /**
     * Measures, lays out and draws the view at 700 x 700; draws a second time once the event
     * cache holds lastDay (the first draw starts loading the weeks on screen).
     */
    public static ShadowCanvas drawMonth(JCalendar view, EventListCache cache, int lastDay) throws InterruptedException {
        view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 700, 700);
        view.draw(new Canvas(Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < 100 && cache.findEntry(lastDay, false, false) == null; i++) {
            Thread.sleep(50);
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** Hands out the given events for any day range they touch. */
    public static class StubRepository implements EventRepository {
        private final EventData[] events;

        StubRepository(EventData... events) {
            this.events = events;
        }

        @Override
        public Collection<BaseEntity> getEventsInRange(int first, int last) {
            List<BaseEntity> result = new ArrayList<>();
            for (EventData e : events) {
                if (e.expandEndDay >= first && e.expandBeginDay <= last) {
                    result.add(e);
                }
            }
            return result;
        }

        @Override public Collection<BaseEntity> getEvents() { return getEventsInRange(Integer.MIN_VALUE, Integer.MAX_VALUE); }
        @Override public Collection<BaseEntity> getEventsFrom(long from) { return new ArrayList<>(); }
        @Override public Collection<BaseEntity> getEventsPage(int page, int duration) { return getEventsInRange(page, duration); }
        @Override public void addListener(Listener listener) { }
        @Override public void removeListener(Listener listener) { }
        @Override public boolean isReady(android.content.Context context) { return true; }
        @Override public QueryBuilder getQueryBuilder() { return null; }
    }
}
