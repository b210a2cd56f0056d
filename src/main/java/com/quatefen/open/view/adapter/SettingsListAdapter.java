/*
 * Lists the settings menu as one captioned section. buildSettings joins six base entries and five
 * extra entries, plus three more in debug builds. The constructor loads this list and refresh
 * rebuilds it. Each row shows the entry's label, taken from a string resource when one is set. Its
 * icon comes from the current theme's file when one exists, otherwise from the entry's icon
 * resource. The SectionIndexer and RowAdapter methods report a single section and a caption row
 * for every position.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapters.model.SelectableItem;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ValueUtils;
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
import java.util.ArrayList;
import java.util.List;

public class SettingsListAdapter extends ListAdapterBase<SelectableItem> implements SectionIndexer, RowAdapter, Refreshable {
    /**
     * Read only by refresh, so setExtended takes effect at the next refresh call.
     */
    private boolean extended = false;

    /**
     * 基本設定の構築
     */
    private static List<SelectableItem> buildBaseSettings(){
        // Entries are added in the order the list shows them.
        List<SelectableItem> items = new ArrayList<SelectableItem>();
        items.add(new SelectableItem(MenuItem2.CALENDAR, R.string.settings__calendar_list_setting, R.drawable.ic_toolbar_menu));
        items.add(new SelectableItem(MenuItem2.PREF_DEFAULT_CALENDAR, R.string.default_calendar_select__option_prompt, R.drawable.ic_calendar_2));
        items.add(new SelectableItem(MenuItem2.PREF_PASONA_EVENT_CALENDAR, R.string.PASONA_eventcalendar_eventlist_settings, R.drawable.ic_toolbar_event_search));
        items.add(new SelectableItem(MenuItem2.PREF_CLOUD, R.string.settings__cloud_setting, R.drawable.ic_toolbar_cloud));
        items.add(new SelectableItem(MenuItem2.PREF_STARTWEEK, R.string.settings__start_week, R.drawable.ic_calendar_week));
        items.add(new SelectableItem(MenuItem2.PREF_HOLIDAY, R.string.settings__holiday_setting, R.drawable.ic_toolbar_holiday));
        return items;
    }

    /**
     * 拡張設定の構築
     */
    private static List<SelectableItem> buildExtraSettings() {
        List<SelectableItem> items = new ArrayList<SelectableItem>();
        items.add(new SelectableItem(MenuItem2.PREF_WEATHER, R.string.settings__weather, R.drawable.ic_toolbar_weather));
        items.add(new SelectableItem(MenuItem2.PREF_NOTIFICATION, R.string.settings__notification_setting, R.drawable.ic_toolbar_notice));
        items.add(new SelectableItem(MenuItem2.PREF_THEME_COLOR, R.string.PASONA_color_pref, R.drawable.ic_toolbar_color));
        items.add(new SelectableItem(MenuItem2.PREF_FONT, R.string.font, R.drawable.ic_toolbar_font));
        items.add(new SelectableItem(MenuItem2.PREF_ABOUT, R.string.settings__about_quatefen, R.drawable.ic_toolbar_diary));
        return items;
    }

    public SettingsListAdapter(Context context) {
        super(context, buildSettings(false));
    }

    private static List<SelectableItem> buildSettings(boolean extended) {
        List<SelectableItem> settings = new ArrayList<SelectableItem>();
        for(SelectableItem base : buildBaseSettings()){
            // An entry with this marker value gets a label and icon that match the hide_premium_ad
            // preference. When ads are hidden it offers the show action; otherwise it offers the
            // hide action.
            if("@@private/premium_ad@@".equals(base.value)){
                boolean hideAd = GeneralSettings.getInstance().getBoolean("hide_premium_ad", false);
                Integer position = hideAd ? R.string.settings__show_ad : R.string.settings__hide_ad;
                Integer icon = hideAd ? R.drawable.ic_toolbar_noad : R.drawable.ic_toolbar_ad;
                // A new entry is built only when the label resource differs, so an entry that
                // already matches is kept as it is.
                if(!ValueUtils.equalsNullable(base.position, position)){
                    base = new SelectableItem(base.value, position, icon);
                }
            }
            settings.add(base);
        }
        // 拡張設定は常に追加される
        for(SelectableItem extra : buildExtraSettings()) {
            settings.add(extra);
        }
        if(AppBuildConfig.debugEnabled){
            // Debug-only entries pass a literal label instead of a string resource.
            settings.add(new SelectableItem("@@private/debug/dbdump@@", "DBファイルダンプ", R.drawable.ic_exclamation));
        }
        if (AppBuildConfig.debugEnabled) {
            settings.add(new SelectableItem("@@private/decrement_agreement_version", "同意バージョン下げ", R.drawable.ic_exclamation));
            settings.add(new SelectableItem("@@private/set_app_version", "アプリバージョン設定", R.drawable.ic_exclamation));
        }
        return settings;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are used without a holder, so every child is looked up again and reset on
        // each bind.
        View layout = convertView;
        if(layout == null){
            layout = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
        }
        SelectableItem item = getItem(position);

        // 選択肢テキスト
        TextView textView = (TextView)layout.findViewById(R.id.name);
        if(textView != null) {
            textView.setVisibility(View.VISIBLE);
            // A string resource id takes precedence over the literal label. A missing label shows
            // empty text.
            if(item.position != null){
                textView.setText(item.position.intValue());
            }else{
                textView.setText(TextUtils.isEmpty(item.label) ? "" : item.label);
            }
        }

        // アイコン画像
        UniversalImageView iconView = (UniversalImageView)layout.findViewById(com.salesforce.androidsdk.R.id.icon);
        if(iconView != null) {
            ThemeSource theme = ThemeManager.getInstance().getThemeSource();
            Theme instance = theme.getCurrentTheme();
            ThemeColors colorSet = theme.getPaletteHolder();

            // The theme may supply a file for each entry value. With no current theme, no match,
            // or a file that does not exist on disk, the resource icon branch below is used
            // instead.
            FontFile font = instance == null ? null : instance.findFontFile(item.value);
            File iconFile = (font == null ? null : font.getFile());
            ColorSetMode iconType = (font == null ? null : font.getSource());
            if(iconFile != null && iconFile.exists()){
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageFile(iconFile);
                // Only theme files marked FOLLOW_COLORSET are tinted; other files keep their own
                // colours.
                if(ColorSetMode.FOLLOW_COLORSET.equals(iconType)) {
                    // OR with 0xff000000 forces full opacity before the SRC_IN tint. For example,
                    // a title colour of 0x00336699 becomes 0xff336699.
                    iconView.setColorFilter(colorSet.getTitleColor() | 0xff000000, PorterDuff.Mode.SRC_IN);
                } else {
                    iconView.clearColorFilter();
                }
            } else {
                if (item.icon != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(item.icon.intValue());
                    // Resource icons are tinted only for enabled entries; disabled ones keep their
                    // drawn colours.
                    if(item.isEnabled()) {
                        iconView.setColorFilter(colorSet.getTitleColor() | 0xff000000, PorterDuff.Mode.SRC_IN);
                    } else {
                        iconView.clearColorFilter();
                    }
                } else {
                    // With no icon at all, the image and filter are cleared so a recycled view
                    // drops the previous row's icon.
                    iconView.setVisibility(View.VISIBLE);
                    iconView.clearImage();
                    iconView.clearColorFilter();
                }
            }
        }
        ToolbarBinder.bindDefault(layout);
        return layout;
    }

    @Override
    public Object[] getSections() {
        // The adapter itself is the only section, so the two methods below return 0 for every
        // input.
        return new Object[]{this};
    }

    @Override
    public int getPositionForSection(int position) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public RowType getRowType(int position) {
        // Every position is reported as a caption row, and getHeaderView supplies the caption
        // view.
        return RowType.CAPTION;
    }

    @Override
    public View getHeaderView(int position, View caption, ViewGroup captionContainer) {
        // キャプション表示
        if(caption == null) {
            // A new caption is inflated only when no view is passed for reuse; either way its text
            // is set again.
            caption = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        }
        TextView textView = SectionViews.findTextView(caption);
        if(textView != null) {
            textView.setText(R.string.various_settings);
        }
        ToolbarBinder.bindDefault(caption);
        return caption;
    }

    @Override
    public long getHeaderId(int position) {
        // The same id is returned for all positions, so every row shares one header.
        return hashCode();
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    /* (non-Javadoc)
     * @see com.quatefen.open.view.adapter.Refreshable#refresh()
     */
    @Override
    public void refresh() {
        // The list is cleared, refilled and then notified, so the view redraws with the rebuilt
        // entries. This also picks up a changed hide_premium_ad preference.
        clear();
        addAll(buildSettings(extended));
        notifyDataSetChanged();
    }

    @Override
    public boolean isRowEnabled(int position) {
        // Every row is reported as enabled, whatever its entry.
        return true;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


}
