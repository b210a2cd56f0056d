/*
 * Hosts LockSettingFragment in the shared activity_common container, adding it only on a fresh
 * start because after recreation the fragment manager restores the existing fragment.
 */
package com.quatefen.open.lock;

import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

public class LockSettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        if (savedInstanceState == null) {
            LockSettingFragment f = LockSettingFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
        }
    }
}
