/*
 * Shows the terms of use in TermsFragment, telling it whether the screen was opened at startup.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * 利用規約同意をユーザーに促す
 */
public class TermsOfUseActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_common);

    Intent intent = getIntent();
    Bundle args = (intent == null ? null : intent.getExtras());
    // isStartup is true only when extra_startup is present and true; a missing key or missing
    // extras count as false.
    boolean isStartup = (args != null && args.containsKey("extra_startup") && args.getBoolean("extra_startup"));

    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, TermsFragment.newInstance(isStartup))
          .commit();
    }

    // 起動時以外は画面外タップで閉じられる
    setFinishOnTouchOutside(!isStartup);
  }

}
