/*
 * Single-method callback that receives a Result, which is an interface with no members.
 */
package com.quatefen.open.callback;

/**
 * Callbackインタフェース
 */
public interface Callback {
    interface Result {

    }
    void onResult(final Result result);
}
