/*
 * Fragment that lists device calendars so the user can pick one as the active Google calendar, or
 * clear the choice. loadCalendars reads calendars in a background AsyncTask, only when both
 * calendar permissions are granted, and binds them to a CalendarListAdapter that borders the row
 * matching calendarId. A row click or the rescission button calls saveCalendarSelection, which
 * writes calendar set rows in the background and then, on the main thread, updates
 * GeneralSettings, applies the calendar, broadcasts a side menu change and posts the result to the
 * activity. A calendar whose rowId is zero or less signals that all Google calendar set data is to
 * be cleared. calendarId is kept across recreation under the "calendar_id" key.
 */
package com.quatefen.open;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.calendarset.CalendarSetUtil;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GoogleCalendarSelectFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "";

    private List<GcalContract.Calendar> calendars;
    private JListView listView;
    private JButton rescissionButton;
    /**
     * Row id of the currently selected calendar, used to border its list row; null when none is
     * selected.
     */
    private Long calendarId;

    /**
     * The title is stored as a string resource id; calendar_id is put only when non-null, so a
     * missing key stands for no selection.
     */
    public static GoogleCalendarSelectFragment newInstance(Long calendarId) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.google_calendar_select__title);
        if(calendarId != null) {
            args.putLong("calendar_id", calendarId);
        }

        GoogleCalendarSelectFragment fragment = new GoogleCalendarSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_calendar_list, container, false);
        listView = (JListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        rescissionButton = (JButton)view.findViewById(R.id.rescission);
        // The rescission (clear selection) button is shown and wired only when GcalEventConverter
        // is available.
        if(GcalEventConverter.isAvailable()) {
            rescissionButton.setVisibility(View.VISIBLE);
            rescissionButton.setOnClickListener(this);
        } else {
            rescissionButton.setVisibility(View.GONE);
        }

        Bundle args = getArguments();
        Long cid = null;
        // Saved state wins over arguments; a saved state without the key sets calendarId to null
        // even when the arguments had one.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("calendar_id")) {
                cid = Long.valueOf(savedInstanceState.getLong("calendar_id"));
            }
            this.calendarId = cid;
        } else if(args != null) {
            if(args.containsKey("calendar_id")) {
                cid = Long.valueOf(args.getLong("calendar_id"));
            }
            this.calendarId = cid;
        }
        ToolbarBinder.bindDefault(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts after the view exists because onPostExecute sets the adapter on listView.
        loadCalendars();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written for a null id, matching how onCreateView reads a missing key as null.
        if(calendarId != null) {
            outState.putLong("calendar_id", calendarId.longValue());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GcalContract.Calendar calendar = (GcalContract.Calendar) parent.getItemAtPosition(position);
        // Rows without an item are ignored.
        if(calendar == null) {
            return;
        }
        saveCalendarSelection(calendar);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.rescission: {
                GcalContract.Calendar calendar = new GcalContract.Calendar();
                // rowId -1 is the marker saveCalendarSelection reads as clearing the Google
                // selection.
                calendar.rowId = -1L;
                saveCalendarSelection(calendar);
                break;
            }
            default: break;
        }
    }

    protected void loadCalendars() {
        // A weak reference keeps the background task from holding the activity; if it has been
        // collected the task returns null.
        final WeakReference<Context> contextRef = new WeakReference<Context>(getActivity());
        new AsyncTask<Void, Void, List<GcalContract.Calendar>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<GcalContract.Calendar> doInBackground(Void... params) {
                Context context = contextRef.get();
                if(context == null) {
                    return null;
                }

                List<GcalContract.Calendar> result = new ArrayList<GcalContract.Calendar>();
                EntityCursor<GcalContract.Calendar> cursor = null;
                // Without both permissions the task returns an empty list, not null, so the list
                // simply shows no rows.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
                    try {
                        cursor = CalendarLoader.queryCalendars(context);
                        // A null cursor leaves the result empty; the cursor is closed in finally
                        // even if reading an entity fails.
                        while(cursor != null && cursor.moveToNext()) {
                            GcalContract.Calendar calendar = cursor.getEntity();
                            result.add(calendar);
                        }
                    } finally {
                        if(cursor != null) {
                            cursor.close();
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<GcalContract.Calendar> result) {
                super.onPostExecute(result);
                // The adapter is built from the new result and the current calendarId, so the
                // bordered row follows the selection known at that moment.
                calendars = result;
                CalendarListAdapter adapter = new CalendarListAdapter(getActivity(), result, calendarId);
                listView.setAdapter(adapter);
            }
        }.execute();
    }

    private void saveCalendarSelection(final GcalContract.Calendar calendar) {
        // Both the activity and the fragment are held weakly so a finished save does nothing once
        // either is gone.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        new AsyncTask<Void, Void, GcalContract.Calendar>() {
            @Override
            protected GcalContract.Calendar doInBackground(Void... params) {
                FragmentActivity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }
                try {
                    // Clear path: in one batch, deletes tag, subset and set rows whose service_id
                    // is the Google calendar type, children before the set table.
                    if(calendar.rowId <= 0) {
                        BatchBuilder b = DaoManager.newBatch();
                        b.addClassWhere(QuatefenContract.CalendarSubSetTag.class, "service_id=?", SqlUtils.valuesToStringArray(new Object[]{com.quatefen.sdk_common.model.CalendarType.GOOGLE_CALENDARS.value()}));
                        b.addClassWhere(QuatefenContract.CalendarSubSet.class, "service_id=?", SqlUtils.valuesToStringArray(new Object[]{com.quatefen.sdk_common.model.CalendarType.GOOGLE_CALENDARS.value()}));
                        b.addClassWhere(QuatefenContract.CalendarSet.class, "service_id=?", SqlUtils.valuesToStringArray(new Object[]{com.quatefen.sdk_common.model.CalendarType.GOOGLE_CALENDARS.value()}));
                        b.applyBatch(activity.getContentResolver(), QuatefenContract.authority);
                    } else {
                        CalendarId cid = new CalendarId(calendar);
                        QuatefenContract.CalendarSet set = CalendarSetUtil.findCalendarSetFor(activity, cid);
                        // With no existing set, inserts a visible set and a visible subset with
                        // colour 0 in one batch, giving the subset calendar_set_id 0 as extra
                        // values.
                        if(set == null) {
                            BatchBuilder b = DaoManager.newBatch();
                            QuatefenContract.CalendarSet newSet = new QuatefenContract.CalendarSet();
                            newSet.visible = true;
                            newSet.calendarId = cid.calendarValue;
                            newSet.serviceId = cid.type.value();
                            b.addEntity(newSet);
                            QuatefenContract.CalendarSubSet newSubSet = new QuatefenContract.CalendarSubSet();
                            newSubSet.visible = true;
                            newSubSet.calendarId = cid.calendarValue;
                            newSubSet.serviceId = cid.type.value();
                            newSubSet.color = 0;
                            ContentValues cv = new ContentValues();
                            cv.put("calendar_set_id", Integer.valueOf(0));
                            b.addEntityValues(newSubSet, cv);
                            b.applyBatch(activity.getContentResolver(), QuatefenContract.authority);
                        } else {
                            // With an existing set, finds its subset for this calendar and marks
                            // the calendar visible, then updates visibility using the subset's
                            // service and row id.
                            QuatefenContract.CalendarSubSet subSet = CalendarSetUtil.findCalendarSubSetFor(activity, set.rowId.longValue(), cid);
                            CalendarId selected = new CalendarId(subSet.serviceId, subSet.rowId);
                            CalendarSetUtil.setVisibility(activity, cid, true);
                            CalendarSetUtil.updateVisibility(activity, cid, selected, null, true);
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged only in debug builds and returns null, so
                    // onPostExecute makes no settings changes.
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to save gcal Calendar Set.", e);
                    }
                    return null;
                }
                return calendar;
            }

            @Override
            protected void onPostExecute(GcalContract.Calendar result) {
                super.onPostExecute(result);

                FragmentActivity activity = activityRef.get();
                Fragment fragment = fragmentRef.get();
                if(activity == null || fragment == null) {
                    return;
                }
                if(result != null) {
                    CalendarId id;
                    // When clearing, both active ids are reset and the active calendar id is then
                    // read back from GeneralSettings to decide what to apply.
                    if(result.rowId <= 0) {
                        GeneralSettings.getInstance().setActiveGoogleCalendarId(null);
                        GeneralSettings.getInstance().setActiveCalendarId(null);
                        id = GeneralSettings.getInstance().getActiveCalendarId();
                    } else {
                        id = new CalendarId(result);
                    }
                    // The chosen id is applied app-wide, the side menu is told to refresh by
                    // broadcast, and the activity gets the result through postEvent.
                    QuatefenApplication.getInstance().applyCalendar(id);
                    QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.SIDEMENU_CHANGED"));
                    ActivityUtils.postEvent(activity, result);
                }
            }
        }.execute();
    }

    /**
     * List adapter that shows each calendar's account type and owner account and borders the row
     * whose rowId equals the selected calendarId.
     */
    private static class CalendarListAdapter extends ListAdapterBase<GcalContract.Calendar> {
        private final Long calendarId;
        public CalendarListAdapter(Context context, List<GcalContract.Calendar> data, Long calendarId) {
            super(context, data);
            this.calendarId = calendarId;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are list positions, not calendar row ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view is reused only if its view-holder tag holds a ViewHolder; anything
            // else is inflated again.
            if(convertView == null
                    || !(convertView.getTag(R.id.vtag_view_holder) instanceof ViewHolder)) {
                LayoutInflater inflater = this.getInflater();
                convertView = inflater.inflate(R.layout.item_gcal_select_list, null, false);

                holder = new ViewHolder();
                holder.nameView = (JTextView)convertView.findViewById(R.id.name);
                holder.accountView = (JTextView)convertView.findViewById(R.id.account);

                convertView.setTag(R.id.vtag_view_holder, holder);

            } else {
                holder = (ViewHolder)convertView.getTag(R.id.vtag_view_holder);
            }

            GcalContract.Calendar calendar = getItem(position);
            // 名前
            if(holder.nameView != null) {
                if(calendar != null) {
                    // The name line shows accountType, and the account line below shows
                    // ownerAccount; a null item shows empty text.
                    holder.nameView.setText(calendar.accountType);
                } else {
                    holder.nameView.setText("");
                }
            }
            // アカウント
            if(holder.accountView != null) {
                if(calendar != null) {
                    holder.accountView.setText(calendar.ownerAccount);
                } else {
                    holder.accountView.setText("");
                }
            }

            ToolbarBinder.bind(convertView, parent, null, null, null, true);
            // 選択中のカレンダーを示す背景指定
            Drawable background = convertView.getBackground();
            // Only a CellStateDrawable background can show the border; it is set when rowId equals
            // calendarId by a null-safe comparison, so a null calendarId borders no row.
            if(background instanceof CellStateDrawable) {
                ((CellStateDrawable) background).bordered = calendar != null
                        && ValueUtils.equalsNullable(calendar.rowId, calendarId);
            }

            return convertView;
        }

        private class ViewHolder {
            public JTextView nameView;
            public JTextView accountView;
        }
    }
}
