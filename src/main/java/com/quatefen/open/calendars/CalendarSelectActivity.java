/*
 * Hosts the calendar selection screen. It adds a CalendarSelectFragment to the shared container on
 * a fresh start and acts as that fragment's CalendarListHost.
 */
package com.quatefen.open.calendars;

import android.content.Intent;
import android.os.Bundle;

import com.google.common.eventbus.Subscribe;
import com.quatefen.open.base.BaseActivity;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.util.DispatcherProvider;
import com.pasonatquila.pasonamypage.R;

public class CalendarSelectActivity extends BaseActivity implements CalendarSelectFragment.CalendarListHost {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        Intent intent = getIntent();
        Bundle bundle = intent == null ? null : intent.getExtras();

        // On recreation this step is skipped, because the fragment manager restores the existing
        // fragment and a second add would duplicate it.
        if (savedInstanceState == null) {
            CalendarSelectFragment fragment = CalendarSelectFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private DispatcherProvider.Callback listener = new DispatcherProvider.Callback() {

        @Subscribe
        public void sub(QuatefenContract.Event event) {
        }
    };
}
