/*
 * Same caption adapter, except that it tells the list every row is enabled so item clicks on its
 * header views are delivered; isRowEnabled still answers false.
 */
package com.quatefen.open.widget;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * 全項目を有効にしたキャプションアダプタです。<br/>
 *
 */
public class EnabledCaptionAdapter extends CaptionSectionAdapter {

    public EnabledCaptionAdapter(Context context, List<View> views) {
        super(context, views);
    }

    @Override
    public boolean areAllItemsEnabled() {
        //ヘッダーViewのsetOnItemClickListener処理を有効にする
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        //ヘッダーViewのsetOnItemClickListener処理を有効にする
        return true;
    }
}
