/*
 * Loads date-keyed pages on one fixed side of an anchor day, which is held as a Julian day number.
 * setAnchor stores the anchor and requests the first page. Subclasses then call
 * getInitLoadingPeriod for the initial range and getDiffLoadingPeriod for later ones; both return
 * a Pair(start, end) of Julian days, or null until an anchor is set.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;

import java.util.Calendar;

/**
 * 日付を元に前後いずれかでデータを追加する
 */
public abstract class DateLoadingAdapter extends PagingListAdapter {
    /**
     * Runtime subclass name, so debug logs name the concrete adapter rather than this base class.
     */
    private final String logTag = getClass().getSimpleName();

    private final LoadSide side;
    private Integer anchor = null;

    /**
     * コンストラクタ。
     * @param context コンテキスト
     * @param side ロード方向
     */
    public DateLoadingAdapter(Context context, LoadSide side) {
        super(context);
        this.side = side;
    }

    public abstract boolean isLoadable();

    /**
     * ロード方向へのアクセサ。
     * @return ロード方向
     */
    protected final LoadSide getSide() {
        return side;
    }

    /**
     * アンカーとなるユリウス日へのアクセサ。
     * @return アンカーが設定されている場合はユリウス日、未設定の場合はnull
     */
    protected final Integer getAnchor() {
        return anchor;
    }

    /**
     * アンカーとなる日付を設定する。
     * @param anchorJulianDay アンカーとなるユリウス日
     */
    public final void setAnchor(int anchorJulianDay) {
        // The anchor is stored before the page request, so any period lookup made during that
        // request already sees it. A BEFORE adapter calls appendPage; any other side calls
        // prependPage.
        this.anchor = anchorJulianDay;
        if(LoadSide.BEFORE.equals(side)) {
            appendPage(anchorJulianDay);
        } else {
            prependPage(anchorJulianDay);
        }
    }

    /**
     * アンカーを含むデータ区間を取得する。
     * @param duration 区間幅(日単位)
     * @return データ区間
     */
    protected final Pair<Integer, Integer> getInitLoadingPeriod(int duration) {
        Integer anchorJulianDay = getAnchor();
        if(anchorJulianDay == null) {
            return null;
        }
        CalendarTime anchor = new CalendarTime();
        anchor.setJulianDay(anchorJulianDay);
        Calendar c = Calendar.getInstance();
        // Days are added through Calendar from the anchor's resolved millis, then converted back
        // to a Julian day with the anchor's own GMT offset. Example: duration 7 on BEFORE moves
        // start seven calendar days back and leaves end at the anchor.
        c.setTimeInMillis(anchor.getMillisResolved(false));

        int start = anchorJulianDay;
        int end = anchorJulianDay;
        if(LoadSide.BEFORE.equals(side)) {
            c.add(Calendar.DATE, -duration);
            start = CalendarTime.julianDayWithOffset(c.getTimeInMillis(), anchor.gmtOffset);
        } else {
            c.add(Calendar.DATE, duration);
            end = CalendarTime.julianDayWithOffset(c.getTimeInMillis(), anchor.gmtOffset);
        }
        if(AppBuildConfig.debugEnabled) {
            Log.d(logTag, "getInitLoadingPeriod : " + new CalendarTime(start) + " - " + new CalendarTime(end));
        }
        return new Pair<Integer, Integer>(start, end);
    }

    /**
     * アンカーから見たデータ追加範囲を取得する。
     * @param direction 拡張方向
     * @param anchor アンカーとなる日付(ユリウス日)
     * @param duration 区間幅(日単位)
     * @return データ区間
     */
    protected final Pair<Integer, Integer> getDiffLoadingPeriod(Direction direction, Integer anchor, int duration) {
        Integer anchorJulianDay = getAnchor();
        if(anchorJulianDay == null) {
            return null;
        }

        // The range grows from the parameter, which is unboxed and so must be non-null. The stored
        // anchor serves only as the clamp bound below.
        int nextStart = anchor;
        int nextStop = anchor;
        if(Direction.PREV.equals(direction)) {
            nextStart -= duration;
        }
        if(Direction.PREV.equals(direction)) {
        } else {
            nextStop += duration;
        }
        // Clamping keeps both ends on the load side of the stored anchor. Example: BEFORE, stored
        // 100, parameter 95, NEXT, duration 10 gives 95..105, which min clamps to 95..100.
        if(LoadSide.BEFORE.equals(side)) {
            nextStart = Math.min(anchorJulianDay, nextStart);
            nextStop = Math.min(anchorJulianDay, nextStop);
        } else {
            nextStart = Math.max(anchorJulianDay, nextStart);
            nextStop = Math.max(anchorJulianDay, nextStop);
        }

        if (AppBuildConfig.debugEnabled) {
            Log.d(logTag, "getDiffLoadingPeriod : " + new CalendarTime(nextStart) + " - " + new CalendarTime(nextStop));
        }
        return new Pair<Integer, Integer>(nextStart, nextStop);
    }

    /**
     * データの追加方向を決定する
     */
    public enum LoadSide {
        /** アンカーから見て前方向へ拡張 */
        BEFORE,
        /** アンカーから見て後方向へ拡張 */
        AFTER
    }
}
