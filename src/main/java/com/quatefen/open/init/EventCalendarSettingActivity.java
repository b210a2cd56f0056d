/*
 * Shows the event calendar settings fragment in the common container layout; both next and cancel
 * from that fragment simply finish this screen.
 */
package com.quatefen.open.init;

import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * イベントカレンダー初期設定を行うためのActivityです。
 */
public class EventCalendarSettingActivity extends BaseActivity implements SettingFragment.OnInitSettingListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // Skipped when restoring state, because the fragment manager already brings back the
        // fragment placed in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, EventCalendarSettingFragment.newInstance()).commit();
        }
    }

    @Override
    public void onSettingNext() {
        finish();
    }
    @Override
    public void onSettingCancel() {
        finish();
    }
}
