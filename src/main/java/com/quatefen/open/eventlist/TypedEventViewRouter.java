/*
 * Picks, for each list row, the helper that inflates and fills its view, and reports an int index
 * per row that stays below getViewType(). createView, bindView and getEventColor share one
 * resolution: entity class first, then, for EventData, its id, kind and calendar type. An entity
 * is therefore bound by the helper that created its view, and tasks get a helper of their own
 * rather than the normal one. Each enum constant holds one helper made when the enum loads, so
 * every instance of this router shares them, and reset recycles them all.
 */
package com.quatefen.open.eventlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.eventlist2.BlankItemRenderer;
import com.quatefen.open.eventlist2.CalendarItemRenderer;
import com.quatefen.open.eventlist2.CompletedEventItemBinder;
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
 * Ordinals fixed by declaration order are what the int getters return: NORMAL 0, TASK 1, TOPIC 2,
 * WEATHER 3, BLANK 4, RUNNING 5, WORK_TIME 6, PEC 7. Inserting or moving a constant changes them.
 */
public class TypedEventViewRouter implements EventViewRenderer {

    /*-- イベント種別 --*/
    private static enum TypedViewType {
        /**
         * 通常予定
         */
        NORMAL(R.layout.item_list_item, new EventItemRenderer()),
        /**
         * Task
         */
        TASK(R.layout.item_list_item, new CompletedEventItemBinder()),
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

        private TypedViewType(int layoutId, EventViewRenderer.ViewRendererCallback eventHelper) {
            this.layoutId = layoutId;
            this.eventHelper = eventHelper;
        }
    }

    /**
     * The one mapping for PasonaEvent rows, shared by createView and bindView. getPasonaEventColor
     * names WORK_TIME directly, so both must change together.
     */
    private TypedViewType findWorkTimeType() {
        return TypedViewType.WORK_TIME;
    }

    /**
     * A null result from valueOfSelf is treated as EVENT and renders NORMAL. Kinds outside the
     * switch, such as WORK_TIME or PEC, reach the default branch and throw
     * IllegalArgumentException. The id test checks for null first because comparing a null Long
     * with -2L would unbox it and throw.
     */
    private TypedViewType resolveEventType(EventData event) {
        EntryKind entryKind = EntryKind.valueOfSelf(event.kind);
        entryKind = entryKind != null ? entryKind : EntryKind.EVENT;

        // This is tested before the kind, so id -2 makes the row BLANK regardless of kind or
        // calendar type.
        if (event.id != null && event.id == -2L) {
            return TypedViewType.BLANK;
        }

        final TypedViewType type;
        // Example: kind TASK gives TASK, ordinal 1, drawn by its own helper; kind DIARY gives
        // NORMAL, ordinal 0; a weather SCHEDULE gives WEATHER, ordinal 3.
        switch (entryKind) {
            case SCHEDULE:
                // The weather layout is used only for a SCHEDULE whose type resolves to
                // QUATEFEN_WEATHER. Any other result, including null, renders NORMAL.
                type = CalendarSource.QUATEFEN_WEATHER.equals(CalendarSource.valueOfSelf(event.type))
                        ? TypedViewType.WEATHER : TypedViewType.NORMAL;
                break;
            case TASK:
                type = TypedViewType.TASK;
                break;
            case EVENT:
                type = TypedViewType.NORMAL;
                break;
            case DIARY:
                type = TypedViewType.NORMAL;
                break;
            case TOPIC:
                type = TypedViewType.TOPIC;
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknow event. (kind=%s, type=%s)", event.kind, event.type));
        }
        return type;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, BaseEntity dao, ViewGroup parent) {
        TypedViewType typedViewType = null;

        if (dao instanceof EventData) {
            EventData event = (EventData) dao;
            /*-- イベント --*/
            typedViewType = resolveEventType(event);
            return typedViewType.eventHelper.createView(context, inflater, parent);
        } else if (dao instanceof QuatefenContract.PasonaEvent) {
            typedViewType = findWorkTimeType();
            return typedViewType.eventHelper.createView(context, inflater, parent);
        } else if (dao instanceof EventLink) {
            typedViewType = TypedViewType.PEC;
            return typedViewType.eventHelper.createView(context, inflater, parent);
        }
        // An entity of any other class gets null instead of a view.
        return null;
    }

    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle arguments, BaseEntity dao, View row, CalendarColorSet color, LongLongPair duration) {
        // Each branch resolves the type as createView did and passes the entity already cast to
        // its class; an entity of another class is left unbound.
        if (dao instanceof EventData) {
            EventData event = (EventData) dao;
            /*-- イベント --*/
            TypedViewType typedViewType = resolveEventType(event);
            typedViewType.eventHelper.bindView(context, inflater, arguments, event, row, color, duration);
        } else if (dao instanceof QuatefenContract.PasonaEvent) {
            QuatefenContract.PasonaEvent pasonaEvent = (QuatefenContract.PasonaEvent) dao;
            TypedViewType typedViewType = findWorkTimeType();
            typedViewType.eventHelper.bindView(context, inflater, arguments, pasonaEvent, row, color, duration);
        } else if (dao instanceof EventLink) {
            EventLink pecEvent = (EventLink) dao;
            TypedViewType typedViewType = TypedViewType.PEC;
            typedViewType.eventHelper.bindView(context, inflater, arguments, pecEvent, row, color, duration);
        }
    }

    @Override
    public void reset() {
        // Calls recycle once on each of the eight helpers; because they live in the enum, this
        // reaches helpers shared by every instance of this router.
        for (TypedViewType subtype : TypedViewType.values()) {
            subtype.eventHelper.recycle();
        }
    }

    @Override
    public int getViewType() {
        // Eight, so every ordinal returned below lies in 0 to 7.
        return TypedViewType.values().length;
    }

    @Override
    public int getEventColor(EventData event) {
        // Returns the resolved constant's ordinal, e.g. 4 for any row whose id is -2, and throws
        // for the kinds resolveEventType rejects.
        return resolveEventType(event).ordinal();
    }

    @Override
    public int getPasonaEventColor(QuatefenContract.PasonaEvent event) {
        // Every PasonaEvent gives WORK_TIME's ordinal, 6, matching the helper chosen by
        // findWorkTimeType.
        return TypedViewType.WORK_TIME.ordinal();
    }

    @Override
    public int getEventTextColor(EventLink eventLink) {
        // Every EventLink gives PEC's ordinal, 7, without reading the argument.
        return TypedViewType.PEC.ordinal();
    }

}
