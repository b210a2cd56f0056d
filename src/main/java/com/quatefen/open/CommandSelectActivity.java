/*
 * Shows the command selection screen, passing the intent's title extra and all remaining extras to
 * CommandSelectFragment.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * コマンド選択画面
 */
public class CommandSelectActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_common);

    // extras
    Intent intent = getIntent();
    Bundle args = (intent == null ? null : intent.getExtras());
    String title = (args == null || !args.containsKey("title")) ? null : args.getString("title");
    // The title is removed so the fragment gets it only as its own argument and not again inside
    // the bundle; args may be null when the intent has no extras.
    if (args != null) {
      args.remove("title");
    }

    if (savedInstanceState == null) {
      CommandSelectFragment fragment = CommandSelectFragment.newInstance(title, args);
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, fragment)
          .commit();
    }
  }


}
