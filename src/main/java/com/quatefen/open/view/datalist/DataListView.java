/*
 * Implements a sticky-header event list that the user can drag vertically by changing its top
 * margin. It fills itself through a MultiListAdapter, or through a date-sectioned adapter loaded
 * on a background executor when a date is selected. onTouch moves the top margin between 0 and
 * maxSliderOffset, and animateTopMargin snaps it with a translate animation whose end listener
 * commits the final margin and height. reloadData picks the load path from selectedDate.
 * loadDataAsync snapshots the date and ranges, drops the request if they changed before the worker
 * ran, and posts built items back to the main thread. Row clicks forward the tagged item to a
 * target fragment implementing ItemSelectionListener, and SavedState parcels the date and both
 * ranges.
 */
package com.quatefen.open.view.datalist;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.EventManager;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapter.MultiListAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.TimingLog;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.EventGroup;
import com.quatefen.sdk_ui.EventViewRenderer;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 予定リストView
 */
public class DataListView extends JStickyHeaderListView implements View.OnTouchListener, AdapterView.OnItemClickListener, IViewInstanceState, EventHandler {
    /**
     * ロガータグ
     */
    protected final String logTag = "DataListView";

    /**
     * この View を現在参照しうる Fragment.
     * 【注意】主たる参照先にするな！
     */
    private Fragment targetFragment = null;

    /**
     * 非同期処理に使用するExecutor Service
     */
    private ExecutorService executorService = null;

    /**
     * Shared by every instance and bound to the main looper, so results built on the executor
     * thread are applied to views on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 引っぱり表示時のYポジション位置
     */
    private int maxSliderOffset = -500;
    /**
     * Parent height captured on each layout pass. It is used as the list height while sliding or
     * animating, and as the base for the height committed when an animation ends; it is 0 when the
     * parent is not a View.
     */
    private int parentHeight = 0;
    /**
     * Set once, from the first layout pass whose top differs from its bottom, and subtracted from
     * parentHeight when a snap animation ends.
     */
    private int footerHeight;
    /**
     * Top margin at the drag anchor. Drag deltas are applied relative to it, and it is re-read
     * whenever the anchor is reset.
     */
    private int startTopMargin;
    /**
     * Raw screen Y of the drag anchor: the touch-down point, or the latest move while the inner
     * list is scrolling.
     */
    private float touchDownY;
    /**
     * Last delta actually applied to the margin. It picks the snap direction on release and is
     * compared against new deltas while the inner list is scrolled.
     */
    private int lastDeltaY = 0;
    /**
     * True only after a move has really changed the margin. Once set, later moves apply even tiny
     * changes, and release triggers a snap and consumes the event.
     */
    private boolean sliding = false;
    /**
     * True while a snap animation runs. Move events are ignored meanwhile, so the margin is not
     * edited under a running TranslateAnimation.
     */
    private boolean animating = false;

    /**
     * Julian day of the selected date. null makes reloadData use the MultiListAdapter path instead
     * of the date-sectioned load.
     */
    private Integer selectedDate = null;
    /**
     * Range handed to DataListBuilder.setImportantRange. It is also compared with the snapshot
     * taken when a load was requested.
     */
    private Pair<Long, Long> importantRange;
    /**
     * Range handed to DataListBuilder.setTodoRange. It is checked against its snapshot in the same
     * way before a load proceeds.
     */
    private Pair<Long, Long> taskRange;

    /**
     * Optional callback for the target fragment. onItemClick picks the method from the runtime
     * type of the object tagged on the clicked row.
     */
    public interface ItemSelectionListener {
        void onItemSelected(EventLink eventLink);
        void onItemSelected(QuatefenContract.PasonaEvent event);
        void onSelected(com.quatefen.sdk_ui.view.refill.eventlist.EventItem item);
    }

    /**
     * Lets the target fragment supply the slide distance. onLayout negates it, so a returned 300
     * lets the top margin reach -300.
     */
    public interface ScrollOffsetProvider {
        int getScrollOffset();
    }

    /**
     * コンストラクタ。
     * @param context コンテキスト
     */
    public DataListView(Context context) {
        // Delegates to the two-argument constructor, so initView runs exactly once for either
        // form.
        this(context, null);
    }

    /**
     * コンストラクタ。
     * @param context コンテキスト
     * @param attrs 属性
     */
    public DataListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super so the sticky-header list is ready before the adapter, theme and
        // listeners are installed.
        this.initView();
    }

    /**
     * ターゲット Fragment を設定します。
     * @param targetFragment ターゲット
     */
    public void setTargetFragment(Fragment targetFragment) {
        // The fragment is stored even if no adapter accepts it. refreshAdapter uses it later when
        // it installs a fresh MultiListAdapter.
        this.targetFragment = targetFragment;
        StickyListHeadersAdapter adapter = this.getAdapter();
        // Only a MultiListAdapter receives the host. A SectionedAdapter in place at this moment is
        // left unchanged.
        if(adapter instanceof MultiListAdapter) {
            ((MultiListAdapter)adapter).setHost(this.targetFragment);
        }
    }

    /**
     * ターゲット Fragment を返します。
     * @return ターゲット
     */
    public final Fragment getTargetFragment() {
        return targetFragment;
    }

    /**
     * ExecutorService を設定します。
     * @param executorService ExecutorService
     */
    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Attach and detach both flush the accumulated TimingLog totals, bracketing the time the list
     * spends on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        TimingLog.logTotal();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        TimingLog.logTotal();
    }

    public void initView() {
        // The initial adapter is a MultiListAdapter, so the list stays on that path until a date
        // is set and a reload switches adapters.
        this.setAdapter(new MultiListAdapter(getContext()));
        // Applies the current theme's divider and background at creation, before any theme-change
        // event arrives.
        this.onEventChanged(ThemeManager.getInstance().getThemeSource());

        this.setOnItemClickListener(this);
        // The view listens to its own touches, so onTouch sees each event first; returning true
        // there consumes it before the list handles it.
        this.setOnTouchListener(this);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the superclass state, so the date and both ranges round-trip through
        // SavedState.writeInstanceState and readInstanceState.
        Parcelable parcel = super.onSaveInstanceState();
        SavedState state = new SavedState(parcel);
        state.selectedDate = this.selectedDate;
        state.importantRange = this.importantRange;
        state.taskRange = this.taskRange;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state not produced by onSaveInstanceState goes to super as is. A SavedState must be
        // unwrapped first, because super expects its own state.
        if(state instanceof SavedState == false) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperInstanceState());
        this.selectedDate = savedState.selectedDate;
        this.importantRange = savedState.importantRange;
        this.taskRange = savedState.taskRange;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Fragment fragment = getTargetFragment();
        if(fragment instanceof ScrollOffsetProvider) {
            // Re-read on every layout pass, so the slide limit follows the fragment. Without a
            // ScrollOffsetProvider the last value, initially -500, stays.
            maxSliderOffset = -((ScrollOffsetProvider) fragment).getScrollOffset();
        }
        // Only the first layout with distinct top and bottom sets footerHeight. Later passes leave
        // it fixed, even if t changes.
        if(t != b && footerHeight == 0) {
            footerHeight = t;
        }
        ViewParent parent = getParent();
        if(parent instanceof View) {
            parentHeight = ((View)parent).getHeight();
        } else {
            parentHeight = 0;
        }
    }

    //***************************
    // OnItemClickListener
    //***************************
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows carry their model object in the vtag_item tag, set in SectionedAdapter.getView.
        // Rows without a tag return here. A header's Integer day tag matches no branch and is also
        // ignored.
        Object item = view.getTag(R.id.vtag_item);
        if(item == null) {
            return;
        }
        // In every branch the click is dropped silently unless the target fragment implements
        // ItemSelectionListener.
        if(item instanceof com.quatefen.sdk_ui.view.refill.eventlist.EventItem) {
            com.quatefen.sdk_ui.view.refill.eventlist.EventItem dataItem = (com.quatefen.sdk_ui.view.refill.eventlist.EventItem)item;
            Fragment target = getTargetFragment();
            if(target instanceof ItemSelectionListener) {
                ((ItemSelectionListener)target).onSelected(dataItem);
            }
        } else if(item instanceof QuatefenContract.PasonaEvent) {
            QuatefenContract.PasonaEvent event = (QuatefenContract.PasonaEvent)item;
            Fragment target = getTargetFragment();
            if(target instanceof ItemSelectionListener) {
                ((ItemSelectionListener)target).onItemSelected(event);
            }
        } else if(item instanceof WorkTimeEvent) {
            // A WorkTimeEvent is unwrapped, and its inner event is what the fragment receives.
            WorkTimeEvent workTime = (WorkTimeEvent)item;
            Fragment target = getTargetFragment();
            if(target instanceof ItemSelectionListener) {
                ((ItemSelectionListener)target).onItemSelected(workTime.event);
            }
        }
    }

    //***************************
    // OnTouchListener
    //***************************
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // In landscape every event returns false, so sliding is off and the wrapped list gets all
        // touches unchanged.
        boolean horizontal = v.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(horizontal) {
            // 横表示なら制御しない
            return false;
        }

        // Used below to turn the 2dp move threshold into pixels for the current density.
        DimensionConverter converter = ThemeManager.getInstance().getDimensionConverter();

        // Touch down re-anchors the drag at the current margin and clears sliding. It also records
        // whether a snap animation is still in progress, which blocks moves for this gesture.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
            touchDownY = ev.getRawY();
            startTopMargin = params.topMargin;
            sliding = false;
            Animation running = getAnimation();
            animating = running != null && !running.hasEnded();
        } else if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if(sliding) {
                sliding = false;
                // After a real drag, release snaps toward an end. A cancel always snaps, while an
                // up snaps only if no animation is already running.
                if(!animating || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    animateSnap(lastDeltaY);
                }
                if(ev.getAction() == MotionEvent.ACTION_UP) {
                    // After an up that ended a drag, a synthetic ACTION_CANCEL is dispatched, so
                    // the list sees the gesture as cancelled rather than completed.
                    dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0f, 0f, 0));
                }
                return true;
            }
        } else if(ev.getAction() == MotionEvent.ACTION_MOVE && !animating) {
            // listOnTop becomes true when the inner list is scrolled away from its top, i.e. the
            // first visible position is past 0 or the first child sits partly above the list.
            ListView listView = getWrappedList();
            int pos = 0, top = 0;
            boolean listOnTop = false;
            if(listView.getChildCount() > 0) {
                pos = listView.getFirstVisiblePosition();
                top = listView.getChildAt(0).getTop();
                if(pos > 0 || top < 0) {
                    listOnTop = true;
                }
            }

            // Positive when the finger moved up from the anchor. Example: anchor 800, current raw
            // Y 760 gives deltaY 40.
            final int deltaY = (int)(touchDownY - ev.getRawY());
            // Even with the list scrolled, a delta larger than the last applied one hands the move
            // to the slider instead of the list.
            if(listOnTop && deltaY > lastDeltaY) {
                listOnTop = false;
            }
            // While the list scrolls internally, the anchor follows the finger each move. When the
            // slider takes over, its delta then starts from zero instead of jumping.
            if(listOnTop) {
                // リスト内スクロール可能の場合、スライドボタン追随モード
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
                // タッチ位置を移動させる
                touchDownY = ev.getRawY();
                startTopMargin = params.topMargin;
            } else {
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();

                // Clamps the new margin to [maxSliderOffset, 0]. With startTopMargin 0 and max
                // -500: deltaY 120 gives -120, deltaY 700 gives -500, deltaY -50 gives 0.
                int topMargin = Math.min(0, Math.max(startTopMargin - deltaY, maxSliderOffset));
                // A drag begins only once the margin would move more than 2dp, so taps and small
                // jitters stay with the list. Once sliding, any change is applied, and an
                // unchanged margin is never re-set.
                if((sliding || Math.abs(params.topMargin - topMargin) > converter.dpToPx(2.0F)) && params.topMargin != topMargin) {
                    params.topMargin = topMargin;
                    if (!sliding) {
                        // On the first sliding move the height is pinned to the parent's, so the
                        // list fills the parent while its margin changes.
                        params.height = parentHeight;
                    }
                    setLayoutParams(params);
                    // Recorded only when the margin actually changes. It drives both the snap
                    // direction and the listOnTop comparison on the next move.
                    lastDeltaY = deltaY;
                    sliding = true;
                    return true;
                }
            }
         }
        return false;
    }

    /**
     * Casts to LinearLayout.LayoutParams, so the view must sit in a LinearLayout. The value is 0
     * when closed and negative when pulled up.
     */
    public int getSliderScrollY() {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
        return params.topMargin;
    }

    /**
     * Maps the last drag delta to a snap target from the current margin. A negative delta returns
     * maxSliderOffset only if the margin is beyond it; a non-negative delta returns
     * maxSliderOffset if the margin is below 0; every other case returns 0. Example: delta 120,
     * margin -120 gives maxSliderOffset.
     */
    private int clampTopMargin(int deltaY) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
        if(deltaY < 0) {
            // Pullup
            if(params.topMargin < maxSliderOffset) {
                return maxSliderOffset;
            }
        } else {
            // Pulldown
            if(params.topMargin < 0) {
                return maxSliderOffset;
            }
        }
        return 0;
    }

    /**
     * 指定Y位置付近に移動させる
     * @param y
     */
    private void animateSnap(int y) {
        // Snaps over a fixed 150 ms, the same duration toggle uses.
        int target = clampTopMargin(y);
        animateTopMargin(target, 150);
    }

    /**
     * 現在の表示状態を返します。TRUEを返す場合、現在開かれているとみなします。
     * @return true:open, false:close
     */
    public boolean isOpen() {
        // 1pxでも表示している場合は開いているとみなす
        return getSliderScrollY() != 0;
    }

    /**
     * Closes to margin 0 when any offset is showing, otherwise opens fully to maxSliderOffset,
     * animating in both cases.
     */
    public void toggle() {
        int target;
        if(isOpen()) {
            target = 0;
        } else {
            target = maxSliderOffset;
        }

        animateTopMargin(target, 150);
    }

    /**
     * Animates only the drawing. The TranslateAnimation shifts the view by target minus current
     * margin (e.g. 0 to -500 shifts by -500 px), and the real margin is written only in
     * onAnimationEnd.
     */
    private void animateTopMargin(final int target, long duration) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
        int startY = params.topMargin;
        final int targetY = target;
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, targetY - startY);
        // Fill-after keeps the view drawn at the shifted place after the animation, until the end
        // listener commits the new layout params.
        slide.setFillAfter(true);
        slide.setDuration(duration);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // At start the height is raised to the parent's, so no gap shows below the list
                // while it slides.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
                if(params.height != parentHeight) {
                    params.height = parentHeight;
                    setLayoutParams(params);
                }
                TimingLog.logMessage("h:" + params.height);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animatino) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
                // Commits the target as the real margin and sizes the list to the remaining space.
                // Example: parent 1600, target -500, footerHeight 200 gives height 1600+500-200 =
                // 1900.
                params.topMargin = targetY;
                params.height = parentHeight - params.topMargin - footerHeight;
                setLayoutParams(params);
                TimingLog.logMessage("h:" + params.height);
                // Clears the fill-after translation, so the view is drawn only from the committed
                // layout. Otherwise it would be shifted twice.
                setAnimation(null);
                // Re-enables move handling in onTouch once the final layout is in place.
                animating = false;
            }
        });
        // Set before the animation starts, so any move arriving before its end is ignored.
        animating = true;
        startAnimation(slide);
    }

    /**
     * 重要マーク対象範囲を設定します。
     * @param importantRange 期間
     */
    public void setImportantRange(Pair<Long, Long> importantRange) {
        this.importantRange = importantRange;
        // Debug-only log. The %t conversions render the Long millisecond bounds as date-times.
        if(AppBuildConfig.debugEnabled && this.importantRange != null) {
            Log.d(logTag, String.format("Take importantRange: %1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS - %2$tY-%2$tm-%2$tdT%2$tH:%2$tM:%2$tS.%2$ts", this.importantRange.first, this.importantRange.second));
        }
    }

    /**
     * 重要マーク対象範囲を返します。
     * @return 期間
     */
    public Pair<Long, Long> getImportantRange() {
        return importantRange;
    }

    /**
     * TODO対象範囲を設定します。
     * @param taskRange 期間
     */
    public void setTaskRange(Pair<Long, Long> taskRange) {
        this.taskRange = taskRange;
        // Same debug-only formatting as the important range, applied to the task range.
        if(AppBuildConfig.debugEnabled && this.taskRange != null) {
            Log.d(logTag, String.format("Take taskRange: %1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS - %2$tY-%2$tm-%2$tdT%2$tH:%2$tM:%2$tS.%2$ts", this.taskRange.first, this.taskRange.second));
        }
    }

    /**
     * TODO対象範囲を返します。
     * @return 期間
     */
    public Pair<Long, Long> getTaskRange() {
        return taskRange;
    }

    /**
     * A non-null date makes the next reload use the sectioned load. Without doRefresh, the date is
     * only stored.
     */
    public void setSelectedDate(Integer date, boolean doRefresh) {
        this.selectedDate = date;
        if(doRefresh) {
            reloadData();
        }
    }

    public Integer getSelectedDate() {
        return selectedDate;
    }

    /**
     * Returns true only when a date was actually cleared. A reload then goes back to the
     * MultiListAdapter path.
     */
    public boolean clearSelectedDate(boolean doRefresh) {
        if(selectedDate != null) {
            selectedDate = null;
            if(doRefresh) {
                reloadData();
            }
            return true;
        } else {
            return false;
        }
    }

    //***************************
    // EventHandler
    //***************************
    @Override
    public void onEventChanged(ThemeSource themeSource) {
        // Divider drawable and scaled height come from the theme palette and are reapplied on
        // every theme event.
        ThemeColors palette = themeSource.getPaletteHolder();
        setDivider(palette.getDatalistLineDrawable());
        setDividerHeight(palette.getScaledLineHeight());

        CalendarColorSet colorSet = palette.getPalette();
        Integer transparency = themeSource.getColorId();
        // The list-specific background color wins when the palette defines one, otherwise the
        // general background color is used.
        int baseColor =
                colorSet.datalist_back_color != null ?
                colorSet.datalist_back_color :
                colorSet.back_color;

        // Alpha is 255 when the theme gives no value, otherwise at least 207. Example: 100 becomes
        // 207, 230 stays 230.
        setBackgroundColor(Color.argb(
                transparency == null ? 255 : Math.max(207, transparency),
                Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)
        ));
    }

    //***************************
    // Data operation
    //***************************
    /**
     * リストデータをリロードします。
     */
    public void reloadData() {
        // Each reload grows the layout height by one and reapplies the params, requesting a new
        // layout. This happens even when no executor is set.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.height++;
        this.setLayoutParams(params);

        ExecutorService executor = this.executorService;
        // Without an executor from setExecutorService, no data is loaded and the reload ends after
        // the layout change.
        if(executor == null) {
            return;
        }

        // The presence of a selected date alone picks the path: adapter refresh, or the background
        // sectioned load for that day.
        if(selectedDate == null) {
            refreshAdapter(executor);
        } else {
            loadDataAsync(executor, selectedDate);
        }
    }

    /**
     * リストアダプタを更新します。
     */
    private void refreshAdapter(ExecutorService executor) {
        // リストアダプタをリセットする
        StickyListHeadersAdapter adapter = getAdapter();
        // Keeps an existing MultiListAdapter. Otherwise a new one is installed and given the host
        // fragment, and the old adapter's cursor is released after replacement.
        if(adapter instanceof MultiListAdapter) {
            //OK
        } else {
            MultiListAdapter newAdapter = new MultiListAdapter(getContext());
            this.setAdapter(newAdapter);
            if(targetFragment != null) {
                newAdapter.setHost(targetFragment);
            }
            if(adapter instanceof CursorReleasable) {
                ((CursorReleasable) adapter).releaseCursor();
            }
        }

        // Re-read because the adapter may have just been replaced above.
        StickyListHeadersAdapter refreshAdapter = getAdapter();
        // ListLifecycle adapters reload and then resume; Refreshable ones only call refresh.
        if(refreshAdapter instanceof ListLifecycle) {
            ListLifecycle lifecycle = (ListLifecycle)refreshAdapter;
            lifecycle.reload();
            lifecycle.onResume();
        } else if(refreshAdapter instanceof Refreshable) {
            ((Refreshable)refreshAdapter).refresh();
        }
    }

    private void loadDataAsync(ExecutorService executor, final Integer date) {


        // Keeps an existing SectionedAdapter. A new one captures selectedDate as the target day in
        // its constructor, and the previous adapter's cursor is released after it is swapped out.
        StickyListHeadersAdapter adapter = getAdapter();
        if(adapter instanceof SectionedAdapter) {
            // OK
        } else {
            this.setAdapter(new SectionedAdapter(getContext()));
            if(adapter instanceof CursorReleasable) {
                ((CursorReleasable) adapter).releaseCursor();
            }
        }

        // [注意] ここで各種データのラッチングを行う
        // 処理の途中で変わったとしても、リクエスト時点の内容で処理する。
        final WeakReference<DataListView> viewRef = new WeakReference<>(this);
        // Ranges are latched on the calling thread. The worker builds with these values and uses
        // them to detect later changes.
        final Pair<Long, Long> importantSnapshot = importantRange;
        final Pair<Long, Long> taskSnapshot = taskRange;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Created before the view check and filled on the worker thread. It is handed to
                // the UI thread only after all additions.
                final List<DataListItem> items = new ArrayList<>();
                DataListView view = viewRef.get();
                if(view == null) {
                    return;
                }

                // 途中で変更されていないか確認する
                Integer selectedDate = view.getSelectedDate();
                Pair<Long, Long> currentImportantRange = view.getImportantRange();
                Pair<Long, Long> currentTaskRange = view.getTaskRange();
                // The request goes ahead only if the date and both ranges still equal the values
                // latched when it was queued. Pair equality compares both bounds, and null equals
                // only null.
                if(ValueUtils.equalsNullable(date, selectedDate)
                 &&ValueUtils.equalsNullable(importantSnapshot, currentImportantRange)
                 &&ValueUtils.equalsNullable(taskSnapshot, currentTaskRange)) {
                    // OK, 列挙開始できる
                } else {
                    // NG, 以降の処理を行わずに抜ける
                    if(AppBuildConfig.debugEnabled) {
                        Log.d(logTag, "Discard old update request.");
                    }
                    return;
                }

                // Runs on the executor thread. A null result leaves the list empty, which still
                // clears the adapter on the UI thread.
                DataListBuilder builder = new DataListBuilder(view.getContext());
                builder.setSelectedDay(date);
                builder.setImportantRange(importantSnapshot);
                builder.setTodoRange(taskSnapshot);
                List<DataListItem> loadedItems = builder.load();
                if(loadedItems != null) {
                    items.addAll(loadedItems);
                }

                // UIスレッドに切り替えて更新する
                mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            DataListView view = viewRef.get();
                            if(view == null) {
                                return;
                            }
                            // UIスレッドである
                            StickyListHeadersAdapter adapter = view.getAdapter();
                            // Items are applied only if a SectionedAdapter is still installed. If
                            // refreshAdapter swapped it out meanwhile, the result is dropped, but
                            // the theme is reapplied either way.
                            if(adapter instanceof SectionedAdapter) {
                                ((SectionedAdapter)adapter).setItems(items);

                                view.refreshKeepingPosition();
                            }
                            view.onEventChanged(ThemeManager.getInstance().getThemeSource());
                        }
                    }
                );
            }
        });
    }


    /**
     * Flattens builder output into rows plus parallel section arrays. Header items become sticky
     * section headers rather than rows, and row view types are derived from per-renderer offsets.
     */
    private class SectionedAdapter extends ListAdapterBase<DataListItem> implements SectionIndexer, RowAdapter{
        /**
         * セクションが配置されている位置
         */
        private int[] sectionPositions = null;
        /**
         * セクションに割り当てられたアイテム
         */
        private DataListItem[] sectionItems = null;

        /**
         * セクションのタイトル表記
         */
        private String[] sectionTitles = null;

        /**
         * Sticky sectionsの添字
         */
        private int[] stickySectionIndices = {-1, -1};

        /**
         * 行アイテムのプロバイダ
         */
        private EventGroup viewTypeProvider = EventManager.getInstance(EventManager.ManagerScope.DATALIST).getPluginSet();
        /**
         * Renderer order fixes the view type offsets computed in the constructor.
         */
        private final List<EventViewRenderer> viewTypes = viewTypeProvider.getItems();
        /**
         * First view type of each renderer: the running sum of the getViewType counts of earlier
         * renderers. Example: counts 3 and 2 give offsets 0 and 3, and a total of 5.
         */
        private final HashMap<EventViewRenderer, Integer> viewTypeOffsets = new HashMap<>();
        private final int viewTypeTotal;

        /**
         * Args for EventItem
         */
        private final Bundle baseArgs;
        private final Bundle withDateArgs;
        /**
         * A copy of baseArgs with WITH_DATE off and a TARGET_DAY, used for rows in sticky
         * sections.
         */
        private final Bundle targetDayArgs;

        public SectionedAdapter(Context context) {
            super(context);
            int typeCount = 0;
            for(EventViewRenderer viewType : viewTypes) {
                viewTypeOffsets.put(viewType, typeCount);
                typeCount += viewType.getViewType();
            }
            this.viewTypeTotal = typeCount;

            this.baseArgs = new Bundle();
            this.baseArgs.putString(EventViewRenderer.EventDisplayOption.MONTH_CHAR.name(), getContext().getString(R.string.month_char));
            this.baseArgs.putString(EventViewRenderer.EventDisplayOption.DAY_CHAR.name(), getContext().getString(R.string.day_char));
            this.baseArgs.putString(EventViewRenderer.EventDisplayOption.EMPTY_TITLE.name(), getContext().getString(R.string.no_title));
            this.baseArgs.putBoolean(EventViewRenderer.EventDisplayOption.DARK_BG_COLOR.name(), false);

            // Cloned after baseArgs is filled, so both variants inherit its strings, and their own
            // puts never reach baseArgs.
            this.withDateArgs = (Bundle)baseArgs.clone();
            this.withDateArgs.putBoolean(EventViewRenderer.EventDisplayOption.WITH_DATE.name(), true);


            this.targetDayArgs = (Bundle)baseArgs.clone();
            this.targetDayArgs.putBoolean(EventViewRenderer.EventDisplayOption.WITH_DATE.name(), false);
            // -1 when no date is selected. setItems replaces it with the day of a header that
            // carries one.
            this.targetDayArgs.putInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), selectedDate != null ? selectedDate : -1);
        }

        /**
         * Rebuilds rows and sections from builder output. A header is held pending until the next
         * row opens a section at that row's index. A header followed by another header is
         * replaced, and items of other types are dropped. Example: [DateHeader A,
         * ContractEventItem c] gives rows [c], positions [0], titles [A's title].
         */
        public void setItems(List<DataListItem> items) {
            clear();
            List<DataListItem> dataItems = new ArrayList<>();
            List<Integer> sectionInitialPositions = new ArrayList<>();
            List<DataListItem> sectionItems = new ArrayList<>();
            List<String> sectionTitles = new ArrayList<>();

            DataListItem sectionItem = null;
            for(DataListItem item : items) {
                if(item instanceof SectionHeaderItem || item instanceof DateHeaderItem) {
                    sectionItem = item;
                    continue;
                } else if(item instanceof EventItem
                            ||item instanceof SimpleEventItem
                        ) {
                    if(sectionItem != null) {
                        sectionInitialPositions.add(dataItems.size());
                        sectionItems.add(item);
                        SectionHeaderItem sectionHeaderItem = (SectionHeaderItem)sectionItem;
                        // A header with a Julian day marks the sticky section and sets TARGET_DAY
                        // to that day. Its title is the selected date when one is set, otherwise
                        // the topics_and_date string built from the header's day.
                        if(sectionHeaderItem.julianDay != null) {
                            // Topics
                            stickySectionIndices[1] = sectionTitles.size();
                            targetDayArgs.putInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), sectionHeaderItem.julianDay);
                            if(selectedDate != null) {
                                sectionTitles.add(QuatefenDateUtils.formatJulianDay(getContext(), selectedDate));
                            } else {
                                sectionTitles.add(getContext().getString(R.string.topics_and_date, QuatefenDateUtils.formatJulianDay(getContext(), sectionHeaderItem.julianDay)));
                            }
                        } else {
                            sectionTitles.add(sectionHeaderItem.title);
                        }
                        // The header is consumed, so following rows join this section without
                        // adding entries.
                        sectionItem = null;
                    }
                    dataItems.add(item);
                    continue;
                } else if(item instanceof ContractEventItem) {
                    if(sectionItem != null) {
                        // A ContractEventItem following a SectionHeaderItem is skipped entirely.
                        // The header stays pending for the next row.
                        if(sectionItem instanceof DateHeaderItem == false) {
                            continue;
                        } else {
                            sectionInitialPositions.add(dataItems.size());
                            sectionItems.add(item);
                            sectionTitles.add(((DateHeaderItem)sectionItem).title);
                            sectionItem = null;
                        }
                    }
                    dataItems.add(item);
                    continue;
                }
            }
            // A header left pending at the end gets a null row, so it has a row to attach to.
            // getView renders that row as an empty zero-height view.
            if (sectionItem != null){
                // 終端にはエンプティアイテムを挿入
                sectionInitialPositions.add(dataItems.size());
                sectionItems.add(null);
                if(sectionItem instanceof DateHeaderItem) {
                    sectionTitles.add(((DateHeaderItem)sectionItem).title);
                } else if(sectionItem instanceof SectionHeaderItem) {
                    SectionHeaderItem sectionHeaderItem = (SectionHeaderItem)sectionItem;
                    if(sectionHeaderItem.julianDay != null) {
                        // Topics
                        stickySectionIndices[1] = sectionTitles.size();
                        targetDayArgs.putInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), sectionHeaderItem.julianDay);
                        if(selectedDate != null) {
                            sectionTitles.add(QuatefenDateUtils.formatJulianDay(getContext(), selectedDate));
                        } else {
                            sectionTitles.add(getContext().getString(R.string.topics_and_date, QuatefenDateUtils.formatJulianDay(getContext(), sectionHeaderItem.julianDay)));
                        }
                    } else {
                        sectionTitles.add(sectionHeaderItem.title);
                    }
                }
                dataItems.add(null);
            }
            // Section arrays are set before the rows are added and the adapter notifies.
            setSectionData(sectionInitialPositions, sectionItems, sectionTitles);

            addAll(dataItems);

            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // Three slots above the renderer types are reserved. EmptyItem uses the count minus 1,
            // and rows of no listed type, including null, use the count minus 2.
            return viewTypeTotal + 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Event rows map to their renderer's offset plus the color index it reports plus 1.
            // Example: offset 3 and color 1 give type 5.
            DataListItem item = (DataListItem) getItem(position);
            if(item instanceof SectionHeaderItem || item instanceof DateHeaderItem) {
                return getViewTypeCount();
            } else if(item instanceof EmptyItem) {
                return getViewTypeCount() - 1;
            } else if(item instanceof EventItem) {
                EventItem eventItem = (EventItem) item;
                String sourceType = eventItem.event.event.calendarType;
                EventViewRenderer renderer = viewTypeProvider.findItem(sourceType);
                int sourceCount = viewTypeOffsets.get(renderer);
                return sourceCount + renderer.getEventColor(eventItem.event.event) + 1;
            } else if(item instanceof ContractEventItem) {
                ContractEventItem eventItem = (ContractEventItem)item;
                String sourceType = CalendarSource.WORK_TIME.value();
                EventViewRenderer renderer = viewTypeProvider.findItem(sourceType);
                int sourceCount = viewTypeOffsets.get(renderer);
                return sourceCount + renderer.getPasonaEventColor(eventItem.event) + 1;
            } else if(item instanceof SimpleEventItem) {
                SimpleEventItem eventItem = (SimpleEventItem) item;
                String sourceType = CalendarSource.PEC.value();
                EventViewRenderer renderer = viewTypeProvider.findItem(sourceType);
                int sourceCount = viewTypeOffsets.get(renderer);
                return sourceCount + renderer.getEventTextColor(eventItem.event) + 1;
            } else {
                return getViewTypeCount() - 2;
            }
        }

        @Override
        public long getItemId(int position) {
            // The row id is the item's sort key. Null rows and items without a key get -1.
            DataListItem item = (DataListItem) getItem(position);
            Long id = item == null ? null : item.getSortKey();
            return id != null ? id : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Colors are read on every bind, so rows rebuilt after a theme change use the new
            // colors.
            CalendarColorSet colorSet = ThemeManager.getInstance().getColorSet();
            View view;
            final DataListItem item = (DataListItem) getItem(position);
            if(item instanceof EventItem) {
                EventItem eventItem = (EventItem)item;
                EventViewRenderer renderer = viewTypeProvider.findItem(eventItem.event.event.calendarType);
                // A recycled view is reused as is. Matching renderer and color view types are what
                // make it fit this row.
                if(convertView == null) {
                    view = renderer.createView(getContext(), getInflater(), eventItem.event.event, parent);
                } else {
                    view = convertView;
                }
                ToolbarBinder.bindDefault(view);
                // Content binds only for a null or positive rowId, but the row is always tagged
                // for click handling.
                if(eventItem.event.event.rowId == null || eventItem.event.event.rowId > 0) {
                    Bundle args = (eventItem.event.kind == SortableItem.Priority.Important || eventItem.event.kind == SortableItem.Priority.ToDo) ? withDateArgs : null;
                    if(getSectionForPosition(position) == stickySectionIndices[0] || getSectionForPosition(position) == stickySectionIndices[1]) {
                        args = targetDayArgs;
                    }
                    if(args == null) {
                        args = baseArgs;
                    }
                    renderer.bindView(getContext(), getInflater(), args, eventItem.event.event, view, colorSet, null);
                }
                // This tag is the object onItemClick matches on to choose the callback.
                view.setTag(R.id.vtag_item, eventItem.event);

            } else if (item instanceof SimpleEventItem) {
                // A new WorkTimeEvent wraps the event on each bind, so a click on this row takes
                // onItemClick's WorkTimeEvent branch.
                WorkTimeEvent event = new WorkTimeEvent(((SimpleEventItem)item).event);
                EventViewRenderer renderer = viewTypeProvider.findItem(CalendarSource.PEC.value());
                if(convertView == null) {
                    view = renderer.createView(getContext(), getInflater(), event.event, parent);
                } else {
                    view = convertView;
                }
                ToolbarBinder.bindDefault(view);
                if(event.event.getRowId() == null || event.event.getRowId() > 0) {
                    Bundle args = null;
                    if(getSectionForPosition(position) == stickySectionIndices[0] || getSectionForPosition(position) == stickySectionIndices[1]) {
                        args = targetDayArgs;
                    }
                    if(args == null) {
                        args = baseArgs;
                    }
                    renderer.bindView(getContext(), getInflater(), args, event.event, view, colorSet, null);
                }
                view.setTag(R.id.vtag_item, event);

            } else if (item instanceof ContractEventItem) {
                QuatefenContract.PasonaEvent event = ((ContractEventItem)item).event;
                EventViewRenderer renderer = viewTypeProvider.findItem(PasonaEventUtils.getWorkTimeValue());
                if(convertView == null) {
                    view = renderer.createView(getContext(), getInflater(), event, parent);
                } else {
                    view = convertView;
                }
                ToolbarBinder.bindDefault(view);
                if(event.rowId == null || event.rowId > 0) {
                    Bundle args = null;
                    if(getSectionForPosition(position) == stickySectionIndices[0] || getSectionForPosition(position) == stickySectionIndices[1]) {
                        args = targetDayArgs;
                    }
                    if(args == null) {
                        args = baseArgs;
                    }
                    renderer.bindView(getContext(), getInflater(), args, event, view, colorSet, null);
                }
                // The raw contract event is tagged, so a click takes onItemClick's PasonaEvent
                // branch.
                view.setTag(R.id.vtag_item, event);

            } else if(convertView == null) {
                // Empty row
                view = new View(getContext());
                // Rows without content become a full-width, zero-height view, so trailing empty
                // sections take no space.
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0));
            } else {
                view = convertView;
            }
            return view;
        }

        @Override
        public Object[] getSections() {
            // The section array is returned directly, and it may contain null for a trailing empty
            // section.
            return sectionItems == null ? new Object[0] : sectionItems;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Out-of-range indexes are clamped. With starts [0,4,9], index 5 gives 9 and -1 gives
            // 0; no sections gives 0.
            if(sectionPositions == null || sectionPositions.length == 0) {
                return 0;
            }
            if(sectionIndex >= sectionPositions.length) {
                sectionIndex = sectionPositions.length - 1;
            } else if(sectionIndex < 0) {
                sectionIndex = 0;
            }
            return sectionPositions[sectionIndex];
        }

        @Override
        public int getSectionForPosition(int position) {
            if(sectionPositions == null) {
                return 0;
            }

            // Returns the last section whose start is at or before the position. With starts
            // [0,4,9]: 3 gives 0, 4 gives 1, 12 gives 2. A position before the first start, or an
            // empty array, gives -1.
            for(int i=0; i<sectionPositions.length; i++) {
                if(position < sectionPositions[i]) {
                    return i - 1;
                }
            }
            return sectionPositions.length - 1;
        }

        //***************************
        // RowAdapterの実装
        //***************************
        @Override
        public RowType getRowType(int position) {
            return RowType.CUSTOM;
        }

        @Override
        public boolean isRowEnabled(int position) {
            // Either every row is enabled or none is, depending only on whether any section
            // exists.
            return sectionPositions != null && sectionPositions.length > 0;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Title and color come from the row's section. The item tag is cleared first, so a
            // recycled header never keeps an older day.
            View view = convertView;
            if(view == null) {
                view = getInflater().inflate(R.layout.item_list_section, null, false);
            }
            TextView titleView = (TextView)view.findViewById(R.id.section_title);
            titleView.setText(getSectionTitle(position));
            view.setTag(R.id.vtag_item, null);
            ToolbarBinder.bindDefault(view);
            // Only sticky sections with a selected date get colored by load state. Other headers
            // keep the default binding.
            if(isTargetSection(getSectionForPosition(position))) {
                Integer selectedDate = DataListView.this.selectedDate;
                if(selectedDate == null) {
                    CalendarTime now = new CalendarTime();
                    now.setNow();
                    selectedDate = CalendarTime.julianDayWithOffset(now.getMillisResolved(false), now.gmtOffset);
                }

                final int julianDay = selectedDate;
                final WeakReference<View> viewRef = new WeakReference<View>(view);
                // The day is tagged on the view, so the load callback can tell whether the view
                // was recycled for another day.
                view.setTag(R.id.vtag_item, Integer.valueOf(julianDay));
                // isLoaded reports the current state and registers a callback. The callback
                // recolors only if the view is still alive and tagged with this day.
                boolean loaded = EventManager.getInstance(EventManager.ManagerScope.DATALIST).isLoaded(julianDay, new Runnable() {
                    @Override
                    public void run() {
                        View view = viewRef.get();
                        Object tag = view == null ? null : view.getTag(R.id.vtag_item);
                        if(tag instanceof Integer && tag.equals(julianDay)) {
                            boolean loaded = EventManager.getInstance(EventManager.ManagerScope.DATALIST).isLoaded(julianDay, null);
                            SectionViews.applySectionColor(view, julianDay, loaded);
                        }
                    }
                });
                // Colored immediately with the current state, so the header is correct even before
                // any callback runs.
                SectionViews.applySectionColor(view, julianDay, loaded);
            }
            return view;
        }

        private boolean isTargetSection(int section) {
            return selectedDate != null
                    && (section == stickySectionIndices[0] || section == stickySectionIndices[1]);
        }

        @Override
        public long getHeaderId(int section) {
            // Every row in a section shares the hash of that section's first item, so the sticky
            // list groups them under one header. Empty results give 0.
            DataListItem item = getItemAt(section);
            return item == null ? 0 : item.hashCode();
        }

        public DataListItem getItemAt(int position) {
            // A -1 or out-of-range section yields null instead of throwing.
            int section = getSectionForPosition(position);
            if(sectionItems == null) {
                return null;
            } else if(0 <= section && section < sectionItems.length) {
                return sectionItems[section];
            }
            return null;
        }

        public String getSectionTitle(int position) {
            int section = getSectionForPosition(position);
            if(sectionTitles == null) {
                return null;
            } else if(0 <= section && section < sectionTitles.length) {
                return sectionTitles[section];
            }
            return null;
        }

        private void setSectionData(List<Integer> sectionPositions, List<DataListItem> sectionItems, List<String> sectionTitles) {
            // Mismatched list sizes clear all section data, which disables rows and makes lookups
            // return 0 or null.
            if(sectionPositions.size() != sectionItems.size() || sectionPositions.size() != sectionTitles.size()) {
                this.sectionPositions = null;
                this.sectionItems = null;
                this.sectionTitles = null;
                return;
            }
            int sectionCount = sectionPositions.size();
            this.sectionPositions = new int[sectionCount];
            this.sectionItems = new DataListItem[sectionCount];
            this.sectionTitles = new String[sectionCount];
            for(int index = 0; index < sectionCount; index++) {
                this.sectionPositions[index] = sectionPositions.get(index);
                this.sectionItems[index] = sectionItems.get(index);
                this.sectionTitles[index] = sectionTitles.get(index);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // After listeners are told of the change, the renderer group is refreshed as well.
            viewTypeProvider.refresh();
        }
    }

    /**
     * Parcels the date and both ranges in a fixed order: date, important start and end, task start
     * and end. readInstanceState must read them in that same order.
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {

        SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        SavedState(Parcel in) {
            // Passes this class's loader, so the wrapped superclass state can be unparcelled.
            super(in, SavedState.class.getClassLoader());
        }

        /**
         * 保存中の日付
         */
        Integer selectedDate;

        /**
         * 重要指定タスク範囲
         */
        Pair<Long, Long> importantRange;

        /**
         * Todo指定タスク範囲
         */
        Pair<Long, Long> taskRange;

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            ParcelUtil.writeNullableInt(out, selectedDate);
            // A null range is written as two null longs, keeping the field count fixed for the
            // reader.
            if(importantRange == null) {
                ParcelUtil.writeNullableLong(out, (Long)null);
                ParcelUtil.writeNullableLong(out, (Long)null);
            } else {
                ParcelUtil.writeNullableLong(out, importantRange.first);
                ParcelUtil.writeNullableLong(out, importantRange.second);
            }
            if(taskRange == null) {
                ParcelUtil.writeNullableLong(out, (Long)null);
                ParcelUtil.writeNullableLong(out, (Long)null);
            } else {
                ParcelUtil.writeNullableLong(out, taskRange.first);
                ParcelUtil.writeNullableLong(out, taskRange.second);
            }
        }

        @Override
        protected void readInstanceState(Parcel in) {
            selectedDate = ParcelUtil.readNullableInt(in);
            Long start = ParcelUtil.readNullableLong(in);
            Long end = ParcelUtil.readNullableLong(in);
            // A range is rebuilt only when both bounds are present; if either is null, the range
            // is null.
            importantRange =  (start == null || end == null) ? null : new Pair<>(start, end);
            start = ParcelUtil.readNullableLong(in);
            end = ParcelUtil.readNullableLong(in);
            taskRange =  (start == null || end == null) ? null : new Pair<>(start, end);
        }

        /**
         * The framework calls createFromParcel and newArray, which delegate to create and
         * createArray.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {

            public SavedState create(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] createArray(int size) {
                return new SavedState[size];
            }

            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return create(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return createArray(size);
            }
        };
    }
}
