/*
 * Configuration screen for the list widget, reached from the setting button. It closes at once
 * without a valid widget id, and on first creation shows WidgetConfigFragment for that id only
 * when checkUserConsent returns true. setupWidget schedules the list update job for this single
 * widget.
 */
package com.quatefen.open.appwidget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import com.quatefen.open.QuatefenConstants;
import com.quatefen.sdk_common.JobCompat;
import com.pasonatquila.pasonamypage.R;

public class WidgetListConfigActivity extends BaseWidgetConfigActivity {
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
        // The savedInstanceState check keeps the fragment from being added again after recreation,
        // when it is restored.
        if (savedInstanceState == null && checkUserConsent()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, WidgetConfigFragment.newInstance(getWidgetId()))
                    .commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setupWidget() {
        // Only this widget's id is sent, so other list widgets keep their current views.
        int appWidgetId = getWidgetId();
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // WidgetIdがない場合は何もしない
            return ;
        }

        // ウィジェットに設定を適用する。
        JobCompat.newJobBuilder(this, QuatefenWidgetListProvider.MyService.class, QuatefenConstants.IntentAction.WIDGET_LIST_UPDATE.id)
                .putIntArray("appWidgetIds", new int[]{ appWidgetId }).scheduleImmediately(this);
    }
}
