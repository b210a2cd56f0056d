/*
 * Supplies a single list row that renders as an empty full-width view of zero height. The one
 * item, 0, is never read, and getView only sizes a plain View.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.quatefen.sdk_ui.widget.ListAdapterBase;

import java.util.Arrays;

/**
 * スペーサーViewのリストアダプタ
 */
public class SpacerAdapter extends ListAdapterBase<Integer> {
    public SpacerAdapter(Context context) {
        super(context, Arrays.asList(0));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = new View(getContext2());
        }
        // The layout params are reset on every call, so a recycled view also ends up at zero
        // height.
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
