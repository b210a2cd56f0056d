/*
 * Lists selectable fonts and checks the one in effect, for a sectioned list with one caption
 * header. refresh rebuilds the rows from FontManager's fonts. It adds a default entry in compact
 * mode, a trailing download entry when requested, and a theme-font entry at the front when the
 * current theme is enabled. The constructor calls refresh, so both flags must be set first.
 * getView reads the current ThemeSource on every call to decide each check state and the download
 * icon. It applies each row's typeface at once when its source is loaded, and otherwise loads it
 * in the background.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_common.market.content.kind.ColorSetMode;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_ui.theme.FontFile;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Items are FontSpec entries. The adapter also serves as its own single section, and every row
 * reports the caption row type.
 */
public class FontListAdapter extends ListAdapterBase<FontSpec> implements SectionIndexer, RowAdapter, Refreshable {
    /**
     * When true, rows hide the check box and get left-only padding, and refresh adds a default
     * entry ahead of the fonts.
     */
    private boolean compact = false;
    /**
     * When true, refresh appends the download entry after all fonts.
     */
    private final boolean showDownload;

    public FontListAdapter(Context context, boolean showDownload, boolean compact) {
        super(context);
        this.showDownload = showDownload;
        this.compact = compact;

        // Must run after compact and showDownload are assigned, since refresh reads both.
        refresh();
    }

    /** 高さの最小値 */
    private Integer minHeight;

    /**
     * 高さの最小値を設定する
     * @param minHeight 高さの最小値
     */
    public void setMinHeight(Integer minHeight) {
        // Null keeps the inflated height. The value is applied only when a row view is first
        // inflated, so views already created keep their old minimum until they are replaced.
        this.minHeight = minHeight;
    }

    public FontListAdapter(Context context, boolean showDownload) {
        this(context, showDownload, false);
    }

    /**
     * Defaults to no download entry and non-compact rows.
     */
    public FontListAdapter(Context context) {
        this(context, false);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is, so every field set below must be reset explicitly for
        // each row type. Only a freshly inflated view gets the minimum height.
        if(convertView == null) {
            convertView = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
            if (minHeight != null) {
                convertView.setMinimumHeight(minHeight);
            }
        }
        FontSpec item = getItem(position);

        // Settings are read on each call, so a theme or font change shows up on the next redraw
        // even without a refresh.
        ThemeSource ts = getSettings();
        FontSpec currentFont = ts.getFont();

        TextView textView = (TextView)convertView.findViewById(R.id.name);
        JCheckBox checkBox = (JCheckBox)convertView.findViewById(R.id.check);
        UniversalImageView iconView = (UniversalImageView)convertView.findViewById(com.salesforce.androidsdk.R.id.icon);
        // The download entry is recognised as a preset carrying the sentinel key that refresh
        // gives it. It shows a label and an icon but no check box.
        if(item.isPreset() && "@@@@@font_id_download@@@@@".equals(item.key)) {
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(R.string.font_download);
            }
            if (checkBox != null) {
                checkBox.setVisibility(View.GONE);
                checkBox.setChecked(false);
            }
            if (iconView != null) {
                iconView.setVisibility(View.VISIBLE);

                Theme theme = ts.getCurrentTheme();
                ThemeColors colors = ts.getPaletteHolder();
                // The icon comes from the theme's font file registered for the download menu item.
                // If there is no theme, no such entry, or no file on disk, the code falls back to
                // the built-in drawable.
                FontFile fontFile = theme == null ? null : theme.findFontFile(MenuItem2.DOWNLOAD.value());
                File file = fontFile == null ? null : fontFile.getFile();
                ColorSetMode colorSetMode = fontFile == null ? null : fontFile.getSource();
                if (file != null && file.exists()) {
                    iconView.setImageFile(file);
                    // Only an icon whose source follows the color set is tinted. OR-ing with
                    // 0xFF000000 sets the alpha byte to full, so a title color 0x80336699 tints as
                    // 0xFF336699.
                    if(ColorSetMode.FOLLOW_COLORSET.equals(colorSetMode)) {
                        iconView.setColorFilter(colors.getTitleColor() | 0xFF000000, PorterDuff.Mode.SRC_IN);
                    } else {
                        iconView.clearColorFilter();
                    }
                } else {
                    // The built-in drawable is always tinted with the opaque title color.
                    iconView.setImageResource(R.drawable.ic_toolbar_download);
                    iconView.setColorFilter(colors.getTitleColor() | 0xFF000000, PorterDuff.Mode.SRC_IN);
                }
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(FontManager.getInstance().getDisplayName(item));
            }
            if (checkBox != null) {
                checkBox.setVisibility(View.VISIBLE);
                // When the font comes from the theme, only the theme entry is checked. Otherwise a
                // row is checked when its font matches the current font.
                if (ts.isFontFromTheme()) {
                    checkBox.setChecked("@@@@@font_id_theme@@@@@".equals(item.key));
                }
                else {
                    checkBox.setChecked(item.isSameFontAs(currentFont));
                }
            }
            // The image and filter are cleared because a recycled view may last have shown the
            // download row.
            if(iconView != null) {
                iconView.setVisibility(View.GONE);
                iconView.clearImage();
                iconView.clearColorFilter();
            }
        }

        // This runs after both branches, so compact mode hides the check box on font rows too.
        if(checkBox != null && compact) {
            checkBox.setVisibility(View.GONE);
        }
        // Padding goes through the theme's dimension converter to pixels: 8 on the left only in
        // compact mode, and 4 on every side otherwise.
        if (textView != null) {
            if (compact) {
                textView.setPadding((int)ThemeManager.getInstance().getDimensionConverter().toPixels(8), 0, 0, 0);
            } else {
                textView.setPadding(
                        (int)ThemeManager.getInstance().getDimensionConverter().toPixels(4),
                        (int)ThemeManager.getInstance().getDimensionConverter().toPixels(4),
                        (int)ThemeManager.getInstance().getDimensionConverter().toPixels(4),
                        (int)ThemeManager.getInstance().getDimensionConverter().toPixels(4));
            }
        }

        // Applies default toolbar styling to the row after its content is set.
        ToolbarBinder.bindDefault(convertView);

        if (textView != null) {
            textView.getPaint().setFakeBoldText(item.bold);
            if(item.isSystemDefault()) {
                textView.setTypeface(FontSpec.getSystemTypeface());
                // Clearing the tag makes any background load still pending for this recycled view
                // drop its result.
                textView.setTag(R.id.vtag_font_info, null);
            }
            else {
                final FontSpec.FontSource source = item.primarySource;
                // The tag records which source this view should show. The background task compares
                // against it when it finishes.
                textView.setTag(R.id.vtag_font_info, source);
                // A source that is already loaded is applied on the UI thread right away. Any
                // other source loads in an AsyncTask.
                if(source != null && source.isLoaded()) {
                    textView.setTypeface(source.loadTypeface(getContext2()));
                }
                else if(source != null) {
                    // Weak references stop the task from keeping the context or view alive. If the
                    // context is gone, the load yields null. If the view is gone, the result is
                    // dropped.
                    final WeakReference<Context> contextRef = new WeakReference<>(getContext2());
                    final WeakReference<TextView> textViewRef = new WeakReference<TextView>(textView);
                    new AsyncTask<Void, Void, Typeface>() {
                        @Override
                        protected Typeface doInBackground(Void... params) {
                            Context _context = contextRef.get();
                            return _context == null ? null : source.loadTypeface(_context);
                        }
                        @Override
                        protected void onPostExecute(Typeface data) {
                            super.onPostExecute(data);
                            TextView _textView = textViewRef.get();
                            Object tag = _textView == null ? null : _textView.getTag(R.id.vtag_font_info);
                            // While loading, the view may have been recycled for another row. The
                            // typeface is set only if the tag still equals this source, so a late
                            // result cannot overwrite a newer row.
                            if(tag instanceof FontSpec.FontSource && tag.equals(source)) {
                                _textView.setTypeface(data);
                            }
                        }
                    }.execute();
                }
            }
        }
        return convertView;
    }

    @Override
    public Object[] getSections() {
        // The adapter is its only section, so every position maps to section 0, which starts at
        // position 0.
        return new Object[]{this};
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public RowType getRowType(int position) {
        return RowType.CAPTION;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // The header only shows the fixed font caption.
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        }
        TextView textView = SectionViews.findTextView(convertView);
        if(textView != null) {
            textView.setText(R.string.font);
        }

        ToolbarBinder.bindDefault(convertView);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Every position returns the same id, so all rows share the one header.
        return hashCode();
    }

    @Override
    public void refresh() {
        // The list is rebuilt from scratch. With compact, showDownload, an enabled theme and fonts
        // f1 and f2, the final order is: theme entry, default, f1, f2, download.
        clear();

        if (compact) {
            add(FontSpec.createNone(getContext2().getString(R.string.appwidgets__display_mode_default)));
        }
        addAll(FontManager.getInstance().getFonts());
        if (showDownload) {
            add(FontSpec.createPreset("@@@@@font_id_download@@@@@", null, null, null, null, false, false, null, null, null, null, null));
        }

        ThemeSource ts = ThemeManager.getInstance().getThemeSource();
        Theme currentTheme = ts.getCurrentTheme();
        // The theme entry copies every attribute of the theme's font entry and is labelled with
        // the theme's calendar title. It is inserted at 0 last, so it always comes first.
        if(currentTheme != null && currentTheme.isEnabled()) {
            FontSpec fontSpec = currentTheme.getFontEntry();
            insert(0, FontSpec.createPreset("@@@@@font_id_theme@@@@@", currentTheme.getCalendarTitle(),
                    fontSpec.primarySource, fontSpec.boldSource,
                    fontSpec.assetPath, fontSpec.fromAssets, fontSpec.bold,
                    fontSpec.offsetX, fontSpec.offsetY, fontSpec.shadowRadius, fontSpec.textScale,
                    fontSpec.color));
        }

        // Notifies observers once, after all insertions.
        notifyDataSetChanged();
    }


    /**
     * Overridable source of the theme settings that getView reads. refresh reads ThemeManager
     * directly and does not go through this method.
     */
    protected ThemeSource getSettings() {
        return ThemeManager.getInstance().getThemeSource();
    }

    @Override
    public boolean isRowEnabled(int position) {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever refresh changes the entries.
        return position;
    }
}
