/*
 * Container interface whose nested LocationSource supplies a Location on request.
 */
package com.quatefen.open.google.location;

import android.location.Location;

public interface LocationHolder {

    /**
     * 位置記録ソース
     */
    interface LocationSource {
        Location getLocation();
    }

}
