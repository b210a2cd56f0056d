/*
 * Keeps two per-month caches for a calendar view, keyed by the month index from
 * CalendarDate2.getMonthIndex: an LRU of up to five CalendarLayout objects and a map of at most
 * four DrawState slots that hold bitmaps. layoutFor and putCache read and write layouts, and
 * acquireSlot hands out a slot for a month, reusing it, creating one, or taking over the one
 * farthest from that month. Cache access goes through lock, and each DrawState is changed under
 * its own lock, taken after lock where both are held. release drops layouts and bitmaps,
 * clearCache drops only layouts, and recycle drops layouts but keeps bitmaps while flagging each
 * slot through show and resetPhase.
 */
package com.quatefen.sdk_ui.view.refill;

import android.content.Context;
import android.util.LruCache;

import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.view.refill.eventlist.CellColorizer;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * ビューのドローステートを保持するためのベースクラス
 */
public abstract class RefillCacheBase extends RefillItemBase implements RefillView {
    /** 本クラスのログタグ */
    private final String className = getClass().getSimpleName();
    /** スレッド同期オブジェクト */
    private final Object lock = new Object();
    /** キャッシュ保持の最大数 */
    private static final int MAX_CACHE_SIZE = 5;
    /** ビットマップキャッシュ保持の最大数 */
    private static final int MAX_BITMAP_CACHE_SIZE = 4;
    /** キャッシュ情報の保持 */
    private final Map<Integer, RefillView.DrawState> entries = new HashMap<Integer, RefillView.DrawState>();
    /** 情報キャッシュ */
    private final LruCache<Integer, CalendarLayout> lruCache = new LruCache<Integer, CalendarLayout>(MAX_CACHE_SIZE) {
        // Every removal, by eviction or by replacement, goes to onEntryRemoved, which detaches and
        // clears the old layout's dayBuckets unless it is replaced by an equal layout.
        @Override
        protected void entryRemoved(boolean evicted, Integer key, CalendarLayout oldValue, CalendarLayout newValue) {
            onEntryRemoved(evicted, key, oldValue, newValue);
        }
        protected void onEntryRemoved(boolean evicted, Integer key, CalendarLayout oldValue, CalendarLayout newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if(oldValue != null && !oldValue.equals(newValue)) {
                final Map<Integer, DayBucket> map = oldValue.dayBuckets;
                oldValue.dayBuckets = null;
                if(map != null) {
                    map.clear();
                }
            }
        }
    };
    /** 現在のキャッシュ */
    private RefillView.DrawState currentCache = null;
    /** 倍率 */
    private float scale;
    /** レイアウト計算情報ステートの保持 */
    protected Point2 offset;

    public RefillCacheBase(EventListCache host) {
        super(host);
    }

    @Override
    public void refreshLayout() {
    }
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * True only when scale has a fractional part: 1.5 gives true, 2.0 gives false.
     */
    @Override
    public boolean isFinished() {
        return scale % 1f != 0f;
    }
    /**
     * Only when the base records a new mode does this look up the selected date's layout. If that
     * layout already has the new mode nothing else happens; otherwise the month's slot is
     * re-acquired and has show and resetPhase called on it. The result is true whenever the mode
     * changed and false when it did not.
     */
    @Override
    public boolean isDayVisible(int dayVisibility) {
        if(super.isDayVisible(dayVisibility)) {
            // 表示状態の更新を行う
            final CalendarDate2 today = getSelectedDate();
            if(today != null) {
                final CalendarLayout l = layoutFor(today);
                if(l != null) {
                    // レイアウトのモードが一致する場合は何もしない
                    if(l.getMode() == dayVisibility) {
                        return true;
                    }
                    // 現在のデータステートを再取得
                    final DrawState current = acquireSlot(today.getMonthIndex());
                    if(current != null) {
                        synchronized (current.lock) {
                            current.show();
                            current.resetPhase();
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 指定されたモデルに対応する描画情報を返す。
     * @param model 取得対象のモデル値
     * @return 与えられたモデルに基づくキャッシュ値。ない場合はnull
     */
    public CalendarLayout layoutFor(CalendarDate2 model) {
        // LruCache.get also marks the entry as most recently used; returns null when the month has
        // no layout.
        synchronized(lock) {
            return lruCache.get(model.getMonthIndex());
        }
    }
    /**
     * 指定されたモデルに対応する描画情報をキャッシュする。
     */
    protected void putCache(CalendarDate2 key, CalendarLayout gen) {
        // A null key is ignored, and an equal layout is not put again, so the cached instance and
        // its dayBuckets stay in place.
        if(key == null) {
            return;
        }
        synchronized(lock) {
            final int index = key.getMonthIndex();
            final CalendarLayout l = lruCache.get(index);
            if(!gen.equals(l)) {
                lruCache.put(index, gen);
            }
        }
    }
    /**
     * レイアウトに書体と色定義を設定する。
     */
    public void initialize(Context context, CalendarLayout layout, Integer year, Integer month, Integer offset) {
        // 背景色を設定
        final ThemeSource ts = ThemeManager.getInstance().getThemeSource();
        // Order matters: the layout is sized first, then font and color set are assigned, and the
        // CellColorizer is built last from the resolved color set.
        layout.initialize(context, getColumnCount(), getRowCount(), getMode());
        // 書体定義を設定
        layout.font = ts.getFont();
        // 色定義を設定
        layout.colorSet = null;
        // Same lookup as the background view: the theme's color set for the event store, year,
        // month and offset when the theme supplies them, otherwise the global default.
        if(ts.isColorSetFromTheme()) {
            // テーマ定義の色を検索する
            layout.colorSet = ts.resolveColorSet(getEventStore(), year, month, offset);
        }
        if(layout.colorSet == null) {
            // 検索失敗の場合はデフォルトを取得
            layout.colorSet = ThemeManager.getInstance().getColorSet();
        }
        // セル描画効果の設定
        layout.eventColorizer = new CellColorizer(ts, layout.colorSet);
        // colorizer and eventColorizer refer to the same CellColorizer instance.
        layout.colorizer = layout.eventColorizer;
    }

    /**
     * Example: slots for months 10 to 13 and a request for 20 give distances 10, 9, 8 and 7, so
     * month 10 is removed first. If its bitmap is live, that slot is reset and reused for 20;
     * otherwise its bitmap is recycled and month 11 is tried, and so on. If no slot had a live
     * bitmap, all are removed and a new DrawState is made.
     */
    public RefillView.DrawState acquireSlot(int monthIndex) {
        synchronized(lock) {
            // 既存キャッシュの再取得を試みる
            DrawState s = entries.get(monthIndex);
            // An existing slot counts only when its index matches and its bitmap is present and
            // not recycled; otherwise it is replaced below.
            if(s != null && s.getIndex() == monthIndex && (s.bitmap != null && !s.bitmap.isRecycled())) {
                return s;
            }
            // 一定数未満の場合は無条件生成
            if(entries.size() < MAX_BITMAP_CACHE_SIZE) {
                s = new DrawState();
                s.setIndex(monthIndex);
                entries.put(monthIndex, s);
                return s;
            }
            TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
            for(Integer k : entries.keySet()) {
                // 与えられた月からの距離をキーにする
                map.put(Math.abs(monthIndex - k), k);
            }
            // キーの剪定を行う
            for (Map.Entry<Integer, Integer> k : map.descendingMap().entrySet()) {
                // 与えられた月から一番遠いキャッシュから剪定
                s = entries.remove(k.getValue());
                if (s.bitmap != null && !s.bitmap.isRecycled()) {
                    synchronized (s.lock) {
                        s.reset();
                    }
                    break;
                }
                synchronized (s.lock) {
                    s.recycleBitmap();
                }
                s = null;
            }
            if(s == null) {
                // 候補がない場合
                s = new DrawState();
            }

            s.setIndex(monthIndex);
            entries.put(monthIndex, s);

            return s;
        }
    }
    protected RefillView.DrawState getCurrent() {
        return currentCache;
    }

    /**
     * 自ビューのすべてのキャッシュを無効化する。
     */
    @Override
    public void invalidateCells() {
        // lock is reentrant, so release taking it again here does not block.
        synchronized(lock) {
            release();
        }
    }

    /**
     * 自ビューのすべてのキャッシュを無効化する。
     */
    public void release() {
        // Every slot's bitmap is recycled under that slot's own lock before the map is cleared;
        // evictAll also clears each layout's dayBuckets through onEntryRemoved.
        synchronized(lock) {
            lruCache.evictAll();
            for (DrawState d : entries.values()) {
                synchronized (d.lock) {
                    d.recycleBitmap();
                }
            }
            entries.clear();
            if (currentCache != null) {
                synchronized(currentCache.lock) {
                    currentCache.recycleBitmap();
                }
                currentCache = null;
            }
        }
    }
    /**
     * 指定されたインデックスのキャッシュを更新する
     */
    @Override
    public void setAlpha(int index) {
        // Only the slot for that month index is touched, and only when its bitmap is live; any
        // other index is ignored.
        synchronized(lock) {
            RefillView.DrawState s = entries.get(index);
            if(s != null && s.bitmap != null && !s.bitmap.isRecycled()) {
                s.touch();
            }
        }
    }
    /**
     * 情報キャッシュを破棄する
     */
    @Override
    public void clearCache() {
        synchronized(lock) {
            lruCache.evictAll();
        }
    }
    /**
     * すべてのキャッシュを再構築
     */
    @Override
    public void recycle() {
        // Unlike release, this keeps the slots and their bitmaps; each one, and the current one,
        // only gets show and resetPhase.
        synchronized(lock) {
            lruCache.evictAll();
            for(RefillView.DrawState s : entries.values()) {
                synchronized(s.lock) {
                    s.show();
                    s.resetPhase();
                }
            }
            if(currentCache != null) {
                synchronized(currentCache.lock) {
                    currentCache.show();
                    currentCache.resetPhase();
                }
            }
        }
    }
}
