/*
 * Reads an optional CalendarId from the "calendar_id" intent extra and shows
 * ChangeDefaultCalendarFragment for it in the container of the common layout. The id is null when
 * there is no intent, no extras or no such key.
 */
package com.quatefen.open.calendars;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.define.CalendarId;
import com.pasonatquila.pasonamypage.R;

public class ChangeDefaultCalendarActivity extends BaseActivity {

    private CalendarId calendarId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        Intent intent = getIntent();
        Bundle bundle = intent == null ? null : intent.getExtras();
        this.calendarId = bundle != null && bundle.containsKey("calendar_id") ? bundle.<CalendarId>getParcelable("calendar_id") : null;

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            ChangeDefaultCalendarFragment fragment = ChangeDefaultCalendarFragment.newInstance(this.calendarId);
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
}
