/*
 * Wraps the preference reads and writes of PreferenceAccess with in-memory caches keyed by the
 * hashCode of each SharedPreferences object. One map holds values and another records whether a
 * key exists. Reads consult the existence map first and go to the store only on a miss; the first
 * read of a present key also fills the value map. Writes and removals update both maps before
 * passing the call on to the store, so later reads in this process see the new state at once.
 * Cache fills run under the instance monitor with a second check inside, so concurrent first reads
 * of a key query the store once.
 */
package com.quatefen.open.prefs;

import android.content.SharedPreferences;
import android.util.LruCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 設定値をキャッシュする
 */
public abstract class CachedPreferences extends PreferenceAccess {

    /**
     * 値のキャッシュ
     */
    private final LruCache<Integer, Map<String, Object>> valueCache = new LruCache<>(8);
    /**
     * 存在情報のキャッシュ
     */
    private final LruCache<Integer, Map<String, Boolean>> flagCache = new LruCache<>(8);

    /**
     * 設定クラスに対応するキャッシュ格納先を取得する。設定クラスがnullの場合はnullを返す。
     * @param preferences 設定クラス
     * @return 設定クラスに対応するキャッシュ格納先（Mapオブジェクト）
     */
    private Map<String, Object> getValueMap(SharedPreferences preferences) {
        // A null store has no cache, and callers treat the null map as "return the default" or "do
        // nothing".
        if(preferences == null) {
            return null;
        }
        // Caches are keyed by hashCode rather than by the object, so passing the same
        // SharedPreferences instance each time is what gives cache hits. Each LruCache keeps 8
        // stores; an evicted store starts again with an empty map and is reread from the store.
        int code = preferences.hashCode();
        Map<String, Object> cached = valueCache.get(code);
        if(cached == null) {
            // The second lookup inside the lock stops two threads that both missed from each
            // installing a map, where one would lose the other's entries.
            synchronized (this) {
                cached = valueCache.get(code);
                if (cached == null) {
                    // ConcurrentHashMap lets readers use the map outside the lock while fills and
                    // writes go on. It rejects null values, which is why putValue removes the
                    // entry instead of storing null.
                    cached = new ConcurrentHashMap<>();
                    valueCache.put(code, cached);
                }
            }
        }
        return cached;
    }

    /**
     * 設定クラスに対応する存在情報キャッシュを取得する
     * @param preferences 設定クラス
     * @return 設定クラスに対応する存在情報キャッシュ
     */
    private Map<String, Boolean> getFlagMap(SharedPreferences preferences) {
        // Same lazy, double-checked creation as getValueMap, for the existence flags. The two
        // LruCaches evict independently, so one store may keep its flags after its values are
        // gone.
        if(preferences == null) {
            return null;
        }
        int code = preferences.hashCode();
        Map<String, Boolean> cached = flagCache.get(code);
        if(cached == null) {
            synchronized (this) {
                cached = flagCache.get(code);
                if (cached == null) {
                    cached = new ConcurrentHashMap<>();
                    flagCache.put(code, cached);
                }
            }
        }
        return cached;
    }

    /**
     * 設定値をキャッシュに格納する。値がnullの場合は削除する
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param value 値
     */
    private void putValue(SharedPreferences preferences, String key, Object value) {
        Map<String, Object> valueMap = getValueMap(preferences);
        if(valueMap == null) {
            return;
        }
        // Null means the key is gone: the value is dropped and false is recorded, so contains can
        // answer without the store. Example: remove(p, "k") leaves flag k=false and no cached
        // value for k.
        if(value == null) {
            valueMap.remove(key);
            putFlag(preferences, key, false);
        } else {
            valueMap.put(key, value);
            // Any stored value marks the key present, so the typed getters take their cached path.
            putFlag(preferences, key, true);
        }
    }

    /**
     * 存在情報をキャッシュする
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param flag 存在情報
     */
    private void putFlag(SharedPreferences preferences, String key, boolean flag) {
        Map<String, Boolean> flagMap = getFlagMap(preferences);
        if(flagMap == null) {
            return;
        }
        flagMap.put(key, flag);
    }

    /**
     * 設定値が存在するかをチェックする（キャッシュされていればそれを返す）
     * @param preferences 設定クラス
     * @param key 設定キー
     * @return 設定値が存在する場合はtrue
     */
    @Override
    protected boolean contains(SharedPreferences preferences, String key) {
        Map<String, Boolean> flagMap = getFlagMap(preferences);
        if(flagMap == null) {
            return false;
        }
        // Fast path without the lock. Both true and false answers are cached, so a missing key is
        // not asked of the store again.
        if(flagMap.containsKey(key)) {
            return flagMap.get(key);
        }
        boolean flag;
        synchronized (this) {
            // Recheck under the lock so that only one thread asks the store for this key.
            if(flagMap.containsKey(key)) {
                return flagMap.get(key);
            }
            // The store's answer is recorded as the flag and is used by every later call.
            flag = super.contains(preferences, key);
            putFlag(preferences, key, flag);
        }
        return flag;
    }

    /**
     * boolean型の設定値を取得する（キャッシュされていればそれを返す）
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    @Override
    protected boolean getBoolean(SharedPreferences preferences, String key, boolean defaultValue) {
        Map<String, Object> valueMap = getValueMap(preferences);
        if(valueMap == null) {
            return defaultValue;
        }
        // Existence is checked first, so a key known to be absent returns defaultValue without
        // touching the value map or the store.
        if(contains(preferences, key)) {
            if(valueMap.containsKey(key)) {
                // A cached value of another type yields defaultValue. Example: after putInt(p,
                // "k", 3), getBoolean(p, "k", false) finds Integer 3 and returns false.
                return valueMap.get(key) instanceof Boolean ? (Boolean)valueMap.get(key) : defaultValue;
            }
            synchronized (this) {
                if(valueMap.containsKey(key)) {
                    return valueMap.get(key) instanceof Boolean ? (Boolean)valueMap.get(key) : defaultValue;
                }
                // On the first read of a present key, the store's result replaces defaultValue and
                // is cached, so later reads skip the store.
                defaultValue = super.getBoolean(preferences, key, defaultValue);
                putValue(preferences, key, defaultValue);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * int型の設定値を取得する（キャッシュされていればそれを返す）
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    @Override
    protected int getInt(SharedPreferences preferences, String key, int defaultValue) {
        Map<String, Object> valueMap = getValueMap(preferences);
        if(valueMap == null) {
            return defaultValue;
        }
        if(contains(preferences, key)) {
            if(valueMap.containsKey(key)) {
                return valueMap.get(key) instanceof Integer ? (Integer)valueMap.get(key) : defaultValue;
            }
            synchronized (this) {
                if(valueMap.containsKey(key)) {
                    return valueMap.get(key) instanceof Integer ? (Integer)valueMap.get(key) : defaultValue;
                }
                defaultValue = super.getInt(preferences, key, defaultValue);
                putValue(preferences, key, defaultValue);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * long型の定値を取得する（キャッシュされていればそれを返す）
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    @Override
    protected long getLong(SharedPreferences preferences, String key, long defaultValue) {
        Map<String, Object> valueMap = getValueMap(preferences);
        if(valueMap == null) {
            return defaultValue;
        }
        if(contains(preferences, key)) {
            if (valueMap.containsKey(key)) {
                return valueMap.get(key) instanceof Long ? (Long) valueMap.get(key) : defaultValue;
            }
            synchronized (this) {
                if (valueMap.containsKey(key)) {
                    return valueMap.get(key) instanceof Long ? (Long) valueMap.get(key) : defaultValue;
                }
                defaultValue = super.getLong(preferences, key, defaultValue);
                putValue(preferences, key, defaultValue);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * String型の設定値を取得する（キャッシュされていればそれを返す）
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    @Override
    protected String getString(SharedPreferences preferences, String key, String defaultValue) {
        Map<String, Object> valueMap = getValueMap(preferences);
        if(valueMap == null) {
            return defaultValue;
        }
        if(contains(preferences, key)) {
            if(valueMap.containsKey(key)) {
                return valueMap.get(key) instanceof String ? (String)valueMap.get(key) : defaultValue;
            }
            synchronized (this) {
                if(valueMap.containsKey(key)) {
                    return valueMap.get(key) instanceof String ? (String)valueMap.get(key) : defaultValue;
                }
                // If the store returns null here, putValue drops the value and records the key as
                // absent.
                defaultValue = super.getString(preferences, key, defaultValue);
                putValue(preferences, key, defaultValue);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * boolean型の設定値をセットする
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param value 値
     */
    @Override
    protected void putBoolean(SharedPreferences preferences, String key, boolean value) {
        // The cache is updated first and then the store: super writes with apply(), and reads that
        // follow already see the new value.
        putValue(preferences, key, value);
        super.putBoolean(preferences, key, value);
    }

    /**
     * int型の設定値をセットする
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param value 値
     */
    @Override
    protected void putInt(SharedPreferences preferences, String key, int value) {
        putValue(preferences, key, value);
        super.putInt(preferences, key, value);
    }

    /**
     * long型の設定値をセットする
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param value 値
     */
    @Override
    protected void putLong(SharedPreferences preferences, String key, long value) {
        putValue(preferences, key, value);
        super.putLong(preferences, key, value);
    }

    /**
     * String型の設定値をセットする
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param value 値
     */
    @Override
    protected void putString(SharedPreferences preferences, String key, String value) {
        putValue(preferences, key, value);
        super.putString(preferences, key, value);
    }

    /**
     * 設定値を除去する
     * @param preferences 設定クラス
     * @param key 設定キー
     */
    @Override
    protected void remove(SharedPreferences preferences, String key) {
        // Passing null clears the cached value and marks the key absent before the store removal.
        putValue(preferences, key, null);
        super.remove(preferences, key);
    }
}
