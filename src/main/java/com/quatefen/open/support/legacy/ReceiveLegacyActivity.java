/*
 * Hosts the legacy-data migration screens in a single container and finishes itself once the
 * fragment back stack becomes empty. On first creation it pushes the configuration fragment onto
 * the back stack, so popping the last entry finishes the activity.
 */
package com.quatefen.open.support.legacy;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * 旧データ移行画面を保持します。
 * - バックスタックが空になると画面を終了します。
 */
public class ReceiveLegacyActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // Fragmentを開く
        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(this);
        // Skipped on recreation because the fragment manager restores the back stack itself, and
        // adding again would stack a duplicate.
        if (savedInstanceState == null) {
            ReceiveLegacyConfigFragment fragment = ReceiveLegacyConfigFragment.newInstance(this);
            fm.beginTransaction().replace(R.id.container, fragment).addToBackStack((String) null).commit();
        }
    }

    @Override
    public void onBackStackChanged() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // 終了
            finish();
        }
    }
}
