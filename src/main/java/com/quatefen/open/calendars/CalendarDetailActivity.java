/*
 * Hosts the calendar detail screen. It reads the "id" extra from the launching intent and finishes
 * at once when there is no bundle or no such key; otherwise, on a fresh start, it adds a
 * CalendarDetailFragment for that id into the shared container layout.
 */
package com.quatefen.open.calendars;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

public class CalendarDetailActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        // カレンダーIDを確認
        Intent intent = getIntent();
        Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle==null || !bundle.containsKey("id")) {
            finish();
            return;
        }
        Long calendar = bundle.getLong("id");
        if (calendar == null) {
            finish();
            return;
        }
        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the fragment it already holds, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            // DetailFragment生成
            CalendarDetailFragment fragment = CalendarDetailFragment.newInstance(calendar.longValue());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
