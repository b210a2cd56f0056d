/*
 * Hosts the display settings fragment in the shared container layout and finishes on either next
 * or cancel.
 */
package com.quatefen.open.init;

import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * 表示設定を行うためのActivityです。
 */
public class DisplaySettingActivity extends BaseActivity implements SettingFragment.OnInitSettingListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // 表示設定
        if (savedInstanceState == null) {
            // Added only on a fresh start; on recreation the fragment manager restores the
            // existing fragment, so adding again would duplicate it.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, DisplaySettingFragment.newInstance()).commit();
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
