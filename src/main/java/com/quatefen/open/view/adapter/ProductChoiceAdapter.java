/*
 * Lists theme-like products for single choice, checking the row that matches the theme currently
 * in use. refresh builds the list on a background task: an "unused" entry, the named preset
 * themes, a calendar theme entry when the current theme has one, then the stored purchased and
 * provisional products of theme, background and icon-set types that are not deleted. The results
 * replace the adapter's items. All rows sit in one section under a single "theme" caption header.
 * The loading and loaded flags merge refresh calls that arrive during a load into one rerun.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.theme.ThemeProvider;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.PresetThemeRegistry;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.market.ProductContentType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.theme.ThemeSource2;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProductChoiceAdapter extends ListAdapterBase<BaseEntity> implements SectionIndexer, RowAdapter, Refreshable {
    /**
     * True from the start of a refresh task until its results have been applied.
     */
    private boolean loading = false;
    /**
     * Set when refresh is called while a task is running, so exactly one more refresh follows that
     * task.
     */
    private boolean loaded = false;

    public ProductChoiceAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are; the multi-choice layout is inflated only when
        // none is given.
        if (convertView == null) {
            convertView = getInflater().inflate(com.pasonatquila.pasonamypage.R.layout.item_list_multi_choice, null, false);
        }

        BaseEntity entity = getItem(position);
        if (entity instanceof InternalContract.PurchaseProduct) {
            InternalContract.PurchaseProduct theme = (InternalContract.PurchaseProduct) entity;
            TextView name = convertView.findViewById(com.pasonatquila.pasonamypage.R.id.name);
            if (name != null) {
                name.setVisibility(View.VISIBLE);
                // The label falls back from title to price to product id, and to an empty string
                // when all are empty.
                name.setText(!TextUtils.isEmpty(theme.title) ? theme.title : !TextUtils.isEmpty(theme.price) ? theme.price : !TextUtils.isEmpty(theme.productId) ? theme.productId : "");
            }
            JCheckBox checkBox = convertView.findViewById(com.pasonatquila.pasonamypage.R.id.check);
            if (checkBox != null) {
                checkBox.setVisibility(View.VISIBLE);
                Theme currentTheme;
                ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
                currentTheme = themeSource == null ? null : themeSource.getCurrentTheme();
                // The check rule depends on the kind of current theme. For a ThemeProvider, the
                // row is checked when the theme's name equals the row's product id, which is how
                // preset rows match.
                if (currentTheme instanceof ThemeProvider) {
                    com.quatefen.open.theme.ThemeSource theme2 = ((ThemeProvider) currentTheme).getTheme();
                    checkBox.setChecked(theme2 != null && theme2.name != null && theme2.name.equals(theme.productId));
                } else if (currentTheme instanceof ThemeDescriptor) {
                    ThemeSource2 layout = ((ThemeDescriptor) currentTheme).getLayout();
                    String name2 = layout == null ? null : layout.getThemeName();
                    QuatefenContract.Calendar calendar = layout == null ? null : layout.getCalendar();
                    // For a ThemeDescriptor, the row is checked when its product id matches the
                    // layout's theme name, or when it is the calendar entry (row id -3) and the
                    // layout has a calendar.
                    checkBox.setChecked(ValueUtils.equalsIgnoringEmpty(name2, theme.productId) || calendar != null && theme.rowId == -3);
                } else {
                    // With any other theme, or none, only the "unused" entry (row id -1) is
                    // checked.
                    checkBox.setChecked(theme.rowId == -1);
                }
            }

        } else if (entity instanceof InternalContract.ProvisionalPurchaseProduct) {
            InternalContract.ProvisionalPurchaseProduct theme = (InternalContract.ProvisionalPurchaseProduct) entity;
            TextView name = convertView.findViewById(com.pasonatquila.pasonamypage.R.id.name);
            if (name != null) {
                name.setVisibility(View.VISIBLE);
                // Provisional products fall back from product name to product id, and to an empty
                // string.
                name.setText(!TextUtils.isEmpty(theme.productName) ? theme.productName : !TextUtils.isEmpty(theme.productId) ? theme.productId : "");
            }
            JCheckBox checkBox = convertView.findViewById(com.pasonatquila.pasonamypage.R.id.check);
            if (checkBox != null) {
                checkBox.setVisibility(View.VISIBLE);
                Theme currentTheme;
                ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
                currentTheme = themeSource == null ? null : themeSource.getCurrentTheme();
                // A provisional product can only be checked while the current theme is a
                // ThemeDescriptor whose theme name matches it.
                if (currentTheme instanceof ThemeDescriptor) {
                    ThemeSource2 layout = ((ThemeDescriptor) currentTheme).getLayout();
                    String name2 = layout == null ? null : layout.getThemeName();
                    checkBox.setChecked(ValueUtils.equalsIgnoringEmpty(name2, theme.productId));
                } else {
                    checkBox.setChecked(false);
                }
            }
        } else {
            // Other entity types are only logged, and only in debug builds; the row's views are
            // left unchanged.
            if (AppBuildConfig.debugEnabled) Log.e(getClass().getSimpleName(), "Invalid item object : " + entity.getClass().getName());
        }
        ToolbarBinder.bindDefault(convertView);
        return convertView;
    }

    /* section */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // Every position maps to section 0, and the only section object is this adapter, so the
        // list has one section.
        return 0;
    }
    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
    @Override
    public Object[] getSections() {
        return new Object[] {
                this
        };
    }

    /* row */
    @Override
    public RowType getRowType(int position) {
        // Every row reports the caption row type and is always enabled.
        return RowType.CAPTION;
    }

    @Override
    public boolean isRowEnabled(int position) {
        return true;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The header shows the "theme" string in the shared section layout.
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        }
        TextView textView = SectionViews.findTextView(convertView);
        if (textView != null) {
            textView.setText(R.string.theme);
        }
        ToolbarBinder.bindDefault(convertView);
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal positions, so an entry's id changes when the list is rebuilt with
        // different contents.
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        // The same id for every position places all rows under one header.
        return hashCode();
    }

    @Override
    public void refresh() {
        // While a task runs, another task is not started; the request is only recorded and is
        // replayed by that task's onPostExecute.
        if (isLoading()) {
            markLoaded();
        } else {
            markLoading();
            // Weak references keep the background task from holding the context or the adapter
            // alive; if either is gone, the task produces or applies nothing.
            final WeakReference<Context> contextRef = new WeakReference<>(getContext2());
            final WeakReference<ProductChoiceAdapter> adapterRef = new WeakReference<>(this);
            new ParallelAsyncTask<Void, Void, List<BaseEntity>>() {
                @Override
                protected List<BaseEntity> compute(Void... voids) {
                    Context context = contextRef.get();
                    if (context == null) {
                        // A null result makes onPostExecute clear the list and leave it empty.
                        return null;
                    }
                    // Row ids: -1 "unused" entry, -2 preset theme, -3 calendar theme
                    List<BaseEntity> list = new ArrayList<>();
                    list.add(newProduct(-1, null, context.getString(com.pasonatquila.pasonamypage.R.string.unused)));
                    // Presets without a name are skipped; a preset's product id is its name as a
                    // string.
                    for (com.quatefen.open.theme.ThemeSource ps : PresetThemeRegistry.getInstance().getThemes()) {
                        if (ps.name != null) {
                            list.add(newProduct(-2, String.valueOf(ps.name), PresetThemeRegistry.getInstance().getThemeName(ps)));
                        }
                    }
                    Theme currentTheme;
                    ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
                    currentTheme = themeSource == null ? null : themeSource.getCurrentTheme();
                    // The calendar entry is added only when the current theme is a ThemeDescriptor
                    // whose layout has a calendar with a row id.
                    if (currentTheme instanceof ThemeDescriptor) {
                        ThemeSource2 layout = ((ThemeDescriptor) currentTheme).getLayout();
                        QuatefenContract.Calendar calendar = layout == null ? null : layout.getCalendar();
                        if (calendar != null && calendar.rowId != null) {
                            list.add(newProduct(-3, String.valueOf(calendar.rowId), calendar.name));
                        }
                    }
                    EntityCursor<InternalContract.PurchaseProduct> cursor = null;
                    try {
                        // Four arguments fill the placeholders: the three content types and 0 for
                        // not deleted; results are ordered by product name.
                        cursor = DaoManager.getDao(InternalContract.PurchaseProduct.class).query(context, "content_type IN (?,?,?) AND deleted=?",
                                SqlUtils.valuesToStringArray(ProductContentType.THEME.value(), ProductContentType.BG.value(), ProductContentType.BG_ICONSET.value(), 0), "product_name");
                        list.addAll(cursor.getEntities());
                    } finally {
                        // Closed in finally so the cursor is released even if reading the entities
                        // throws.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    EntityCursor<InternalContract.ProvisionalPurchaseProduct> cursor2 = null;
                    try {
                        // Provisional products use the same filter and order and come after the
                        // purchased ones.
                        cursor2 = DaoManager.getDao(InternalContract.ProvisionalPurchaseProduct.class).query(context, "content_type IN (?,?,?) AND deleted=?",
                                SqlUtils.valuesToStringArray(ProductContentType.THEME.value(), ProductContentType.BG.value(), ProductContentType.BG_ICONSET.value(), 0), "product_name");
                        list.addAll(cursor2.getEntities());
                    } finally {
                        if (cursor2 != null && !cursor2.isClosed()) {
                            cursor2.close();
                        }
                    }
                    return list;
                }
                // Builds an in-memory entry that is never stored; its negative row id tells
                // getView which special rule applies.
                private InternalContract.PurchaseProduct newProduct(long rowId, String name, String title) {
                    InternalContract.PurchaseProduct pp = new InternalContract.PurchaseProduct();
                    pp.rowId = rowId;
                    pp.productId = name;
                    pp.title = title;
                    return pp;
                }
                @Override
                protected void onPostExecute(List<BaseEntity> entities) {
                    super.onPostExecute(entities);
                    ProductChoiceAdapter adapter = adapterRef.get();
                    if (adapter != null) {
                        // Items are replaced rather than merged, so every refresh rebuilds the
                        // whole list.
                        adapter.clear();
                        if (entities != null) {
                            adapter.addAll(entities);
                        }
                        adapter.notifyDataSetChanged();
                        // Loading must be cleared before the rerun. Otherwise refresh would only
                        // set the loaded flag again and never start a task.
                        adapter.clearLoading();
                        // At most one rerun follows, however many refresh calls arrived during the
                        // load, because loaded is a single flag.
                        if (adapter.isLoaded()) {
                            adapter.clearLoaded();
                            adapter.refresh();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * The two flags are changed only by refresh, the task's onPostExecute and these accessors.
     */
    private boolean isLoading() {
        return loading;
    }
    private void markLoading() {
        this.loading = true;
    }
    private void clearLoading() {
        this.loading = false;
    }

    private boolean isLoaded() {
        return loaded;
    }
    private void markLoaded() {
        this.loaded = true;
    }
    private void clearLoaded() {
        this.loaded = false;
    }
}
