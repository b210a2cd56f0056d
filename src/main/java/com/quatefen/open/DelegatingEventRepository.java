/*
 * Wraps another EventRepository and forwards every interface call to it, passing arguments and
 * return values through unchanged. Listener registration and the readiness check also reach the
 * wrapped instance directly, so it holds all the state.
 */
package com.quatefen.open;

import android.content.Context;

import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_ui.repository.EventRepository;
import com.quatefen.sdk_ui.repository.EventRepository.Listener;
import com.quatefen.sdk_ui.repository.EventRepository.QueryBuilder;

import java.util.Collection;

public class DelegatingEventRepository implements EventRepository {

    /**
     * Every method dereferences this without a check, so it must be non-null before any call.
     */
    private EventRepository delegate;

    public DelegatingEventRepository(EventRepository delegate) {
        this.delegate = delegate;
    }

    @Override
    public Collection<BaseEntity> getEventsFrom(long time) {
        return delegate.getEventsFrom(time);
    }

    @Override
    public Collection<BaseEntity> getEventsInRange(int maxResult, int page) {
        return delegate.getEventsInRange(maxResult, page);
    }

    @Override
    public Collection<BaseEntity> getEvents() {
        return delegate.getEvents();
    }

    @Override
    public Collection<BaseEntity> getEventsPage(int maxResult, int page) {
        return delegate.getEventsPage(maxResult, page);
    }

    @Override
    public void addListener(Listener listener) {
        delegate.addListener(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        delegate.removeListener(listener);
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return delegate.getQueryBuilder();
    }

    @Override
    public boolean isReady(Context context) {
        return delegate.isReady(context);
    }
}
