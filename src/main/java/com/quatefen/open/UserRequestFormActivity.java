/*
 * Shows the inquiry form in RequestFormFragment, passing the optional mode extra from the
 * launching intent.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * ユーザーからの相談・質問受付窓口
 */
@Deprecated
public class UserRequestFormActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_common);

    Intent intent = getIntent();
    Bundle args = (intent == null ? null : intent.getExtras());
    // mode is an Integer that stays null when the extra is absent, so the fragment receives null
    // rather than 0.
    Integer mode = (args != null && args.containsKey("mode")) ? args.getInt("mode") : null;

    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, RequestFormFragment.newInstance(mode))
          .commit();
    }
  }
}
