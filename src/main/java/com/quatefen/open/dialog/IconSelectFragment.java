/*
 * A dialog for picking an event icon from several sources: preset icon registries, icons of
 * purchased and provisional products, and icon URLs listed in calendar theme settings. Each list
 * runs as its own AsyncTask. The category spinner's adapter loads categories first. When that
 * finishes, updateCategorySelector picks the first entry, and filterGridByCategory reloads the
 * main grid for it. A separate grid shows recently used icons from HistoryStore. Clicking an icon
 * wraps it in an EventIcon, hands it to the OnIconSelectListener (looked up on the target
 * fragment, then the activity), records it as history in the background and dismisses the dialog.
 * IconFilter, looked up the same way, decides which sources appear.
 */
package com.quatefen.open.dialog;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.quatefen.open.calendarset.HistoryStore;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.ProductIconDao;
import com.quatefen.open.db.dao.ProvisionalPurchaseProductDao;
import com.quatefen.open.db.dao.PurchaseProductDao;
import com.quatefen.open.define.ContentSource;
import com.quatefen.open.define.ResourceRef;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.LegacyIconRegistry;
import com.quatefen.open.util.PresetIconRegistry;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.market.Gender;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.model.ThemeSettings;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.model.CustomIcon;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.model.IconMarker;
import com.quatefen.sdk_ui.model.PresetIcon;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.view.SquareImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JGridView;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as click listener for the three buttons and as item-click listener for both icon grids,
 * so onItemClick handles picks from the main grid and the recent grid alike.
 */
public class IconSelectFragment extends EventDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "j";

    /**
     * Negative sentinel stored in a PRESET category's timestamp field in place of a row id; it
     * selects every source (registries, products and calendars) at once.
     */
    private static final Long ALL_ICONS_ID = -1L;
    /**
     * Negative sentinel stored in a PRESET category's timestamp field; it selects only the preset
     * icon registries.
     */
    private static final Long DEFAULT_ICON_ID = -2L;

    /**
     * All view fields are assigned in onCreateView and stay null before it, which is why
     * updateCategorySelector and filterGridByCategory check for null.
     */
    private JOptionButton categorySelector;
    private JGridView gridView;
    private JGridView recentGridView;

    private JButton markButton;
    private JButton deleteButton;
    private JButton cancelButton;
    private JTextView recentTextView;

    /**
     * Looked up on the target fragment first, then on the activity. If neither implements it,
     * allowPresetIcons answers false and allowCustomIcons answers true.
     */
    public interface IconFilter {
        boolean isPresetAllowed();
        boolean isCustomAllowed();
    }

    /**
     * The request code and optional icon and mark travel in the arguments bundle, and icon and
     * mark are only put when non-null. The target fragment itself is registered with request code
     * 0.
     */
    public static IconSelectFragment newInstance(Fragment target, int requestCode, EventIcon icon, EventMark mark) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.icon_select);
        args.putInt("request_code", requestCode);
        if(icon != null) {
            args.putParcelable("arg_icon", icon);
        }
        if(mark != null) {
            args.putParcelable("arg_mark", mark);
        }

        IconSelectFragment fragment = new IconSelectFragment();
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looked up on the target fragment first, then the activity. If neither implements it, picking
     * an icon or pressing delete throws IllegalStateException.
     */
    public interface OnIconSelectListener {
        void onIconSelected(int requestCode, EventIcon icon);
        void onIconDeleted(int requestCode);
    }

    public IconSelectFragment() {
        super();
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the returned view is handed back to the fragment
        // machinery rather than added to the container here.
        View view = inflater.inflate(R.layout.fragment_icon_select, container, false);
        setupView();

        categorySelector = (JOptionButton) view.findViewById(R.id.icon_selector);
        gridView = (JGridView) view.findViewById(R.id.grid);
        recentGridView = (JGridView) view.findViewById(R.id.grid_recent);
        markButton = (JButton) view.findViewById(R.id.mark);
        deleteButton = (JButton) view.findViewById(R.id.delete);
        cancelButton = (JButton) view.findViewById(R.id.cancel);
        recentTextView = (JTextView)view.findViewById(R.id.txt_icon_recent);


        // The mark, delete and cancel buttons all share this fragment's onClick, which dispatches
        // on the view id.
        markButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The owner is set before the listener is installed. The listener finds the fragment
        // through the adapter's owner, and it ignores the selection when the adapter is not a
        // CategoryAdapter or the owner is not an IconSelectFragment.
        CategoryAdapter categoryAdapter = new CategoryAdapter(getActivity());
        categoryAdapter.setOwner(this);
        categorySelector.setAdapter(categoryAdapter);
        categorySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                IconSelectFragment owner = null;
                Adapter adapter = parent.getAdapter();
                if(adapter instanceof CategoryAdapter) {
                    Fragment fragment = ((CategoryAdapter) adapter).getOwner();
                    if(fragment instanceof IconSelectFragment) {
                        owner = (IconSelectFragment)fragment;
                    }
                }
                if(owner == null) {
                    return;
                }

                // Only ResourceRef items reload the grid; anything else in the spinner is ignored.
                Object selected = parent.getItemAtPosition(position);
                if(selected instanceof ResourceRef) {
                    owner.filterGridByCategory((ResourceRef) selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Starts the background category load. On completion, updateCategorySelector selects the
        // first category and triggers the first real grid load.
        categoryAdapter.reload();

        // The adapter's constructor loads with a null category, and that task returns null, so the
        // grid stays empty until a category is chosen. If the category load finishes while that
        // empty load still runs, the category request is queued and rerun afterwards.
        gridView.setAdapter(new GridIconAdapter(getActivity()));
        gridView.setOnItemClickListener(this);

        // The recent grid and its heading start hidden. RecentIconAdapter's onPostExecute shows
        // both only when history yields at least one icon.
        recentGridView.setAdapter(new RecentIconAdapter(getActivity()));
        recentGridView.setOnItemClickListener(this);
        recentGridView.setVisibility(View.GONE);
        recentTextView.setVisibility(View.GONE);


        // The target fragment takes precedence over the activity. INVISIBLE keeps the button's
        // layout space. When neither implements FlagSource, the layout's own visibility stands.
        if (getTargetFragment() instanceof FlagSource) {
            markButton.setVisibility(((FlagSource) getTargetFragment()).isEnabled() ? View.VISIBLE : View.INVISIBLE);
        } else if (getActivity() instanceof FlagSource) {
            markButton.setVisibility(((FlagSource) getActivity()).isEnabled() ? View.VISIBLE : View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches no case, so nothing happens.
        switch (view == null ? -1 : view.getId()) {
            case R.id.mark: {
                // The target, request code, icon and mark are captured before posting because the
                // runnable dismisses this dialog first. The target is held weakly, and if it has
                // been collected by then no edit dialog is shown.
                final WeakReference<Fragment> targetRef = new WeakReference<Fragment>(getTargetFragment());
                final int requestCode = getRequestCode();
                final EventIcon icon = getIcon();
                final EventMark mark2 = getMark();

                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Closing this dialog comes before showing MarkEditDialog, which gets the
                        // same target, request code, icon and mark and is shown on the target's
                        // activity.
                        onDismiss(getDialog());
                        final Fragment fragment = targetRef.get();
                        if (fragment == null) {
                            return;
                        }

                        MarkEditDialog dialog = MarkEditDialog.newInstance(fragment, requestCode, icon, mark2);
                        ActivityUtils.showDialog(fragment.getActivity(), dialog);
                    }
                });
                break;
            }
            case R.id.delete: {
                // Delete notifies the listener before dismissing. If no listener exists, the
                // exception is thrown before onDismiss, so the dialog is not closed by this path.
                FragmentActivity activity = this.getActivity();
                Fragment targetFragment = this.getTargetFragment();
                if (targetFragment instanceof OnIconSelectListener) {
                    ((OnIconSelectListener) targetFragment).onIconDeleted(getRequestCode());
                } else if (activity instanceof OnIconSelectListener) {
                    ((OnIconSelectListener) activity).onIconDeleted(getRequestCode());
                } else {
                    throw new IllegalStateException("OnIconSelectListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            }
            case R.id.cancel: {
                onDismiss(getDialog());
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any item that is not an IconMarker is ignored, so neither grid can deliver an unknown
        // item type.
        Object selected = parent.getItemAtPosition(position);
        if (!(selected instanceof IconMarker)) {
            return;
        }

        // Only the field matching the item's runtime type is set; the other keeps its default
        // value on the new EventIcon.
        EventIcon eventIcon = new EventIcon();
        if (selected instanceof PresetIcon) {
            eventIcon.presetIcon = (PresetIcon) selected;
        }
        if (selected instanceof CustomIcon) {
            eventIcon.customIcon = (CustomIcon) selected;
        }

        // Lookup order matches the delete handler: target fragment first, then activity, otherwise
        // IllegalStateException.
        FragmentActivity activity = this.getActivity();
        Fragment targetFragment = this.getTargetFragment();
        if (targetFragment instanceof OnIconSelectListener) {
            ((OnIconSelectListener) targetFragment).onIconSelected(getRequestCode(), eventIcon);
        } else if (activity instanceof OnIconSelectListener) {
            ((OnIconSelectListener) activity).onIconSelected(getRequestCode(), eventIcon);
        } else {
            throw new IllegalStateException("OnIconSelectListener is not implemented in fragment or activity.");
        }

        // History is saved only after the listener call returns normally. An exception from the
        // listener or a missing listener skips both saving and dismissal.
        saveRecentIcon(eventIcon);
        onDismiss(getDialog());
    }

    /**
     * 選択したアイコンを保存する
     * @param eventIcon 選択アイコン
     */
    private void saveRecentIcon(final EventIcon eventIcon) {
        // The activity is held weakly so the background task does not keep it alive. If it has
        // gone, or the icon is null, nothing is saved and the task returns false.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Activity activity = activityRef.get();
                if(activity == null) {
                    return false;
                }
                if(eventIcon == null) {
                    return false;
                }

                // A preset is stored by its name with no group. A custom icon's source is parsed
                // back from its path, its group comes from tag and its id from name.
                // RecentIconAdapter reads these three values back as iconType, packId and iconId.
                ContentSource source = null;
                String groupId = null;
                String iconId = null;
                if(eventIcon.presetIcon != null) {
                    source = ContentSource.PRESET;
                    iconId = eventIcon.presetIcon.name;
                    groupId = null;
                } else if(eventIcon.customIcon != null) {
                    source = ContentSource.valueOfSelf(eventIcon.customIcon.path);
                    groupId = eventIcon.customIcon.tag;
                    iconId = eventIcon.customIcon.name;
                }
                // Nothing is written when the path maps to no ContentSource or the icon has no
                // name, so history never holds a row without a source and id.
                if(source == null || TextUtils.isEmpty(iconId)) {
                    return false;
                }

                HistoryStore.saveIconHistory(activity, source, groupId, iconId);

                return true;
            }
        }.execute();
    }

    /**
     * Called after each category load completes. The spinner is shown only with two or more
     * entries. With exactly one entry (the default category alone) it is hidden, but that entry is
     * still selected and loaded into the grid. With zero entries the grid is not loaded at all.
     */
    private void updateCategorySelector() {
        if(categorySelector != null) {
            Adapter adapter = categorySelector.getAdapter();
            if(adapter instanceof CategoryAdapter) {
                int count = adapter.getCount();
                categorySelector.setVisibility(count >= 2 ? View.VISIBLE : View.GONE);
                // Selecting the first entry and loading the grid directly makes the grid follow
                // the reloaded list even when the spinner reports no selection change. The first
                // entry is "all icons" whenever that entry was added.
                if(count > 0) {
                    categorySelector.setSelection(0);
                    Object selected = categorySelector.getItemAtPosition(0);
                    if (selected instanceof ResourceRef) {
                        filterGridByCategory((ResourceRef) selected);
                    }
                }
            } else {
                categorySelector.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when the view is not created yet or the grid holds a different adapter type.
     */
    private void filterGridByCategory(ResourceRef category) {
        ListAdapter adapter = gridView == null ? null : gridView.getAdapter();
        if(adapter instanceof GridIconAdapter) {
            ((GridIconAdapter) adapter).loadCategory(category);
        }
    }

    /**
     * Defaults to false when neither the target fragment nor the activity implements IconFilter.
     * Both adapters read this once on the main thread before starting their task.
     */
    private boolean allowPresetIcons() {
        boolean allowPresets = false;
        if (getTargetFragment() instanceof IconFilter) {
            allowPresets = ((IconFilter) getTargetFragment()).isPresetAllowed();
        } else if (getActivity() instanceof IconFilter) {
            allowPresets = ((IconFilter) getActivity()).isPresetAllowed();
        }
        return allowPresets;
    }
    /**
     * Defaults to true when no IconFilter is found, which is the opposite default from
     * allowPresetIcons.
     */
    private boolean allowCustomIcons() {
        boolean allowCustoms = true;
        if (getTargetFragment() instanceof IconFilter) {
            allowCustoms = ((IconFilter) getTargetFragment()).isCustomAllowed();
        } else if (getActivity() instanceof IconFilter) {
            allowCustoms = ((IconFilter) getActivity()).isCustomAllowed();
        }
        return allowCustoms;
    }

    /**
     * Spinner adapter of categories. Each ResourceRef carries a ContentSource plus either a row id
     * or one of the two sentinels in its timestamp field.
     */
    private class CategoryAdapter extends SpinnerArrayAdapter<ResourceRef> {
        /**
         * The context is held weakly so the background load does not keep the activity alive.
         */
        private final WeakReference<Context> contextRef;
        /**
         * The fragment that owns this adapter. The spinner listener and onPostExecute reach the
         * fragment through it.
         */
        private Fragment owner = null;

        private CategoryAdapter(Context context) {
            super(context);
            this.contextRef = new WeakReference<Context>(context);
        }

        public void setOwner(Fragment owner) {
            this.owner = owner;
        }

        public final Fragment getOwner() {
            return owner;
        }

        /**
         * The spinner shows the entry's url field, or empty text when that is empty.
         */
        @Override
        public String formatItem(int position, ResourceRef entity) {
            return TextUtils.isEmpty(entity.url) ? "" : entity.url;
        }

        /**
         * These two flags coalesce overlapping reloads. They are touched only on the main thread:
         * in reload and in the task's onPostExecute and onCancelled.
         */
        private boolean loading = false;
        private boolean reloadPending = false;

        /**
         * While a load runs, a further call only sets reloadPending. The finishing task then
         * clears the flag and calls reload once more, so any number of requests during one load
         * collapse into a single rerun.
         */
        public void reload() {
            if(isLoading()) {
                requestReload();
                return;
            }
            startLoading();

            // Copies the weak context field into a local so the anonymous task captures only the
            // weak reference.
            WeakReference<Context> contextRef = this.contextRef;
            final WeakReference<CategoryAdapter> adapterRef = new WeakReference<CategoryAdapter>(this);
            final WeakReference<Fragment> ownerRef = new WeakReference<Fragment>(getOwner());
            // The filter flags are captured on the main thread. The background work uses this
            // snapshot even if the filter's answers change meanwhile.
            final boolean allowPresets = allowPresetIcons();
            final boolean allowCustoms = allowCustomIcons();

            new AsyncTask<Void, Void, List<ResourceRef>>() {
                @Override
                protected List<ResourceRef> doInBackground(Void... voids) {
                    // A null result means the context was collected. onPostExecute then clears the
                    // spinner.
                    final Context context = contextRef.get();
                    if(context == null) {
                        return null;
                    }
                    // The list is built in a fixed order: default category, purchased products by
                    // product_name, provisional products by product_name, calendars by name, and
                    // "all" possibly inserted in front at the end.
                    List<ResourceRef> categories = new ArrayList<ResourceRef>();
                    // If both filters disallow, the list stays empty and no category is ever
                    // selected, so the grid is not loaded.
                    if(allowPresets || allowCustoms) {
                        categories.add(new ResourceRef(ContentSource.PRESET, DEFAULT_ICON_ID, context.getString(R.string.icons__default_icon)));
                    }

                    if(allowCustoms) {
                        // Lists purchased products whose deleted flag equals the bound 0 and that
                        // own at least one product_icons row. Each is labelled by title and
                        // identified by its row id.
                        PurchaseProductDao dao = DaoManager.getDao(InternalContract.PurchaseProduct.class);
                        EntityCursor<InternalContract.PurchaseProduct> cursor = null;
                        try {
                            InternalContract.PurchaseProduct entity = new InternalContract.PurchaseProduct();
                            cursor = dao.query(context, dao.getContentUri()
                                        , "EXISTS (SELECT * FROM product_icons WHERE purchase_products.product_id=product_icons.product_id AND purchase_products.deleted =?) "
                                            + "AND EXISTS (SELECT * FROM product_icons WHERE purchase_products.product_id=product_icons.product_id)"
                                    , new String[]{String.valueOf(0)}
                                    , "product_name");
                            // One entity instance is refilled on each row. Its values are copied
                            // into a new ResourceRef before the next moveToNext.
                            while(cursor != null && cursor.moveToNext()) {
                                cursor.writeEntity(entity);
                                categories.add(new ResourceRef(ContentSource.PRODUCT, entity.rowId, entity.title));
                            }
                        } finally {
                            if(cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    if(allowCustoms) {
                        // The same rule applied to provisional purchases. These entries are
                        // labelled by productName rather than title, and they also use
                        // ContentSource.PRODUCT.
                        ProvisionalPurchaseProductDao dao = DaoManager.getDao(InternalContract.ProvisionalPurchaseProduct.class);
                        EntityCursor<InternalContract.ProvisionalPurchaseProduct> cursor = null;
                        try {
                            InternalContract.ProvisionalPurchaseProduct entity = new InternalContract.ProvisionalPurchaseProduct();
                            cursor = dao.query(context, dao.getContentUri()
                                        , "EXISTS (SELECT * FROM product_icons WHERE provisional_purchase_products.product_id=product_icons.product_id AND provisional_purchase_products.deleted =?) "
                                            + "AND EXISTS (SELECT * FROM product_icons WHERE provisional_purchase_products.product_id=product_icons.product_id)"
                                    , new String[]{String.valueOf(0)}
                                    , "product_name");
                            while(cursor != null && cursor.moveToNext()) {
                                cursor.writeEntity(entity);
                                categories.add(new ResourceRef(ContentSource.PRODUCT, entity.rowId, entity.productName));
                            }
                        } finally {
                            if(cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    if(allowCustoms) {
                        // Only calendars of the QUATEFEN_CALENDARS type with a non-null extension
                        // are candidates; the JSON check below narrows them further.
                        CalendarDao dao = DaoManager.getDao(QuatefenContract.Calendar.class);
                        EntityCursor<QuatefenContract.Calendar> cursor = null;
                        try {
                            QuatefenContract.Calendar entity = new QuatefenContract.Calendar();
                            cursor = dao.query(context, dao.getContentUri()
                                        , "type=? AND extension IS NOT NULL"
                                        , new String[]{SourceType.QUATEFEN_CALENDARS.value()}
                                        , "name");
                            while (cursor != null && cursor.moveToNext()) {
                                cursor.writeEntity(entity);
                                // extension is parsed as ThemeSettings JSON. A calendar is listed
                                // only if style.theme holds at least one icon URL, and a null
                                // anywhere along that path skips it. It is labelled by
                                // name.
                                ThemeSettings settings = JsonUtils.fromJson(entity.extension, ThemeSettings.class);
                                ThemeSettings.Style.Theme theme = settings == null ? null : settings.style == null ? null : settings.style.theme;
                                if(theme != null && theme.iconUrls != null && theme.iconUrls.size() > 0) {
                                    categories.add(new ResourceRef(ContentSource.CALENDAR, entity.rowId, entity.name));
                                }
                            }
                        } finally {
                            if(cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    // "All" is added only when two or more categories exist. Example: default plus
                    // one product gives 2, so "all" is inserted at index 0 for a total of 3. The
                    // default alone stays at 1 with no "all" entry.
                    if(categories.size() >= 2) {
                        categories.add(0, new ResourceRef(ContentSource.PRESET, ALL_ICONS_ID, context.getString(R.string.icons__all_icon)));
                    }
                    return categories;
                }

                @Override
                protected void onCancelled(List<ResourceRef> result) {
                    super.onCancelled(result);
                    final CategoryAdapter adapter = adapterRef.get();
                    if(adapter != null) {
                        adapter.stopLoading();

                        if(adapter.isReloadPending()) {
                            adapter.clearReloadPending();
                            adapter.reload();
                        }
                    }
                }

                @Override
                protected void onPostExecute(List<ResourceRef> result) {
                    super.onPostExecute(result);
                    final CategoryAdapter adapter = adapterRef.get();
                    if(adapter != null) {
                        // The items are swapped and the loading flag cleared before the queued
                        // reload check, so the rerun is not itself queued again.
                        adapter.clear();
                        if(result != null) {
                            adapter.addAll(result);
                        }
                        adapter.notifyDataSetChanged();
                        adapter.stopLoading();

                        if(adapter.isReloadPending()) {
                            adapter.clearReloadPending();
                            adapter.reload();
                        }
                    }

                    // Runs whenever the owner still exists, even if the adapter was collected.
                    // After every load it resets the selection to the first entry and reloads the
                    // grid.
                    Fragment owner = ownerRef.get();
                    if(owner instanceof IconSelectFragment) {
                        ((IconSelectFragment)owner).updateCategorySelector();
                    }
                }
            }.execute();
        }

        private boolean isLoading() {
            return loading;
        }
        private void startLoading() {
            this.loading = true;
        }
        private void stopLoading() {
            this.loading = false;
        }
        private boolean isReloadPending() {
            return reloadPending;
        }
        private void requestReload() {
            this.reloadPending = true;
        }
        private void clearReloadPending() {
            this.reloadPending = false;
        }
    }

    /**
     * Main grid adapter. It shows the icons of the current category and coalesces overlapping
     * loads with the same flag pair as CategoryAdapter.
     */
    private class GridIconAdapter extends ListAdapterBase<IconMarker> {

        /**
         * The last requested category. It is kept even while a load is running, so a queued reload
         * picks up the newest request.
         */
        private ResourceRef category;

        /**
         * Loads right away with a null category, which produces an empty list.
         */
        public GridIconAdapter(Context context) {
            super(context);
            reload();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles the cell view when given one. A new cell is inflated without a parent.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.item_grid_icon, null, false);
            }

            IconMarker data = getItem(position);

            SquareImageView iconImage = (SquareImageView) convertView.findViewById(com.salesforce.androidsdk.R.id.icon);
            if (iconImage != null) {
                // Presets draw from a resource id and custom icons from their name parsed as a
                // URI. Anything else is cleared so a recycled cell does not keep a previous image.
                if (data instanceof PresetIcon) {
                    iconImage.setImageResource(((PresetIcon) data).resourceId);
                } else if (data instanceof CustomIcon) {
                    iconImage.setImageURI(Uri.parse(((CustomIcon) data).name));
                } else {
                    iconImage.clearImage();
                }
            }

            return convertView;
        }

        /**
         * The position serves as the id, so ids are not stable across reloads.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reruns the load for the stored category, which the finishing task calls when a reload is
         * pending.
         */
        public void reload() {
            loadCategory(this.category);
        }

        /**
         * The category is stored before the busy check. Example: pick A, then B and C while A
         * loads; the grid shows A, then reloads once with C, and B is never loaded.
         */
        public void loadCategory(ResourceRef category) {
            this.category = category;
            if(isLoading()) {
                requestReload();
                return;
            }
            startLoading();

            // The task reads the parameter captured at call time, not the field, so each run loads
            // the category it was started for.
            WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
            final WeakReference<GridIconAdapter> adapterRef = new WeakReference<GridIconAdapter>(this);
            final boolean allowPresets = allowPresetIcons();
            final boolean allowCustoms = allowCustomIcons();

            new AsyncTask<Void, Void, List<IconMarker>>() {
                @Override
                protected List<IconMarker> doInBackground(Void... voids) {
                    // A null result from either guard makes onPostExecute empty the grid; the
                    // initial load takes this path through the null category.
                    final Context context = contextRef.get();
                    if(context == null) {
                        return null;
                    }
                    if(category == null) {
                        return null;
                    }

                    List<IconMarker> icons = new ArrayList<IconMarker>();

                    // Registry icons are added for "all" and for the default category. The gender
                    // setting "recommend_gender", falling back to BOTH, chooses the group.
                    // PresetIconRegistry is gated by allowCustoms and LegacyIconRegistry by
                    // allowPresets.
                    if(ContentSource.PRESET.equals(category.source) && (ALL_ICONS_ID.equals(category.timestamp) || DEFAULT_ICON_ID.equals(category.timestamp))) {
                        Gender gender = Gender.valueOfSelf(GeneralSettings.getInstance().getInt("recommend_gender", Gender.BOTH.value()));
                        if(allowCustoms) {
                            icons.addAll(PresetIconRegistry.getInstance().getIconsForGroup(gender));
                        }
                        if(allowPresets) {
                            icons.addAll(LegacyIconRegistry.getInstance().getIconsForGroup(gender));
                        }

                    }

                    // Product icons are loaded for "all" and for product categories. A product
                    // category binds its row id against purchase_products._id. "All" takes every
                    // icon that has any purchase_products row, ordered by product_id then
                    // sequence.
                    if (allowCustoms && ((ContentSource.PRESET.equals(category.source) && ALL_ICONS_ID.equals(category.timestamp)) || ContentSource.PRODUCT.equals(category.source))) {
                        ProductIconDao dao = DaoManager.getDao(InternalContract.ProductIcon.class);
                        EntityCursor<InternalContract.ProductIcon> cursor = null;
                        try {
                            InternalContract.ProductIcon entity = new InternalContract.ProductIcon();
                            String selection;
                            List<String> selectionArgs = new ArrayList<String>();
                            // A null selection-args array is passed when nothing is bound, which
                            // happens for the "all" case.
                            if(ContentSource.PRODUCT.equals(category.source)) {
                                selection = "EXISTS (SELECT * FROM purchase_products WHERE purchase_products.product_id=product_icons.product_id AND purchase_products._id=?)";
                                selectionArgs.add(String.valueOf(category.timestamp));
                            } else {
                                selection = "EXISTS (SELECT * FROM purchase_products WHERE purchase_products.product_id=product_icons.product_id)";
                            }
                            // Each row becomes a CustomIcon built from the icon URL, the PRODUCT
                            // source value and the product id.
                            cursor = dao.query(context, dao.getContentUri()
                                        , selection
                                        , selectionArgs.size() <= 0 ? null : selectionArgs.toArray(new String[selectionArgs.size()])
                                        , "product_id,sequence");
                            while(cursor != null && cursor.moveToNext()) {
                                cursor.writeEntity(entity);
                                icons.add(new CustomIcon(entity.iconUrl, ContentSource.PRODUCT.value(), entity.productId));
                            }
                        } finally {
                            if(cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    // Repeats the product step against provisional_purchase_products. A product
                    // category's row id is therefore matched against both purchase tables.
                    if (allowCustoms && ((ContentSource.PRESET.equals(category.source) && ALL_ICONS_ID.equals(category.timestamp)) || ContentSource.PRODUCT.equals(category.source))) {
                        ProductIconDao dao = DaoManager.getDao(InternalContract.ProductIcon.class);
                        EntityCursor<InternalContract.ProductIcon> cursor = null;
                        try {
                            InternalContract.ProductIcon entity = new InternalContract.ProductIcon();
                            String selection;
                            List<String> selectionArgs = new ArrayList<String>();
                            if(ContentSource.PRODUCT.equals(category.source)) {
                                selection = "EXISTS (SELECT * FROM provisional_purchase_products WHERE provisional_purchase_products.product_id=product_icons.product_id AND provisional_purchase_products._id=?)";
                                selectionArgs.add(String.valueOf(category.timestamp));
                            } else {
                                selection = "EXISTS (SELECT * FROM provisional_purchase_products WHERE provisional_purchase_products.product_id=product_icons.product_id)";
                            }
                            cursor = dao.query(context, dao.getContentUri()
                                        , selection
                                        , selectionArgs.size() <= 0 ? null : selectionArgs.toArray(new String[selectionArgs.size()])
                                        , "product_id,sequence");
                            while(cursor != null && cursor.moveToNext()) {
                                cursor.writeEntity(entity);
                                icons.add(new CustomIcon(entity.iconUrl, ContentSource.PRODUCT.value(), entity.productId));
                            }
                        } finally {
                            if(cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    // Calendar icons are loaded for "all" and for calendar categories. Every URL
                    // in the theme becomes its own CustomIcon tagged with the calendar's row id as
                    // text. Example: "all" with one calendar listing 3 URLs and one product with 2
                    // icons gives the registry icons, then 2, then 3.
                    if (allowCustoms && ((ContentSource.PRESET.equals(category.source) && ALL_ICONS_ID.equals(category.timestamp)) || ContentSource.CALENDAR.equals(category.source))) {
                        CalendarDao dao = DaoManager.getDao(QuatefenContract.Calendar.class);
                        EntityCursor<QuatefenContract.Calendar> cursor = null;
                        try {
                            QuatefenContract.Calendar entity = new QuatefenContract.Calendar();
                            String selection;
                            List<String> selectionArgs = new ArrayList<String>();
                            // The base filter always binds one argument. A calendar category
                            // appends an _id condition and a second argument, so the array is
                            // never empty here.
                            selection = "type=? AND extension IS NOT NULL";
                            selectionArgs.add(SourceType.QUATEFEN_CALENDARS.value());
                            if(ContentSource.CALENDAR.equals(category.source)) {
                                selection += " AND _id=?";
                                selectionArgs.add(String.valueOf(category.timestamp));
                            }
                            cursor = dao.query(context, dao.getContentUri()
                                        , selection
                                        , selectionArgs.toArray(new String[selectionArgs.size()])
                                        , "name");
                            while (cursor != null && cursor.moveToNext()) {
                                cursor.writeEntity(entity);
                                ThemeSettings settings = JsonUtils.fromJson(entity.extension, ThemeSettings.class);
                                ThemeSettings.Style.Theme theme = settings == null ? null : settings.style == null ? null : settings.style.theme;
                                if(theme != null && theme.iconUrls != null && theme.iconUrls.size() > 0) {
                                    // Calendars whose extension fails to parse, or whose theme
                                    // lists no URLs, add nothing.
                                    for(String iconUrl: theme.iconUrls) {
                                        icons.add(new CustomIcon(iconUrl, ContentSource.CALENDAR.value(), String.valueOf(entity.rowId)));
                                    }
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    // Icons are returned in this order: registries, purchased products,
                    // provisional products, then calendars.
                    return icons;
                }

                @Override
                protected void onCancelled(List<IconMarker> result) {
                    super.onCancelled(result);
                    final GridIconAdapter adapter = adapterRef.get();
                    if(adapter != null) {
                        adapter.stopLoading();

                        if(adapter.isReloadPending()) {
                            adapter.clearReloadPending();
                            adapter.reload();
                        }
                    }
                }

                @Override
                protected void onPostExecute(List<IconMarker> result) {
                    super.onPostExecute(result);
                    final GridIconAdapter adapter = adapterRef.get();
                    if(adapter != null) {
                        adapter.clear();
                        if(result != null) {
                            adapter.addAll(result);
                        }
                        adapter.notifyDataSetChanged();
                        adapter.stopLoading();

                        if(adapter.isReloadPending()) {
                            adapter.clearReloadPending();
                            adapter.reload();
                        }
                    }
                }
            }.execute();
        }

        /**
         * Same coalescing pair as in CategoryAdapter, touched only on the main thread.
         */
        private boolean loading = false;
        private boolean reloadPending = false;

        private boolean isLoading() {
            return loading;
        }
        private void startLoading() {
            this.loading = true;
        }
        private void stopLoading() {
            this.loading = false;
        }
        private boolean isReloadPending() {
            return reloadPending;
        }
        private void requestReload() {
            this.reloadPending = true;
        }
        private void clearReloadPending() {
            this.reloadPending = false;
        }
    }

    /**
     * Adapter for the recent-icons grid. It loads once from its constructor and has no loading
     * flags, so each call to loadRecentIcons appends its result to the existing items.
     */
    private class RecentIconAdapter extends ListAdapterBase<IconMarker> {

        /**
         * Loading starts at construction, which is why onCreateView hides the grid and heading
         * right after setting this adapter.
         */
        public RecentIconAdapter(Context context) {
            super(context);
            loadRecentIcons();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.item_grid_icon, null, false);
            }

            IconMarker data = getItem(position);

            SquareImageView iconImage = (SquareImageView) convertView.findViewById(com.salesforce.androidsdk.R.id.icon);
            if (iconImage != null) {
                if (data instanceof PresetIcon) {
                    iconImage.setImageResource(((PresetIcon) data).resourceId);
                } else if (data instanceof CustomIcon) {
                    iconImage.setImageURI(Uri.parse(((CustomIcon) data).name));
                } else {
                    iconImage.clearImage();
                }
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rebuilds icons from history rows using the current filter snapshot. Rows whose icon can
         * no longer be resolved or is now disallowed are dropped.
         */
        public void loadRecentIcons() {

            // The context is held weakly; if it is gone, the task returns null.
            WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
            final WeakReference<RecentIconAdapter> adapterRef = new WeakReference<RecentIconAdapter>(this);
            // Read on the main thread before the task runs, like the other adapters.
            final boolean allowPresets = allowPresetIcons();
            final boolean allowCustoms = allowCustomIcons();

            new AsyncTask<Void, Void, List<IconMarker>>() {
                @Override
                protected List<IconMarker> doInBackground(Void... voids) {
                    final Context context = contextRef.get();
                    if(context == null) {
                        return null;
                    }

                    // History order is kept as returned, so the grid shows icons in HistoryStore's
                    // order.
                    List<InternalContract.IconHistory> recentIconList = HistoryStore.listRecentIconHistory(context);
                    List<IconMarker> iconList = new ArrayList<IconMarker>();
                    for ( InternalContract.IconHistory item :  recentIconList ){
                        // The source is read from the history row's iconType. Rows of any other
                        // source are skipped.
                        ContentSource source = ContentSource.valueOfSelf(item.iconType);
                        if(ContentSource.PRESET.equals(source)){
                            //プリセットアイコン
                            PresetIcon icon = null;
                            // PresetIconRegistry is tried first when customs are allowed, then
                            // LegacyIconRegistry when presets are allowed. A name found in neither
                            // is skipped.
                            if (allowCustoms) {
                                icon = PresetIconRegistry.getInstance().findIcon(item.iconId);
                            }
                            if (allowPresets && icon == null) {
                                icon = LegacyIconRegistry.getInstance().findIcon(item.iconId);
                            }
                            if(icon != null){
                                iconList.add(icon);
                            }
                        }else if(ContentSource.CALENDAR.equals(source) || ContentSource.PRODUCT.equals(source)){
                            //プロダクト・カレンダー
                            if (allowCustoms) {
                                // Product and calendar entries are rebuilt straight from the
                                // stored id, type and packId without checking that the product or
                                // calendar still exists.
                                iconList.add(new CustomIcon(item.iconId, item.iconType, item.packId));
                            }
                        }
                    }
                    return iconList;
                }

                @Override
                protected void onCancelled(List<IconMarker> result) {
                    super.onCancelled(result);
                }

                @Override
                protected void onPostExecute(List<IconMarker> result) {
                    super.onPostExecute(result);
                    RecentIconAdapter adapter = adapterRef.get();
                    if(adapter != null) {
                        // The heading and grid stay hidden when the list is null or empty, so an
                        // empty history leaves no trace in the layout.
                        adapter.addAll(result);
                        if (result != null && result.size() > 0) {
                            //1件以上あるときのみ表示
                            recentTextView.setVisibility(View.VISIBLE);
                            recentGridView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }.execute();
        }

    }
}
