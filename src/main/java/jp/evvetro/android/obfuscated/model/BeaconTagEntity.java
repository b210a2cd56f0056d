package jp.evvetro.android.obfuscated.model;

/**
 * A row of beacon_tag_data: a tag of the beacon whose data id is beaconDataId.
 */
public class BeaconTagEntity {
    public String beaconDataId;
    public String beaconTagId;
    public String beaconTagName;
    public String beaconKind;
    public int id;
    public String created;
    public String modified;
    public int ngFlag;
    public String updateClass;
}
