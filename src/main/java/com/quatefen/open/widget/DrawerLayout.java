package com.quatefen.open.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's drawer container: the support library's DrawerLayout, with left and right drawers
 * opened, closed and locked by gravity.
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Whether the drawer on the given side (a Gravity value) is open. */
    public boolean isOpen(int gravity) {
        return isDrawerOpen(gravity);
    }

    /** Opens the drawer on the given side. */
    public void open(int gravity) {
        openDrawer(gravity);
    }

    /** Closes the drawer on the given side. */
    public void close(int gravity) {
        closeDrawer(gravity);
    }
}
