/*
 * A list adapter that shows calendars as selectable rows grouped under section headers. Tapping a
 * row toggles whether that calendar is visible in the active calendar's set; long-pressing asks
 * the host fragment to show that calendar's events. refresh() builds the rows, section starts,
 * display names and visible ids on a background task, and its onPostExecute copies them into the
 * adapter and records Google availability and the calendar count. onActionComplete() compares
 * those recorded values with the current state and then runs either a full refresh or a reload of
 * the visible ids only. The loading flag stops a second load from starting while one runs, and
 * stale plus a 5 second window limit how often refresh() reloads.
 */
package com.quatefen.open.view.section;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.CalendarSetUtil;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.command.ActionRequest;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.OffsetAdapter;
import com.quatefen.open.view.adapter.RefreshableAdapter;
import com.quatefen.open.view.adapter.SectionedAdapter;
import com.quatefen.sdk_common.model.EntryType;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.drawing.TodayMarkDrawable;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * カレンダー選択肢を表すListAdapter
 */
public class CalendarSelectorAdapter extends ListAdapterBase<ViewCalendar> implements RowAdapter, RefreshableAdapter, SectionedAdapter, OffsetAdapter {
    /**
     * Host fragment; may stay null. Only the long-click handler reads it, and it acts only when
     * the fragment implements ActionRequest.ActionListener.
     */
    private android.support.v4.app.Fragment fragment = null;
    public void setFragment(android.support.v4.app.Fragment fragment) {
        this.fragment = fragment;
    }
    public final android.support.v4.app.Fragment getFragment() {
        return this.fragment;
    }
    /**
     * Items start empty; nothing is loaded until refresh() or onActionComplete() is called.
     */
    public CalendarSelectorAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView may be a recycled row, so the focus background and both listeners are
        // reassigned on every bind.
        View v = convertView;
        if(v == null) {
            // 子アイテムのレイアウトを設定
            LayoutInflater inflater = this.getInflater();
            v = inflater.inflate(R.layout.item_timeview_calendar_selector, null, false);
        }

        // 表示対象を取得する
        ViewCalendar item = getItem(position);

        // カレンダー名を設定する
        TextView label = (TextView)v.findViewById(android.R.id.text1);
        // Rows are matched to their names and selection by source type plus id. This is the same
        // CalendarId key that refresh builds in steps 12 and 13. A calendar missing from
        // calendarNames gets null text, which a TextView shows as empty.
        CalendarId id = new CalendarId(item.sourceType, item.id);
        if (label != null) {
            label.setText(this.calendarNames.get(id));
        }

        // グラフィックを設定する
        CalendarColorSet colorSet = ThemeManager.getInstance().getColorSetHolder().getColorSet();
        // The focus view shows selection. Selected rows get a TodayMarkDrawable tinted with the
        // action button back color at alpha 200, or with the today-mark color when that theme
        // value is null. Unselected rows get the transparent rectangle.
        View focus = v.findViewById(R.id.focus);
        if(focus != null) {
            if (this.selectedIds.contains(id)) {
                // 選択済みの場合
                if (colorSet.button_back_color_action != null) {
                    focus.setBackgroundDrawable(new TodayMarkDrawable(ThemeColors.withAlpha(colorSet.button_back_color_action, 200)));
                } else {
                    focus.setBackgroundDrawable(new TodayMarkDrawable(ThemeColors.withAlpha(colorSet.today_mark_color, 200)));
                }
            } else {
                // 未選択の場合
                focus.setBackgroundResource(R.drawable.transparent_rectangle);
            }
        }

        // 選択イベントを設定する
        final WeakReference<CalendarSelectorAdapter> ref = new WeakReference<>(this);
        // The active calendar and the row's current selection are captured at bind time. A click
        // writes !selected for that captured calendar; fresh values are captured on the next bind
        // after notifyDataSetChanged.
        final CalendarId activeCalendarId = GeneralSettings.getInstance().getActiveCalendarId();
        final CalendarId calendarId = new CalendarId(item.sourceType, item.id);
        final boolean selected = this.selectedIds.contains(calendarId);
        v.setOnClickListener(null);
        // The listener reaches the adapter only through the weak reference, so a recycled view
        // does not keep the adapter alive. If the adapter has been collected, the click still
        // writes visibility and broadcasts, but skips the on-screen toggle.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalendarSelectorAdapter adapter = ref.get();
                if (adapter != null) {
                    // Example: a row bound with selected=true has its id removed here, so the
                    // redraw shows it unselected at once, before the background write below
                    // finishes.
                    adapter.setSelected(calendarId, !selected);
                    adapter.notifyDataSetChanged();
                }
                new ParallelAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void compute(Void... params) {
                        // Persists this calendar's new visibility within the active calendar's set
                        // on the background task. It then broadcasts the CALENDAR_CHANGED action
                        // through the application, so the broadcast always follows the write.
                        CalendarSetUtil.updateVisibility(QuatefenApplication.getInstance(), activeCalendarId, calendarId, null, !selected);
                        QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.CALENDAR_CHANGED"));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // If the adapter was collected while the write ran, nothing on screen is
                        // updated.
                        CalendarSelectorAdapter adapter = ref.get();
                        if (adapter == null) {
                            return;
                        }
                        // Setting the same value again has no further effect. Marking the adapter
                        // stale makes the next refresh reload even within the 5 second window.
                        adapter.setSelected(calendarId, !selected);
                        adapter.stale = true;
                    }
                }.execute();
            }
        });

        // 長押しイベントを設定する
        v.setOnLongClickListener(null);
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CalendarSelectorAdapter adapter = ref.get();
                // The fragment is read at press time, not at bind time, so a fragment set after
                // binding still receives the request.
                android.support.v4.app.Fragment f = adapter == null ? null : adapter.getFragment();
                // instanceof is false for null, so with no adapter, no fragment or no listener the
                // press returns false and is not consumed.
                if (f instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener)f).onAction(new ActionRequest(
                            ActionRequest.ActionType.SHOW_CALENDAR_EVENT_LIST, calendarId
                    ));
                    return true;
                }
                return false;
            }
        });

        // 必要ならテーマを適用する
        ToolbarBinder.bindDefault(v);

        // The action text color is set after bindDefault, so on selected rows it is the last color
        // applied to the label. Unselected rows get no explicit color here.
        if (label != null && this.selectedIds.contains(id)) {
            label.setTextColor(colorSet.button_text_color_action);
        }
        return v;
    }

    //========================================================================
    // セクション
    //========================================================================

    /** セクションの位置 */
    private int[] sectionPositions = null;

    /** ヘッダ定義 */
    private SectionHeader[] sections = null;

    /** ヘッダ数 */
    private int headerCount = 0;

    /** セクション定義を表すクラス */
    private class SectionHeader {
        /** ヘッダの文字列表現。別リソースが指定されている場合は優先される。 */
        public final String label;
        /** ヘッダの文字列リソースID。 */
        public final Integer labelResId;
        /**
         * getHeaderView uses labelResId whenever it is non-null and falls back to label only when
         * it is null.
         */
        public SectionHeader(String label, Integer labelResId) {
            this.label = label;
            this.labelResId = labelResId;
        }
        /**
         * Every header built in refresh uses this resource-only form, so label is null for all of
         * them.
         */
        public SectionHeader(Integer labelResId) {
            this(null, labelResId);
        }
    }

    @Override
    public Object[] getSections() {
        // Before the first load this returns an empty array rather than null.
        return this.sections == null ? new Object[0] : sections;
    }

    /**
     * Out-of-range indices are clamped to the first or last section, and the adapter-local start
     * is shifted by headerCount into a list position. Example: with starts [0, 4, 9] and
     * headerCount 2, index 5 clamps to 2 and returns 11. With no sections the result is
     * headerCount, the first item.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        if (this.sectionPositions == null || this.sectionPositions.length == 0) {
            return this.headerCount;
        }
        if (sectionIndex >= this.sectionPositions.length) {
            sectionIndex = this.sectionPositions.length - 1;
        } else if (sectionIndex < 0) {
            sectionIndex = 0;
        }
        return this.sectionPositions[sectionIndex] + this.headerCount;
    }

    /**
     * Returns the section before the first one that starts after the adapter-local position.
     * Example with starts [0, 4, 9] and headerCount 2: position 7 is local 5; the first start
     * above it is 9 at index 2, so 1 is returned. Position 12 passes all starts and returns 2.
     * Position 1 is local -1, below 0, so -1 is returned, which getSection turns into null.
     */
    @Override
    public int getSectionForPosition(int position) {
        if(this.sectionPositions == null) {
            return 0;
        }
        for(int i=0; i < this.sectionPositions.length; i++) {
            if(position-headerCount < this.sectionPositions[i]) {
                return i-1;
            }
        }
        return this.sectionPositions.length-1;
    }

    /**
     * Every position is enabled once any section exists and none before; the position argument is
     * not consulted.
     */
    @Override
    public boolean isRowEnabled(int position) {
        return this.sectionPositions != null && this.sectionPositions.length > 0;
    }

    /**
     * All rows are reported as CAPTION, whatever the position.
     */
    @Override
    public RowType getRowType(int position) {
        return RowType.CAPTION;
    }

    /**
     * Header views are recycled like rows. The header is looked up from the row's position, so
     * every row in one section yields the same text.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v == null) {
            LayoutInflater inflater = this.getInflater();
            v = inflater.inflate(R.layout.item_timeview_calendar_selector_section, null, false);
        }

        // 表示対象を取得する
        CalendarSelectorAdapter.SectionHeader header = getSection(position);

        // ヘッダを設定する
        TextView label = (TextView)v.findViewById(R.id.section_title);
        if (label != null) {
            if (header == null) {
                label.setText("");
            } else if (header.labelResId != null) {
                // The resource id is also stored as a view tag under vtag_string_resource_id, so
                // code reading that tag can tell which string the label shows. The null and
                // plain-label branches leave the tag untouched.
                label.setText(header.labelResId);
                label.setTag(R.id.vtag_string_resource_id, header.labelResId);
            } else {
                label.setText(TextUtils.isEmpty(header.label) ? "" : header.label);
            }
        }

        // 必要ならテーマを適用する
        ToolbarBinder.bindDefault(v);

        return v;
    }

    @Override
    public long getHeaderId(int position) {
        CalendarSelectorAdapter.SectionHeader section = getSection(position);
        return section == null ? 0 : section.hashCode();
    }

    /**
     * 指定した位置のセクションIDを表すセクションを取得する
     *
     * @param position 位置
     */
    public CalendarSelectorAdapter.SectionHeader getSection(int position) {
        // position is a list position that includes headerCount. A section index of -1, an index
        // past the array, or no sections yet all give null.
        final int sectionIndex = getSectionForPosition(position);
        return sections == null ? null :
                sectionIndex < 0 || sectionIndex >= sections.length ? null :
                        sections[sectionIndex];
    }

    //========================================================================
    // リフレッシュ
    //========================================================================

    /** 最後にリフレッシュした時間 */
    private long lastRefreshTime = 0;

    /** 有効な状態ではないことを表すフラグ */
    private boolean stale = true;

    /**
     * リフレッシュの必要を判定する
     */
    private boolean shouldRefresh() {
        // Example: with stale false and the last refresh stamped at t, a call at t+3 s gives false
        // and one at t+6 s gives true. stale is true initially and after each toggle write, and it
        // bypasses the window.
        return this.stale || System.currentTimeMillis() - this.lastRefreshTime > 5 * 1000;
    }

    @Override
    public void refresh() {
        if (!shouldRefresh()) return;
        // The timestamp is taken and stale cleared before the loading check, so a call that is
        // only queued as pending still starts a new 5 second window. The replay in onPostExecute
        // passes shouldRefresh only if stale was set again or the window has passed.
        this.lastRefreshTime = System.currentTimeMillis();
        this.stale = false;

        // reloadPending is a single boolean, so several calls during one load collapse into one
        // replay.
        if(this.isLoading()) {
            // すでに読み込み中の場合は予約する
            this.markReloadPending();
            return;
        }
        this.startLoading();

        // The active calendar is read once here, and every step of compute uses this value even if
        // the setting changes during the load.
        final CalendarId calendarId = GeneralSettings.getInstance().getActiveCalendarId();
        // The context and adapter are held weakly, so the background task does not keep them
        // alive. compute returns null when the context is gone.
        final WeakReference<Context> contextRef = new WeakReference<Context>(this.getContext2());
        final WeakReference<CalendarSelectorAdapter> adapterRef = new WeakReference<CalendarSelectorAdapter>(this);

        // positions, headers, names and ids belong to this task instance. compute fills them and
        // onPostExecute reads them, so each load starts from empty collections. The adapter's
        // setters copy the values out.
        new ParallelAsyncTask<Void, Void, List<ViewCalendar>>(){
            /** 位置 */
            private final List<Integer> positions = new ArrayList<>();

            /** ヘッダ */
            private final List<SectionHeader> headers = new ArrayList<>();

            /** カレンダー名 */
            private final Map<CalendarId, String> names = new HashMap<>();

            /** 選択状態 */
            private final Set<CalendarId> ids = new HashSet<>();

            @Override
            protected List<ViewCalendar> compute(Void... params) {
                final Context context = contextRef.get();
                if (context == null) {
                    return null;
                }

                final long start = System.currentTimeMillis();

                // extendedProperties holds only the key, used by the NOT EXISTS filters of steps 7
                // to 10. extendedPropertiesWithType adds the three entry-type values, in the order
                // the key and IN (?,?,?) placeholders of steps 2 to 5 expect.
                List<String> extendedProperties = new ArrayList<>();
                List<String> extendedPropertiesWithType = new ArrayList<>();
                extendedProperties.add("info:quatefen/calendars#extension/legacy");

                extendedPropertiesWithType.add("info:quatefen/calendars#extension/legacy");
                extendedPropertiesWithType.add(EntryType.CALENDAR.value());
                extendedPropertiesWithType.add(EntryType.TASK.value());
                extendedPropertiesWithType.add(EntryType.DIARY.value());

                List<ViewCalendar> calendars = new ArrayList<>();

                CalendarDao calendarDao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
                QuatefenContract.Calendar calendar = null;
                EntityCursor<QuatefenContract.Calendar> calendarIt = null;
                // calendarSize records the list length when a group begins. A group's header is
                // added at that index only if the group added rows, so an empty group gets no
                // header.
                int calendarSize = 0;

                // 0. 現在選択しているカレンダーを確保
                boolean activeSelected = true;
                {
                    // The list is still empty, so calendarSize is 0 here.
                    calendarSize = calendars.size();

                    // カレンダーの読み書き権限を確認
                    boolean permRead = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) == android.content.pm.PackageManager.PERMISSION_GRANTED
                            && android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALENDAR) == android.content.pm.PackageManager.PERMISSION_GRANTED;

                    // Step 0 decides what leads the list. If both calendar permission checks pass
                    // and Google events are available for the active calendar, the Google
                    // calendars come first under their own header, and step 11 skips them.
                    // Otherwise the active Quatefen calendar is listed here only when it has no
                    // associated calendar. activeSelected stays true only when it has one, so step
                    // 1 adds it instead. A calendar that is not found adds nothing and also clears
                    // activeSelected.
                    if (!permRead || !GcalEventConverter.isAvailableFor(calendarId)) {
                        calendar = calendarDao.findById(context, calendarId.calendarValue);
                        Object associated = calendar == null
                                ? null
                                : ViewCalendar.getLinkedSource(calendar);

                        // 関連付くカレンダーを持たない場合はこのセクションに追加する
                        if (associated == null) {
                            activeSelected = false;
                            if (calendar != null) {
                                addQuatefenCalendar(context, calendars, calendar);
                            }
                        }
                    } else {
                        // addGoogleCalendars records its own header at the current size before
                        // adding rows, and returns without adding anything when Google calendars
                        // are unavailable.
                        addGoogleCalendars(context, calendars);
                        activeSelected = false;
                    }
                    // Example: if step 0 added one calendar, index 0 is recorded with the
                    // R.string.calendar header; if it added none, no header is recorded.
                    if (calendarSize < calendars.size()) {
                        positions.add(calendarSize);
                        headers.add(new SectionHeader(R.string.calendar));
                    }
                }

                // 0. Jorteのカレンダーの表示を開始
                {
                    // The Quatefen group starts here. Its header is added after step 5 at this index.
                    calendarSize = calendars.size();
                }

                // 1. 現在選択しているカレンダーを確保
                {
                    // calendar is set to a fresh entity, which the cursors in steps 2 to 5 refill
                    // for each row. When activeSelected is true, the active calendar found here
                    // becomes that entity instead.
                    calendar = new QuatefenContract.Calendar();
                    // When set, the active calendar leads the Quatefen group.
                    if (activeSelected) {
                        calendar = calendarDao.findById(context, calendarId.calendarValue);
                        if (calendar != null) {
                            addQuatefenCalendar(context, calendars, calendar);
                        }
                    }
                }

                // 2. 自分のメインカレンダー（拡張プロパティあり）
                {
                    try {
                        // Excludes national-holiday calendars and the active calendar itself (its
                        // type and id). It requires mine and main to differ from false, and
                        // requires an extended property with the key whose value is one of the
                        // three entry types. Results are ordered by referred ascending; steps 3 to
                        // 5 sort descending. The list argument follows the five scalar arguments.
                        calendarIt = calendarDao.query(
                                context
                                , calendarDao.getContentUri()
                                // TODO 定数化
                                , "type<>? AND " +
                                        " NOT (type=? AND _id=?) AND " +
                                        "mine<>? AND " +
                                        "main<>? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))"
                                , SqlUtils.<Long>valuesToStringArray(
                                        SourceType.NATIONAL_HOLIDAY.value()
                                        , calendarId.type.value()
                                        , calendarId.calendarValue
                                        , SqlUtils.booleanToInt(false)
                                        , SqlUtils.booleanToInt(false)
                                        , extendedPropertiesWithType
                                )
                                , "referred");
                        // Each row overwrites the shared entity and is then converted and appended
                        // before the next row is read.
                        while(calendarIt != null && calendarIt.moveToNext()) {
                            calendarIt.writeEntity(calendar);
                            addQuatefenCalendar(context, calendars, calendar);
                        }
                    } finally {
                        // Closing in finally releases the cursor even when reading fails, and
                        // resetting it to null leaves the next step starting clean.
                        if(calendarIt != null) {
                            calendarIt.close();
                            calendarIt = null;
                        }
                    }
                }

                // 3. 自分のメイン以外のカレンダー（拡張プロパティあり）
                {
                    try {
                        // Same filter as step 2, except main must equal false: rows with mine set
                        // that are not main.
                        calendarIt = calendarDao.query(
                                context
                                , calendarDao.getContentUri()
                                , "type<>? AND " +
                                        " NOT (type=? AND _id=?) AND " +
                                        "mine<>? AND " +
                                        "main=? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))"
                                , SqlUtils.<Long>valuesToStringArray(
                                        SourceType.NATIONAL_HOLIDAY.value()
                                        , calendarId.type.value()
                                        , calendarId.calendarValue
                                        , SqlUtils.booleanToInt(false)
                                        , SqlUtils.booleanToInt(false)
                                        , extendedPropertiesWithType
                                )
                                , "referred DESC");
                        while(calendarIt != null && calendarIt.moveToNext()) {
                            calendarIt.writeEntity(calendar);
                            addQuatefenCalendar(context, calendars, calendar);
                        }
                    } finally {
                        if(calendarIt != null) {
                            calendarIt.close();
                            calendarIt = null;
                        }
                    }
                }

                // 4. 招待されたカレンダー（拡張プロパティあり）
                {
                    try {
                        // Here mine must be false and invited must differ from false; main is not
                        // constrained.
                        calendarIt = calendarDao.query(
                                context
                                , calendarDao.getContentUri()
                                , "type<>? AND " +
                                        " NOT (type=? AND _id=?) AND " +
                                        "mine=? AND " +
                                        "invited<>? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))"
                                , SqlUtils.<Long>valuesToStringArray(
                                        SourceType.NATIONAL_HOLIDAY.value()
                                        , calendarId.type.value()
                                        , calendarId.calendarValue
                                        , SqlUtils.booleanToInt(false)
                                        , SqlUtils.booleanToInt(false)
                                        , extendedPropertiesWithType
                                ), "referred DESC");
                        while(calendarIt != null && calendarIt.moveToNext()) {
                            calendarIt.writeEntity(calendar);
                            addQuatefenCalendar(context, calendars, calendar);
                        }
                    } finally {
                        if(calendarIt != null) {
                            calendarIt.close();
                            calendarIt = null;
                        }
                    }
                }

                // 5. 自分のものでも招待されたものでもないカレンダー（拡張プロパティあり）
                {
                    try {
                        // With mine and invited both false, steps 2 to 5 split the keyed rows by
                        // their flags, so each matching row is added by exactly one of them.
                        calendarIt = calendarDao.query(
                                context
                                , calendarDao.getContentUri()
                                , "type<>? AND " +
                                        " NOT (type=? AND _id=?) AND " +
                                        "mine=? AND " +
                                        "invited=? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))"
                                , SqlUtils.<Long>valuesToStringArray(
                                        SourceType.NATIONAL_HOLIDAY.value()
                                        , calendarId.type.value()
                                        , calendarId.calendarValue
                                        , SqlUtils.booleanToInt(false)
                                        , SqlUtils.booleanToInt(false)
                                        , extendedPropertiesWithType
                                ), "referred DESC");
                        while(calendarIt != null && calendarIt.moveToNext()) {
                            calendarIt.writeEntity(calendar);
                            addQuatefenCalendar(context, calendars, calendar);
                        }
                    } finally {
                        if(calendarIt != null) {
                            calendarIt.close();
                            calendarIt = null;
                        }
                    }
                }

                // The header for steps 1 to 5 goes at the index recorded before step 1. When those
                // steps added nothing, no header is recorded.
                if (calendarSize < calendars.size()) {
                    positions.add(calendarSize);
                    headers.add(new SectionHeader(R.string.calendar_quatefen));
                }

                // 6. その他のカレンダーの表示を開始
                {
                    // Starts the third group. calendar gets a fresh entity because step 1 may have
                    // replaced it with the active calendar it found.
                    calendarSize = calendars.size();
                    calendar = new QuatefenContract.Calendar();
                }

                // 7. 自分のメインカレンダー（拡張プロパティなし）
                {
                    try {
                        // Mirrors step 2, but requires that no extended property with the key
                        // exists at all. A calendar that has the key with a value outside the
                        // three entry types matches neither steps 2 to 5 nor steps 7 to 10.
                        calendarIt = calendarDao.query(
                                context
                                , calendarDao.getContentUri()
                                , "type<>? AND " +
                                        " NOT (type=? AND _id=?) AND " +
                                        "mine<>? AND " +
                                        "main<>? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)"
                                , SqlUtils.<Long>valuesToStringArray(
                                        SourceType.NATIONAL_HOLIDAY.value()
                                        , calendarId.type.value()
                                        , calendarId.calendarValue
                                        , SqlUtils.booleanToInt(false)
                                        , SqlUtils.booleanToInt(false)
                                        , extendedProperties
                                )
                                , "referred");
                        while(calendarIt != null && calendarIt.moveToNext()) {
                            calendarIt.writeEntity(calendar);
                            addQuatefenCalendar(context, calendars, calendar);
                        }
                    } finally {
                        if(calendarIt != null) {
                            calendarIt.close();
                            calendarIt = null;
                        }
                    }
                }

                // 8. 自分のメイン以外のカレンダー（拡張プロパティなし）
                {
                    try {
                        // Mirrors step 3 under the no-key condition: mine set, main false.
                        calendarIt = calendarDao.query(
                                context
                                , calendarDao.getContentUri()
                                , "type<>? AND " +
                                        " NOT (type=? AND _id=?) AND " +
                                        "mine<>? AND " +
                                        "main=? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)"
                                , SqlUtils.<Long>valuesToStringArray(
                                        SourceType.NATIONAL_HOLIDAY.value()
                                        , calendarId.type.value()
                                        , calendarId.calendarValue
                                        , SqlUtils.booleanToInt(false)
                                        , SqlUtils.booleanToInt(false)
                                        , extendedProperties
                                )
                                , "referred DESC");
                        while(calendarIt != null && calendarIt.moveToNext()) {
                            calendarIt.writeEntity(calendar);
                            addQuatefenCalendar(context, calendars, calendar);
                        }
                    } finally {
                        if(calendarIt != null) {
                            calendarIt.close();
                            calendarIt = null;
                        }
                    }
                }

                // 9. 招待されたカレンダー（拡張プロパティなし）
                {
                    try {
                        // Mirrors step 4 under the no-key condition: mine false, invited set.
                        calendarIt = calendarDao.query(
                                context
                                , calendarDao.getContentUri()
                                , "type<>? AND " +
                                        " NOT (type=? AND _id=?) AND " +
                                        "mine=? AND " +
                                        "invited<>? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)"
                                , SqlUtils.<Long>valuesToStringArray(
                                        SourceType.NATIONAL_HOLIDAY.value()
                                        , calendarId.type.value()
                                        , calendarId.calendarValue
                                        , SqlUtils.booleanToInt(false)
                                        , SqlUtils.booleanToInt(false)
                                        , extendedProperties
                                ), "referred DESC");
                        while(calendarIt != null && calendarIt.moveToNext()) {
                            calendarIt.writeEntity(calendar);
                            addQuatefenCalendar(context, calendars, calendar);
                        }
                    } finally {
                        if(calendarIt != null) {
                            calendarIt.close();
                            calendarIt = null;
                        }
                    }
                }

                // 10. 自分のものでも招待されたものでもないカレンダー（拡張プロパティなし）
                {
                    try {
                        // Mirrors step 5 under the no-key condition: mine and invited both false.
                        calendarIt = calendarDao.query(
                                context
                                , calendarDao.getContentUri()
                                , "type<>? AND " +
                                        " NOT (type=? AND _id=?) AND " +
                                        "mine=? AND " +
                                        "invited=? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)"
                                , SqlUtils.<Long>valuesToStringArray(
                                        SourceType.NATIONAL_HOLIDAY.value()
                                        , calendarId.type.value()
                                        , calendarId.calendarValue
                                        , SqlUtils.booleanToInt(false)
                                        , SqlUtils.booleanToInt(false)
                                        , extendedProperties
                                ), "referred DESC");
                        while(calendarIt != null && calendarIt.moveToNext()) {
                            calendarIt.writeEntity(calendar);
                            addQuatefenCalendar(context, calendars, calendar);
                        }
                    } finally {
                        if(calendarIt != null) {
                            calendarIt.close();
                            calendarIt = null;
                        }
                    }
                }

                // Header for steps 7 to 10, placed at the index recorded in step 6, and only when
                // those steps added rows.
                if (calendarSize < calendars.size()) {
                    positions.add(calendarSize);
                    headers.add(new SectionHeader(R.string.calendar_others));
                }

                // 11. Google同期カレンダーを確保
                {
                    // カレンダーの読み書き権限を確認
                    boolean permRead = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) == android.content.pm.PackageManager.PERMISSION_GRANTED
                            && android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALENDAR) == android.content.pm.PackageManager.PERMISSION_GRANTED;

                    // With permission granted, this runs exactly when step 0 did not add the
                    // Google calendars, so they appear once: first in step 0 or last here. Without
                    // permission they are added in neither place.
                    if (permRead && !GcalEventConverter.isAvailableFor(calendarId)) {
                        addGoogleCalendars(context, calendars);
                    }
                }

                // 12. カレンダーの選択状態を取得する
                {
                    // Every key of the active calendar's visibility map becomes a selected id,
                    // whatever its value set. A null map leaves nothing selected.
                    Map<StringLongPair, Set<StringIntegerPair>> cset = CalendarSetUtil.loadVisibilityMapFor(context, calendarId);
                    if (cset != null) {
                        for (StringLongPair name : cset.keySet()) {
                            ids.add(new CalendarId(name.first, name.second));
                        }
                    }
                }
                // 13. カレンダー名を設定する
                {
                    for (ViewCalendar cal : calendars) {
                        // Names are computed here, keyed like getView's lookup, so binding a row
                        // only reads the map. The true flag is passed through to getDisplayName
                        // unchanged.
                        names.put(new CalendarId(cal.sourceType, cal.id), cal.getDisplayName(context, true));
                    }
                }

                return calendars;
            }

            private void addQuatefenCalendar(Context context, List<ViewCalendar> calendars, QuatefenContract.Calendar calendar) {
                // Converts the entity with ViewCalendar.fromCalendar and appends it to the end of
                // the list.
                calendars.add(ViewCalendar.fromCalendar(calendar));
            }

            // Both call sites check READ_CALENDAR and WRITE_CALENDAR before calling.
            @SuppressLint("MissingPermission")
            private void addGoogleCalendars(Context context, List<ViewCalendar> calendars) {
                if(!GcalEventConverter.isAvailable()) {
                    return;
                }

                // The header is recorded before any row is read, so a Google header is present
                // even when the cursor yields no rows.
                positions.add(calendars.size());
                headers.add(new SectionHeader(R.string.google_calendar));

                int at = calendars.size();
                EntityCursor<GcalContract.Calendar> calendarIt = null;
                try {
                    GcalContract.Calendar calendar = new GcalContract.Calendar();
                    calendarIt = CalendarLoader.queryCalendars(context);
                    while(calendarIt != null && calendarIt.moveToNext()) {
                        calendarIt.writeEntity(calendar);
                        ViewCalendar viewCalendar = ViewCalendar.fromCalendar(calendar);
                        // Example: with 3 items already listed, at is 3. Google rows A, B (active)
                        // and C come in order: A is appended at 3, B is inserted at 3 ahead of A,
                        // and C is appended, giving B, A, C.
                        if (calendarId.calendarValue.equals(calendar.rowId)) {
                            // 選択中のカレンダーはグループの先頭
                            calendars.add(at, viewCalendar);
                        } else {
                            calendars.add(viewCalendar);
                        }
                    }
                } finally {
                    if(calendarIt != null) {
                        calendarIt.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(List<ViewCalendar> calendars) {
                super.onPostExecute(calendars);
                CalendarSelectorAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    List<ViewCalendar> dst = calendars;
                    // clear and addAll replace the items. Sections, names and ids are all set
                    // before notifyDataSetChanged, so the redraw sees them together.
                    adapter.clear();
                    if(dst != null) {
                        adapter.addAll(dst);
                    }
                    adapter.setSections(positions, headers);
                    adapter.setCalendarNames(names);
                    // Records Google availability and the calendar count after each full load.
                    // onActionComplete compares against these values to choose between a full
                    // refresh and a selection-only reload.
                    adapter.snapshotState();
                    adapter.setSelectedIds(ids);
                    adapter.notifyDataSetChanged();
                    // Loading is cleared before the pending check so the replayed refresh can
                    // start a new load.
                    adapter.finishLoading();

                    if(adapter.isReloadPending()) {
                        adapter.clearReloadPending();
                        // The replayed request goes back through refresh and its 5 second check.
                        adapter.refresh();
                    }
                }
            }
        }.execute();
    }

    /** カレンダー名 */
    private final Map<CalendarId, String> calendarNames = Collections.synchronizedMap(new HashMap<CalendarId, String>());

    /** 選択ID */
    private final Set<CalendarId> selectedIds = Collections.synchronizedSet(new HashSet<CalendarId>());

    /**
     * Example: if Google availability flipped or the calendar count differs from the last
     * snapshot, a full refresh is requested, still subject to shouldRefresh. Otherwise only the
     * visible ids are reloaded.
     */
    @Override
    public void onActionComplete() {
        if (hasStateChanged()) {
            refresh();
        } else {
            // Unlike refresh, a request made during a running load is dropped, not queued.
            if(this.isLoading()) {
                // すでに読み込み中の場合は何もしない
                return;
            }
            this.startLoading();

            // As in refresh, the active calendar is read once for this task.
            final CalendarId calendarId = GeneralSettings.getInstance().getActiveCalendarId();
            final WeakReference<Context> contextRef = new WeakReference<Context>(this.getContext2());
            final WeakReference<CalendarSelectorAdapter> adapterRef = new WeakReference<CalendarSelectorAdapter>(this);

            new ParallelAsyncTask<Void, Void, List<ViewCalendar>>(){
                /** 選択状態 */
                private final Set<CalendarId> ids = new HashSet<>();

                @Override
                protected List<ViewCalendar> compute(Void... params) {
                    final Context context = contextRef.get();
                    if(context == null) {
                        return null;
                    }
                    final long start = System.currentTimeMillis();

                    // カレンダーの選択状態を取得する
                    {
                        Map<StringLongPair, Set<StringIntegerPair>> cset = CalendarSetUtil.loadVisibilityMapFor(context, calendarId);
                        if (cset != null) {
                            for (StringLongPair name : cset.keySet()) {
                                ids.add(new CalendarId(name.first, name.second));
                            }
                        }
                    }

                    // Only ids is delivered; the list result is null and onPostExecute does not
                    // read it.
                    return null;
                }

                @Override
                protected void onPostExecute(List<ViewCalendar> calendars) {
                    super.onPostExecute(calendars);
                    CalendarSelectorAdapter adapter = adapterRef.get();
                    if(adapter != null) {
                        // Items, sections and names are kept; only the selection is replaced.
                        // snapshotState is not called, so the baseline stays from the last full
                        // load.
                        adapter.setSelectedIds(ids);
                        adapter.notifyDataSetChanged();
                        adapter.finishLoading();

                        // A refresh that was queued as pending during this task is replayed here
                        // as well.
                        if(adapter.isReloadPending()) {
                            adapter.clearReloadPending();
                            adapter.refresh();
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    public void setPosition(int position) {
        // headerCount is the number of list rows before this adapter's first item. Section lookups
        // add it to, or subtract it from, adapter-local indices.
        this.headerCount = position;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id names a row slot, not a calendar, and the same id can
        // refer to another calendar after a reload.
        return position;
    }

    /** カレンダー名を設定する */
    private void setCalendarNames(Map<CalendarId, String> calendarNames) {
        // Copies into the synchronized map after clearing it, so later changes to the task's map
        // do not reach the adapter.
        this.calendarNames.clear();
        this.calendarNames.putAll(calendarNames);
    }

    /** 選択IDを設定する */
    private void setSelectedIds(Set<CalendarId> ids) {
        // Copies the task's set into the synchronized set after clearing it; an empty set leaves
        // nothing selected.
        this.selectedIds.clear();
        this.selectedIds.addAll(ids);
    }

    /** 選択状態を設定する */
    private void setSelected(CalendarId id, boolean selected) {
        // Changes only the in-memory set that getView reads; the click task stores the change
        // through CalendarSetUtil.updateVisibility.
        if (selected) {
            this.selectedIds.add(id);
        } else {
            this.selectedIds.remove(id);
        }
    }

    /** 最後に保持したGoogleカレンダー連携の状態 */
    private boolean cachedGoogleState = false;

    /** 最後に保持したカレンダーの件数 */
    private int cachedQuatefenState = 0;

    /** 現在の状態を保持する */
    private void snapshotState() {
        // Baseline for hasStateChanged: whether Google calendars are available, and how many
        // calendars CalendarRepository counts.
        this.cachedGoogleState = GcalEventConverter.isAvailable();
        try {
            // A failed count is stored as 0, the same value hasStateChanged uses when its own
            // count fails, so two failures compare equal.
            this.cachedQuatefenState = CalendarRepository.countCalendars(getContext2());
        } catch (Exception e) {
            this.cachedQuatefenState = 0;
        }
    }

    /** 現在の状態が最後の保持時と異なるかを判定する */
    private boolean hasStateChanged() {
        // Availability is compared first, and the count query runs only when availability is
        // unchanged.
        if(GcalEventConverter.isAvailable() != this.cachedGoogleState) {
            return true;
        }
        int count = 0;
        try {
            count = CalendarRepository.countCalendars(getContext2());
        } catch (Exception e) {
        }

        // Example: the snapshot counted 6, an action adds a calendar, the count is now 7, and a
        // full refresh follows.
        if(this.cachedQuatefenState != count) {
            return true;
        }
        return false;
    }

    /** セクションを設定する */
    private void setSections(List<Integer> positions, List<SectionHeader> sections) {
        // compute always appends positions and headers in pairs. On a size mismatch both arrays
        // are set to null, and the adapter then behaves as if it had no sections.
        if (positions.size() != sections.size()) {
            this.sectionPositions = null;
            this.sections = null;
        } else {
            int size = positions.size();
            this.sectionPositions = new int[size];
            this.sections = new SectionHeader[size];
            for (int i=0; i<size; i++) {
                this.sectionPositions[i] = positions.get(i);
                this.sections[i] = sections.get(i);
            }
        }
    }

    /** 読み込み中を示すフラグ */
    private boolean loading = false;

    /** 再読み込みの予約を示すフラグ */
    private boolean reloadPending = false;

    /**
     * 読み込み中か判定する。
     */
    private boolean isLoading() {
        return this.loading;
    }

    /**
     * 読み込み開始のマークを行う。フラグをセットする。
     */
    private void startLoading() {
        // Set before a task starts, in refresh and in onActionComplete; cleared in each task's
        // onPostExecute when the adapter is still reachable.
        this.loading = true;
    }

    /**
     * 読み込み完了のマークを行う。フラグをクリアする。
     */
    private void finishLoading() {
        this.loading = false;
    }

    /**
     * 再読み込みが予約されているか判定する。
     */
    private boolean isReloadPending() {
        return this.reloadPending;
    }

    /**
     * 再読み込みの予約を行う。保留フラグをセットする。
     */
    private void markReloadPending() {
        // Only refresh() sets this. onActionComplete's selection-only path returns without
        // queuing.
        this.reloadPending = true;
    }

    /**
     * 再読み込みの予約をクリアする。保留フラグをクリアする。
     */
    private void clearReloadPending() {
        this.reloadPending = false;
    }
}
