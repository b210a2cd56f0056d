/*
 * Keyed holder for a synchronized sorted set of items, with a creation time and invalidation, pin
 * and ready flags. isValid() needs both no invalidation and no expiry, and pinned suppresses
 * expiry. expiryMillis defaults to 60,000 ms after createdAt. Subclasses choose the ordering
 * through getComparator.
 */
package com.quatefen.sdk_ui.view.refill.eventlist;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * 一定時間有効なキャッシュ
 */
public class TimedCache<K, T> {

    public K key;

    // キャッシュ生成時刻
    public long createdAt;

    // キャッシュ無効
    public boolean invalidated;

    // trueの間は期限切れにならない
    public boolean pinned = false;

    protected Set<T> getItems() {
        return items;
    }

    /**
     * Default ordering compares hash codes, so two items with equal hash codes count as one, and
     * the set keeps only the first.
     */
    private final Comparator<T> comparator =  new Comparator<T>() {
        @Override
        public int compare(T o, T o1) {
            return Integer.compare(o.hashCode(), o1.hashCode());
        }
    };
    /**
     * getComparator() runs here, during field initialization, before any subclass constructor
     * body.
     */
    private final Set<T> items = Collections.synchronizedSortedSet(new TreeSet<T>(getComparator()));

    protected Comparator<T> getComparator() {
        return comparator;
    }

    public boolean isValid() {
        return !invalidated && !isExpired();
    }

    public long expiryMillis = 1000 * 60;
    public boolean isExpired() {

        long now = System.currentTimeMillis();
        return !pinned && (now - createdAt) > expiryMillis;
    }

    public boolean ready;

    public boolean isReady() {
        return ready;
    }

    public TimedCache(K key) {
        this();
        this.key = key;
    }

    public TimedCache() {
        createdAt = System.currentTimeMillis();
        invalidated = false;
        ready = false;
    }

}
