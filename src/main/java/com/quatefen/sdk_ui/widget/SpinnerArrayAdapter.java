/*
 * Adapts an array or list for a Spinner, and subclasses turn each item into display text through
 * formatItem. The closed view and the drop-down rows both go through getViewInternal, which
 * inflates or reuses a row, finds its TextView, sets the text and applies the current theme from
 * ThemeManager. TextViews that implement EventHandler are themed only by ViewScaler; any other
 * TextView also gets its font, bold setting and text colour set here directly.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ViewScaler;

import java.util.List;

public abstract class SpinnerArrayAdapter<T> extends ArrayAdapter<T> {

    private LayoutInflater inflater;
    private int viewResource;
    private int dropDownViewResource;
    private int textViewResourceId = 0;

    public SpinnerArrayAdapter(Context context) {
        // init repeats this layout in viewResource, because getView inflates from that field
        // rather than through ArrayAdapter.
        super(context, android.R.layout.simple_spinner_dropdown_item);
        super.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        init(context);
    }

    public SpinnerArrayAdapter(Context context, List<T> objects) {
        super(context, android.R.layout.simple_spinner_dropdown_item, objects);
        super.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        init(context);
    }

    public SpinnerArrayAdapter(Context context, T[] objects) {
        super(context, android.R.layout.simple_spinner_dropdown_item, objects);
        super.setDropDownViewResource(android.R.layout.simple_selectable_list_item);
        init(context);
    }

    private void init(Context context) {
        // Fetched from the system service, and every row is inflated with it.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewResource = android.R.layout.simple_spinner_dropdown_item;
        dropDownViewResource = android.R.layout.simple_selectable_list_item;
        // A value of 0 means the inflated root itself must be a TextView.
        textViewResourceId = 0;
    }

    @Deprecated
    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
    }

    private View getViewInternal(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        TextView text;
        // A recycled convertView is reused as it is, so the theme below is applied again on every
        // call.
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            // With the default android layouts the root view is the TextView itself, so the direct
            // cast succeeds.
            if (textViewResourceId == 0) {
                // the view is a TextView
                text = (TextView) view;
            } else {
                // otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(textViewResourceId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            // A root that is not a TextView is reported as an IllegalStateException, with the cast
            // error as its cause.
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        text.setText(formatItem(position, getItem(position)));

        // テーマを適用
        ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
        // Applied first, so the direct settings below take precedence on plain TextViews.
        ViewScaler.applyTheme(view, themeSource);
        if (!(text instanceof EventHandler)) {
            themeSource.getPaletteHolder();
            CalendarColorSet colorSet = themeSource.getColorSet();
            Typeface typeface        = themeSource.getTypeface();

            // フォント調整
            text.setIncludeFontPadding(false);
            text.getPaint().setSubpixelText(true);
            text.setTypeface(typeface);
            FontSpec font = themeSource.getFont();
            // Fake bold is changed only when the theme supplies a font; otherwise a reused view
            // keeps its earlier setting.
            if (font != null) {
                text.getPaint().setFakeBoldText(font.bold);
            }

            // 色調整(前景)
            text.setTextColor(colorSet.title_color.intValue());
        }

        return view;
    }

    /**
     * Formats the item as string for display in the list
     *
     * @param position the position of the item
     * @param item the item to format
     * @return the text to display
     */
    public abstract String formatItem(int position, T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner uses viewResource, while the drop-down list uses
        // dropDownViewResource.
        return getViewInternal(position, convertView, parent, viewResource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, convertView, parent, dropDownViewResource);
    }
}
