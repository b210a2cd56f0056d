/*
 * getCallback returns null for every Context, so callers must handle a missing Callback.
 */
package com.quatefen.open.callback;

import android.content.Context;

/**
 * CallbackProvider
 */
public class CallbackProvider {
    /**
     * Callbackを返します
     * @return 常にnull
     */
    public static Callback getCallback(Context context) {
        return null;
    }
}
