/*
 * List adapter that keeps an optional trailing "more" row at the end of its items and routes
 * appends ahead of it. It also draws that row and a blank "+" row (an event whose id is -2) with
 * views and view types of their own. Public insert, add and addAll calls pass through insertItem
 * or addAll, which place items before an existing more row and call endUpdate in a finally block;
 * item lookups call endUpdate too. Subclasses supply the more-row click action, the settings click
 * action and endUpdate. The inner ReplaceTask rebuilds an owning adapter after a load, then
 * redraws it, stops loading and runs any reload that was requested meanwhile.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Set;

/**
 * さらに表示項目を扱うListViewアダプタ。
 *
 */
public abstract class RefillAdapter extends RefillListAdapter {

    /**
     * ListViewアダプタを構築する。
     *
     * @param context コンテキスト
     */
    public RefillAdapter(final Context context) {
        super(context);
    }

    /**
     * ビュータイプ数を取得する。
     *
     * @return ビュータイプ数
     */
    @Override
    public int getViewTypeCount() {
        // Two view types beyond the parent's are reserved for the more row and the blank "+" row,
        // so their recycled views are kept apart from the parent's row types.
        return super.getViewTypeCount() + 2;
    }

    /**
     * The two extra types sit at the top of the range, so they never collide with the parent's: if
     * the parent reports 3 types, the count is 5, the more row gets 4, the blank row gets 3, and
     * other rows keep 0 to 2.
     */
    @Override
    public int getItemViewType(int position) {
        SortableItem item = getItem(position);
        if (item instanceof MoreItem) {
            // さらに表示
            return getViewTypeCount() - 1;
        } else if (item instanceof EventItem && ((EventItem) item).event != null && ((EventItem) item).event.id != null && ((EventItem) item).event.id.longValue() == -2) {
            // 空白行
            return getViewTypeCount() - 2;
        } else {
            // 通常表示
            return super.getItemViewType(position);
        }
    }

    /**
     * アイテムのビューを取得する。
     *
     * @param position ビューの位置
     * @param convertView 再利用ビュー
     * @param parent 親ビュー
     * @return このアイテムのビュー
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Checks run in this order: a blank row (id -2) first, then a MoreItem; any other item
        // falls through to the parent's rendering.
        final SortableItem super_item = getItem(position);
        if (super_item instanceof EventItem) {
            final EventItem item = (EventItem) super_item;
            // An event item whose id is -2 is drawn as a blank "+" row instead of a normal
            // event row.
            if (item.event != null && item.event.id != null && item.event.id.longValue() == -2) {
                // A recycled view here is always a blank-row view, because getItemViewType gives
                // this case its own type.
                if (convertView == null) {
                    convertView = getInflater().inflate(R.layout.item_list_blank, null, false);
                }
                TextView text = (TextView) convertView.findViewById(com.salesforce.androidsdk.R.id.text);
                text.setText("+");
                ToolbarBinder.bindDefault(convertView);
                convertView.setBackgroundDrawable(new CellStateDrawable(getContext2()));
                text.setTextColor(ThemeColors.withAlpha(ThemeManager.getInstance().getColorSet().title_color, 128));
                // The item is stored in the vtag_item tag so that this adapter's own click
                // listener can find which row was tapped.
                convertView.setTag(R.id.vtag_item, item);
                // Clearing first and then setting this adapter replaces any listener left on a
                // recycled view.
                convertView.setOnClickListener(null);
                convertView.setOnClickListener(this);
                return convertView;
            } else if (item instanceof MoreItem) {
                // さらに表示
                MoreItem more = (MoreItem) super_item;
                if (convertView == null) {
                    convertView = getInflater().inflate(getMoreLayoutId(), null, false);
                }

                // The listeners below live on the view, so they hold the adapter only weakly; if
                // the adapter has been collected, a tap does nothing.
                WeakReference<RefillAdapter> ref = new WeakReference<RefillAdapter>(this);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RefillAdapter refillAdapter = ref.get();
                        if (refillAdapter != null) {
                            refillAdapter.loadCalendarSets();
                        }
                    }
                });

                JTextView moreText = (JTextView) convertView.findViewById(R.id.more);
                if (moreText != null) {
                    // A positive count is formatted into the label, e.g. moreCount 5 gives
                    // view_more_count filled with 5; zero or less falls back to the plain
                    // view_more text.
                    if (more.moreCount > 0) {
                        moreText.setText(getContext2().getString(R.string.view_more_count, more.moreCount));
                    } else {
                        moreText.setText(R.string.view_more);
                    }
                }

                // The settings button and the more text are both null-checked, so a more layout
                // may omit either one.
                JToolbarButton settingButton = (JToolbarButton) convertView.findViewById(R.id.setting);
                if (settingButton != null) {
                    int color = ThemeManager.getInstance().getColorSetHolder().getIconColor();
                    ToolbarItem item_setting = new ToolbarItem(MenuItem2.PREFERENCES,
                            R.string.toolbar_select, R.drawable.ic_toolbar_settings).withVisible(false).withSelected(true);
                    settingButton.setToolbarInfo(item_setting);
                    // 4.0 is converted to pixels through the theme's converter, so the padding
                    // follows the display density.
                    int padding = (int) ThemeManager.getInstance().getDimensionConverter().toPixels(4.0f);
                    settingButton.setPadding(padding);
                    settingButton.setIconColor(color);

                    settingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RefillAdapter refillAdapter = ref.get();
                            if (refillAdapter != null) {
                                refillAdapter.onSettingClick();
                            }
                        }
                    });
                }
                ToolbarBinder.bindDefault(convertView);
                convertView.setBackgroundDrawable(new CellStateDrawable(getContext2()));
                // The same tag key is used as on the blank row, holding the MoreItem itself.
                convertView.setTag(R.id.vtag_item, item);
                return convertView;
            }

            // 通常表示
            return super.getView(position, convertView, parent);
        } else  if (super_item instanceof SortableItem) {

            // 通常表示
            return super.getView(position, convertView, parent);
        }
        // Reached only when getItem returns null, since every non-null result is a SortableItem.
        return null;
    }

    @Override
    public SortableItem getItem(int position) {
        // Every lookup goes through getItemAt, so endUpdate runs after each call.
        return getItemAt(position);
    }

    @Override
    public void insert(int position, SortableItem item) {
        insertItem(position, item);
    }

    /**
     * Inserts straight through the parent, without the more-row redirect or the endUpdate call
     * that insertItem adds.
     */
    protected void a(final int position, final SortableItem item) {
        super.insert(position, item);
    }

    /**
     * Appends through the parent at the very end, after any more row, with no endUpdate.
     */
    protected boolean a(final SortableItem item) {
        return super.add(item);
    }

    /**
     * Bulk insert through the parent at the exact position given, with no redirect and no
     * endUpdate.
     */
    protected boolean a(int position, Collection<? extends SortableItem> list) {
        return super.addAll(position, list);
    }

    protected void clearItems() {
        super.clear();
    }

    /**
     * Reads the parent's item directly; getItemAt wraps this with endUpdate.
     */
    protected SortableItem getItemUnlocked(final int position) {
        return (SortableItem) super.getItem(position);
    }

    protected boolean hasMoreItem() {
        // A more row is recognised only in the last position; an empty list yields null and so
        // false.
        SortableItem item = getCount() <= 0 ? null : (SortableItem) getItem(getCount() - 1);
        return item instanceof MoreItem;
    }

    /**
     * Runs when the more row is tapped.
     */
    protected abstract void loadCalendarSets();

    /**
     * Runs when the settings button on the more row is tapped.
     */
    protected abstract void onSettingClick();

    /**
     * Called after each insertItem, addAll and getItemAt, even when they throw.
     */
    protected abstract void endUpdate();

    /**
     * 指定位置に挿入する。末尾の場合はさらに表示項目の前に挿入する。
     *
     * @param position 挿入する位置
     * @param item 挿入するアイテム
     */
    public void insertItem(int position, SortableItem item) {
        try {
            int count = getCount();
            // An append lands before the more row: with 10 items whose last is the more row,
            // insertItem(10, x) puts x at 9 and the more row moves to 10. Any other position is
            // used as given.
            if (position == count && hasMoreItem()) {
                a(count - 1, item);
            } else {
                a(position, item);
            }
        } finally {
            // In a finally block, so endUpdate runs even if the insert fails.
            endUpdate();
        }
    }

    @Override
    public boolean add(final SortableItem item) {
        insertItem(getCount(), item);
        // Always reports true, whatever the insert did.
        return true;
    }

    @Override
    public boolean addAll(int position, Collection<? extends SortableItem> list) {
        try {
            int count = getCount();
            // Same redirect as insertItem, for a whole collection; the parent's result is
            // returned.
            if (position == count && hasMoreItem()) {
                return a(count - 1, list);
            } else {
                return a(position, list);
            }
        } finally {
            endUpdate();
        }
    }

    @Override
    public boolean addAll(final Collection<? extends SortableItem> list) {
        return addAll(getCount(), list);
    }

    @Override
    public void clear() {
        // Delegates to the parent's clear; unlike the add paths, it does not call endUpdate.
        clearItems();
    }

    public SortableItem getItemAt(final int position) {
        try {
            return getItemUnlocked(position);
        } finally {
            endUpdate();
        }
    }

    public boolean contains(Object item) {
        // A position of -1 means the item is absent; otherwise the lookup also rejects a null
        // entry at that index.
        int position = indexOf(item);
        if (position == -1) {
            return false;
        }
        return getItemAt(position) != null;
    }

    /**
     * さらに表示項目を追加する。
     */
    public void addMoreItem() {
        // ダミーの項目を追加
        if (!hasMoreItem()) {
            // The guard keeps at most one more row at the end; a second call while one is last
            // does nothing.
            a(new MoreItem());
        }
    }

    /**
     * 件数付きのさらに表示項目を追加する。
     * @param position 表示件数
     */
    public void addMoreItemAt(int position) {
        // ダミーの項目を追加
        if (!hasMoreItem()) {
            // The argument becomes the new row's moreCount, which getView shows in its label when
            // positive.
            a(new MoreItem(position));
        }
    }

    /**
     * ヘッダ項目を追加する。
     * @param kind ヘッダ種別
     */
    public void addHeader(EntryKind kind) {
        // Appended through the parent's add, so the header lands at the very end, after any more
        // row already present; its event kind is taken from kind.value().
        EventItem headerItem = EventItem.createBeforeOf(0);
        headerItem.event.kind = kind.value();
        a(headerItem);
    }

    /**
     * 追加アイテムを判別するためのひな型
     */
    protected class MoreItem extends EventItem {
        /**
         * A MoreItem is recognised by its class, not by its event data, which is a fresh, empty
         * EventData.
         */
        public MoreItem() {
            super(new EventData());
        }

        public MoreItem(int i) {
            super(new EventData());

            moreCount = i;
        }
        /**
         * Zero by default, which shows the plain "more" label.
         */
        public int moreCount = 0;
    }

    /**
     * リフレッシュ、ページング読み込み処理
     */
    public abstract class ReplaceTask extends LoadRefillTask {
        /** もっと見るの表示有無 */
        private final boolean appendMore;
        /** 件数付きもっと見るの表示有無 */
        private final boolean scrollToEnd;

        /**
         * ページング・リフレッシュ処理を構築する。
         *
         * @param context コンテキスト
         * @param owner 変更対象
         * @param appendMore もっと見るの表示有無
         * @param scrollToEnd 件数付きもっと見るの表示有無
         */
        @SuppressWarnings("unchecked")
        public ReplaceTask(Context context, RefillAdapter owner, boolean appendMore, boolean scrollToEnd) {
            // The owner passed here is what getOwner returns in onPostExecute.
            super(context, owner);

            this.appendMore = appendMore;
            this.scrollToEnd = scrollToEnd;
        }

        /**
         * もっと見るを表示するかを返す。
         *
         * @return trueの場合、もっと見るを表示する
         */
        protected boolean isAppendMore() {
            return appendMore;
        }

        /**
         * 読み込み結果をアダプタに反映する。
         *
         * @param items 読み込んだアイテム
         */
        @Override
        protected void onPostExecute(Set<SortableItem> items) {
            // Only a RefillAdapter owner is rebuilt here; any other owner falls back to the
            // parent's handling.
            RefillListAdapter adapter = getOwner();
            if (adapter instanceof RefillAdapter) {
                RefillAdapter target = (RefillAdapter) adapter;

                // リストをクリア
                adapter.clear();

                // The clear above removes any old more row, so the loaded items are appended in
                // the set's iteration order; a null set leaves the list empty.
                if (items != null) {
                    // リスト更新
                    adapter.addAll(items);
                }

                // scrollToEnd takes precedence: with both flags set and extra items present, a
                // counted more row is added; no more row is added when hasExtraItems is false.
                if (scrollToEnd && hasExtraItems()) {
                    // もっと見るを末尾に追加
                    target.addMoreItemAt(getExtraCount());

                } else if (appendMore && hasExtraItems()) {
                    // もっと読むを追加
                    target.addMoreItem();
                }

                // The header is added after the more row, so it ends up as the last item.
                if (hasHeader()) {
                    target.addHeader(getExtraHeader());
                }

                // 再描画
                adapter.notifyDataSetChanged();
                // Loading is stopped only after the list has been rebuilt and redrawn.
                adapter.stopLoading();

                // A reload requested during the load is cleared before refresh runs, so it runs
                // once now rather than being left pending.
                if (adapter.isPendingReload()) {
                    adapter.clearPendingReload();
                    if (adapter instanceof Refreshable) {
                        ((Refreshable) adapter).refresh();
                    }
                }
            } else {
                super.onPostExecute(items);
            }
        }

        /**
         * 特殊項目を付加するかを判別する。
         *
         * @return true の場合、特殊項目を付加する。
         */
        protected abstract boolean hasExtraItems();

        /**
         * もっと見るに表示する件数
         *
         * @return 表示件数
         */
        protected abstract int getExtraCount();

        /**
         * 特殊（ヘッダ）項目を付加するかを判別する。
         *
         * @return true の場合、ヘッダを付加する。
         */
        protected abstract boolean hasHeader();

        /**
         * 特殊（ヘッダ）項目種別
         *
         * @return ヘッダ項目種別
         */
        protected abstract EntryKind getExtraHeader();
    }

    /**
     * さらに表示アイテムレイアウトを取得する。
     *
     * @return さらに表示アイテムレイアウト
     */
    protected int getMoreLayoutId() {
        // Subclasses may return another layout; the ids more and setting in it are optional, since
        // getView null-checks both.
        return R.layout.item_list_more;
    }
}
