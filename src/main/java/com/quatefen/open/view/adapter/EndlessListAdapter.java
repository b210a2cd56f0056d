/*
 * Keeps a list adapter whose data rows are framed, after clear(), by two placeholder items: a
 * previous-side terminus at index 0 and a next-side terminus at the last index. The public insert,
 * add, addAll and removeAt overrides steer positions near either end to the inside of the termini,
 * then report through onLoadState which end changed. The Raw wrappers and
 * prependTerminus/appendTerminus edit the list directly and skip that callback. getView draws
 * termini from a fixed layout at zero height under an extra view type, and hands all other rows to
 * the subclass's newView and bindView. Scroll and visibility queries work on the view passed to
 * setHeaderView, and autoLoadIfNeeded uses its visible window to call loadPrevious or loadNext
 * near an edge while the adapter is shown.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quatefen.open.util.ListViewHelper;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * 前後双方向に無限スクロール可能なリストアダプタ。
 */
public abstract class EndlessListAdapter<E> extends ListAdapterBase<E> implements VisibilityListener, HeaderViewAware {
    /**
     * Static, so a single main-looper Handler is shared by every instance; subclasses reach it
     * through getHandler to post work to the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * リスト要素ページングの方向性。
     */
    public enum PageDirection {
        /**
         * 不定。
         */
        NONE,

        /**
         * 戻る方向。
         */
        PREV,

        /**
         * 進む方向。
         */
        NEXT,
    }

    /**
     * Set by onShown and cleared by onHidden; while false, autoLoadIfNeeded and the load runnables
     * skip loading.
     */
    private boolean ready = true;
    private View headerView = null;

    /**
     * コンストラクタ。
     * @param context コンテキスト
     */
    public EndlessListAdapter(Context context) {
        super(context);
    }

    protected Handler getHandler() {
        return mainHandler;
    }

    @Override
    public void setHeaderView(View view) {
        headerView = view;
    }

    public final View getCurrentView() {
        return headerView;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onShown() {
        ready = true;
    }

    @Override
    public void onHidden() {
        ready = false;
    }

    /**
     * {@link ListAdapterBase#insert(int, Object)}のラッパ。
     *
     * @param index 挿入位置
     * @param item 挿入する要素
     */
    protected void insertRaw(int index, E item) {
        super.insert(index, item);
    }

    /**
     * {@link ListAdapterBase#add(Object)}のラッパ。
     *
     * @param item 追加する要素
     * @return 追加成功時にtrue
     */
    protected boolean appendRaw(E item) {
        return super.add(item);
    }

    /**
     * {@link ListAdapterBase#addAll(int, Collection)}のラッパ。
     *
     * @param location 挿入位置
     * @param collection 挿入する要素
     * @return 処理の成否
     */
    protected boolean insertAllRaw(int location, Collection<? extends E> collection) {
        return super.addAll(location, collection);
    }

    /**
     * {@link ListAdapterBase#clear()}のラッパ。
     */
    protected void clearRaw() {
        super.clear();
    }

    /**
     * {@link ListAdapterBase#removeAt(int)}のラッパ。
     *
     * @param index 削除位置
     * @return 削除した要素
     */
    protected E removeRaw(int index) {
        return super.removeAt(index);
    }

    /**
     * {@link ListAdapterBase#insert(int, Object)}のオーバライド。
     * {@link EndlessListAdapter}の構造を維持するためのデリゲートを行う。
     *
     * @param index 挿入位置
     * @param item 挿入する要素
     */
    @Override
    public void insert(int index, E item) {
        boolean init = false;
        boolean curr = false;
        try {
            // Example with only the two termini (count 2): index 0 or 1 lands at 1 with init set,
            // and index 2 equals end and lands at end-1 = 1 with curr set, so both go between the
            // termini. With count 5, insert(5, x) lands at 4, just before the tail terminus.
            int end = getCount();
            if(index == 0 || index == 1) {
                // 先頭要素に挿入される場合は未ロード要素の後に挿入する
                init = true;
                insertRaw(1, item);
            } else if(index == end || index == end - 1) {
                // 末尾要素に挿入される場合は未ロード要素の前に挿入する
                curr = true;
                insertRaw(end - 1, item);
            } else {
                // 任意位置に挿入される場合はそのまま挿入する
                insertRaw(index, item);
            }
        } finally {
            // Runs in finally, so the subclass is notified even when the underlying insert throws.
            onLoadState(init, curr);
        }
    }

    /**
     * {@link ListAdapterBase#add(Object)}のオーバライド。
     * {@link EndlessListAdapter}の構造を維持するためのデリゲートを行う。
     *
     * @param item 追加する要素
     * @return 追加成功時にtrue
     */
    @Override
    public boolean add(E item) {
        int end = getCount();
        // Routed through insert so the item lands before the tail terminus. The return is true
        // whatever the insert did.
        insert(end, item);
        return true;
    }

    /**
     * {@link ListAdapterBase#addAll(int, Collection)}のオーバライド。
     * {@link EndlessListAdapter}の構造を維持するためのデリゲートを行う。
     *
     * @param location 挿入位置
     * @param collection 挿入する要素
     * @return 処理の成否
     */
    @Override
    public boolean addAll(int location, Collection<? extends E> collection) {
        boolean init = false;
        boolean curr = false;
        try {
            boolean ret = false;
            int end = getCount();
            // Same index mapping as insert, applied to the whole collection, which stays
            // contiguous at the chosen position.
            if(location == 0 || location == 1) {
                // 先頭要素に挿入される場合は未ロード要素の後に挿入する
                init = true;
                ret = insertAllRaw(1, collection);
            } else if(location == end || location == end - 1) {
                // 末尾要素に挿入される場合は未ロード要素の前に挿入する
                curr = true;
                ret = insertAllRaw(end - 1, collection);
            } else {
                // 任意位置に挿入される場合はそのまま挿入する
                ret = insertAllRaw(location, collection);
            }
            return ret;
        } finally {
            onLoadState(init, curr);
        }
    }

    /**
     * {@link ListAdapterBase#addAll(Collection)}のオーバライド。
     * {@link EndlessListAdapter}の構造を維持するためのデリゲートを行う。
     *
     * @param collection 追加する要素
     * @return 追加成功時にtrue
     */
    @Override
    public boolean addAll(Collection<? extends E> collection) {
        int end = getCount();
        return addAll(end, collection);
    }

    /**
     * {@link ListAdapterBase#clear()}のオーバライド。
     * {@link EndlessListAdapter}の未ロード要素を初期化する。
     */
    @Override
    public void clear() {
        clearRaw();
        // The casts are unchecked, so E must admit the ExpandableItem objects the factories
        // return. The list is left as exactly [prev terminus, next terminus], and onLoadState is
        // not called.
        appendRaw((E)createPrevTerminus());
        appendRaw((E)createNextTerminus());
    }

    /**
     * {@link ListAdapterBase#removeAt(int)}のオーバライド。
     * {@link EndlessListAdapter}の構造を維持するためのデリゲートを行う。
     *
     * @param index 削除位置
     * @return 削除した要素
     */
    @Override
    public E removeAt(int index) {
        boolean init = false;
        boolean curr = false;
        try {
            E ret;
            int end = getCount();
            // The flags only mark which end changed; the element at the given index is removed in
            // every branch, including a terminus at 0 or end-1.
            if(index == 0 || index == 1) {
                // 先頭側の要素を削除する
                init = true;
                ret = removeRaw(index);
            } else if(index == end - 1 || index == end - 2) {
                // 末尾側の要素を削除する
                curr = true;
                ret = removeRaw(index);
            } else {
                // 任意位置から削除される場合はそのまま削除する
                ret = removeRaw(index);
            }
            return ret;
        } finally {
            onLoadState(init, curr);
        }
    }

    /**
     * {@link ListAdapterBase#remove(Object)}のオーバライド。
     * {@link EndlessListAdapter}の構造を維持するためのデリゲートを行う。
     *
     * @param object 削除する要素
     * @return 削除成功時にtrue
     */
    @Override
    public boolean remove(Object object) {
        // indexOf skips ExpandableItem entries, so a terminus can never be removed through this
        // method.
        int index = indexOf(object);
        if(index == -1) {
            return false;
        }
        return removeAt(index) != null;
    }

    /**
     * 要素が追加・削除されたときに発行される。
     * @param init 先頭側で要素の追加・削除が行われた
     * @param curr 末尾側で要素の追加・削除が行われた
     */
    protected abstract void onLoadState(boolean init, boolean curr);

    /**
     * 要素を新規生成する。
     *
     * <p>本メソッドではアイテムのタイプごとにビューを設定すること。<br/>
     * {@link ExpandableItem}が指定されることはない。</p>
     *
     * @param context コンテキスト
     * @param position アイテムの表示位置
     * @param item 設定するアイテム
     * @param parent 親ビューグループ
     * @return 生成されたビュー
     */
    protected abstract View newView(Context context, int position, E item, ViewGroup parent);

    /**
     * {@link ExpandableItem}を展開中のローディング文言を取得。
     *
     * @param item {@link ExpandableItem}
     * @return ローディング文言
     */
    protected String getLoadingText(ExpandableItem item) {
        return null;
    }

    /**
     * 要素にデータをバインドする。
     *
     * <p>本メソッドではアイテムのタイプごとにビューへデータを設定すること。<br/>
     * {@link ExpandableItem}が指定されることはない。</p>
     *
     * @param view バインド対象のビュー
     * @param context コンテキスト
     * @param position アイテムの表示位置
     * @param item バインドするアイテム
     */
    protected abstract void bindView(View view, Context context, int position, E item);

    /**
     * {@link ExpandableItem}を展開失敗したときの文言を取得。
     *
     * @param item {@link ExpandableItem}
     * @return 失敗時文言
     */
    protected String getErrorText(ExpandableItem item) {
        return null;
    }

    /**
     * 先頭側の要素を読み込む。
     *
     * @param item 基準となる要素
     */
    protected abstract void loadPrevious(E item);

    /**
     * 末尾側の要素を読み込む。
     *
     * @param item 基準となる要素
     */
    protected abstract void loadNext(E item);

    /**
     * ローディングアクションが{@link ExpandableItem}の先頭アクションとして可能かを返す。
     *
     * <p>{@link #loadPrevious(Object)}の呼び出し可否を制御する。</p>
     *
     * @return ローディングアクション可能の場合にtrue
     */
    protected boolean canLoadPrevious() {
        return true;
    }

    /**
     * ローディングアクションが{@link ExpandableItem}の末尾アクションとして可能かを返す。
     *
     * <p>{@link #loadNext(Object)}の呼び出し可否を制御する。</p>
     *
     * @return ローディングアクション可能の場合にtrue
     */
    protected boolean canLoadNext() {
        return true;
    }

    /**
     * 先行要素の未ロード要素を生成する。
     * @return 先行要素の未ロード要素
     */
    protected abstract ExpandableItem createPrevTerminus();

    /**
     * 末尾要素の未ロード要素を生成する。
     * @return 末尾要素の未ロード要素
     */
    protected abstract ExpandableItem createNextTerminus();

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(final int position) {
        E type = getItem(position);
        if(type instanceof ExpandableItem) {
            // Termini take the extra, last view type added above, so ListView recycles terminus
            // views only into terminus rows and never hands one to newView or bindView.
            return getViewTypeCount() - 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        E item = getItem(position);
        if (item instanceof ExpandableItem) {
            ExpandableItem terminus = (ExpandableItem)item;
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.item_list_terminus, null, false);
            }

            // ビューホルダ処理
            ViewHolder holder = (convertView.getTag(R.id.vtag_view_holder) instanceof ViewHolder ? (ViewHolder)convertView.getTag(R.id.vtag_view_holder) : null);
            if (holder == null || holder.progress == null || holder.caption == null) {
                holder = new ViewHolder();
                holder.progress = ((ProgressBar)convertView.findViewById(R.id.progress));
                holder.caption = ((JTextView)convertView.findViewById(R.id.caption));
                convertView.setTag(R.id.vtag_view_holder, holder);
            }

            // ステータス表示制御
            if(terminus.isCollapsible()) {
                canLoadPrevious();
            } else {
                canLoadNext();
            }
            // Each terminus row is reset to a hidden spinner and an empty caption.
            holder.progress.setVisibility(View.INVISIBLE);
            holder.caption.setVisibility(View.VISIBLE);
            holder.caption.setText("");

            // ビューの大きさを初期化
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Forcing height 0 keeps the terminus in the adapter but gives it no visible space in
            // the list.
            layoutParams.height = 0;
            convertView.setLayoutParams(layoutParams);

            // 要素項目の設定
            ToolbarBinder.bindDefault(convertView);

            // 背景ドローの設定
            convertView.setBackgroundDrawable(new CellStateDrawable(getContext2()));

            // 特殊タグとして要素を保持
            convertView.setTag(R.id.vtag_item, terminus);
        } else {
            // 未処理要素を含まない場合は通常処理を行う。
            if(convertView == null) {
                // A recycled convertView skips newView and goes straight to bindView; the
                // view-type split guarantees it came from a non-terminus row of the same type.
                convertView = newView(getContext2(), position, item, parent);
            }
            bindView(convertView, getContext2(), position, item);
        }
        return convertView;
    }

    // 指定位置までスクロールさせる
    protected void scrollToItem(int position) {
        try {
            // Any Exception from the helper is discarded, so scrolling is best-effort; the same
            // holds for the three methods below.
            ListViewHelper.smoothScrollToPosition(getCurrentView(), position);
        } catch(Exception e) {
        }
    }

    // 指定位置の指定オフセットに合わせる
    protected void scrollToItemOffset(int position, int offset) {
        try {
            ListViewHelper.setSelectionFromTop(getCurrentView(), position, offset);
        } catch(Exception e) {
        }
    }

    // 指定位置の先頭に合わせる
    protected void scrollToItemTop(int position) {
        try {
            ListViewHelper.setSelectionFromTop(getCurrentView(), position, 0);
        } catch(Exception e) {
        }
    }

    protected void scrollToItemAt(int position, int offset) {
        try {
            ListViewHelper.setSelectionFromTop(getCurrentView(), position, offset);
        } catch(Exception e) {
        }
    }

    /**
     * This is the row count of the attached view, not a position; scrollIntoView uses start - 1 as
     * the last valid row.
     */
    protected int getPositionStart() {
        return ListViewHelper.getCount(getCurrentView());
    }

    protected int getPositionCurrent() {
        int top = ListViewHelper.getFirstVisiblePosition(getCurrentView());
        if(top < 0) {
            return top;
        }
        return top;
    }

    /**
     * Returns the last visible row when it is the final row of the view, otherwise one less;
     * negative helper results pass through. Example: with 20 rows, last visible 15 gives 14 and
     * last visible 19 gives 19.
     */
    protected int getPositionEnd() {
        int end = ListViewHelper.getCount(getCurrentView());
        int last = ListViewHelper.getLastVisiblePosition(getCurrentView());
        if(last < 0) {
            return last;
        }
        if(last == end - 1) {
            return last;
        }
        return last - 1;
    }

    /**
     * Returns null on an empty list. After clear() this is the prev terminus, which
     * autoLoadIfNeeded passes to loadPrevious.
     */
    protected E getFirstItem() {
        if(getCount() > 0) {
            return getItem(0);
        }
        return null;
    }

    protected E getLastItem() {
        if(getCount() > 0) {
            return getItem(getCount() - 1);
        }
        return null;
    }

    /**
     * リストの先頭に先行要素を追加する。
     * @param item 先行要素の親要素
     * @param scroll trueで展開状態、falseで折りたたみ状態にする
     */
    protected void prependTerminus(ExpandableItem item, boolean scroll) {
        // Every leading item of the same terminus class is removed first, so repeated calls leave
        // a single head terminus. The new one is inserted raw at 0, which bypasses insert's index
        // steering and onLoadState.
        ExpandableItem prevTerminus = createPrevTerminus();
        Class<?> tt = prevTerminus.getClass();
        while(tt.isInstance(getItem(0))) {
            removeRaw(0);
        }
        prevTerminus.setParent(item);
        if(scroll) {
            prevTerminus.expand();
        } else {
            prevTerminus.collapse();
        }
        insertRaw(0, (E)prevTerminus);
    }

    /**
     * リストの先頭に展開状態の先行要素を追加する。
     * @param item 先行要素の親要素
     */
    protected void prependTerminus(ExpandableItem item) {
        prependTerminus(item, true);
    }

    /**
     * リストの末尾に後発要素を追加する。
     * @param item 後発要素の親要素
     * @param scroll trueで展開状態、falseで折りたたみ状態にする
     */
    protected void appendTerminus(ExpandableItem item, boolean scroll) {
        // Mirror of prependTerminus at the tail: same-class items are stripped from the end, then
        // the new terminus is appended raw without onLoadState.
        ExpandableItem nextTerminus = createNextTerminus();
        Class<?> tt = nextTerminus.getClass();
        while(tt.isInstance(getItem(getCount() - 1))) {
            removeRaw(getCount() - 1);
        }
        nextTerminus.setParent(item);
        if(scroll) {
            nextTerminus.expand();
        } else {
            nextTerminus.collapse();
        }
        appendRaw((E)nextTerminus);
    }

    /**
     * リストの末尾に展開状態の後発要素を追加する。
     * @param item 後発要素の親要素
     */
    protected void appendTerminus(ExpandableItem item) {
        appendTerminus(item, true);
    }

    /**
     * Finds the first non-terminus element equal to item by ValueUtils.equalsNullable, and returns
     * -1 when there is none.
     */
    public int indexOf(Object item) {
        Integer index = null;
        int count = getCount();
        for(int idx = 0; idx < count; idx ++) {
            E e = getItem(idx);
            if(!(e instanceof ExpandableItem) && ValueUtils.equalsNullable(e, item)) {
                index = Integer.valueOf(idx);
                break;
            }
        }
        return index == null ? -1 : index.intValue();
    }

    public boolean scrollToElement(E item, boolean smoothScroll) {
        int index = indexOf(item);
        if(index < 0) {
            return false;
        }
        // Nothing is done when the item is already the first visible row. A non-smooth scroll puts
        // the item at the top with zero offset.
        if(getPositionCurrent() == index) {
            return true;
        }
        if(smoothScroll) {
            scrollToItem(index);
        } else {
            scrollToItemTop(index);
        }
        return true;
    }

    public boolean scrollIntoView(E item, boolean smoothScroll) {
        int index = indexOf(item);
        if(index < 0) {
            return false;
        }
        int start = getPositionStart();
        int curr = getPositionCurrent();
        int end = getPositionEnd();
        // Any negative position from the helper means the window is unknown, so the call reports
        // false without scrolling.
        if(start < 0 || curr < 0 || end < 0) {
            return false;
        }
        if(curr <= index && index <= end) {
            return true;
        }
        if(index < curr) {
            // curr - (curr - index) reduces to index, so an item above the window is brought to
            // the top.
            int moveto = Math.max(0, curr - (curr - index));
            if(smoothScroll) {
                scrollToItem(moveto);
            } else {
                scrollToItemTop(moveto);
            }
        } else {
            // Below the window, the top moves down by how far the item lies past the last visible
            // row, capped at the final row. Example: curr 10, end 17, index 20, 30 rows gives
            // moveto 13.
            int moveto = Math.min(start - 1, curr + (index - end));
            if(smoothScroll) {
                scrollToItem(moveto);
            } else {
                scrollToItemTop(moveto);
            }
        }
        return true;
    }

    public boolean isVisible(E item) {
        int end = getCount();
        int curr = getPositionCurrent();
        int last = getPositionEnd();
        if(curr < 0 || last < 0) {
            return false;
        }
        // Scans only the visible window, bounded by the adapter count, and ignores termini.
        while(curr <= Math.min(last, end - 1)) {
            E e = getItem(curr ++);
            if(!(e instanceof ExpandableItem)) {
                if(ValueUtils.equalsNullable(e, item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Off by default; autoLoadIfNeeded returns false at once until it is enabled.
     */
    private boolean autoLoadEnabled = false;

    public void setAutoLoadEnabled(boolean enabled) {
        autoLoadEnabled = enabled;
    }

    /**
     * Starts true, so the first edge hit only unblocks. While the list stays near an edge, a
     * blocked call clears the flag and returns false, and the next call loads and blocks again, so
     * loads fire on alternating calls.
     */
    private boolean loadBlocked = true;

    public synchronized boolean autoLoadIfNeeded() {
        if(!autoLoadEnabled) {
            return false;
        }
        int start = getPositionStart();
        int curr = getPositionCurrent();
        int last = getPositionEnd();
        // Loading is considered only when the view holds at least 3 rows. A first visible row
        // below 3 triggers the previous side; otherwise a last row past count - 3 triggers the
        // next side. Example: 20 rows, last 18 loads next.
        if(start >= 3) {
            // 頭側割り込み判定
            if(curr < 3) {
                if(!loadBlocked) {
                    loadBlocked = true;
                    final WeakReference<EndlessListAdapter> reference = new WeakReference<EndlessListAdapter>(EndlessListAdapter.this);
                    EndlessListAdapter adapter = reference.get();
                    if(adapter != null && adapter.isReady() && adapter.canLoadPrevious()) {
                        adapter.loadPrevious(adapter.getFirstItem());
                    }
                    // Returns true once a load slot is used, even if the adapter is hidden or
                    // refuses the direction and nothing is loaded.
                    return true;
                }
            } else {
                // 尾側割り込み判定
                if(last > start - 3) {
                    if(!loadBlocked) {
                        loadBlocked = true;
                        final WeakReference<EndlessListAdapter> reference = new WeakReference<EndlessListAdapter>(EndlessListAdapter.this);
                        EndlessListAdapter adapter = reference.get();
                        if(adapter != null && adapter.isReady() && adapter.canLoadNext()) {
                            adapter.loadNext(adapter.getLastItem());
                        }
                        return true;
                    }
                }
            }
        }
        loadBlocked = false;
        return false;
    }

    /**
     * リスト要素のビューホルダ。
     */
    private static class ViewHolder {
        public ProgressBar progress;
        public JTextView caption;
    }
}
