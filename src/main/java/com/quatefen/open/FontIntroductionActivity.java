/*
 * Shows a font introduction screen, choosing between two FontIntroFragment factories depending on
 * whether the intent carries the text itself or a path to it.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * フォント紹介画面
 */
public class FontIntroductionActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_common);
    Intent intent = getIntent();
    Bundle bundle = (intent != null ? intent.getExtras() : null);
    // Missing extras are replaced by an empty bundle, so the lookups below need no null checks and
    // each read then yields null.
    if (bundle == null) {
      bundle = new Bundle();
    }

    FontIntroFragment fragment = null;
    // extra_txt wins when both keys are present: its text goes in with the flag true, and
    // extra_txt_path is then ignored.
    if (bundle.containsKey("extra_txt")) {

      fragment = FontIntroFragment.newInstance(
          bundle.containsKey("extra_font_name") ? bundle.getString("extra_font_name") : null,
          bundle.containsKey("extra_txt") ? bundle.getString("extra_txt") : null,
          true);

    } else {

      fragment = FontIntroFragment.newInstance(
          bundle.containsKey("extra_font_name") ? bundle.getString("extra_font_name") : null,
          bundle.containsKey("extra_txt_path") ? bundle.getString("extra_txt_path") : null);
    }
    if (fragment == null) {
      return;
    }

    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, fragment)
          .commit();
    }

  }

}
