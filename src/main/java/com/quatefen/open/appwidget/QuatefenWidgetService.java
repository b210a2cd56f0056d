/*
 * Background job service that refreshes every placed widget at once. refreshAll schedules a
 * WIDGET_REFRESH_ALL job on this service, and onHandleJob maps the job id back to an action.
 * refreshWidgets applies the active calendar, then schedules one update job per widget type that
 * has placed instances, carrying their ids. Other job ids are only logged, and only in debug
 * builds.
 */
package com.quatefen.open.appwidget;

import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.JobCompat;
import com.quatefen.sdk_common.base.JobHandlerService;

/**
 * QuatefenWidgetの更新サービス
 *
 */
public class QuatefenWidgetService extends JobHandlerService {
	private static final String tag = QuatefenWidgetService.class.getSimpleName();

    private static final String actionPrefix = QuatefenWidgetService.class.getSimpleName() + ".action.";
    private static final String extraPrefix = QuatefenWidgetService.class.getSimpleName() + ".extra.";
    /** 全Widgetのリフレッシュ */
    public static final String refreshAllAction = actionPrefix + "ACTION_REFRESH_ALL_WIDGET";

    /**
     * Widgetを更新するようリクエストを行う
     * @param context
     */
	public static void refreshAll(Context context) {
	    // Carries no widget ids; refreshWidgets looks them up itself.
	    JobCompat.newJobBuilder(context, QuatefenWidgetService.class, QuatefenConstants.IntentAction.WIDGET_REFRESH_ALL.id).scheduleImmediately(context);
	}

    /**
     * コンストラクタ
     */
    public QuatefenWidgetService() {
        super("QuatefenWidgetService", Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * 初期化処理を行う。
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.installCrashHandler(this);

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * ジョブの処理を行う。
     */
    @Override
    protected boolean onHandleJob(JobParameters jobParameters, JobToken jobToken) {
        // The job id doubles as the action id, so the id chosen in refreshAll selects the case
        // here.
        QuatefenConstants.IntentAction action = QuatefenConstants.IntentAction.fromId(jobParameters.getJobId());
        switch (action) {
            case WIDGET_REFRESH_ALL:
                refreshWidgets();
                break;
            default:
                if (AppBuildConfig.DEBUG) {
                    Log.d(tag, String.format("Unknown intent action (%s)", action.name()));
                }
                break;
        }
        // Returns true for known and unknown actions alike.
        return true;
    }

    /**
     * Widgetを更新する
     */
    private void refreshWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // The three arrays are parallel: index i pairs a provider with the service and job action
        // that redraw its widgets, so a new widget type needs an entry at the same index in each
        // array.
        Class<? extends QuatefenWidgetProvider>[] providerList = new Class[] {
                QuatefenWidgetCalendarProvider.class,
                QuatefenWidgetListProvider.class,
        };
        Class<? extends BaseWidgetService>[] serviceList = new Class[] {
                QuatefenWidgetCalendarProvider.MyService.class,
                QuatefenWidgetListProvider.MyService.class,
        };
        QuatefenConstants.IntentAction[] serviceActions = new QuatefenConstants.IntentAction[] {
                QuatefenConstants.IntentAction.WIDGET_CALENDAR_UPDATE,
                QuatefenConstants.IntentAction.WIDGET_LIST_UPDATE,
        };
        // The active calendar is applied once, before any update job is scheduled.
        CalendarId calendarId = GeneralSettings.getInstance().getActiveCalendarId();
        QuatefenApplication.getInstance().applyCalendar(calendarId);
        for (int i=0; i<providerList.length; ++i) {
            Class<? extends QuatefenWidgetProvider> provider = providerList[i];
            Class<? extends BaseWidgetService> service = serviceList[i];
            QuatefenConstants.IntentAction action = serviceActions[i];
            // Ids are looked up per provider component; a widget type with no placed widgets gets
            // no job.
            int[] appWidgetIds = manager.getAppWidgetIds(
                    new ComponentName(this, provider));
            if (appWidgetIds == null || appWidgetIds.length <= 0) {
                // ウィジェットがない場合は次へ
                continue;
            }
            // Widget更新をリクエストする
            JobCompat.newJobBuilder(this, service, action.id).putIntArray("appWidgetIds", appWidgetIds).scheduleImmediately(this);
        }
    }
}
