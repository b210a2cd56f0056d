/*
 * Horizontal table row that computes a one-unit line width in pixels at construction and leaves
 * its appearance unchanged on theme events.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;

public class JSpreadSheetRow extends TableRow implements EventHandler {
    private int lineWidth;

    /**
     * Only an attrs constructor exists, so rows are created from layout XML or with explicit
     * attributes.
     */
    public JSpreadSheetRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    protected void applyAttributes(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);
        // The int cast truncates toPixels(1.0F), so a converted 2.75 becomes 2.
        lineWidth = (int) ThemeManager.getInstance().getDimensionConverter().toPixels(1.0F);
        readCustomAttributes(context, attrs);
    }

    protected void readCustomAttributes(Context context, AttributeSet attrs) {
        if(attrs==null) {
            return;
        }
    }

    @Override
    public void onEventChanged(ThemeSource theme) {}
}
