/*
 * Shows one calendar event instance and lets the user delete it, flip its completed state, copy it
 * or open it for editing. The event id and an optional selected date come from the saved state or
 * the arguments. Once the view exists and both calendar permissions are held, loadEvent reads the
 * instance, its calendar, icon and mark properties and reminders on a background task, stores them
 * through setEventData and redraws the buttons and list through updateViews. Button taps open
 * confirmation or repeat-scope dialogs whose answers come back to onButtonClicked by request code,
 * which then starts deleteEvent or modifyComplete on further background tasks. Outcomes reach the
 * calling activity through setResult codes.
 */
package com.quatefen.open.events;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.billing2.BillingHolder;
import com.quatefen.open.billing2.BillingManager;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.OptionalAlertDialogFragment;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.google.calendar.provider.ExtendedPropertyLoader;
import com.quatefen.open.google.calendar.provider.GcalEventOps;
import com.quatefen.open.google.calendar.provider.GcalReminderOps;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.RepeatScheduleHelper;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 予定詳細画面。
 *
 */
public class GoogleEventDetailFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, OptionalAlertDialogFragment.CheckStateListener,
        JAlertDialogFragment.CancelCallback, JAlertDialogFragment.ClickCallback, JAlertDialogFragment.DismissCallback {
    /**
     * Tag for the debug-only error logs written by the delete and complete tasks, read through
     * getLogTag().
     */
    private static final String LOG_TAG = "m";

    /**
     * ログ用タグ
     */
    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * View references filled in onCreateView; updateViews checks each one for null before changing
     * its text or visibility.
     */
    private JStickyHeaderListView listView;
    private JButton deleteButton;
    private JButton completeButton;
    private JButton copyButton;
    private JButton editButton;
    private JTextView headerTitle;

    /**
     * The single section of the list adapter, created in createAdapter and refilled by
     * updateAdapter after every load; stays null when permissions were missing at view creation.
     */
    private GoogleEventDetailView detailView;

    /**
     * Data of the shown event, replaced together by setEventData when a load succeeds; calendar
     * also serves as the cache that getCalendar returns.
     */
    private GcalContract.Calendar calendar;
    private GcalContract.InstanceEvent instanceEvent;
    private GcalContract.ExtendedProperties extendedProperties;
    private List<GcalContract.Reminder> reminders;
    /**
     * True only after a load whose calendar has a deleted value of 500 or more; drives the delete,
     * edit and complete button visibility.
     */
    private boolean canEdit = false;
    /**
     * Identity of what to show, kept across recreation by onSaveInstanceState; eventId is replaced
     * by the id returned from a completion change, and selectedDate is passed with it to the
     * instance loader, the edit screen and the delete helper.
     */
    private Long eventId;
    private Long selectedDate;

    /**
     * Stores the id under "id" and the date under "selected_date" only when one is given, so a
     * null date later reads back as an absent key rather than a value.
     */
    public static GoogleEventDetailFragment newInstance(long eventId, Long selectedDate) {
        Bundle args = new Bundle();
        args.putLong("id", eventId);
        if(selectedDate != null) {
            args.putLong("selected_date", selectedDate);
        }

        GoogleEventDetailFragment fragment = new GoogleEventDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_google_event_detail, container, false);
        Bundle args = getArguments();
        CalendarTime calendar = new CalendarTime();
        calendar.setNow();

        headerTitle = view.findViewById(R.id.header_title);
        listView = view.findViewById(R.id.list);
        deleteButton = view.findViewById(R.id.delete);
        completeButton = view.findViewById(R.id.complete);
        copyButton = view.findViewById(R.id.copy);
        editButton = view.findViewById(R.id.edit);

        // The adapter and item listener are installed only when both calendar permissions are
        // held; without them the list gets no adapter and onResume leaves the screen.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            listView.setAdapter(createAdapter());
            listView.setOnItemClickListener(this);
        }

        // Clears data from any earlier view of this same fragment instance before reading the
        // identity again; this.calendar is needed because the local calendar above shadows the
        // field.
        eventId = null;
        selectedDate = null;
        this.calendar = null;
        instanceEvent = null;
        reminders = null;
        // Saved state wins over the arguments, so a recreated screen keeps an id replaced after a
        // completion change; a missing key leaves the value null.
        if(savedInstanceState != null) {
            eventId = savedInstanceState.containsKey("id") ? savedInstanceState.getLong("id") : null;
            selectedDate = savedInstanceState.containsKey("selected_date") ? savedInstanceState.getLong("selected_date") : null;
        } else if(args != null) {
            eventId = args.containsKey("id") ? args.getLong("id") : null;
            selectedDate = args.containsKey("selected_date") ? args.getLong("selected_date") : null;
        }

        deleteButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts only with a known id and both permissions; with a null id nothing is
        // fetched and the buttons keep their layout state.
        if(eventId != null) {
            Activity activity = getActivity();
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                loadEvent(eventId, selectedDate);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // With both calendar permissions granted nothing more is needed. Otherwise, when
            // getFragmentManager().getBackStackEntryCount() is zero or less the activity is finished,
            // else getFragmentManager().popBackStack() is called.
            return;
        }
        // Without calendar permissions this screen cannot be shown
        getFragmentManager();
        if (getFragmentManager().getBackStackEntryCount() <= 0) {
            activity.finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null values are skipped instead of stored, matching the containsKey checks in
        // onCreateView.
        if(eventId != null) {
            outState.putLong("id", eventId);
        }
        if(selectedDate != null) {
            outState.putLong("selected_date", selectedDate);
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        switch (v == null ? -1 : v.getId()) {
            case R.id.delete: {
                if (instanceEvent != null) {
                    JAlertDialogFragment dialog;
                    // An empty rrule means a single event, answered with a yes/no dialog; a
                    // repeating event gets a list of scope labels instead.
                    if (TextUtils.isEmpty(instanceEvent.rrule)) {
                        dialog = JAlertDialogFragment.newInstance(this, D_DELETE_EVENT,
                                new JAlertDialogFragment.Builder()
                                        .setTitleId(R.string.confirm_delete)
                                        .setMessage(getString(R.string.confirm_delete_explanation))
                                        .setPositiveButton(R.string.yes)
                                        .setNegativeButton(R.string.no)
                        );
                    } else {
                        // Whether the event has a sync id changes which labels are offered, so the
                        // flag travels in the dialog data and is read back in onButtonClicked to
                        // turn the chosen index into a scope with the matching mapping.
                        boolean synced = !TextUtils.isEmpty(instanceEvent.syncId);
                        String[] repeatLabels = RepeatScheduleHelper.getDeleteRepeatLabelsAlt(getActivity(), synced);
                        Bundle data = new Bundle();
                        data.putBoolean("synchronized", synced);
                        dialog = JAlertDialogFragment.newInstance(this, D_REPEAT_DELETE_EVENT,
                                new JAlertDialogFragment.Builder()
                                        .setTitleId(R.string.events__delete_repeat_schedule_title)
                                        .setItems(repeatLabels)
                                        .setData(data)
                        );
                    }
                    ActivityUtils.showDialog(getActivity(), dialog);
                }
            } break;
            case R.id.complete: {
                Activity activity = getActivity();
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    if (instanceEvent != null) {
                        if (TextUtils.isEmpty(instanceEvent.rrule)) {
                            GeneralSettings settings = GeneralSettings.getInstance();
                            if(settings.getBoolean("event_complete_noask", false)) {
                                // 確認メッセージを表示しない設定の時
                                if (GcalEventConverter.canModify(getCalendar(instanceEvent.calendarId))) {
                                    // Passes the opposite of the completed state read from the
                                    // title, so a completed event becomes uncompleted and the
                                    // reverse; nothing happens when the calendar does not allow
                                    // modification.
                                    modifyComplete(!GcalEventConverter.isCompleted(instanceEvent.title), null);
                                }
                            } else {
                                // The message names the state the event will move to: completed
                                // when it is not yet completed, uncompleted otherwise. The
                                // dialog's checkbox is tied to the no-ask setting through
                                // isChecked and onCheckChanged.
                                String status = getString(!GcalEventConverter.isCompleted(instanceEvent.title) ?
                                        R.string.completed : R.string.uncompleted);
                                OptionalAlertDialogFragment optionalDialog = OptionalAlertDialogFragment.show(this, D_COMPLETE_EVENT,
                                        new OptionalAlertDialogFragment.Builder()
                                                .setTitle(R.string.confirm)
                                                .setMessage(getString(R.string.events__confirm_modify_complete_flg_explanation, status))
                                                .setPositiveButton(R.string.yes)
                                                .setNegativeButton(R.string.no)
                                );
                                ActivityUtils.showDialog(getActivity(), optionalDialog);
                            }
                        } else {
                            // Repeating events always ask for a scope, even with the no-ask
                            // setting on.
                            boolean synced = !TextUtils.isEmpty(instanceEvent.syncId);
                            String[] repeatLabels = RepeatScheduleHelper.getModifyRepeatLabelsAlt(getActivity(), synced);
                            Bundle data = new Bundle();
                            data.putBoolean("synchronized", synced);
                            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, D_REPEAT_COMPLETE_EVENT,
                                    new JAlertDialogFragment.Builder()
                                            .setTitleId(R.string.events__modify_complete_flg_repeat_schedule_title)
                                            .setItems(repeatLabels)
                                            .setData(data)
                            );
                            ActivityUtils.showDialog(getActivity(), dialog);
                        }
                    }
                }
            } break;
            case R.id.copy: {
                // Fields are copied to locals so the null checks and the intent use the same pair
                // of objects.
                GcalContract.Calendar calendar = this.calendar;
                GcalContract.InstanceEvent event = this.instanceEvent;
                if(calendar != null && event != null) {
                    ViewEvent ve = new ViewEvent();
                    ve.copyFrom(event);
                    // The icon and mark parsed from the extended properties are added only when at
                    // least one is present; an existing decoration object is reused and a missing
                    // one is created first.
                    if(extendedProperties != null) {
                        Pair<EventIcon, EventMark> mark = GcalEventConverter.parseIconMark(extendedProperties);
                        EventIcon icon = mark == null ? null : mark.first;
                        EventMark color = mark == null ? null : mark.second;
                        if(icon != null || color != null) {
                            if(ve.decoration == null) {
                                ve.decoration = new ViewEvent.Decoration();
                            }
                            ve.decoration.icon = icon;
                            ve.decoration.mark = color;
                        }
                    }

                    Activity activity = getActivity();
                    // The copy opens the edit screen with the calendar and the base event but no
                    // event id; a result of 4, 5 or 6 from it closes this screen too, see
                    // onActivityResult.
                    Intent intent = new Intent(activity, EventEditActivity.class);
                    intent.putExtra("service_type", "google");
                    intent.putExtra("calendar_id", new CalendarId(calendar));
                    intent.putExtra("arg_event_base", ve);
                    startActivityForResult(intent, REQUEST_EVENT_UPDATE_LIST);
                }
            } break;
            case R.id.edit: {
                GcalContract.InstanceEvent event = this.instanceEvent;
                if(event != null) {
                    Activity activity = getActivity();
                    // Editing passes the instance id and selected date; the result of that screen
                    // either reloads this one or closes it.
                    Intent intent = new Intent(activity, EventEditActivity.class);
                    intent.putExtra("service_type", "google");
                    intent.putExtra("id", event.instanceEventId.longValue());
                    intent.putExtra("selected_date", selectedDate);
                    startActivityForResult(intent, REQUEST_EVENT_UPDATE_DETAIL);
                }
            } break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_EVENT_UPDATE_DETAIL:
                Activity activity = getActivity();
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    // 5: updated, 6: deleted
                    if(resultCode == 5) {
                        Long eventId = this.eventId;
                        Long selectedDate = this.selectedDate;
                        // Both extras must be present for the edit screen's id and date to replace
                        // the current pair; otherwise the current pair is reloaded.
                        if(data != null && data.hasExtra("id") && data.hasExtra("selected_date")) {
                            eventId = data.getLongExtra("id", -1);
                            selectedDate = data.getLongExtra("selected_date", -1);
                        }
                        loadEvent(eventId, selectedDate);
                        // Code 5 is forwarded so the caller learns of the update while this screen
                        // stays open with fresh data.
                        getActivity().setResult(5);
                    } else if(resultCode == 6) {
                        getActivity().setResult(6);
                        getActivity().finish();
                    }
                } else {
                    // Without permissions the method returns before reaching
                    // super.onActivityResult.
                    return;
                }
                break;
            case REQUEST_EVENT_UPDATE_LIST:
                // Any of these codes from the copy flow is passed up unchanged and this screen
                // closes; other codes leave it open.
                switch (resultCode) {
                    case 4:
                    case 5:
                    case 6:
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                        break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Taps on list rows are accepted and ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Cancel and dismiss of dialogs need no handling here; choices arrive through onButtonClicked.
     */
    @Override
    public void onCancelled(int requestCode, Bundle data, DialogInterface dialog) {

    }

    @Override
    public void onDismissed(int requestCode, Bundle data, DialogInterface dialog) {

    }

    @Override
    public void onButtonClicked(int requestCode, Bundle data, DialogInterface dialog, int which) {
        // Dispatches on the request code given when each dialog was created in onClick; the error
        // dialogs have no case, so their OK button triggers nothing here.
        switch (requestCode) {
            case D_DELETE_EVENT:
                Activity activity = getActivity();
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Only the positive button deletes; a null scope is passed because a
                            // single event has no repeat scope, and deleteEvent then takes its
                            // unsubscribe path.
                            if(GcalEventConverter.canModify(getCalendar(instanceEvent.calendarId))) {
                                deleteEvent(null);
                            }
                            break;
                    }
                }
                break;
            case D_REPEAT_DELETE_EVENT:
                // The list dialog is dismissed first. which is the index of the tapped label,
                // turned into a scope using the sync flag that built the labels; a null scope
                // leaves the event untouched.
                dialog.dismiss();
                if(GcalEventConverter.canModify(getCalendar(instanceEvent.calendarId))) {
                    // A missing bundle or key counts as not synchronized.
                    boolean synced = data == null || !data.containsKey("synchronized") ? false : data.getBoolean("synchronized", false);
                    RepeatScheduleHelper.RepeatScope scope = RepeatScheduleHelper.toDeleteRepeatScope(which, synced);
                    if (scope != null) {
                        this.deleteEvent(scope);
                    }
                }
                break;
            case D_COMPLETE_EVENT:
                activity = getActivity();
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            if (GcalEventConverter.canModify(getCalendar(instanceEvent.calendarId))) {
                                // Flips the completed state read from the title at the moment the
                                // button is pressed, with no scope since the event does not
                                // repeat.
                                modifyComplete(!GcalEventConverter.isCompleted(instanceEvent.title), null);
                            }
                        } break;
                    }
                }
                break;
            case D_REPEAT_COMPLETE_EVENT:
                dialog.dismiss();
                activity = getActivity();
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    if (GcalEventConverter.canModify(getCalendar(instanceEvent.calendarId))) {
                        boolean synced = data == null || !data.containsKey("synchronized") ? false : data.getBoolean("synchronized", false);
                        // Uses the modify mapping, which must match getModifyRepeatLabelsAlt used
                        // to build this dialog's labels; a null scope does nothing.
                        RepeatScheduleHelper.RepeatScope scope = RepeatScheduleHelper.toModifyRepeatScope(which, synced);
                        if (scope != null) {
                            this.modifyComplete(!GcalEventConverter.isCompleted(instanceEvent.title), scope);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Gives the optional dialog's checkbox its starting state from the no-ask setting; other
     * request codes report unchecked.
     */
    @Override
    public boolean isChecked(int requestCode, Bundle data) {
        switch (requestCode) {
            case D_COMPLETE_EVENT: {
                GeneralSettings settings = GeneralSettings.getInstance();
                return settings.getBoolean("event_complete_noask", false);
            }
        }
        return false;
    }

    /**
     * The checkbox is saved at once, so the next tap on the complete button for a single event
     * skips the dialog.
     */
    @Override
    public void onCheckChanged(int requestCode, Bundle data, boolean checked) {
        switch (requestCode) {
            case D_COMPLETE_EVENT: {
                GeneralSettings settings = GeneralSettings.getInstance();
                settings.putBoolean("event_complete_noask", checked);
            } break;
        }
    }

    /**
     * Builds a section adapter with one detail section and keeps that section in detailView so
     * later loads can refill it in place.
     */
    @SuppressLint("MissingPermission")
    private StickyListHeadersAdapter createAdapter() {
        SectionAdapter adapter = new SectionAdapter(getActivity());
        detailView = new GoogleEventDetailView(getActivity());
        detailView.setFragment(this);
        adapter.addAdapter(detailView);
        return adapter;
    }

    private void updateAdapter(GcalContract.Calendar calendar, GcalContract.InstanceEvent instanceEvent,
                               List<GcalContract.Reminder> reminders) {
        // Returns early unless the list holds a MergeAdapter; a missing list or a null adapter
        // also returns.
        StickyListHeadersAdapter adapter = listView == null ? null : listView.getAdapter();
        if(!(adapter instanceof com.commonsware.cwac.merge.MergeAdapter)) {
            return;
        }

        // The section is cleared before the new event is set, then the merge adapter is told to
        // redraw.
        if (detailView != null) {
            detailView.clear();
            detailView.setGoogleEvent(calendar, instanceEvent, reminders);
        }
        ((com.commonsware.cwac.merge.MergeAdapter)adapter).notifyDataSetChanged();
    }

    @SuppressLint("MissingPermission")
    private void loadEvent(final long eventId, final Long selectedDate) {
        // A weak reference lets the background work notice that the activity is gone without
        // holding it.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());

        new AsyncTask<Void, Void, Boolean>() {
            // Results are kept on the task object and handed to the fragment only on the main
            // thread in onLoaded.
            GcalContract.Calendar calendar = null;
            GcalContract.InstanceEvent instanceEvent = null;
            GcalContract.ExtendedProperties properties = null;
            List<GcalContract.Reminder> reminders = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Null means the activity is gone and false means the instance or its calendar
                // could not be read; onLoaded ends the screen in both cases.
                Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }

                instanceEvent = GcalEventOps.getInstance(activity, eventId, selectedDate);
                if(instanceEvent == null) {
                    return false;
                }

                // Goes through getCalendar, so a calendar already cached on the fragment is
                // returned without reading this id.
                calendar = getCalendar(instanceEvent.calendarId);
                if(calendar == null) {
                    return false;
                }

                // スキンアイコン・カラー
                properties = ExtendedPropertyLoader.loadProperty(activity, eventId, "_quatefen_iconmark");
                // Two property keys are tried in order, the second only when the first finds
                // nothing; both may leave properties null, which the copy action handles.
                if(properties == null) {
                    properties = ExtendedPropertyLoader.loadProperty(activity, eventId, "com.quatefen.open/iconmark");
                }
                // Reminders are read by the instance's own id, while the properties above use the
                // id this load was started with.
                reminders = GcalReminderOps.loadReminders(activity, instanceEvent.instanceEventId);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onLoaded(result);
            }

            // Runs on the main thread through onPostExecute.
            protected void onLoaded(Boolean result) {
                super.onPostExecute(result);

                // A null or false result finishes the activity if it is still referenced, so no
                // empty detail screen remains.
                if(result == null || !result) {
                    Activity activity = activityRef.get();
                    if(activity == null) {
                        return;
                    }
                    activity.finish();
                    return;
                }

                // 取り込まれたデータをアダプタに読み込み
                setEventData(calendar, instanceEvent, properties, reminders);
                GoogleEventDetailFragment.this.updateViews(calendar, instanceEvent, properties, reminders);
            }
        }.execute();
    }

    /**
     * Replaces all four data fields at once, then recomputes canEdit: false unless both event and
     * calendar are present and the calendar's deleted value is at least 500. For example 499 hides
     * the delete, edit and complete buttons, 500 shows them.
     */
    private void setEventData(GcalContract.Calendar calendar, GcalContract.InstanceEvent instanceEvent,
            GcalContract.ExtendedProperties properties, List<GcalContract.Reminder> reminders) {
        this.calendar = calendar;
        this.instanceEvent = instanceEvent;
        this.extendedProperties = properties;
        this.reminders = reminders;

        this.canEdit = false;
        if(this.instanceEvent != null && this.calendar != null) {
            canEdit = this.calendar.deleted >= 500;
        }
    }

    private void updateViews(GcalContract.Calendar calendar, GcalContract.InstanceEvent instanceEvent,
                             GcalContract.ExtendedProperties properties, List<GcalContract.Reminder> reminders) {
        // ボタン
        if (this.deleteButton != null) {
            // INVISIBLE keeps the button's space, so the button row does not shift.
            this.deleteButton.setVisibility(canEdit ? View.VISIBLE : View.INVISIBLE);
        }
        if(this.completeButton != null) {
            // The label shows the action a tap will perform: uncompleted for a completed title,
            // completed otherwise.
            this.completeButton.setText(getString(GcalEventConverter.isCompleted(instanceEvent.title) ? R.string.uncompleted : R.string.completed));
            this.completeButton.setVisibility(canEdit ? View.VISIBLE : View.INVISIBLE);
            GeneralSettings settings = GeneralSettings.getInstance();
            // The display setting must be true for the button to show, even when editing is
            // allowed.
            if(!settings.getBoolean("display_setting_completable_schedule", false)) {
                this.completeButton.setVisibility(View.INVISIBLE);
            }
        }
        if (this.editButton != null) {
            this.editButton.setVisibility(canEdit ? View.VISIBLE : View.INVISIBLE);
        }
        if (this.copyButton != null) {
            // Copy stays available regardless of canEdit.
            this.copyButton.setVisibility(View.VISIBLE);
        }

        // ヘッダ
        if (this.headerTitle != null) {
            // Shows the calendar's account type, or empty text when the calendar or its account
            // type is null.
            this.headerTitle.setText(calendar == null || calendar.accountType==null?"":calendar.accountType);
        }

        // リスト
        updateAdapter(calendar, instanceEvent, reminders);
    }

    @SuppressLint("MissingPermission")
    public void deleteEvent(final RepeatScheduleHelper.RepeatScope scope) {
        // The id and date are captured now, so later changes to the fields do not affect this
        // delete.
        final Long eventId = this.eventId;
        final Long selectedDate = this.selectedDate;
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        // Weak references let the error dialog step be skipped when the fragment or activity is
        // gone.
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return deleteInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onDeleted(result);
            }

            protected Boolean deleteInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) {
                    return false;
                }

                try {
                    // The delete helper's result becomes the task result; the billing steps below
                    // run after it whether or not it succeeded, and an exception from any of them
                    // makes the result false.
                    boolean succeeded = RepeatScheduleHelper.deleteGoogleEvent(
                            activity.getApplicationContext(), eventId, selectedDate, scope);

                    BillingManager billingManager = BillingHolder.getManager(activity);
                    BillingHolder.setManager(billingManager, false, true);
                    CalendarId calendarId = new CalendarId(CalendarType.QUATEFEN_CALENDARS, instanceEvent.calendarId);
                    // With no scope or the ALL scope the event is unsubscribed; SELECTED and
                    // FOLLOWING both pass a one-day range from the julian day of the selected
                    // date, so day d becomes the pair (d, d).
                    if(scope == null) {
                        billingManager.unsubscribe(activity, calendarId, eventId);
                    } else {
                        switch (scope) {
                            case ALL:
                                billingManager.unsubscribe(activity, calendarId, eventId);
                                break;
                            case SELECTED: {
                                int date = CalendarTime.julianDayOf(selectedDate);
                                billingManager.purchase(activity,
                                        Pair.create(date, date), calendarId, eventId);
                            } break;
                            case FOLLOWING: {
                                int date = CalendarTime.julianDayOf(selectedDate);
                                billingManager.purchase(activity,
                                        Pair.create(date, date), calendarId, eventId);
                            } break;
                        }
                    }

                    return succeeded;
                } catch (Exception e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to delete.", e);
                    }
                    return false;
                }
            }

            // On success the activity finishes with code 6, the same code the edit screen reports
            // for a deletion; on failure an error dialog is shown only while both activity and
            // fragment are alive.
            protected void onDeleted(Boolean result) {
                super.onPostExecute(result);

                FragmentActivity activity = activityRef.get();
                if (result != null && result) {
                    if(activity != null) {
                        activity.setResult(6);
                        activity.finish();
                    }
                    return;
                }

                Fragment fragment = fragmentRef.get();
                if(activity == null || fragment == null) {
                    return;
                }
                ActivityUtils.showDialog(activity,
                        JAlertDialogFragment.newInstance(fragment,
                                D_DELETE_EVENT_ERROR,
                                new JAlertDialogFragment.Builder()
                                        .setTitleId(R.string.error)
                                        .setMessageId(R.string.error_delete_explanation)
                                        .setPositiveButton(R.string.ok)
                        ));
            }
        }.execute();
    }

    @SuppressLint("MissingPermission")
    public void modifyComplete(final boolean modify, final RepeatScheduleHelper.RepeatScope scope) {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        // Reads instanceEvent now, so it must already be loaded; the selected date is captured as
        // the previous time for the helper.
        final Long eventId = this.instanceEvent.instanceEventId;
        final Long prevTime = this.selectedDate;
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                return modifyInBackground(params);
            }

            @Override
            protected void onPostExecute(Long result) {
                onModified(result);
            }

            protected Long modifyInBackground(Void... params) {
                FragmentActivity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }

                try {
                    // The helper returns the id of the event after the change; the task returns
                    // null when the activity is gone or an exception occurs.
                    return RepeatScheduleHelper.updateGoogleEvent(activity.getApplicationContext(),
                            eventId, prevTime, modify, scope);
                } catch (Exception e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to modify complete.", e);
                    }
                    return null;
                }
            }

            protected void onModified(Long result) {
                super.onPostExecute(result);

                FragmentActivity activity = activityRef.get();
                Fragment fragment = fragmentRef.get();
                if(activity == null || fragment == null) {
                    return;
                }

                // Null shows an error dialog naming the schedule; a non-null id becomes the new
                // eventId, so saved state carries it, and the screen reloads with the fragment's
                // current selected date.
                if(result == null) {
                    // エラー
                    String msg = activity.getString(R.string.events__error_update_event, activity.getString(R.string.schedule));
                    ActivityUtils.showDialog(activity,
                            JAlertDialogFragment.newInstance(fragment,
                                    D_COMPLETE_EVENT_ERROR,
                                    new JAlertDialogFragment.Builder()
                                            .setTitleId(R.string.error)
                                            .setMessage(msg)
                                            .setPositiveButton(R.string.ok)
                            ));
                } else {
                    GoogleEventDetailFragment.this.eventId = result;
                    loadEvent(result, selectedDate);
                }
                // Code 5 is set after both branches, so the caller refreshes even when the change
                // failed.
                getActivity().setResult(5);
            }
        }.execute();
    }

    /**
     * Returns null without both permissions. Otherwise the first successful load is cached in the
     * calendar field and later calls return it whatever id they are given, until onCreateView or
     * setEventData replaces it; a null load is retried on the next call.
     */
    private GcalContract.Calendar getCalendar(long id) {
        GcalContract.Calendar calendar = null;
        Activity activity = getActivity();
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            if (this.calendar == null) {
                this.calendar = CalendarLoader.loadCalendar(getActivity(), id);
            }
            calendar = this.calendar;
        }
        return calendar;
    }

    /* reqest codes */
    private static final int D_DELETE_EVENT = 257;
    /**
     * Dialog request codes handed to the dialog factories and returned to onButtonClicked,
     * isChecked and onCheckChanged; each must stay distinct so the switches pick the right case.
     */
    private static final int D_DELETE_EVENT_ERROR = 258;
    private static final int D_REPEAT_DELETE_EVENT = 259;
    private static final int D_COMPLETE_EVENT = 260;
    private static final int D_COMPLETE_EVENT_ERROR = 261;
    private static final int D_REPEAT_COMPLETE_EVENT = 262;

    /**
     * Codes for startActivityForResult with the edit screen; onActivityResult tells the edit flow
     * from the copy flow by them.
     */
    private static final int REQUEST_EVENT_UPDATE_DETAIL = 9;
    private static final int REQUEST_EVENT_UPDATE_LIST = 31;
}
