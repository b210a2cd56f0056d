/*
 * Shows a single-choice dialog that lists calendars with write-level access, loads them off the
 * main thread and reports the picked calendar to a listener. newInstance packs the request code,
 * filter, initial calendar and start mode into arguments. onCreateView restores these from saved
 * state or from the arguments, and onViewCreated starts loadCalendars through setShowAll. An
 * AsyncTask merges up to five cursors (own main, own other, Google, invited, received), counts
 * each calendar's events, and hands both results to the list adapter on the main thread. Row taps
 * set calendarId, and the select button sends it to the target fragment, else to the activity,
 * through one of the two listener interfaces.
 */
package com.quatefen.open.dialog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.open.EventManager;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.dao.GcalEventDao;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.a.AccessLevel;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.EntryType;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.CursorAdapterBase;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * カレンダーを選択するためのダイアログ
 */
public class CalendarSelectDialogFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * ロガータグ
	 */
	private static final String TAG = "CalendarSelectDialogFragment";

	/**
	 * リクエストコード
	 */
	private int requestCode = -1;
	/**
	 * あたえるフィルタ
	 */
	private Filter filter = null;
	/**
	 * フィルタを解除して表示するか
	 */
	private boolean showAll = false;

	/**
	 * 選択中カレンダー
	 */
	private CalendarId calendarId = null;
	/**
	 * カレンダー別イベント件数
	 */
	private final Map<CalendarId, Integer> calendarCounts = new HashMap<CalendarId, Integer>();

	/**
	 * リストビュー
	 */
	private ListView listView;
	/**
	 * 選択ボタン
	 */
	private JButton selectButton;
	/**
	 * 全表示ボタン
	 */
	private JButton showAllButton;
	/**
	 * キャンセルボタン
	 */
	private JButton cancelButton;

	/**
	 * インスタンス化
	 */
	public static CalendarSelectDialogFragment newInstance(final Fragment target, final int requestCode, final Filter filter, final CalendarId calendarId, final Boolean layoutNavigation) {
		// Arguments use the same keys that onSaveInstanceState writes, so onCreateView reads
		// either bundle with one set of lookups.
		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		args.putInt("title", R.string.calendar_selection);
		if(filter != null) {
			args.putParcelable("filter", filter);
		}
		if(calendarId != null) {
			args.putParcelable("calendar_id", calendarId);
		}
		// A null layoutNavigation leaves the key absent, which onCreateView reads as false, so the
		// list starts narrowed to calendars that have events; true starts with every calendar
		// shown.
		if(layoutNavigation != null) {
			args.putBoolean("arg_show_all", layoutNavigation);
		}
		CalendarSelectDialogFragment fragment = new CalendarSelectDialogFragment();
		fragment.setArguments(args);
		// The request code given to setTargetFragment is fixed at 0; the caller's requestCode
		// travels in the arguments and reaches the listener callback instead.
		fragment.setTargetFragment(target, 0);
		return fragment;
	}
	/**
	 * インスタンス化
	 */
	public static CalendarSelectDialogFragment newInstance(final Fragment target, final int requestCode, final Filter filter, final CalendarId calendarId) {
        // Delegates with layoutNavigation null, so this dialog opens in narrowed mode.
        return newInstance(target, requestCode, filter, calendarId, null);
	}
	/**
	 * インスタンス化
	 */
	public static CalendarSelectDialogFragment newInstance(final Fragment target, final int requestCode, final CalendarId calendarId) {
        // Passes no filter; setShowAll then substitutes Filter.ALL, so every kind of calendar is
        // eligible.
        return newInstance(target, requestCode, null, calendarId, null);
	}
	
	/**
	 * The framework recreates fragments through this public no-argument constructor, which is why
	 * all setup goes through the arguments bundle.
	 */
	public CalendarSelectDialogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views and the adapter must exist before onViewCreated runs, because the load it starts
		// delivers its cursor into this list's adapter.
		View content = inflater.inflate(R.layout.fragment_calendar_select, container, false);
		listView = (ListView)content.findViewById(R.id.list);
		selectButton = (JButton)content.findViewById(R.id.select);
		showAllButton = (JButton)content.findViewById(R.id.show_all);
		cancelButton = (JButton)content.findViewById(R.id.cancel);
		selectButton.setOnClickListener(this);
		showAllButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Single choice mode is set, but the radio state drawn in each row comes from calendarId
		// in bindView, not from the list's checked position.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// updateCursor later hands this adapter the merged cursor from the background load.
		listView.setAdapter(new CalendarAdapter(getActivity()));
		listView.setOnItemClickListener(this);

		Bundle args = getArguments();
		// Saved state takes precedence over the arguments, so a recreated dialog keeps the row the
		// user tapped and its current narrowed or full mode instead of the values it was opened
		// with.
		if(savedInstanceState != null) {
			requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;

			//フィルタ
			filter = (!savedInstanceState.containsKey("filter")) ? null : (Filter)savedInstanceState.getParcelable("filter");
			showAll = (!savedInstanceState.containsKey("arg_show_all")) ? false : savedInstanceState.getBoolean("arg_show_all");
			// Without a stored id, the active calendar from GeneralSettings is preselected.
			this.calendarId = (!savedInstanceState.containsKey("calendar_id")) ?
					GeneralSettings.getInstance().getActiveCalendarId() : (CalendarId)savedInstanceState.getParcelable("calendar_id");

			//カレンダーカウント
			ArrayList<CalendarId> calendarIds = (!savedInstanceState.containsKey("arg_calendar_count_ids")) ?
					null : savedInstanceState.<CalendarId>getParcelableArrayList("arg_calendar_count_ids");
			ArrayList<Integer> calendarCounts = (!savedInstanceState.containsKey("arg_calendar_count_counts")) ?
					null : savedInstanceState.getIntegerArrayList("arg_calendar_count_counts");
			this.calendarCounts.clear();
			// The two lists are parallel, filled in one pass in onSaveInstanceState; pairs are
			// restored only when both lists exist and have equal length, otherwise the count map
			// stays empty until the next load fills it.
			if(calendarIds != null && calendarCounts != null && calendarIds.size() == calendarCounts.size()) {
				for(int i=0; i<calendarIds.size(); i++) {
					this.calendarCounts.put(calendarIds.get(i), calendarCounts.get(i));
				}
			}

		} else if(args != null) {
			// Counts are not part of the arguments; on a first start the load started from
			// onViewCreated fills them.
			requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;

			//フィルタ
			filter = (!args.containsKey("filter")) ? null : (Filter)args.getParcelable("filter");
			showAll = (!args.containsKey("arg_show_all")) ? false : args.getBoolean("arg_show_all");
			this.calendarId = (!args.containsKey("calendar_id")) ?
					GeneralSettings.getInstance().getActiveCalendarId() : (CalendarId)args.getParcelable("calendar_id");

		}
		// onViewCreated calls setShowAll right afterwards and sets this visibility again from the
		// inverted flag, so that later call decides what the user sees.
		showAllButton.setVisibility(showAll ? View.VISIBLE : View.GONE);

		return content;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// setShowAll stores the negation of its argument, so passing the inverted flag leaves the
		// field unchanged. For example, with showAll false the call is setShowAll(true): the field
		// stays false, the button shows and the list loads narrowed.
		setShowAll(!showAll);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//リクエストコード
		outState.putInt("request_code", requestCode);
		//フィルタ
		if(filter != null) {
			outState.putParcelable("filter", filter);
		}
		// Saved unconditionally, so a restored dialog keeps whichever mode it was in, including
		// after the show-all button was pressed.
		outState.putBoolean("arg_show_all", showAll);
		//カレンダーID
		if(calendarId != null) {
			outState.putParcelable("calendar_id", calendarId);
		}
		//カレンダーカウント
		if(!calendarCounts.isEmpty()) {
			// Ids and counts go into two lists filled in the same pass over the map, so index i of
			// each list belongs to the same calendar. An empty map writes neither key, and
			// onCreateView then leaves the map empty.
			ArrayList<CalendarId> calendarIds = new ArrayList<CalendarId>();
			ArrayList<Integer> calendarCounts = new ArrayList<Integer>();
			for(Map.Entry<CalendarId, Integer> entry : this.calendarCounts.entrySet()) {
				calendarIds.add(entry.getKey());
				calendarCounts.add(entry.getValue());
			}
			outState.putParcelableArrayList("arg_calendar_count_ids", calendarIds);
			outState.putIntegerArrayList("arg_calendar_count_counts", calendarCounts);
		}
	}

	@Override
	public void onDestroyView() {
		//カーソルのリリース
		ListView listView = this.listView;
		// When the adapter is a CursorAdapter, changeCursor(null) closes the cursor it held,
		// releasing the merged query results together with the view.
		if(listView != null) {
			ListAdapter adapter = listView.getAdapter();
			if(adapter instanceof CursorAdapter) {
				((CursorAdapter) adapter).changeCursor(null);
			}
		}
		// Clearing the field makes a load that finishes later close its cursor in updateCursor
		// instead of binding it to a destroyed list.
		this.listView = null;

		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no case, so the click is ignored.
		switch((v == null) ? -1 : v.getId()) {
			case R.id.show_all:
				// Acts only while the list is narrowed. setShowAll(false) sets showAll to true,
				// hides this button and reloads without the event-map restriction.
				if(!showAll) {
					//全カレンダーを表示する
					setShowAll(false);
				}
				break;
			case R.id.cancel:
				//ダイアログを閉じる
				onDismiss(getDialog());
				break;
			case R.id.select:
				// Activity and target fragment are fetched before the dialog is dismissed; the
				// listener lookup below uses these local references.
				FragmentActivity activity = getActivity();
				final Fragment target = getTargetFragment();
				//ダイアログを閉じて通知する
				onDismiss(getDialog());
				// The dialog is dismissed even with no calendar selected; with a null calendarId
				// neither branch runs and no listener is told.
				final CalendarId calendarId = this.calendarId;
				// isGoogle on the selected id picks which listener type to use; in each branch the
				// target fragment is tried first and the activity second.
				if(calendarId != null && calendarId.isGoogle()) {
					//Googleカレンダー
					if (target instanceof OnGoogleCalendarSelectListener) {
						((OnGoogleCalendarSelectListener) target).onGoogleCalendarSelected(
								requestCode, calendarId
						);
					} else if (activity instanceof OnGoogleCalendarSelectListener) {
						((OnGoogleCalendarSelectListener) activity).onGoogleCalendarSelected(
								requestCode, calendarId
						);
					} else {
						// Reached, for example, when the preselected active calendar is a Google
						// one but neither the target fragment nor the activity implements the
						// Google listener.
						throw new IllegalStateException("OnGoogleCalendarSelectListener is not implemented in fragment or activity.");
					}
				} else if(calendarId != null) {
					//Jorteカレンダー
					if (target instanceof OnQuatefenCalendarSelectListener) {
						((OnQuatefenCalendarSelectListener) target).onQuatefenCalendarSelected(
								requestCode, calendarId
						);
					} else if (activity instanceof OnQuatefenCalendarSelectListener) {
						((OnQuatefenCalendarSelectListener) activity).onQuatefenCalendarSelected(
								requestCode, calendarId
						);
					} else {
						// Same rule for non-Google ids: without an
						// OnQuatefenCalendarSelectListener on the target or the activity, pressing
						// select throws after the dialog has already been dismissed.
						throw new IllegalStateException("OnQuatefenCalendarSelectListener is not implemented in fragment or activity.");
					}
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// When the adapter returns a cursor positioned on the tapped row, _id and type are read
		// from that merged row, whichever query produced it.
		Object item = parent.getItemAtPosition(position);
		Long rowId = null;
		CalendarType type = null;
		if(item instanceof Cursor) {
			Cursor cursor = (Cursor)item;
			int columnIdIndex = cursor.getColumnIndex("_id");
			int columnTypeIndex = cursor.getColumnIndex("type");
			rowId = (columnIdIndex < 0) ? null : cursor.getLong(columnIdIndex);
			type = (columnTypeIndex < 0) ? null : CalendarType.valueOfSelf(cursor.getString(columnTypeIndex));
		}
		// The selection changes only when both columns are present; Google rows carry the literal
		// type from projectionG, so they produce a Google CalendarId here.
		if(type != null && rowId != null) {
			this.calendarId = new CalendarId(type, rowId);
		}

		//すべての選択状態を更新する
		Adapter adapter = parent.getAdapter();
		// Rebinding every row is what moves the radio check, since bindView compares each row
		// against calendarId.
		if(adapter instanceof BaseAdapter) {
			((BaseAdapter)adapter).notifyDataSetChanged();
		}
	}

	/**
	 * フィルタを解除して表示する
	 */
	private void setShowAll(final boolean flag) {
		// The field is stored inverted. Flag true loads narrowed, with the field false and the
		// button visible; flag false loads everything, with the field true and the button hidden.
		showAll = !flag;
		if(showAllButton != null) {
			showAllButton.setVisibility(flag ? View.VISIBLE : View.GONE);
		}
		// A null filter falls back to Filter.ALL, so loadCalendars always receives a non-null
		// filter, which it dereferences for filter.calendar.
		final Filter filter = this.filter;

		//カレンダーフィルタ
		loadCalendars(filter == null ? Filter.ALL : filter, flag);

	}

	/**
	 * カレンダーをロードする
	 * @param showAll trueの場合、イベントマップに含まれるカレンダーのみに絞り込む
	 */
	private void loadCalendars(final Filter filter, final boolean showAll) {
		final FragmentActivity activity = getActivity();
		final Fragment target = getTargetFragment();

		final boolean quatefenAllowed;
		final boolean googleAllowed;
		// Whichever of target or activity implements at least one listener decides what may be
		// listed, and the target is checked first. Example: a target with only the Quatefen
		// listener gives quatefenAllowed true and googleAllowed false, even if the activity
		// implements the Google listener.
		if(target instanceof OnQuatefenCalendarSelectListener || target instanceof OnGoogleCalendarSelectListener) {
			quatefenAllowed = (target instanceof OnQuatefenCalendarSelectListener);
			// Google calendars are also dropped when the filter excludes calendars, as with
			// Filter.TASK_ONLY.
			googleAllowed = (target instanceof OnGoogleCalendarSelectListener && filter.calendar);
		} else if(activity instanceof OnQuatefenCalendarSelectListener || activity instanceof OnGoogleCalendarSelectListener) {
			quatefenAllowed = (activity instanceof OnQuatefenCalendarSelectListener);
			googleAllowed = (activity instanceof OnGoogleCalendarSelectListener && filter.calendar);
		} else {
			// With no listener anywhere, both flags are false, no query runs and the task yields a
			// null cursor.
			quatefenAllowed = false;
			googleAllowed = false;
		}
		// The task holds the activity only weakly; if it has been collected, doInBackground
		// returns null.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());

		new AsyncTask<Void, Void, Cursor>() {
			// Filled on the worker thread and read in publishResult on the main thread; AsyncTask
			// runs onPostExecute only after doInBackground returns.
			private final Map<CalendarId, Integer> counts = new HashMap<CalendarId, Integer>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Cursor doInBackground(Void... params) {
				Activity activity = activityRef.get();
				if(activity == null) return null;
				List<Cursor> cursors = new ArrayList<Cursor>();
				ContentResolver cr = activity.getContentResolver();
				// Every query must yield these same column names, because rows of the merged
				// cursor are read by name in onItemClick and bindView.
				final String[] projection = {
						"_id",
						"_sync_id",
						"name",
						"type",
						"subscribing",
						"extension"
				};
				// Aliases map the Google provider's columns onto the Quatefen names. type is a
				// quoted literal, so every Google row reports GOOGLE_CALENDARS, and columns with
				// no counterpart are null.
				final String[] projectionG = {
						"_id AS _id",
						"null AS _sync_id",
						"calendar_displayName AS name",
						SqlUtils.escapeString(CalendarType.GOOGLE_CALENDARS.value()) + " AS type",
						"null AS subscribing",
						"null AS extension"
				};

				//フィルタ条件
				final String[] access = {
						AccessLevel.WRITER.value(),
						AccessLevel.MANAGER.value(),
						AccessLevel.OWNER.value()
				};
				// The same clause text and args are added to each of the four Quatefen queries;
				// the Google query never uses them.
				List<String> filterArgs = new ArrayList<String>();
				String selectionFilter = null;
				// No SQL filter is built when all three kinds are on. Each enabled kind adds one
				// clause with three args in placeholder order: the legacy key twice, then the
				// entry type. A calendar passes a clause when it has no legacy property or its
				// legacy value equals that type. Clauses are joined with OR, so any enabled
				// clause may hold. A filter with no kind enabled leaves selectionFilter null and
				// filters nothing.
				if(!filter.isAll()) {
					List<String> criteria = new ArrayList<String>();

					//カレンダーフィルタ（レガシーデータ）
					if(filter.calendar) {
						criteria.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
						filterArgs.add("info:quatefen/calendars#extension/legacy");
						filterArgs.add("info:quatefen/calendars#extension/legacy");
						filterArgs.add(EntryType.CALENDAR.value());
					}
					//タスクフィルタ（レガシーデータ）
					if(filter.task) {
						criteria.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
						filterArgs.add("info:quatefen/calendars#extension/legacy");
						filterArgs.add("info:quatefen/calendars#extension/legacy");
						filterArgs.add(EntryType.TASK.value());
					}
					//日記フィルタ（レガシーデータ）
					if(filter.diary) {
						criteria.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
						filterArgs.add("info:quatefen/calendars#extension/legacy");
						filterArgs.add("info:quatefen/calendars#extension/legacy");
						filterArgs.add(EntryType.DIARY.value());
					}
					//フィルタ合成
					if(!criteria.isEmpty()) {
						selectionFilter = "(" + TextUtils.join(" OR ", criteria) + ")";
					}
				}

				//プロバイダ保有カレンダー取得権限を調べる
				boolean syncGrant = ((ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) &&
						(ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED));

				// queryGoogle can become true only when syncGrant holds, which needs both
				// READ_CALENDAR and WRITE_CALENDAR to be granted.
				boolean queryQuatefen = false;
				boolean queryGoogle = false;
				// Quatefen restrictions pair type and id; Google ones need only the id because the
				// Google query reads a single provider table.
				List<String> calendarSelectionRestrictions = new ArrayList<String>();
				List<String> calendarSelectionRestrictionArgs = new ArrayList<String>();
				List<String> googleSelectionRestrictions = new ArrayList<String>();
				List<String> googleSelectionRestrictionArgs = new ArrayList<String>();

				//全ての表示対象カレンダー特定
				if(showAll) {
					// Here showAll is the loadCalendars parameter, not the field: true means
					// narrow the list to calendars that have entries in the event map.
					for(Map.Entry<StringLongPair, Set<StringIntegerPair>> entry : EventManager.getDefault().getEventMap(activity).entrySet()) {
						StringLongPair key = entry.getKey();
						Set<StringIntegerPair> value = entry.getValue();
						// Entries with a null or empty set are skipped, so a calendar is kept only
						// if the event map lists something for it.
						if(value != null && !value.isEmpty()) {
							final CalendarType calendarType = CalendarType.valueOfSelf(key.first);
							// Example: an entry whose key is a CALENDARS type string with id 7
							// adds (type=? AND _id=?) with args that type string and "7"; several
							// matching entries are joined with OR below.
							if(ValueUtils.containsAny(calendarType, new CalendarType[] {
									CalendarType.CALENDARS,
									CalendarType.QUATEFEN_CALENDARS,
									CalendarType.QUATEFEN_HOLIDAY})) {
								//Jorteカレンダー、または国民の祝日
								calendarSelectionRestrictions.add("(type=? AND _id=?)");
								calendarSelectionRestrictionArgs.add(key.first);
								calendarSelectionRestrictionArgs.add(String.valueOf(key.second));
								queryQuatefen = true;

							} else if(ValueUtils.containsAny(calendarType, new CalendarType[] {CalendarType.GOOGLE_CALENDARS})) {
								//GoogleCalendar
								if(syncGrant) {
									// Google ids are collected only with syncGrant, so without
									// both permissions the narrowed list has no Google rows.
									googleSelectionRestrictions.add("_id=?");
									googleSelectionRestrictionArgs.add(String.valueOf(key.second));
									queryGoogle = true;
								}
							}
						}
					}
				} else {
					// Unrestricted mode queries every Quatefen calendar, and Google ones when
					// syncGrant holds; both restriction lists stay empty, so no id clause is
					// added.
					queryGoogle = syncGrant;
					queryQuatefen = true;
				}

				// A null restriction means no id clause. In narrowed mode it also means no
				// event-map entry matched that source, and then queryQuatefen or queryGoogle is
				// false, so that query is skipped.
				final String calendarRestriction = !calendarSelectionRestrictions.isEmpty() ? "(" + TextUtils.join(" OR ", calendarSelectionRestrictions) + ")" : null;
				final String googleCalendarRestriction = !googleSelectionRestrictions.isEmpty() ? "(" + TextUtils.join(" OR ", googleSelectionRestrictions) + ")" : null;

				//Jorte自分のカレンダー（メイン）
				if(queryQuatefen && quatefenAllowed) {
					// The first three args fill type<>?, mine<>? and main<>?. inClause receives
					// the same list, and later clauses append after it, so the args stay in the
					// same order as their placeholders.
					List<Object> selectionArgs = new ArrayList<Object>();
					selectionArgs.add(SourceType.NATIONAL_HOLIDAY.value());
					selectionArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
					selectionArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
					// Excludes national-holiday sources and keeps rows whose mine and main both
					// differ from false, limited to writable types and writer, manager or owner
					// permission.
					String selection = "type<>? AND mine<>? AND main<>? AND " +
							SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, selectionArgs);
					selection += " AND " + SqlUtils.inClause("permission", access, selectionArgs);
					//フィルタ
					if(!TextUtils.isEmpty(selectionFilter)) {
						selection += " AND " + selectionFilter;
						selectionArgs.addAll(filterArgs);
					}
					//表示対象カレンダーに絞り込む
					if(!TextUtils.isEmpty(calendarRestriction)) {
						selection += " AND " + calendarRestriction;
						selectionArgs.addAll(calendarSelectionRestrictionArgs);
					}
					// Sorted by referred ascending, unlike the other Quatefen queries, which use
					// referred DESC.
					Cursor cursor = cr.query(DaoManager.getDao(QuatefenContract.Calendar.class).getContentUri(), projection, selection,
							SqlUtils.toStringArray(selectionArgs), "referred");
					cursors.add(cursor);
				}

				//Jorte自分のカレンダー（メイン以外）
				if(queryQuatefen && quatefenAllowed) {
					// Same pattern as the query above, but main=? with false selects the user's
					// own calendars that are not main.
					List<Object> selectionArgs = new ArrayList<Object>();
					selectionArgs.add(SourceType.NATIONAL_HOLIDAY.value());
					selectionArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
					selectionArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
					String selection = "type<>? AND mine<>? AND main=? AND " +
							SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, selectionArgs);
					selection += " AND " + SqlUtils.inClause("permission", access, selectionArgs);
					//フィルタ
					if(!TextUtils.isEmpty(selectionFilter)) {
						selection += " AND " + selectionFilter;
						selectionArgs.addAll(filterArgs);
					}
					//表示対象カレンダーに絞り込む
					if(!TextUtils.isEmpty(calendarRestriction)) {
						selection += " AND " + calendarRestriction;
						selectionArgs.addAll(calendarSelectionRestrictionArgs);
					}
					Cursor cursor = cr.query(DaoManager.getDao(QuatefenContract.Calendar.class).getContentUri(), projection, selection,
							SqlUtils.toStringArray(selectionArgs), "referred DESC");
					cursors.add(cursor);
				}

				//Googleカレンダー
				if(queryGoogle && googleAllowed && GcalEventConverter.isAvailable()) {
					// Runs only with sync permission, a Google listener, a filter that includes
					// calendars, and GcalEventConverter reporting availability; the entry-kind
					// filter is not applied to these rows.
					StringBuilder selection = new StringBuilder();
					List<Object> selectionArgs = new ArrayList<Object>();

					//追加カレンダーアカウントを除外
					StringBuilder sb = new StringBuilder();
					// Each configured account adds one NOT LIKE clause on ownerAccount, using '$'
					// as the escape character, followed by AND; with no accounts the selection
					// starts directly with account_type.
					for(String account : GcalEventConverter.accounts) {
						sb.append("(");
						sb.append(SqlUtils.notLike("ownerAccount", account, '$', selectionArgs));
						sb.append(") AND ");
					}
					selection.append(sb);

					//同期カレンダー条件を追加
					selection.append("account_type =?");
					// Only com.google accounts with event sync turned on are listed.
					selectionArgs.add("com.google");

					//同期イベント条件
					selection.append(" AND sync_events =?");
					selectionArgs.add("1");

					//書き込みアクセスレベルのカレンダーのみ
					selection.append(" AND calendar_access_level >= ?");
					selectionArgs.add(String.valueOf(500));

					//表示対象カレンダーに絞り込む
					if(!TextUtils.isEmpty(googleCalendarRestriction)) {
						selection.append(" AND ");
						selection.append(googleCalendarRestriction);
						selectionArgs.addAll(googleSelectionRestrictionArgs);
					}

					// Sorted by account and then display name, so the calendars of one account sit
					// together.
					Cursor cursor = cr.query(DaoManager.getDao(GcalContract.Calendar.class).getContentUri(), projectionG, selection.toString(),
							SqlUtils.toStringArray(selectionArgs), "account_name,calendar_displayName");
					cursors.add(cursor);

				}

				//招待中カレンダー
				if(queryQuatefen && quatefenAllowed) {
					List<Object> selectionArgs = new ArrayList<Object>();
					selectionArgs.add(SourceType.NATIONAL_HOLIDAY.value());
					selectionArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
					selectionArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
					// mine=? with false and invited<>? with false selects calendars not owned by
					// the user that are flagged as invited.
					String selection = "type<>? AND mine=? AND invited<>? AND " +
							SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, selectionArgs);
					selection += " AND " + SqlUtils.inClause("permission", access, selectionArgs);
					//フィルタ
					if(!TextUtils.isEmpty(selectionFilter)) {
						selection += " AND " + selectionFilter;
						selectionArgs.addAll(filterArgs);
					}
					//表示対象カレンダーに絞り込む
					if(!TextUtils.isEmpty(calendarRestriction)) {
						selection += " AND " + calendarRestriction;
						selectionArgs.addAll(calendarSelectionRestrictionArgs);
					}
					Cursor cursor = cr.query(DaoManager.getDao(QuatefenContract.Calendar.class).getContentUri(), projection, selection,
							SqlUtils.toStringArray(selectionArgs), "referred DESC");
					cursors.add(cursor);

				}

				//受信中カレンダー
				if(queryQuatefen && quatefenAllowed) {
					List<Object> selectionArgs = new ArrayList<Object>();
					selectionArgs.add(SourceType.NATIONAL_HOLIDAY.value());
					selectionArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
					selectionArgs.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
					// mine and invited both equal to false selects calendars that are neither
					// owned nor invited.
					String selection = "type<>? AND mine=? AND invited=? AND " +
							SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, selectionArgs);
					selection += " AND " + SqlUtils.inClause("permission", access, selectionArgs);
					//フィルタ
					if(!TextUtils.isEmpty(selectionFilter)) {
						selection += " AND " + selectionFilter;
						selectionArgs.addAll(filterArgs);
					}
					//表示対象カレンダーに絞り込む
					if(!TextUtils.isEmpty(calendarRestriction)) {
						selection += " AND " + calendarRestriction;
						selectionArgs.addAll(calendarSelectionRestrictionArgs);
					}
					Cursor cursor = cr.query(DaoManager.getDao(QuatefenContract.Calendar.class).getContentUri(), projection, selection,
							SqlUtils.toStringArray(selectionArgs), "referred DESC");
					cursors.add(cursor);

				}

				//カレンダーごとのイベント数を取得する
				this.counts.clear();
				// One event query runs per listed calendar, and that cursor's row count becomes
				// the calendar's number, keyed by type and id.
				final EventDao eventDao = (EventDao)DaoManager.getDao(QuatefenContract.Event.class);
				final GcalEventDao gcalEventDao = (GcalEventDao)DaoManager.getDao(GcalContract.Event.class);
				// Cursors the provider returned as null are skipped when counting.
				for(Cursor cursor : cursors) {
					if(cursor == null) continue;
					int columnIdIndex = cursor.getColumnIndex("_id");
					int columnTypeIndex = cursor.getColumnIndex("type");
					if(columnIdIndex < 0 || columnTypeIndex < 0) continue;
					while(cursor.moveToNext()) {
						final Long calendarId = cursor.getLong(columnIdIndex);
						final String typeString = cursor.getString(columnTypeIndex);
						final CalendarType calendarType = CalendarType.valueOfSelf(typeString);
						EntityCursor eventCursor = null;
						try {
							// Google rows are counted from the Google event table and every other
							// type from the Quatefen event table, both filtered by calendar_id.
							if(CalendarType.GOOGLE_CALENDARS.equals(calendarType)) {
								//Googleカレンダー
								eventCursor = gcalEventDao.query(activity, "calendar_id=?", SqlUtils.valuesToStringArray(new Object[] {calendarId}), null);
							} else {
								//Jorteカレンダー
								eventCursor = eventDao.query(activity, "calendar_id=?", SqlUtils.valuesToStringArray(new Object[] {calendarId}), null);
							}
							// A null event cursor leaves the calendar out of the map, and bindView
							// then shows [0] for it.
							if(eventCursor != null) {
								this.counts.put(new CalendarId(calendarType, calendarId), eventCursor.getCount());
							}
						} catch (NumberFormatException e) {
							//件数を取得できないカレンダーは無視する
						} finally {
							// Event cursors are closed on every path, including the ignored
							// NumberFormatException case, since only the counts are kept.
							if(eventCursor != null && !eventCursor.isClosed()) {
								eventCursor.close();
							}
						}
					}
				}

				// Cursors are merged in query order, so the list shows own main, own other,
				// Google, invited and received calendars in that order; when no query ran, the
				// result is null.
				return cursors.isEmpty() ? null : new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
			}

			@Override
			protected void onPostExecute(Cursor result) {
				// Runs on the main thread, so publishResult may touch views and fields directly.
				publishResult(result);
			}

			protected void publishResult(Cursor result) {
				super.onPostExecute(result);
				// showAll is again the parameter. A narrowed load with zero rows is closed and
				// discarded, then replaced by a full load through setShowAll(false), which also
				// hides the show-all button.
				if(showAll && result != null && result.getCount() <= 0) {
					//絞り込みで結果が得られなかった場合は全カレンダーを表示する
					result.close();
					setShowAll(false);
					return;
				}
				// Counts are stored before the cursor is swapped in, so bindView finds them when
				// rows are first drawn.
				setCalendarCounts(this.counts);
				updateCursor(result);
			}

		}.execute();
	}

	/**
	 * カレンダーイベント件数を保持する
	 */
	private void setCalendarCounts(final Map<CalendarId, Integer> counts) {
		// The map is replaced wholesale, which drops counts for calendars no longer listed; a null
		// argument just empties it.
		calendarCounts.clear();
		if(counts != null) {
			this.calendarCounts.putAll(counts);
		}
	}

	/**
	 * カレンダー一覧を更新する
	 */
	private void updateCursor(final Cursor cursor) {
		// The field is read once because onDestroyView may have cleared it while the load was
		// running.
		ListView listView = this.listView;
		ListAdapter adapter = (listView == null) ? null : listView.getAdapter();
		// Once the view is gone or the adapter has been replaced, the cursor is only closed.
		if(!(adapter instanceof CalendarAdapter)) {
			if(cursor != null) {
				cursor.close();
			}
			return;
		}
		((CalendarAdapter)adapter).changeCursor(cursor);

	}

	/**
	 * カレンダー一覧アダプター
	 */
	private class CalendarAdapter extends CursorAdapterBase {

		public CalendarAdapter(Context context) {
			super(context);
		}

		/**
		 * 対象ビューにデータモデルを接続する。
		 *
		 * @param view    対象ビュー
		 * @param context コンテキスト
		 * @param cursor  データモデルカーソル
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Each column is looked up by name and a missing one becomes null, so rows from either
			// projection bind the same way.
			int columnIdIndex = cursor.getColumnIndex("_id");
			int columnSyncIdIndex = cursor.getColumnIndex("_sync_id");
			int columnTypeIndex = cursor.getColumnIndex("type");
			int columnNameIndex = cursor.getColumnIndex("name");
			int columnSubscribingIndex = cursor.getColumnIndex("subscribing");
			int columnExtensionIndex = cursor.getColumnIndex("extension");

			Long calendarId = (columnIdIndex < 0) ? null : cursor.getLong(columnIdIndex);
			String calendarSyncId = (columnSyncIdIndex < 0) ? null : cursor.getString(columnSyncIdIndex);
			CalendarType type = (columnTypeIndex < 0) ? null : CalendarType.valueOfSelf(cursor.getString(columnTypeIndex));
			String name = (columnNameIndex < 0) ? null : cursor.getString(columnNameIndex);
			// subscribing is null when the column is absent or SQL NULL, as it is on every Google
			// row; otherwise its int is read as a boolean.
			Boolean calendarSubscribing = (columnSubscribingIndex < 0) ? null : (cursor.isNull(columnSubscribingIndex) ? null : Boolean.valueOf(SqlUtils.intToBoolean(cursor.getInt(columnSubscribingIndex))));
			String calendarExtension = (columnExtensionIndex < 0) ? null : cursor.getString(columnExtensionIndex);

			TextView name_tv = (TextView)view.findViewById(R.id.name);
			if(name_tv != null) {
				// The label is the built display name followed by the count in brackets: a count
				// of 3 appends " [3]", and a calendar missing from the map appends " [0]".
				Integer count = calendarCounts.get(new CalendarId(type == null ? null : type.value(), calendarId));
				String viewName = ViewCalendar.buildDisplayName(context, true,
						calendarSyncId, name, type == null ? null : type.value(), calendarSubscribing, ViewCalendar.resolveEntryType(type == null ? null : type.value(), calendarId, calendarExtension)
				) + " [" + String.valueOf(count == null ? 0 : count) + "]";
				name_tv.setVisibility(View.VISIBLE);
				name_tv.setText(viewName);
			}

			UniversalImageView iconCalendar = (UniversalImageView)view.findViewById(com.salesforce.androidsdk.R.id.icon);
			// The calendar icon is hidden in every row.
			if(iconCalendar != null) {
				iconCalendar.setVisibility(View.GONE);
			}

			JRadioButton radioButton = (JRadioButton)view.findViewById(R.id.radio);
			if(radioButton != null) {
				radioButton.setVisibility(View.VISIBLE);
				// Checked only for the row whose type and id equal the selected calendarId, which
				// onItemClick updates before rebinding all rows.
				radioButton.setChecked(CalendarSelectDialogFragment.this.calendarId != null && CalendarSelectDialogFragment.this.calendarId.equals(new CalendarId(type, calendarId)));
			}
			
			ToolbarBinder.bind(view, null, null, null, null, true);
		}

		/**
		 * リスト項目ビューを作成する。
		 *
		 * @param context       コンテキスト
		 * @param groupCursor   データモデルカーソル
		 * @return リスト項目ビュー
		 */
		@Override
		public View newView(Context context, Cursor groupCursor, ViewGroup parent) {
			// Inflated with no parent, so layout params on the layout's root are not taken from
			// the XML.
			return resolveInflater(context).inflate(R.layout.item_list_single_choice, null, false);
		}
	}

	/**
	 * フィルタ
	 */
	public static class Filter implements Parcelable {
		public static final Filter ALL;
		public static final Filter CALENDAR_ONLY;
		public static final Filter TASK_ONLY;
		public static final Filter DIARY_ONLY;
		static {
			// Presets are built once. ALL has every kind on and is what setShowAll uses when no
			// filter was given; each *_ONLY preset enables a single kind.
			ALL = new Filter();
			ALL.calendar = true;
			ALL.task = true;
			ALL.diary = true;

			CALENDAR_ONLY = new Filter();
			CALENDAR_ONLY.calendar = true;

			TASK_ONLY = new Filter();
			TASK_ONLY.task = true;

			DIARY_ONLY = new Filter();
			DIARY_ONLY.diary = true;
		}
		
		/**
		 * カレンダーを表示するか
		 */
		public boolean calendar;
		/**
		 * タスクを表示するか
		 */
		public boolean task;
		/**
		 * 日記を表示するか
		 */
		public boolean diary;
		
		/**
		 * A new Filter has all flags false: isAll is then false but no clause is added, and
		 * calendar false still hides Google calendars.
		 */
		public Filter() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Written as nullable booleans in the order calendar, task, diary; the Parcel
			// constructor must read them back in that same order.
			ParcelUtil.writeNullableBoolean(dest, Boolean.valueOf(this.calendar));
			ParcelUtil.writeNullableBoolean(dest, Boolean.valueOf(this.task));
			ParcelUtil.writeNullableBoolean(dest, Boolean.valueOf(this.diary));
		}

		private Filter(Parcel in) {
			// A value that reads back absent becomes false.
			this.calendar = ParcelUtil.readBooleanOrDefault(in, false);
			this.task = ParcelUtil.readBooleanOrDefault(in, false);
			this.diary = ParcelUtil.readBooleanOrDefault(in, false);
		}

		/**
		 * Used by Bundle.getParcelable to rebuild the filter from the arguments or from saved
		 * state.
		 */
		public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
			public Filter createFromParcel(Parcel source) {
				return new Filter(source);
			}

			public Filter[] newArray(int size) {
				return new Filter[size];
			}
		};

		/**
		 * このフィルタがすべて有効状態(true)であるか
		 */
		public boolean isAll() {
			// True only when all three flags are set; loadCalendars then skips building the
			// entry-kind clause.
			return this.calendar && this.task && this.diary;
		}
	}

	/**
	 * カレンダー選択リスナー定義
	 */
	public static interface OnQuatefenCalendarSelectListener {
		/**
		 * カレンダーが選択されたことを通知する。
		 *
		 * @param requestCode リクエストコード
		 * @param calendarId カレンダーID
		 */
		public void onQuatefenCalendarSelected(final int requestCode, final CalendarId calendarId);
	}

	/**
	 * カレンダー選択リスナー定義
	 */
	public static interface OnGoogleCalendarSelectListener {
		/**
		 * カレンダーが選択されたことを通知する。
		 *
		 * @param requestCode リクエストコード
		 * @param calendarId カレンダーID
		 */
		public void onGoogleCalendarSelected(final int requestCode, final CalendarId calendarId);
	}
}
