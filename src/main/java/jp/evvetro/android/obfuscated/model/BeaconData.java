package jp.evvetro.android.obfuscated.model;

import java.util.List;
import java.util.Locale;

/**
 * A beacon with its tags. Its data id is its key "UUID:major:minor" (upper case), which its tag
 * rows name.
 */
public class BeaconData extends BeaconEntity {
    public String beaconDataId;
    public List<BeaconTagEntity> tagDataList;

    public static String key(String uuid, int major, int minor) {
        return (uuid == null ? "" : uuid.toUpperCase(Locale.ENGLISH)) + ":" + major + ":" + minor;
    }
}
