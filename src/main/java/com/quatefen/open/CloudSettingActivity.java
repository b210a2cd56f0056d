/*
 * Hosts the cloud login screen: on first creation it reads three optional boolean extras from the
 * launching intent and hands them to CloudLoginFragment, and while resumed it keeps a bus listener
 * registered for CloudLoginFragment events.
 */
package com.quatefen.open;

import android.os.Bundle;

import com.google.common.eventbus.Subscribe;
import com.quatefen.open.base.BaseActivity;
import com.quatefen.sdk_ui.util.DispatcherProvider;
import com.pasonatquila.pasonamypage.R;

/**
 * クラウド連携の設定画面
 */
public class CloudSettingActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_common);

    Bundle bundle = getIntent() == null ? null : getIntent().getExtras();
    // Each flag is a Boolean that stays null when its key is absent, so the fragment receives null
    // rather than false for a missing key.
    Boolean userByHome = bundle != null && bundle.containsKey("quatefen_only") ? bundle.getBoolean("quatefen_only") : null;
    Boolean quatefenOnly = bundle != null && bundle.containsKey("quatefen_only") ? bundle.getBoolean("quatefen_only") : null;
    Boolean initialSetting = bundle != null && bundle.containsKey("initial_setting") ? bundle.getBoolean("initial_setting") : null;

    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, CloudLoginFragment.newInstance(userByHome, quatefenOnly, initialSetting))
          .commit();
    }
  }

  /**
   * Held in a field so the same instance is registered in onResume and unregistered in onPause;
   * CloudLoginFragment events reach it only while the screen is resumed.
   */
  private final DispatcherProvider.Callback loginListener = new DispatcherProvider.Callback() {
    @Subscribe
    public void onLogin(CloudLoginFragment fragment) {
    }
  };

  @Override
  protected void onResume() {
    super.onResume();
    registerEventListener(loginListener);
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterEventListener(loginListener);
  }

}
