package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * A registered Wi-Fi access point (wifi_data) with its tags.
 */
public class WifiData {
    public String wifiId;
    public String ssid;
    public String bssid;
    public String wifiName;
    public String latitude;
    public String longitude;
    public String visibility;
    public int actionType;
    public List<WifiTag> tags;
}
