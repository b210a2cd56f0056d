/*
 * Hosts the calendar edit screen and passes the optional "id" extra to CalendarEditFragment. While
 * resumed it listens on the dispatcher for a QuatefenContract.Calendar event. When one arrives it
 * schedules a sync, clears the shared bitmap cache and closes the screen.
 */
package com.quatefen.open.calendars;

import android.content.Intent;
import android.os.Bundle;

import com.google.common.eventbus.Subscribe;
import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.util.DispatcherProvider;
import com.pasonatquila.pasonamypage.R;

public class CalendarEditActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        // 編集対象を確認
        Intent intent = getIntent();
        Bundle bundle = intent == null ? null : intent.getExtras();
        // A missing bundle or a missing key yields null rather than 0, so the fragment can tell
        // "no id given" apart from a real id.
        Long calendar = bundle == null || !bundle.containsKey("id") ? null : bundle.getLong("id");

        if (savedInstanceState == null) {
            CalendarEditFragment fragment = CalendarEditFragment.newInstance(calendar);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so events posted while the
        // screen is paused never reach it.
        registerEventListener(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterEventListener(listener);
    }

    private DispatcherProvider.Callback listener = new DispatcherProvider.Callback() {

        // EventBus calls this for each posted QuatefenContract.Calendar object; the parameter
        // itself is not read, so any such event ends the screen.
        @Subscribe
        public void sub(QuatefenContract.Calendar calendar) {
            SyncScheduler.scheduleSyncAfter(CalendarEditActivity.this, 3000);
            // Cached bitmaps are dropped so that screens shown after this one reload images
            // instead of reusing ones drawn before the change.
            BitmapCache.getInstance().clearAll();
            CalendarEditActivity.this.finish();
        }
    };
}
