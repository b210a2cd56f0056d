/*
 * Holds a tag of a Wi-Fi access point, linked through wifiId.
 */
package jp.evvetro.android.obfuscated.model;

public class WifiTag {
    public String wifiId;
    public String wifiTagId;
    public String wifiTagName;
}
