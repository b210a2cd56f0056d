/*
 * Shows a month calendar through a RefillView-type refill and lets the user scroll sideways
 * between months. The view's float position is a month index: whole numbers are settled months and
 * fractions mean the view is between two months. Touches, gestures, programmatic moves and size
 * changes all update position and queue MESSAGE_SET_POSITION on a worker HandlerThread created on
 * attach, whose handler calls postInvalidate. onDraw then draws the refill at that position and,
 * while a ValueAnimation is pending under lock, computes the next position and queues it again,
 * which forms the animation loop. State changes reach a RefillActionListener as integer codes,
 * many of them posted to the main-thread handler, and the selected date is saved in SavedState and
 * restored as a month position.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.TimingLog;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.view.refill.CalendarDate;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.RefillView;
import com.quatefen.sdk_ui.view.refill.RefillView2;
import com.quatefen.sdk_ui.view.refill.YearMonth;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * カレンダーコントロール
 */
public class CalendarView2 extends View implements CalendarHostView, SelectableRefillView, RefillView.RefillAnimator, Handler.Callback, IViewInstanceState, EventHandler {
    /** ログタグ */
    private static final String TAG = "CalendarView2";

    // View数値
    private int viewWidth;
    /**
     * Set both in onMeasure from the refill's column and row counts and in onSizeChanged from the
     * real size; onSizeChanged compares against these to decide whether to report a size change.
     */
    private int viewHeight;
    /**
     * Converts scroll pixels to a fraction of a month; onMeasure sets it to 1 / columnCount, so
     * dragging across the full measured width moves one month.
     */
    private float pixelScale;

    /**
     * Message codes read by handleMessage on the worker thread: SET_POSITION and RESTORE_POSITION
     * both end in postInvalidate, and SET_ANIMATOR installs a ValueAnimation carried in msg.obj.
     */
    private static final int MESSAGE_SET_POSITION = 1;       // arg1は常に0
    private static final int MESSAGE_SET_ANIMATOR = 2;
    private static final int MESSAGE_RESTORE_POSITION = 3;

    // スクロール関連
    private CalendarHostView.ValueAnimation pendingAnimation;   // アニメーションのデータ

    /**
     * 画面の描画に利用するリフィル
     */
    private RefillView2 refill;

    /**
     * 選択中のX/Y
     */
    private Point2 selection;

    /**
     * リフィル上のフリック操作などを受け取る
     */
    private GestureDetectorCompat gestureDetector;

    /**
     * リフィル上のフリックなどに関するイベントリスナー
     */
    private final GestureHandler gestureListener = new GestureHandler();

    /**
     * 描画処理を実行させるハンドラー(UI)
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * 表示位置変更(非同期)
     */
    private Handler workerHandler = null;

    /**
     * Animation指定時のロック用オブジェクト
     */
    private final Object lock = new Object();

    /**
     * 現在のポジション(年月のインデックス)
     */
    private float position;

    // View
    protected RefillListener positionListener;   // 現在ポジション変更を通知するためのリスナ
    /**
     * Receives fireStateChanged codes from this class: 2 on a size change, 3 when the refill is
     * replaced, 5 when the selected cell changes, and 6 when a redraw ends on a whole month.
     */
    private RefillActionListener stateListener;
    /**
     * Called at the start of every setSelection call, even when the selection is null or
     * unchanged.
     */
    private RefillSelectionListener cellClickListener;
    private RefillMarker headerClickListener;

    /**
     * Constructor
     * @param context the Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public CalendarView2(Context context) {
        super(context);
        // initView runs after super so getContext() is available for the gesture detector; it also
        // sets position to the current month.
        initView();
    }

    /**
     * Constructor
     * @param context the Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public CalendarView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Constructor
     * @param context the Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view. Can be 0 to not look for defaults.
     */
    public CalendarView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * 画面表示状態をリセットして、条件によってリロードする。
     * <pre>
     * cache: true  - リフィルのキャッシュをリセットする。
     * image: true  - リフィルをリサイクルする。(cacheがtrueの場合も同様)
     * </pre>
     *
     * @param cache
     * @param image
     */
    @Override
    public void setStates(boolean cache, boolean image) {
        // Reads the refill once into a local so the checks below all see the same instance.
        final RefillView2 refill = this.getRefill();
        if(refill != null) {
            TimingLog.logMessageWithCaller("refresh: cache=" + cache + " , image=" + image);
            // Only a RefillView has a cache to clear; other refill types skip straight to the
            // redraw request.
            if(cache && refill instanceof RefillView) {
                ((RefillView) refill).clearCache();
            }
            // A recycle follows whenever either flag is set, so cache=true implies a recycle as
            // well.
            if((cache || image) && refill instanceof RefillView) {
                ((RefillView) refill).recycle();
            }
            // The redraw is skipped only when the refill is a RefillView that reports isFinished.
            if(!(refill instanceof RefillView) || !((RefillView) refill).isFinished()) {
                final Handler handler = workerHandler;
                if(handler != null){
                    // スレッドが存在する場合のみ通知する
                    final Message msg = handler.obtainMessage(MESSAGE_SET_POSITION, position);
                    // Queued SET_POSITION messages are dropped before sending, so repeated
                    // refreshes collapse into one redraw; the message carries the boxed current
                    // position.
                    handler.removeMessages(MESSAGE_SET_POSITION);
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Requests a plain redraw at the current position without clearing the cache or recycling the
     * refill.
     */
    public void refreshDefault() {
        this.setStates(false, false);
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        // イベントが変更された場合もデフォルトのリフレッシュ処理のみ実行
        refreshDefault();
    }

    /**
     * Android コンポーネントがウィンドウに接続された時に呼ばれる。
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(AppBuildConfig.DEBUG) Log.d(TAG, "onAttachedToWindow");

        // ワーカーのセットアップ
        final Handler handler = this.workerHandler;
        if(handler == null) {
            // Double-checked creation under the view's monitor keeps a second attach from starting
            // a second thread; the handler's callback is this view, so worker messages run
            // handleMessage on that thread.
            synchronized (this) {
                if (this.workerHandler == null) {
                    final HandlerThread workerThread = new HandlerThread(TAG + ":message");
                    AppUtils.attachCrashHandler(getContext(), workerThread);
                    workerThread.start();
                    // Until this is set, postPosition, moveTo, setStates and the touch handling
                    // send no messages and therefore request no redraw.
                    this.workerHandler = new Handler(workerThread.getLooper(), this);
                }
            }
        }
    }

    /**
     * Android コンポーネントがウィンドウから切り離された時に呼ばれる。
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(AppBuildConfig.DEBUG) Log.d(TAG, "onDetachedFromWindow");

        final Handler handler = this.workerHandler;
        if(handler != null) {
            synchronized (this) {
                // The worker thread is read while still holding the handler, then the field is
                // cleared so later calls stop queuing messages to a thread that is quitting.
                final Thread workerThread = this.workerHandler.getLooper().getThread();
                this.workerHandler = null;
                if(workerThread instanceof HandlerThread) {
                    // quitSafely (API 18+) still delivers messages already due and drops later
                    // ones; quit drops everything still queued.
                    if(Build.VERSION.SDK_INT >= 18) {
                        ((HandlerThread) workerThread).quitSafely();
                    } else {
                        ((HandlerThread) workerThread).quit();
                    }
                } else {
                    workerThread.interrupt();
                }
            }
        }
        // A later attach creates a fresh worker thread, while the refill's cells are released here
        // on every detach.
        this.releaseRefill();
    }
    /**
     * リフィルを解放します。
     * メモリなどの関係で開放したい場合にコールしてください。
     */
    public void releaseRefill() {
        // Invalidates the refill's cells without detaching the refill, so a later draw can rebuild
        // them.
        final RefillView2 refill = this.refill;
        if(refill != null) {
            refill.invalidateCells();
        }
    }

    /**
     * リフィルのサイズから実際に表示するサイズを決定する
     *
     * @param widthMeasureSpec 見積もり幅
     * @param heightMeasureSpec 見積もり高さ
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("onMeasure(%d[%d], %d[%d])",
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getMode(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec),
                MeasureSpec.getMode(heightMeasureSpec))
        );
        // With a refill, the measured size is whatever the refill reports after being given the
        // spec sizes, whatever their mode.
        final RefillView2 refill = this.refill;
        if(refill != null) {
            if (AppBuildConfig.DEBUG) Log.d(TAG, "measuring the refill's size");

            final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
            final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
            final int selectedWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int selectedHeight = MeasureSpec.getSize(heightMeasureSpec);
            // The spec sizes are passed to the refill first so that its column and row counts
            // reflect the space on offer.
            refill.setSelection(selectedWidth, selectedHeight);
            if (AppBuildConfig.DEBUG) Log.d(TAG, "refw:" + refill.getColumnCount() + " refh:" + refill.getRowCount());
            this.setMeasuredDimension(refill.getColumnCount(), refill.getRowCount());

            // save sizes, for scrolling
            this.viewWidth = refill.getColumnCount();
            this.viewHeight = refill.getRowCount();
            // Example: a column count of 700 gives a scale of 1/700, so a 70 px drag moves the
            // position by 0.1.
            this.pixelScale = 1f / refill.getColumnCount();
        } else {
            // Without a refill the spec sizes are taken as they are, whatever their mode.
            this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean performClick() {
        // super.performClick keeps the click and accessibility callbacks, but false is returned to
        // callers.
        super.performClick();
        return false;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable state = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(state);

        final RefillView2 refill = this.refill;
        // The refill's selected date, not the touched cell, is what survives a restart.
        final CalendarDate2 selection = (refill == null? null : refill.getSelectedDate());
        // Each field is kept only when its own check on the selected date passes: year on isValid,
        // month on isEnabled, day on isEmpty; each is null when there is no refill or no selected
        // date.
        savedState.year = (selection != null && selection.isValid()? selection.getYear() : null);
        savedState.month = (selection != null && selection.isEnabled()? selection.getMonth() : null);
        savedState.day = (selection != null && selection.isEmpty()? selection.getDay() : null);
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // States from other classes go straight to the superclass and leave the position
        // unchanged.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState savedState = (SavedState)state;

        super.onRestoreInstanceState(savedState.getSuperState());

        CalendarDate2 selection = null;
        // A full year, month and day gives a CalendarDate, year and month alone give a YearMonth,
        // and anything less falls back to the current month.
        if(savedState.year != null && savedState.month != null && savedState.day != null) {
            selection = new CalendarDate(savedState.year, savedState.month, savedState.day);
        } else if(savedState.year != null && savedState.month != null) {
            selection = new YearMonth(savedState.year, savedState.month);
        } else {
            final CalendarTime now = new CalendarTime();
            now.setNow();
            selection = new YearMonth(now);
        }
        // Only the position is restored; neither the selected cell nor a redraw is requested here.
        this.applyPositionFrom(selection);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // スクロール中に指を付けたら即座に止める
        switch(event.getAction()) {
            // A finger landing during an animation stops it, but the stopped animation stays
            // pending so that ACTION_UP can resume it.
            case MotionEvent.ACTION_DOWN:
                if (hasPendingAnimation()) {
                    cancelPending();
                }
                break;
            // On release, a pending animation is resumed; otherwise the release counts as a tap on
            // a cell.
            case MotionEvent.ACTION_UP:
                if (hasPendingAnimation()) {
                    continueFling();
                } else {
                    // セル上で押下が完了
                    final Point2 hit = hitTestCell(event.getX(), event.getY());
                    if (hit != null) {
                        final Handler handler = this.workerHandler;
                        // The RESTORE_POSITION message only triggers a redraw at the current
                        // position, and it is sent only while the worker thread exists.
                        if(handler != null) {
                            // 再描画を要求
                            handler.sendMessage(handler.obtainMessage(MESSAGE_RESTORE_POSITION, hit));
                        }
                        // 選択セルの変更を通知
                        this.setSelection(hit);
                    }
                }
                break;
            default:
                break;
        }

        // イベントリスナ
        boolean result = false;
        // The detector gets every event after the handling above, so fling and scroll callbacks
        // see the same ACTION_UP.
        if(this.gestureDetector != null) {
            result = this.gestureDetector.onTouchEvent(event);
        }
        // When the detector did not consume the release, for example a slow drag that is not a
        // fling, the view snaps to the nearest whole month.
        if(!result && event.getAction() == MotionEvent.ACTION_UP) {
            final float current = getPosition();
            // Java's % keeps the sign of the dividend, so this test is true only for positive
            // positions with a fractional part.
            if(current % 1.0f > 0) {
                // 次の月か前の月のどこかにスクロールしていたら月単位に戻す
                final float to = Math.round(current);
                // Example: 12.3 rounds to 12 with direction -1, so moveTo(12, -0.002); 12.7 rounds
                // to 13 with direction +1. The speed's sign follows the direction of travel.
                final float dir = (current <= to? +1 : -1);
                moveTo(to, dir * 0.002f);
            }
            // Every ACTION_UP is reported as consumed, whether or not a snap started.
            result = true;
        }

        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(AppBuildConfig.DEBUG) Log.d(TAG, String.format(Locale.US, "onSizeChanged(%d, %d, %d, %d)", w, h, oldw, oldh));

        // onMeasure already stores the refill's column and row counts here, so state 2 fires only
        // when the laid-out size differs from those counts or when no refill was measured.
        if(this.viewWidth != w || this.viewHeight != h) {
            // 画面サイズ変更の通知
            this.viewWidth = w;
            this.viewHeight = h;
            final Bundle info = new Bundle();
            info.putInt("width", w);
            info.putInt("height", h);
            // Posted rather than fired directly so the listener runs later on the main looper with
            // a width and height bundle.
            this.postFireStateChanged(2, info);
        } else {
            if(AppBuildConfig.DEBUG) Log.d(TAG, "view not Changed");
        }

        // リフィルサイズ再設定
        final RefillView2 refill = this.refill;
        // The refill is resized to the real view size and a redraw is queued, with older
        // SET_POSITION messages dropped first.
        if(refill != null && viewWidth > 0  && viewHeight > 0) {
            refill.setSelection(viewWidth, viewHeight);
            final Handler handler = this.workerHandler;
            if(handler != null) {
                final Message msg = handler.obtainMessage(MESSAGE_SET_POSITION, position);
                handler.removeMessages(MESSAGE_SET_POSITION);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 送信されたメッセージを処理する
     *
     * @param msg メッセージ
     * @return 常にfalse
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the worker thread for messages sent to workerHandler; uiHandler receives only
        // Runnables here, which bypass this callback.
        switch(msg.what) {
            case MESSAGE_RESTORE_POSITION:
                // The object is overwritten with the current position and execution falls through,
                // so this case redraws exactly as SET_POSITION does.
                msg.obj = this.getPosition();
                // MESSAGE_SET_POSITIONへフォールスルー
            case MESSAGE_SET_POSITION:
                // postInvalidate is used because this is not the UI thread; with no measured size
                // there is nothing to draw yet.
                if(this.getMeasuredWidth() > 0 && this.getMeasuredHeight() > 0) {
                    // ビューが幅と高さをもっていればリフレッシュする
                    this.postInvalidate();
                } else {
                    if(AppBuildConfig.DEBUG) Log.d(TAG, "skiped to draw: view size is indefinite.");
                }
                break;
            case MESSAGE_SET_ANIMATOR:
                // アニメーションの予約
                float newPosition;
                synchronized (lock) {
                    // The animation is installed under lock because onDraw, cancelPending and
                    // continueFling read and replace it from the UI thread.
                    pendingAnimation = (CalendarHostView.ValueAnimation) msg.obj;
                    // The first position is sampled 1 ms ahead so the first frame already moves.
                    newPosition = pendingAnimation.valueAt(System.currentTimeMillis() + 1);
                }
                // Clearing the selection is posted to the UI thread because it calls listeners and
                // fires state 5.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSelection(null);
                    }
                });
                // Sets the position and queues a SET_POSITION redraw; onDraw then keeps stepping
                // the animation.
                this.animateTo(newPosition);
                break;
        }
        // Returning false lets the Handler also run its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * 描画処理
     *
     * @param canvas キャンバス
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The selection, refill and position are each read once so that one frame draws a
        // consistent state.
        final Point2 selection = this.getSelection();

        final RefillView2 refill = this.refill;
        if(refill instanceof RefillView) {
            // リフィルに描画
            final float position = this.position;
            final CalendarDate2 current = YearMonth.ofFloat(position);
            // A position with a fractional part means the view is between two months.
            final boolean scrolling = (position % 1.0f != 0);
            if (!scrolling) {
                // スクロール完了後は選択月を投げる
                ThemeManager.getInstance().setStyleSelection(refill.getEventStore(), current.getYear(), current.getMonth(), current.getOffset());
                if (refill.isSelectedDate(current) && positionListener != null) {
                    positionListener.onRefill(current);
                }
            }
            // Exceptions from drawing are swallowed, and logged only in debug builds, so a failed
            // frame does not crash the view.
            try {
                ((RefillView) refill).setOffset(selection);
                ((RefillView) refill).draw(getContext(), canvas, position, YearMonth.ofFloat(position), this);
            } catch(Exception ex) {
                if(AppBuildConfig.DEBUG) Log.e(TAG, "Failed to draw canvas", ex);
            }

            // 終了済みのアニメーションは破棄
            if(pendingAnimation != null) {
                // The unlocked null test skips the lock when nothing is animating; the test is
                // repeated under the lock because another thread may clear or replace the
                // animation.
                Float newPosition = null;
                synchronized (lock) {
                    if(pendingAnimation != null) {
                        // A stopped animation gives no new position, so the frame loop pauses
                        // until continueFling installs a copy.
                        if(!pendingAnimation.isStopped()) {
                            // 次のポジションを算出して更新
                            newPosition = pendingAnimation.valueAt(System.currentTimeMillis());
                        }
                        // An animation at its target is dropped, but its final position from this
                        // frame is still posted below.
                        if (pendingAnimation.isAtTarget()) {
                            pendingAnimation = null;
                        }
                    }
                }
                if (newPosition != null) {
                    // A 1 ms delayed SET_POSITION leads to postInvalidate and then the next
                    // onDraw, one animation step per frame.
                    postPosition(newPosition, 1);
                    if(AppBuildConfig.DEBUG) Log.d("caldraw", "newPosition:" + newPosition);
                }
            }
        } else {
            if(refill == null) {
                // リフィルが設定されていない
                if (AppBuildConfig.DEBUG) Log.d(TAG, "skiped to draw: refill is null");
            }
        }
    }

    /**
     * 描画終了通知
     *
     * @param ref リフィルの参照
     * @param position 描画位置
     */
    @Override
    public void redraw(RefillView2 ref, float position) {
        if(AppBuildConfig.DEBUG) Log.d(TAG, "onDrawFinished send MESSAGE_START_DRAW[1]");
        if(AppBuildConfig.DEBUG) Log.d("caldraw", "onDrawFinished send MESSAGE_START_DRAW[1]");
        // When the drawn month is the refill's selected date, the view asks for one more redraw at
        // the same position.
        if (YearMonth.ofFloat(position).equals(ref.getSelectedDate())) {
            this.applyPosition();
        }
        // Only a whole position counts as stopped; state 6 is posted to the main looper.
        if(position % 1.0f == 0) {
            // 停止時は状態変更を通知する
            postStateChanged(6);
        }
    }

    /**
     * 描画位置が変更されたことをハンドリングする
     *
     * @param ref リフィルの参照
     * @param position 描画位置
     */
    @Override
    public void onPartialDraw(RefillView2 ref, float position) {
        // Forwards to the delayed variant with no delay; the refill and position are not used
        // there.
        this.redrawDelayed(ref, position, 0);
    }

    /**
     * 描画位置が変更されたことをハンドリングする(指定時間遅延後に描画)
     *
     * @param ref リフィルの参照
     * @param position 描画位置
     */
    @Override
    public void redrawDelayed(RefillView2 ref, float position, long delayMillis) {
        scheduleRedraw(delayMillis);
    }

    /**
     * 指定したミリ秒後に描画をスケジュールします。
     * 既にスケジュール済みの場合は、その完了後に改めてスケジュールします。
     *
     * @param delayMillis 遅延時間[ミリ秒]
     */
    public void scheduleRedraw(long delayMillis) {
        // While a redraw is scheduled, further requests only set the pending flag, so a burst of
        // requests produces at most one extra refresh.
        if(isAnimating()) {
            markRedrawPending();
        } else {
            startAnimating();
            // The weak reference keeps the waiting Runnable from holding the view alive; if the
            // view has been collected the Runnable does nothing.
            final WeakReference<CalendarView2> viewRef = new WeakReference<CalendarView2>(this);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CalendarView2 view = viewRef.get();
                    if(view == null) { return; }
                    // refreshDefault queues the actual redraw; the flag is cleared only after
                    // that, so requests arriving before then are marked pending.
                    view.refreshDefault();
                    view.stopAnimating();
                    // A request that arrived while waiting is served by scheduling once more with
                    // no delay.
                    if(view.isRedrawPending()) {
                        view.clearRedrawPending();
                        view.scheduleRedraw(0L);
                    }
                }
            }, delayMillis);
        }
    }
    /**
     * True from the moment a delayed refresh is scheduled until its Runnable has run.
     */
    private boolean animating = false;
    private boolean isAnimating() {
        return animating;
    }
    private void startAnimating() {
        animating = true;
    }
    private void stopAnimating() {
        animating = false;
    }
    /**
     * Set when scheduleRedraw is called while a refresh is already scheduled.
     */
    private boolean redrawPending = false;
    private boolean isRedrawPending() {
        return redrawPending;
    }
    private void markRedrawPending() {
        redrawPending = true;
    }
    private void clearRedrawPending() {
        redrawPending = false;
    }

    @Override
    public boolean postDelayed(Runnable runnable, long delayMillis) {
        // Runnables always go to the main-looper handler, including while the view is not
        // attached.
        return uiHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * 現在のポジション変更リスナを設定します。
     *
     * @param listener 現在のポジション変更リスナ
     */
    @Override
    public void setOnChangeCurrentPositionListener(RefillListener listener) {
        // onDraw calls this listener when it draws a settled month that is the refill's selected
        // date.
        this.positionListener = listener;
    }

    /**
     * コントロールの状態を通知するリスナを設定します。
     *
     * @param listener 状態リスナ
     */
    @Override
    public void setOnStateChangedListener(RefillActionListener listener) {
        this.stateListener = listener;
    }

    /**
     * セル選択変更のイベントリスナをセットする
     *
     * @param listener リスナ
     */
    @Override
    public void setOnCellClickedListener(RefillSelectionListener listener) {
        this.cellClickListener = listener;
    }

    /**
     * ヘッダセルクリックのイベントリスナをセットする
     *
     * @param listener リスナ
     */
    @Override
    public void setOnHeaderClickedListener(RefillMarker listener) {
        this.headerClickListener = listener;
    }

    /**
     * 描画対象のリフィルを変更して再描画する
     *
     * @param ref 描画対象のリフィル
     */
    @Override
    public void setRefill(RefillView2 ref) {
        // Only RefillView instances are accepted; anything else, including null, throws
        // IllegalArgumentException.
        if(ref instanceof RefillView) {
            if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("setRefill(%s)", ref.getClass().getSimpleName()));
            // Setting the same refill again does nothing, so there is no extra relayout and no
            // state 3.
            if(!ref.equals(refill)) {
                if(this.refill != null) {
                    // The outgoing refill's cells are released before it is replaced.
                    this.refill.invalidateCells();
                }
                this.refill = ref;
                if(AppBuildConfig.DEBUG) Log.d(TAG, "Changed to new refill");
                // コントロール自身のプロパティが変更された場合は再レイアウト
                this.fireStateChanged(3, null);
                if(AppBuildConfig.DEBUG) Log.d(TAG, "call forceLayout()");
                // forceLayout together with requestLayout makes onMeasure run again and pick up
                // the new refill's column and row counts.
                forceLayout();
                requestLayout();
            }
        } else {
            throw new IllegalArgumentException("Supported CustomDrawRefill only.");
        }
    }

    /**
     * 現在保持してるリフィルを取得する
     *
     * @return リフィル
     */
    public RefillView2 getRefill() {
        return this.refill;
    }

    /**
     * 現在保持してるリフィルをリロードする
     */
    @Override
    public void reset() {
        final RefillView2 refill = this.refill;
        if(refill != null) {
            // Only the refill's layout is refreshed; no redraw is queued from here.
            refill.refreshLayout();
        }
    }

    /**
     * ユーザが選択したX/Yを取得する
     *
     * @return ユーザが選択したX/Y
     */
    @Override
    public Point2 getSelection() {
        return this.selection;
    }

    /**
     * ユーザが選択したX/Yを設定する。
     * セルクリックリスナに通知し、選択セルが変更された場合は状態変更を通知する。
     *
     * @param selection ユーザが選択したX/Y
     */
    @Override
    public void setSelection(Point2 selection) {
        setSelection(selection, true);
    }

    /**
     * ユーザが選択したX/Yを設定する。
     * セルクリックリスナに通知し、選択セルが変更された場合は状態変更を通知する。
     *
     * @param selection ユーザが選択したX/Y
     * @param refresh true指定時はapplyPositionを実行する。
     */
    public void setSelection(Point2 selection, boolean refresh) {
        // The listener hears every call, before the equality check, even when nothing changes.
        if(cellClickListener != null) {
            cellClickListener.onSelectionChanged(this, this.getRefill(), selection);
        }
        final boolean changed = (!ValueUtils.equalsNullable(this.selection, selection));
        // With an unchanged selection there is no state 5 and no redraw.
        if(!changed) { return; }
        this.selection = selection;
        final RefillView2 refill = this.refill;
        // 選択セルの変更通知を発行する
        Bundle info = new Bundle();
        if (selection != null) {
            info.putFloat("x", selection.x);
            info.putFloat("y", selection.y);
            // The day is looked up in the layout of the refill's selected date and is added only
            // when that cell holds a date.
            final CalendarLayout layout = (refill instanceof RefillView? ((RefillView) refill).layoutFor(refill.getSelectedDate()) : null);
            if (layout != null) {
                Integer day = layout.dateAt(selection.x, selection.y);
                if(day != null) {
                    info.putInt("date", day);
                }
            }
        }
        // State 5 is fired on the calling thread, with x, y and possibly a date, or with an empty
        // bundle when the selection was cleared.
        this.fireStateChanged(5, info);
        if(refresh) {
            // Redraws so that onDraw passes the new selection to the refill's setOffset.
            this.applyPosition();
        }
    }

    /**
     * 描画位置を相対移動する
     *
     * @param dx X移動量[ピクセル]
     * @param dy Y移動量(未使用)
     */
    public void scrollBy(float dx, float dy) {
       // GestureDetector's distanceX is the previous x minus the current x, so dragging left
       // raises the position toward later months. Example: a pixel scale of 1/700 and dx 70 add
       // 0.1; dy is ignored.
       animateTo(position + dx * pixelScale);
    }

    /**
     * 現在の描画位置で再描画する
     */
    public void applyPosition() {
    	// Redraws at the current position without any animation.
    	animateTo(position);
    }

    /**
     * 指定する描画位置に移動して描画する
     *
     * @param position 移動先の描画位置
     */
    public void animateTo(float position) {
    	postPosition(position, 0);
    }

    /**
     * 指定する描画位置に移動して描画する
     *
     * @param position 移動先の描画位置
     * @param delayMillis 描画までの待ち時間[ミリ秒] (0以下は即時)
     */
    public void postPosition(float position,int delayMillis) {
    	// The position changes at once, before any redraw, so getPosition already returns the new
    	// value; without a worker thread only the field changes.
    	this.position = position;
        final Handler handler = this.workerHandler;
        if(handler != null) {
            final Message msg = handler.obtainMessage(MESSAGE_SET_POSITION, 0, 0, position);
            // Only the newest SET_POSITION stays queued; older positions never trigger their own
            // redraw.
            handler.removeMessages(MESSAGE_SET_POSITION);
            if(delayMillis > 0) {
                // 指定時間後に通知する
                handler.sendMessageDelayed(msg, delayMillis);
            } else {
                // 現在ポジションを設定する
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 状態変更を非同期に通知する
     *
     * @param state 状態
     */
    protected void postStateChanged(int state) {
        // Posts the state with no extras to the main looper.
        this.postFireStateChanged(state, null);
    }

    /**
     * 状態変更を非同期に通知する
     *
     * @param state 状態
     */
    protected void postFireStateChanged(final int state, final Bundle extras) {
        if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("postFireStateChanged(%d, %s)", state, extras));
        if(AppBuildConfig.DEBUG) Log.d("caldraw", String.format("postFireStateChanged(%d, %s)", state, extras));
        // The listener always runs later on the main looper, even when this method is called from
        // the worker thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("run postFireStateChanged(%d, %s)", state, extras));
                fireStateChanged(state, extras);
            }
        });
    }

    /**
     * 状態変更（イベント）を通知する
     *
     * @param state 状態
     */
    protected void fireStateChanged(int state, Bundle extras) {
        // Unlike the posted variant, this runs the listener synchronously on the calling thread.
        RefillActionListener listener = stateListener;
        if(listener != null) {
            if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("fireStateChanged(%d, %s)", state, extras));
            listener.onAction(this, state, extras);
        }
    }

    /**
     * 指定する選択Dayの描画位置Positionを元に描画位置を更新する
     *
     * @param day 選択Day
     */
    private void applyPositionFrom(CalendarDate2 day) {
        // Whole month index of the given date; no redraw is requested.
        position = (float)day.getMonthIndex();
    }
    
    private void initView() {
        // A new view starts on the current month until setPositionToDay, moveTo or a restored
        // state moves it.
        final CalendarTime now = new CalendarTime();
        now.setNow();
        this.applyPositionFrom(new YearMonth(now));
        this.setClickable(true);
        this.gestureDetector = new GestureDetectorCompat(getContext(), this.gestureListener);
    }

    /**
     * 指定するJulianDayの描画位置Positionを取得する
     *  
     * @param startJulian JulianDay
     * @return 描画位置Position
     */
    public int positionOfDate(int startJulian) {
        // Converts a Julian day to its month index through CalendarTime and YearMonth, so every
        // day of a month maps to the same position.
        CalendarTime time = new CalendarTime(startJulian);
        return new YearMonth(time).getMonthIndex();
    }

    /**
     * 現在の描画位置Positionを取得する
     * 
     * @return 描画位置Position
     */
    public float getPosition() {
        return position;
    }

    /**
     * 指定した描画位置Positionを設定する
     * 
     * @param position 描画位置Position
     */
    public void setPosition(float position) {
        this.position = position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPositionToDay(int julianDay) {
        // The position jumps to the whole month at once, without animation.
        int pos = positionOfDate(julianDay);
        this.setPosition(pos);
        final RefillView2 refill = getRefill();
        if(refill instanceof RefillView) {
            ((RefillView)refill).setAlpha(pos);
        }
        // The listener is still called and state 5 fires if a cell was selected, but the extra
        // redraw is skipped because refreshDefault below issues one.
        this.setSelection(null, false);
        this.refreshDefault();
    }

    /**
     * 指定した描画位置に移動する。unitOfSpeedが0以外の場合はアニメーションする。
     *
     * @param goal 移動先の描画位置
     * @param unitOfSpeed 移動速度
     */
    public void moveTo(float goal, float unitOfSpeed) {
        if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("moveTo(%f, %f)", goal, unitOfSpeed));
        if(AppBuildConfig.DEBUG) Log.d("caldraw", String.format("moveTo(%f, %f)", goal, unitOfSpeed));
        // Clearing the selection also requests a redraw at the old position before the move
        // starts.
        this.setSelection(null);
        final Handler handler = this.workerHandler;
        if(handler != null) {
            final Message msg;
            final long delayMillis;
            // A zero speed jumps straight to the goal; any other speed builds a ValueAnimation
            // from the current position to the goal.
            if(unitOfSpeed == 0) {
                // アニメーション未使用
                this.position = goal;
                msg = handler.obtainMessage(MESSAGE_SET_POSITION, goal);
                delayMillis = 0;
            } else {
                // アニメーション予約
                final CalendarHostView.ValueAnimation valueAnimation = new ValueAnimation(position, goal, unitOfSpeed);
                msg = handler.obtainMessage(MESSAGE_SET_ANIMATOR, valueAnimation);
                // The animation message goes out 1 ms later; SET_POSITION messages already queued
                // are not removed on either path.
                delayMillis = 1;
            }

            if(delayMillis > 0) {
                // 指定時間後に通知する
                handler.sendMessageDelayed(msg, delayMillis);
            } else {
                // 現在ポジションを設定する
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 進行中のアニメーションを持っているかどうか
     * 
     * @return 進行中のアニメーションを持っていればtrue
     */
    public boolean hasPendingAnimation() { return pendingAnimation != null; }

    /**
     * 進行中のアニメーションを停止する
     */
    public void cancelPending() {
        // stop() keeps the animation object, so hasPendingAnimation stays true and the next
        // ACTION_UP resumes it through continueFling.
        if(pendingAnimation != null) {
            synchronized (lock) {
                if(pendingAnimation != null) {
                    pendingAnimation.stop();
                }
            }
        }
    }

    /**
     * 停止したアニメーションを継続する
     */
    public void continueFling() {
        if(pendingAnimation != null) {
            synchronized (lock) {
                if(pendingAnimation != null) {
                    // The stopped animation is replaced by its copy under the lock, so onDraw
                    // steps the copy from now on.
                    final ValueAnimation copied = pendingAnimation.copy();
                    pendingAnimation = copied;
                    final Handler handler = this.workerHandler;
                    if(handler != null) {
                        // handleMessage does not read this message's object; the message only
                        // triggers postInvalidate, and onDraw then advances the copy when it is
                        // not stopped.
                        final Message msg = handler.obtainMessage(MESSAGE_SET_POSITION, copied.valueAt(System.currentTimeMillis()));
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Dayセル上のX,Y位置を判定して、どのセルが選択されたのかを判定する
     *
     * @param x XPos
     * @param y YPos
     * @return x:0-6（セルのX）,y:0-5（セルのY）のPoint2。対象の座標上にセルがない場合はnull。
     */
    public Point2 hitTestCell(float x, float y) {
        // The layout is used only for its padding offsets; without a RefillView refill the raw
        // touch y is used.
        final RefillView2 refill = this.refill;
        final CalendarLayout layout = (refill instanceof RefillView? ((RefillView) refill).layoutFor(refill.getSelectedDate()) : null);

        final int width = this.getWidth();
        final int height = this.getHeight();
        // getPaddingLeft() is the title band height and getPaddingTop() the weekday row height, so
        // both come off y and x is not shifted, as in CalendarLayout.getCellTop and getCellLeft.
        if(layout != null) {
            // レイアウトが存在するときはパディング分を下げる
            y -= (int)(layout.getPaddingLeft() + layout.getPaddingTop());
        }
        final int horisontal = 7;
        final int vertical = 5;
        // width / 7 is an integer division done before widening to float, so a width of 703 gives
        // 100 px cells. Rows use the same cell width, so cells are treated as square, and the row may
        // be 0 to 5, six rows. Example: width 700, x 250, y 130 with a padding sum of 30 gives (2,
        // 1).
        final float cellWidth = width / horisontal;
        int column = (int)(x / cellWidth);
        int row = (int)(y / cellWidth);
        // Columns 0 to 6 and rows 0 to 5 are accepted; any other cell gives null, and the caller
        // then neither redraws nor changes the selection.
        if(column >= 0 && row >= 0 && column <= horisontal - 1 && row <= vertical) {
            return new Point2(column, row);
        }
        return null;
    }

    /**
     * ジェスチャーをハンドリングするリスナ
     */
    private class GestureHandler implements GestureDetector.OnGestureListener {
        /**
         * セルのタップダウンをハンドリングする
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true reports ACTION_DOWN as handled by the detector, so the gesture that
            // follows is tracked.
            return true;
        }

        /**
         * セルのシングルタップアンドホールドをハンドリングする
         */
        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * セルのフリックをハンドリングする
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("onFling(e1, e2, %f, %f)", velocityX, velocityY));

            // 横方向の速度で判定
            final int thresh = 300;
            // Only horizontal speed counts; 300 px/s or less falls through to the snap in
            // onTouchEvent.
            if ((int) Math.abs(velocityX) > thresh)
            {
                if (getRefill() != null) {
                    final float currentPosition = getPosition();
                    // A rightward fling goes to the earlier month (floor) and a leftward one to
                    // the later month (ceil). Example: at 12.4, +800 gives 12 with direction -1
                    // and -800 gives 13 with direction +1; at exactly 12.0 both give 12.
                    final float nextPosition = (velocityX > 0 ? (float)Math.floor(currentPosition) : (float)Math.ceil(currentPosition));
                	// 現在位置から隣の月の位置に移動
                    final float dir = (currentPosition <= nextPosition? +1 : -1);
                    moveTo(nextPosition, dir * 0.002f);
                    // Returning true stops onTouchEvent from also snapping to the nearest month.
                    return true;
                }
            }
            else {
                if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("cancel onFling"));
            }

            return false;
        }

        /**
         * セルのスクロールをハンドリングする
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // リアルタイム描画
        	if(e2.getAction() == MotionEvent.ACTION_UP)
        	{
        		// A release is left to onFling and the snap logic, so it adds no extra scroll
        		// step.
        		return false;
        	}
            if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("onScroll(e1, e2, %f, %f)", distanceX, distanceY));
            // Each move event shifts the position by the pixel distance times the pixel scale,
            // then redraws.
            scrollBy(distanceX, distanceY);
            return true;
        }

        /**
         * セルのタップアップをハンドリングする
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Taps are handled in onTouchEvent's ACTION_UP branch through hitTestCell.
            return false;
        }

    }

    /**
     * CalendarView2 ViewState。
     */
    protected static class SavedState extends ViewSavedState {
        /** 選択年 */
        public Integer year;
        /** 選択月 */
        public Integer month;
        /** 選択日 */
        public Integer day;

        /**
         * コンストラクタ。
         *
         * @param parcelable 復元情報
         */
        SavedState(Parcelable parcelable) {
            // Used when saving; the superclass keeps the parent view's state.
            super(parcelable);
        }
        /**
         * コンストラクタ。
         *
         * @param parcel 復元情報
         */
        SavedState(Parcel parcel) {
            // Used by CREATOR when rebuilding from a Parcel; the class loader is passed so the
            // nested super state can be read.
            super(parcel, SavedState.class.getClassLoader());
        }
        /** {@inheritDoc} */
        @Override
        protected void writeInstanceState(Parcel parcel, int flags) {
            // Fields are written in year, month, day order, with null kept as null.
            ParcelUtil.writeNullableInt(parcel, year);
            ParcelUtil.writeNullableInt(parcel, month);
            ParcelUtil.writeNullableInt(parcel, day);
        }
        /** {@inheritDoc} */
        @Override
        protected void readInstanceState(Parcel parcel) {
            // Must read in the same order as writeInstanceState writes, or the fields swap values.
            year = ParcelUtil.readNullableInt(parcel);
            month = ParcelUtil.readNullableInt(parcel);
            day = ParcelUtil.readNullableInt(parcel);
        }
        /** @see Parcelable */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            /** {@inheritDoc} */
            @Override
            public SavedState createFromParcel(Parcel source) {
                // Parcelable requires this public static CREATOR so the platform can rebuild the
                // state from a Parcel.
                return new SavedState(source);
            }
            /** {@inheritDoc} */
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
