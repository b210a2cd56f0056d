/*
 * Shows a single row that adds the Google Calendar link or removes it, depending on whether a
 * calendar is linked. refresh rebuilds that one item. getView draws its label from title or
 * labelResId, always hides the checkbox, and picks an icon: a theme font file keyed by
 * calendarKey, else iconResId, else none. applyStyle then binds colours and a cell background from
 * a lazily built color set whose background is the section background colour. Item and ItemType
 * describe rows, and ItemSelectListener is the callback type for a chosen item.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.sdk_common.market.content.kind.ColorSetMode;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontFile;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.quatefen.open.util.ToolbarBinder;
import com.pasonatquila.pasonamypage.R;

import java.io.File;

/**
 * Google Calendarの追加・削除選択用リスト
 */
public class GoogleCalendarListAdapter extends ListAdapterBase<GoogleCalendarListAdapter.Item> implements Refreshable {
    /**
     * Built on first use and then kept, so a later theme change does not reach this adapter's
     * rows.
     */
    private CalendarColorSet cachedStyle;

    public GoogleCalendarListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
        }
        Item item = getItem(position);
        JTextView name = (JTextView)convertView.findViewById(R.id.name);
        UniversalImageView icon = (UniversalImageView)convertView.findViewById(com.salesforce.androidsdk.R.id.icon);
        JCheckBox check = (JCheckBox)convertView.findViewById(R.id.check);
        // A non-empty title wins; otherwise the label comes from labelResId.
        if(!TextUtils.isEmpty(item.title)) {
            name.setText(item.title);
        } else {
            name.setText(item.labelResId);
        }
        // The checkbox is always hidden, since this list only triggers an action.
        check.setVisibility(View.GONE);
        if(icon!=null) {
            ThemeSource style = ThemeManager.getInstance().getThemeSource();
            Theme theme = style.getCurrentTheme();
            ThemeColors palette = style.getPaletteHolder();
            FontFile fontFile = theme==null? null: theme.findFontFile(item.calendarKey);
            File iconFile = fontFile==null? null: fontFile.getFile();
            ColorSetMode colorSource = fontFile==null?null:fontFile.getSource();
            if(iconFile!=null && iconFile.exists()) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageFile(iconFile);
                if(ColorSetMode.FOLLOW_COLORSET.equals(colorSource)) {
                    // Forces full alpha so the SRC_IN tint is not faded by the title colour's
                    // alpha.
                    icon.setColorFilter(0xff000000 | palette.getTitleColor(), PorterDuff.Mode.SRC_IN);
                } else {
                    icon.clearColorFilter();
                }

            } else if(item.iconResId!=null) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(item.iconResId);
                icon.setColorFilter(0xff000000 | palette.getTitleColor(), PorterDuff.Mode.SRC_IN);
            } else {
                icon.setVisibility(View.GONE);
                icon.clearImage();
                icon.clearColorFilter();
            }
        }

        //色を設定
        ToolbarBinder.bindDefault(convertView);

        // Runs after bindDefault, so its binding and background are the last applied to the row.
        applyStyle(convertView, ThemeManager.getInstance().getThemeSource());
        return convertView;
    }

    public void applyStyle(View convertView, ThemeSource style) {
        ThemeColors palette = style.getPaletteHolder();
        ToolbarBinder.bindWithOptions(convertView, null, style, getCachedStyle(), null);

        //選択用背景
        convertView.setBackgroundDrawable(new CellStateDrawable(getContext2(), getCachedStyle()));
    }

    private CalendarColorSet getCachedStyle() {
        if(cachedStyle==null) {
            ThemeSource style = ThemeManager.getInstance().getThemeSource();
            cachedStyle = new CalendarColorSet(getContext2(), style.getColorSet());
            // Swaps the background on this adapter's own CalendarColorSet, so rows use the section
            // background colour.
            cachedStyle.back_color = cachedStyle.section_back_color;
        }
        return cachedStyle;
    }

    @Override
    public void refresh() {
        clear();
        Item item;
        if(GcalEventConverter.isCalendarLinked()) {
            // When linked, the row offers removal with an x icon; otherwise it offers adding with
            // a plus icon. calendarKey stays null, so the icon comes from iconResId unless a theme
            // file is keyed by null.
            item = new Item(R.string.calendar_view__remove_google_calendar, Item.ItemType.GOOGLE_CALENDAR_SELECT, null, R.drawable.ic_toolbar_x);
        } else {
            item = new Item(R.string.calendar_view__add_google_calendar, Item.ItemType.GOOGLE_CALENDAR_SELECT, null, R.drawable.ic_toolbar_add);
        }
        add(item);
    }

    @Override
    public long getItemId(int position) {
        // The list holds a single row, and every id is 0.
        return 0L;
    }

    public static class Item {
        public int labelResId;
        public String calendarKey;
        public String title;
        public String subtitle;
        public ItemType type;
        public Integer iconResId;

        /**
         * title and calendarKey stay null from these constructors.
         */
        public Item(int label, ItemType type, String subtitle) {
            this.labelResId = label;
            this.type = type;
            this.subtitle = subtitle;
        }

        public Item(int label, ItemType type, String subtitle, Integer iconResId) {
            this(label, type, subtitle);
            this.iconResId = iconResId;
        }

        public enum ItemType {
            GOOGLE_CALENDAR_SELECT(1),
            CALENDAR_SEARCH(2),
            EXTERNAL_SERVICE_SELECT(3),
            HASH_TAG(10),
            LOCATION_SEARCH(11),
            ;

            /**
             * Numeric code of each type: 1 to 3, then 10 and 11.
             */
            private final Integer value;
            private ItemType(Integer value) {
                this.value = value;
            }

            /**
             * A linear search over all types. It returns null for an unknown code or a null input.
             */
            public static ItemType valueOfSelf(Integer value) {
                for(ItemType type : values()) {
                    if(type.value.equals(value)) {
                        return type;
                    }
                }
                return null;
            }

            public Integer value() {
                return value;
            }
        }
    }

    public static interface ItemSelectListener {
        void onAction(Item item);
    }
}
