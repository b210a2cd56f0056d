/*
 * Checks the calendar and list widgets and their set-up screens. A widget test creates a widget on
 * the shadow manager, attaches provider info, then runs the provider's job service by hand. The
 * job parameters are built from the job that the provider must already have scheduled for that
 * widget. The results are read from the views the widget shows, and the list test also drives its
 * adapter service's row factory. The set-up tests check that settings are stored under a single
 * widget id, are dropped when the widget is deleted, and are only offered once the user has given
 * consent.
 */
package com.quatefen.open.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.providers.TestProviders;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.types.EntryKind;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * J15: placing a widget schedules its drawing job; the job builds the RemoteViews from the data
 * (the calendar bitmap, the event list rows).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Application app;
    /**
     * The shadow is used to create widgets, attach their info, and read back the views each widget
     * shows.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        com.quatefen.open.ProviderStartup.fresh(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void theCalendarWidgetDrawsTheMonthIntoItsImage() {
        // pendingJob later requires a scheduled job carrying this widget's id, so creating the
        // widget must already schedule the drawing job.
        int widgetId = widgets.createWidget(QuatefenWidgetCalendarProvider.class, R.layout.appwidget_calendar);
        // The widget gets the minimum size set in info.
        widgets.putWidgetInfo(widgetId, info(QuatefenWidgetCalendarProvider.class));

        QuatefenWidgetCalendarProvider.MyService service = Robolectric.buildService(QuatefenWidgetCalendarProvider.MyService.class).create().get();
        service.onHandleJob(pendingJob(QuatefenConstants.IntentAction.WIDGET_CALENDAR_UPDATE.id, widgetId), null);

        // The job must have set a bitmap drawable with a positive width on the image view.
        ImageView image = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void theListWidgetListsTheEventsOfTheCalendars() {
        long calendarId = TestProviders.insertCalendar(app, "Home");
        // the widget shows the calendar the app has open
        com.quatefen.open.define.CalendarId shown = new com.quatefen.open.define.CalendarId(CalendarType.QUATEFEN_CALENDARS, calendarId);
        com.quatefen.open.prefs.GeneralSettings.getInstance().setActiveCalendarId(shown);
        com.quatefen.open.calendarset.CalendarSetUtil.setVisibility(app, shown, true);
        for (com.quatefen.open.EventManager manager : com.quatefen.open.EventManager.getAll()) {
            manager.reset();       // as after switching calendars: the cached calendar map is dropped
        }
        // This is the only event inserted, and it falls today, so the list should show exactly one
        // event row.
        TestProviders.insertEventToday(app, calendarId, "Lunch with Ana", EntryKind.SCHEDULE);

        int widgetId = widgets.createWidget(QuatefenWidgetListProvider.class, R.layout.appwidget_list);
        widgets.putWidgetInfo(widgetId, info(QuatefenWidgetListProvider.class));
        QuatefenWidgetListProvider.MyService service = Robolectric.buildService(QuatefenWidgetListProvider.MyService.class).create().get();
        service.onHandleJob(pendingJob(QuatefenConstants.IntentAction.WIDGET_LIST_UPDATE.id, widgetId), null);
        // After the job has run, the widget's view contains the list view.
        assertNotNull(widgets.getViewFor(widgetId).findViewById(R.id.list));

        // the rows come from the adapter service the list is bound to
        Intent adapterIntent = new Intent(app, QuatefenWidgetListProvider.MyAdapterService.class);
        adapterIntent.setData(new Uri.Builder().scheme("widget").authority(String.valueOf(widgetId))
                .appendQueryParameter("width", "400").appendQueryParameter("height", "600").build());
        adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService adapterService = Robolectric.buildService(QuatefenWidgetListProvider.MyAdapterService.class).create().get();
        // The row factory is obtained from the adapter service with the same intent the list is
        // bound to.
        RemoteViewsService.RemoteViewsFactory rows = ReflectionHelpers.callInstanceMethod(adapterService, "onGetViewFactory",
                ReflectionHelpers.ClassParameter.from(Intent.class, adapterIntent));
        // onCreate runs before onDataSetChanged, which loads the rows, and only after both is
        // getCount read.
        rows.onCreate();
        rows.onDataSetChanged();
        assertTrue(rows.getCount() > 0);
        int eventRows = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            RemoteViews row = rows.getViewAt(i);
            // Only rows inflated from the event item layout are counted, so rows of any other
            // layout do not affect the total.
            if (row != null && row.getLayoutId() == R.layout.appwidget_item_list_item) {
                eventRows++;
            }
        }
        // One inserted event must give exactly one event row.
        assertEquals(1, eventRows);
    }

    @Test
    public void theSetUpScreenStoresTheSettingsOfItsWidgetOnly() {
        // Consent is granted here, so the set-up screen offers its settings button, unlike the
        // consent test below.
        com.quatefen.open.prefs.GeneralSettings.getInstance().putBoolean("consent_of_user", true);
        int first = widgets.createWidget(QuatefenWidgetListProvider.class, R.layout.appwidget_list);
        // A second widget is created so the test can show that its settings stay untouched.
        int second = widgets.createWidget(QuatefenWidgetListProvider.class, R.layout.appwidget_list);

        // the intent the launcher sends to configure a new widget
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.setClass(app, WidgetListConfigActivity.class);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first);
        WidgetListConfigActivity screen = Robolectric.buildActivity(WidgetListConfigActivity.class, configure).setup().get();
        // Clicking the settings button must store this widget's settings and finish the screen
        // with RESULT_OK.
        screen.findViewById(R.id.setting).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        java.util.Map<String, String> stored = BaseWidgetConfigFragment.loadSettings(app, first);
        assertNotNull(stored.get("display_types"));
        assertNotNull(stored.get("display_alpha"));
        // The second widget has no stored settings at all.
        assertTrue(BaseWidgetConfigFragment.loadSettings(app, second).isEmpty());

        // removing the widget drops its settings
        new QuatefenWidgetListProvider().onDeleted(app, new int[]{first});
        // After onDeleted, loading the first widget's settings returns an empty map.
        assertTrue(BaseWidgetConfigFragment.loadSettings(app, first).isEmpty());
    }

    @Test
    public void withoutTheUsersConsentTheSetUpScreenOnlyExplains() {
        // Without consent, the screen must not offer the settings button.
        com.quatefen.open.prefs.GeneralSettings.getInstance().putBoolean("consent_of_user", false);
        Intent configure = new Intent(app, WidgetCalendarConfigActivity.class);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        WidgetCalendarConfigActivity screen = Robolectric.buildActivity(WidgetCalendarConfigActivity.class, configure).setup().get();
        assertEquals(null, screen.findViewById(R.id.setting));
        android.support.v4.app.Fragment alert = screen.getSupportFragmentManager()
                .findFragmentByTag(com.quatefen.sdk_ui.dialog.JAlertDialogFragment.class.getName());
        assertNotNull(alert);
        // The dialog's message argument is the string resource id, boxed as an Integer.
        assertEquals(Integer.valueOf(R.string.appwidgets__error_not_agree_consents), alert.getArguments().get("message"));
    }

    private static AppWidgetProviderInfo info(Class<?> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new android.content.ComponentName(RuntimeEnvironment.getApplication(), provider);
        // The widget is given a minimum size of 250 by 180.
        info.minWidth = 250;
        info.minHeight = 180;
        return info;
    }

    /** The job the provider scheduled, as the system hands it to the service. */
    private JobParameters pendingJob(int jobId, int widgetId) {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is looked up by the update action's id, and a null result means the provider
        // never scheduled it.
        JobInfo job = scheduler.getPendingJob(jobId);
        assertNotNull(job);
        int[] ids = job.getExtras().getIntArray("appWidgetIds");
        assertNotNull(ids);
        // Only the last id in the job's appWidgetIds array has to be this widget.
        assertEquals(widgetId, ids[ids.length - 1]);
        // The JobParameters are built by reflection with the job's id and extras, and every other
        // argument is null, zero or false. The argument list must match a JobParameters
        // constructor on the platform the test runs against.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ReflectionHelpers.ClassParameter.from(android.os.IBinder.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, jobId),
                ReflectionHelpers.ClassParameter.from(android.os.PersistableBundle.class, job.getExtras()),
                ReflectionHelpers.ClassParameter.from(Bundle.class, new Bundle()),
                ReflectionHelpers.ClassParameter.from(android.content.ClipData.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(Uri[].class, null),
                ReflectionHelpers.ClassParameter.from(String[].class, null),
                ReflectionHelpers.ClassParameter.from(android.net.Network.class, null));
    }
}
