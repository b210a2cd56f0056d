/*
 * Cursor-backed section that shows one captioned header and, for each row whose cursor entity is a
 * PasonaCalendar, a multi-choice row with the calendar name and a theme-aware icon. newView only
 * inflates the row layout, and bindView fills it. The row text comes from
 * PasonaViewCalendar.getCalendarName, not from the cursor entity, which serves only as a type
 * check. Icons prefer a theme font file for the MY_CALENDAR menu item and fall back to a bundled
 * drawable.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.open.calendars.PasonaViewCalendar;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_common.market.content.kind.ColorSetMode;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.theme.FontFile;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.CursorAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.io.File;

public class PasonaCalendarAdapter extends CursorAdapterBase implements RowAdapter {
    public PasonaCalendarAdapter(Context context) {
        super(context);
    }

    @Override
    public RowType getRowType(int position) {
        return RowType.CAPTION;
    }

    @Override
    public boolean isRowEnabled(int position) {
        // Every row is enabled, whatever the position or cursor state.
        return true;
    }

    @Override
    public long getHeaderId(int position) {
        // Returns one id for every position of this instance, so the whole section shares one
        // header.
        return hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        }
        TextView title = SectionViews.findTextView(convertView);
        if (title != null) {
            title.setText(R.string.PASONA_calendar_name);
        }
        ToolbarBinder.bindDefault(convertView);
        return convertView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return resolveInflater(context).inflate(R.layout.item_list_multi_choice, null, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Rows whose cursor is not an EntityCursor, or whose entity is of another type, are left
        // exactly as inflated or recycled.
        EntityCursor c = (cursor instanceof EntityCursor ? (EntityCursor) cursor : null);
        Object entity = (c == null ? null : c.getEntity());
        if (!(entity instanceof QuatefenContract.PasonaCalendar)) {
            return;
        }

        final TextView name = (TextView) view.findViewById(R.id.name);
        if (name != null) {
            name.setVisibility(View.VISIBLE);
            name.setText(PasonaViewCalendar.getCalendarName(context));
        }
        UniversalImageView icon = (UniversalImageView) view.findViewById(com.salesforce.androidsdk.R.id.icon);
        if (icon != null) {
            icon.setVisibility(View.VISIBLE);
            ThemeSource source = ThemeManager.getInstance().getThemeSource();
            Theme theme = source.getCurrentTheme();
            ThemeColors colors = source.getPaletteHolder();
            FontFile iconFile = theme == null ? null : theme.findFontFile(MenuItem2.MY_CALENDAR.value());
            File file = iconFile == null ? null : iconFile.getFile();
            ColorSetMode mode = iconFile == null ? null : iconFile.getSource();
            // A theme file is used only if it exists on disk, and whether it is tinted depends on
            // its ColorSetMode; the bundled fallback is always tinted.
            if (file != null && file.exists()) {
                icon.setImageFile(file);
                if (ColorSetMode.FOLLOW_COLORSET.equals(mode)) {
                    // OR-ing with 0xff000000 forces full opacity; for example, a title color of
                    // 0x00336699 becomes 0xff336699.
                    icon.setColorFilter(colors.getTitleColor() | 0xff_000000, PorterDuff.Mode.SRC_IN);
                } else {
                    icon.clearColorFilter();
                }
            } else {
                icon.setImageResource(R.drawable.ic_toolbar_diary);
                icon.setColorFilter(colors.getTitleColor() | 0xff_000000, PorterDuff.Mode.SRC_IN);
            }
        }

        ToolbarBinder.bind(view, null, null, null, null, true);

        Drawable drawable = view.getBackground();
        // Turns off the border of the row's state background when that background is a
        // CellStateDrawable.
        if (drawable instanceof CellStateDrawable) {
            ((CellStateDrawable) drawable).bordered = false;
        }
    }
}
