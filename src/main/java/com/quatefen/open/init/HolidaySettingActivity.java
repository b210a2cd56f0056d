/*
 * Hosts the holiday display fragment in the common container, ending the screen when the fragment
 * reports next or cancel.
 */
package com.quatefen.open.init;

import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * 祝日設定を行うためのActivityです。
 */
public class HolidaySettingActivity extends BaseActivity implements SettingFragment.OnInitSettingListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // 祝日設定
        if (savedInstanceState == null) {
            // Not repeated after recreation, since the fragment manager restores the fragment it
            // already holds in the container.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, HolidayDisplayFragment.newInstance()).commit();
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
