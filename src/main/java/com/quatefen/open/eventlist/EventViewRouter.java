/*
 * Picks, for each list row, the helper that inflates and fills its view, and reports an int index
 * per row that stays below getViewType(). createView, bindView and getEventColor share one
 * resolution: entity class first, then, for EventData, its id, kind and calendar type. A given
 * entity is therefore bound by the same helper that created its view. Each enum constant holds one
 * helper made when the enum loads, so all instances of this router share those helpers, and reset
 * recycles every one of them.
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
import com.quatefen.open.eventlist2.WeatherEventItemBinder;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.EventViewRenderer;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.pasonatquila.pasonamypage.R;

/**
 * The int getters return ordinals fixed by the enum's declaration order: NORMAL 0, TOPIC 1,
 * WEATHER 2, BLANK 3, RUNNING 4, WORK_TIME 5, PEC 6. Inserting or moving a constant changes the
 * numbers callers see.
 */
public class EventViewRouter implements EventViewRenderer {

    /*-- イベント種別 --*/
    private static enum MainViewType {
        /**
         * 通常予定
         */
        NORMAL(R.layout.item_list_item, new EventItemRenderer()),
        /**
         * Topic
         */
        TOPIC(R.layout.item_list_item, new DayEventItemBinder()),
        /**
         * Weather
         */
        WEATHER(R.layout.item_list_weather, new WeatherEventItemBinder()),
        /**
         * 空白スペース
         */
        BLANK(R.layout.item_list_blank, new BlankItemRenderer()),
        RUNNING(R.layout.item_list_item, new RunnerEventItemBinder()),
        /**
         * 業務時間
         */
        WORK_TIME(R.layout.item_list_item, new EventItemBinder()),
        /**
         * イベントカレンダー
         */
        PEC(R.layout.item_list_pasona_event_calendar, new CalendarItemRenderer());

        /**
         * 対象レイアウトID
         */
        public final int layoutId;
        /**
         * 対象ViewHelper
         */
        public final EventViewRenderer.ViewRendererCallback eventHelper;

        private MainViewType(int layoutId, EventViewRenderer.ViewRendererCallback eventHelper) {
            this.layoutId = layoutId;
            this.eventHelper = eventHelper;
        }
    }

    private MainViewType findWorkTimeType() {
        return MainViewType.WORK_TIME;
    }

    private MainViewType findPecType() {
        return MainViewType.PEC;
    }

    /**
     * A null result from valueOfSelf is treated as EVENT and renders NORMAL. Kinds outside the
     * switch, such as WORK_TIME or PEC, reach the default branch and throw
     * IllegalArgumentException. The id test checks for null first because comparing a null Long
     * with -2L would unbox it and throw NullPointerException.
     */
    private MainViewType resolveEventType(EventData event) {
        EntryKind entryKind = EntryKind.valueOfSelf(event.kind);
        entryKind = entryKind != null ? entryKind : EntryKind.EVENT;

        // This is checked before the kind switch, so a row with id -2 is BLANK whatever its
        // kind or type.
        if (event.id != null && event.id == -2L) {
            return MainViewType.BLANK;
        }

        final MainViewType type;
        // Example: kind TASK gives NORMAL, ordinal 0; kind TOPIC gives TOPIC, ordinal 1.
        switch (entryKind) {
            case SCHEDULE:
                // Only a SCHEDULE whose type resolves to QUATEFEN_WEATHER gets the weather layout.
                // Any other result, including null, stays NORMAL.
                type = CalendarSource.QUATEFEN_WEATHER.equals(CalendarSource.valueOfSelf(event.type))
                        ? MainViewType.WEATHER : MainViewType.NORMAL;
                break;
            case TASK:
                type = MainViewType.NORMAL;
                break;
            case EVENT:
                type = MainViewType.NORMAL;
                break;
            case DIARY:
                type = MainViewType.NORMAL;
                break;
            case TOPIC:
                type = MainViewType.TOPIC;
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknow event. (kind=%s, type=%s)", event.kind, event.type));
        }
        return type;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, BaseEntity dao, ViewGroup parent) {
        // Only EventData, PasonaEvent and EventLink are routed; any other BaseEntity leaves
        // mainViewType null for the call on the return line.
        MainViewType mainViewType = null;

        if (dao instanceof EventData) {
            EventData event = (EventData) dao;
            /*-- イベント --*/
            mainViewType = resolveEventType(event);
        } else if (dao instanceof QuatefenContract.PasonaEvent) {
            mainViewType = findWorkTimeType();
        } else if (dao instanceof EventLink) {
            mainViewType = findPecType();
        }

        return mainViewType.eventHelper.createView(context, inflater, parent);
    }

    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle arguments, BaseEntity event, View row, CalendarColorSet color, LongLongPair duration) {
        // Each branch resolves the type the same way createView did and passes the entity already
        // cast to its own class. An entity of another class matches no branch, and the row is left
        // as it is.
        MainViewType mainViewType = null;

        if (event instanceof EventData) {
            EventData eventData = (EventData) event;
            /*-- イベント --*/
            mainViewType = resolveEventType(eventData);
            mainViewType.eventHelper.bindView(context, inflater, arguments, eventData, row, color, duration);
        } else if (event instanceof QuatefenContract.PasonaEvent) {
            QuatefenContract.PasonaEvent pasonaEvent = (QuatefenContract.PasonaEvent) event;
            mainViewType = findWorkTimeType();
            mainViewType.eventHelper.bindView(context, inflater, arguments, pasonaEvent, row, color, duration);
        } else if (event instanceof EventLink) {
            EventLink eventLink = (EventLink) event;
            mainViewType = findPecType();
            mainViewType.eventHelper.bindView(context, inflater, arguments, eventLink, row, color, duration);
        }
    }

    @Override
    public void reset() {
        // Calls recycle once on each of the seven helpers; because they live in the enum, this
        // reaches helpers shared by every instance of this router.
        for (MainViewType mainViewType : MainViewType.values()) {
            mainViewType.eventHelper.recycle();
        }
    }

    @Override
    public int getViewType() {
        // Seven, so every ordinal returned below lies in 0 to 6.
        return MainViewType.values().length;
    }

    @Override
    public int getEventColor(EventData event) {
        // Returns the resolved constant's ordinal, e.g. 3 for any row whose id is -2, and throws
        // for the kinds resolveEventType rejects.
        return resolveEventType(event).ordinal();
    }

    @Override
    public int getPasonaEventColor(QuatefenContract.PasonaEvent event) {
        // Every PasonaEvent gives WORK_TIME's ordinal, 5, matching the helper that createView and
        // bindView use for it.
        return MainViewType.WORK_TIME.ordinal();
    }

    @Override
    public int getEventTextColor(EventLink eventLink) {
        // Every EventLink gives PEC's ordinal, 6, without reading the argument.
        return MainViewType.PEC.ordinal();
    }
}
