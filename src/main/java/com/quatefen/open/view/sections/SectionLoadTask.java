/*
 * Loads today's entries from the shared event cache in the background and returns them sorted for
 * SectionListAdapter. Only EventItem, PasonaEventItem and WorkTimeEvent items are kept. EventItems
 * get their calendar-name and attachment flags from the owner adapter's settings before they are
 * added. Once the base class has applied the result, the adapter is passed to the consumer if one
 * was given.
 */
package com.quatefen.open.view.sections;

import android.content.Context;

import com.quatefen.open.define.VisibilityMode;
import com.quatefen.open.view.adapter.AdapterConsumer;
import com.quatefen.open.view.adapter.RefillListAdapter;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;

import java.util.Set;
import java.util.TreeSet;

/**
 * 毎日の日付アダプタロードタスク
 */
class SectionLoadTask extends RefillListAdapter.LoadRefillTask
{
    final SectionListAdapter sectionAdapter;

    /** アダプタ */
    final AdapterConsumer consumer;

    SectionLoadTask(SectionListAdapter sectionAdapter, Context context, RefillListAdapter owner, AdapterConsumer consumer)
    {
        // LoadRefillTask is an inner class of RefillListAdapter, so this qualified super call
        // makes sectionAdapter the enclosing instance of the task.
        sectionAdapter.super(context, owner);
        this.sectionAdapter = sectionAdapter;
        this.consumer = consumer;
    }

    @Override
    protected Object getLock() {
        // Every SectionLoadTask returns the same static object, so all of them share one lock.
        return SectionListAdapter.LOCK_TOKEN;
    }

    @Override
    protected Set<SortableItem> loadRefills(Context context) {
        RefillListAdapter adapter = getOwner();
        // With no owner adapter, null is returned without reading the cache.
        if (adapter == null) {
            return null;
        }

        EventListCache eventCache = sectionAdapter.getSettings().getRefillManager();
        final boolean showAttachments = adapter.shouldShowAttachments(adapter.getAttachCalendarNameSetting());
        final VisibilityMode visibilityMode = adapter.getAttachEditorSetting();
        // The TreeSet keeps items in SortableItem.DEFAULT_ORDER and drops any item that this order
        // treats as equal to one already added.
        Set<SortableItem> items = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);

        final int julianDay = QuatefenDateUtils.getTodayJulianDay();
        // A null bucket leaves the set empty, so the result is empty but not null.
        DayBucket bucket = eventCache.getEntryOrLoad(julianDay, true);
        if(bucket!=null) {
            for (SortableItem item : bucket.getItemList()) {
                if (item instanceof EventItem) {
                    EventItem eventItem = (EventItem)item;
                    // These flags are written onto the event objects held in the cache bucket
                    // itself.
                    eventItem.event.showCalendarName = showAttachments;
                    eventItem.event.showAttachment = adapter.shouldShowAttachment(eventItem, visibilityMode);
                    items.add(eventItem);
                } else if (item instanceof PasonaEventItem) {
                    items.add((PasonaEventItem) item);
                } else if (item instanceof WorkTimeEvent) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    @Override
    protected void onPostExecute(Set<SortableItem> items) {
        // データセットの設定
        super.onPostExecute(items);
        if(this.consumer!=null)
        {
            // リストアダプタに設定
            consumer.attachAdapter(getOwner());
        }
    }
}
