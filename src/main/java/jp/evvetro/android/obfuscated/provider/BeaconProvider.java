/*
 * Contract for a source of beacon spots: clearing stored data, saving rows given as string lists,
 * and looking up all spots or those by coordinates or group.
 */
package jp.evvetro.android.obfuscated.provider;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.obfuscated.model.BeaconSpot;

public interface BeaconProvider {
    boolean clear(Context context);

    List<BeaconSpot> findAll(Context context);

    List<BeaconSpot> findByCoordinates(Context context, double latitude, double longitude);

    List<BeaconSpot> findByGroup(Context context, int groupId);

    boolean save(Context context, List<List<String>> list);
}
