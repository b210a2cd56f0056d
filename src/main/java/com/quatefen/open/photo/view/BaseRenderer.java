package com.quatefen.open.photo.view;

/**
 * Common state of the photo renderers (PhotoPage, PhotoZoom): the event loop they post to and the
 * view state they draw into.
 */
public abstract class BaseRenderer {
    /** Loop of the drawing thread; image load results are posted here. */
    protected EventLoop eventQueue;
    /** View size and density shared by every page of one view. */
    protected ZoomState zoom;

    /**
     * Ease-in-out curve for an animation progress from 0 to 1 (smoothstep). Values outside the
     * range are clamped.
     */
    protected static float ease(float t) {
        if (t <= 0f) {
            return 0f;
        }
        if (t >= 1f) {
            return 1f;
        }
        return t * t * (3f - 2f * t);
    }

    /**
     * View state of a photo view: {@link #scale} is the view width and {@link #offset} the view
     * height, in pixels; {@link #density} converts dips.
     */
    public static class ZoomState {
        public float scale;
        public float offset;
        public float density = 1f;

        public ZoomState(float density) {
            this.density = density;
        }

        /** Sets the size of the view the pages are drawn into. */
        public synchronized void setSize(float width, float height) {
            this.scale = width;
            this.offset = height;
        }

        public synchronized float getScale() {
            return scale;
        }

        public synchronized float getOffset() {
            return offset;
        }

        public float toPixels(float dip) {
            return dip * density;
        }
    }
}
