/*
 * ContextWrapper subtype used as the HTTP layer's context type, adding no behavior.
 */
package com.quatefen.sdk_common.http;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * アプリケーションコンテキスト
 */
public class AppContext extends ContextWrapper {
    public AppContext(final Context base) {
        super(base);
    }
}
