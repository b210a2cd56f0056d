/*
 * Keeps a single process-wide Location in a lazily created singleton; setLocation overwrites the
 * stored value, and null clears it.
 */
package com.quatefen.open.util;

import android.location.Location;

/** 位置情報を保持 */
public class LocationStore {
    private Location location = null;

    private static class LocationStoreHolder {
        private static final LocationStore INSTANCE = new LocationStore();
    }

    public static LocationStore getInstance(){
        return LocationStoreHolder.INSTANCE;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
