/*
 * Describes a month view that builds a CalendarLayout for a date, draws a cached bitmap at a given
 * alpha, and can be cleared, released or recycled. Nested types carry the theme and event options
 * (EventData), the per-view drawing state guarded by a shared lock (DrawState) and the ordered
 * drawing steps (Phase). RefillAnimator is the callback side that schedules redraws. DrawState
 * moves through Phase from CLEAR to FINISH, and reset() returns it to the start.
 */
package com.quatefen.sdk_ui.view.refill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.quatefen.sdk_common.model.IconStyle;
import com.quatefen.sdk_common.model.ImageMode;
import com.quatefen.sdk_common.model.TitlePosition;

public interface RefillView extends RefillView2 {

    /**
     * アニメーション制御インタフェース
     */
    interface RefillAnimator {

        /**
         * アニメーション開始
         * @param source 発行元となるビュー
         * @param start 開始アルファ値
         * @param duration アニメーション時間ミリ秒
         */
        public void redrawDelayed(RefillView2 source, float start, long duration);

        /**
         * アニメーション開始
         * @param source 発行元となるビュー
         * @param start 開始アルファ値
         */
        public void onPartialDraw(RefillView2 source, float start);

        /**
         * アニメーション停止
         * @param source 発行元となるビュー
         * @param alpha 停止時のアルファ値
         */
        public void redraw(RefillView2 source, float alpha);

        /**
         * 指定ミリ秒遅延後に次を実行
         * @param r 遅延後に実行するアクション
         * @param delayMillis 遅延ミリ秒単位
         */
        public boolean postDelayed(Runnable r, long delayMillis);

    }

    /**
     * イベント情報
     */
    class EventData {
        /** アカウント種別 */
        public String accountType;

        /** ヘッダアイコン */
        public String icon;

        /** カバー画像 */
        public String coverImage;

        /** 背景画像 */
        public String backgroundImage;

        /** 年月ヘッダ位置 */
        public String monthHeaderPosition;

        /** 配色セットの種別 */
        public String colorSetType;

        /** 背景透明度(%) */
        public Integer backgroundAlpha;

        /** 日記アイコンスタイル */
        public IconStyle diaryIconStyle = IconStyle.DEFAULT;

        /** 写真モード */
        public ImageMode photoMode = ImageMode.DEFAULT;

        /** アイコン表示位置 */
        public TitlePosition iconPosition = TitlePosition.DEFAULT;

        /** 配色セットのID */
        public String colorSetId;

        /** 書体の種別 */
        public String fontType;

        /** 書体のID */
        public String fontId;

        /** リフィルスタイル */
        public String refill;
    }

    /**
     * 描画スレッド実行中のステートを表す
     */
    class DrawState {
        /** Mutex */
        public final Object lock = new Object();
        /** キャッシュ済みデータインデックス */
        private int index = -1;
        /** 解除処理中か */
        private boolean exiting = false;
        /** 開始済みか */
        private boolean started = false;
        /** 可視状態か？ */
        private boolean visible = true;
        /** 現在の状態 */
        private Phase phase = Phase.values()[0];
        /** 開始エポックミリ秒タイムスタンプ */
        private long startTime;
        /** 描画バッファ */
        public Bitmap bitmap;

        public DrawState() {
            // bitmap is still null during construction, so this call only sets the flags, the
            // phase and the timestamp.
            reset();
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void reset() {
            // Bitmapがあればクリア
            if (bitmap != null && !bitmap.isRecycled()) {
                // 透過色で開始
                new Canvas(bitmap).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            touch();
            index = -1;
            exiting = false;
            started = false;
            visible = true;
            phase = Phase.values()[0];
        }

        public void touch() {
            // startTime is written only here and has no getter in this class.
            this.startTime = System.currentTimeMillis();
        }

        public int getMaxAlpha() {
            return 255;
        }

        public boolean isComplete() {
            // With getMaxAlpha() fixed at 255, this returns true unless a subclass overrides
            // getMaxAlpha().
            return getMaxAlpha() >= 255;
        }

        /**
         * 消去実行中ならtrueを返す
         */
        public boolean isExiting() {
            return exiting;
        }

        /**
         * 開始済みならtrue
         */
        public boolean isStarted() {
            return started;
        }

        public void start() {
            this.started = true;
        }

        public void exit() {
            // Exiting clears started; restart() sets both flags back the other way.
            this.exiting = true;
            this.started = false;
        }

        public void restart() {
            this.exiting = false;
            this.started = true;
        }

        public boolean isVisible() {
            return visible;
        }

        public void show() {
            visible = true;
        }

        public void hide() {
            visible = false;
        }

        public Phase getPhase() {
            return phase;
        }

        public void resetPhase() {
            // values()[0] is CLEAR, the first declared phase.
            this.phase = Phase.values()[0];
        }

        public void advancePhase() {
            // next() stops at FINISH, so extra calls leave the phase there.
            this.phase = phase.next();
        }

        public boolean isFinished() {
            // True only when the phase is FINISH, since no phase follows it.
            return Phase.FINISH.compare(this.phase) <= 0;
        }

        public void recycleBitmap() {
            // A recycled bitmap is skipped, but the field is nulled either way, so reset() does
            // not touch it afterwards.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    /**
     * 描画のフェーズ
     */
    enum Phase {
        /**
         * Declaration order is the drawing order. next() and compare() both rely on the ordinal,
         * so reordering changes them.
         */
        CLEAR,
        DRAW_BG,
        DRAW_HEADER,
        DRAW_WEEK_HEADER,
        DRAW_BODY,
        FINISH;

        public Phase next() {
            // For example, DRAW_BODY gives FINISH, and FINISH gives FINISH again.
            int index = this.ordinal() + 1;
            if (index < Phase.values().length) {
                return Phase.values()[index];
            } else {
                return Phase.values()[Phase.values().length - 1];
            }
        }

        public int compare(Phase other) {
            int i = this.ordinal();
            int j = other.ordinal();
            // Returns only -1, 0 or 1 from the ordinal positions; CLEAR against DRAW_BODY gives
            // -1.
            return i < j ? -1 : i == j ? 0 : 1;
        }
    }


    /**
     * 月ビューのレイアウトを新規ビルドする
     */
    CalendarLayout layoutFor(CalendarDate2 targetDate);

    /**
     * 既存Bitmapを指定の透明度で描画する
     * @param canvas 描画キャンバス
     */
    void draw(Context context, Canvas canvas, float alpha, CalendarDate2 imageDate, RefillAnimator animator);

    /**
     * 表示状態をリセットする
     */
    void clearCache();

    void setAlpha(int value);

    void release();

    void recycle();

    void setOffset(Point2 mousePoint);

    boolean isFinished();

}
