/*
 * Exposes the cache's buckets through the Map interface for reading. get and containsKey look a
 * Julian day up in the EventListCache without ever starting a load, and keys that are not Integer
 * give null or false.
 */
package com.quatefen.sdk_ui.view.refill.eventlist;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class EventListMap implements Map<Integer, DayBucket> {

    private final EventListCache eventList;

    public EventListMap(EventListCache eventList) {
        this.eventList = eventList;
    }

    /**
     * With allowOutOfRange true, buckets that are not yet valid are returned, but buckets flagged
     * out of range still come back as null.
     */
    private DayBucket getEntry(Integer key) {
        return eventList.findEntry(key, false, true);
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean containsKey(Object key) {
        if (key instanceof Integer) {
            return getEntry((Integer) key) != null;
        } else {
            return false;
        }
    }

    @Override
    public boolean containsValue(Object value) {
        return false;
    }

    @Override
    public Set<Entry<Integer, DayBucket>> entrySet() {
        return null;
    }

    @Override
    public DayBucket get(Object key) {
        return getEntryFor(key);
    }

    public DayBucket getEntryFor(Object key) {
        if (key instanceof Integer) {
            return getEntry((Integer) key);
        } else {
            return null;
        }
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public Set<Integer> keySet() {
        return null;
    }

    @Override
    public DayBucket put(Integer key, DayBucket value) {
        return putEntry(key, value);
    }

    public DayBucket putEntry(Integer key, DayBucket value) {
        return null;
    }

    @Override
    public void putAll(Map<? extends Integer, ? extends DayBucket> map) {
    }

    @Override
    public DayBucket remove(Object key) {
        return removeEntry(key);
    }

    public DayBucket removeEntry(Object key) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Collection<DayBucket> values() {
        return null;
    }

}
