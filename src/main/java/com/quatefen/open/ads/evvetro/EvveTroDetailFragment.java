/*
 * Shows one calendar's details and lets the user register it, looking the calendar up in local
 * storage first and falling back to a network fetch. newInstance stores the id in the arguments.
 * onCreateView binds the views and restores state from the saved bundle or the arguments.
 * onViewCreated then either redraws the saved state or starts loadCalendar's background task,
 * which hands its result to updateState and showCalendar or raises an error dialog. The append
 * button runs registerCalendar, which marks the calendar finished on success. The calendar,
 * registered and finished fields are shared by every step and are persisted in
 * onSaveInstanceState.
 */
package com.quatefen.open.ads.evvetro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.ads.AdComponent;
import com.quatefen.open.api.WeatherApi;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.calendars.ViewQuatefenCalendarExt;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.CalendarResourceHelper;
import com.quatefen.open.calendarset.CalendarSetUtil;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.model.ServiceType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Screen component acting as the click listener for its own buttons and as the dismissal callback
 * for the error dialogs it posts.
 */
public class EvveTroDetailFragment extends AdComponent implements View.OnClickListener, JAlertDialogFragment.DismissCallback {

    private static final String LOG_TAG = "a";
    /**
     * Static accessor so both anonymous background tasks log under the same tag, and only in debug
     * builds.
     */
    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Packs the notice title resource and the calendar id into the arguments; onCreateView reads
     * only "calendar_id" from them.
     */
    public static EvveTroDetailFragment newInstance(String calendarId) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.notice);
        args.putString("calendar_id", calendarId);

        EvveTroDetailFragment fragment = new EvveTroDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /* 画面コンポーネント */
    private UniversalImageView iconView;
    /**
     * View fields are bound in onCreateView, and showCalendar null-checks each one before touching
     * it.
     */
    private JTextView titleView;
    private JTextView descriptionView;
    private JTextView messageView;
    private JButton appendButton;
    private JButton deleteButton;
    private JButton closeButton;

    /* 状態 */
    private String calendarId;
    /**
     * Boxed fields: null means "not known yet", and onViewCreated skips reloading only when all
     * three are non-null.
     */
    private ViewCalendar calendar;
    /**
     * True when the calendar came from local storage, false when it was fetched from the web; it
     * decides whether the append button is offered.
     */
    private Boolean registered;
    /**
     * Set to true only by a successful registration; finishWithResult returns RESULT_OK only while
     * it is true.
     */
    private Boolean finished;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* パラメタ取得 */
        final Bundle arguments = getArguments();

        /* 画面コンポーネント設定 */
        View v = inflater.inflate(R.layout.fragment_profile_passport_calendar_detail, container, false);
        iconView = (UniversalImageView) v.findViewById(R.id.icon);
        titleView = (JTextView) v.findViewById(R.id.title);
        descriptionView = (JTextView) v.findViewById(R.id.description);
        messageView = (JTextView) v.findViewById(R.id.message);
        appendButton = (JButton) v.findViewById(R.id.append);
        deleteButton = (JButton) v.findViewById(R.id.delete);
        closeButton = (JButton) v.findViewById(R.id.close);

        /* イベントリスナ設定 */
        appendButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        /* 状態設定 */
        if(savedInstanceState != null) {
            // Each key is checked with containsKey because getBoolean yields false for a missing
            // key, whereas keeping null lets onViewCreated tell "not restored" apart from a real
            // false.
            calendarId = !savedInstanceState.containsKey("calendar_id")? null: savedInstanceState.getString("calendar_id");
            registered = !savedInstanceState.containsKey("arg_registered")? null: savedInstanceState.getBoolean("arg_registered");
            finished = !savedInstanceState.containsKey("arg_finished")? null: savedInstanceState.getBoolean("arg_finished");
            calendar = savedInstanceState.containsKey("calendar")?
                    (ViewCalendar) savedInstanceState.getParcelable("calendar"): null;
        } else if(arguments != null) {
            // Fresh start: only the id is known, so the other state is cleared and onViewCreated
            // will load. With neither a saved bundle nor arguments, every field keeps its null
            // default.
            calendarId = !arguments.containsKey("calendar_id")? null: arguments.getString("calendar_id");
            registered = null;
            finished = null;
            calendar = null;
        }

        /* デフォルト非表示設定 */
        appendButton.setVisibility(View.GONE);
        // Both action buttons start hidden so neither can be tapped before showCalendar has
        // decided from the loaded state.
        deleteButton.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After a rotation following a load (calendar set, registered=false, finished=false), the
        // screen is redrawn at once with no storage or network access; any missing piece forces a
        // full reload by id.
        if(calendar != null && registered != null && finished != null) {
            showCalendar(calendar, registered, finished);
        } else {
            loadCalendar(calendarId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /* パラメタを保存 */
        if (calendarId != null) {
            // Null fields are left out so the restore branch in onCreateView reads them back as
            // null.
            outState.putString("calendar_id", calendarId);
        }
        if (registered != null) {
            outState.putBoolean("arg_registered", registered);
        }
        if (finished != null) {
            outState.putBoolean("arg_finished", finished);
        }
        if (calendar != null) {
            outState.putParcelable("calendar", calendar);
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no branch. The delete button has this listener
        // too, but no branch handles its id, so its clicks do nothing.
        final int id = v == null? -1: v.getId();
        if (id == R.id.append) {
            if (calendar != null) {
                // Registration needs a loaded calendar; a tap before loading completes is ignored.
                registerCalendar(calendar);
            }
        } else if (id == R.id.close) {
            finishWithResult();
        }
    }

    @Override
    public void onDismissed(int requestCode, Bundle arguments, DialogInterface dialog) {
        // Request code 1 is the load-error dialog, so a failed load closes the screen. The
        // save-failure dialog uses 2 and leaves the screen open.
        if (requestCode == 1) {
            finishWithResult();
        }
    }

    /** アクティビティを終了し、結果を設定する */
    private void finishWithResult() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The calendar is returned as RESULT_OK only after a successful registration;
            // otherwise the activity finishes without setResult being called here.
            if (finished != null && finished) {
                Intent result = new Intent();
                if (calendar != null) {
                    result.putExtra("calendar", calendar);
                }
                activity.setResult(Activity.RESULT_OK, result);
            }
            activity.finish();
        }
    }

    /** カレンダーをロードする */
    private void loadCalendar(final String calendarId) {
        // Weak references keep the task from holding a destroyed activity or fragment alive; both
        // are re-checked on the main thread before the UI is touched.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        new AsyncTask<Void, Void, Boolean>() {
            // Results live on the task instance so doInBackground can fill them and handleResult
            // can read them on the main thread.
            private ViewCalendar viewCalendar = null;
            private Boolean isRegistered = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                FragmentActivity activity = activityRef.get();
                if(activity == null) {
                    // An early null return leaves viewCalendar null, which handleResult treats as
                    // a load failure and reports with the error dialog.
                    return null;
                }

                // カレンダーID
                if(TextUtils.isEmpty(calendarId)) {
                    return null;
                }

                // カレンダーをローカルストレージから取得
                if(viewCalendar == null) {
                    // A local hit counts as already registered, so the append button will stay
                    // hidden.
                    QuatefenContract.Calendar calOrNull = CalendarRepository.findCalendar(activity, calendarId);
                    if (calOrNull != null) {
                        viewCalendar = ViewCalendar.fromCalendar(calOrNull);
                        isRegistered = true;
                    }
                }

                // カレンダーが取得できなければ、カレンダーをウェブから取得
                if (viewCalendar == null) {
                    // Network fallback: the transport and API are built for this single call and
                    // closed in finally. An IOException is only logged and leaves viewCalendar
                    // null, so it ends in the error dialog.
                    WeatherApi weatherApi = null;
                    try {
                        AccountHttpTransport transport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                        AccountContext accountContext = new AccountContext(activity, transport);
                        weatherApi = new WeatherApi(accountContext, QuatefenApplication.getInstance().getAccountId());
                        Calendar2 cal = weatherApi.getCalendar(calendarId);
                        if (cal != null) {
                            viewCalendar = new ViewCalendar();
                            viewCalendar.fillFromResource(cal);
                            isRegistered = false;
                        }
                    } catch (IOException e) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.e(getLogTag(), e.getMessage(), e);
                        }
                    } finally {
                        if (weatherApi != null) {
                            try { weatherApi.close(); } catch (IOException ignore) {}
                        }
                    }
                }
                // handleResult ignores this value and inspects viewCalendar and isRegistered
                // directly.
                return viewCalendar == null? false: true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                handleResult(result);
            }

            protected void handleResult(Boolean result) {
                super.onPostExecute(result);

                // Show Calendar/Error
                final FragmentActivity activity = activityRef.get();
                final Fragment fragment = fragmentRef.get();
                if(activity != null && fragment != null) {
                    // Both branches above set isRegistered together with viewCalendar, so in
                    // practice the two are null together; either way the error dialog with request
                    // code 1 is posted.
                    if (viewCalendar == null || isRegistered == null) {
                        ActivityUtils.postEvent(activity, JAlertDialogFragment.newInstance(fragment, 1, new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.error)
                                .setMessageId(R.string.pp__error_getting_notification_details)
                                .setPositiveButton(R.string.ok)
                                .setCancelable(false)
                        ));
                    } else {
                        // Show calendar
                        updateState(viewCalendar, isRegistered, false);
                        // State is stored before drawing so that a later rotation or registration
                        // sees the loaded calendar; a fresh load is never finished.
                        showCalendar(viewCalendar, isRegistered, false);
                    }
                }
            }
        }.execute();
    }

    /**
     * Single place where the three state fields change, which keeps them consistent for
     * onSaveInstanceState and onViewCreated.
     */
    private void updateState(final ViewCalendar calendarState, final boolean registeredState, final boolean finishedState) {
        this.calendar = calendarState;
        this.registered = registeredState;
        this.finished = finishedState;
    }

    private void updateFinishedState(final boolean finished) {
        // Keeps the current calendar and registered flag and changes only finished.
        updateState(this.calendar, registered, finished);
    }

    /** カレンダーを表示する */
    private void showCalendar(ViewCalendar calendar, boolean registered, boolean finished) {
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // ボタン制御
        if (appendButton != null) {
            // Unregistered calendars offer the append button; the delete button is always hidden
            // here.
            appendButton.setVisibility(registered ? View.GONE : View.VISIBLE);
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }

        // アイコン
        if(iconView != null) {
            // Uses the calendar's style icon first. When that is empty and the calendar has an id,
            // it falls back to the locally stored icon resource's value.
            String icon = calendar == null? null: calendar.ext == null? null: calendar.ext.style == null? null: calendar.ext.style.icon;
            if(TextUtils.isEmpty(icon)) {
                InternalContract.CalendarResource iconOrNull = calendar.id == null? null: CalendarResourceHelper.getIconResource(activity, calendar.id);
                if (iconOrNull != null) {
                    icon = iconOrNull.localValue;
                }
            }
            // The icon string is parsed as a URI; with no icon the image is cleared and the view
            // collapses.
            if(!TextUtils.isEmpty(icon)) {
                iconView.setImageURI(Uri.parse(icon));
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.clearImage();
                iconView.setVisibility(View.GONE);
            }
        }
        if (titleView != null) {
            String title = calendar == null? null: calendar.name;
            // An empty title stays INVISIBLE so it still reserves its space, while an empty
            // description below is GONE and collapses.
            titleView.setVisibility(TextUtils.isEmpty(title)? View.INVISIBLE: View.VISIBLE);
            titleView.setText(TextUtils.isEmpty(title)? "": title);
        }

        final boolean h_description = calendar != null && !TextUtils.isEmpty(calendar.description);
        if (descriptionView != null) {
            descriptionView.setVisibility(h_description ? View.VISIBLE : View.GONE);
            descriptionView.setText(h_description ? calendar.description : "");
        }

        // Finished overrides the choices above: the buttons and description are hidden and the
        // registered message is shown. Otherwise the data-amount warning appears only for
        // unregistered calendars. For example, registered=false and finished=false shows the
        // append button and the warning; after a successful save, reshowCalendar(true) hides the
        // button and shows the registered message.
        if (finished) {
            if (appendButton != null) {
                appendButton.setVisibility(View.GONE);
            }
            if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
                descriptionView.setVisibility(View.GONE);
            }
            if (messageView != null) {
                messageView.setText(R.string.pp__information_calendar_registerd);
                messageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (messageView != null) {
                messageView.setText(R.string.pp__warning_amount_of_data_for_calendar);
                messageView.setVisibility(registered ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Redraws from the stored calendar and registered flag with a new finished value.
     */
    private void reshowCalendar(boolean finished) {
        showCalendar(calendar, registered, finished);
    }

    /** カレンダーの登録 */
    private void registerCalendar(final ViewCalendar viewCalendar) {
        new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                Activity activity = getActivity();
                if(activity == null) {
                    return null;
                }

                Context context = activity.getApplicationContext();
                try {
                    // Saving is keyed by the external syncId; without one the task returns null
                    // and the save-failure dialog follows.
                    if(viewCalendar == null || TextUtils.isEmpty(viewCalendar.syncId)) {
                        return null;
                    }

                    // 同期カレンダー生成(保存)
                    Long calendarId = CalendarRepository.saveCalendar(context, ServiceType.PROFILE_PASSPORT, viewCalendar.syncId);

                    // 同期設定更新
                    if (calendarId != null) {
                        // Until the sync has fetched the calendar the save returns no id; the sync
                        // setting and visibility updates are then skipped, and a sync is requested.
                        SyncScheduler.updateSyncSetting(context, calendarId, AppBuildConfig.DEFAULT_SYNC_SETTING);
                    }

                    // 同期実行
                    SyncScheduler.scheduleSyncSoon(context);

                    // ルートカレンダー配下の表示状態を更新し、全体を再表示する
                    if(calendarId != null) {
                        // After a save with an id, the stray calendar entry and the main calendar
                        // are looked up; only when the root, the stray entry and its calendarId
                        // all exist is visibility under the root updated and a full-refresh
                        // broadcast sent.
                        QuatefenContract.StrayCalendar parent = CalendarRepository.findStrayCalendar(context, ServiceType.PROFILE_PASSPORT, viewCalendar.syncId);
                        QuatefenContract.Calendar rootCalendar = CalendarRepository.findMainCalendar(context);
                        CalendarId rootCalendarId = rootCalendar == null? null: new CalendarId(rootCalendar);
                        if(rootCalendarId != null && parent != null && parent.calendarId != null) {
                            // The parent id combines the viewed calendar's source type with the
                            // stray entry's calendar id.
                            CalendarId parentCalendarId = new CalendarId(viewCalendar.sourceType, parent.calendarId);
                            CalendarSetUtil.updateVisibility(context, rootCalendarId, parentCalendarId, null, true);
                            QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.FULL_REFRESH"));
                        }
                    }

                    // Null and false are both reported as failure in onPostExecute, so any
                    // exception below has the same outcome as a calendar that was not queued.
                    return CalendarRepository.findStrayCalendarRowId(context, ServiceType.PROFILE_PASSPORT, viewCalendar.syncId) != null;
                } catch (Exception e) {
                    // Any exception is only logged in debug builds, and the flow falls through to
                    // the null return, which means failure.
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to save. (Profile Passport Calendar)", e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // 保存結果チェック
                final FragmentActivity activity = getActivity();
                // The result is applied only while both the activity and the fragment are still
                // available; otherwise it is dropped.
                final Fragment fragment = getFragment();
                if(activity != null && fragment != null) {
                    // A null result (no activity, no external id, or an exception) and false (not
                    // queued) both show the save-failure dialog.
                    if (result == null || !result) {
                        // 保存失敗メッセージ
                        ActivityUtils.postEvent(activity, JAlertDialogFragment.newInstance(fragment, 2, new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.error)
                                .setMessageId(R.string.pp__error_failed_register_calendar)
                                .setPositiveButton(R.string.ok)
                                .setCancelable(false)
                        ));
                    } else {
                        // 保存成功
                        updateFinishedState(true);
                        // Finished is stored before redrawing so that a later close returns
                        // RESULT_OK with the calendar and a rotation restores the registered view.
                        reshowCalendar(true);
                    }
                }
            }
        }.execute();
    }
}
