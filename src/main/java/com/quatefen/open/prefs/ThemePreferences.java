/*
 * Keeps theme, color set and font choices per calendar scope and theme id. Each (scope, name) pair
 * is stored in its own provider-backed SharedPreferences built on ProviderPrefsEditor and cached
 * by CachedPreferences. A single instance, set up by init with a Context, holds the current scope
 * and theme id. updateCalendar derives them and builds a read chain that starts with the
 * scope/theme store and ends with the common/common store. Key-only reads walk this chain and take
 * the first store that has the key, while key-only writes go to the first store alone; the Common
 * methods use common/common directly. The color set and font getters fall back to the last preset
 * and then to the manager default.
 */
package com.quatefen.open.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_common.ProviderPreferences;
import com.quatefen.sdk_common.model.BackgroundType;
import com.quatefen.sdk_common.model.CoverType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_ui.theme.ColorSetManager;
import com.quatefen.sdk_ui.theme.ColorSetSource;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.theme.FontSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * テーマ設定/色/フォント設定を取り扱う
 */
public class ThemePreferences extends CachedPreferences {

    /**
     * シングルトンパターン
     */
    private static class SingletonHolder {
        /**
         * The instance is built on the first getInstance call, and class initialization makes that
         * happen only once across threads.
         */
        private static final ThemePreferences INSTANCE = new ThemePreferences();
    }

    /**
     * ThemePreferencesのインスタンスを取得する
     * @return ThemePreferencesインスタンス
     */
    public static ThemePreferences getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * ロギングタグ
     */
    private static String TAG = "c";

    /**
     * コンテキスト
     */
    private Context context = null;

    /**
     * キャッシュ
     */

    /**
     * SharedPreferencesオブジェクトのキャッシュ
     */
    private final LinkedHashMap<String, SharedPreferences> scopeCache = new LinkedHashMap<String, SharedPreferences>(16, 0.75f) {
        // The two-argument constructor gives insertion order, so when a 17th store is added the
        // earliest added one is dropped, keeping at most 16.
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 16;
        }
    };

    /**
     * スコープ情報
     */
    /**
     * 現在のスコープ
     */
    private CalendarId calendarId = null;
    /**
     * 主ITEM設定スコープ
     */
    private String scope = "common";
    /**
     * テーマID設定スコープ
     */
    private String name = "common";
    /**
     * 読み出し時設定スコープ
     */
    private final List<ScopeKey> readChain = new ArrayList<>();
    /**
     * 読み出し時設定スコープ
     */
    private List<ScopeKey> cachedChain = null;

    /**
     * 共通設定スコープ
     */
    private final ScopeKey commonKey = new ScopeKey(
            "common",
            "common"
    );

    /**
     * The constructor is private, so getInstance is the only source of an instance.
     */
    private ThemePreferences() {
        super();
    }

    /**
     * 利用可能な状態となったコンテキストを元に設定情報を初期化する
     * @param context 利用可能なコンテキスト
     */
    public void init(Context context) {
        // The application context outlives activities, so the singleton can keep it. Until init
        // runs, context is null and getPreferencesFor returns null, so reads through the stores
        // give their defaults and writes do nothing.
        this.context = context.getApplicationContext();
        // Computes the scope, theme id and read chain that every key-only read depends on.
        this.updateCalendar(null);
    }

    /**
     * カレンダー変更時に設定情報を再読み込みする
     * @param calendarId カレンダーID
     */
    public void reload(final CalendarId calendarId) {
        // Rebuilds the scope and read chain with updateCalendar(null), so the scope becomes common
        // and the theme id is reread from it.
        this.updateCalendar(null);
    }

    /**
     * テーマを切り替える
     * @param calendarId カレンダーID
     * @param themeId テーマID
     */
    public void switchTheme(final CalendarId calendarId, final String themeId) {
        // An empty or null themeId removes the stored theme for the current scope instead of
        // writing an empty value. The reload that follows picks up either change.
        if(TextUtils.isEmpty(themeId)) {
            clearActiveTheme();
        } else {
            setActiveTheme(themeId);
        }
        this.reload(calendarId);
    }

    /**
     * キャッシュ索引を作成する
     * @param scope 主ITEM設定スコープ
     * @param name テーマID設定スコープ
     * @return キャッシュ索引
     */
    private String makeKey(String scope, String name) {
        // Example: ("common", "t1") gives "common@@@t1@@@".
        return scope + "@@@" + name + "@@@";
    }

    /**
     * デフォルトの設定クラスを取得する
     * @return 設定クラス
     */
    @Override
    protected SharedPreferences getPreferences() {
        // This is the current scope and theme store, which is also the first read chain entry, so
        // key-only writes land where reads look first.
        return getPreferencesFor(scope, name);
    }

    /**
     * 特定スコープの設定クラスを取得する
     * @param prefScope スコープを格納したカプセル
     * @return 設定クラス
     */
    @Override
    protected SharedPreferences getPreferences(PrefScope prefScope) {
        // Only ScopeKey carries a group and name; any other PrefScope falls back to the current
        // store.
        if(prefScope instanceof ScopeKey) {
            ScopeKey scopeKey = (ScopeKey)prefScope;
            return getPreferencesFor(scopeKey.group, scopeKey.name);
        }
        return getPreferences();
    }

    /**
     * 特定スコープの設定クラスを取得する
     * @param scope 主ITEM設定スコープ
     * @param name テーマID設定スコープ
     * @return 設定クラス
     */
    private SharedPreferences getPreferencesFor(String scope, String name) {
        if(context == null) {
            return null;
        }
        String cacheKey = makeKey(scope, name);
        SharedPreferences preferences;
        // scopeCache is a plain LinkedHashMap, so every access to it holds the ProviderPreferences
        // class lock. Reusing one instance per key hands CachedPreferences the same object to key
        // its caches on.
        synchronized (ProviderPreferences.class) {
            preferences = scopeCache.get(cacheKey);
        }
        if(preferences == null) {
            synchronized (ProviderPreferences.class) {
                preferences = scopeCache.get(cacheKey);
                // The second check under the lock means only one ProviderPreferences is built per
                // key.
                if(preferences == null) {
                    ProviderPrefsEditor access = new ProviderPrefsEditor(scope, name);
                    ProviderPreferences pref = new ProviderPreferences(context, access);
                    scopeCache.put(cacheKey, pref);
                    preferences = pref;
                }
            }
        }
        return preferences;
    }

    /**
     * カレンダーID変更時にスコープ情報を設定する
     */
    private void updateCalendar(CalendarId newId) {
        // The scope is common when newId is null or equals calendarId; otherwise it is newId's
        // key.
        this.scope = (newId == null) || newId.equals(this.calendarId) ? "common" : newId.toKey();
        String newTheme = readThemeId(this.scope);
        // An unset theme id reads as the common name.
        this.name = TextUtils.isEmpty(newTheme) ? "common" : newTheme;

        // カレンダー・テーマ別の設定から共通設定の順で取得できるようにする
        List<ScopeKey> chain = new ArrayList<>();
        // Example: scope c9 with theme t1 gives (c9,t1), (c9,common), (common,t1),
        // (common,common). Scope common with theme t1 gives (common,t1), (common,common). Common
        // with no theme gives only (common,common). No pair is added twice.
        chain.add(new ScopeKey(this.scope, this.name));
        if(!"common".equals(this.name)) {
            chain.add(new ScopeKey(this.scope, "common"));
        }
        if(!"common".equals(this.scope) && !"common".equals(this.name)) {
            chain.add(new ScopeKey("common", this.name));
        }
        if(!"common".equals(this.scope)) {
            chain.add(new ScopeKey("common", "common"));
        }
        // Clearing cachedChain under the lock makes the next getReadChain call copy the new chain.
        synchronized (this) {
            this.cachedChain = null;
            this.readChain.clear();
            this.readChain.addAll(chain);
        }
    }

    /**
     * 読み出しスコープを取得する
     * @return スコープ
     */
    private List<ScopeKey> getReadChain() {
        // Readers iterate a copy, so updateCalendar can refill readChain without disturbing a walk
        // in progress. The copy is made once per chain change.
        List<ScopeKey> list = cachedChain;
        if(list == null) {
            synchronized (this) {
                list = cachedChain;
                if(list == null) {
                    cachedChain = list = new ArrayList<>(readChain);
                }
            }
        }
        return list;
    }

    // 設定クラス組み合わせ以外の呼び出しは、読み出し時設定スコープに基づいてカスケード方式に値を補完する
    /**
     * 設定値が存在するかをチェックする（キャッシュされていればそれを返す）
     * @param key 設定キー
     * @return 設定値が存在する場合はtrue
     */
    @Override
    public boolean contains(String key) {
        // True if any store in the chain holds the key.
        for(ScopeKey scopeKey : getReadChain()) {
            if (contains(scopeKey, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * boolean型の設定値を取得する（キャッシュされていればそれを返す）
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // The first store that has the key decides, and its answer is returned even when it is
        // defaultValue. Later stores are not tried.
        for(ScopeKey scopeKey : getReadChain()) {
            if(contains(scopeKey, key)) {
                return getBoolean(scopeKey, key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * int型の設定値を取得する（キャッシュされていればそれを返す）
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    @Override
    public int getInt(String key, int defaultValue) {
        // Same first-match walk as getBoolean.
        for(ScopeKey scopeKey : getReadChain()) {
            if(contains(scopeKey, key)) {
                return getInt(scopeKey, key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * long型の定値を取得する（キャッシュされていればそれを返す）
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    @Override
    public long getLong(String key, long defaultValue) {
        for(ScopeKey scopeKey : getReadChain()) {
            if(contains(scopeKey, key)) {
                return getLong(scopeKey, key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * String型の設定値を取得する（キャッシュされていればそれを返す）
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    @Override
    public String getString(String key, String defaultValue) {
        for(ScopeKey scopeKey : getReadChain()) {
            if(contains(scopeKey, key)) {
                return getString(scopeKey, key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * 共通設定から、String型の設定値を取得する（キャッシュされていればそれを返す）
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    public String getCommonString(final String key, final String defaultValue) {
        // Reads only common/common, skipping the current scope and theme.
        if(contains(commonKey, key)) {
            return getString(commonKey, key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * 現在チェーン設定から、String型の設定値を取得する（キャッシュされていればそれを返す）
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    public String getChainString(final String key, final String defaultValue) {
        // Only the first chain entry, the current scope and theme store, is consulted, with no
        // fallback to common.
        List<ScopeKey> chain = getReadChain();
        if(chain.size() > 0) {
            ScopeKey scopeKey = chain.get(0);
            if(contains(scopeKey, key)) {
                return getString(scopeKey, key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * String型の値を共通設定に書き込む
     * @param key 設定キー
     * @param value 設定値
     */
    public void putCommonString(final String key, final String value) {
        // Writes to common/common whatever the current scope is.
        putString(commonKey, key, value);
    }

    /**
     * 共通設定から値を除去する
     * @param key 設定キー
     */
    public void removeCommonString(final String key) {
        remove(commonKey, key);
    }

    /**
     * テーマIDを読み取る
     * @param theScope スコープ
     * @return テーマID
     */
    private String readThemeId(final String theScope) {
        // The theme id is always kept under the scope's common name, so reading it does not depend
        // on the current theme.
        return getString(
                new ScopeKey(theScope, "common"),
                "active_theme_product_id", null);
    }

    /**
     * 現在のテーマIDを取得する
     * @return テーマID
     */
    public String currentThemeId() {
        // Returns null when the scope has no theme set, while name is then common.
        return readThemeId(this.scope);
    }


    /**
     * テーマIDを設定に書き込む
     * @param theScope スコープ
     * @param themeId テーマID
     */
    private void writeThemeId(final String theScope, final String themeId) {
        putString(
                new ScopeKey(theScope, "common"),
                "active_theme_product_id", themeId);
    }

    /**
     * 現在のスコープでテーマIDを設定する
     * @param themeId テーマID
     */
    private void setActiveTheme(String themeId) {
        // Stores into (scope, common). The chain uses the new id only after updateCalendar runs,
        // as switchTheme does through reload.
        writeThemeId(this.scope, themeId);
    }

    /**
     * テーマIDを削除する
     * @param theScope スコープ
     */
    private void clearThemeId(final String theScope) {
        remove(
                new ScopeKey(theScope, "common"),
                "active_theme_product_id");
    }

    /**
     * カレンダーのテーマIDを解除する
     */
    private void clearActiveTheme() {
        clearThemeId(this.scope);
    }

    /**
     * カレンダーIDに紐づく設定を削除する
     * @param calendarId カレンダーID
     */
    public void deleteSettingsFor(final CalendarId calendarId) {
        if (calendarId == null) {
            return;
        }

        // 関連するアイテム設定を削除する
        BatchBuilder builder = DaoManager.newBatch();
        // Deletes, in one batch on the internal authority, every DesignSetting row whose main_id
        // is the calendar's key, across all theme names.
        builder.addClassWhere(
                InternalContract.DesignSetting.class,
                "main_id=?",
                new String[]{calendarId.toKey()});
        builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
    }

    /**
     * テーマＩＤに紐づく設定をリセットする
     * @param productId テーマID
     */
    public void deleteThemeProduct(final String productId) {
        if (TextUtils.isEmpty(productId)) {
            return;
        }

        // リセットする
        BatchBuilder builder = DaoManager.newBatch();
        // Two deletes run in one batch: rows stored under this theme id, and
        // active_theme_product_id rows that point at it, so no scope keeps selecting the removed
        // theme.
        builder.addClassWhere(
                InternalContract.DesignSetting.class,
                "secondary_id=?" ,
                new String[]{ productId });
        builder.addClassWhere(
                InternalContract.DesignSetting.class,
                "key=? AND value=?" ,
                new String[]{ "active_theme_product_id", productId });
        builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
    }


    /**
     * 現在選択中の色セットを取得する。
     * @return 色セット
     */
    public ColorSetSource getActiveColorSet() {
        // Type and id are read through the chain, so a choice in the current scope wins over
        // common.
        String type = getInstance().getString(
                "active_color_set_type",
                null);
        String id = getInstance().getString(
                "active_color_set_id",
                null);

        ColorSetSource colorSet = ColorSetManager.getInstance().findColorset(
                BackgroundType.valueOfSelf(type),
                id);

        // Fallback order is the chosen set, then the last preset set found in the chain, then the
        // manager default.
        if(colorSet == null) {
            // プリセットに戻す
            colorSet = ColorSetManager.getInstance().findColorset(
                    BackgroundType.PRESET,
                    getInstance().getString(
                            "last_preset_color_set_id",
                            null));
        }

        if(colorSet == null) {
            // それでも無いならデフォルト
            colorSet = ColorSetManager.getInstance().getDefaultColorset();
        }
        return colorSet;
    }

    /**
     * 現在選択中のフォントを取得する
     * @return フォント
     */
    public FontSpec getActiveTextFont() {
        String type = getInstance().getString(
                "active_text_font_type",
                null);
        String id = getInstance().getString(
                "active_text_font_id",
                null);

        FontSpec font = FontManager.getInstance().findFont(
                CoverType.valueOfSelf(type),
                id);

        // Unlike color sets, the preset fallback runs only when the chain holds the last preset
        // key.
        if (font == null && getInstance().contains("last_preset_text_font_id")) {
            // プリセットに戻す
            font = FontManager.getInstance().findFont(CoverType.PRESET,
                    getInstance().getString("last_preset_text_font_id", null));
        }

        if (font == null) {
            // それでも無いならデフォルト
            font = FontManager.getInstance().getDefaultFont();
        }

        return font;
    }

    /**
     * 指定した色セットを選択状態にする。
     * @param colorSet 色セット
     * @param preset true：共通設定に保存する。false：現在のスコープに保存する
     */
    public void setActiveColorSet(ColorSetSource colorSet, boolean preset) {
        if(colorSet == null) {
            return;
        }
        // A preset choice is always recorded in common as the fallback for getActiveColorSet,
        // whatever the preset flag says.
        if(BackgroundType.PRESET.equals(colorSet.type)) {
            putCommonString(
                    "last_preset_color_set_id",
                    colorSet.id);
        }
        if (preset) {
            //共通設定に保存
            putCommonString(
                    "active_color_set_type",
                    colorSet.type.value());

            putCommonString(
                    "active_color_set_id",
                    colorSet.id);
        } else {
            // putString without a scope writes to the current scope and theme store, the first
            // chain entry.
            putString(
                    "active_color_set_type",
                    colorSet.type.value());

            putString(
                    "active_color_set_id",
                    colorSet.id);
        }
    }

    /**
     * 指定した色セットを選択状態にする。
     * @param colorSet 色セット
     */
    public void setActiveColorSet(ColorSetSource colorSet) {
        setActiveColorSet(colorSet, false);
    }

    /**
     * 現在の色セットの選択状態を解除する。
     */
    public void clearActiveColorSet(boolean preset) {
        // Removing from the current store lets values from later chain entries show through.
        // Example: with ids in both (c9,t1) and common, clearActiveColorSet() makes the getter
        // read the common ids.
        if(preset) {
            removeCommonString("active_color_set_type");
            removeCommonString("active_color_set_id");
        } else {
            remove("active_color_set_type");
            remove("active_color_set_id");
        }
    }

    /**
     * 現在の色セットの選択状態を解除する。
     */
    public void clearActiveColorSet() {
        clearActiveColorSet(false);
    }

    /**
     * 指定したフォントを選択状態にする。
     * @param font フォント
     * @param preset true：共通設定に保存する。false：現在のスコープに保存する
     */
    public void setActiveTextFont(FontSpec font, boolean preset) {
        if(font == null) {
            return;
        }
        // Same rule as for color sets: a preset font also updates last_preset_text_font_id in
        // common.
        if(CoverType.PRESET.equals(font.type)) {
            putCommonString(
                    "last_preset_text_font_id",
                    font.key);
        }
        if (preset) {
            //共通設定に保存
            putCommonString(
                    "active_text_font_type",
                    font.type.value());

            putCommonString(
                    "active_text_font_id",
                    font.key);
        } else {
            putString(
                    "active_text_font_type",
                    font.type.value());

            putString(
                    "active_text_font_id",
                    font.key);
        }
    }

    /**
     * 指定したフォントを選択状態にする。
     * @param font フォント
     */
    public void setActiveTextFont(FontSpec font) {
        setActiveTextFont(font, false);
    }

    /**
     * 現在のフォントの選択状態を解除する。
     */
    public void clearActiveTextFont(boolean preset) {
        // Works the same way as clearActiveColorSet, for fonts.
        if(preset) {
            removeCommonString("active_text_font_type");
            removeCommonString("active_text_font_id");
        } else {
            remove("active_text_font_type");
            remove("active_text_font_id");
        }
    }

    /**
     * 現在のフォントの選択状態を解除する。
     */
    public void clearActiveTextFont() {
        clearActiveTextFont(false);
    }


    /**
     * 設定クラス識別カプセル
     */
    private class ScopeKey implements PrefScope {
        /**
         * カレンダー設定識別
         */
        public String group;
        /**
         * テーマ設定識別
         */
        public String name;

        /**
         * group selects the calendar scope and name the theme. Together they form the scopeCache
         * key and the provider path.
         */
        public ScopeKey(String group, String name) {
            this.group = group;
            this.name = name;
        }
    }
}
