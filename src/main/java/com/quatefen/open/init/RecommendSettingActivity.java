/*
 * Hosts the recommendation settings fragment in the common container and closes on either next or
 * cancel from it.
 */
package com.quatefen.open.init;

import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * おすすめ設定を行うためのActivityです。
 */
public class RecommendSettingActivity extends BaseActivity implements SettingFragment.OnInitSettingListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // Guarded so a recreated activity keeps the fragment the fragment manager restores instead
        // of adding another.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, RecommendSettingFragment.newInstance()).commit();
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
