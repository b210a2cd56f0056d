/*
 * Table layout for JSpreadSheetRow children, with the palette section border color as its
 * background. When built from XML, it also gets a padding of one unit on every side, computed in
 * pixels.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

public class JSpreadSheetView extends TableLayout implements EventHandler {
    private int lineWidth;

    public int getLineWidth() {
        return lineWidth;
    }

    public JSpreadSheetView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public JSpreadSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    protected void applyAttributes(Context context, AttributeSet attrs) {
        // The int cast truncates the converted value, so 2.75 pixels becomes 2.
        lineWidth = (int) ThemeManager.getInstance().getDimensionConverter().toPixels(1.0F);
        applyPadding(context, attrs);
    }

    protected void applyPadding(Context context, AttributeSet attrs) {
        // Tables built in code get no padding; only XML-inflated tables are inset.
        if(attrs==null) {
            return;
        }
        int lineWidth = (int)ThemeManager.getInstance().getDimensionConverter().toPixels(1.0F);
        setPadding(lineWidth, lineWidth, lineWidth, lineWidth);
    }

    public JSpreadSheetRow[] getRows() {
        JSpreadSheetRow[] rows = new JSpreadSheetRow[getChildCount()];
        for(int i=0;i<rows.length;i++) {
            // Every child must be a JSpreadSheetRow, or the cast throws ClassCastException. A
            // table with no children gives an empty array.
            rows[i] = (JSpreadSheetRow)getChildAt(i);
        }
        return rows;
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        ThemeColors colors = theme.getPaletteHolder();
        theme.getColorSet();
        setBackgroundColor(
                colors.getSectionBorderColor()
        );
    }
}
