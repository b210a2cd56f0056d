/*
 * Hosts one EventListFragment for an event type and an optional list of calendar ids taken from
 * the launching intent. It closes at once when the type is missing or is not task, diary, schedule
 * or schedule-and-diary. While resumed it listens for three data-change broadcasts and asks the
 * list to reload by passing it a fresh ViewOptions.
 */
package com.quatefen.open.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.define.EventType;
import com.quatefen.sdk_common.ValueUtils;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;

/**
 * 指定したカレンダーのイベントリストを表示するアクティビティ。
 */
public class CalendarEventListActivity extends BaseActivity {
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The list reloads only when the fragment in the container is an EventListFragment and
            // the action is one of the three registered ones; a null intent gives a null action
            // and no reload.
            final String action = intent == null ? null : intent.getAction();
            final android.support.v4.app.Fragment fragment = getCurrentFragment();
            // DB更新時はリストを再表示する
            if (fragment instanceof EventListFragment) {
                if ("com.quatefen.open.action.EVENT_CHANGED".equals(action)
                        || "com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD".equals(action)
                        || "com.quatefen.open.action.FULL_REFRESH".equals(action)) {
                    ((EventListFragment)fragment).onOptionsChanged(new ViewOptions());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Intent intent = getIntent();
        Bundle args = intent == null ? null : intent.getExtras();
        // Missing extras or a missing key give a null type, which the check below rejects.
        EventType eventListType = EventType.valueOfSelf(args != null && args.containsKey("arg_event_list_type") ? Integer.valueOf(args.getInt("arg_event_list_type")) : null);
        // Calendar ids stay null when absent, and the fragment receives that null unchanged.
        ArrayList calendarIds = args != null && args.containsKey("arg_calendar_ids") ? args.getParcelableArrayList("arg_calendar_ids") : null;

        if (eventListType == null || !ValueUtils.containsAny(eventListType,
                new EventType[]{
                    EventType.TASK, EventType.DIARY,
                    EventType.SCHEDULE, EventType.SCHEDULE_AND_DIARY})) {
            // 対応していないタイプの場合は終了
            finish();
            return;
        }

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation avoids a second list stacked in the container.
        if (savedInstanceState == null) {
            // イベントリストを生成
            EventListFragment fragment = EventListFragment.newInstance(this, eventListType, calendarIds);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // DBイベントを取得するためブロードキャストリスナーを登録する
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.quatefen.open.action.FULL_REFRESH");
        filter.addAction("com.quatefen.open.action.EVENT_CHANGED");
        filter.addAction("com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD");
        // Registration here pairs with unregistration in onPause, so broadcasts sent while the
        // activity is paused are not seen and trigger no reload.
        this.registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(receiver);
    }

    /**
     * 現在のフラグメントを取得する
     * @return フラグメント
     */
    protected android.support.v4.app.Fragment getCurrentFragment() {
        // Returns null when nothing occupies the container.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
