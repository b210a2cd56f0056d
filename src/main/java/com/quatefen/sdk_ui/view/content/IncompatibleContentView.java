/*
 * Shows an ERROR text as a content item. computeEnabled returns false, so createView builds the
 * fallback padded text view, and updateContent writes ERROR into it in the holiday title color.
 * Because isTrailing is true, when addContentView's end-first search finds this item, later items
 * are inserted before the parent's last child.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * IncompatibleContentView
 */
public class IncompatibleContentView extends BaseContentView {
    @Override
    protected String getContentType() {
        // Fixed type string; findLastContentView and countContentViews compare against it like any
        // other type.
        return "@@@@@error@@@@@/@@@@@error@@@@@";
    }

    public static IncompatibleContentView create(Context context,
                                                 boolean readOnly,
                                                 String originalValue) {
        IncompatibleContentView content = new IncompatibleContentView(context);
        content.setOriginalValue(originalValue);
        content.setReadOnly(readOnly);
        content.createView();
        return content;
    }

    public IncompatibleContentView(Context context) {
        super(context);
    }

    public IncompatibleContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IncompatibleContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createContentView() {
        // createView skips this call because the content is disabled; a null result would also
        // select the fallback text view.
        return null;
    }

    @Override
    protected void onBind() {
    }

    @Override
    protected boolean computeEnabled() {
        return false;
    }

    @Override
    protected boolean isTrailing() {
        return true;
    }

    @Override
    protected boolean isWeighted() {
        return false;
    }
}
