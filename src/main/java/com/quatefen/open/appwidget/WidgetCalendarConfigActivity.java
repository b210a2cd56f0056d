/*
 * Configuration screen for the calendar widget. It closes at once without a valid widget id, and
 * on first creation shows CalendarWidgetConfigFragment for that id only when checkUserConsent
 * returns true. setupWidget schedules the calendar update job for this single widget so the chosen
 * settings are drawn.
 */
package com.quatefen.open.appwidget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import com.quatefen.open.QuatefenConstants;
import com.quatefen.sdk_common.JobCompat;
import com.pasonatquila.pasonamypage.R;

public class WidgetCalendarConfigActivity extends BaseWidgetConfigActivity {
    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_common);
        // The savedInstanceState check keeps the fragment from being added a second time after
        // recreation, when the fragment manager restores it.
        if (savedInstanceState == null && checkUserConsent()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, CalendarWidgetConfigFragment.newInstance(getWidgetId()))
                    .commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setupWidget() {
        // The ids cover only this widget, so other calendar widgets are not redrawn.
        int appWidgetId = getWidgetId();
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // WidgetIdがない場合は何もしない
            return ;
        }

        // ウィジェットに設定を適用する。
        JobCompat.newJobBuilder(this, QuatefenWidgetCalendarProvider.MyService.class, QuatefenConstants.IntentAction.WIDGET_CALENDAR_UPDATE.id)
                .putIntArray("appWidgetIds", new int[]{ appWidgetId }).scheduleImmediately(this);
    }
}
