/*
 * Keeps adapter items in a List and exposes list-style add, insert and remove methods that change
 * it directly; getView and getItemId are left to subclasses. None of the mutators call
 * notifyDataSetChanged, so callers must call it after a change for attached views to refresh.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter基本クラス
 */
public abstract class ListAdapterBase<E> extends BaseAdapter {
    private final WeakReference<Context> contextRef;
    private final List<E> items;
    private LayoutInflater inflater;

    public ListAdapterBase(Context context) {
        this(context, new ArrayList<E>());
    }

    public ListAdapterBase(Context context, List<E> items) {
        this.contextRef = new WeakReference<Context>(context);
        // The list is kept by reference, so changes made to it from outside show up in the
        // adapter.
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public E getItem(int position) {
        return items.get(position);
    }

    protected List<E> getItems() {
        return items;
    }

    protected Context getContext2() {
        return contextRef.get();
    }

    public LayoutInflater getInflater() {
        // Falls back to a new inflater built from the weak context, or returns null once that
        // context is gone.
        if (inflater != null) return inflater;
        Context context = contextRef.get();
        return context == null ? null : LayoutInflater.from(context);
    }

    public void insert(int location, E object) {
        items.add(location, object);
    }

    public boolean add(E object) {
        return items.add(object);
    }

    public boolean addAll(int location, Collection<? extends E> collection) {
        return items.addAll(location, collection);
    }

    public boolean addAll(Collection<? extends E> collection) {
        return items.addAll(collection);
    }

    public void clear() {
        items.clear();
    }

    public int indexOf(Object object) {
        return items.indexOf(object);
    }

    /**
     * Removes by index, while remove below removes by equals and is the only way to remove an
     * Integer item by value.
     */
    public E removeAt(int location) {
        return items.remove(location);
    }

    public boolean remove(Object object) {
        return items.remove(object);
    }
}
