/*
 * Supplies an ItemObserver dispatcher; the nested Callback interface declares no members.
 */
package com.quatefen.sdk_ui.util;

public interface DispatcherProvider {

    public interface Callback {
    }

    ItemObserver getDispatcher();

}
