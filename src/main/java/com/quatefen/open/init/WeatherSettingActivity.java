/*
 * Drives the weather forecast setup through three fragments in one container: WeatherFragment, an
 * area list and a calendar list. Each step is advanced by events received on a listener that is
 * registered only while the activity is resumed. In normal mode, choosing a calendar saves it as
 * the weather calendar, syncs it and makes it visible in the main calendar set, and choosing
 * nothing removes the weather calendars; both run in background tasks that finish the screen on
 * success. In selector mode the flow starts at the area list, and the choice is returned to the
 * caller as a result instead of being saved.
 */
package com.quatefen.open.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.api.model.weather.ProductCategory;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.base.BaseLocationActivity;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.CalendarSetUtil;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.model.ServiceType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.util.DispatcherProvider;
import com.pasonatquila.pasonamypage.R;

/**
 * 天気予報初期設定を行うためのActivityです。
 */
public class WeatherSettingActivity extends BaseLocationActivity implements SettingFragment.OnInitSettingListener {
    /**
     * True when the activity was started as a picker with arg_selector_mode set. It decides
     * whether a chosen calendar is returned or saved, and it is carried across recreation through
     * the saved instance state.
     */
    private boolean selectorMode = false;

    /**
     * Listener whose subscriber methods advance the flow. It is registered in onResume and
     * unregistered in onPause, so it only receives events between those calls.
     */
    private DispatcherProvider.Callback busListener = new DispatcherProvider.Callback() {
        @com.google.common.eventbus.Subscribe
        public void sub(Object event) {
            // Acts only while WeatherFragment is showing, moving on to the area list. The step
            // goes on the back stack so that back returns to the previous screen.
            synchronized (WeatherSettingActivity.class) {
                if (getCurrentFragment() instanceof WeatherFragment) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, WeatherAreaFragment.newInstance())
                            .addToBackStack((String) null)
                            .commit();
                }
            }
        }

        @com.google.common.eventbus.Subscribe
        public void sub(ProductCategory category) {
            synchronized (WeatherSettingActivity.class) {
                // Only from the area list: the chosen category opens the calendar list for it,
                // again on the back stack.
                if (getCurrentFragment() instanceof WeatherAreaFragment) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, WeatherCalendarFragment.newInstance(category))
                            .addToBackStack((String) null)
                            .commit();
                }
            }
        }

        @com.google.common.eventbus.Subscribe
        public void sub(final Calendar2 selected) {
            // In selector mode nothing is saved. A null selection cancels; otherwise the calendar
            // is copied into a ViewCalendar and returned under the calendar extra. The screen
            // finishes in both cases.
            if (selectorMode) {
                if (selected == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    final ViewCalendar calendar = new ViewCalendar();
                    calendar.fillFromResource(selected);
                    final Intent intent = new Intent();
                    intent.putExtra("calendar", calendar);
                    setResult(RESULT_OK, intent);
                }
                finish();
            } else {
                // A null selection, or one without an id, switches weather off: this task clears
                // the weather calendars instead of saving one.
                if (selected == null || selected.id == null) {
                    new DialogAsyncTask<Void, Void, Void>(WeatherSettingActivity.this, null) {
                        private boolean failed;

                        @Override
                        protected Void doInBackground(Void... params) {
                            // With no activity available the task does no work.
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return null;
                            }

                            final Context context = activity.getApplicationContext();
                            // The three steps run in order inside one try, so a failure in any of
                            // them skips the rest and marks the task failed.
                            try {
                                // 天気予報カレンダーの登録を解除
                                CalendarRepository.saveStrayCalendars(context, ServiceType.WEATHER, new String[0]);

                                // 即時同期
                                SyncScheduler.scheduleSyncSoon(context);

                                // カレンダーの強制リフレッシュを要求
                                QuatefenApplication.getInstance().broadcast(
                                        new Intent("com.quatefen.open.action.FULL_REFRESH"));

                            } catch (Exception e) {
                                failed = true;
                                // Failures are logged only in debug builds; onPostExecute shows a
                                // message and keeps the screen open.
                                if (AppBuildConfig.debugEnabled) {
                                    Log.e(WeatherSettingActivity.class.getSimpleName(), "Failed to save. (Weather Calendar)", e);
                                }

                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            final Activity activity = getActivity();
                            if (activity != null) {
                                // On failure the screen stays open and a message is shown; only
                                // success finishes it.
                                if (failed) {
                                    Toast.makeText(activity, "保存に失敗しました", Toast.LENGTH_LONG).show();
                                } else {
                                    activity.finish();
                                }
                            }
                        }
                    }.execute();
                } else {
                    new DialogAsyncTask<Calendar2, Void, Void>(WeatherSettingActivity.this, null) {
                        private boolean failed;

                        @Override
                        protected Void doInBackground(Calendar2... params) {
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return null;
                            }

                            // The calendar arrives as the execute parameter. With none given, the
                            // task stops without saving or marking failure, so onPostExecute still
                            // finishes the activity.
                            final Calendar2 cal = (params != null && params.length > 0) ? params[0] : null;
                            if (cal == null) {
                                return null;
                            }

                            // 選択したカレンダーをDB保存して追加
                            final Context context = activity.getApplicationContext();
                            // Every step below runs inside one try. Any exception, including one
                            // from the visibility loop, sets failed and skips the remaining steps,
                            // such as the refresh broadcast.
                            try {
                                // 天気予報カレンダーを追加
                                CalendarRepository.saveStrayCalendars(context, ServiceType.WEATHER, new String[]{cal.id});

                                // 当該カレンダーの追加は即時同期
                                final Long localId = CalendarRepository.findCalendarId(context, ServiceType.WEATHER, cal.id);
                                // The local row id is looked up after saving. When found, that
                                // calendar is synced directly with the default read timeout; a
                                // general sync is scheduled either way.
                                if (localId != null) {
                                    SyncScheduler.syncCalendar(context, localId.longValue(), AppBuildConfig.cloudServiceDefaultReadTimeout);
                                }
                                SyncScheduler.scheduleSyncSoon(context);

                                // イベントカレンダーに天気予報を追加
                                final QuatefenContract.Calendar mainCalendar = CalendarRepository.findMainCalendar(context);
                                final CalendarId mainCalendarId = mainCalendar == null ? null : new CalendarId(mainCalendar);
                                // With no main calendar, the visibility step is skipped, but the
                                // save and sync above still count as success.
                                if (mainCalendarId != null) {
                                    EntityCursor<QuatefenContract.StrayCalendar> strayCals = null;
                                    try {
                                        strayCals = CalendarRepository.queryStrayCalendars(context, ServiceType.WEATHER);
                                        QuatefenContract.StrayCalendar strayCal = new QuatefenContract.StrayCalendar();
                                        // Each weather stray calendar row is copied into the
                                        // single reused entity. Every row with a calendar id is
                                        // passed to updateVisibility against the main calendar,
                                        // with the selected calendar's type and true.
                                        while (strayCals != null && strayCals.moveToNext()) {
                                            strayCals.writeEntity(strayCal);
                                            if (strayCal.calendarId != null) {
                                                CalendarSetUtil.updateVisibility(context, mainCalendarId,
                                                        new CalendarId(cal.type, strayCal.calendarId), null, true);
                                            }
                                        }
                                    } finally {
                                        // Closing in finally releases the cursor even when a
                                        // visibility update throws.
                                        if (strayCals != null) {
                                            strayCals.close();
                                        }
                                    }
                                }

                                // カレンダーの強制リフレッシュを要求
                                QuatefenApplication.getInstance().broadcast(
                                        new Intent("com.quatefen.open.action.FULL_REFRESH"));

                            } catch (Exception e) {
                                failed = true;
                                if (AppBuildConfig.debugEnabled) {
                                    Log.e(WeatherSettingActivity.class.getSimpleName(), "Failed to save. (Weather Calendar)", e);
                                }

                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            final Activity activity = getActivity();
                            if (activity != null) {
                                if (failed) {
                                    Toast.makeText(activity, "保存に失敗しました", Toast.LENGTH_LONG).show();
                                } else {
                                    activity.finish();
                                }
                            }
                        }
                    }.execute(selected);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // The mode is read from the launch intent only on a fresh start; after recreation,
        // onRestoreInstanceState sets it from saved state.
        if (savedInstanceState == null) {
            // 選択ダイアログとして使用されているかどうか
            final Intent intent = getIntent();
            Bundle args = intent == null ? null : intent.getExtras();
            // Example: an intent without the extra, or with it set to false, leaves the activity
            // in normal mode.
            selectorMode = (args != null && args.containsKey("arg_selector_mode")
                    && args.getBoolean("arg_selector_mode"));
        }

        // Selector mode opens directly on the area list and skips WeatherFragment; normal mode
        // starts at WeatherFragment.
        if (savedInstanceState == null) {
            // 表示設定
            BaseFragment fragment = selectorMode ?
                    WeatherAreaFragment.newInstance() : WeatherFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the fragment transactions triggered by events
        // only happen while the activity is in the foreground.
        registerEventListener(busListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterEventListener(busListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key as the intent extra, and read back the same way on restore.
        outState.putBoolean("arg_selector_mode", selectorMode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A missing key yields false, which is normal mode.
        selectorMode = (savedInstanceState.containsKey("arg_selector_mode")
                && savedInstanceState.getBoolean("arg_selector_mode"));
    }

    @Override
    public void onSettingNext() {
        finish();
    }
    @Override
    public void onSettingCancel() {
        finish();
    }
    /**
     * The subscriber methods use this to tell which step of the flow is showing.
     */
    @Override
    protected Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    protected boolean isLocationRequired() {
        return false;
    }
}
