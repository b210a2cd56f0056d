/*
 * Base for parcelable value objects whose subclasses supply two texts: buildString, which
 * toEncodedBytes turns into bytes with the platform default charset and passes to AppUtils.md5,
 * and describe, which logDebugInfo writes to Log.d under the subclass's simple name only when
 * AppBuildConfig.debugEnabled is set.
 */
package com.quatefen.sdk_ui.model;

import android.os.Parcelable;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;

/**
 * Viewからも参照される値を持つVoの基本クラス.
 */
public abstract class AbstractViewValue implements Parcelable {
    /**
     * ログ出力.
     */
    public void logDebugInfo() {
        if (!AppBuildConfig.debugEnabled) {
            return;
        }
        Log.d(getClass().getSimpleName(), describe());
    }

    /**
     * インスタンスをエンコードした値を取得.
     */
    public byte[] toEncodedBytes() {
        StringBuilder builder = buildString();
        // A null builder yields the same bytes as an empty one.
        String string = builder == null ? "" : builder.toString();
        return AppUtils.md5(string.getBytes());
    }

    protected String nonNullString(String s) {
        return s == null ? "" : s;
    }

    protected String longToString(Long l) {
        return l == null ? "" : String.valueOf(l);
    }

    protected String integerToString(Integer i) {
        return i == null ? "" : String.valueOf(i);
    }

    protected String booleanToString(Boolean b) {
        // Null becomes "false", so null and false give the same text.
        return b == null ? String.valueOf(false) : String.valueOf(b);
    }

    protected abstract StringBuilder buildString();
    protected abstract String describe();
    
}
