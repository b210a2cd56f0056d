/*
 * Base for fragments that edit an event's recurrence rule. It defines a parcelable container
 * holding yearly, monthly, weekly and daily rules plus a start time, and it packs the rule string,
 * start time and container into fragment arguments. It also offers helpers that format a date and
 * that turn the start time into a readable rule description. Subclasses supply the time zone id
 * and the current rule, and buildRRule reads the beginTime field, so that field must be set before
 * the call.
 */
package com.quatefen.open.events;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.util.RepeatRuleHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;

import java.text.ParseException;
import java.util.List;

/**
 * 繰り返しルール編集フラグメントの基底クラス。
 */
public abstract class AbstractRecurrenceEditFragment extends BaseFragment {
	/**
	 * Log tag taken from EventEditFragment2's simple name, so messages from this class appear
	 * under that tag.
	 */
	private static final String TAG = EventEditFragment2.class.getSimpleName();

	public static String ARG_RRULE_CONTAINER = "arg_rrule_container";

	/** 繰り返しルール情報を保持するコンテナオブジェクトのクラス */
	public static class RRuleContainer extends AbstractViewValue {
		public ViewRecurrence yearlyRule;
		public ViewRecurrence monthlyRule;
		public ViewRecurrence weeklyRule;
		public ViewRecurrence dailyRule;
		public ViewTime beginTime;
		@Override
		protected StringBuilder buildString() {
			// buildString and describe call into every field without a null check, so both throw
			// NullPointerException unless all five fields are set, even though the parcel methods
			// accept nulls.
			final StringBuilder builder = new StringBuilder();
			builder.append(yearlyRule.buildString());
			builder.append(monthlyRule.buildString());
			builder.append(weeklyRule.buildString());
			builder.append(dailyRule.buildString());
			builder.append(beginTime.buildString());
			return builder;
		}
		@Override
		protected String describe() {
			final StringBuilder builder = new StringBuilder();
			builder.append("rRuleYearly=[").append(yearlyRule.describe()).append("],");
			builder.append("rRuleMonthly=[").append(monthlyRule.describe()).append("],");
			builder.append("rRuleWeekly=[").append(weeklyRule.describe()).append("],");
			builder.append("rRuleDaily=[").append(dailyRule.describe()).append("],");
			builder.append("begin=").append(beginTime.describe());
			return builder.toString();
		}
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match the read order in the private Parcel constructor;
			// reordering either side loads values into the wrong fields.
			ParcelUtil.writeNullableParcelable(dest, yearlyRule);
			ParcelUtil.writeNullableParcelable(dest, monthlyRule);
			ParcelUtil.writeNullableParcelable(dest, weeklyRule);
			ParcelUtil.writeNullableParcelable(dest, dailyRule);
			ParcelUtil.writeNullableParcelable(dest, beginTime);
		}
		public static final Parcelable.Creator<RRuleContainer> CREATOR = new Parcelable.Creator<RRuleContainer>() {
			@Override
			public RRuleContainer createFromParcel(Parcel in) {
				return new RRuleContainer(in);
			}
			@Override
			public RRuleContainer[] newArray(int size) {
				return new RRuleContainer[size];
			}
		};
		public RRuleContainer() {}
		private RRuleContainer(Parcel in) {
			// Each field is read with its own class's loader so the nested parcelable types can be
			// unmarshalled.
			yearlyRule = (ViewRecurrence) ParcelUtil.readNullableParcelable(in, ViewRecurrence.class.getClassLoader());
			monthlyRule = (ViewRecurrence) ParcelUtil.readNullableParcelable(in, ViewRecurrence.class.getClassLoader());
			weeklyRule = (ViewRecurrence) ParcelUtil.readNullableParcelable(in, ViewRecurrence.class.getClassLoader());
			dailyRule = (ViewRecurrence) ParcelUtil.readNullableParcelable(in, ViewRecurrence.class.getClassLoader());
			beginTime = (ViewTime) ParcelUtil.readNullableParcelable(in, ViewTime.class.getClassLoader());
		}
	};

	public static Bundle createArguments(String rruleString, ViewTime beginTime, RRuleContainer rruleContainer) {
		Bundle args = new Bundle();
		// The rule string and start time use literal keys while the container uses
		// ARG_RRULE_CONTAINER; code reading these arguments must use the same keys.
		args.putString("arg_rrule", rruleString);
		args.putParcelable("arg_begin", beginTime);
		args.putParcelable(ARG_RRULE_CONTAINER, rruleContainer);
		return args;
	}

	/** 繰り返しルール文字列 */
	protected String rruleString;

	/** 繰り返しルールを保持するコンテナオブジェクト */
	protected RRuleContainer rruleContainer;

	/** スケジュールの開始日時 */
	protected ViewTime beginTime;

	/** 繰り返しルールの概要を表示するテキストビュー */
	protected JTextView recurrenceView;

	/** このフラグメントのフラグメントマネージャ */
	@SuppressWarnings("deprecation")
	public android.support.v4.app.FragmentManager fragmentManager;

	/**
	 * Inner (non-static) spinner adapter over Integer choices; it is abstract, so subclasses
	 * complete it.
	 */
	protected abstract class IntegerListAdapter extends SpinnerArrayAdapter<Integer> {
		/**
		 * コンストラクタ
		 *
		 * @param context コンテキスト
		 * @param rules ルールリスト
		 */
		public IntegerListAdapter(final Context context, final List<Integer> rules) {
			super(context, rules);
		}
	}

	/**
	 * タイムゾーンIDを取得する
	 * @return タイムゾーンID
	 */
	protected abstract String getTimeZoneId();

	/**
	 * 繰り返しルールを返す
	 * @return 繰り返しルール
	 */
	public abstract ViewRecurrence getRecurrence();

	/**
	 * 年月日から日付の表示文字列に変換する。
	 * @param year 西暦年
	 * @param month 月(1-12)
	 * @param day 日(1-31)
	 * @return 日付文字列
	 */
	protected String formatDate(final Integer year, final Integer month, final Integer day) {
		String sDate = null;
		// All three parts are required. If any one is null, the formatter gets a null CalendarTime
		// instead of a partial date.
		if (year != null && day != null && month != null) {
			final CalendarTime date = new CalendarTime();
			// Fields are given seconds first, then minute, hour, day, zero-based month and year,
			// so month 3 is stored as 2.
			date.setFields(0, 0, 0, day, month - 1, year);
			sDate = QuatefenDateUtils.formatDate(getActivity(), date);
		} else {
			sDate = QuatefenDateUtils.formatDate(getActivity(), (CalendarTime) null);
		}
		return sDate;
	}

	/**
	 * 繰り返しルールを構築する
	 */
	protected String buildRRule() {
		CalendarTime cTime = new CalendarTime(beginTime.timeZone);
		// The start is rebuilt in its own time zone. A null minutes value means midnight;
		// otherwise minutes since midnight are split into hour and minute, so 605 gives hour 10,
		// minute 5.
		if (beginTime.minutes != null) {
			cTime.setFields(0, beginTime.minutes % 60, beginTime.minutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);
		} else {
			cTime.setFields(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);
		}
		try {
			final Context context = getActivity().getApplicationContext();
			// The string from getTimeZoneId() is parsed here as the rule text; any ParseException
			// raised inside this try ends in the catch below.
			final com.google.ical.values.RRule tZone = new com.google.ical.values.RRule(getTimeZoneId());
			final String rRuleString = RepeatRuleHelper.describeRecurrence(
					context, tZone, Long.valueOf(cTime.getMillisResolved(false)), beginTime.timeZone);
			return rRuleString;
		} catch (final ParseException e) {
			// The failure is logged only in debug builds, and the caller always receives null for
			// it, so callers must handle a null description.
			if (AppBuildConfig.debugEnabled) {
				Log.e(TAG, "Parse error on event recurrence.", e);
			}
		}
		return null;
	}

}
