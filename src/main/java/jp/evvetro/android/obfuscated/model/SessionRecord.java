package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * A visit in progress (session_data): type 1 is a beacon, 2 a Wi-Fi access point; typeKey names
 * it; the times are "yyyy/MM/dd HH:mm:ss.SSS".
 */
public class SessionRecord {
    public static final int TYPE_BEACON = 1;
    public static final int TYPE_WIFI = 2;

    public String sessionId;
    public int type;
    public String typeKey;
    public boolean tagFlag;
    public String startTime;
    public String lastUpdateTime;
    public List<String> relatTypeKeyList;
}
