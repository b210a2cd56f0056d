/*
 * Groups the listener interfaces that list rows and sections use to pass taps and requests upward;
 * MultiListAdapter implements EventActionListener and forwards its calls to the host fragment.
 */
package com.quatefen.open.view.adapter;

import com.quatefen.open.define.CalendarId;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventLink;

public interface ViewCallbacks {

    /**
     * Two requests from a list's footer row: show the whole list, and open the display settings.
     */
    public static interface RefreshListener {
        void showTasks();

        void openDisplaySettings();
    }

    public static interface MarketNotificationListener {
        void onMarketNotification(final String siteName, ViewMarketNotification notification);
    }

    public static interface CalendarNameListener {
        void onCalendarName(CalendarId calendarId, String calendarName);
    }

    /**
     * Two requests: one to show the important events, one to show the tasks.
     */
    public static interface DualActionListener {
        void showImportantEvents();

        void showTasks();
    }

    public static interface CalendarSelectListener {
        void onCalendarSelected(CalendarId id);
    }

    public static interface CalendarTitleListener {
        void onCalendarTitle(CalendarId id, String title);
    }

    /**
     * Pairs a source calendar and a target calendar with a label and an optional integer value.
     */
    public static interface CalendarPairIntListener {
        void onCalendarPair(CalendarId from, CalendarId to, String text, Integer value);
    }

    /**
     * The same pairing as CalendarPairIntListener, but it carries a toggled boolean.
     */
    public static interface CalendarPairBoolListener {
        void onCalendarPairToggled(CalendarId from, CalendarId to, String text, boolean value);
    }

    /**
     * イベント関連アクション
     */
    public static interface EventActionListener {
        /**
         * MultiListAdapter's implementation of this overload does nothing.
         */
        void onEventAction(int action, EntryKind kind);

        /**
         * MultiListAdapter forwards only the event argument and ignores the id, the color key and
         * the time bounds.
         */
        void onEventAction(long calendarId, String colorKey, Long dtstart, Long dtend, EventData event);

        void onPasonaEventAction(QuatefenContract.PasonaEvent pasonaEvent);

        void onEventLinkAction(EventLink link);
    }

}
