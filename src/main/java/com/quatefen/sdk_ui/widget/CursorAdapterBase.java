/*
 * Extends CursorAdapter so callers get rows as Cursor without casting: getItem and getCursorAt
 * both return the adapter's cursor as CursorAdapter positions it for that row. The context is held
 * only weakly. The inflater is created once in the constructor; the lazy accessors rebuild it from
 * the weak context or from a supplied one only if it is ever null.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.CursorAdapter;

import java.lang.ref.WeakReference;

/**
 * カーソルの取得時クラスキャストの忌み行為を回避できるAdapterクラス
 */
public abstract class CursorAdapterBase extends CursorAdapter {

    private final WeakReference<Context> contextRef;
    private LayoutInflater inflater = null;

    public CursorAdapterBase(Context context) {
        // Starts with no cursor and autoRequery off, so subclasses supply data later, for example
        // through swapCursor or changeCursor.
        super(context, null, false);
        this.contextRef = new WeakReference<Context>(context);
        this.inflater = LayoutInflater.from(context);
    }

    protected WeakReference<Context> getContextRef() {
        return contextRef;
    }

    protected Context getContext() {
        return contextRef.get();
    }

    protected LayoutInflater getInflater() {
        if (inflater == null) {
            synchronized (this) {
                if (inflater == null) {
                    Context context = getContext();
                    inflater = context == null ? null : LayoutInflater.from(context);
                }
            }
        }
        return inflater;
    }

    /**
     * Uses the given context only when no inflater exists yet; otherwise it returns the existing
     * inflater and ignores the argument.
     */
    protected LayoutInflater resolveInflater(Context context) {
        if (inflater == null) {
            synchronized (this) {
                if (inflater == null) {
                    inflater = LayoutInflater.from(context);
                }
            }
        }
        return inflater;
    }

    public Cursor getCursorAt(int position) {
        return (Cursor) super.getItem(position);
    }

    @Override
    public Object getItem(int position) {
        return getCursorAt(position);
    }
}
