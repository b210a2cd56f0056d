/*
 * Hosts the gender selection fragment in the common container and finishes on next or cancel,
 * serving as a standalone single-step settings screen.
 */
package com.quatefen.open.init;

import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * 性別設定を行うActivityです。
 */
public class GenderSettingActivity extends BaseActivity implements SettingFragment.OnInitSettingListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // 性別設定
        if (savedInstanceState == null) {
            // Done only on first creation; a recreated activity gets its fragment back from saved
            // state.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, GenderSelectFragment.newInstance()).commit();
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
