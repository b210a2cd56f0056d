/*
 * Contract for objects that create and fill views for event entities: createView builds a view for
 * an entity under a parent, bindView fills it using options, calendar colors and a time range, and
 * the color getters supply colors for event data, PasonaEvent rows and link text.
 */
package com.quatefen.sdk_ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.theme.CalendarColorSet;

/**
 * 予定レコード描画用レンダラクラス
 */
public interface EventViewRenderer {
	/**
	 * Flags whose effect is defined by each implementing renderer.
	 */
	public static enum EventDisplayOption {
		MONTH_CHAR,
		DAY_CHAR,
		EMPTY_TITLE,
		DARK_BG_COLOR,
		WITH_DATE,
		WITH_MONTH,
		TARGET_DAY,
		RUNNER_PRIORIZE_TITLE;
	}
	/**
	 * Repeats the create and bind steps, but createView takes no entity, and adds recycle.
	 */
	public interface ViewRendererCallback {
		public View createView(Context context, LayoutInflater inflater, ViewGroup parent);
		public void bindView(Context context, LayoutInflater inflater, Bundle options, BaseEntity entity, View view, CalendarColorSet calendarColor, LongLongPair timeRange);
		public void recycle();
	}

	public int getViewType();

	public View createView(Context context, LayoutInflater inflater, BaseEntity entity, ViewGroup parent);

	public void bindView(Context context, LayoutInflater inflater, Bundle options, BaseEntity entity, View view, CalendarColorSet calendarColor, LongLongPair timeRange);

	public int getEventColor(EventData event);
	public int getPasonaEventColor(QuatefenContract.PasonaEvent event);
	public int getEventTextColor(EventLink link);

	public void reset();
}
