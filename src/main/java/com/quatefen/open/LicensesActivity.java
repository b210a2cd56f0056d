/*
 * Shows the license list by placing LicenseListFragment in the common container on first creation.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * ライセンス一覧表示画面
 */
public class LicensesActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_common);

    Intent intent = getIntent();
    Bundle args = (intent == null ? null : intent.getExtras());

    // Skipped after recreation, when the fragment manager has already restored the list fragment.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, LicenseListFragment.newInstance())
          .commit();
    }
  }

}
