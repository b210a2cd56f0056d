/*
 * Runs a setup screen where the user picks a national holiday calendar from a server-fetched list
 * and toggles five special-date calendars, some of which are hidden by locale. onCreateView either
 * restores the checks and the holiday list from the saved bundle, or starts loadHolidays (network)
 * and loadSpecialCalendars (database) in the background. onSaveInstanceState writes the same
 * bundle keys, so a recreated view can skip those loads. The setting button passes the checks and
 * the selected holiday to saveSettings' background task, then broadcasts a refresh and asks the
 * host activity to advance. Both buttons require the host activity to implement
 * OnInitSettingListener.
 */
package com.quatefen.open.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.SpinnerAdapter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.CalendarSetUtil;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.data.model.CalendarMeta;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.ServiceType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HolidayDisplayFragment extends SettingFragment implements View.OnClickListener {

	/**
	 * Tag for the error logs in the background tasks; those logs are written only when
	 * AppBuildConfig.debugEnabled is set.
	 */
	private static final String LOG_TAG = "g";

	private JButton settingButton;
	private JButton cancelButton;
	private JOptionButton holidayButton;
	/**
	 * In saveSettings and loadSpecialCalendars the five checkboxes map in order to the ROKUYO,
	 * OLDCAL, ISLAMICCAL, WEEKNUM and MOONAGE calendar types.
	 */
	private JCheckBox rokuyoCheck;
	private JCheckBox oldCalCheck;
	private JCheckBox islamicCalCheck;
	private JCheckBox weekNumCheck;
	private JCheckBox moonAgeCheck;
	
	/**
	 * インスタンスを生成する
	 * @return New Fragment Instance
	 */
    public static HolidayDisplayFragment newInstance() {
    	HolidayDisplayFragment fragment = new HolidayDisplayFragment();
        Bundle args = new Bundle();
        // The only argument is the title string resource id, stored under the "title" key.
        args.putInt("title", R.string.holiday_display_select);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_init_holiday, container, false);
		
		// Initialize UIs.
		getArguments();
		settingButton = (JButton)v.findViewById(R.id.setting);
		cancelButton   = (JButton)v.findViewById(R.id.cancel);
		holidayButton = (JOptionButton)v.findViewById(R.id.holiday);
		rokuyoCheck = (JCheckBox)v.findViewById(R.id.rokuyo_check);
		oldCalCheck = (JCheckBox)v.findViewById(R.id.oldcal_check);
		islamicCalCheck = (JCheckBox)v.findViewById(R.id.islamiccal_check);
		weekNumCheck = (JCheckBox)v.findViewById(R.id.weekno_check);
		moonAgeCheck = (JCheckBox)v.findViewById(R.id.moonage_check);
		// These locale tests must stay in step with the same tests in saveSettings and
		// loadSpecialCalendars, so a hidden box's value is never written to the database.
		if(!LocaleHelper.isEastAsianDefault()){
			rokuyoCheck.setVisibility(View.GONE);
		}
		if(!LocaleHelper.isCjkOrEnglishDefault()){
			oldCalCheck.setVisibility(View.GONE);
		}
		if(!LocaleHelper.isSpecialCalendarLanguage(getActivity())){
			islamicCalCheck.setVisibility(View.GONE);
		}
		settingButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		rokuyoCheck.setOnClickListener(this);
		oldCalCheck.setOnClickListener(this);
		islamicCalCheck.setOnClickListener(this);
		weekNumCheck.setOnClickListener(this);
		moonAgeCheck.setOnClickListener(this);

		// Setup holiday category.
		final HolidayAdapter adapter = new HolidayAdapter(v.getContext(), new ArrayList<CalendarMeta>());
		holidayButton.setAdapter(adapter);
		
		// Restore special calendar checks.
		if(savedInstanceState != null){
			// Each key is tested on its own, so a bundle that lacks one key leaves that box in its
			// layout state.
			if(savedInstanceState.containsKey("arg_chk_rokuyo")) {
				rokuyoCheck.setChecked(savedInstanceState.getBoolean("arg_chk_rokuyo"));
			}
			if(savedInstanceState.containsKey("arg_chk_oldcal")) {
				oldCalCheck.setChecked(savedInstanceState.getBoolean("arg_chk_oldcal"));
			}
			if(savedInstanceState.containsKey("arg_chk_islamiccal")) {
				islamicCalCheck.setChecked(savedInstanceState.getBoolean("arg_chk_islamiccal"));
			}
			if(savedInstanceState.containsKey("arg_chk_weeknum")) {
				weekNumCheck.setChecked(savedInstanceState.getBoolean("arg_chk_weeknum"));
			}
			if(savedInstanceState.containsKey("arg_chk_moonage")) {
				moonAgeCheck.setChecked(savedInstanceState.getBoolean("arg_chk_moonage"));
			}
		}
		
		// Restore holiday categories.
		if(savedInstanceState != null && savedInstanceState.containsKey("arg_holidays")){
			// Each saved entry is a JSON string; entries that parse to null are dropped, so
			// selectPosition is an index into the filtered list. Example: saved ids A, B, C with C
			// selected and B unparsable gives [A, C] and selectPosition 1.
			ArrayList<String> list = savedInstanceState.getStringArrayList("arg_holidays");
			String selectId = savedInstanceState.containsKey("arg_select_holiday_id") ? savedInstanceState.getString("arg_select_holiday_id") : null;
			int selectPosition = -1;
			List<CalendarMeta> holidays = new ArrayList<CalendarMeta>();
			if(list != null){
				ObjectMapper objectMapper = new ObjectMapper();
				for(String item: list){
					CalendarMeta meta = JsonUtils.fromJson(objectMapper, item, CalendarMeta.class);
					if(meta != null){
						if(ValueUtils.equalsIgnoringEmpty(meta.calendarId, selectId)){
							selectPosition = holidays.size();
						}
						holidays.add(meta);
					}
				}
			}
			SpinnerAdapter holidayAdapter = holidayButton.getAdapter();
			if(holidayAdapter instanceof HolidayAdapter){
				HolidayAdapter adp = (HolidayAdapter)holidayAdapter;
				adp.clear();
				adp.addAll(holidays);
				// No match (-1) and position 0 both fall back to the first item.
				holidayButton.setSelection(selectPosition > 0 ? selectPosition : 0);
			}
		}else{
			// No saved list is found on first creation, and also after a save made with an empty
			// adapter, so the holidays are fetched again.
			loadHolidays();
		}

		// Special calendars are read only on first creation; on recreation, their onPostExecute
		// would overwrite the checks just restored from the bundle.
		if(savedInstanceState == null) {
			// Load special calendars.
			loadSpecialCalendars();
		}
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys must match the ones read back in onCreateView.
		outState.putBoolean("arg_chk_rokuyo", rokuyoCheck.isChecked());
		outState.putBoolean("arg_chk_oldcal", oldCalCheck.isChecked());
		outState.putBoolean("arg_chk_islamiccal", islamicCalCheck.isChecked());
		outState.putBoolean("arg_chk_weeknum", weekNumCheck.isChecked());
		outState.putBoolean("arg_chk_moonage", moonAgeCheck.isChecked());
		
		Adapter holidayAdapter = holidayButton.getAdapter();
		// The list is saved only when it is non-empty, so an empty result, for example from a
		// failed fetch, causes a fresh fetch after recreation.
		if(holidayAdapter instanceof HolidayAdapter && holidayAdapter.getCount() > 0){
			ObjectMapper objectMapper = new ObjectMapper();
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < holidayAdapter.getCount(); i++) {
				list.add(JsonUtils.toJson(objectMapper, holidayAdapter.getItem(i)));
			}
			if(!list.isEmpty()) {
				outState.putStringArrayList("arg_holidays", list);
				Object selectedItem = holidayButton.getSelectedItem();
				if(selectedItem instanceof CalendarMeta){
					// Only the id is stored; on restore it is compared with
					// ValueUtils.equalsIgnoringEmpty to find the position again.
					outState.putString("arg_select_holiday_id", ((CalendarMeta)selectedItem).calendarId);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no case and is ignored.
		switch(v == null ? -1: v.getId()) {
		case R.id.setting:
			// saveSettings only starts a background task, so the REFRESH broadcast and
			// onSettingNext run before the save has finished.
			saveSettings();

			// カレンダー更新を通知
			QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.REFRESH"));

	    	Activity activity = getActivity();
	        if(activity instanceof OnInitSettingListener) {
	        	((OnInitSettingListener)activity).onSettingNext();
	        } else {
				// A host without OnInitSettingListener fails loudly here instead of silently
				// ignoring the click.
				throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
	        }
			break;
		case R.id.cancel:
			activity = getActivity();
	        if(activity instanceof OnInitSettingListener) {
	        	((OnInitSettingListener)activity).onSettingCancel();
	        } else {
				throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
	        }
			break;
		}
	}

	private void saveSettings(){
		// All view state is read here on the main thread, so the background task never touches
		// views. The activity is held weakly; if it is gone when the task starts, nothing is
		// saved.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
		final boolean rokuyoEnabled = rokuyoCheck.isChecked();
		final boolean oldCalEnabled = oldCalCheck.isChecked();
		final boolean islamicEnabled = islamicCalCheck.isChecked();
		final boolean weekNumEnabled = weekNumCheck.isChecked();
		final boolean moonAgeEnabled = moonAgeCheck.isChecked();
		final Object selectedItem = holidayButton.getSelectedItem();
		final CalendarMeta selectedHoliday = selectedItem instanceof CalendarMeta ? (CalendarMeta)selectedItem : null;
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				Activity activity = activityRef.get();
				if(activity == null){
					return null;
				}
				Context context = activity.getApplicationContext();
				try {
					// ユーザカレンダーID
					CalendarId quatefenId = null;
					// The main calendar's CalendarId is the owner passed to every updateVisibility
					// call below.
					QuatefenContract.Calendar userCalendar = CalendarRepository.findMainCalendar(context);
					if(userCalendar != null){
						quatefenId = new CalendarId(userCalendar);
					}

					// Without a Quatefen calendar, nothing at all is written and no error is
					// reported.
					if (quatefenId == null) {
						return null;
					}

					// デフォルトカレンダーセット
					QuatefenContract.CalendarSet defaultCalendarSet = CalendarSetUtil.findCalendarSetFor(context, quatefenId);

					// 特殊日付カレンダーの設定を適用
					if(LocaleHelper.isEastAsianDefault()) {
						// Each special calendar id is formed from its type and the default
						// calendar set's rowId.
						CalendarId rokuyoId = new CalendarId(CalendarType.ROKUYO, defaultCalendarSet.rowId);
						CalendarSetUtil.updateVisibility(context, quatefenId, rokuyoId, null, rokuyoEnabled);
					}
					if(LocaleHelper.isCjkOrEnglishDefault()) {
						CalendarId oldcalId = new CalendarId(CalendarType.OLDCAL, defaultCalendarSet.rowId);
						CalendarSetUtil.updateVisibility(context, quatefenId, oldcalId, null, oldCalEnabled);
					}
					if(LocaleHelper.isSpecialCalendarLanguage(context)) {
						CalendarId rokuyoId = new CalendarId(CalendarType.ISLAMICCAL, defaultCalendarSet.rowId);
						CalendarSetUtil.updateVisibility(context, quatefenId, rokuyoId, null, islamicEnabled);
					}
					// Week number and moon age are written under every locale, matching their
					// checkboxes, which are never hidden.
					CalendarId weekNoId = new CalendarId(CalendarType.WEEKNUM, defaultCalendarSet.rowId);
					CalendarSetUtil.updateVisibility(context, quatefenId, weekNoId, null, weekNumEnabled);
					CalendarId moonAgeId = new CalendarId(CalendarType.MOONAGE, defaultCalendarSet.rowId);
					CalendarSetUtil.updateVisibility(context, quatefenId, moonAgeId, null, moonAgeEnabled);

					// 国民の祝日カレンダーを保存
					CalendarRepository.saveStrayCalendars(context, ServiceType.NATIONAL_HOLIDAY, new String[]{selectedHoliday == null ? null : selectedHoliday.calendarId});

					// Download, sync, visibility and FULL_REFRESH happen only when a holiday was
					// chosen.
					if(selectedHoliday != null){
						// 保存したカレンダーIDを取得
						Long rowId = CalendarRepository.findStrayCalendarRowId(context, ServiceType.NATIONAL_HOLIDAY, selectedHoliday.calendarId);
						if(rowId != null){
							// カレンダーの同期を要求
							SyncScheduler.downloadStrayCalendar(context, rowId, AppBuildConfig.cloudServiceDefaultReadTimeout);
						}

						// 取得したカレンダーの取り込みを実行
						SyncScheduler.scheduleSyncSoon(context);

						// 取得したカレンダーの表示ステータスを設定
						EntityCursor<QuatefenContract.StrayCalendar> cursor = null;
						// Every stored national-holiday stray calendar, not only the selected one,
						// is made visible. One entity object is reused for each row, and the
						// cursor is closed in finally even if an update throws.
						try {
							cursor = CalendarRepository.queryStrayCalendars(context, ServiceType.NATIONAL_HOLIDAY);
							QuatefenContract.StrayCalendar holiday = new QuatefenContract.StrayCalendar();
							while(cursor != null && cursor.moveToNext()){
								cursor.writeEntity(holiday);
								if(holiday.calendarId != null) {
									CalendarId holidayId = new CalendarId(CalendarType.NATIONAL_HOLIDAY, holiday.calendarId);
									CalendarSetUtil.updateVisibility(context, quatefenId, holidayId, null, true);
								}
							}
						}finally{
							if(cursor != null){
								cursor.close();
							}
						}

						// カレンダー更新を通知
						QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.FULL_REFRESH"));
					}

				} catch (Exception e) {
					// Any failure aborts the remaining steps without telling the user; the error
					// is logged only in debug builds.
					if(AppBuildConfig.debugEnabled) Log.e(LOG_TAG, "Failed to save.", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
			}
		}.execute();
	}

	/**
	 * 特殊カレンダー設定を取得する
	 */
	private void loadSpecialCalendars(){
		// Results go into fields of the anonymous task: compute sets them off the main thread and
		// onPostExecute copies them into the checkboxes. They default to false, so a missing main
		// calendar, a missing sub-set or an exception leaves the box unchecked.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
		new ParallelAsyncTask<Void, Void, Void>(){
    		// 表示ステータス
    		boolean rokuyoChecked = false;
    		boolean oldCalChecked = false;
    		boolean islamicChecked = false;
    		boolean weekNumChecked = false;
    		boolean moonAgeChecked = false;

			@Override
			protected Void compute(Void... voids) {
	    		Activity activity = activityRef.get();
	    		if(activity == null){
	    			return null;
	    		}
				try{
					CalendarId userCalendarId = null;
					QuatefenContract.Calendar userCalendar = CalendarRepository.findMainCalendar(activity);
					Long userCalendarRowId = userCalendar == null ? null : userCalendar.rowId;
					if(userCalendarRowId != null){
						// Without a main calendar row id there is no id, and every check stays
						// false.
						userCalendarId = new CalendarId(CalendarType.QUATEFEN_CALENDARS, userCalendarRowId);
					}

					if(userCalendarId != null){
						// 既定のカレンダーセットを取得
						QuatefenContract.CalendarSet quatefenCalendarSet = CalendarSetUtil.findCalendarSetFor(activity.getApplicationContext(), userCalendarId);

						if(LocaleHelper.isEastAsianDefault()) {
							CalendarId rokuyoId = new CalendarId(CalendarType.ROKUYO, userCalendarRowId);
							QuatefenContract.CalendarSubSet rokuyoSubSet = CalendarSetUtil.findCalendarSubSetFor(activity.getApplicationContext(), quatefenCalendarSet.rowId, rokuyoId);
							if(rokuyoSubSet != null){
								rokuyoChecked = rokuyoSubSet.visible;
							}
						}
						if(LocaleHelper.isCjkOrEnglishDefault()) {
							CalendarId oldcalId = new CalendarId(CalendarType.OLDCAL, userCalendarRowId);
							QuatefenContract.CalendarSubSet oldcalSubSet = CalendarSetUtil.findCalendarSubSetFor(activity.getApplicationContext(), quatefenCalendarSet.rowId, oldcalId);
							if(oldcalSubSet != null){
								oldCalChecked = oldcalSubSet.visible;
							}
						}
						if(LocaleHelper.isSpecialCalendarLanguage(HolidayDisplayFragment.this.getActivity())) {
							CalendarId islamiccalId = new CalendarId(CalendarType.ISLAMICCAL, userCalendarRowId);
							QuatefenContract.CalendarSubSet islamiccalSubSet = CalendarSetUtil.findCalendarSubSetFor(activity.getApplicationContext(), quatefenCalendarSet.rowId, islamiccalId);
							if(islamiccalSubSet != null){
								islamicChecked = islamiccalSubSet.visible;
							}
						}
						CalendarId weeknoId = new CalendarId(CalendarType.WEEKNUM, userCalendarRowId);
						QuatefenContract.CalendarSubSet weeknoSubSet = CalendarSetUtil.findCalendarSubSetFor(activity.getApplicationContext(), quatefenCalendarSet.rowId, weeknoId);
						if(weeknoSubSet != null){
							weekNumChecked = weeknoSubSet.visible;
						}
						CalendarId moonageId = new CalendarId(CalendarType.MOONAGE, userCalendarRowId);
						QuatefenContract.CalendarSubSet moonageSubSet = CalendarSetUtil.findCalendarSubSetFor(activity.getApplicationContext(), quatefenCalendarSet.rowId, moonageId);
						if(moonageSubSet != null){
							moonAgeChecked = moonageSubSet.visible;
						}
					}
				}catch(Exception e){
					if(AppBuildConfig.debugEnabled) Log.e(LOG_TAG, "Failed to load special calendars.", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
	    		// The views are updated only while the activity still exists.
	    		Activity activity = activityRef.get();
	    		if(activity == null){
	    			return;
	    		}
				// All five boxes are set, hidden ones included; a locale-hidden box keeps its
				// false default because its lookup was skipped.
				rokuyoCheck.setChecked(rokuyoChecked);
				oldCalCheck.setChecked(oldCalChecked);
				islamicCalCheck.setChecked(islamicChecked);
				weekNumCheck.setChecked(weekNumChecked);
				moonAgeCheck.setChecked(moonAgeChecked);
			}
		}.execute();
	}
	
	/**
	 * Load holidays from web.
	 */
	private void loadHolidays(){
    	// Fetches the national holiday list over the account's HTTP transport, then fills the
    	// adapter and chooses a selection.
    	new DialogAsyncTask<Void, Void, List<CalendarMeta>>(getActivity(), this){
	
			@Override
			protected List<CalendarMeta> doInBackground(Void... params) {
				FragmentActivity activity = getActivity();
				if(activity == null){
					return null;
				}
				CalendarApiClient client = null;
				// An IOException yields null, which onPostExecute treats as an empty list. The
				// client is closed in finally, and errors during close are ignored.
				try {
					final AccountHttpTransport transport = new AccountHttpTransport(activity, AndroidHttp.newCompatibleTransport(), new ObjectMapper());
					AccountContext accountContext = new AccountContext(activity, transport);
					client = new CalendarApiClient(accountContext, QuatefenApplication.getInstance().getAccountId());
					return client.listNationalHolidays();
				} catch (IOException e) {
					if(AppBuildConfig.debugEnabled) Log.e(LOG_TAG, e.getMessage(), e);
					return null;
				} finally {
					if(client != null){
						try{
							client.close();
						}catch(IOException e){
							/** ignore */
						}
					}
				}
			}
	
			@Override
			protected void onPostExecute(List<CalendarMeta> result) {
				super.onPostExecute(result);
				// If there is no activity, the adapter is left untouched.
				FragmentActivity activity = getActivity();
				if(activity == null){
					return;
				}
				Adapter adapter = holidayButton.getAdapter();
				if(adapter instanceof HolidayAdapter){
					// Setup holiday category.
					HolidayAdapter ad = ((HolidayAdapter)adapter);
					// The adapter is cleared even when the fetch failed, so a null result leaves
					// the list empty.
					ad.clear();
					if(result != null){
						ad.addAll(result);
					}

					// 保存済みの国民の祝日カレンダー
					QuatefenContract.StrayCalendar linked = null;
					EntityCursor<QuatefenContract.StrayCalendar> cursor = null;
					try {
						cursor = CalendarRepository.queryStrayCalendars(activity, ServiceType.NATIONAL_HOLIDAY);
						// Only the first stored national-holiday calendar is used to preselect.
						linked = cursor == null || !cursor.moveToNext() ? null : cursor.getEntity();
					} finally {
						if(cursor != null && !cursor.isClosed()){
							cursor.close();
						}
					}

					// 既に保存済みの国民の祝日カレンダーが選択される
					int selection = -1;
					// The first choice is the item whose calendarId equals the stored calendar's
					// syncCalendarId.
					if(linked != null){
						for(int i = 0; i < adapter.getCount(); i++){
							CalendarMeta item = ad.getItem(i);
							if(item != null && linked.syncCalendarId != null && linked.syncCalendarId.equals(item.calendarId)){
								selection = i;
								break;
							}
						}
					}

					// 現在のCountryに近い項目を選択
					if(selection == -1){
						// The second choice is the first item whose country matches the default
						// locale's country, ignoring case; for example, a locale country of "JP"
						// matches an item with country "jp".
						String country = Locale.getDefault().getCountry();
						if(!TextUtils.isEmpty(country)){
							for(int i = 0; i < adapter.getCount(); i++){
								CalendarMeta item = ad.getItem(i);
								if(item != null && country.equalsIgnoreCase(item.country)){
									selection = i;
									break;
								}
							}
						}
					}
					// If neither rule matched, selection is -1 and the first item is selected.
					holidayButton.setSelection(selection > 0 ? selection : 0);
				}
			}
	    	
	    }.execute();
	}
	
	/**
	 * Spinner adapter for holiday display setting.
	 */
	private class HolidayAdapter extends SpinnerArrayAdapter<CalendarMeta>{

		/**
		 * Spinner adapter behind holidayButton; it starts with the given list, and its contents
		 * are replaced with clear and addAll.
		 */
		public HolidayAdapter(Context context, List<CalendarMeta> objects) {
			super(context, objects);
		}

		@Override
		public String formatItem(int position, CalendarMeta item) {
			// The label is the calendar name alone; calendarId and country are used only for
			// selection and saving.
			return item.calendarName;
		}

	}

}
