package com.quatefen.sdk_ui.view.refill.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;

/**
 * カレンダーセルの描画
 *
 */
public interface CellDrawer {

    /**
     * カレンダーセルを描画する。
     * @param context Context
     * @param canvas 描画用Canvas
     * @param day 表示対象日に関連するカレンダーセルの情報 。
     * @param layout カレンダーレイアウト
     * @param rect カレンダーセルの描画領域。
     * @param julianDay 表示対象日のユリウス日
     * @return 描画成功ならtrue、失敗ならfalse
     */
    boolean draw(Context context, Canvas canvas, DayBucket day, CalendarLayout layout, RectF rect, int julianDay);
}
