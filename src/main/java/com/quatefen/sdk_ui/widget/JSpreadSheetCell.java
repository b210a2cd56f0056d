/*
 * Table cell layout whose orientation and background come from a CellStyle. The orientation is
 * fixed once, at construction. onEventChanged then picks a background from the theme color set
 * according to the style's dayColored, base, red and blue flags.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

public class JSpreadSheetCell extends LinearLayout implements EventHandler {
    public static class CellStyle {
        public boolean dayColored;
        public Orientation orientation;
        public boolean red;
        public boolean blue;
        public boolean base;
        public Float scale = 1.0f;
    }
    public static enum Orientation {
        Horizontal,
        Vertical
    }
    /**
     * Never null, because the constructor substitutes a default CellStyle when given none.
     */
    private final CellStyle cellStyle;

    public JSpreadSheetCell(Context context) {
        this(context, null);
    }

    public JSpreadSheetCell(Context context, CellStyle cellStyle) {
        super(context);
        // The caller's instance is stored as is, not copied, so the orientation that
        // applyAttributes fills in is written into that shared object.
        this.cellStyle = cellStyle!=null ? cellStyle : new CellStyle();
        setOrientation(LinearLayout.VERTICAL);
        // Vertical cells keep this centered gravity; horizontal cells replace it in
        // applyAttributes.
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        applyAttributes(context, null);
    }

    protected void applyAttributes(Context context, AttributeSet attrs) {
        readCustomAttributes(context, attrs);
        // An unset orientation follows dayColored: day-colored cells stack vertically, and the
        // others lie horizontally.
        if(cellStyle.orientation==null) {
            if (cellStyle.dayColored) {
                cellStyle.orientation = Orientation.Vertical;
            } else {
                cellStyle.orientation = Orientation.Horizontal;
            }
        }
        if(cellStyle.orientation==Orientation.Horizontal) {
            setOrientation(HORIZONTAL);
            setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else {
            setOrientation(VERTICAL);
        }
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        ThemeColors colors = theme.getPaletteHolder();
        CalendarColorSet set = theme.getColorSet();
        if(cellStyle.dayColored) {
            // Flags are checked in order: base, then red, then blue. A day-colored cell with none
            // of them set uses the section back color.
            if(cellStyle.base) {
                setBackgroundColor(
                        ThemeColors.blend(
                                set.day_number_color_base, set.cell_back_color, 3, 18
                        )
                );
            } else if(cellStyle.red) {
                setBackgroundColor(
                        ThemeColors.blend(
                                set.day_number_color_red, set.cell_back_color_red, 3, 18
                        )
                );
            } else if(cellStyle.blue) {
                setBackgroundColor(
                        ThemeColors.blend(
                                set.day_number_color_blue, set.cell_back_color_blue, 3, 18
                        )
                );
            } else {
                setBackgroundColor(colors.getSectionBackColor());
            }
        } else {
            // Cells that are not day-colored always use the plain cell back color.
            setBackgroundColor(set.cell_back_color);
        }
    }

    protected void readCustomAttributes(Context context, AttributeSet attrs) {
        if(attrs==null) {
            return;
        }
    }
}
