/*
 * Calendar layout whose two initialize overloads look up two display settings from the shared
 * GeneralSettings on every call and forward them to the parent initialize. The first setting is
 * converted through LayoutSize into a scale, and the second, which defaults to 0, through FontSize
 * into an int.
 */
package com.quatefen.open.view.refill;

import android.content.Context;

import com.quatefen.open.define.FontSize;
import com.quatefen.open.define.LayoutSize;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;

public class DisplayCalendarView extends CalendarLayout {

    @Override
    public void initialize(Context context, int y, int m, int d, int w, int h) {
        super.initialize(context, y, m, d, w, h,
                LayoutSize.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_text_size")).getScale(),
                FontSize.valueOfSelf(GeneralSettings.getInstance().getInt("display_setting_calendar_cell_height", 0)).value().intValue());
    }

    @Override
    public void initialize(Context context, int y, int m, int d) {
        // Same forwarding as the six-argument form, but passes -1 for width and height instead of
        // caller values.
        super.initialize(context, y, m, d, -1, -1,
                LayoutSize.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_text_size")).getScale(),
                FontSize.valueOfSelf(GeneralSettings.getInstance().getInt("display_setting_calendar_cell_height", 0)).value().intValue());
    }
}
