/*
 * Callbacks a lock screen fires when the user unlocks or cancels.
 */
package com.quatefen.open.lock;

public interface LockEvents {
    public interface LockResultListener {
        void onCancelled();

        void onUnlocked();
    }
}
