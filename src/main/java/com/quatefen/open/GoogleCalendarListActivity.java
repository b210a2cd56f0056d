/*
 * Lets the user pick a Google calendar: the fragment opens with the active calendar id from
 * GeneralSettings, and the activity finishes as soon as a GcalContract.Calendar event arrives on
 * the bus while it is resumed.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;

import com.google.common.eventbus.Subscribe;
import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_ui.util.DispatcherProvider;
import com.pasonatquila.pasonamypage.R;

public class GoogleCalendarListActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_common);

    Intent intent = getIntent();
    Bundle args = (intent == null ? null : intent.getExtras());

    if (savedInstanceState == null) {
      Long activeId = null;
      // activeId stays null when no active calendar is stored, and the fragment then gets no id.
      CalendarId currentId = GeneralSettings.getInstance().getActiveGoogleCalendarId();
      if(currentId != null) activeId = currentId.calendarValue;

      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, GoogleCalendarSelectFragment.newInstance(activeId))
          .commit();
    }
  }

  /**
   * Any Calendar event closes the screen, whatever calendar it carries; the listener is registered
   * only between onResume and onPause.
   */
  private DispatcherProvider.Callback calendarListener = new DispatcherProvider.Callback() {
    @Subscribe
    public void sub(GcalContract.Calendar event) {
      // 通知を受け取る
      finish();
    }
  };

  @Override
  protected void onResume() {
    super.onResume();
    registerEventListener(calendarListener);
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterEventListener(calendarListener);
  }

}
