/*
 * Full-window activity that hosts NewsFragment in the shared common layout.
 */
package com.quatefen.open.pasona.view.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.pasona.view.fragment.NewsFragment;
import com.pasonatquila.pasonamypage.R;

/**
 * ニュース画面を表示するActivity
 */
public class PasonaNewsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        // Stretches the window to the full screen in both directions instead of using the theme's
        // default size.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Adds the fragment only on first creation. After a restore the fragment manager brings
        // back the existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, NewsFragment.newInstance()).commit();
        }
    }
}
