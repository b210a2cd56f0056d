/*
 * Holds one beacon_data row: the beacon's UUID, major and minor, its name, place and property, and
 * the metadata columns.
 */
package jp.evvetro.android.obfuscated.model;

/**
 * A row of beacon_data: one registered iBeacon.
 */
public class BeaconEntity {
    public String beaconUuid;
    public int major;
    public int minor;
    public String beaconName;
    public double latitude;
    public double longitude;
    public String beaconProperty;
    public int id;
    public String created;
    public String modified;
    public int ngFlag;
    public String updateClass;
}
