package jp.evvetro.android.obfuscated.model;

/**
 * A log waiting to be sent (send_log_data).
 */
public class Record {
    public int id;
    public String sendLog;
    public String sendLogType;
    public int faultCount;
}
