/*
 * Shows the event calendar step of the walkthrough as a list backed by CalendarEventAdapter, where
 * each tap flips one calendar's subscription in CalendarEventCache. A new subscription is logged
 * and made visible. Every tap then broadcasts CALENDAR_CHANGED and refreshes the adapter. Every
 * step check returns true and the step callbacks do nothing, so this step never blocks the
 * walkthrough.
 */
package com.quatefen.open.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.pasona.calendar.CalendarEventAdapter;
import com.quatefen.open.pasona.calendar.CalendarEventCache;
import com.quatefen.sdk_db.event.EventListener;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.widget.JListView;
import com.pasonatquila.pasonamypage.R;

import java.util.HashMap;
import java.util.Map;

/**
 * イベント位置設定
 */
public class EventLocationWalkthroughFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, WalkthroughCallbacks.StepValidator, WalkthroughCallbacks.StepStateChecker, WalkthroughCallbacks.WalkthroughStepListener, EventListener {

    private View rootView;
    private JListView calendarList;
    private CalendarEventAdapter calendarAdapter;

    /**
     * Create a instance of this fragment.
     * @return fragment instance
     */
    public static EventLocationWalkthroughFragment newInstance() {
        final Bundle arguments = new Bundle();
        final EventLocationWalkthroughFragment instance = new EventLocationWalkthroughFragment();
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onClick(View view) {
        // No view id has a case, so any click reaching this listener has no effect.
        if(view != null) {
        	switch(view.getId()) {
        	default:
        		break;
        	}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough_eventlocation, container, false);
        getArguments();
        rootView = view;

        this.calendarAdapter = new CalendarEventAdapter(getContext());
        // Rows get a 32dp minimum height, truncated to an int, for example 64px at a density of
        // 2.0.
        this.calendarAdapter.setMinimumItemHeight(Integer.valueOf((int)new DimensionConverter(getActivity()).dpToPx(32.0F)));
        this.calendarList = (JListView)view.findViewById(R.id.pasona_event_calendar_list);
        calendarList.setAdapter(this.calendarAdapter);
        calendarList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, because subscription state lives in CalendarEventCache rather
        // than in this fragment.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // List items are plain calendar id strings; any other item type is ignored.
        if (item instanceof String) {
            String calendarId = (String) item;
            CalendarEventCache.toggleSubscribed(calendarId);
            // The state is read after the toggle, so this branch runs only when the tap
            // subscribed. Unsubscribing skips the logging and leaves the calendar's visibility
            // untouched.
            if (CalendarEventCache.isSubscribed(calendarId)) {
                Map<String, String> args = new HashMap<>();
                args.put("cid", calendarId);
                FlurryManager.getInstance().sendLogEvent("button_event_calendar", args);
                FirebaseAnalyticsManager.getInstance().sendLogEventWithAction("button_event_calendar", calendarId);
                CalendarEventCache.setVisible(calendarId, true);
            }

            // The broadcast goes out for both directions of the toggle, and the adapter is then
            // refreshed so the rows show the new state.
            QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.CALENDAR_CHANGED"));

            this.calendarAdapter.refresh();
        }
    }

    @Override
    public boolean canProceed() {
        return true;
    }

    @Override
    public boolean canSkip() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void onBack() {
    }

    @Override
    public void onNext() {
    }

    @Override
    public void onSkip() {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
