/*
 * Draws a separator line as a content item: a full-width view 2 dp tall with 3 dp side margins,
 * filled with the theme's line_color. It is always enabled and neither weighted nor trailing, so
 * addContentView gives it its own full-width slot. onBind has nothing to fill, because the line
 * carries no data.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.util.DimensionConverter;

/**
 * BreakContentView
 */
public class BreakContentView extends BaseContentView {
    private final static String contentType = ContentItems.BreakItem.TYPE;

    @Override
    protected String getContentType() {
        return contentType;
    }

    /**
     * Compares against ContentItems.BreakItem.TYPE; a null type gives false.
     */
    public static boolean matchesType(String type) {
        return contentType.equals(type);
    }

    /**
     * The original value and read-only flag are set before createView, which then calls
     * isContentEnabled and caches true, so the line view is built rather than the fallback text.
     */
    public static BreakContentView create(Context context,
                                          boolean readOnly,
                                          String originalValue) {
        BreakContentView content = new BreakContentView(context);
        content.setOriginalValue(originalValue);
        content.setReadOnly(readOnly);
        content.createView();
        return content;
    }

    public BreakContentView(Context context) {
        super(context);
    }

    public BreakContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BreakContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createContentView() {
        DimensionConverter units = getUnits();
        CalendarColorSet colorSet = getColorSet();

        // The height rounds 2 dp to whole pixels, and the width fills the item.
        FrameLayout.LayoutParams breakLineLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(units.dpToPx(2))
        );
        breakLineLayoutParams.setMargins(Math.round(units.dpToPx(3)), 0, Math.round(units.dpToPx(3)), 0);
        View breakLine = new View(getContext());
        breakLine.setLayoutParams(breakLineLayoutParams);
        breakLine.setBackgroundColor(colorSet.line_color);

        return breakLine;
    }

    @Override
    protected void onBind() {
    }

    @Override
    protected boolean computeEnabled() {
        return true;
    }

    @Override
    protected boolean isTrailing() {
        return false;
    }

    @Override
    protected boolean isWeighted() {
        return false;
    }
}
