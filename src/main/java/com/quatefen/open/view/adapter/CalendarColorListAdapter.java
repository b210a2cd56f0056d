/*
 * Lists the color sets that can be chosen for the calendar and checks the one in use. refresh
 * rebuilds the items in this order: a "none" row when in single-choice mode, then every non-custom
 * set from ColorSetManager, then a theme entry with a marker id inserted at index 0 when the
 * current theme has its own color set. getView reads the current ThemeSource for each row. For
 * unresolved items it draws a colour swatch on the checkbox and sets the check state; resolved
 * items instead show a summary and an icon. For SectionIndexer and RowAdapter, the adapter reports
 * itself as one section with a single caption header.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_common.market.content.kind.ColorSetMode;
import com.quatefen.sdk_ui.theme.ColorSetManager;
import com.quatefen.sdk_ui.theme.ColorSetSource;
import com.quatefen.sdk_ui.theme.FontFile;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * テーマカラー選択用
 */
public class CalendarColorListAdapter extends ListAdapterBase<ColorSetSource> implements SectionIndexer, RowAdapter, Refreshable {

    private boolean showDefaultItem = false;
    private boolean singleChoice = false;
    private boolean compactCheck = false;

    /**
     * Applied only when a row is first inflated, so a later change does not reach rows that are
     * already recycled.
     */
    private Integer minHeight;
    private boolean showHeader = false;

    public CalendarColorListAdapter(Context context) {
        this(context, false);
    }
    /**
     * compactCheck is always true here, so the check size is 10. refresh runs inside the
     * constructor, so an override in a subclass runs before that subclass's fields are
     * initialised.
     */
    public CalendarColorListAdapter(Context context, boolean singleChoice) {
        super(context);
        this.singleChoice = singleChoice;
        this.compactCheck = true;
        refresh();
    }

    public void setMinHeight(Integer minHeight) {
        this.minHeight = minHeight;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
            if (minHeight != null) {
                convertView.setMinimumHeight(minHeight);
            }
            TextView inflatedLabel = (TextView)convertView.findViewById(R.id.name);
            if (inflatedLabel != null) {
                // Saves the label's inflated padding as {left, top, right, bottom} in its tag, so
                // getView can restore it after the none row has changed it.
                inflatedLabel.setTag(new int[]{inflatedLabel.getPaddingLeft(), inflatedLabel.getPaddingTop(), inflatedLabel.getPaddingRight(), inflatedLabel.getPaddingBottom()});
            }
        }
        ColorSetSource value = getItem(position);
        ThemeSource currentStyle = getCurrentStyle();
        TextView labelView = (TextView)convertView.findViewById(R.id.name);
        if(labelView!=null) {
            labelView.setVisibility(View.VISIBLE);
            // This marker id is the theme entry added in refresh. It shows the theme name instead
            // of a localized set name.
            if (value.isPreset() && "@@@@@color_id_theme@@@@@".equals(value.id)) {
                labelView.setText(value.title);
            } else {
                labelView.setText(ColorSetManager.getInstance().getLocalizedName(value));
            }
            // The none row overrides whichever name was set just above with the default
            // display-mode label.
            if (value.isNone()) {
                labelView.setText(getContext2().getString(R.string.appwidgets__display_mode_default));
            }
        }

        JCheckBox checkView = (JCheckBox)convertView.findViewById(R.id.check);
        // Unresolved items show a colour swatch checkbox. Resolved items hide it and get a summary
        // and an icon further down.
        if(!value.isResolved()) {
            if (checkView != null) {
                checkView.setVisibility(View.VISIBLE);
                // The theme entry is checked when the current colors come from the theme. Any
                // other set is checked only when they do not come from the theme and it matches
                // the current color set, so the theme row and a matching preset are never checked
                // together.
                boolean fromTheme = currentStyle.isColorSetFromTheme();
                if (value.isPreset() && "@@@@@color_id_theme@@@@@".equals(value.id)) {
                    // テーマカラー
                    checkView.setColorCheck(true, currentStyle.getDefaultColorSet(), compactCheck ? 10 : 8);
                    checkView.setChecked(fromTheme);
                } else {
                    checkView.setColorCheck(true, value.loadColors(convertView.getContext()), compactCheck? 10: 8);
                    checkView.setChecked(!fromTheme && value.matchesColorSet(currentStyle.getColorSet()));
                }
            }

        } else {
            if(checkView!=null) {
                checkView.setVisibility(View.GONE);
            }
        }
        UniversalImageView icon = (UniversalImageView)convertView.findViewById(com.salesforce.androidsdk.R.id.icon);
        if(value.isResolved()) {
            if(labelView!=null) {
                labelView.setVisibility(View.VISIBLE);
                // For resolved items the summary replaces the name set earlier.
                labelView.setText(value.getSummary());
            }
            if(icon!=null) {
                ThemeSource style = ThemeManager.getInstance().getThemeSource();
                Theme theme = style.getCurrentTheme();
                ThemeColors palette = style.getPaletteHolder();
                // Icon lookup order: first a theme font file keyed by the item label, if its file
                // exists; then a drawable resource from getSortOrder; otherwise the icon is
                // hidden.
                FontFile fontFile = theme==null? null: theme.findFontFile(value.getLabel());
                File iconFile = fontFile==null? null: fontFile.getFile();
                ColorSetMode colorSource = fontFile==null?null:fontFile.getSource();
                if(iconFile!=null && iconFile.exists()) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageFile(iconFile);
                    if(ColorSetMode.FOLLOW_COLORSET.equals(colorSource)) {
                        // ORing with 0xff000000 forces full opacity, so the SRC_IN tint is not
                        // faded by the title colour's alpha. For example, 0x80336699 becomes
                        // 0xff336699.
                        icon.setColorFilter(0xff000000 | palette.getTitleColor(), PorterDuff.Mode.SRC_IN);
                    } else {
                        icon.clearColorFilter();
                    }

                } else if(value.getSortOrder()!=null) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(value.getSortOrder());
                    icon.setColorFilter(0xff000000 | palette.getTitleColor(), PorterDuff.Mode.SRC_IN);
                } else {
                    // Clears both image and filter so a recycled view does not keep the previous
                    // row's icon.
                    icon.setVisibility(View.GONE);
                    icon.clearImage();
                    icon.clearColorFilter();
                }
            }

        } else {
            if(icon!=null) {
                icon.setVisibility(View.GONE);
                icon.clearImage();
                icon.clearColorFilter();
            }
        }

        //色を設定
        ToolbarBinder.bindWith(convertView, currentStyle);

        // This runs after the earlier visibility settings and overrides them: every row except the
        // none row and resolved rows shows the checkbox. In single-choice mode every check is cleared, whatever was
        // set above.
        if(checkView!=null) {
            if (singleChoice) {
                checkView.setChecked(false);
            }
            if (value.isNone()) {
                // The none row has no checkbox beside it. Its label gets only a left padding of 8
                // converted to pixels, and zero on the other sides.
                labelView.setPadding((int) ThemeManager.getInstance().getDimensionConverter().toPixels(8.0F), 0, 0, 0);
                checkView.setVisibility(View.GONE);
            } else {
                // Other rows get back the padding saved at inflation, which undoes the none-row
                // padding on a recycled view.
                if (labelView != null && labelView.getTag() instanceof int[]) {
                    int[] padding = (int[]) labelView.getTag();
                    labelView.setPadding(padding[0], padding[1], padding[2], padding[3]);
                }
                if (!value.isResolved()) {
                    checkView.setVisibility(View.VISIBLE);
                }
            }
        }

        return convertView;
    }

    @Override
    public Object[] getSections() {
        // One section, the adapter itself, which is why both position mappings return 0.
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
    public RowType getRowType(int rowIndex) {
        // Every row reports CAPTION.
        return RowType.CAPTION;
    }

    @Override
    public View getHeaderView(int rowIndex, View convertView, ViewGroup parentView) {
        if (convertView == null) {
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        }
        TextView label = SectionViews.findTextView(convertView);
        if(label!=null) {
            label.setText(R.string.color);
        }

        ToolbarBinder.bindDefault(convertView);
        return convertView;
    }

    @Override
    public boolean isRowEnabled(int position) {
        return true;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id comes from the adapter's hash, so all rows share one header.
        return hashCode();
    }

    public void setShowDefaultItem(boolean showDefaultItem) {
        this.showDefaultItem = showDefaultItem;
    }

    @Override
    public void refresh() {
        // Build order: clear, optional none row, then the filtered sets, then the theme entry
        // inserted at 0. In single-choice mode with a themed color set, [none, A, B] therefore
        // becomes [theme, none, A, B].
        clear();
        if (singleChoice) {
            add(ColorSetSource.createNoneSource(getContext2().getString(R.string.appwidgets__display_mode_default)));
        }

        List<ColorSetSource> colorsets = ColorSetManager.getInstance().getColorsets();
        List<ColorSetSource> filteredSets = new ArrayList<>();
        for(ColorSetSource colorSetSource : colorsets) {
            // Custom color sets are left out here, so they never appear as rows.
            if(colorSetSource.isCustom()) {
                //カスタムカラーは選択リストに含めない
                continue;
            } else {
                filteredSets.add(colorSetSource);
            }
        }
        addAll(filteredSets);

        Theme theme = ThemeManager.getInstance().getThemeSource().getCurrentTheme();
        if(theme != null) {
            if(theme.hasColorSet()) {
                // getView matches this marker id to draw the theme's default colors and check
                // state. The row title is the theme's calendar title.
                ColorSetSource source = ColorSetSource.createPresetSource("@@@@@color_id_theme@@@@@", theme.getCalendarTitle(), null, null, null, false, false);
                insert(0, source);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * getView reads this for the check state and bindWith. The resolved-icon block reads
     * ThemeManager directly instead, so an override does not reach the icon tint.
     */
    protected ThemeSource getCurrentStyle() {
        return ThemeManager.getInstance().getThemeSource();
    }
}
