/*
 * Month calendar drawn on a SurfaceView: touch and gesture input on the main thread becomes a
 * float month position and a selected cell, and a worker HandlerThread does the drawing. Scrolls,
 * flings, taps and moveTo set position and post MESSAGE_START_DRAW or MESSAGE_START_ANIMATE to the
 * worker handler. Its handleMessage locks the surface canvas and passes it to the RefillView
 * together with that position. During an animation, each drawn frame computes the next position
 * from the ValueAnimation and posts the next draw itself, and lock guards the animation field that
 * both threads touch. The refill calls back through redraw, onPartialDraw and redrawDelayed, which
 * coalesce refreshes through the busy and queued flags. Listener notifications are mostly posted
 * back to the main thread, and the worker exists only between surfaceCreated and surfaceDestroyed,
 * so draw messages are not sent outside that span.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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

/**
 * 月カレンダービュー
 * <p>
 * 月カレンダーの外形描画を行う。
 * 日付セル、カレンダー本体の画像描画処理は、リフィルの描画メソッドへ委譲する。
 * </p>
 */
public class CalendarView extends SurfaceView
        implements Handler.Callback, SurfaceHolder.Callback, IViewInstanceState, EventHandler, CalendarHostView, SelectableRefillView, RefillView.RefillAnimator {

    /** フリックとみなす最小速度 */
    private static final float MAX_FLICK_VELOCITY = 300f;
    /** フレーム進行スピード（月数/ミリ秒） */
    private static final float FRAME_ADVANCE_SPEED = 0.002f;
    /** フレーム進行間隔（ミリ秒） */
    private static final int FRAME_ADVANCE_DELAY = 1;

    /** 描画開始メッセージ */
    private static final int MESSAGE_START_DRAW = 1;
    /** アニメーション開始メッセージ */
    private static final int MESSAGE_START_ANIMATE = 2;
    /** セルクリックメッセージ */
    private static final int MESSAGE_CELL_CLICK = 3;

    /** ステータス：ビューのサイズ変更 */
    private static final int STATE_CHANGED_ACTION_RESIZE_VIEW = 2;
    /** ステータス：リフィル変更 */
    private static final int STATE_CHANGED_ACTION_CHANGE_REFILL = 3;
    /** ステータス：選択セル変更 */
    private static final int STATE_CHANGED_ACTION_SELECTION_CHANGE = 5;
    /** ステータス：表示月変更 */
    private static final int STATE_CALENDAR_MONTH_CHANGED = 6;

    /** スクロールリスナ（ついでにフリックも処理） */
    private final GestureListener gestureListener;
    /** ジェスチャー検出するやつ */
    private GestureDetectorCompat gestureDetector;

    /** メインスレッドのハンドラ */
    private final Handler mainHandler;
    /** ワーカースレッドのハンドラ */
    private Handler workerHandler;
    /** アニメーション中の同期ロック */
    private final Object lock;

    /** フレームが処理中かどうかのフラグ */
    private boolean busy;
    /** 次フレームの更新を保留中かどうかのフラグ */
    private boolean queued;

    /** 描画リフィルインスタンス */
    private RefillView2 refill;

    /** 現在選択セル */
    private Point2 selection;
    /** 現在のアニメーション状態 */
    private ValueAnimation animation;

    /** 1ピクセルがカレンダースクロール値の何に該当するか */
    private float positionPerPixel;
    /** カレンダーの位置（月数・月冒頭基準） */
    private float position;
    /** 横ピクセル数 */
    private int width;
    /** 縦ピクセル数 */
    private int height;

    /** カレンダー月変更監視リスナ */
    protected RefillListener positionListener;
    /** ステータス変更監視リスナ */
    private RefillActionListener stateListener;
    /** セルクリック監視リスナ */
    private RefillSelectionListener cellClickListener;
    /** ヘッダータップ監視リスナ */
    private RefillMarker headerClickListener;

    /**
     * コンストラクタ
     * @see {@link SurfaceView#SurfaceView(Context)}
     */
    public CalendarView(Context context) {
        super(context);
        gestureListener = new GestureListener();

        // Both handlers use this view as their callback, but mainHandler is only used with post
        // and postDelayed runnables, which bypass the callback, so handleMessage handles messages
        // only on the worker looper.
        mainHandler = new Handler(Looper.getMainLooper(), this);
        // Stays null until surfaceCreated starts the worker thread; every sender reads it into a
        // local, checks for null and skips the message when it is null.
        workerHandler = null;
        lock = new Object();
        busy = false;
        queued = false;

        // Runs after the fields above are set because init hands gestureListener to the gesture
        // detector.
        init();
    }

    /**
     * コンストラクタ
     * @see {@link SurfaceView#SurfaceView(Context, AttributeSet)}
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureListener = new GestureListener();

        mainHandler = new Handler(Looper.getMainLooper(), this);
        workerHandler = null;
        lock = new Object();
        busy = false;
        queued = false;

        init();
    }

    /**
     * コンストラクタ
     * @see {@link SurfaceView#SurfaceView(Context, AttributeSet, int)}
     */
    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureListener = new GestureListener();

        mainHandler = new Handler(Looper.getMainLooper(), this);
        workerHandler = null;
        lock = new Object();
        busy = false;
        queued = false;

        init();
    }

    /**
     * リフィルのキャッシュ・画像を必要に応じて破棄し、再描画を要求する。
     * @param invalidateFull キャッシュを破棄するか
     * @param invalidateImage 画像を破棄するか
     */
    @Override
    public void setStates(boolean invalidateFull, boolean invalidateImage) {
        // Does nothing until a refill is set.
        RefillView2 refill = getRefill();
        if(refill == null) {
            return;
        }

        // リフレッシュ要求された場合はキャッシュを破棄して再構築
        TimingLog.logMessageWithCaller("refresh: cache=" + invalidateFull + " , image=" + invalidateImage);
        // clearCache runs only on a full invalidation, while recycle runs on either flag.
        if(invalidateFull && refill instanceof RefillView) {
            ((RefillView)refill).clearCache();
        }
        if((invalidateFull || invalidateImage) && refill instanceof RefillView) {
            ((RefillView)refill).recycle();
        }
        // A refill that reports isFinished still has its cache or image discarded, but no redraw
        // is requested for it.
        if(refill instanceof RefillView && ((RefillView)refill).isFinished()) {
            // 再描画要求は出さない
        } else {
            // 状態を更新して再描画
            Handler handler = workerHandler;
            if(handler != null) {
                // Removing pending draws before sending leaves at most one draw queued, so
                // repeated refreshes collapse into one frame; the draw reads the position field
                // when it runs.
                Message msg = handler.obtainMessage(MESSAGE_START_DRAW, position);
                handler.removeMessages(MESSAGE_START_DRAW);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Redraws at the current position and keeps the refill's cache and image; scheduleFrame's
     * main-thread runnable also calls this.
     */
    public void refreshAll() {
        setStates(false, false);
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.util.EventHandler#onEventChanged(com.quatefen.sdk_ui.theme.ThemeSource)
     */
    @Override
    public void onEventChanged(ThemeSource source) {
        // A theme event only triggers a redraw; no cache is dropped.
        refreshAll();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for surface lifecycle callbacks, which create and stop the worker thread.
        getHolder().addCallback(this);
    }

    /* (非 Javadoc)
     * @see android.view.SurfaceView#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getHolder().removeCallback(this);
        // Only the refill's cells are invalidated here; the refill reference stays set.
        releaseRefill();
    }

    /**
     * 保持しているリフィルを解放する
     */
    public void releaseRefill() {
        // Clears the refill's cells but keeps the refill, so getRefill still returns it
        // afterwards.
        if (refill != null) {
            refill.invalidateCells();
        }
    }

    /* (非 Javadoc)
     * @see android.view.SurfaceView#onMeasure(int, int)
     * 
     * リフィルがある場合はリフィルのサイズをカレンダーの描画サイズとする。
     */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        if(AppBuildConfig.debugEnabled) {
            Log.d("CalendarView", String.format("onMeasure(%d[%d], %d[%d])",
                    View.MeasureSpec.getSize(widthMeasureSpec),
                    View.MeasureSpec.getMode(widthMeasureSpec),
                    View.MeasureSpec.getSize(heightMeasureSpec),
                    View.MeasureSpec.getMode(heightMeasureSpec)));
        }
        // Reads the field once so the whole measurement uses a single refill even if setRefill
        // runs meanwhile.
        RefillView2 refill = this.refill;
        if(refill != null) {
            // リフィルのサイズを取得する
            if(AppBuildConfig.debugEnabled) {
                Log.d("CalendarView", "measuring the refill's size");
            }
            int widthMode  =  View.MeasureSpec.getMode(widthMeasureSpec);
            int heightMode  =  View.MeasureSpec.getMode(heightMeasureSpec);

            // The refill receives the spec sizes before its column and row counts are read, and
            // those counts become the measured width and height in pixels.
            refill.setSelection(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
            if(AppBuildConfig.debugEnabled) {
                Log.d("CalendarView", "refw:" + refill.getColumnCount() + " refh:" + refill.getRowCount());
            }
            setMeasuredDimension(
                    refill.getColumnCount(),
                    refill.getRowCount()
            );
            // width and height are also written by surfaceChanged, which compares against these
            // values to decide whether the surface really resized.
            this.width = refill.getColumnCount();
            this.height = refill.getRowCount();

            // 1ピクセル移動当たりの月数を再定義
            positionPerPixel = 1f / refill.getColumnCount();
        }
        else {
            // リフィルなし、暫定サイズで返す
            setMeasuredDimension(
                    View.MeasureSpec.getSize(widthMeasureSpec),
                    View.MeasureSpec.getSize(heightMeasureSpec)
            );
        }
    }
    @Override
    public boolean performClick() {
        // Calls super for its click side effects but always reports false.
        super.performClick();
        return false;
    }

    /* (非 Javadoc)
     * @see android.view.SurfaceView#onSaveInstanceState()
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState state = new SavedState(parcelable);
        // Only the refill's selected date is saved; the selected cell and the fractional position
        // are not.
        CalendarDate2 selected = refill == null ? null : refill.getSelectedDate();
        // Each part is saved on its own condition (year on isValid, month on isEnabled, day on
        // isEmpty), so any of them may be null and SavedState writes nulls.
        state.year = selected != null && selected.isValid() ? selected.getYear() : null;
        state.month = selected != null && selected.isEnabled() ? selected.getMonth() : null;
        state.day = selected != null && selected.isEmpty() ? selected.getDay() : null;
        return state;
    }

    /* (非 Javadoc)
     * @see android.view.SurfaceView#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        CalendarDate2 selected;
        // All three parts give a CalendarDate, year and month without a day give a YearMonth, and
        // any other mix (for example a day without a month) falls back to the current month.
        if(savedState.year != null && savedState.month != null && savedState.day != null) {
            selected = new CalendarDate(savedState.year, savedState.month, savedState.day);
        } else if(savedState.year != null && savedState.month != null) {
            selected = new YearMonth(savedState.year, savedState.month);
        } else {
            CalendarTime time = new CalendarTime();
            time.setNow();
            selected = new YearMonth(time);
        }
        // Only moves position to that month's index; no draw is requested here.
        applyState(selected);
    }

    /* (非 Javadoc)
     * @see android.view.SurfaceView#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing during an animation stops it so the calendar holds under the finger;
                // ACTION_UP resumes it.
                if(isAnimating()) {
                    // タッチ時の移動中は一旦止める
                    pauseAnimation();
                }
                break;

            case MotionEvent.ACTION_UP:
                if(isAnimating()) {
                    resumeAnimation();
                } else {
                    // アニメーションしていなければセルクリック
                    Point2 point = cellAt(event.getX(), event.getY());
                    if (point != null) {
                        Handler handler = this.workerHandler;
                        if (handler != null) {
                            // The worker highlights the clicked cell from the message itself; the
                            // separate MESSAGE_CELL_CLICK code is not removed by postPosition's
                            // removal of pending draws.
                            Message message = handler.obtainMessage(MESSAGE_CELL_CLICK, point);
                            handler.sendMessage(message);
                        }
                        // Runs on the main thread after the message is queued, firing the
                        // selection listeners and its own redraw.
                        setSelection(point);
                    }
                }
                break;
        }

        boolean result = false;
        // The detector sees every event after the handling above; its onDown returns true so
        // scroll and fling tracking continue.
        if(gestureDetector != null) {
            result = gestureDetector.onTouchEvent(event);
        }

        // Snap to the nearest whole month when no fling handled the release. Example: 5.3 rounds
        // to 5, and since 5.3 > 5 the speed is -0.002; 5.7 rounds to 6 with +0.002. Because moveTo
        // clears the selection, a tap made while the position is fractional ends with no selected
        // cell.
        if(!result && event.getAction() == MotionEvent.ACTION_UP) {
            float pos = getPosition();
            if(pos % 1f > 0f) {
                float target = Math.round(pos);
                moveTo(target, (pos <= target ? 1 : -1) * FRAME_ADVANCE_SPEED);
                return true;
            }
        }

        return result;
    }

    //----------------------------------------------------------------
    // SurfaceCallback
    //----------------------------------------------------------------

    /* (非 Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(AppBuildConfig.debugEnabled) {
            Log.d("CalendarView", String.format("surfaceCreated(holder)"));
        }
        // Double-checked under this view's monitor so only one worker thread is created when
        // callbacks overlap.
        if(workerHandler == null) {
            synchronized (this) {
                if(workerHandler == null) {
                    final HandlerThread thread = new HandlerThread("CalendarView:message");
                    // The crash handler is attached before the thread starts so failures in its
                    // first message are covered.
                    AppUtils.attachCrashHandler(getContext(), thread);
                    thread.start();
                    // The worker handler's callback is this view, so draw, click and animation
                    // messages run in handleMessage on this thread.
                    workerHandler = new Handler(thread.getLooper(), CalendarView.this);
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(AppBuildConfig.debugEnabled) {
            Log.d("CalendarView", String.format("surfaceChanged(holder, %d, %d, %d)", format, width, height));
        }
        // onMeasure already stores the refill's counts here, so a surface matching the measured
        // size posts no resize event.
        if(this.width != width || this.height != height) {
            this.width = width;
            this.height = height;

            Bundle extras = new Bundle();
            extras.putInt("width", width);
            extras.putInt("height", height);
            // The resize event carries the new width and height and reaches the listener later on
            // the main thread.
            postFireStateChanged(STATE_CHANGED_ACTION_RESIZE_VIEW, extras);
        } else {
            if(AppBuildConfig.debugEnabled) {
                Log.d("CalendarView", String.format("surface not Changed"));
            }
        }

        // Runs whether or not the size changed: the refill gets the surface size and a draw
        // replaces any pending one.
        if(refill != null) {
            if(this.width > 0 && this.height > 0) {
                refill.setSelection(this.width, this.height);

                // 再描画
                Handler handler = workerHandler;
                if (handler != null) {
                    Message msg = handler.obtainMessage(MESSAGE_START_DRAW, position);
                    handler.removeMessages(MESSAGE_START_DRAW);
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surfaceが破棄されたらワーカースレッドを終了
        if(AppBuildConfig.debugEnabled) {
            Log.d("CalendarView", "surfaceDestroyed");
        }
        // The handler is cleared first, inside the lock, so senders that read it afterwards skip
        // their messages instead of posting to a dying looper.
        if(workerHandler != null) {
            synchronized (this) {
                Thread thread = workerHandler.getLooper().getThread();
                workerHandler = null;
                if(thread instanceof HandlerThread) {
                    // quitSafely, available from API 18, lets messages that are already due
                    // finish; quit drops every pending message.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        ((HandlerThread) thread).quitSafely();
                    } else {
                        ((HandlerThread) thread).quit();
                    }
                } else {
                    thread.interrupt();
                }
            }
        }
    }

    //----------------------------------------------------------------
    // Handler.Callback
    //----------------------------------------------------------------

    /* (非 Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the worker thread; draws use the stored selection unless a click message
        // supplies one.
        Point2 selectedPoint = getSelection();

        RefillView2 refill = this.refill;
        switch (msg.what) {
            // The clicked cell comes from the message so the highlight does not depend on whether
            // setSelection on the main thread has run yet.
            case MESSAGE_CELL_CLICK: {
                // クリックされたセルを選択セルとして描画する
                selectedPoint = (Point2)msg.obj;
                msg.obj = getPosition();
                // フォールスルーしてMESSAGE_START_DRAWを処理
            }

            case MESSAGE_START_DRAW: {
                // リフィルの再描画
                if(getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
                    if(refill instanceof RefillView) {
                        // Snapshotting the field keeps the boundary check, theme update and draw
                        // on one value even if the main thread changes position during the frame.
                        final float position = this.position;
                        final CalendarDate2 current = YearMonth.ofFloat(position);
                        // Only an exact whole month counts: 5.0 updates the theme and may notify
                        // the listener, while 5.002 does not.
                        if(position % 1f == 0f) {
                            // 月の境界に達したら表示月を更新する
                            ThemeManager.getInstance().setStyleSelection(refill.getEventStore(),
                                    current.getYear(), current.getMonth(), current.getOffset());
                            // The listener is called on the main thread, and only when the
                            // refill's selected date equals the month shown; the runnable checks
                            // the listener again because it may be cleared before it runs.
                            if(refill.isSelectedDate(current) && positionListener != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(positionListener != null) {
                                            positionListener.onRefill(current);
                                        }
                                    }
                                });
                            }
                        }

                        final SurfaceHolder holder = getHolder();
                        // lockCanvas may return null when the surface is not ready; the frame is
                        // then not drawn, but the animation below still advances.
                        Canvas canvas = holder.lockCanvas();
                        if(canvas != null) {
                            try {
                                // Clearing to transparent is needed because the surface format is
                                // transparent and the refill draws on top; otherwise the previous
                                // frame would remain.
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                                ((RefillView) refill).setOffset(selectedPoint);
                                ((RefillView) refill).draw(getContext(), canvas, position, YearMonth.ofFloat(position), this);
                            } catch (Exception e) {
                                if(AppBuildConfig.debugEnabled) {
                                    Log.e("CalendarView", "Failed to draw canvas", e);
                                }
                            } finally {
                                // Unlocking in finally keeps the surface from staying locked when
                                // the refill throws.
                                holder.unlockCanvasAndPost(canvas);
                            }
                        }

                        // Checked again inside the lock because pauseAnimation and resumeAnimation
                        // on the main thread stop or replace the animation.
                        if(animation != null) {
                            // アニメーション中はフレームを進める
                            Float newPosition;
                            synchronized (lock) {
                                if(animation != null) {
                                    long now = System.currentTimeMillis();
                                    // A stopped animation yields no next frame, so the loop halts
                                    // while paused, yet the field stays set and isAnimating stays
                                    // true so ACTION_UP resumes it. On reaching the target the
                                    // field is cleared, but the computed value still gets one last
                                    // frame.
                                    newPosition = animation.isStopped() ? null : animation.valueAt(now);
                                    if(animation.isAtTarget()) {
                                        // ターゲットに達したらアニメーション情報は破棄
                                        animation = null;
                                    }
                                } else {
                                    newPosition = null;
                                }
                            }
                            if(newPosition != null) {
                                // 少し遅延させて次のフレームの描画を要求する
                                postPosition(newPosition, FRAME_ADVANCE_DELAY);

                                if(AppBuildConfig.debugEnabled) {
                                    Log.d("caldraw", "newPosition:" + newPosition);
                                }
                            }
                        }
                    } else if(refill == null) {
                        if(AppBuildConfig.debugEnabled) {
                            Log.d("CalendarView", "skiped to draw: refill is null");
                        }
                    }
                } else {
                    if(AppBuildConfig.debugEnabled) {
                        Log.d("CalendarView", "skiped to draw: view size is indefinite.");
                    }
                }
                break;
            }

            case MESSAGE_START_ANIMATE: {
                // アニメーションの開始
                float startPosition;
                synchronized (lock) {
                    // The animation is installed under the lock so the main thread's pause and
                    // resume see either the old or the new one.
                    animation = (ValueAnimation) msg.obj;
                    startPosition = animation.valueAt(System.currentTimeMillis()+1);
                }
                // アニメーション開始時は選択セルを消す
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSelection(null);
                    }
                });
                // アニメーションの最初の位置からすぐ再描画
                scheduleDrawAt(startPosition);
                break;
            }
        }
        return false;
    }

    //----------------------------------------------------------------
    // RefillView.DrawCallback
    //----------------------------------------------------------------

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.view.refill.RefillView.DrawCallback#onDrawFinished(com.quatefen.sdk_ui.view.refill.RefillView2, float)
     */
    @Override
    public void redraw(RefillView2 refill, float position) {
        // カレンダーのビューの再描画処理
        if (AppBuildConfig.debugEnabled) {
            // Called by the refill with the position it drew.
            Log.d("CalendarView", "onDrawFinished send MESSAGE_START_DRAW[1]");
            Log.d("caldraw", "onDrawFinished send MESSAGE_START_DRAW[1]");
        }

        // 画像更新
        CalendarDate2 pageFrom = YearMonth.ofFloat(position);
        // A redraw is requested only when the drawn page's month equals the refill's selected
        // date.
        if(pageFrom.equals(refill.getSelectedDate())) {
            requestRedraw();
        }
        // Example: a draw at exactly 7.0 posts STATE_CALENDAR_MONTH_CHANGED to the listener on the
        // main thread; 7.4 posts nothing.
        boolean isMonthChanged = ((position % 1f) == 0);
        if (isMonthChanged) {
            postStateChange(STATE_CALENDAR_MONTH_CHANGED);
        }
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.view.refill.RefillView.DrawCallback#onDrawScheduled(com.quatefen.sdk_ui.view.refill.RefillView2, float)
     */
    @Override
    public void onPartialDraw(RefillView2 refill, float position) {
        // Partial draws go through scheduleFrame with no delay, so several of them during one
        // frame cause at most one more refresh.
        redrawDelayed(refill, position, 0);
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.view.refill.RefillView.DrawCallback#onDrawDelayed(com.quatefen.sdk_ui.view.refill.RefillView2, float, long)
     */
    @Override
    public void redrawDelayed(RefillView2 refill, float position, long delayMillis) {
        // カレンダーのビューの再描画スケジュール処理
        scheduleFrame(delayMillis);
    }

    @Override
    public boolean postDelayed(Runnable r, long delayMillis) {
        // Sends every postDelayed on this view to mainHandler, so the runnable runs on the main
        // looper whether or not the view is attached.
        return mainHandler.postDelayed(r, delayMillis);
    }

    //----------------------------------------------------------------
    // SelectableRefillView
    //----------------------------------------------------------------

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.view.SelectableRefillView#setOnChangeCurrentPositionListener(com.quatefen.sdk_ui.view.SelectableRefillView.RefillListener)
     */
    @Override
    public void setOnChangeCurrentPositionListener(RefillListener listener) {
        positionListener = listener;
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.view.SelectableRefillView#setOnStateChangedListener(com.quatefen.sdk_ui.view.SelectableRefillView.RefillActionListener)
     */
    @Override
    public void setOnStateChangedListener(RefillActionListener listener) {
        // fireStateChanged calls this listener on the main thread when posted, but directly on the
        // caller's thread from setRefill and setSelection.
        stateListener = listener;
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.view.SelectableRefillView#setOnCellClickedListener(com.quatefen.sdk_ui.view.SelectableRefillView.RefillSelectionListener)
     */
    @Override
    public void setOnCellClickedListener(RefillSelectionListener listener) {
        cellClickListener = listener;
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.view.SelectableRefillView#setOnHeaderClickedListener(com.quatefen.sdk_ui.view.SelectableRefillView.RefillMarker)
     */
    @Override
    public void setOnHeaderClickedListener(RefillMarker listener) {
        this.headerClickListener = listener;
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.view.SelectableRefillView#setRefill(com.quatefen.sdk_ui.view.refill.RefillView2)
     */
    @Override
    public void setRefill(RefillView2 refill) {
        // 今のところカスタム描画リフィルのみ
        if (!(refill instanceof RefillView)) {
            // Drawing casts the refill to RefillView, so anything else, null included, is refused
            // here.
            throw new IllegalArgumentException("Supported CustomDrawRefill only.");
        }
        
        // リフィルをセットする。比較対象はequals()も含めてチェックする。
        if(AppBuildConfig.debugEnabled) {
            Log.d("CalendarView", String.format("setRefill(%s)", refill.getClass().getSimpleName()));
        }
        // Setting an equal refill does nothing, not even a relayout.
        if (!refill.equals(this.refill)) {
            // 古いリフィルはキャッシュだけクリア
            if (this.refill != null) {
                // The old refill only loses its cells; it is not otherwise released.
                this.refill.invalidateCells();
            }
            this.refill = refill;
            if(AppBuildConfig.debugEnabled) {
                Log.d("CalendarView", "Changed to new refill");
            }

            // リフィル変更を通知
            fireStateChanged(STATE_CHANGED_ACTION_CHANGE_REFILL, null);

            // リフィルが変更になったら全体サイズが変わった可能性がある
            if(AppBuildConfig.debugEnabled) {
                Log.d("CalendarView", "call forceLayout()");
            }
            // Both calls are needed so onMeasure runs again, picks up the new refill's column and
            // row counts and recomputes positionPerPixel.
            forceLayout();
            requestLayout();
        }
    }
    
    /**
     * 描画リフィルを取得する。
     * @return 描画リフィル
     */
    public RefillView2 getRefill() {
        return refill;
    }

    /**
     * リフィルのレイアウトを再構築する。
     */
    @Override
    public void reset() {
        if(refill != null) {
            // Rebuilds the refill's layout without requesting a redraw.
            refill.refreshLayout();
        }
    }


    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.view.SelectableRefillView#getSelection()
     */
    @Override
    public Point2 getSelection() {
        return selection;
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.view.SelectableRefillView#setSelection(com.quatefen.sdk_ui.view.refill.Point2)
     */
    @Override
    public void setSelection(Point2 selection) {
        // Always redraws when the selection actually changes.
        setSelection(selection, true);
    }

    /**
     * 選択セルを変更する。
     * @param selection 選択セル
     * @param refresh 変更時に再描画するか
     */
    public void setSelection(Point2 selection, boolean refresh) {
        // This listener is told on every call, including unchanged and null selections, before the
        // change check below.
        if (cellClickListener != null) {
            cellClickListener.onSelectionChanged(this, getRefill(), selection);
        }
        
        // 選択状態が変わった場合のみ更新して通知する
        if(!ValueUtils.equalsNullable(this.selection, selection)) {
            this.selection = selection;
            RefillView2 refill = this.refill;
            Bundle extras = new Bundle();
            // A null selection fires the event with empty extras; otherwise x and y are sent, plus
            // date only when a layout exists and dateAt finds a date at that cell.
            if (selection != null) {
                extras.putFloat("x", selection.x);
                extras.putFloat("y", selection.y);

                CalendarLayout layout = null;
                if (refill instanceof RefillView) {
                    // The layout is the one for the refill's selected date, the same one cellAt
                    // uses to map touches.
                    layout = ((RefillView) refill).layoutFor(refill.getSelectedDate());
                }
                if (layout != null) {
                    Integer date = layout.dateAt(selection.x, selection.y);
                    if (date != null) {
                        extras.putInt("date", date);
                    }
                }
            }
            // Fired synchronously on the calling thread, which is the main thread for touch input.
            fireStateChanged(STATE_CHANGED_ACTION_SELECTION_CHANGE, extras);

            if (refresh) {
                // 選択状態を変更したのでリフレッシュする
                requestRedraw();
            }
        }
    }

    /**
     * 指定ピクセル数だけカレンダーの位置を移動し、再描画を要求する。
     * @param dx
     * @param dy
     */
    public void scrollBy(float dx, float dy) {
        // dy is ignored, since the calendar only moves sideways. Example: positionPerPixel 1/1080
        // and dx 54 give +0.05 month; the detector reports dx positive when the finger moves left,
        // so that drag shows a later month.
        float newPosition = position + positionPerPixel * dx;

        // 再描画要求
        scheduleDrawAt(newPosition);
    }

    /**
     * 現状のカレンダーの位置をもとに即時描画を要求する。
     */
    public void requestRedraw() {
        // Redraws at the unchanged position.
        scheduleDrawAt(position);
    }

    /**
     * 指定された位置に移動し、即時に再描画を要求する。
     * @param newPosition
     */
    public void scheduleDrawAt(float newPosition) {
        postPosition(newPosition, 0);
    }

    /**
     * 指定された位置に移動し、指定ミリ秒後に再描画を要求する。
     * @param newPosition
     * @param delayMillis
     */
    public void postPosition(float newPosition, int delayMillis) {
        // 再描画要求
        position = newPosition;
        // position is set even without a worker, so the next draw uses it once the surface exists.
        Handler handler = workerHandler;
        if(handler != null) {
            Message msg = handler.obtainMessage(MESSAGE_START_DRAW, 0, 0, newPosition);
            // Only pending MESSAGE_START_DRAW messages are dropped; queued animation starts and
            // cell clicks survive.
            handler.removeMessages(MESSAGE_START_DRAW);
            if(delayMillis > 0) {
                handler.sendMessageDelayed(msg, delayMillis);
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * ステータス変更をメインスレッドを通して報告する。
     * @param state
     */
    protected void postStateChange(final int state) {
        // The listener sees a null extras bundle for these events.
        postFireStateChanged(state, null);
    }

    /**
     * ステータス変更のイベントをメインスレッドを通して発生させる。
     * @param state
     * @param extras
     */
    protected void postFireStateChanged(final int state, final Bundle extras) {
        if(AppBuildConfig.debugEnabled) {
            Log.d("CalendarView", String.format("postFireStateChanged(%d, %s)", state, extras));
            Log.d("caldraw", String.format("postFireStateChanged(%d, %s)", state, extras));
        }
        // Always posted, even with no listener; the listener is checked when the runnable runs on
        // the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(AppBuildConfig.debugEnabled) {
                    Log.d("CalendarView", String.format("run postFireStateChanged(%d, %s)", state, extras));
                }
                fireStateChanged(state, extras);
            }
        });
    }

    /**
     * ステータス変更のイベントを発生させる。
     * @param state
     * @param extras
     */
    protected void fireStateChanged(final int state, Bundle extras) {
        // Without a listener the event is silently dropped.
        if(stateListener != null) {
            if(AppBuildConfig.debugEnabled) {
                Log.d("CalendarView", String.format("fireStateChanged(%d, %s)", state, extras));
            }
            stateListener.onAction(this, state, extras);
        }
    }

    //----------------------------------------------------------------
    // 内部メソッド
    //----------------------------------------------------------------

    /**
     * 指定された日付の月位置をカレンダーの位置とする。
     * @param date 日付
     */
    private void applyState(CalendarDate2 date) {
        // Sets a whole month index and requests no draw; the caller decides when to redraw.
        position = date.getMonthIndex();
    }

    /**
     * 初期化処理
     */
    private void init() {
        // 状態をリセット
        CalendarTime time = new CalendarTime();
        // Starts at the current month.
        time.setNow();
        applyState(new YearMonth(time));

        // クリックイベント有効化
        setClickable(true);

        // サーフェイスの表示フォーマットとコールバックを設定
        final SurfaceHolder holder = getHolder();
        // The transparent format, together with the CLEAR fill in handleMessage, lets what lies
        // behind the surface show through undrawn areas, and the media overlay order keeps this
        // surface above other surface views while still behind the window.
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
        setZOrderMediaOverlay(true);

        // ジェスチャー検出のリスナを設定
        gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
    }

    /**
     * 引数で指定した日付を月単位の位置に変換する。
     * @param date 日付
     */
    public int toPosition(int date) {
        CalendarTime time = new CalendarTime(date);
        // The int is turned into a CalendarTime and then into that month's whole month index.
        return new YearMonth(time).getMonthIndex();
    }

    /**
     * 月位置を取得する。
     * @return カレンダーの位置
     */
    public float getPosition() {
        return position;
    }

    /**
     * 月位置を変更する。
     * @param newPosition 新しい月位置
     */
    public void setPosition(float newPosition) {
        position = newPosition;
    }

    /**
     * 指定された日付の月に表示位置を変更する。
     * @param julianDay 日付
     */
    @Override
    public void setPositionToDay(int julianDay) {
        // Jumps without animation; a running animation is not stopped here.
        int position = toPosition(julianDay);

        setPosition(position);
        RefillView2 refill = getRefill();
        if (refill instanceof RefillView) {
            ((RefillView) refill).setAlpha(position);
        }

        // The selection is cleared without its own redraw so refreshAll issues a single draw.
        setSelection(null, false);
        refreshAll();
    }

    /**
     * カレンダーの位置を移動する。
     * speedが0の場合はアニメーションせずに移動する。
     * @param to 移動先の月カレンダー値
     * @param speed 移動速度（月数/ミリ秒）
     */
    public void moveTo(float to, float speed) {
        if(AppBuildConfig.debugEnabled) {
            Log.d("CalendarView", String.format("moveTo(%f, %f)", to, speed));
            Log.d("caldraw", String.format("moveTo(%f, %f)", to, speed));
        }

        // 非選択状態にする
        setSelection(null);

        // アニメーション開始を伝達
        long delayMillis = 0;
        Message msg;
        Handler handler = workerHandler;
        // Without a worker nothing changes, and in the speed 0 case position is not updated
        // either.
        if(handler != null) {
            if(speed != 0) {
                // A nonzero speed builds a ValueAnimation from the current position to the target
                // and sends it 1 ms later; speed 0 jumps at once with a plain draw.
                delayMillis = 1;
                msg = handler.obtainMessage(MESSAGE_START_ANIMATE,
                        new ValueAnimation(position, to, speed));
            } else {
                position = to;
                msg = handler.obtainMessage(MESSAGE_START_DRAW, to);
            }

            // 再描画リクエストを始点直後にディレイ付で投げる
            if (delayMillis > 0) {
                handler.sendMessageDelayed(msg, delayMillis);
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * アニメーション実行中か否かを取得する。
     */
    public boolean isAnimating() {
        // Read without the lock; it stays true while an animation is paused, until the worker
        // reaches the target.
        return animation != null;
    }

    /**
     * 現在実行中のアニメーションを一時停止する。ワーカースレッドの動作中はロックされる。
     */
    public void pauseAnimation() {
        // The unlocked check is only a shortcut; the recheck under the lock covers the worker
        // clearing the field on reaching the target.
        if(animation != null) {
            synchronized (lock) {
                if (animation != null) {
                    animation.stop();
                }
            }
        }
    }

    /**
     * 現在の状態をもとにアニメーションを再開する。ワーカースレッドの動作中はロックされる。
     */
    public void resumeAnimation() {
        if(animation != null) {
            synchronized (lock) {
                if (animation != null) {
                    // The stopped animation is replaced by its copy, and a draw message restarts
                    // the frame loop, since a stopped animation posted no further frames.
                    ValueAnimation current = animation;
                    animation = current.copy();

                    Handler handler = workerHandler;
                    if (handler != null) {
                        Message msg = handler.obtainMessage(MESSAGE_START_DRAW, current.valueAt(System.currentTimeMillis()));
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * 指定ピクセルに該当する選択可能セルを取得する。
     * @param x
     * @param y
     * @return 指定ピクセルに該当するセルが存在する場合にセルのPointを返す
     */
    public Point2 cellAt(float x, float y) {
        Point2 point;
        CalendarLayout layout = null;
        RefillView2 refill = this.refill;
        if(refill instanceof RefillView) {
            // The layout is taken from the refill's selected date; without one, y gets no vertical
            // offset.
            layout = ((RefillView) refill).layoutFor(refill.getSelectedDate());
        }

        // 横幅から7列分を取得、セル位置を返す。7列6行の範囲をはみ出す場合は無視
        int width = getWidth();
        int height = getHeight();
        // getPaddingLeft() is the title band height and getPaddingTop() the weekday row height, so
        // both come off y, as in CalendarLayout.getCellTop.
        y = layout == null ? y : y - (int)(layout.getPaddingLeft() + layout.getPaddingTop());

        // Integer division: widths 700 and 703 both give 100-pixel cells, and rows use the same
        // size, so cells are square. Example: x 250 and y 430 with paddings summing to 130 give y
        // 300, which is cell (2, 3).
        float cellWidth = width / 7;
        int cx = (int)(x / cellWidth);
        int cy = (int)(y / cellWidth);
        // Casting truncates toward zero, so an offset y from -99 to -1 still gives row 0.
        if(cx >= 0 && cy >= 0 && cx <= 6 && cy <= 5) {
            point = new Point2(cx, cy);
        } else {
            point = null;
        }
        return point;
    }

    //----------------------------------------------------------------
    // フレーム更新の制御
    //----------------------------------------------------------------

    /**
     * フレーム更新処理をメインスレッドに指定ミリ秒後に投げる。
     * 既に更新処理中の場合は保留し、処理完了後に改めて即時実行する。
     * @param delayMillis
     */
    public void scheduleFrame(long delayMillis) {
        // Only one refresh runnable is pending at a time: calls made while busy just set queued,
        // and after the refresh one more frame follows at once. Example: three calls during one
        // frame produce one extra refresh.
        synchronized (this) {
            if(isBusy()) {
                // 既に実行中
                markQueued();
                return;
            }
            markBusy();
        }

        // The weak reference lets the view be collected while a delayed runnable waits; the
        // runnable then returns without work.
        WeakReference<CalendarView> ref = new WeakReference<CalendarView>(this);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CalendarView view = ref.get();
                if (view == null) {
                    return;
                }
                // Runs on the main thread and only queues a draw on the worker, so busy clears
                // once the request is sent, not once the frame is drawn.
                view.refreshAll();

                synchronized (view) {
                    view.clearBusy();
                    if (view.isQueued()) {
                        view.clearQueued();
                        // Re-enters the same monitor, which Java allows, and runs with no delay
                        // whatever delay the first request used.
                        view.scheduleFrame(0);
                    }
                }
            }
        }, delayMillis);
    }

    /**
     * The busy and queued accessors are all called while holding this view's monitor, which keeps
     * the two flags consistent.
     */
    private boolean isBusy() {
        return busy;
    }

    private void markBusy() {
        this.busy = true;
    }

    private void clearBusy() {
        this.busy = false;
    }

    private boolean isQueued() {
        return queued;
    }

    private void markQueued() {
        this.queued = true;
    }

    private void clearQueued() {
        this.queued = false;
    }

    //----------------------------------------------------------------
    // 内包クラス
    //----------------------------------------------------------------

    /**
     * スクロールリスナの実装
     */
    private class GestureListener implements GestureDetector.OnGestureListener {

        /* (非 Javadoc)
         * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is required for the detector to keep tracking and report
            // later scrolls and flings.
            return true;
        }

        /* (非 Javadoc)
         * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps are not consumed, so onTouchEvent's snap check still runs after a tap.
            return false;
        }

        /* (非 Javadoc)
         * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
         */
        @Override
        public void onShowPress(MotionEvent e) {
            // 特になし
        }

        /* (非 Javadoc)
         * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
         */
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float dx, final float dy) {
            // The lift event is left to onFling and the snap in onTouchEvent.
            switch (e2.getAction()) {
                case MotionEvent.ACTION_UP:
                    // 指を離したときはスクロールとして扱わない
                    return false;
            }

            if(AppBuildConfig.debugEnabled) {
                Log.d("CalendarView", String.format("onScroll(e1, e2, %f, %f)", dx, dy));
            }

            // Moves the calendar by the reported distance and redraws at once.
            scrollBy(dx, dy);

            return true;
        }

        /* (非 Javadoc)
         * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
         */
        @Override
        public void onLongPress(MotionEvent e) {
            // 特になし
        }

        /* (非 Javadoc)
         * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
         */
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            if(AppBuildConfig.debugEnabled) {
                Log.d("CalendarView", String.format("onFling(e1, e2, %f, %f)", velocityX, velocityY));
            }

            // Velocity is in pixels per second and its magnitude is truncated to an int before the
            // comparison with 300.
            if((int) Math.abs(velocityX) > MAX_FLICK_VELOCITY) {
                // 移動スタート
                RefillView2 refill = getRefill();
                if (refill != null) {
                    float pos = getPosition();
                    // Example: at 5.4, a rightward fling (velocityX 800) targets 5 with speed
                    // -0.002, and a leftward one (velocityX -1200) targets 6 with +0.002. At a
                    // whole position such as 5.0 both floor and ceil give 5, so the month does not
                    // change.
                    float target = velocityX > 0 ? (float)Math.floor(pos) : (float)Math.ceil(pos);
                    moveTo(target, (pos <= target ? 1 : -1) * FRAME_ADVANCE_SPEED);
                    // Returning true stops onTouchEvent from also snapping to the nearest month.
                    return true;
                }
            } else {
                if(AppBuildConfig.debugEnabled) {
                    Log.d("CalendarView", String.format("cancel onFling"));
                }
            }
            // Returning false lets onTouchEvent snap to the nearest month instead.
            return false;
        }
    }

    /**
     * 状態復元用クラス
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {

        /**
         * Each part is null when it was not saved; onRestoreInstanceState decides from which parts
         * are present.
         */
        public Integer year;
        public Integer month;
        public Integer day;

        /**
         * コンストラクタ
         * @param superState
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * コンストラクタ
         * @param in 復元元パーセル
         */
        SavedState(Parcel in) {
            // The superclass reads the parcel using this class's loader, calling readInstanceState
            // for the three fields.
            super(in, SavedState.class.getClassLoader());
        }

        /* (非 Javadoc)
         * @see com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState#writeInstanceState(android.os.Parcel, int)
         */
        @Override
        protected void writeInstanceState(Parcel dest, int flags) {
            // The write order year, month, day must match the read order in readInstanceState.
            ParcelUtil.writeNullableInt(dest, year);
            ParcelUtil.writeNullableInt(dest, month);
            ParcelUtil.writeNullableInt(dest, day);
        }

        /* (非 Javadoc)
         * @see com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState#readInstanceState(android.os.Parcel)
         */
        @Override
        protected void readInstanceState(Parcel in) {
            // Reads back in the same order as writeInstanceState, so a null written there comes
            // back as null.
            year = ParcelUtil.readNullableInt(in);
            month = ParcelUtil.readNullableInt(in);
            day = ParcelUtil.readNullableInt(in);
        }

        /**  Required field that makes Parcelables from a Parcel */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    // Rebuilds the state from a parcel through the Parcel constructor.
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
