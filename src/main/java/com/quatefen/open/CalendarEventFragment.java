/*
 * Shared base for calendar screens that turns action requests, dialog choices and sync notices
 * into editor launches and manual syncs. onAction routes each ActionRequest type to a dialog, the
 * calendar editor or the event flows. The type chooser answers through onButtonClicked into
 * onNewEventTypeSelected, which feeds startEventEditor. Editors started here use request codes 4
 * and 7, and onActivityResult turns their results into ViewOptions handed to onOptionsChanged. The
 * syncing flag is changed only by onSync and read by startManualSync, so a manual request sees the
 * latest START_SYNC or FINISH_SYNC notice.
 */
package com.quatefen.open;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.base.AbstractRefillFragment;
import com.quatefen.open.calendars.CalendarEditActivity;
import com.quatefen.open.command.ActionRequest;
import com.quatefen.open.command.SyncRequest;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.FontDownloadDialog;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.service.QuatefenService;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.CalendarHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.JTime;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.auth.AccountData;
import com.quatefen.sdk_db.auth.AccountDataDao;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.pasonatquila.pasonamypage.R;

/**
 * カレンダー/イベントのフラグメント
 */
public abstract class CalendarEventFragment extends AbstractRefillFragment implements
        ActionRequest.ActionListener, SyncRequest.SyncListener, JAlertDialogFragment.ClickCallback {

    /**
     * True between a START_SYNC and the next FINISH_SYNC notice; it starts false, so a new
     * instance treats sync as idle until it receives a notice.
     */
    private boolean syncing = false;

    /**
     * Request code 4 comes from startEventEditor and 7 from the calendar creation started in
     * onAction. Each case rebuilds only the view parts flagged in its ViewOptions, and a result
     * code not listed for a case leaves the view untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4: {
                // イベント編集画面から
                if (resultCode == 4) {
                    onOptionsChanged(new ViewOptions().setShowAction(true));
                }
                break;
            }
            case 7: {
                // カレンダー編集画面から
                if (resultCode == 4) {
                    onOptionsChanged(new ViewOptions().setShowTitle(true));
                }
                break;
            }
            // This case refreshes for every result code, including a cancel.
            case 17: {
                onOptionsChanged(new ViewOptions().setShowHeader(true).setShowAction(true));
                break;
            }
            case 19: {
                // Three result codes share one refresh; any other result is ignored.
                if (resultCode == 5 || resultCode == 6 || resultCode == 4) {
                    onOptionsChanged(new ViewOptions().setShowAction(true));
                }
                break;
            }
            case 37: {
                if (resultCode == 6) {
                    onOptionsChanged(new ViewOptions().setShowTitle(true).setShowAction(true));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only dialog id 257, the type chooser built by showNewEventTypeDialog, is handled; actionId
     * there is the index of the tapped item.
     */
    @Override
    public void onButtonClicked(int dialogId, Bundle extras, DialogInterface which, int actionId) {
        switch (dialogId) {
            case 257: {
                // イベント種別選択ダイアログ
                onNewEventTypeSelected(actionId);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Types not listed fall to default and are only logged, and only in debug builds.
     */
    @Override
    public void onAction(ActionRequest action) {
        switch (action.getType()) {
            case SHOW_FONTDOWNLOAD:
                // Uses the app's own ActivityUtils for the network check but the sdk_ui
                // ActivityUtils to show the dialog; when offline nothing is shown.
                if(com.quatefen.open.util.ActivityUtils.isNetworkConnected(getActivity())) {
                    final FontDownloadDialog fd = FontDownloadDialog.newInstance(this);
                    ActivityUtils.showDialog(getActivity(), fd);
                }
                break;
            case SHOW_CREATE_CALENDAR:
                // Request code 7 matches the calendar case in onActivityResult.
                startActivityForResult(new Intent(getActivity(), CalendarEditActivity.class), 7);
                break;
            case ADD_NEW_EVENT:
                createNewEvent();
                break;
            case CHOICE_NEW_EVENT:
                showNewEventTypeDialog();
                break;
            case START_MANUAL_SYNC:
                startManualSync();
                break;
            default:
                if(AppBuildConfig.debugEnabled) {
                    Log.d(getClass().getSimpleName(), "Untreated actions. (" + action.getType() + ")");
                }
                break;
        }
    }

    /**
     * Passes a null kind with largeEdit true, so startEventEditor looks up a SCHEDULE calendar and
     * opens NewEditActivity without a kind extra.
     */
    protected void createNewEvent() {
        startEventEditor(null, true);
    }

    /**
     * イベント編集画面を開く
     * @param eventKind イベント種別（schedule=予定, task=タスク）
     */
    protected void startEventEditor(EntryKind eventKind, boolean largeEdit) {
        // Returns with no effect when the fragment is detached, since every intent and dialog
        // below needs an activity.
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // A null kind is looked up as SCHEDULE; calendarId is null when no editable calendar is
        // found.
        CalendarId calendarId = CalendarHelper.findEditableCalendar(activity, eventKind == null ? EntryKind.SCHEDULE : eventKind);
        Long calendarDefaultId = calendarId == null ? null : calendarId.calendarValue;
        // WORK_TIME may go on without a calendar because its branch below sends no calendar id;
        // every other kind needs one. The alert uses dialog id -1, which matches no case in
        // onButtonClicked, so closing it does nothing further.
        if(!EntryKind.WORK_TIME.equals(eventKind) && calendarDefaultId == null) {
            // カレンダーが存在しない
            ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(
                    this, -1
                    , new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.permissions__error_title)
                            .setMessage(activity.getString(R.string.permissions__error_event_creatable, activity.getString(R.string.calendar)))
                            .setPositiveButton(R.string.ok)
            ));
            return;
        }

        // Branch order decides the screen: a calendar accepted by isGoogleCalendar wins over the
        // kind, then a null kind, then large editing, then WORK_TIME, then the basic editor. Every
        // branch uses request code 4.
        if(GcalEventConverter.isGoogleCalendar(calendarId)){
            // Googleカレンダー
            Intent intent = new Intent(activity, NewEditActivity.class);
            // The selected day is a Julian day number; when present it becomes the begin time in
            // milliseconds, and when absent no begin extra is sent.
            Integer date = getSelectedDayNumber();
            if(date != null) {
                JTime startTime = new JTime();
                startTime.setJulianDay(date);
                intent.putExtra("begin", startTime.getMillisResolved(false));
            }
            intent.putExtra("calendar_id", calendarId);
            startActivityForResult(intent, 4);
        }else if(eventKind == null){
            // 種別を問わない
            Intent intent = new Intent(activity, NewEditActivity.class);
            Integer date = getSelectedDayNumber();
            if(date != null) {
                JTime startTime = new JTime();
                startTime.setJulianDay(date);
                intent.putExtra("begin", startTime.getMillisResolved(false));
            }
            intent.putExtra("calendar_id", calendarId);
            startActivityForResult(intent, 4);
        } else if (largeEdit && !EntryKind.DIARY.equals(eventKind)) {
            // 詳細編集画面
            Intent intent = new Intent(activity, NewEditActivity.class);
            Integer date = getSelectedDayNumber();
            if(date != null) {
                JTime startTime = new JTime();
                startTime.setJulianDay(date);
                intent.putExtra("begin", startTime.getMillisResolved(false));
            }
            // Only TASK gets a kind extra in the large editor; SCHEDULE and any other kind
            // reaching here are sent without one.
            if (EntryKind.TASK.equals(eventKind)) {
                // 種別指定（Taskのみ）
                intent.putExtra("arg_event_kind", EntryKind.TASK.value());
            }
            intent.putExtra("calendar_id", calendarId);
            startActivityForResult(intent, 4);
        } else if(EntryKind.WORK_TIME.equals(eventKind)) {
            // 勤務記録画面
            Intent intent = new Intent(activity, EventEditActivity.class);
            // WORK_TIME passes the raw Julian day under pasona_day instead of a begin time, and
            // sends no calendar id.
            intent.putExtra("arg_event_kind", eventKind.value());
            Integer date = getSelectedDayNumber();
            if(date != null) {
                intent.putExtra("pasona_day", date);
            }
            startActivityForResult(intent, 4);
        }else{
            // 基本イベント画面
            Intent intent = new Intent(activity, EventEditActivity.class);

            // Reached only with a non-null kind other than WORK_TIME, which the guard above
            // already required to have a calendar, so calendarId is non-null here.
            Integer date = getSelectedDayNumber();
            JTime startTime = new JTime();
            if(date != null) {
                startTime.setJulianDay(date);
            }else{
                // 日付指定がない場合は現在時刻
                startTime.setNow();
            }
            ViewEvent base = new ViewEvent();
            base.calendarId = calendarId.calendarValue;
            base.kind = eventKind.value();
            // A TASK gets no begin day; other kinds convert the start time back to a Julian day
            // with its GMT offset, so with no selected day they get today's.
            if(!EntryKind.TASK.equals(eventKind)) {
                base.beginDay = JTime.getJulianDay(startTime.getMillisResolved(false), startTime.gmtoff);
            }
            base.colorScheme = CalendarSystem.GREGORIAN.value();
            base.type = CalendarSource.QUATEFEN_EVENTS.value();
            base.beginTz = CalendarTime.getDefaultZoneId();

            intent.putExtra("calendar_id", calendarId);
            intent.putExtra("arg_event_base", base);
            intent.putExtra("arg_event_kind", eventKind.value());
            startActivityForResult(intent, 4);
        }
    }

    /**
     * イベント種別を選択するダイアログを表示
     */
    protected void showNewEventTypeDialog(){
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // 日記が編集可能な場合のみ選択可
        CalendarId calendarDefaultValue = GeneralSettings.getInstance().getActiveCalendarId();
        // The diary item is offered only when an active calendar id is set and
        // CalendarHelper.canEdit allows DIARY on it; with no active calendar it is hidden.
        boolean editableDiary = calendarDefaultValue != null ? CalendarHelper.canEdit(activity, EntryKind.DIARY, calendarDefaultValue) : false;
        // Item order must match onNewEventTypeSelected: index 0 is schedule, 1 task, 2 diary.
        // Hiding the diary drops only the last item, so the first two indexes stay put.
        ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(
                this, 257
                ,new JAlertDialogFragment.Builder().setTitleId(R.string.events__new_edit_title).setItems(
                editableDiary ? new String[] {getString(R.string.schedule), getString(R.string.task), getString(R.string.diary), } :
                        new String[] {getString(R.string.schedule), getString(R.string.task), }
        )));
    }

    /**
     * イベント種別選択結果ハンドラー
     * @param which 種別ID
     */
    protected void onNewEventTypeSelected(int which) {
        // Each known index also sends a click_new_event analytics event with the chosen kind; an
        // unknown index sends nothing and yields a null kind.
        EntryKind eventKind;
        switch(which) {
            case 0:
                eventKind = EntryKind.SCHEDULE;
                FlurryManager.getInstance().sendLogEventWithPairs("click_new_event", new String[][] {{"kind", AnalyticsEnums.EntryKind.SCHEDULE.value()}});
                break;
            case 1:
                eventKind = EntryKind.TASK;
                FlurryManager.getInstance().sendLogEventWithPairs("click_new_event", new String[][] {{"kind", AnalyticsEnums.EntryKind.TASK.value()}});
                break;
            case 2:
                eventKind = EntryKind.DIARY;
                FlurryManager.getInstance().sendLogEventWithPairs("click_new_event", new String[][] {{"kind", AnalyticsEnums.EntryKind.DIARY.value()}});
                break;
            default:
                eventKind = null;
        }
        // largeEdit is false, so a chosen kind opens the basic EventEditActivity unless the
        // calendar passes isGoogleCalendar, while a null kind still opens NewEditActivity.
        startEventEditor(eventKind, false);
    }

    /**
     * Only START_SYNC and FINISH_SYNC change the flag; other sync types leave it as is.
     */
    @Override
    public void onSync(SyncRequest sync) {
        SyncRequest.SyncType start = sync.getType();
        switch (start) {
            case START_SYNC:
                syncing = true;
                break;
            case FINISH_SYNC:
                syncing = false;
                break;
        }
    }

    private boolean isSyncing() {
        return syncing;
    }

    /**
     * 同期処理を開始
     */
    protected void startManualSync() {
        // Detached or offline calls return silently with no message.
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // ネットワークに接続されていない場合は同期しない
        if(!com.quatefen.open.util.ActivityUtils.isNetworkConnected(activity)){
            return;
        }

        // Checks the flag set by onSync; during a sync a REFRESH broadcast is sent first, and the
        // restore and sync requests below still follow.
        if(isSyncing()) {
            // 同期処理中の重複リクエスト
            if(AppBuildConfig.debugEnabled) {
                Log.d(this.getClass().getSimpleName(), "Duplicate manual synchronization requests.");
            }
            // 画面更新を配信
            QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.REFRESH"));
        }

        // The premium restore is started before the manual sync is scheduled.
        QuatefenService.startPremiumRestore(activity);

        // 手動同期を起動
        SyncScheduler.startManualSync(activity);

        // アカウントが登録されている場合のみ表示
        AccountDataDao accountDao = (AccountDataDao) DaoManager.getDao(AccountData.class);
        // The start toast appears only when an account row whose type equals
        // QuatefenConstants.APP_KEY exists; without one the sync is still requested but nothing is
        // shown.
        AccountData account = accountDao.findFirst(getActivity(), "type=?", SqlUtils.valuesToStringArray(new Object[]{QuatefenConstants.APP_KEY}), null);
        if(account != null) {
            Toast.makeText(activity, R.string.started_synchronizing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the container content with a new MainFragment; getActivity() is used without a null
     * check, so this must run while the fragment is attached.
     */
    public void showMainView(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, MainFragment.newInstance());
        ft.commit();
    }

}
