package com.quatefen.open.prefs;

import android.content.SharedPreferences;

/**
 * 設定値にアクセスする
 */
public abstract class PreferenceAccess {

    /**
     * スコープ
     */
    protected interface PrefScope {}

    /**
     * 設定値が存在するかをチェックする
     * @param preferences 設定クラス
     * @param key 設定キー
     * @return 設定値が存在する場合はtrue
     */
    protected boolean contains(SharedPreferences preferences, String key) {
        // A null store is treated as empty. Every read below returns false or the caller's
        // default, and every write is dropped, so callers need no null check of their own.
        if(preferences == null) {
            return false;
        }
        return preferences.contains(key);
    }

    /**
     * 有効なデフォルト設定クラスを取得する
     * @return デフォルト設定クラス
     */
    protected abstract SharedPreferences getPreferences();
    /**
     * スコープに基づき設定クラスを取得する
     * @param scope スコープ
     * @return 設定クラス
     */
    protected abstract SharedPreferences getPreferences(PrefScope scope);

    /**
     * boolean型の設定値を取得する
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    protected boolean getBoolean(SharedPreferences preferences, String key, boolean defaultValue) {
        if(preferences == null) {
            return defaultValue;
        }
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * int型の設定値を取得する
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    protected int getInt(SharedPreferences preferences, String key, int defaultValue) {
        if(preferences == null) {
            return defaultValue;
        }
        return preferences.getInt(key, defaultValue);
    }

    /**
     * long型の定値を取得する
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    protected long getLong(SharedPreferences preferences, String key, long defaultValue) {
        if(preferences == null) {
            return defaultValue;
        }
        return preferences.getLong(key, defaultValue);
    }

    /**
     * String型の設定値を取得する
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    protected String getString(SharedPreferences preferences, String key, String defaultValue) {
        if(preferences == null) {
            return defaultValue;
        }
        return preferences.getString(key, defaultValue);
    }

    /**
     * boolean型の設定値をセットする
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param value 値
     */
    protected void putBoolean(SharedPreferences preferences, String key, boolean value) {
        if(preferences == null) {
            return;
        }
        // Each call opens its own editor and applies it alone, so several puts are never grouped
        // into one write. apply returns nothing, so a failed write is never reported to the
        // caller.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * int型の設定値をセットする
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param value 値
     */
    protected void putInt(SharedPreferences preferences, String key, int value) {
        if(preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * long型の設定値をセットする
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param value 値
     */
    protected void putLong(SharedPreferences preferences, String key, long value) {
        if(preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * String型の設定値をセットする
     * @param preferences 設定クラス
     * @param key 設定キー
     * @param value 値
     */
    protected void putString(SharedPreferences preferences, String key, String value) {
        if(preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 設定値を除去する
     * @param preferences 設定クラス
     * @param key 設定キー
     */
    protected void remove(SharedPreferences preferences, String key) {
        if(preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * 設定値が存在するかをチェックする
     * @param scope スコープが示す設定クラス
     * @param key 設定キー
     * @return 設定値が存在する場合はtrue
     */
    protected boolean contains(PrefScope scope, String key) {
        // Scope overloads resolve the store first and then call the store-based methods. A
        // subclass override of those methods, such as caching, therefore applies here too.
        return contains(getPreferences(scope), key);
    }

    /**
     * boolean型の設定値を取得する
     * @param scope スコープが示す設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    protected boolean getBoolean(PrefScope scope, String key, boolean defaultValue) {
        return getBoolean(getPreferences(scope), key, defaultValue);
    }

    /**
     * int型の設定値を取得する
     * @param scope スコープが示す設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    protected int getInt(PrefScope scope, String key, int defaultValue) {
        return getInt(getPreferences(scope), key, defaultValue);
    }

    /**
     * long型の定値を取得する
     * @param scope スコープが示す設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    protected long getLong(PrefScope scope, String key, long defaultValue) {
        return getLong(getPreferences(scope), key, defaultValue);
    }

    /**
     * String型の設定値を取得する
     * @param scope スコープが示す設定クラス
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    protected String getString(PrefScope scope, String key, String defaultValue) {
        return getString(getPreferences(scope), key, defaultValue);
    }

    /**
     * String型の設定値をセットする
     * @param scope スコープが示す設定クラス
     * @param key 設定キー
     * @param value 値
     */
    protected void putString(PrefScope scope, String key, String value) {
        putString(getPreferences(scope), key, value);
    }

    /**
     * 設定値を除去する
     * @param scope スコープが示す設定クラス
     * @param key 設定キー
     */
    protected void remove(PrefScope scope, String key) {
        remove(getPreferences(scope), key);
    }

    /**
     * 設定値が存在するかをチェックする
     * @param key 設定キー
     * @return 設定値が存在する場合はtrue
     */
    public boolean contains(String key) {
        // Key-only overloads use the default store from getPreferences(). Which store that is
        // depends on the subclass and may change between calls.
        return contains(getPreferences(), key);
    }

    /**
     * boolean型の設定値を取得する
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return getBoolean(getPreferences(), key, defaultValue);
    }

    /**
     * int型の設定値を取得する
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    public int getInt(String key, int defaultValue) {
        return getInt(getPreferences(), key, defaultValue);
    }

    /**
     * long型の定値を取得する
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    public long getLong(String key, long defaultValue) {
        return getLong(getPreferences(), key, defaultValue);
    }

    /**
     * String型の設定値を取得する
     * @param key 設定キー
     * @param defaultValue デフォルト値
     * @return 設定値。存在しない場合はdefaultValue
     */
    public String getString(String key, String defaultValue) {
        return getString(getPreferences(), key, defaultValue);
    }

    /**
     * boolean型の設定値をセットする
     * @param key 設定キー
     * @param value 値
     */
    public void putBoolean(String key, boolean value) {
        // All three write levels end in the store-based put, so overriding that one method changes
        // every write path for its type.
        putBoolean(getPreferences(), key, value);
    }

    /**
     * int型の値をセットする
     * @param key 設定キー
     * @param value 値
     */
    public void putInt(String key, int value) {
        putInt(getPreferences(), key, value);
    }

    /**
     * long型の値をセットする
     * @param key 設定キー
     * @param value 値
     */
    public void putLong(String key, long value) {
        putLong(getPreferences(), key, value);
    }

    /**
     * String型の値をセットする
     * @param key 設定キー
     * @param value 値
     */
    public void putString(String key, String value) {
        putString(getPreferences(), key, value);
    }

    /**
     * 設定値を除去する
     * @param key 設定キー
     */
    public void remove(String key) {
        remove(getPreferences(), key);
    }

}
