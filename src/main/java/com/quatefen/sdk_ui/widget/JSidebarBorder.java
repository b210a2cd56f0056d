/*
 * Sidebar border view with no behaviour of its own beyond BorderView; it only exposes the three
 * standard view constructors.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.view.BorderView;

public class JSidebarBorder extends BorderView {

    public JSidebarBorder(Context context) {
        super(context);
    }

    public JSidebarBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSidebarBorder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
