/*
 * Runs the background event query for DateSectionAdapter. It loads non-recurring events of the
 * given calendars, ordered by begin day and minute, then title, then id descending. The task is an
 * inner class of BaseEventAdapter built on the owner instance, and it uses the static lock shared
 * by all DateSectionAdapter loads. After the base class handles the cursor, it passes the owner to
 * the consumer, if there is one.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.database.Cursor;

import com.quatefen.open.EventLoader;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.repository.EventRepository;

import java.util.List;

class SectionLoadTask extends BaseEventAdapter.CursorQueryTask {

    final DateSectionAdapter adapter;
    final List list;

    final AdapterConsumer consumer;

    SectionLoadTask(DateSectionAdapter owner, Context context, BaseEventAdapter adapter, List list, AdapterConsumer consumer) {
        owner.super(context, adapter);
        this.adapter = owner;
        this.list = list;
        this.consumer = consumer;
    }

    @Override
    protected Object getLock() {
        return DateSectionAdapter.LOCK;
    }

    @Override
    protected Cursor queryCursor(Context context) {
        // With no calendars selected, no query runs and the cursor is null.
        if(list.isEmpty()) {
            return null;
        }

        StringLongPair[] calendarIds = new StringLongPair[list.size()];
        for(int i=0;i<list.size();i++) {
            // The list is raw, so each element is cast to CalendarId here.
            calendarIds[i] = ((CalendarId)list.get(i)).toPair();
        }

        EventRepository.QueryBuilder<?> builder = new EventLoader(context).createQueryBuilder();
        builder.setRecurring(false);

        builder.orderByColumns(calendarIds);
        EventRepository.Selection selection = builder.buildSelection(context);

        EventDataDao eventDataDao = (EventDataDao) DaoManager.getDao(EventData.class);
        return eventDataDao.query(context, eventDataDao.getIgnoreTimelineUri(), selection.selection, selection.selectionArgs, "events.begin_day,events.begin_minute,events.title,events._id DESC");
    }

    @Override
    protected void onPostExecute(Cursor newCursor) {
        super.onPostExecute(newCursor);

        if(this.consumer !=null) {
            // Runs after the base onPostExecute, so the consumer attaches the adapter only after
            // the cursor has been handled.
            this.consumer.attachAdapter(getOwner());
        }
    }
}
