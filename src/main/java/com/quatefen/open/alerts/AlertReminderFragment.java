/*
 * Shows the alerts that are still pending, lets the user open one or dismiss all of them, and
 * closes itself afterwards. Views are bound in onCreateView, the adapter is attached in
 * onActivityCreated, and onResume then loads the list, so the adapter always exists before any
 * load finishes. Database and alarm work runs in AsyncTasks, and their onPostExecute callbacks
 * update the list and the dismiss button on the UI thread. Opening an item dismisses that event's
 * alert and starts its detail screen. The dismiss button, like the back key, pops this fragment
 * and tells a DismissListener host.
 */
package com.quatefen.open.alerts;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.common.collect.Collections2;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.AlertEventData;
import com.quatefen.sdk_provider.alarm.AlarmScheduler;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.List;

public class AlertReminderFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {
    private JListView listView;
    private JButton dismissButton;
    private AlertAdapter adapter;

    /**
     * Stores the string resource id R.string.notify under the "title" argument key.
     */
    public static AlertReminderFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("title",R.string.notify);
        AlertReminderFragment fragment = new AlertReminderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alert_reminder, container, false);

        listView = (JListView) v.findViewById(R.id.list);
        dismissButton = (JButton) v.findViewById(R.id.dismiss);

        listView.setOnItemClickListener(this);
        dismissButton.setOnClickListener(this);
        // The button stays disabled until a load returns at least one item (see showEvents).
        dismissButton.setEnabled(false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here rather than in onCreateView because it needs the host activity; onResume
        // runs later, so loadEvents always finds the adapter set.
        adapter = new AlertAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadEvents();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Rescheduling runs on each pause with the application context, so the work does not hold
        // the activity after it goes away.
        new AsyncTask<Context, Void, Void>() {
            @Override protected Void doInBackground(Context... params) {
                AlertService.reschedule(params[0]);
                return null;
            }
        }.execute(getActivity().getApplicationContext());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Only EventItem entries lead anywhere; other SortableItem kinds are ignored on click.
        SortableItem item = adapter.getItem(pos);
        if (item instanceof EventItem) {
            EventItem eventItem = (EventItem) item;
            long eventId = eventItem.event.eventId;
            long beginTime = eventItem.event.expandBegin;
            // The current time is passed as "now" so the scheduler can decide which alert
            // instances of this event to dismiss.
            dismissAlerts(eventId, beginTime, System.currentTimeMillis());
            Intent intent = AlertUtils.createDetailIntent(getActivity(), eventId, beginTime);
            // Started on the host activity, so result code 19 comes back to the activity, not to
            // this fragment.
            getActivity().startActivityForResult(intent, 19);
        } else if (item instanceof PasonaEventItem) {
        } else if (item instanceof WorkTimeEvent) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v == dismissButton) {
            // Clear all notifications.
        	NotificationManagerCompat.from(getContext()).cancelAll();

            // Quickly dismiss fired alarms.
            dismissFiredAlarms();
            // The dismiss task is already queued before this pops the fragment and notifies the
            // host.
            closeAndNotify();
        }
    }

    private void loadEvents() {
        new AsyncTask<Context, Void, List<SortableItem>>() {
            @Override protected List<SortableItem> doInBackground(Context... params) {
                EntityCursor<AlertEventData> events = AlarmScheduler.queryPendingAlerts(params[0]);

                try {
                    List<AlertEventData> eventData = events.getEntities();
                    // Collections2.transform returns a lazy view that converts on each access, so
                    // it is copied into an ArrayList here, on the worker thread, before the cursor
                    // is closed in finally.
                    return new ArrayList<>(Collections2.transform(eventData, eventConverter));
                } finally {
                    events.close();
                }
            }

            @Override protected void onPreExecute() {
                // Disabled for the whole load, so a stale list cannot be dismissed while it is
                // being refreshed.
                dismissButton.setEnabled(false);
            }

            @Override protected void onPostExecute(List<SortableItem> events) {
                showEvents(events);
            }
        }.execute(getActivity());
    }

    private void showEvents(List<SortableItem> items) {
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();

        // An empty result leaves the button disabled; with items, for example 3, it is enabled.
        dismissButton.setEnabled(items.size() > 0);
    }

    private void dismissAlerts(final long eventId, final long beginTime, final long now) {
        new AsyncTask<Context, Void, Integer>() {
            @Override protected Integer doInBackground(Context... params) {
                return AlarmScheduler.dismissAlert(params[0], eventId, beginTime, now);
            }

            @Override
            protected void onPostExecute(Integer dismissCount) {
                // A reload happens only when at least one alert was removed; a count of 0 leaves
                // the list as it is.
                if (dismissCount > 0) {
                    // If alarms are dismissed, reload them.
                    loadEvents();
                }
            }
        }.execute(getActivity().getApplicationContext());
    }

    private void dismissFiredAlarms() {
        new AsyncTask<Context, Void, Void>() {
            @Override protected Void doInBackground(Context... params) {
                int dismissCount = AlarmScheduler.dismissFiredAlerts(params[0]);
                if (AppBuildConfig.debugEnabled) {
                    Log.d("AlertReminderFragment", String.format("Dismissed fired alarms: %d", dismissCount));
                }
                return null;
            }
        }.execute(getActivity().getApplicationContext());
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent e) {
        // Only ACTION_DOWN of the back key is consumed; the matching ACTION_UP and all other keys
        // return false and pass on.
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeAndNotify();
                return true;
            }
        }
        return false;
    }

    /**
     * The fragment is popped first, and only then is the host told; a host that is not a
     * DismissListener is simply not notified.
     */
    private void closeAndNotify() {
        getFragmentManager().popBackStack();

        FragmentActivity activity = getActivity();
        if (activity instanceof DismissListener) {
            ((DismissListener) activity).onDismiss();
        }
    }

    /**
     * Each AlertEventData row becomes an EventItem.
     */
    private final com.google.common.base.Function<AlertEventData, SortableItem> eventConverter = new com.google.common.base.Function<AlertEventData, SortableItem>() {
        @Override public EventItem apply(AlertEventData from) {
            return new EventItem(from);
        }
    };

    public interface DismissListener {
        void onDismiss();
    }
}
