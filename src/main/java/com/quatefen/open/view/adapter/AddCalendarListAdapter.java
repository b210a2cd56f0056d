/*
 * Extends the calendar-set list with one more row type: an "add new" section row drawn as a "+"
 * cell, which asks the hosting fragment to open the create-calendar screen when tapped.
 * hasExtraItem returns true, and the base adapter reads it. getViewTypeCount and getItemViewType
 * reserve the last view type for that row, so its recycled views are never passed to base rows.
 * getView builds the row through createAddButton and hands every other item to the base class.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.open.command.ActionRequest;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.adapters.model.CalendarItem;
import com.quatefen.open.view.adapters.model.SectionItem;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * 追加ボタン付きカレンダー選択リスト
 */
public class AddCalendarListAdapter extends CalendarSetAdapter {

    public AddCalendarListAdapter(Context context) {
        super(context);
    }

    @Override
    protected boolean hasExtraItem() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        // One view type more than the base adapter reports, held for the add row.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        CalendarItem item = getItem(position);
        if(item instanceof SectionItem) {
            if(SectionItem.ItemKind.ADD_NEW.equals(((SectionItem)item).getKind())) {
                // The add row takes the last index, count minus one. If the base reports 3 types,
                // this returns 3, and the base keeps types 0 to 2.
                return getViewTypeCount() - 1;
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarItem item = getItem(position);
        if(item instanceof SectionItem) {
            View view = null;
            ThemeSource style = ThemeManager.getInstance().getThemeSource();
            CalendarColorSet cachedStyle = ThemeManager.getInstance().getColorSet();

            // Only ADD_NEW section items get a view here. Any other section kind leaves view null
            // and falls through to super.getView.
            if (SectionItem.ItemKind.ADD_NEW.equals(((SectionItem) item).getKind())) {
                view = createAddButton(convertView, ((SectionItem)item), style, cachedStyle);
            }
            if(view != null) {
                //色を設定
                ToolbarBinder.bindDefault(view);
                return view;
            }
        }
        return super.getView(position, convertView, parent);
    }

    /**
     * The add row has its own view type, so any convertView passed in was built by this method and
     * can be reused as is.
     */
    private View createAddButton(View convertView, SectionItem item, ThemeSource style, CalendarColorSet cachedStyle) {
        if(convertView == null) {
            convertView = getInflater().inflate(R.layout.item_list_blank, null, false);
        }
        // The listener stays on a recycled view, so it holds the adapter only weakly. If the
        // adapter has been collected, a tap does nothing.
        final WeakReference<AddCalendarListAdapter> adapterRef = new WeakReference<AddCalendarListAdapter>(this);
        TextView text = (TextView)convertView.findViewById(com.salesforce.androidsdk.R.id.text);
        text.setText("+");
        // Title colour at alpha 0x80, about half opacity, for a dimmed "+".
        text.setTextColor(ThemeColors.withAlpha(cachedStyle.title_color, 0x80));
        convertView.setBackgroundDrawable(new CellStateDrawable(getContext2()));
        convertView.setOnClickListener(null);
        // Clears any long-click listener left on the view from earlier use.
        convertView.setOnLongClickListener(null);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddCalendarListAdapter adapter = adapterRef.get();
                if(adapter==null) {
                    return;
                }
                android.support.v4.app.Fragment host = adapter.getHost();
                // Only a host that implements ActionListener receives the request; with any other
                // host the tap is ignored.
                if(host instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener)host).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_CREATE_CALENDAR));
                }
            }
        });
        return convertView;
    }
}
