package com.quatefen.open.view.adapter;

import android.widget.ListAdapter;

/**
 * アダプタ内でのデータ編集に対するリスナインタフェース
 */
public interface AdapterConsumer {
    /**
     * アダプタがアタッチされたことを通知する。
     * @param adapter 追加された（アタッチされた）アダプタ
     */
    void attachAdapter(ListAdapter adapter);

    /**
     * データドットの変更をリスナに通知してください。
     */
    void onDataChanged();
}
