/*
 * Chooses each list row's view helper from the EventData kind string alone, looked up in the
 * EventKind table, and uses fixed WORK_TIME and PEC helpers for PasonaEvent and EventLink rows.
 * createView, bindView and getEventColor run the same lookup, so an entity is bound by the helper
 * that created its view. The int getters return the chosen KindViewType ordinal, which stays below
 * getViewType(). Id and calendar type play no part, and the helpers live in enum constants shared
 * by every instance of this router.
 */
package com.quatefen.open.eventlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.eventlist2.BlankItemRenderer;
import com.quatefen.open.eventlist2.CalendarItemRenderer;
import com.quatefen.open.eventlist2.DayEventItemBinder;
import com.quatefen.open.eventlist2.EventItemBinder;
import com.quatefen.open.eventlist2.EventItemRenderer;
import com.quatefen.open.eventlist2.RunnerEventItemBinder;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.EventViewRenderer;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.pasonatquila.pasonamypage.R;

/**
 * kind項目ベースのRouter
 */
public class KindEventViewRouter implements EventViewRenderer {

    /**
     * Several kinds share the NORMAL view type. Lookups scan the constants in declaration order
     * and return the first whose kind string matches.
     */
    private static enum EventKind {
        SCHEDULE(EntryKind.SCHEDULE.value(), KindViewType.NORMAL),
        TASK(EntryKind.TASK.value(), KindViewType.NORMAL),
        DIARY(EntryKind.DIARY.value(), KindViewType.NORMAL),
        TOPIC(EntryKind.TOPIC.value(), KindViewType.TOPIC),
        WORK_TIME(EntryKind.WORK_TIME.value(), KindViewType.WORK_TIME),
        PEC(EntryKind.PEC.value(), KindViewType.PEC),
        EVENT(EntryKind.EVENT.value(), KindViewType.NORMAL),
        BLANK("", KindViewType.BLANK)
        ;

        public final String kind;
        public final KindViewType viewType;

        private EventKind(String kind, KindViewType viewType) {
            this.kind = kind;
            this.viewType = viewType;
        }

        /**
         * Null gives EVENT. Otherwise the EntryKind's value() is compared with each constant's
         * kind, and a value that no constant holds also gives EVENT.
         */
        public static EventKind valueOfKind(EntryKind entryKind) {
            if(entryKind == null) {
                return EVENT;
            }
            for(EventKind candidate : values()) {
                if(candidate.kind.equals(entryKind.value())) {
                    return candidate;
                }
            }
            return EVENT;
        }

        /**
         * A string that matches no constant falls back to EVENT, so an unknown kind renders
         * through the NORMAL helper at ordinal 0 rather than failing.
         */
        public static EventKind valueOfKind(String kind) {
            for(EventKind candidate : values()) {
                if(candidate.kind.equals(kind)) {
                    return candidate;
                }
            }
            return EVENT;
        }
    }

    /**
     * Ordinals returned by the int getters: NORMAL 0, TOPIC 1, BLANK 2, RUNNING 3, WORK_TIME 4,
     * PEC 5. Reordering the constants changes them.
     */
    private static enum KindViewType {
        NORMAL(R.layout.item_list_item, new EventItemRenderer()),
        TOPIC(R.layout.item_list_item, new DayEventItemBinder()),
        BLANK(R.layout.item_list_blank, new BlankItemRenderer()),
        RUNNING(R.layout.item_list_item, new RunnerEventItemBinder()),
        WORK_TIME(R.layout.item_list_item, new EventItemBinder()),
        PEC(R.layout.item_list_pasona_event_calendar, new CalendarItemRenderer());

        /**
         * 対象レイアウトID
         */
        public final int layoutId;
        /**
         * 対象ViewHelper
         */
        public final EventViewRenderer.ViewRendererCallback eventHelper;

        private KindViewType(int layoutId, EventViewRenderer.ViewRendererCallback eventHelper) {
            this.layoutId = layoutId;
            this.eventHelper = eventHelper;
        }
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, BaseEntity dao, ViewGroup parent) {
        KindViewType kindViewType = null;

        if (dao instanceof EventData) {
            /*-- イベント --*/
            EventData event = (EventData) dao;
            kindViewType = EventKind.valueOfKind(event.kind).viewType;
            return kindViewType.eventHelper.createView(context, inflater, parent);
        } else if (dao instanceof QuatefenContract.PasonaEvent) {
            kindViewType = KindViewType.WORK_TIME;
            return kindViewType.eventHelper.createView(context, inflater, parent);
        } else if (dao instanceof EventLink) {
            kindViewType = KindViewType.PEC;
            return kindViewType.eventHelper.createView(context, inflater, parent);
        }
        // An entity of any other class gets null instead of a view.
        return null;
    }

    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle arguments, BaseEntity dao, View row, CalendarColorSet color, LongLongPair duration) {
        // Same lookup as createView; an entity of another class matches no branch, and the row is
        // left as it is.
        if (dao instanceof EventData) {
            /*-- イベント --*/
            EventData event = (EventData) dao;
            KindViewType kindViewType = EventKind.valueOfKind(event.kind).viewType;
            kindViewType.eventHelper.bindView(context, inflater, arguments, event, row, color, duration);
        } else if (dao instanceof QuatefenContract.PasonaEvent) {
            QuatefenContract.PasonaEvent pasonaEvent = (QuatefenContract.PasonaEvent) dao;
            KindViewType kindViewType = KindViewType.WORK_TIME;
            kindViewType.eventHelper.bindView(context, inflater, arguments, pasonaEvent, row, color, duration);
        } else if (dao instanceof EventLink) {
            EventLink pecEvent = (EventLink) dao;
            KindViewType kindViewType = KindViewType.PEC;
            kindViewType.eventHelper.bindView(context, inflater, arguments, pecEvent, row, color, duration);
        }
    }

    @Override
    public void reset() {
        // Iterates EventKind rather than KindViewType, so a helper is recycled once for each kind
        // mapped to it. NORMAL's helper is recycled four times, for SCHEDULE, TASK, DIARY and
        // EVENT, and only helpers that some kind maps to are recycled at all.
        for (EventKind eventKind : EventKind.values()) {
            eventKind.viewType.eventHelper.recycle();
        }
    }

    @Override
    public int getViewType() {
        // Six, so every ordinal returned here lies in 0 to 5.
        return KindViewType.values().length;
    }

    @Override
    public int getEventColor(EventData event) {
        // Ordinal of the kind's view type; for example, TOPIC gives 1 and an unknown kind gives 0.
        return EventKind.valueOfKind(event.kind).viewType.ordinal();
    }

    @Override
    public int getPasonaEventColor(QuatefenContract.PasonaEvent event) {
        // Fixed ordinal 4 for every PasonaEvent, matching the WORK_TIME helper used by createView
        // and bindView.
        return KindViewType.WORK_TIME.ordinal();
    }

    @Override
    public int getEventTextColor(EventLink eventLink) {
        // Fixed ordinal 5 for every EventLink, whatever its contents.
        return KindViewType.PEC.ordinal();
    }

}
