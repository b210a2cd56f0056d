/*
 * Feeds touch events to a GestureDetector and relays its callbacks to a listener set with
 * setOnGestureListener. The layout registers itself as the detector's listener. Unlike the frame
 * and linear layouts here, both onInterceptTouchEvent and onTouchEvent use the same order: a
 * listener implementing the nested TouchInterceptor is offered each MOVE first, then the detector,
 * then the parent class. Both methods also send UP or CANCEL to onTouchFinished. A true result
 * while intercepting takes the event from the children, and the parent class then delivers the
 * rest of the gesture to onTouchEvent.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 各種タッチジェスチャーイベントをディスパッチするリレイティブレイアウト。
 *
 *
 */
public class GestureDetectRelativeLayout extends RelativeLayout implements OnGestureListener {
    private static final String TAG = GestureDetectRelativeLayout.class.getSimpleName();

    /**
     * Only this nested type is checked for, so a listener must implement this exact interface to
     * get MOVE offers and end notices.
     */
    public interface TouchInterceptor extends OnGestureListener {
        /**
         * 指定されたMotionEventが必要かどうかを返す。
         *
         * @param ev
         * @return 要件を満たせばtrue、それ以外はfalse
         */
        boolean interceptMove(MotionEvent ev);
        /**
         * インターセプトしていたイベントが終了したことを通知する。CANCEL, UPのいずれか。
         *
         * @param ev
         */
        void onTouchFinished(MotionEvent ev);
    }

    private final GestureDetector gestureDetector;
    private OnGestureListener gestureListener;

    /**
     * コンストラクタ。
     * @param context コンテキスト。
     */
    public GestureDetectRelativeLayout(Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ。
     * @param context コンテキスト。
     * @param attrs 属性セット。
     */
    public GestureDetectRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * コンストラクタ。
     * @param context コンテキスト。
     * @param attrs 属性セット。
     * @param defStyle 属性。
     */
    public GestureDetectRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Handing this to the detector routes every gesture callback through the relay methods
        // below.
        gestureDetector = new GestureDetector(context, this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Offering the MOVE at intercept time lets a listener take over a drag that began on a
            // child view.
            if (ev.getAction() == MotionEvent.ACTION_MOVE && gestureListener instanceof TouchInterceptor) {
                // インターセプターの指定があるときは各インターセプターが必要だと宣言した場合の動作を切り替え
                if (((TouchInterceptor)gestureListener).interceptMove(ev)) {
                    return true;
                }
            }

            if (gestureDetector != null) {
                // On a down event the detector returns what onDown returned, so a true there takes
                // the whole gesture from the children.
                if (gestureDetector.onTouchEvent(ev)) {
                    return true;
                }
            }

            return super.onInterceptTouchEvent(ev);
        } finally {
            // An UP or CANCEL that passes through interception still reaches onTouchFinished,
            // whichever branch returned.
            if ((ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) && gestureListener instanceof TouchInterceptor) {
                ((TouchInterceptor)gestureListener).onTouchFinished(ev);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
       try {
        // A MOVE accepted here returns before the detector, so the detector misses that move.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && gestureListener instanceof TouchInterceptor) {
            // インターセプターの指定があるときは各インターセプターが必要だと宣言した場合の動作を切り替え
            if (((TouchInterceptor)gestureListener).interceptMove(ev)) {
               return true;
            }
        }

            if (gestureDetector != null) {
                if (gestureDetector.onTouchEvent(ev)) {
                    return true;
                }
            }

        return super.onTouchEvent(ev);
       } finally {
           // Runs after any branch above, so the interceptor hears the end of the touch even when
           // it consumed the event.
           if ((ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) && gestureListener instanceof TouchInterceptor) {
               ((TouchInterceptor)gestureListener).onTouchFinished(ev);
           }
       }
    }

    /**
     * {@inheritDoc}
     * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // False without a listener means the detector treats the event as unhandled and it goes on
        // to the parent class.
        return gestureListener != null ? gestureListener.onDown(e) : false;
    }

    /**
     * {@inheritDoc}
     * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
     */
    @Override
    public void onShowPress(MotionEvent e) {
        if (gestureListener != null) {
            gestureListener.onShowPress(e);
        }
    }

    /**
     * {@inheritDoc}
     * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return gestureListener != null ? gestureListener.onSingleTapUp(e) : false;
    }

    /**
     * {@inheritDoc}
     * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return gestureListener != null ? gestureListener.onScroll(e1, e2, distanceX, distanceY) : false;
    }

    /**
     * {@inheritDoc}
     * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if (gestureListener != null) {
            gestureListener.onLongPress(e);
        }
    }

    /**
     * {@inheritDoc}
     * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // A fling is reported only when a listener is set; otherwise false.
        return gestureListener != null ? gestureListener.onFling(e1, e2, velocityX, velocityY) : false;
    }

    /**
     * ジェスチャーリスナーを設定する。
     *
     * @param listener リスナー。
     */
    public void setOnGestureListener(OnGestureListener listener) {
        this.gestureListener = listener;
    }

}
