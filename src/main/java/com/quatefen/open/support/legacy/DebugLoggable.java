/*
 * Exposes the build's debug flag as a constant that any implementing class can read as plain
 * debug.
 */
package com.quatefen.open.support.legacy;

import com.quatefen.sdk_common.AppBuildConfig;

/**
 * デバッグに便利なインターフェース
 */
public interface DebugLoggable {
    boolean debug = AppBuildConfig.debugEnabled;
}
