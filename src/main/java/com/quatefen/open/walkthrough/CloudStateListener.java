/*
 * Callback that tells a screen whether a cloud account exists.
 */
package com.quatefen.open.walkthrough;

/**
 *
 * Cloud state listener.
 *
 */
public interface CloudStateListener {
    void updateCloudState(boolean hasCloudAccount);
}
