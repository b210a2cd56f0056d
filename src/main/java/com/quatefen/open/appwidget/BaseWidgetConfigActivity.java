/*
 * Base for app-widget configuration screens: it tracks the widget id and always returns a result
 * that carries it. The result is set to RESULT_CANCELED at creation, and every plain finish() also
 * reports cancel, so the widget host sees a cancel unless a subclass calls finishWithResult with
 * another code. checkUserConsent shows an error dialog with request code 1, and when that dialog
 * is dismissed the activity closes.
 */
package com.quatefen.open.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.pasonatquila.pasonamypage.R;

public abstract class BaseWidgetConfigActivity extends BaseActivity implements JAlertDialogFragment.DismissCallback {
    /**
     * "appWidgetId" is also the string value of AppWidgetManager.EXTRA_APPWIDGET_ID, so the same
     * key reads the host's launch extra.
     */
    private static final String KEY_APP_WIDGET_ID = "appWidgetId";

    /**
     * Null means no id was supplied; getWidgetId then reports INVALID_APPWIDGET_ID.
     */
    private Integer widgetId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();

        setResult(RESULT_CANCELED);

        // A saved state takes precedence over the launch extras, so the id survives recreation.
        if (savedInstanceState != null) {
            this.widgetId = savedInstanceState.containsKey(KEY_APP_WIDGET_ID) ?
                    savedInstanceState.getInt(KEY_APP_WIDGET_ID) : null;
        } else if (extras != null) {
            this.widgetId = extras.containsKey(KEY_APP_WIDGET_ID) ?
                    extras.getInt(KEY_APP_WIDGET_ID) : null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.widgetId != null) {
            outState.putInt(KEY_APP_WIDGET_ID, widgetId);
        }
    }

    @Override
    public void onDismissed(int requestCode, Bundle arguments, DialogInterface dialog) {
        switch (requestCode) {
            // Request code 1 is the consent error dialog raised by checkUserConsent.
            case 1:
                finish();
                break;
        }
    }

    public int getWidgetId() {
        return widgetId == null ? AppWidgetManager.INVALID_APPWIDGET_ID : widgetId;
    }

    public void finishWithResult(int resultCode) {
        Intent result = new Intent();
        result.putExtra(KEY_APP_WIDGET_ID, getWidgetId());
        setResult(resultCode, result);
        // super.finish() is used because this class overrides finish() to call back here, and
        // calling that override would loop.
        super.finish();
    }

    @Override
    public void finish() {
        finishWithResult(RESULT_CANCELED);
    }

    protected boolean checkUserConsent() {
        if (!GeneralSettings.getInstance().getBoolean("consent_of_user", false)) {
            ActivityUtils.showDialog(BaseWidgetConfigActivity.this, JAlertDialogFragment.newInstance(null, 1, new JAlertDialogFragment.Builder()
                    .setTitleId(R.string.error)
                    .setMessageId(R.string.appwidgets__error_not_agree_consents)
                    .setPositiveButton(R.string.ok))
            );
            return false;
        }
        return true;
    }

    public abstract void setupWidget();
}
