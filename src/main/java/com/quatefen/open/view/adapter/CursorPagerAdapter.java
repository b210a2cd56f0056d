/*
 * Turns a day-ordered event cursor into an endless list by wrapping each cursor it is given
 * between two one-row marker cursors: a previous-page marker before the data and a next-page
 * marker after it, joined by ConcatCursor. Each marker keeps its state in its own extras Bundle: a
 * Julian day, a direction flag and an auto-pager flag. When a marker row is bound, it either shows
 * a progress row and posts a load for the adjacent range, or shows a caption that loads when
 * tapped. The subclass's loadPrevious and loadNext lead to a CursorLoadTask, whose result comes
 * back through changeCursor. The visibility flag set by onShown and onHidden, together with
 * loadDirection, decides when a new load may start.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;

import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * {@link android.widget.CursorAdapter}のページングタイプ拡張。
 */
public abstract class CursorPagerAdapter extends BaseEventAdapter implements SectionIndexer, RowAdapter, PrevPageable, NextPageable, VisibilityListener, HeaderViewAware, CursorReleasable {
    /**
     * Bound to the main looper, so auto-pager loads posted from bindView run on the UI thread
     * after the current bind pass rather than inside it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Turned on by onShown and off by onHidden. While false, neither marker rows nor their click
     * listeners start a load, and marker rows show their caption instead of a progress bar.
     */
    private boolean loading = true;
    /**
     * Anything other than NONE means a page load is in flight. CursorLoadTask.onPostExecute sets
     * it back to NONE, and until then a marker bound in the meantime shows progress without
     * posting a second load.
     */
    private LoadDirection loadDirection = LoadDirection.NONE;
    /**
     * セクションヘッダ
     */
    private View headerView = null;
    /**
     * コンストラクタ
     * @param context 有効なコンテキスト
     */
    public CursorPagerAdapter(Context context) {
        super(context);
    }

    /**
     * Returns the visibility flag kept by onShown and onHidden; every paging path checks it before
     * calling loadPrevious or loadNext.
     */
    public boolean loadCalendarFlags() {
        return loading;
    }

    @Override
    public void onShown() {
        loading = true;
    }

    @Override
    public void onHidden() {
        loading = false;
    }

    @Override
    public void setHeaderView(View top) {
        this.headerView = top;
    }

    @Override
    public RowType getRowType(int position) {
        return RowType.CAPTION;
    }

    @Override
    public boolean isRowEnabled(int position) {
        return false;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Inflated without a parent, so the root layout params from the section layout are not
            // applied; a recycled view is reused as it is and only bound again.
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null);
        }
        ToolbarBinder.bindDefault(convertView);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Every position returns the same id, so all rows fall under one section header.
        return hashCode();
    }

    @Override
    public int getViewTypeCount() {
        // One extra type is reserved for marker rows, and it is the highest index.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Marker rows get the reserved last type, so recycling never hands a marker view to a data
        // row or the reverse. For example, with a parent count of 2 this adapter reports 3 types,
        // and markers are type 2.
        if(TerminusCursor.isTerminus(getCursorAt(position))) {
            return getViewTypeCount() - 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Only marker rows use the terminus layout and data rows go to the parent, so bindView
        // makes the same marker test to match the view it receives.
        if(!TerminusCursor.isTerminus(cursor)) {
            return super.newView(context, cursor, parent);
        }
        return getInflater().inflate(getTerminusLayoutRes(), null, false);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // Data rows are bound by the parent and return before the marker tag is set at the end of
        // this method.
        if(!TerminusCursor.isTerminus(cursor)) {
            super.bindView(view, context, cursor);
            return;
        }

        // Both views are looked up by id, so any layout from getTerminusLayoutRes needs a
        // ProgressBar with id progress and a JTextView with id caption.
        final ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress);
        final JTextView caption = (JTextView)view.findViewById(R.id.caption);
        // Auto-paging needs both a shown adapter and the marker's auto-pager flag. Otherwise the
        // row takes the caption branch below, whose click listener checks the visibility flag
        // again.
        if(loadCalendarFlags() && TerminusCursor.isAutoPager(cursor)) {
            progress.setVisibility(View.VISIBLE);
            caption.setVisibility(View.INVISIBLE);

            // Puts the height back to wrap content, since the caption branch may have shrunk this
            // recycled view to height 0.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if(params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if(params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
            }

            // Removes any click listener left by the caption branch, so tapping a progress row
            // starts nothing.
            view.setOnClickListener(null);

            // While a load is running, no new one is posted; the row only shows progress until
            // onPostExecute resets the direction and notifies the list.
            if(!isPageLoading()) {
                // カーソルが[前方カーソル]の場合
                if(PrevCursor.isPrevCursor(cursor)) {
                    // 再帰オートページャーの処理
                    final WeakReference<CursorPagerAdapter> ref = new WeakReference<CursorPagerAdapter>(this);
                    // Posting keeps the load out of the bind pass. The weak reference lets the
                    // adapter be collected before the message runs, and the flag is checked again
                    // because the adapter may be hidden by then. The day is read at run time from
                    // whatever first row is current, falling back to today when that row is no
                    // longer a previous marker.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final CursorPagerAdapter adapter = ref.get();
                            if(adapter != null && adapter.loadCalendarFlags()) {
                                int firstDay = adapter.getFirstJulianDay();
                                adapter.loadPrevious(firstDay);
                            }
                        }
                    });
                }
                // カーソルが[後方カーソル]の場合
                else if(NextCursor.isNextCursor(cursor)) {
                    // 再帰オートページャーの処理
                    final WeakReference<CursorPagerAdapter> ref = new WeakReference<CursorPagerAdapter>(this);
                    // The same deferred load for the forward direction, reading the last row's
                    // marker day at run time, with today as the fallback.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final CursorPagerAdapter adapter = ref.get();
                            if (adapter != null && adapter.loadCalendarFlags()) {
                                int lastDay = adapter.getLastJulianDay();
                                adapter.loadNext(lastDay);
                            }
                        }
                    });
                }
                // カーソルが想定外のクラスの場合は未実装
                else {
                    // Reached only for a marker that has neither direction flag; neither
                    // PrevCursor nor NextCursor produces such a marker.
                    throw new IllegalArgumentException("Unimplemented class.");
                }
            }
        }
        else {
            // Any marker that is not a previous marker gets the next label here, unlike the
            // auto-pager branch, which rejects unknown markers.
            int labelRes;
            // カーソルが[前方カーソル]の場合
            if(PrevCursor.isPrevCursor(cursor)) {
                labelRes = createItemBackground();
            }
            // カーソルが[後方カーソル]の場合
            else {
                labelRes = getNextLabelRes();
            }

            progress.setVisibility(View.INVISIBLE);
            caption.setVisibility(View.VISIBLE);

            // A label id of zero or below hides the row: it stays in the adapter, so the count is
            // unchanged, but its height is set to 0.
            if(labelRes <= 0) {
                // ラベルが無い場合は行を畳む
                caption.setText("");

                ViewGroup.LayoutParams params = view.getLayoutParams();
                if(params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                params.height = 0;
                view.setLayoutParams(params);
            }
            else {
                // ラベルが利用可能な場合
                caption.setText(getContext().getString(labelRes, QuatefenDateUtils.formatJulianDay(getContext(), TerminusCursor.getJulianDay(cursor))));

                ViewGroup.LayoutParams params = view.getLayoutParams();
                if(params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
            }

            // クリックによるページャーの処理
            final WeakReference<CursorPagerAdapter> ref = new WeakReference<CursorPagerAdapter>(this);
            // The listener reads the marker Bundle from the view's tag at click time instead of
            // capturing this cursor, so a recycled view pages with the extras of the marker it was
            // last bound to. The day passed on is that marker's day, or today if the key is
            // missing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object item = view.getTag(R.id.vtag_item);
                    if(item instanceof Bundle) {
                        Bundle extras = (Bundle)item;
                        if(PrevCursor.isPrevCursor(extras)) {
                            CursorPagerAdapter ad = ref.get();
                            if(ad != null && ad.loadCalendarFlags()) {
                                ad.loadPrevious(TerminusCursor.getJulianDay(extras));
                            }
                        }
                        else if(NextCursor.isNextCursor(extras)) {
                            CursorPagerAdapter ad = ref.get();
                            if(ad != null && ad.loadCalendarFlags()) {
                                ad.loadNext(TerminusCursor.getJulianDay(extras));
                            }
                        }
                    }
                }
            });
        }
        ToolbarBinder.bindDefault(view);
        // Stores the marker's extras Bundle for the click listener. Both branches reach this line,
        // so progress rows carry the tag as well.
        view.setTag(R.id.vtag_item, cursor.getExtras());
    }

    /**
     * 親クラスのswapCursorを直接呼び出す
     *
     * @param cursor cursor
     */
    protected void replaceCursor(Cursor cursor) {
        // Calls the parent's swapCursor directly and skips this class's override, so the cursor is
        // installed without marker rows. The replaced cursor is closed, and for a ConcatCursor
        // that also closes its parts.
        Cursor former = super.swapCursor(cursor);
        if(former != null) {
            former.close();
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Goes through the overridden swapCursor, so the new cursor gets marker rows. The replaced
        // cursor is closed, which for a ConcatCursor closes its markers and data too.
        Cursor former = swapCursor(cursor);
        if(former != null) {
            former.close();
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Both days are read from the markers of the cursor still installed, so the new markers
        // keep the old range. For example, if the current first marker holds day 2460000 and the
        // last holds 2460030, the new PrevCursor and NextCursor carry 2460000 and 2460030. With no
        // current markers, both default to today.
        int firstDay = getFirstJulianDay();
        int lastDay = getLastJulianDay();
        // A null newCursor still gives a cursor with the two marker rows, because ConcatCursor
        // skips null parts; releaseCursor therefore uses replaceCursor to install null. The int
        // constructors store the days unchanged, and the new markers start with auto-paging off.
        newCursor = new ConcatCursor(new Cursor[]{new PrevCursor(firstDay), newCursor, new NextCursor(lastDay)});
        return super.swapCursor(newCursor);
    }

    @Override
    public void releaseCursor() {
        replaceCursor(null);
    }


    /**
     * 先頭はPrevPageマーカーの前提
     * @return 前方マーカーの日付
     */
    protected int getFirstJulianDay() {
        // Needs row 0 to be a previous marker. A cursor installed through replaceCursor has none,
        // so today's Julian day is returned.
        if(getCount() > 0 && PrevCursor.isPrevCursor(getCursorAt(0))) {
            return TerminusCursor.getJulianDay(getCursorAt(0));
        }
        return QuatefenDateUtils.getTodayJulianDay();
    }

    /**
     * 最後はNextPageマーカーは前提
     * @return 後方マーカーの日付
     */
    protected int getLastJulianDay() {
        // The same check for the last row; for example, with 7 rows it checks position 6.
        if(getCount() > 0 && NextCursor.isNextCursor(getCursorAt(getCount() - 1))) {
            return TerminusCursor.getJulianDay(getCursorAt(getCount() - 1));
        }
        return QuatefenDateUtils.getTodayJulianDay();
    }


    /**
     * マーカー更新のためのユーティリティ
     */

    public void updatePrevCursor(int julianDay, boolean autoPager) {
        // Does nothing unless row 0 is a previous marker. The day and the flag go into the
        // marker's extras Bundle, which is the same instance on every getExtras call, so later
        // reads of the marker see the new values without swapping the cursor.
        if(!PrevCursor.isPrevCursor(getCursorAt(0))) {
            return;
        }
        Cursor cursor = getCursorAt(0);
        // Takes the int overload, so julianDay is stored as given, without the GMT conversion of
        // the long overload.
        TerminusCursor.setJulianDay(cursor, julianDay);
        if (autoPager) {
            TerminusCursor.enableAutoPager(cursor);
        } else {
            TerminusCursor.disableAutoPager(cursor);
        }
    }

    public void updateNextCursor(int julianDay, boolean autoPager) {
        // Does nothing unless the last row is a next marker; otherwise it works like
        // updatePrevCursor.
        if(!NextCursor.isNextCursor(getCursorAt(getCount() - 1))) {
            return;
        }
        Cursor cursor = getCursorAt(getCount() - 1);
        TerminusCursor.setJulianDay(cursor, julianDay);
        if (autoPager) {
            TerminusCursor.enableAutoPager(cursor);
        } else {
            TerminusCursor.disableAutoPager(cursor);
        }
    }

    protected boolean isPageLoading() {
        // Calls equals on the constant, so a null direction also counts as loading.
        return !LoadDirection.NONE.equals(loadDirection);
    }

    protected void setLoadDirection(LoadDirection direction) {
        // PREV or NEXT makes isPageLoading true, which stops marker rows from posting further
        // loads until resetLoadDirection runs.
        loadDirection = direction;
    }

    protected void resetLoadDirection() {
        // Called from CursorLoadTask.onPostExecute after the new cursor is installed, which lets
        // auto-paging start again.
        loadDirection = LoadDirection.NONE;
    }

    /**
     * @return 前方マーカーのラベル文字列ID
     */
    protected abstract int createItemBackground();

    /**
     * @return 後方マーカーのラベル文字列ID
     */
    protected abstract int getNextLabelRes();


    /**
     * このAdapter実装のPageロード用メソッド
     */
    protected abstract void loadPrevious(int julianDay);
    /**
     * Receives the next marker's day, either read from the last row during auto-paging or taken
     * from the tapped marker's Bundle.
     */
    protected abstract void loadNext(int julianDay);


    /**
     * 終端行のレイアウトID
     */
    protected int getTerminusLayoutRes() {
        return R.layout.item_list_terminus;
    }

    /**
     * NONE means idle; PREV and NEXT tell CursorLoadTask whether to run applyPrev or applyNext.
     */
    public static enum LoadDirection {
        NONE,
        PREV,
        NEXT
    }

    /**
     * A one-row cursor with the event projection and all values null. Its meaning lives entirely
     * in its extras Bundle, so the static tests work on any cursor whose getExtras returns that
     * Bundle.
     */
    public static class TerminusCursor extends MatrixCursor {

        private Bundle extras = null;

        public TerminusCursor() {
            super(EventDataDao.projection);

            // Sets the terminus flag first; PrevCursor and NextCursor add their direction flag and
            // day after this constructor returns.
            getExtras().putBoolean("extras_is_term", true);
            // Calls the parent's addRow because this class's own overrides throw; the array has
            // one null slot per projection column.
            super.addRow(new Object[EventDataDao.projection.length]);
        }

        /**
         * こちらは入れ物なため行追加は不許可
         */

        @Override
        public void addRow(Object[] columnValues) {
            // The row count stays at the single row added by the constructor.
            throw new UnsupportedOperationException();
        }

        @Override
        public void addRow(Iterable<?> columnValues) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getExtras() {
            // 初回呼び出し時に生成
            if(extras == null) {
                // Created once and then reused, so every flag put into it lasts for the cursor's
                // life.
                extras = new Bundle();
            }
            return extras;
        }

        public static boolean isTerminus(Cursor cursor) {
            // A null cursor, null extras or a missing key all count as not a marker.
            return TerminusCursor.isTerminus(cursor == null ? null : cursor.getExtras());
        }

        public static boolean isTerminus(Bundle extras) {
            if(extras != null && extras.containsKey("extras_is_term")) {
                return extras.getBoolean("extras_is_term");
            }
            return false;
        }
        /**
         * Converts its argument with the current GMT offset before storing it. The no-argument
         * PrevCursor and NextCursor constructors pass System.currentTimeMillis() here. An int
         * argument picks the other overload instead, so the type at the call site decides whether
         * the conversion happens.
         */
        public static void setJulianDay(Cursor cursor, long day) {
            Bundle extras = cursor == null ? null : cursor.getExtras();
            if(extras != null) {
                // GMT補正を行ったユリウス日を求める
                CalendarTime calendar = new CalendarTime();
                calendar.setNow();
                extras.putInt("extras_julian_day", CalendarTime.julianDayWithOffset(day, calendar.gmtOffset));
            }
        }
        /**
         * Stores the day as given, with no conversion.
         */
        public static void setJulianDay(Cursor cursor, int day) {
            Bundle extras = cursor == null ? null : cursor.getExtras();
            if(extras != null) {
                // ユリウス日を設定
                extras.putInt("extras_julian_day", day);
            }
        }
        public static int getJulianDay(Cursor cursor) {
            return TerminusCursor.getJulianDay(cursor == null ? null : cursor.getExtras());
        }

        /**
         * A missing day counts as today, so a Bundle without the key still pages from the current
         * date.
         */
        public static int getJulianDay(Bundle extras) {
            if(extras != null && extras.containsKey("extras_julian_day")) {
                return extras.getInt("extras_julian_day");
            }
            return QuatefenDateUtils.getTodayJulianDay();
        }

        public static boolean isAutoPager(Cursor cursor) {
            return TerminusCursor.isAutoPager(cursor == null ? null : cursor.getExtras());
        }

        /**
         * Off unless the flag was set; a newly built marker has it off until updatePrevCursor or
         * updateNextCursor turns it on.
         */
        public static boolean isAutoPager(Bundle extras) {
            if(extras != null && extras.containsKey("extras_auto_pager")) {
                return extras.getBoolean("extras_auto_pager");
            }
            return false;
        }

        public static void enableAutoPager(Cursor cursor) {
            Bundle extras = cursor == null ? null : cursor.getExtras();
            if(extras != null) {
                extras.putBoolean("extras_auto_pager", true);
            }
        }

        public static void disableAutoPager(Cursor cursor) {
            Bundle extras = cursor == null ? null : cursor.getExtras();
            if(extras != null) {
                extras.putBoolean("extras_auto_pager", false);
            }
        }
    }

    /**
     * Marks the top of the list; its day is the boundary passed on when loading earlier data.
     */
    protected static class PrevCursor extends TerminusCursor {

        public PrevCursor(long julianDay) {
            super();

            getExtras().putBoolean("extras_is_prev", true);
            setJulianDay(this, julianDay);
        }
        public PrevCursor(int julianDay) {
            super();

            getExtras().putBoolean("extras_is_prev", true);
            setJulianDay(this, julianDay);
        }

        public PrevCursor() {
            // Delegates to the long overload, so the current time is converted into a Julian day
            // with the GMT offset.
            this(System.currentTimeMillis());
        }

        public static boolean isPrevCursor(Cursor cursor) {
            return PrevCursor.isPrevCursor(cursor == null ? null : cursor.getExtras());
        }

        public static boolean isPrevCursor(Bundle extras) {
            if(extras != null && extras.containsKey("extras_is_prev")) {
                return extras.getBoolean("extras_is_prev");
            }
            return false;
        }
    }

    /**
     * Marks the bottom of the list; its day is the boundary passed on when loading later data.
     */
    protected static class NextCursor extends TerminusCursor {

        public NextCursor(long julianDay) {
            super();

            getExtras().putBoolean("extras_is_next", true);
            setJulianDay(this, julianDay);
        }
        public NextCursor(int julianDay) {
            super();

            getExtras().putBoolean("extras_is_next", true);
            setJulianDay(this, julianDay);
        }

        public NextCursor() {
            this(System.currentTimeMillis());
        }

        public static boolean isNextCursor(Cursor cursor) {
            return NextCursor.isNextCursor(cursor == null ? null : cursor.getExtras());
        }

        public static boolean isNextCursor(Bundle extras) {
            if(extras != null && extras.containsKey("extras_is_next")) {
                return extras.getBoolean("extras_is_next");
            }
            return false;
        }
    }


    /**
     * Cursorと連結して一つにするクラス
     */
    protected class ConcatCursor extends AbstractCursor {
        /**
         * Parts in row order. Null entries are skipped everywhere and add no rows.
         */
        private Cursor[] cursors;
        /**
         * The part that holds the current row, set by onMove; it is null when the position lies
         * outside every part.
         */
        private Cursor currentCursor;

        /**
         * Registered on every part by the constructor; a change or invalidation in any part sets
         * the position back to before the first row.
         */
        private DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Reset the position when a contributing cursor's data changes.
                mPos = -1;
            }

            @Override
            public void onInvalidated() {
                mPos = -1;
            }
        };

        public ConcatCursor(Cursor[] cursors) {
            this.cursors = cursors;
            // Points at the first entry until the first move.
            currentCursor = cursors[0];

            for (int i = 0; i < this.cursors.length; i++) {
                if (this.cursors[i] == null) {
                    continue;
                }
                this.cursors[i].registerDataSetObserver(observer);
            }
        }

        @Override
        public int getCount() {
            // Summed on every call, so a change in a part's count shows up at once.
            int count = 0;
            for (int i = 0, length = cursors.length; i < length; i++) {
                if (cursors[i] == null) {
                    continue;
                }
                count += cursors[i].getCount();
            }
            return count;
        }

        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            // Find the right cursor
            currentCursor = null;
            int length = cursors.length;
            int cursorStartPos = 0;
            for (int i = 0; i < length; i++) {
                if (cursors[i] == null) {
                    continue;
                }

                // For parts of 1, 5 and 1 rows, position 6 fails 6<1 and then 6<6, and matches the
                // third part (6<7) with start 6, so that part moves to its row 0.
                if (newPosition < (cursorStartPos + cursors[i].getCount())) {
                    currentCursor = cursors[i];
                    break;
                }
                cursorStartPos += cursors[i].getCount();
            }

            // Move it to the right position
            if (currentCursor != null) {
                // Returns the part's own move result; a position past all parts returns false.
                return currentCursor.moveToPosition(newPosition - cursorStartPos);
            }
            return false;
        }

        // All the below methods are simple delegations to the
        // current cursor.

        @Override
        public String getString(int column) {
            return currentCursor.getString(column);
        }

        @Override
        public short getShort(int column) {
            return currentCursor.getShort(column);
        }

        @Override
        public int getInt(int column) {
            return currentCursor.getInt(column);
        }

        @Override
        public long getLong(int column) {
            return currentCursor.getLong(column);
        }

        @Override
        public float getFloat(int column) {
            return currentCursor.getFloat(column);
        }

        @Override
        public double getDouble(int column) {
            return currentCursor.getDouble(column);
        }

        @Override
        public int getType(int column) {
            return currentCursor.getType(column);
        }

        @Override
        public boolean isNull(int column) {
            return currentCursor.isNull(column);
        }

        @Override
        public byte[] getBlob(int column) {
            return currentCursor.getBlob(column);
        }

        @Override
        public Bundle getExtras() {
            return currentCursor.getExtras();
        }

        @Override
        public String[] getColumnNames() {
            if (currentCursor != null) {
                return currentCursor.getColumnNames();
            } else {
                // Without a current part, the cursor reports no columns instead of failing.
                return new String[0];
            }
        }

        @Override
        public void deactivate() {
            for (int i = 0, length = cursors.length; i < length; i++) {
                if (cursors[i] == null) {
                    continue;
                }
                cursors[i].deactivate();
            }
            // Parts are deactivated before this cursor's own state.
            super.deactivate();
        }

        @Override
        public void close() {
            for (int i = 0, length = cursors.length; i < length; i++) {
                if (cursors[i] == null) {
                    continue;
                }
                cursors[i].close();
            }
            // Closing closes every part, markers and data, so a data cursor passed in is no longer
            // usable once this cursor is closed.
            super.close();
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            // Observers are handed straight to the parts instead of this cursor's own list, so a
            // change in any part reaches them.
            for (int i = 0, length = cursors.length; i < length; i++) {
                if (cursors[i] == null) {
                    continue;
                }
                cursors[i].registerContentObserver(observer);
            }
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            for (int i = 0, length = cursors.length; i < length; i++) {
                if (cursors[i] == null) {
                    continue;
                }
                cursors[i].unregisterContentObserver(observer);
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            for (int i = 0, length = cursors.length; i < length; i++) {
                if (cursors[i] == null) {
                    continue;
                }
                cursors[i].registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            for (int i = 0, length = cursors.length; i < length; i++) {
                if (cursors[i] == null) {
                    continue;
                }
                cursors[i].unregisterDataSetObserver(observer);
            }
        }

        @Override
        public boolean requery() {
            for (int i = 0, length = cursors.length; i < length; i++) {
                if (cursors[i] == null) {
                    continue;
                }
                // Stops at the first part that fails and reports false, leaving later parts not
                // requeried.
                if (cursors[i].requery() == false) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Loads one page through the subclass's query under the subclass's lock, then installs it into
     * the adapter. Context and adapter are held through weak references, so a task whose adapter
     * is gone does nothing when it finishes.
     */
    public abstract class CursorLoadTask extends ParallelAsyncTask<Void, Void, Cursor> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<CursorPagerAdapter> adapterRef;
        private final LoadDirection direction;
        /**
         * Boxed, but filled from an int, so it is never null.
         */
        private final Integer julianDay;

        public CursorLoadTask(Context context, CursorPagerAdapter adapter, LoadDirection direction, int julianDay) {
            this.contextRef = new WeakReference<Context>(context);
            this.adapterRef = new WeakReference<CursorPagerAdapter>(adapter);
            this.direction = direction;
            this.julianDay = julianDay;
        }

        protected Context getContext() {
            return contextRef.get();
        }

        protected CursorPagerAdapter getAdapter() {
            return adapterRef.get();
        }

        @Override
        protected Cursor compute(Void... params) {
            // Queries that share the same lock object run one at a time; a collected context gives
            // a null cursor.
            synchronized (getLock()) {
                Context context = getContext();
                if (context == null) {
                    return null;
                }
                return query(context, direction, julianDay);
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            CursorPagerAdapter adapter = getAdapter();
            if (adapter != null) {
                // The result, even a null one, goes through changeCursor, so it is wrapped with
                // markers that carry the previous boundary days; with null, the list shows only
                // the two markers. applyPrev or applyNext then gets the raw query result before
                // the list is notified.
                adapter.changeCursor(cursor);
                if(LoadDirection.PREV.equals(direction)) {
                    applyPrev(cursor);
                }
                else if(LoadDirection.NEXT.equals(direction)) {
                    applyNext(cursor);
                }
                adapter.notifyDataSetChanged();
                // Reset last, so auto-paging can start again only after the new rows are in place.
                // With direction NONE, neither apply method runs.
                adapter.resetLoadDirection();
            }
        }

        protected abstract Cursor query(Context context, LoadDirection direction, int julianDay);
        protected abstract Object getLock();
        protected abstract void applyPrev(Cursor cursor);
        protected abstract void applyNext(Cursor cursor);
    }

    /**
     * Takes the adapter's current first and last marker days when built, so later changes to the
     * markers do not move its range.
     */
    public abstract class RangeLoadTask extends CursorQueryTask {

        private final int firstJulian;
        private final int lastJulian;

        public RangeLoadTask(Context context, CursorPagerAdapter adapter) {
            super(context, adapter);

            this.firstJulian = adapter.getFirstJulianDay();
            this.lastJulian = adapter.getLastJulianDay();
        }

        protected int getFirstJulian() {
            return firstJulian;
        }

        protected int getLastJulian() {
            return lastJulian;
        }
    }

}
