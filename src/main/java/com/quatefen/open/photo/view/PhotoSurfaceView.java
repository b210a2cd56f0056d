package com.quatefen.open.photo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quatefen.open.define.PhotoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of photos one at a time. Touches become messages of an {@link EventLoop}; a drawing
 * thread dispatches them to the current page's {@link PhotoZoom} and draws the page. A horizontal
 * fling on an unzoomed photo moves to the next or previous one.
 */
public class PhotoSurfaceView extends SurfaceView implements SurfaceHolder.Callback, EventLoop.MessageListener {

    /** Fling speed (px/s) that turns the page. */
    private static final float PAGE_FLING_VELOCITY = 500f;

    private final EventLoop loop = new EventLoop();
    private BaseRenderer.ZoomState zoom;
    private final List<PhotoPage> pages = new ArrayList<PhotoPage>();
    private volatile int currentFrame = -1;

    private GestureDetector gestures;
    private ScaleGestureDetector scaler;
    private float pinchScale = 1f;
    private RenderThread renderThread;

    public PhotoSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public PhotoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        zoom = new BaseRenderer.ZoomState(context.getResources().getDisplayMetrics().density);
        loop.addListener(this);
        getHolder().addCallback(this);

        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                loop.post(new MessageQueue2.TouchDown(MotionEvent.obtain(e)));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The image follows the finger, so the move is the negative scroll distance.
                loop.post(new MessageQueue2.Scroll(copy(e1), copy(e2), -distanceX, -distanceY));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                loop.post(new MessageQueue2.Fling(copy(e1), copy(e2), velocityX, velocityY));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                loop.post(new MessageQueue2.Tap(MotionEvent.obtain(e)));
                return true;
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinchScale = 1f;
                loop.post(new MessageQueue2.SaveState());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // PhotoZoom scales from the state saved at the start, so the amount is cumulative.
                pinchScale *= detector.getScaleFactor();
                loop.post(new MessageQueue2.Scale(pinchScale));
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                loop.post(new MessageQueue2.ZoomSettle());
            }
        });
    }

    private static MotionEvent copy(MotionEvent e) {
        return e == null ? null : MotionEvent.obtain(e);
    }

    /**
     * Sets the photos to show and the one to start at. A position outside the list starts at the
     * nearest end; an empty or null list shows nothing.
     */
    public void setPhotos(List<PhotoItem> photos, int position) {
        synchronized (pages) {
            pages.clear();
            if (photos != null) {
                for (int i = 0; i < photos.size(); i++) {
                    // mode 0 for the first page: there is no page to its left
                    pages.add(new PhotoPage(loop, zoom, photos.get(i), 1.0f, i == 0 ? 0 : 1));
                }
            }
            if (pages.isEmpty()) {
                currentFrame = -1;
            } else {
                currentFrame = Math.max(0, Math.min(position, pages.size() - 1));
            }
        }
        loop.post(new MessageQueue2.Message2());
    }

    /**
     * @return index of the photo shown, or -1 when there is none
     */
    public int getCurrentFrame() {
        return currentFrame;
    }

    /** @return number of photos */
    public int getFrameCount() {
        synchronized (pages) {
            return pages.size();
        }
    }

    private PhotoPage currentPage() {
        synchronized (pages) {
            int frame = currentFrame;
            return frame >= 0 && frame < pages.size() ? pages.get(frame) : null;
        }
    }

    /**
     * Moves to another photo; the new one starts unzoomed.
     * @return true if the frame changed
     */
    public boolean showFrame(int frame) {
        synchronized (pages) {
            if (frame < 0 || frame >= pages.size() || frame == currentFrame) {
                return false;
            }
            currentFrame = frame;
            pages.get(frame).getZoomer().resetState();
        }
        loop.post(new MessageQueue2.Message2());
        return true;
    }

    @Override
    public boolean handleEvent(Object msg) {
        PhotoPage page = currentPage();
        if (msg instanceof MessageQueue2.SurfaceChanged) {
            MessageQueue2.SurfaceChanged sc = (MessageQueue2.SurfaceChanged) msg;
            zoom.setSize(sc.width, sc.height);
            return true;
        }
        if (page != null && page.getZoomer().handleEvent(msg)) {
            return true;
        }
        if (msg instanceof MessageQueue2.Fling) {
            // Not taken by the zoom (the photo is not zoomed): turn the page.
            float vx = ((MessageQueue2.Fling) msg).dx;
            if (vx <= -PAGE_FLING_VELOCITY) {
                showFrame(currentFrame + 1);
            } else if (vx >= PAGE_FLING_VELOCITY) {
                showFrame(currentFrame - 1);
            }
            return true;
        }
        // Image load progress only needs a redraw, which follows every dispatch.
        return msg instanceof MessageQueue2.ImageReady || msg instanceof MessageQueue2.ImageStart
                || msg instanceof MessageQueue2.ImageError || msg instanceof MessageQueue2.ImageRetry;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        if (!scaler.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            loop.post(new MessageQueue2.TouchUp(MotionEvent.obtain(event)));
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (renderThread == null) {
            renderThread = new RenderThread(holder);
            renderThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        loop.post(new MessageQueue2.SurfaceChanged(holder, width, height));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        RenderThread thread = renderThread;
        renderThread = null;
        if (thread != null) {
            loop.post(new MessageQueue2.Quit());
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Draws the current photo into the canvas. */
    void drawFrame(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        PhotoPage page = currentPage();
        if (page != null) {
            page.draw(canvas, new Matrix(), 0f);
        }
    }

    private class RenderThread extends Thread {
        private final SurfaceHolder holder;

        RenderThread(SurfaceHolder holder) {
            super("PhotoSurfaceView");
            this.holder = holder;
        }

        @Override
        public void run() {
            while (true) {
                loop.waitForMessages();
                if (!loop.dispatch()) {
                    break;
                }
                // Draw, and keep drawing while a pan or zoom animation needs more frames.
                boolean more;
                do {
                    PhotoPage page = currentPage();
                    more = page != null && page.advanceZoom();
                    Canvas canvas = holder.lockCanvas();
                    if (canvas != null) {
                        try {
                            drawFrame(canvas);
                        } finally {
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                    if (more) {
                        try {
                            Thread.sleep(16);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (!loop.dispatch()) {
                            return;
                        }
                    }
                } while (more);
            }
        }
    }
}
