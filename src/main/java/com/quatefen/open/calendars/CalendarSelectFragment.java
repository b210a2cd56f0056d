/*
 * Shows a single-choice list of calendars to pick from, built from the app's own calendar table
 * and, when available, from Google calendars in the device calendar provider. After the view is
 * inflated, onViewCreated starts loadCalendars, which uses the parent fragment or the hosting
 * activity to decide which sources to query. It then runs the queries on a background AsyncTask
 * and merges the results into one cursor. The merged cursor reaches CalendarCursorAdapter on the
 * main thread, and its bindView builds each row's display name and checks the radio of the row
 * matching selectedCalendarId. onDestroyView detaches the cursor and drops listView, so a load
 * that finishes afterwards closes its cursor instead of showing it.
 */
package com.quatefen.open.calendars;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.open.base.DataHashFragment;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.adapter.CalendarColorListAdapter;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.a.AccessLevel;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.EntryType;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.CursorAdapterBase;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CalendarSelectFragment extends DataHashFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "CalendarSelectFragment";

    private int selectedIndex = -1;
    private JOptionButton optionButton;
    private ListView listView;
    private JButton okButton;

    /**
     * Marker interface: when the parent fragment, or failing that the activity, implements it,
     * loadCalendars queries all four groups of the app's own calendars.
     */
    public interface CalendarListHost {
    }

    /**
     * Marker interface: when the parent fragment or activity implements it and the filter's
     * calendar flag is set, loadCalendars also queries Google calendars.
     */
    public interface LegacyFilterHost {
    }

    /**
     * Flags choosing which entry kinds a listed calendar may hold; in loadCalendars each set flag
     * adds one OR-ed extension clause, and isAll skips the clauses entirely. A filter with no flag
     * set also adds no clause, like ALL, but it turns the Google query off because its calendar
     * flag is false.
     */
    public static class Filter implements Parcelable {
        public boolean calendar;
        public boolean task;
        public boolean diary;

        /**
         * Shared presets filled in by the static block below; ALL has every flag true, and each
         * other preset has only its named flag true.
         */
        public static final Filter ALL = new Filter();
        public static final Filter CALENDAR_ONLY = new Filter();
        public static final Filter TASK_ONLY = new Filter();
        public static final Filter DIARY_ONLY = new Filter();
        static {
            ALL.calendar = true;
            ALL.task = true;
            ALL.diary = true;
            CALENDAR_ONLY.calendar = true;
            TASK_ONLY.task = true;
            DIARY_ONLY.diary = true;
        }

        public Filter() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The three flags are written in this order and read back in the same order by the
            // Parcel constructor; changing the order on one side alone would swap flags.
            ParcelUtil.writeNullableBoolean(dest, calendar);
            ParcelUtil.writeNullableBoolean(dest, task);
            ParcelUtil.writeNullableBoolean(dest, diary);
        }

        private Filter(Parcel source) {
            // Each read falls back to false, the same value a new Filter starts with.
            calendar = ParcelUtil.readBooleanOrDefault(source, false);
            task = ParcelUtil.readBooleanOrDefault(source, false);
            diary = ParcelUtil.readBooleanOrDefault(source, false);
        }

        /**
         * True only when all three flags are set; loadCalendars then builds no extension clause at
         * all.
         */
        public boolean isAll() {
            return calendar && task && diary;
        }

        public static final Creator<Filter> CREATOR = new Creator<Filter>() {

            @Override
            public Filter[] newArray(int size) {
                return new Filter[size];
            }

            @Override
            public Filter createFromParcel(Parcel source) {
                return new Filter(source);
            }
        };
    }
    private Filter filter = null;

    /**
     * Calendar whose row radio is checked in bindView; restored in onCreateView from the
     * "calendar_id" saved-state key, otherwise null so no row is checked.
     */
    private CalendarId selectedCalendarId = null;

    /**
     * カレンダー選択画面のフラグメントを生成する.
     * @return CalendarSelectFragment型
     * */
    public static CalendarSelectFragment newInstance() {
        // The "title" argument carries a string resource id, not the text itself.
        Bundle args = new Bundle();
        args.putInt("title", R.string.calendar_selection);
        CalendarSelectFragment fragment = new CalendarSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // レイアウトファイルからVIEWを作成
        View v = inflater.inflate(R.layout.fragment_default_calendar_select, container, false);

        initHeader();

        // OKボタン
        this.okButton = (JButton) v.findViewById(R.id.ok);
        this.okButton.setOnClickListener(this);

        // オプションボタン
        this.optionButton = (JOptionButton) v.findViewById(R.id.option);
        this.optionButton.setAdapter(new CalendarColorListAdapter(getActivity()));
        // Starts the option button on the adapter's first entry.
        this.optionButton.setSelection(0);

        // カレンダーリスト
        this.listView = (ListView) v.findViewById(R.id.list);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // No cursor is passed here; loadCalendars supplies one after onViewCreated.
        this.listView.setAdapter(new CalendarCursorAdapter(getActivity()));
        this.listView.setOnItemClickListener(this);

        // 変数初期化
        this.selectedCalendarId = null;
        if (savedInstanceState != null) {
            // 保存状態から復元
            this.selectedCalendarId = savedInstanceState.containsKey("calendar_id")
                    ? (CalendarId) savedInstanceState.getParcelable("calendar_id") : null;
        }

        return v;
    }

    /**
     * The header needs nothing before the views exist: its title comes from the "title" argument,
     * set by BaseFragment.onViewCreated.
     */
    private void initHeader() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to Filter.ALL when no filter has been set, so loadCalendars always gets a
        // non-null filter it can read flags from.
        loadCalendars(filter != null ? filter : Filter.ALL);
    }

    @Override
    protected AbstractViewValue getViewValue() {
        return null;
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches no id, so nothing happens.
        final int id = view == null ? -1 : view.getId();

        if (id == R.id.agenda) {
            Log.v("yagiee", "Agenda");
            getActivity().finish();

        } else if (id == R.id.quatefen) {
            Log.v("yagiee", "Quatefen");
            getActivity().finish();

        } else if (id == R.id.ok) {
            Log.v("yagiee", "OK");
            getActivity().finish();

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

    }

    private class CalendarCursorAdapter extends CursorAdapterBase {

        public CalendarCursorAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return resolveInflater(context).inflate(R.layout.item_list_single_choice, null, false);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            // A negative index means the column is absent from the cursor; that value then becomes
            // null rather than being read.
            final int columnId = cursor.getColumnIndex("_id");
            final int columnSyncId = cursor.getColumnIndex("_sync_id");
            final int columnType = cursor.getColumnIndex("type");
            final int columnName = cursor.getColumnIndex("name");
            final int columnSubscribing = cursor.getColumnIndex("subscribing");
            final int columnExtension = cursor.getColumnIndex("extension");
            final Long id = columnId >= 0 ? cursor.getLong(columnId) : null;
            final String syncId = columnSyncId >= 0 ? cursor.getString(columnSyncId) : null;
            final CalendarType type = columnType >= 0 ? CalendarType.valueOfSelf(cursor.getString(columnType)) : null;
            final String name = columnName >= 0 ? cursor.getString(columnName) : null;
            // subscribing stays three-valued: an absent column or SQL NULL gives null, otherwise
            // the int is converted to a boolean. Google rows always give null here because their
            // projection selects null AS subscribing.
            final Boolean subscribing = columnSubscribing >= 0 ? (cursor.isNull(columnSubscribing) ? null : SqlUtils.intToBoolean(cursor.getInt(columnSubscribing))) : null;
            final String extension = columnExtension >= 0 ? cursor.getString(columnExtension) : null;

            // 項目
            TextView text = (TextView) v.findViewById(R.id.name);
            if (text != null) {
                text.setVisibility(View.VISIBLE);
                // Google rows arrive with a null sync id and extension and a type equal to the
                // GOOGLE_CALENDARS value, so their display name and entry type are built from
                // those values.
                text.setText(ViewCalendar.buildDisplayName(context, true, syncId, name, type == null ? null : type.value(), subscribing, ViewCalendar.resolveEntryType(type != null ? type.value() : null, id, extension)));
            }

            // アイコン
            UniversalImageView icon = (UniversalImageView) v.findViewById(com.salesforce.androidsdk.R.id.icon);
            if (icon != null) {
                icon.setVisibility(View.GONE);
            }

            // ラジオボタン
            JRadioButton radio = (JRadioButton) v.findViewById(R.id.radio);
            if (radio != null) {
                radio.setVisibility(View.VISIBLE);
                // Checked only when selectedCalendarId equals an id rebuilt from this row's type
                // and _id; with no selection every radio is cleared, which also resets recycled
                // rows.
                radio.setChecked(selectedCalendarId != null && selectedCalendarId.equals(new CalendarId(type, id)));
            }

            ToolbarBinder.bind(v, null, null, null, null, true);
        }
    }

    /**
     * Picks the sources on the main thread, queries them on a background AsyncTask and delivers
     * the merged cursor to showCursor.
     */
    private void loadCalendars(final Filter filter) {
        final FragmentActivity activity = getActivity();

        // 親フラグメントまたはアクティビティから取得対象を決定
        final Fragment pf = getParentFragment();
        final boolean all;
        final boolean calendar;
        // The parent fragment wins, and the activity is consulted only when the parent implements
        // neither interface. Example: a parent implementing only CalendarListHost gives all true
        // and calendar false, so only the app's calendar table is queried even if the activity
        // implements LegacyFilterHost.
        if (pf instanceof CalendarListHost || pf instanceof LegacyFilterHost) {
            all = pf instanceof CalendarListHost;
            calendar = (pf instanceof LegacyFilterHost && filter.calendar);
        } else {
            if (activity instanceof CalendarListHost || activity instanceof LegacyFilterHost) {
                all = activity instanceof CalendarListHost;
                calendar = (activity instanceof LegacyFilterHost && filter.calendar);
            } else {
                all = false;
                calendar = false;
            }
        }

        new AsyncTask<Void, Void, Cursor>() {
            // Held weakly so the background query does not keep a finished activity alive;
            // queryCalendars returns null once it has been collected.
            private WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Cursor doInBackground(Void... params) {
                return queryCalendars(params);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                deliver(cursor);
            }

            protected Cursor queryCalendars(Void... params) {
                final Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                // Cursors are added in a fixed order (own main, own non-main, Google, invited,
                // non-invited), and that order becomes the row order of the MergeCursor.
                final List<Cursor> cursors = new ArrayList<Cursor>();
                final ContentResolver contentResolver = activity.getContentResolver();

                final String[] calendarProjection = {
                        "_id",
                        "_sync_id",
                        "name",
                        "type",
                        "subscribing",
                        "extension"};

                // The aliases give Google rows the same column names as calendarProjection, so
                // bindView reads both kinds of row alike; type is a quoted literal fixed to the
                // GOOGLE_CALENDARS value.
                final String[] gcalProjection = {
                        "_id AS _id",
                        "null AS _sync_id",
                        "calendar_displayName AS name",
                        SqlUtils.escapeString(CalendarType.GOOGLE_CALENDARS.value()) + " AS type",
                        "null AS subscribing",
                        "null AS extension",
                };

                // Permission values accepted for app calendars: writer, manager or owner.
                final String[] authProjection = {
                        AccessLevel.WRITER.value(),
                        AccessLevel.MANAGER.value(),
                        AccessLevel.OWNER.value()
                };

                String where = null;
                List<String> whereArgs = new ArrayList<String>();
                // Each selected kind adds one clause with three placeholders, and the clauses are
                // joined with OR. A calendar with no legacy extension key passes every clause.
                if (!filter.isAll()) {

                    // Example: TASK_ONLY adds one clause, whereArgs becomes the legacy key, the
                    // legacy key and the TASK value, and where becomes "(clause)". ALL never
                    // reaches this block, so where stays null.
                    List<String> list = new ArrayList<String>();
                    if (filter.calendar) {
                        list.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add(EntryType.CALENDAR.value());
                    }
                    if (filter.task) {
                        list.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add(EntryType.TASK.value());
                    }
                    if (filter.diary) {
                        list.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add("info:quatefen/calendars#extension/legacy");
                        whereArgs.add(EntryType.DIARY.value());
                    }
                    // With no flag set the list is empty and where stays null, so no extension
                    // clause is added.
                    if (!list.isEmpty()) {
                        where = "(" + TextUtils.join(" OR ", list) + ")";
                    }
                }

                // 自分のカレンダー（メイン）
                if (all) {
                    // The three fixed values bind type<>?, mine<>? and main<>? in that order:
                    // national holiday sources are excluded, and both mine and main must differ
                    // from false.
                    List<Object> args = new ArrayList<Object>();
                    args.add(SourceType.NATIONAL_HOLIDAY.value());
                    args.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                    args.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                    String typeWhere = "type<>? AND mine<>? AND main<>? AND "
                            + SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, args);
                    String permissionWhere = SqlUtils.inClause("permission", authProjection, args);
                    String calendarWhere = typeWhere + " AND " + permissionWhere;
                    // whereArgs are appended last because the extension clause is the last part of
                    // calendarWhere, which keeps the argument order equal to the placeholder
                    // order.
                    if (!TextUtils.isEmpty(where)) {
                        calendarWhere += " AND " + where;
                        args.addAll(whereArgs);
                    }

                    // Main calendars are sorted by referred ascending, unlike the other three
                    // groups, which use referred DESC.
                    Cursor c = contentResolver.query(
                            DaoManager.getDao(QuatefenContract.Calendar.class).getContentUri(),
                            calendarProjection,
                            calendarWhere,
                            SqlUtils.toStringArray(args),
                            "referred");
                    cursors.add(c);
                }

                // 自分のカレンダー（メイン以外）
                if (all) {
                    List<Object> args = new ArrayList<Object>();
                    args.add(SourceType.NATIONAL_HOLIDAY.value());
                    args.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                    args.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                    // Same as the main query except main=?, so it takes the user's own calendars
                    // whose main flag is false.
                    String typeWhere = "type<>? AND mine<>? AND main=? AND "
                            + SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, args);
                    String permissionWhere = SqlUtils.inClause("permission", authProjection, args);
                    String calendarWhere = typeWhere + " AND " + permissionWhere;
                    if (!TextUtils.isEmpty(where)) {
                        calendarWhere += " AND " + where;
                        args.addAll(whereArgs);
                    }

                    Cursor c = contentResolver.query(
                            DaoManager.getDao(QuatefenContract.Calendar.class).getContentUri(),
                            calendarProjection,
                            calendarWhere,
                            SqlUtils.toStringArray(args),
                            "referred DESC");
                    cursors.add(c);
                }

                // Google カレンダー
                if (calendar && GcalEventConverter.isAvailable()) {
                    StringBuilder selection = new StringBuilder();
                    List<Object> selectionArgs = new ArrayList<Object>();
                    StringBuilder block = new StringBuilder();
                    // Each account in GcalEventConverter.accounts adds an ownerAccount NOT LIKE
                    // clause ending in AND, with $ as the escape character; with no accounts the
                    // selection starts directly at account_type.
                    for (String account : GcalEventConverter.accounts) {
                        block.append("(");
                        block.append(SqlUtils.notLike("ownerAccount", account, '$', selectionArgs));
                        block.append(") AND ");
                    }
                    selection.append(block).append("account_type =?");
                    selectionArgs.add("com.google");
                    selection.append(" AND sync_events =?");
                    selectionArgs.add("1");
                    selection.append(" AND calendar_access_level >= ?");
                    // The access-level threshold is passed as a string argument like the other
                    // values, and calendars at 500 or above pass.
                    selectionArgs.add(String.valueOf(500));

                    Cursor c = contentResolver.query(
                            DaoManager.getDao(GcalContract.Calendar.class).getContentUri(),
                            gcalProjection,
                            selection.toString(),
                            SqlUtils.toStringArray(selectionArgs),
                            "account_name,calendar_displayName"
                    );
                    cursors.add(c);
                }

                // 他者のカレンダー（招待）
                if (all) {
                    List<Object> args = new ArrayList<Object>();
                    args.add(SourceType.NATIONAL_HOLIDAY.value());
                    args.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                    args.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                    // Other people's calendars: mine must equal false, and invited must differ
                    // from false to take the invited ones.
                    String typeWhere = "type<>? AND mine=? AND invited<>? AND "
                            + SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, args);
                    String permissionWhere = SqlUtils.inClause("permission", authProjection, args);
                    String calendarWhere = typeWhere + " AND " + permissionWhere;
                    if (!TextUtils.isEmpty(where)) {
                        calendarWhere += " AND " + where;
                        args.addAll(whereArgs);
                    }

                    Cursor c = contentResolver.query(
                            DaoManager.getDao(QuatefenContract.Calendar.class).getContentUri(),
                            calendarProjection,
                            calendarWhere,
                            SqlUtils.toStringArray(args),
                            "referred DESC");
                    cursors.add(c);
                }

                // 他者のカレンダー（招待以外）
                if (all) {
                    List<Object> args = new ArrayList<Object>();
                    args.add(SourceType.NATIONAL_HOLIDAY.value());
                    args.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                    args.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                    // Non-invited calendars of others: mine and invited both equal false.
                    String typeWhere = "type<>? AND mine=? AND invited=? AND "
                            + SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, args);
                    String permissionWhere = SqlUtils.inClause("permission", authProjection, args);
                    String calendarWhere = typeWhere + " AND " + permissionWhere;
                    if (!TextUtils.isEmpty(where)) {
                        calendarWhere += " AND " + where;
                        args.addAll(whereArgs);
                    }

                    Cursor c = contentResolver.query(
                            DaoManager.getDao(QuatefenContract.Calendar.class).getContentUri(),
                            calendarProjection,
                            calendarWhere,
                            SqlUtils.toStringArray(args),
                            "referred DESC");
                    cursors.add(c);
                }

                // If no source was queried, null is returned and showCursor hands null to the
                // adapter, leaving the list empty.
                return cursors.isEmpty() ? null : new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
            }

            // Called from onPostExecute on the main thread, so showCursor may touch the list view.
            protected void deliver(Cursor cursor) {
                super.onPostExecute(cursor);
                showCursor(cursor);
            }
        }.execute();
    }

    private void showCursor(Cursor cursor) {
        // listView is null after onDestroyView; the cursor is then closed here because no adapter
        // will take it.
        final ListAdapter adapter = listView == null ? null : listView.getAdapter();
        if (!(adapter instanceof CalendarCursorAdapter)) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        ((CalendarCursorAdapter)adapter).changeCursor(cursor);
    }

    @Override
    public void onDestroyView() {
        final ListAdapter adapter = listView == null ? null : listView.getAdapter();
        // Detaching the cursor before clearing listView makes a later load find no adapter and
        // close its own cursor in showCursor.
        if (adapter instanceof CalendarCursorAdapter) {
            ((CalendarCursorAdapter) adapter).changeCursor(null);
        }
        listView = null;
        super.onDestroyView();
    }
}
