package jp.evvetro.android.obfuscated.provider;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaTagData;

/**
 * Storage of the tags of geo areas.
 */
public interface GeoAreaTagProvider {
    List<GeoAreaTagData> findTags(Context context, int areaId);
}
