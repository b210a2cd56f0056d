/*
 * Lists the user's calendars, each with a check box, and lets the user switch notifications on or
 * off per calendar, writing each change straight to GeneralSettings. The calendars are loaded on a
 * background AsyncTask as four queries merged into one cursor. When the task finishes, the ids
 * whose notification setting is on are copied into selectedIds, and then the cursor is handed to
 * the adapter. selectedIds is the shared state: bindView reads it to set the check boxes, and
 * onItemClick flips both it and the stored setting before redrawing. The task holds only weak
 * references to the adapter and the activity, and onDestroyView detaches the cursor from the
 * adapter.
 */
package com.quatefen.open.dialog;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.widget.CursorAdapterBase;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * カレンダー通知設定ダイアログ
 *
 */
public class NotificationSettingDialog extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private JButton cancelButton;
    private ListView listView;

    /**
     * Row ids of calendars whose notifications are on; filled from settings after loading and kept
     * in step with settings by onItemClick.
     */
    private final HashSet<Long> selectedIds = new HashSet<>();

    /**
     * インスタンス取得
     * @param target ターゲットFragment
     * @return インスタンス
     */
    public static NotificationSettingDialog newInstance(android.support.v4.app.Fragment target) {
        final Bundle b = new Bundle();
        b.putInt("title", R.string.notification_setting);
        NotificationSettingDialog fragment = new NotificationSettingDialog();
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_setting, container, false);
        cancelButton = (JButton) view.findViewById(R.id.cancel);
        listView = (ListView) view.findViewById(R.id.list);

        cancelButton.setOnClickListener(this);

        listView.setOnItemClickListener(this);
        // The adapter starts without a cursor; loadCalendars later finds it through the list view
        // and gives it one.
        listView.setAdapter(new CalendarAdapter(getActivity()));

        loadCalendars();
        return view;
    }

    private void loadCalendars() {
        ListAdapter adapter = listView.getAdapter();
        // With any adapter other than CalendarAdapter, nothing is loaded.
        if(adapter instanceof CalendarAdapter) {
            // Weak references keep the pending task from holding the adapter and activity
            // reachable if the view goes away before the query returns.
            WeakReference<CalendarAdapter> adapterRef = new WeakReference<>((CalendarAdapter) adapter);
            WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
            new AsyncTask<Void, Void, EntityCursor<QuatefenContract.Calendar>>() {

                @Override
                protected EntityCursor<QuatefenContract.Calendar> doInBackground(Void... params) {
                    return queryCalendars(params);
                }

                @Override
                protected void onPostExecute(EntityCursor<QuatefenContract.Calendar> calendars) {
                    onCalendarsLoaded(calendars);
                }

                protected EntityCursor<QuatefenContract.Calendar> queryCalendars(Void... params) {
                    Activity activity = activityRef.get();
                    // With the activity gone the task yields null; onCalendarsLoaded passes that
                    // on, restoreSelection skips it, and the adapter receives a null cursor.
                    if(activity == null) {
                        return null;
                    }

                    // The four blocks below share the same three leading arguments and the same
                    // writable-type filter, and differ only in their mine, main and invited
                    // conditions and their sort order. Their cursors are merged in this order,
                    // which fixes the order of rows in the list.
                    List<Cursor> cursorList = new ArrayList<Cursor>();
                    CalendarDao dao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
                    {
                        // Arguments bind in order: the national-holiday type for type<>?, the
                        // false value for the next two placeholders, then whatever inClause
                        // appends for the writable types.
                        List<Object> arguments = new ArrayList<>();
                        arguments.add(SourceType.NATIONAL_HOLIDAY.value());
                        arguments.add(SqlUtils.booleanToInt(false));
                        arguments.add(SqlUtils.booleanToInt(false));
                        // First group: mine and main both differ from the false value; sorted by
                        // referred ascending, the only group not sorted descending.
                        String selection = "type<>? AND mine<>? AND main<>? AND "
                                + SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, arguments);
                        cursorList.add(dao.query(activity, dao.getContentUri(), selection,
                                SqlUtils.toStringArray(arguments),
                                "referred"));
                    }
                    {
                        List<Object> arguments = new ArrayList<>();
                        arguments.add(SourceType.NATIONAL_HOLIDAY.value());
                        arguments.add(SqlUtils.booleanToInt(false));
                        arguments.add(SqlUtils.booleanToInt(false));
                        // Second group: mine differs from false and main equals false, most
                        // referred first.
                        String selection = "type<>? AND mine<>? AND main=? AND "
                                + SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, arguments);
                        cursorList.add(dao.query(activity, dao.getContentUri(), selection,
                                SqlUtils.toStringArray(arguments),
                                "referred DESC"));
                    }
                    {
                        List<Object> arguments = new ArrayList<>();
                        arguments.add(SourceType.NATIONAL_HOLIDAY.value());
                        arguments.add(SqlUtils.booleanToInt(false));
                        arguments.add(SqlUtils.booleanToInt(false));
                        // Third group: mine equals false and invited differs from false.
                        String selection = "type<>? AND mine=? AND invited<>? AND "
                                + SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, arguments);
                        cursorList.add(dao.query(activity, dao.getContentUri(), selection,
                                SqlUtils.toStringArray(arguments),
                                "referred DESC"));
                    }
                    {
                        List<Object> arguments = new ArrayList<>();
                        arguments.add(SourceType.NATIONAL_HOLIDAY.value());
                        arguments.add(SqlUtils.booleanToInt(false));
                        arguments.add(SqlUtils.booleanToInt(false));
                        // Fourth group: mine and invited both equal the false value.
                        String selection = "type<>? AND mine=? AND invited=? AND "
                                + SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, arguments);
                        cursorList.add(dao.query(activity, dao.getContentUri(), selection,
                                SqlUtils.toStringArray(arguments),
                                "referred DESC"));
                    }
                    // MergeCursor concatenates the four results in list order, and wrap lets each
                    // row be read as a Calendar entity through the DAO's handler.
                    return EntityCursor.wrap(new MergeCursor(cursorList.toArray(new Cursor[cursorList.size()])), dao.getHandler());
                }

                protected void onCalendarsLoaded(EntityCursor<QuatefenContract.Calendar> calendars) {
                    CalendarAdapter adapter = adapterRef.get();
                    if(adapter == null) {
                        // Skip update.
                        return;
                    }

                    // The selection is rebuilt before changeCursor so the first bind already shows
                    // the saved check states. restoreSelection leaves the cursor past its last
                    // row, but CursorAdapter moves to each row itself when binding.
                    restoreSelection(calendars);
                    adapter.changeCursor(calendars);
                }
            }.execute();
        }
    }

    private void restoreSelection(EntityCursor<QuatefenContract.Calendar> calendars) {
        // A null cursor ends the loop at once and leaves selectedIds unchanged.
        while(calendars != null && calendars.moveToNext()) {
            QuatefenContract.Calendar calendar = calendars.getEntity();
            if(GeneralSettings.getInstance().isCalendarNotificationEnabled(calendar.rowId)) {
                selectedIds.add(calendar.rowId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button is handled; any other view, or a null view, does nothing.
        int id = (v == null ? -1 : v.getId());
        if(id == R.id.cancel) {
            // Cancel.
            onDismiss(getDialog());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        if(adapter instanceof CalendarAdapter) {
            CalendarAdapter calendarAdapter = (CalendarAdapter) adapter;
            // getCalendar moves the adapter's cursor to this position; it returns null when the
            // adapter holds no entity cursor, and the tap is then ignored.
            QuatefenContract.Calendar calendar = calendarAdapter.getCalendar(position);
            if(calendar != null) {
                Long calendarId = calendar.rowId;
                GeneralSettings settings = GeneralSettings.getInstance();
                // The current state is taken from selectedIds, not from settings, and the setting
                // is written as its inverse: tapping an unchecked row writes true and adds the id,
                // and the redraw then checks its box.
                boolean enabled = selectedIds.contains(calendarId);
                settings.setCalendarNotificationEnabled(calendarId, !enabled);
                if(!enabled) {
                    // Select.
                    selectedIds.add(calendarId);
                } else {
                    // Deselect.
                    selectedIds.remove(calendarId);
                }

                // Redraws the rows so bindView reads selectedIds again.
                calendarAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the cursor from the adapter before super.onDestroyView(). CursorAdapter.changeCursor closes
        // the cursor it replaces.
        ListAdapter adapter = listView.getAdapter();
        if(adapter instanceof CursorAdapter) {
            ((CursorAdapter) adapter).changeCursor(null);
        }
        super.onDestroyView();
    }

    /**
     * A non-static inner class, so bindView can read the dialog's selectedIds directly.
     */
    private class CalendarAdapter extends CursorAdapterBase {

        public CalendarAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return resolveInflater(context).inflate(R.layout.item_select_check, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Rows are filled only from entity cursors; with any other cursor the title and box
            // stay as inflated, but the toolbar binding below still runs.
            if(cursor instanceof EntityCursor) {
                QuatefenContract.Calendar entity = ((EntityCursor<QuatefenContract.Calendar>)cursor).getEntity();
                Long calendarId = entity.rowId;
                String calendarName = entity.name;

                // The title view id comes from another library's R class; if the view is missing,
                // the name is skipped.
                TextView textTitle = (TextView) view.findViewById(com.salesforce.androidsdk.R.id.title);
                if (textTitle != null) {
                    textTitle.setText(calendarName);
                }

                // The check state comes from selectedIds alone, so the set must be updated before
                // notifyDataSetChanged for a tap to show.
                boolean selected = selectedIds.contains(calendarId);
                JCheckBox checkBox = (JCheckBox) view.findViewById(R.id.check);
                if(checkBox != null) {
                    checkBox.setChecked(selected);
                }
            }

            ToolbarBinder.bindDefault(view);
        }

        public QuatefenContract.Calendar getCalendar(int position) {
            Cursor cursor = getCursor();
            if(cursor  instanceof  EntityCursor) {
                EntityCursor<QuatefenContract.Calendar> entityCursor =
                        (EntityCursor<QuatefenContract.Calendar>) cursor;
                // Positions the same cursor the adapter binds from, so the entity read is the one
                // shown at that list position.
                entityCursor.moveToPosition(position);
                return entityCursor.getEntity();
            }
            return null;
        }
    }
}
