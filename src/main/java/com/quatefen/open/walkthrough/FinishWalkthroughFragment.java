/*
 * Shows the last walkthrough step, whose finish button runs the completion work once. The tap logs
 * tutorial completion to three analytics services and starts a background task. The task sets
 * visibility for each calendar returned by the calendar DAO query and, when both calendar
 * permissions are held and Google sync is on, for each Google calendar; it then applies the active
 * calendar. When the task ends, a finish listener on the target fragment or the activity is told,
 * or else the activity is finished. isComplete and isEmpty return false here, so canProceed and
 * isReady report false while canSkip reports true.
 */
package com.quatefen.open.walkthrough;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.analytics.GoogleAnalyticsHelper;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.calendarset.CalendarSetUtil;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * 完了
 */
public class FinishWalkthroughFragment extends BaseFragment implements View.OnClickListener, WalkthroughCallbacks.StepValidator, WalkthroughCallbacks.StepStateChecker {
    /** Finish button */
    private JButton finishButton;

	/** Logging tag */
	private static final String TAG = "d";

    /** True if finished */
    private boolean finished;

    /**
     * Create a instance of this fragment.
     * @return fragment instance
     */
    public static FinishWalkthroughFragment newInstance() {
        // The arguments bundle is empty, but it is attached so that getArguments returns non-null.
        Bundle arguments = new Bundle();
        FinishWalkthroughFragment instance = new FinishWalkthroughFragment();
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough_finish, container, false);
        getArguments();

        this.finishButton = (JButton) view.findViewById(R.id.finish);
        finishButton.setOnClickListener(this);

        // Setup header image
        ImageLoader.getInstance().request(getActivity(), CacheStore.ImageSourceType.QUATEFEN_RES, new CacheStore.DrawableResource(R.drawable.walkthrough_finish));
        ((FitImageView)view.findViewById(R.id.image)).setImageResource(R.drawable.pasona_header_logo);

        return view;
    }

    @Override
    public boolean canProceed() {
        // isEmpty returns false, so the walkthrough sees this step as unable to proceed, and
        // isReady is false through isComplete; only canSkip is true.
        return isEmpty();
    }

    @Override
    public boolean canSkip() {
        return isValid();
    }

    @Override
    public boolean isReady() {
        return isComplete();
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, matches no case and is ignored.
        int id = v == null ? -1 : v.getId();
        switch (id) {
            case R.id.finish: {
                // The unsynchronized check returns fast on repeat taps, and the synchronized
                // re-check lets only one caller set the flag and run the completion. The flag is
                // never reset, so finishing happens once per fragment instance.
                if (finished) return;
                synchronized (this) {
                    if (finished) {
                        return;
                    }
                    finished = true;
                }
                // Send event
                FlurryManager.getInstance().sendLogEvent("tutorial_complete");
                GoogleAnalyticsHelper.getInstance().sendCategoryEvent("tutorial_complete");
                FirebaseAnalyticsManager.getInstance().sendCategoryEvent("tutorial_complete");

                // Finish
                finishTutorial();
                break;
            }
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Finishing tutorial
     */
    private void finishTutorial() {
        // The target fragment is held weakly so the pending task does not keep it alive; the
        // reference may be empty by the time the task ends.
        final WeakReference<Object> wr = new WeakReference<Object>(getTargetFragment());
        new DialogAsyncTask<Void, Void, Void>(getActivity(), this) {
            @Override
            protected Void doInBackground(Void... params) {
                QuatefenApplication application = QuatefenApplication.getInstance();
                try {
                    // The active calendar id is read once and passed to every visibility update,
                    // so all calendars are set relative to the same active calendar.
                    CalendarId defaultCalendarId = GeneralSettings.getInstance().getActiveCalendarId();

                    {
                        // Update visibility of every Quatefen calendar
                        CalendarDao dao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
                        EntityCursor<QuatefenContract.Calendar> c = null;
                        try {
                            // One entity is reused: writeEntity overwrites it for each row before
                            // a new CalendarId is built from it.
                            QuatefenContract.Calendar entity = new QuatefenContract.Calendar();
                            c = dao.query(application, null, null, null);
                            while (c != null && c.moveToNext()) {
                                c.writeEntity(entity);
                                CalendarSetUtil.updateVisibility(
                                        application,
                                        defaultCalendarId,
                                        new CalendarId(entity),
                                        null,
                                        true
                                );
                            }
                        } finally {
                            // The cursor is closed in finally even if an update throws, skipping
                            // one that is null or already closed.
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }
                        }
                    }

                    // Both read and write calendar permissions are required. Without them, or with
                    // Google sync off, Google calendars are left untouched.
                    boolean googleRequested = ContextCompat.checkSelfPermission(application, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(application, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
                    if (googleRequested) {
                        if (GcalEventConverter.isAvailable()) {
                            EntityCursor<GcalContract.Calendar> c = null;
                            try {
                                GcalContract.Calendar entity = new GcalContract.Calendar();
                                c = CalendarLoader.queryCalendars(application);
                                while (c != null && c.moveToNext()) {
                                    c.writeEntity(entity);
                                    CalendarSetUtil.updateVisibility(
                                            application,
                                            defaultCalendarId,
                                            new CalendarId(entity),
                                            null,
                                            true
                                    );
                                }
                            } finally {
                                if (c != null && !c.isClosed()) {
                                    c.close();
                                }
                            }
                        }
                    }

                    // The active calendar is applied only after all visibility updates have run.
                    QuatefenApplication.getInstance().applyCalendar(defaultCalendarId);
                } catch (Throwable t) {
                    // Any failure, errors included, is swallowed and logged only in debug builds.
                    // The task still returns null, so the post-execute step always runs.
                    if (AppBuildConfig.debugEnabled) {
                        Log.d(TAG, "Failed to initialized calendar sets.", t);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onFinishInitialized calls the superclass post-execute itself, so it is not
                // called here as well.
                onFinishInitialized(aVoid);
            }

            /**
             * Post process of finish.
             * @param aVoid void result
             */
            protected void onFinishInitialized(Void aVoid) {
                super.onPostExecute(aVoid);
                // The listener is chosen in order: a target fragment that implements the finish
                // listener, then the activity. Only if neither does is the activity finished, and
                // with no activity attached nothing happens.
                android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) wr.get();
                FragmentActivity activity = getActivity();
                if (fragment instanceof TutorialFragment.OnTutorialFinishListener) {
                    ((TutorialFragment.OnTutorialFinishListener) fragment).isShowHint();
                } else if (activity instanceof TutorialFragment.OnTutorialFinishListener) {
                    ((TutorialFragment.OnTutorialFinishListener) activity).isShowHint();
                } else if (activity != null) {
                    activity.finish();
                }
            }
        }.execute();
    }
}
