/*
 * Base for tab pages that builds its View lazily: the first createView call runs newView and then
 * bindView and caches the result, and later calls return that same View. The method is
 * synchronized, so concurrent first calls build only one view, and getView returns null until
 * createView has run.
 */
package com.quatefen.sdk_ui.view.refill;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;

/**
 * タブページのベースクラス
 */
public abstract class RefillPanel extends RefillItemBase implements RefillFragment {
    /** 本クラスのログタグ */
    private final String className = getClass().getSimpleName();

    /** 各画面における描画ビュー */
    private View view = null;

    public RefillPanel(EventListCache host) {
        super(host);
    }

    /**
     * ビューのベースを返す。
     * @param context 環境情報
     */
    public abstract View newView(Context context, Bundle bundle);
    /**
     * ビューの設定を行う。
     * @param context 環境情報
     * @param view ビュー
     */
    public abstract void bindView(Context context, View view, Bundle bundle);

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized View createView(Context context, Bundle bundle) {
        // bindView runs only for the freshly built view, so a bundle passed to a later createView
        // call is not used.
        if(view == null) {
            view = newView(context, bundle);
            bindView(context, view, bundle);
        }
        return view;
    }

    public View getView() {
        return view;
    }

    @Override
    public void refreshLayout() {
    }

    /**
     * 与えられた状態を復帰する。
     */
    @Override
    public void restoreState(Bundle state) {
    }
}
