/*
 * Contract for geo-area storage: saving, counting and clearing areas, finding them by location or
 * id, and reporting whether the storage is available.
 */
package jp.evvetro.android.obfuscated.provider;

import android.content.Context;
import android.location.Location;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoArea;

public interface LocationProvider {
    boolean clear(Context context);

    int count(Context context);

    List<GeoArea> findByLocation(Context context, Location location);

    GeoArea findById(Context context, int id);

    boolean isAvailable(Context context);

    boolean saveAll(Context context, List<GeoArea> list);
}
