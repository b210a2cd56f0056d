/*
 * Opens the user inquiry screen by placing UserRequestFragment in the common container on first
 * creation only.
 */
package com.quatefen.open;

import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * ユーザーからの相談・質問窓口
 */
public class UserRequestActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_common);

    // After recreation the restored fragment is kept instead of a new one.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, UserRequestFragment.newInstance())
          .commit();
    }
  }
}
