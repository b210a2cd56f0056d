/*
 * Static one-row list that holds the share-invitation item, drawn with the same multi-choice row
 * and theme-aware icon logic as the calendar rows. It presents itself to SectionIndexer callers as
 * a single section, and refresh only re-notifies observers, since no code here ever changes the
 * item list.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.adapters.model.ValueItem;
import com.quatefen.sdk_common.market.content.kind.ColorSetMode;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_ui.theme.FontFile;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.io.File;
import java.util.Arrays;

public class ShareListAdapter extends ListAdapterBase<ValueItem> implements SectionIndexer, Refreshable {

    public static ValueItem
            SHARE_ITEM = new ValueItem(MenuItem2.SHARE, R.string.share_invitation, R.drawable.ic_toolbar_share);

    /**
     * Arrays.asList gives a fixed-size list backed by this one-element array.
     */
    private static final ValueItem[] ITEMS = {
            SHARE_ITEM};

    public ShareListAdapter(Context context) {
        super(context, Arrays.asList(ITEMS));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
        }

        final ValueItem item = getItem(position);
        final TextView name = (TextView) convertView.findViewById(R.id.name);
        if (name != null) {
            name.setVisibility(View.VISIBLE);
            // The text prefers item.position when it is set; otherwise the label is used, and a
            // null or empty label shows as empty text.
            if (item.position != null) {
                name.setText(item.position);
            } else {
                name.setText(TextUtils.isEmpty(item.label) ? "" : item.label);
            }
        }
        UniversalImageView icon = (UniversalImageView) convertView.findViewById(com.salesforce.androidsdk.R.id.icon);
        if (icon != null) {
            ThemeSource source = ThemeManager.getInstance().getThemeSource();
            Theme theme = source.getCurrentTheme();
            ThemeColors colors = source.getPaletteHolder();
            FontFile iconFile = theme == null ? null : theme.findFontFile(item.value);
            File file = iconFile == null ? null : iconFile.getFile();
            ColorSetMode mode = iconFile == null ? null : iconFile.getSource();
            // Icon choice: an existing theme file for item.value, tinted only under
            // FOLLOW_COLORSET; otherwise the item's drawable, always tinted with opacity forced to
            // full; otherwise the icon is hidden and cleared, so a recycled row shows no stale
            // image.
            if (file != null && file.exists()) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageFile(file);
                if (ColorSetMode.FOLLOW_COLORSET.equals(mode)) {
                    icon.setColorFilter(colors.getTitleColor() | 0xff_000000, PorterDuff.Mode.SRC_IN);
                } else {
                    icon.clearColorFilter();
                }
            } else if (item.icon != null) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(item.icon);
                icon.setColorFilter(colors.getTitleColor() | 0xff_000000, PorterDuff.Mode.SRC_IN);
            } else {
                icon.setVisibility(View.GONE);
                icon.clearImage();
                icon.clearColorFilter();
            }
        }

        ToolbarBinder.bindDefault(convertView);

        return convertView;
    }

    @Override
    public Object[] getSections() {
        // A single section, the adapter itself: every position maps to section 0, and section 0
        // maps to position 0.
        return new Object[] { this };
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public void refresh() {
        // Nothing is reloaded; this only tells observers to redraw.
        notifyDataSetChanged();
    }
}
