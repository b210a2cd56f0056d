package com.quatefen.sdk_ui.drawing;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

/**
 * An inset that always passes the view's state on to the drawable it wraps and redraws, so cell
 * drawables that read their state while drawing (and do not report themselves stateful) follow
 * presses and checks.
 */
public class InsetDrawable2 extends InsetDrawable {

    public InsetDrawable2(Drawable drawable, int insetLeft, int insetTop, int insetRight, int insetBottom) {
        super(drawable, insetLeft, insetTop, insetRight, insetBottom);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        super.onStateChange(state);
        // The framework wrapper passes the state only to drawables that report themselves
        // stateful.
        Drawable drawable = getDrawable();
        if (drawable != null && !drawable.isStateful()) {
            drawable.setState(state);
        }
        invalidateSelf();
        return true;
    }
}
