/*
 * Renders a placeholder row. createView inflates the blank layout and stores a holder for its text
 * view as a tag on the row, and bindView reads that tag back to show a "+" in the theme's title
 * colour at reduced opacity. bindView rejects a focus range whose start is after its end before it
 * touches the view, and recycle has no cached state to reset.
 */
package com.quatefen.open.eventlist2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_ui.EventViewRenderer.ViewRendererCallback;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.pasonatquila.pasonamypage.R;

/**
 * 空白項目をレンダリングするRenderer
 */
public class BlankItemRenderer implements ViewRendererCallback {
    /**
     * ViewHolder
     */
    protected class BlankItemHolder {
        /** テキスト */
        TextView text;
    }

    /**
     * ViewHolderの生成
     *
     * @return ViewHolder
     */
    protected BlankItemHolder createHolder() {
        return new BlankItemHolder();
    }

    /**
     * ViewHolder初期化
     *
     * @param v ビュー
     * @param holder ViewHolder
     */
    protected void initViews(View v, BlankItemHolder holder) {
        // The id comes from the SDK's resource class rather than the app's R; if the layout has no
        // such view, holder.text stays null and bindView skips the styling.
        holder.text = (TextView) v.findViewById(com.salesforce.androidsdk.R.id.text);
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_list_blank, parent, false);
        BlankItemHolder holder = createHolder();
        initViews(v, holder);
        // bindView finds the holder only through this tag, so a view inflated elsewhere without it
        // is left untouched.
        v.setTag(R.id.vtag_view_holder, holder);
        return v;
    }

    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle params, BaseEntity item, View v, CalendarColorSet colorSet, LongLongPair focusRange) {
        if(focusRange != null && focusRange.first > focusRange.second) {
            throw new IllegalArgumentException("Invalid focus time range.");
        }
        BlankItemHolder holder = null;
        // The instanceof check also covers a missing or foreign tag: holder stays null and nothing
        // is bound.
        if(v.getTag(R.id.vtag_view_holder) instanceof BlankItemHolder) {
            holder = (BlankItemHolder)v.getTag(R.id.vtag_view_holder);
        }
        if(holder != null && holder.text != null) {
            holder.text.setText("+");
            // Alpha 0x80 is 128 of 255, about half opacity.
            holder.text.setTextColor(ThemeColors.withAlpha(colorSet.title_color, 0x80));
        }
    }

    @Override
    public void recycle() {
        // nop
    }
}
