/*
 * Shows a list of event calendars that the user subscribes to or unsubscribes from by tapping,
 * plus a setting button that closes the dialog after asking the search activity to refresh its
 * location text. Subscription state lives in CalendarEventCache: each tap toggles it, and a
 * calendar that has just been subscribed is also logged to two analytics managers and marked
 * visible before the adapter is refreshed. The search activity comes from newInstance when one was
 * given, otherwise from the hosting activity if it has that type.
 */
package com.quatefen.open.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.pasona.calendar.CalendarEventAdapter;
import com.quatefen.open.pasona.calendar.CalendarEventCache;
import com.quatefen.open.pasona.eventsearch.PasonaEventSearchActivity;
import com.quatefen.sdk_db.event.EventListener;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;
import com.pasonatquila.pasonamypage.R;

import java.util.HashMap;
import java.util.Map;

/**
 * イベントカレンダー選択ダイアログ
 */
public class EventCalendarFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, EventListener {

    private PasonaEventSearchActivity searchActivity;
    private JButton settingButton;
    private JListView listView;
    private CalendarEventAdapter calendarAdapter;

    public static EventCalendarFragment newInstance(PasonaEventSearchActivity sea) {
        final Bundle b = new Bundle();
        // The title is stored as a string resource id, not as text.
        b.putInt("title", R.string.PASONA_eventsearch_heading);
        EventCalendarFragment fragment = new EventCalendarFragment();
        fragment.setArguments(b);
        // The activity is held in a plain field rather than in the arguments, so it is null in an
        // instance the framework re-creates; onClick then falls back to getActivity().
        fragment.searchActivity = sea;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pasona_event_calendar, container, false);
        settingButton = (JButton)view.findViewById(R.id.setting);
        settingButton.setOnClickListener(this);

        calendarAdapter = new CalendarEventAdapter(getContext());
        // Rows are at least 32 dp tall, converted to pixels for the display density; the int cast
        // truncates any fraction.
        calendarAdapter.setMinimumItemHeight((int) new DimensionConverter(getActivity()).dpToPx(32.0F));
        listView = (JListView)view.findViewById(R.id.pasona_event_calendar_list);
        listView.setAdapter(calendarAdapter);
        listView.setOnItemClickListener(this);

        return view;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Only String items are treated as calendar ids; a tap on any other item type changes
        // nothing and does not refresh.
        if(item instanceof String) {
            String calendarId = (String) item;
            CalendarEventCache.toggleSubscribed(calendarId);
            // Checked after the toggle, so this branch runs only when the tap turned the
            // subscription on; turning it off skips logging and the visibility change.
            if(CalendarEventCache.isSubscribed(calendarId)) {
                //登録された場合はログを送信して表示する
                Map<String, String> params = new HashMap<>();
                params.put("cid", calendarId);
                FlurryManager.getInstance().sendLogEvent("button_event_calendar", params);
                FirebaseAnalyticsManager.getInstance().sendLogEventWithAction("button_event_calendar", calendarId);
                CalendarEventCache.setVisible(calendarId, true);
            }
            // Refreshed in both directions so the row shows the new subscription state.
            calendarAdapter.refresh();
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no id, so nothing happens.
        int id = v == null ? -1 : v.getId();
        if (id == R.id.setting) {
            PasonaEventSearchActivity activity = searchActivity;
            if (activity == null && getActivity() instanceof PasonaEventSearchActivity) {
                activity = (PasonaEventSearchActivity) getActivity();
            }
            if (activity != null) {
                activity.refreshLocationText();
            }
            // Dismissed whether or not an activity was found to refresh.
            dismiss();
        }
    }

}
