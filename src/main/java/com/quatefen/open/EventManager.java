/*
 * Keeps one event-data manager per ManagerScope and, once ConfigBuilder.build() has run, can wrap
 * the given EventRepository in an in-memory EventCacheLoader, then builds an EventListCache on
 * whichever of the two ends up as source. isLoaded answers per-day questions through that list
 * cache, remembers the answers in visibilityCache, and can queue refresh tasks in a RunnableQueue
 * that is set as the list cache's listener. The visibility map and the icon map are loaded lazily
 * under their own locks. reset() drops every cache layer. Renderers are registered by name and
 * handed out as frozen PluginSnapshot groups.
 */
package com.quatefen.open;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Maps;
import com.quatefen.open.calendarset.CalendarSetUtil;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.provider.ExtendedPropertyLoader;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventKey;
import com.quatefen.sdk_ui.EventGroup;
import com.quatefen.sdk_ui.EventViewRenderer;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.repository.EventRepository;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 予定データ利用のあれこれを管理
 */
public final class EventManager implements IEventManager {
    /** インスタンスのキャッシュ */
    private static final Map<ManagerScope, EventManager> instances = new ConcurrentHashMap<ManagerScope, EventManager>();

    /** 個々のキャッシュアクセスに利用される同期オブジェクト */
    private final Object cacheLock = new Object();
    /** 個々のキャッシュアクセスに利用される同期オブジェクト */
    @Deprecated
    private final Object iconLock = new Object();

    /** source を拡張するイベントデータ取得拡張機能 */
    private EventCacheLoader cacheSource;
    /** イベントリストの生成に利用されるキャッシュ機構 */
    private EventListCache refillManager;
    /** リフレッシュ指示を処理するタスクキュー */
    private RunnableQueue refreshTask;
    /** イベントデータの詳細取得処理 */
    private EventRepository baseSource;
    /** イベントデータの詳細取得処理 */
    private EventRepository source;
    /** イベントデータソースのリスナ */
    private EventRepository.Listener sourceListener;

    /** カレンダのイベントデータ簡易一覧 */
    private Map<StringLongPair, Set<StringIntegerPair>> cachedEvents;
    /** イベントアイコンの簡易マップ */
    @Deprecated
    private Map<Long, Pair<EventIcon, EventMark>> iconCache;

    /** イベント表示プラグイン群 */
    private final PluginRegistry plugins = new PluginRegistry();
    /** イベント存在の有無キャッシュ */
    private final SparseArray<Boolean> visibilityCache = new SparseArray<Boolean>();

    /** キャッシュ有効化 */
    private boolean cached;
    /** キャッシュサイズ */
    private int maxCacheSize;
    /** 設定済みかどうか */
    private boolean configured = false;

    /**
     * インスタンス取得
     * @param scope スコープ
     * @return インスタンス
     */
    public static EventManager getInstance(ManagerScope scope) {
        // The unlocked read serves the common case; the class lock and the second read below make
        // sure two threads asking for a new scope at the same moment still share one instance.
        EventManager instance = instances.get(scope);
        if(instance == null) {
            synchronized (EventManager.class) {
                instance = instances.get(scope);
                if(instance == null) {
                    // A new instance starts unconfigured, so every method that calls
                    // checkConfigured throws until build() has run on a builder from this
                    // instance.
                    instance = new EventManager();
                    instances.put(scope, instance);
                }
            }
        }
        return instance;
    }

    /**
     * デフォルトのインスタンスを取得します
     * @return　デフォルトのインスタンス
     */
    public static EventManager getDefault() {
        return EventManager.getInstance(ManagerScope.DEFAULT);
    }

    /**
     * 利用可能な全てのインスタンスを取得します
     * @return 全てのインスタンス
     */
    public static List<EventManager> getAll() {
        // Walks the enum in declaration order, so the list is always DEFAULT, DATALIST, TIMEVIEW,
        // WIDGET, and any instance not yet created is created here.
        List<EventManager> list = new ArrayList<EventManager>();
        for(ManagerScope scope : ManagerScope.values()) {
            list.add(getInstance(scope));
        }
        return list;
    }

    /**
     * プライベートコンストラクタ
     */
    private EventManager() {
    }

    /**
     * 構築用クラスを生成します
     * @return 構築用クラス
     */
    public ConfigBuilder createBuilder() {
        return new ConfigBuilder();
    }

    /**
     * 構成を生成します
     * @param builder 構築用クラス
     */
    protected synchronized void configure(final ConfigBuilder builder) {
        // The builder's values replace the whole setup; calling build() again creates a new cache
        // loader, list cache and task queue, so earlier cached events and queued tasks are not
        // carried over.
        this.cached = builder.enabled;
        this.maxCacheSize = builder.maxCache;
        // The listener is moved from the previous repository to the new one, so it stops getting
        // callbacks from a repository no longer in use.
        if(this.source != null) {
            // 既存のソースからリスナを解除
            this.source.removeListener(this.sourceListener);
        }
        this.source = builder.source;
        // baseSource keeps the unwrapped repository even after source is swapped for the caching
        // layer below.
        this.baseSource = this.source;
        if(this.source != null && this.sourceListener != null) {
            // リスナ登録
            this.source.addListener(this.sourceListener);
        }
        // With caching on, source becomes the caching wrapper and the EventListCache built next
        // reads through it; with caching off it reads the repository directly.
        if(this.cached) {
            // キャッシュ付きソースの生成
            this.cacheSource = new EventManager.EventCacheLoader(this.source);
            this.source = this.cacheSource;
        }
        // リフィルマネージャ生成
        this.refillManager = new EventListCache(this.source);
        // リフレッシュタスク生成、リスナ設定
        this.refreshTask = new RunnableQueue();
        // The queue is the list cache's listener; its run() executes the tasks queued by post().
        this.refillManager.setListener(this.refreshTask);
        // Set last, so checkConfigured passes only after every field above has been assigned.
        this.configured = true;
    }

    /**
     * リフィルマネージャを取得します
     * @return リフィルマネージャ
     */
    public EventListCache getRefillManager() {
        // Throws IllegalArgumentException before build(); after that the value is never null.
        this.checkConfigured();
        return this.refillManager;
    }

    /**
     * イベント取得処理を有効化します
     * @param enable true は有効化、false は無効化
     */
    public void setEventsEnabled(final boolean enable) {
        // Throws before build(); the flag goes to the query builder of source, which is the
        // caching wrapper when caching is on.
        this.checkConfigured();
        // Limits the events to the calendars shown in the active calendar set (appendOrder).
        // setExpand would bind "events.complete=?", leaving only completed entries; it is the
        // task lists' completed filter.
        this.source.getQueryBuilder().setRecurring(enable);
    }

    /**
     * キャッシュをリセットします
     */
    public void reset() {
        // The two lazy maps are dropped first, under their own locks, so they are cleared even if
        // the configured check below throws.
        synchronized (cacheLock) {
            this.cachedEvents = null;
        }
        synchronized (iconLock) {
            this.iconCache = null;
        }
        synchronized (this) {
            this.checkConfigured();
            // cacheSource is cleared only while caching is enabled; clearing it also forgets its
            // recorded range, so the next range request goes to the repository.
            if (this.cached) {
                this.cacheSource.clear();
            }
            if(this.refillManager != null) {
                this.refillManager.clear();
            }
            // Per-day answers from isLoaded are dropped, so later calls ask the list cache again.
            this.visibilityCache.clear();
            this.source.getQueryBuilder().reset();
        }
    }

    /**
     * イベント簡易一覧を取得します
     * キャッシュが残っていたらそれを返却し、なければ生成します
     * @param context コンテキスト
     * @return イベント簡易一覧
     */
    @Override
    public Map<StringLongPair, Set<StringIntegerPair>> getEventMap(final Context context) {
        // Double-checked lazy load: the unlocked read handles the common case, and the read under
        // cacheLock stops two first calls from both running the query.
        Map<StringLongPair, Set<StringIntegerPair>> map = this.cachedEvents;
        if(map == null) {
            synchronized (cacheLock) {
                map = this.cachedEvents;
                if (map == null) {
                    map = this.queryEvents(context);
                    this.cachedEvents = map;
                    // When queryEvents gives null because no calendar is active, the caller gets a
                    // new empty map but cachedEvents stays null, so the next call runs the query
                    // again.
                    if (map == null) {
                        map = new HashMap<StringLongPair, Set<StringIntegerPair>>();
                        return map;
                    }
                }
            }
        }
        return map;
    }

    /**
     * イベントアイコンマップを取得します
     * マップは取得済みならキャッシュを返却します
     * @param context コンテキスト
     * @param eventId アイコンを取得したいイベントID、マップを取得するだけなら null を指定します
     * @return イベントアイコン情報
     */
    @Deprecated
    public Pair<EventIcon, EventMark> getIcon(final Context context, final Long eventId) {
        // Same double-checked lazy load as getEventMap, but under iconLock.
        Map<Long, Pair<EventIcon, EventMark>> map = this.iconCache;
        if(map == null) {
            synchronized (iconLock) {
                map = this.iconCache;
                // Icons are loaded only when both calendar permissions are granted; otherwise an
                // empty map is cached below, and it stays empty until reset() clears iconCache,
                // even if permission is granted later.
                if (map == null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    map = ExtendedPropertyLoader.loadEventIcons(context);
                    this.iconCache = map;
                }
                if (map == null) {
                    map = new HashMap<Long, Pair<EventIcon, EventMark>>();
                    this.iconCache = map;
                }
            }
        }
        // Passing null only fills the map and returns null; an id that has no icon also returns
        // null.
        return eventId == null ? null : map.get(eventId);
    }

    /**
     * 指定日のイベントのあり、無しを返します
     * オプションとして、あり、無し、不明 の場合にイベント情報の再チェック処理を渡すと、
     * イベント情報の再チェック時に与えたタスクが非同期で実行されます
     * つまり、イベント情報が更新されたときに実行されます
     * なければ false を返却します（不明な場合は false を返却します）
     * @param day 対象日(ジュリアン日)
     * @param check 再チェック処理
     * @return あり、無し
     */
    public boolean isLoaded(final int day, final Runnable check) {
        // Answers are cached per Julian day; once a day is stored, later calls return it without
        // using the list cache or posting the task.
        Boolean exists = this.visibilityCache.get(day);
        if(exists == null) {
            final DayBucket bucket;
            // With a task, the task is queued to run once and the day is looked up through
            // requestEntryRange; without one, only the day's existing entry is read. refillManager
            // is set in configure, so build() must run first.
            if(check != null) {
                this.post(check, true);
                bucket = this.refillManager.requestEntryRange(day, 5, 5, true, true);
            } else {
                bucket = this.refillManager.getEntry(day);
            }
            if(bucket != null) {
                // The stored answer is the bucket's hasRepeats flag.
                exists = bucket.hasRepeats;
                this.visibilityCache.put(day, exists);
            } else {
                // A missing bucket gives false but is not stored, so the next call for that day
                // tries again.
                exists = false;
            }
        }
        return exists;
    }

    /**
     * With enable true the task is one-shot and leaves the queue after its next run; with false it
     * stays queued and runs on every refresh. Posting the same task twice never adds it twice, and
     * the later flag wins.
     */
    public void post(Runnable task, boolean enable) {
        this.refreshTask.enqueue(task, enable);
    }

    private PluginRegistry getPlugins() {
        return this.plugins;
    }

    /**
     * イベント描画の拡張群を取得します
     * @return 拡張群
     */
    public EventGroup getPluginSet() {
        // Each call copies the current registrations, so renderers registered later never show up
        // in a group that was already returned.
        return this.getPlugins().snapshot();
    }

    /**
     * イベント描画拡張群を登録します
     * @param plugin プラグイン
     * @param name プラグイン名
     * @return 以前の登録情報
     */
    public EventViewRenderer registerPlugin(final String name, final EventViewRenderer plugin) {
        // Returns the renderer that was stored under that name before, or null if the name is new.
        return this.plugins.put(name, plugin);
    }

    /**
     * 全カレンダイベントを取得する
     * @param appContext コンテキスト
     * @return イベントIDに該当するイベント一覧
     */
    private Map<StringLongPair, Set<StringIntegerPair>> queryEvents(Context appContext) {
        // The visibility map is loaded for the active id's type value and calendar value; with no
        // active calendar there is nothing to load.
        final CalendarId activeCalendarId = GeneralSettings.getInstance().getActiveCalendarId();
        if(activeCalendarId == null) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("EventManager", "Active calendar is indefinite.");
            }
            // 不定状態ならnull
            return null;
        }
        // 全カレンダイベント取得
        return CalendarSetUtil.loadVisibilityMap(appContext, activeCalendarId.type.value(), activeCalendarId.calendarValue);
    }

    /**
     * The unlocked check handles the common case; the second check under this object's monitor
     * sees the flag that synchronized configure set.
     */
    private void checkConfigured() {
        if(!this.configured) {
            synchronized (this) {
                if(!this.configured) {
                    throw new IllegalArgumentException("Not configured");
                }
            }
        }
    }

    /**
     * リフレッシュタスククラス
     */
    private class RunnableQueue implements Runnable {
        /** ペンディングタスク */
        private final List<Runnable> pending = new ArrayList<Runnable>();
        /** 一度だけ実行するタスク */
        private final List<Runnable> completed = new ArrayList<Runnable>();

        /**
         * Iterates over a copy of the pending list, so tasks may call enqueue while running
         * without changing the list being walked; tasks added during a pass wait for the next one.
         */
        @Override
        public void run() {
            // コピー
            List<Runnable> list = new ArrayList<Runnable>();
            synchronized (this.pending) {
                list.addAll(this.pending);
            }
            // 全件実行
            for(Runnable runnable : list) {
                // A task is removed only after it returns; if it throws, the rest of this pass is
                // skipped and the failing task stays queued.
                runnable.run();
                synchronized (this.pending) {
                    synchronized (this.completed) {
                        // A one-shot task is removed from both lists here; a persistent task stays
                        // in pending.
                        if(this.completed.remove(runnable)) {
                            // 一度だけ実行するタスクならペンディングから外す
                            this.pending.remove(runnable);
                        }
                    }
                }
            }
        }

        /**
         * ペンディングリストにタスクを追加
         * @param runnable 追加するタスク
         * @param enable true なら一度の実行でペンディングから外す
         */
        public void enqueue(Runnable runnable, boolean enable) {
            // The check repeated inside the lock stops two concurrent calls from adding the same
            // task twice; "same" is decided by the task's equals.
            if(!this.pending.contains(runnable)) {
                synchronized (this.pending) {
                    if(!this.pending.contains(runnable)) {
                        this.pending.add(runnable);
                    }
                }
            }
            // completed marks which pending tasks are one-shot; calling post(t, true) and then
            // post(t, false) takes t off this list, so t then runs on every pass.
            synchronized (this.completed) {
                if(enable) {
                    if (!this.completed.contains(runnable)) {
                        this.completed.add(runnable);
                    }
                } else {
                    if (this.completed.contains(runnable)) {
                        this.completed.remove(runnable);
                    }
                }
            }
        }
    }


    /**
     * 構成クラス
     */
    public class ConfigBuilder {
        /** 有効・無効化 */
        private boolean enabled;
        /** キャッシュサイズ(初期値は無制限) */
        private int maxCache = -1;
        /** イベントリポジトリ */
        private EventRepository source;

        /**
         * 有効・無効化
         * @param enabled 有効・無効
         * @return ビルダ
         */
        public EventManager.ConfigBuilder setCache(final boolean enabled) {
            // Defaults to false, and then configure builds no caching layer.
            this.enabled = enabled;
            return this;
        }

        /**
         * イベントリポジトリ
         * @param source イベントリポジトリ
         * @return ビルダ
         */
        public EventManager.ConfigBuilder setSource(final EventRepository source) {
            this.source = source;
            return this;
        }

        /**
         * 構成
         */
        public void build() {
            // Applies the builder's values to the outer instance that created it; maxCache keeps
            // its -1 default unless assigned, and a negative value turns off trimming in the cache
            // loader.
            EventManager.this.configure(this);
        }

    }

    /**
     * プラグイン操作クラス
     */
    class PluginRegistry {
        /** プラグイン格納先 */
        private Map<String, EventViewRenderer> plugins = new LinkedHashMap<String, EventViewRenderer>();

        /**
         * プラグインを登録します、すでに登録されていればそれを変更します
         * @param name プラグイン名
         * @param renderer 表示プラグイン
         * @return プラグイン
         */
        public synchronized EventViewRenderer put(final String name, final EventViewRenderer renderer) {
            // LinkedHashMap keeps the order of first registration; replacing an existing name
            // keeps that name's original position.
            return this.plugins.put(name, renderer);
        }

        /**
         * 現在のプラグイン状態をスナップショットとして
         * イベント描画のルートグループとして返却します
         * @return ルートグループ
         */
        public synchronized EventGroup snapshot() {
            // Synchronized with put, and the snapshot copies the map inside its constructor, so
            // the copy never sees a registration that is only half done.
            return new PluginSnapshot(this.plugins);
        }

    }

    /**
     * グループのスナップショット
     */
    private class PluginSnapshot implements EventGroup {
        private final Map<String, EventViewRenderer> plugins;
        private final int totalCount;

        PluginSnapshot(final Map<String, EventViewRenderer> plugins) {
            // Copied so later registrations leave this snapshot unchanged; the copy keeps
            // registration order.
            this.plugins = new LinkedHashMap<String, EventViewRenderer>(plugins);
            int count = 0;
            for(EventViewRenderer plugin : this.plugins.values()) {
                // size() is the sum of every renderer's view type, not the number of renderers:
                // two renderers with view types 1 and 3 give 4.
                count += plugin.getViewType();
            }
            this.totalCount = count;
        }

        @Override
        public int size() {
            return this.totalCount;
        }

        @Override
        public List<EventViewRenderer> getItems() {
            // Returns a new list on each call, in registration order, so callers may change it.
            return new ArrayList<EventViewRenderer>(this.plugins.values());
        }

        @Override
        public EventViewRenderer findItem(String name) {
            EventViewRenderer plugin = this.plugins.get(name);
            // A missing name other than the events source falls back to the events renderer. A
            // missing events renderer asked for by name returns null instead of throwing, which
            // also stops the recursion after one step.
            if(plugin == null && !CalendarSource.EVENTS.value().equals(name)) {
                // カレンダイベントならそのまま
                // カレンダ以外のイベントならさらにカレンダを検索
                // （カレンダすら見つからなけりゃエラーだ！）
                plugin = this.findItem(CalendarSource.EVENTS.value());
                if(plugin == null) {
                    throw new IllegalStateException("Failed to resolve event plugin: " + name);
                }
            }
            return plugin;
        }

        @Override
        public void refresh() {
            // プラグインのリセット
            for(EventViewRenderer plugin : this.plugins.values()) {
                // Resets only the renderers in this snapshot; renderers registered later are not
                // touched.
                plugin.reset();
            }
        }
    }

    /**
     * 予定データソースのキャッシュ
     */
    class EventCacheLoader extends DelegatingEventRepository {
        /** 保持しているイベントデータの期間 */
        private Range<Long> range = null;
        /** イベントデータの保持用キャッシュ */
        private final NavigableMap<EventKey, BaseEntity> cache;
        {
            // Entries are ordered by begin first. At the same begin, all-day entries come before
            // timed ones, because !allDay is false for them and false sorts first. Then display
            // order, end, calendar, title and id. findCaches's key ranges and trimCache's
            // first/last removal both depend on begin being the leading field. Entries equal on
            // every field replace each other.
            this.cache = Maps.newTreeMap(new Comparator<EventKey>() {
                @Override
                public int compare(final EventKey l, final EventKey r) {
                        return ComparisonChain.start()
                                .compare(l.begin, r.begin)
                                .compare(Boolean.valueOf(!l.allDay), Boolean.valueOf(!r.allDay))
                                .compare(l.displayOrder, r.displayOrder)
                                .compare(l.end, r.end)
                                .compare(l.calendarId, r.calendarId)
                                .compare(l.title, r.title)
                                .compare(l.id, r.id)
                                .result();
                }
            });
        }

        /**
         * キャッシュ化 EventSource を生成します
         * @param delegate キャッシュから参照元データを取得するイベントデータソース
         */
        public EventCacheLoader(final EventRepository delegate) {
            // The delegate supplies whatever the cache does not cover; the map and range both
            // start empty.
            super(delegate);
        }

        @Override
        public synchronized Collection<BaseEntity> getEventsInRange(final int fromJulian, final int toJulian) {
            // Both bounds are inclusive Julian days; a reversed range throws before any lookup.
            if (fromJulian > toJulian) throw new IllegalArgumentException();

            // タイムオフセットの取得
            final long base = TimeUtils2.getDefaultRawOffset();

            // 取得範囲をミリ秒で算出
            // toは翌日の0時00分00秒から1ミリ秒を引いておく
            final long _from = TimeUtils2.julianDayToMillis(fromJulian, base);
            // One millisecond before the next day starts, so the last day is fully included: for
            // fromJulian = toJulian = J the span runs from the start of J to the last millisecond
            // of J.
            final long _to = TimeUtils2.julianDayToMillis(toJulian + 1, base) - 1L;
            // キャッシュ参照準備
            final Collection<BaseEntity> collection = new ArrayList<BaseEntity>();
            Collection<BaseEntity> now = null;
            int direction;
            // range is the millisecond span the cache claims to cover; null means nothing has been
            // loaded since creation or clear().
            if(this.range == null) {
                // キャッシュがない → 全件取得
                now = super.getEventsInRange(fromJulian, toJulian);
                collection.addAll(now);
                direction = 0; // 取得指定範囲・キャッシュ範囲メンテナンス時のために全範囲保持を宣言
            } else {
                // キャッシュあり → 範囲で比較
                if(this.range.encloses(Range.of(_from, _to))) {
                    // キャッシュ内に指定範囲がすべて入っていたら、キャッシュ利用
                    collection.addAll(this.findCaches(fromJulian, toJulian, true, base));
                    // On a full hit now stays null, so nothing new is inserted and no trimming
                    // runs.
                    direction = 0; // 取得指定範囲・キャッシュ範囲メンテナンス時のために全範囲保持を宣言
                } else if(this.range.contains(_from)) {
                    // 指定範囲の一部がキャッシュ範囲にハマった場合（開始日が対象）
                    collection.addAll(this.findCaches(fromJulian, TimeUtils2.julianDayNumber(this.range.getUpper(), base), true, base));
                    // Example: with days 100–104 recorded and a request for 102–107, days 102–104
                    // come from the cache. Days 105–107 come from the delegate, starting on the
                    // day of the millisecond after the upper bound.
                    now = super.getEventsInRange(TimeUtils2.julianDayNumber(this.range.getUpper() + 1L, base), toJulian);
                    collection.addAll(now);
                    direction = 1; // 未取得範囲がキャッシュ範囲の後方であることを宣言
                } else if(this.range.contains(_to)) {
                    // 指定範囲の一部がキャッシュ範囲にハマった場合（終了日が対象）
                    final Collection<BaseEntity> cachedPart = this.findCaches(TimeUtils2.julianDayNumber(this.range.getLower(), base), toJulian, true, base);
                    // Example: with days 100–104 recorded and a request for 97–101, the delegate
                    // supplies 97–99, ending on the day of the millisecond before the lower bound,
                    // and the cache supplies 100–101. Delegate results are added first, so the
                    // earlier days come first.
                    now = super.getEventsInRange(fromJulian, TimeUtils2.julianDayNumber(this.range.getLower() - 1L, base));
                    collection.addAll(now);
                    collection.addAll(cachedPart);
                    direction = -1; // 未取得範囲がキャッシュ範囲の前方であることを宣言
                } else {
                    // ↑に該当しなければ、取得指定範囲外のため全件取得
                    now = super.getEventsInRange(fromJulian, toJulian);
                    collection.addAll(now);
                    direction = 0; // 取得指定範囲・キャッシュ範囲メンテナンス時のために全範囲保持を宣言
                }
            }
            // Only freshly fetched results are inserted. Results that are not EventData are
            // returned but never cached, and a key equal on every compared field replaces the
            // older entry.
            if(now != null) {
                // メンテナンスのためにキャッシュへ保持
                for (BaseEntity entity : now) {
                    if(entity instanceof EventData) {
                        this.cache.put((EventData) entity, entity);
                    }
                }
                // A negative maxCacheSize, which is the builder default, turns trimming off.
                if(EventManager.this.maxCacheSize >= 0 && this.cache.size() > EventManager.this.maxCacheSize) {
                    this.trimCache(direction);
                }
            }
            // direction 0 replaces the recorded span with the requested one, for example 98–106
            // after the wrap case above; entries fetched earlier stay in the map.
            if(direction == 0) {
                // 取得範囲へ置き換え
                if (this.range == null) {
                    // 今回の取得範囲を保持
                    this.range = Range.of(_from, _to);
                } else {
                    // キャッシュ範囲の両サイドが未取得の場合、今回の範囲に入れ替え
                    this.range = Range.of(_from, _to);
                }
            } else if (direction < 0) {
                // キャッシュ範囲をより前方の方に拡張
                this.range = this.range.extend(_from, this.range.getUpper());
            } else if (direction > 0) {
                // キャッシュ範囲をより後方の方に拡張
                this.range = this.range.extend(this.range.getLower(), _to);
            }
            // 返却
            return Collections.unmodifiableCollection(collection);
        }

        /**
         * キャッシュサイズが上限を超えたら、不要な範囲を切り捨てる
         * キャッシュへの挿入方向とは 逆方向の範囲を切り捨てる
         * @param direction 範囲への挿入方向（前方、後方）
         */
        private void trimCache(final int direction) {
            // Trims from the end opposite the new data and relies on keys being ordered by begin
            // first: after fetching earlier days, the latest-starting entries go; after fetching
            // later days, the earliest go. direction 0 trims nothing, so a full fetch can leave
            // the map above maxCacheSize.
            if(direction < 0) {
                // 前方にデータ挿入されたら後方範囲を縮小させる
                while(cache.size() > maxCacheSize) {
                    this.cache.remove(cache.lastKey());
                }
            } else if(direction > 0) {
                // 後方にデータ挿入されたら前方範囲を縮小させる
                while(cache.size() > maxCacheSize) {
                    this.cache.remove(cache.firstKey());
                }
            }
        }

        /**
         * キャッシュ（メモリ）からイベント情報を検索する
         *
         * @param fromJulian 検索開始日ジュリアン
         * @param toJulian 検索終了日ジュリアン
         * @param isFromJulianDay 検索キー生成時のフラグ
         * @param base タイムオフセット
         * @return 対象のイベント情報リスト
         */
        private Collection<BaseEntity> findCaches(final long fromJulian, final long toJulian, final boolean isFromJulianDay, final long base) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("CacheEventLoader", String.format("findCaches(%d, %d, %s, %d)", fromJulian, toJulian,
                        isFromJulianDay, base));
            }
            // Both bounds are inclusive and the keys come from EventKey for the given days and
            // offset. The result is a live view of the map, which getEventsInRange copies with
            // addAll while it still holds the lock.
            return this.cache.subMap(EventKey.lowerKey(fromJulian, isFromJulianDay, base), true, EventKey.upperKey(toJulian, isFromJulianDay, base), true)
                    .values();
        }

        /**
         * キャッシュをクリアします
         */
        public synchronized void clear() {
            // With range forgotten, the next getEventsInRange fetches the whole request from the
            // delegate.
            this.cache.clear();
            this.range = null;
        }

    }

    /**
     * 範囲情報
     * @param <T> コンパレータ型
     */
    static class Range<T extends Comparable<? super T>> {
        /** 左端 */
        private final T lower;
        /** 右端 */
        private final T upper;

        /**
         * Immutable; every widening goes through extend, which returns a new Range.
         */
        private Range(final T lower, final T upper) {
            this.lower = lower;
            this.upper = upper;
        }
        static <V extends Comparable<? super V>> Range<V> of(final V lower, final V upper) {
            return new Range<V>(lower, upper);
        }

        @Override
        public boolean equals(final Object o) {
            if(o == null) {
                return false;
            }
            if(!(o instanceof Range)) {
                return false;
            }
            final Range<T> src = (Range<T>)o;
            // Two ranges are equal when both bounds compare as zero; equals on the bounds is not
            // used.
            return this.lower.compareTo(src.lower) == 0
                    && this.upper.compareTo(src.upper) == 0;
        }

        @Override
        public String toString() {
            return com.google.common.base.MoreObjects.toStringHelper("Range").add("L", this.lower).add("U", this.upper).toString();
        }

        public boolean contains(final T value) {
            // Inclusive on both ends: Range.of(10L, 20L).contains(20L) is true and contains(21L)
            // is false.
            final boolean lb = value.compareTo(this.lower) >= 0;
            final boolean ln = value.compareTo(this.upper) <= 0;
            return lb && ln;
        }

        public boolean encloses(final Range<T> range) {
            // True when the given range lies wholly inside this one, shared bounds included.
            final boolean lb = range.lower.compareTo(this.lower) >= 0;
            final boolean ln = range.upper.compareTo(this.upper) <= 0;
            return lb && ln;
        }

        /**
         * 範囲を拡張します、左端範囲ならlowerを、右端範囲ならupperを変更します
         * 拡張の必要なしなら自分自身を返却します
         * @param lower 左端
         * @param upper 右端
         * @return 範囲
         */
        public Range<T> extend(final T lower, final T upper) {
            final int lb = lower.compareTo(this.lower);
            final int ub = upper.compareTo(this.upper);
            // Never narrows the range. Example: Range(10, 20).extend(5, 20) gives (5, 20);
            // extend(12, 18) returns this same object; extend(5, 25) gives (5, 25).
            if(lb >= 0 && ub <= 0) {
                // 内部の範囲ならそのまま
                return this;
            }
            return Range.of(lb < 0 ? lower : this.lower, ub > 0 ? upper : this.upper);
        }

        public T getLower() {
            return this.lower;
        }

        public T getUpper() {
            return this.upper;
        }

    }

    /**
     * インスタンスのスコープ
     */
    public enum ManagerScope {
        /** デフォルト */
        DEFAULT,
        /** データリスト */
        DATALIST,
        /** タイムビュー */
        TIMEVIEW,
        /** ウィジェット */
        WIDGET,
    }

}
