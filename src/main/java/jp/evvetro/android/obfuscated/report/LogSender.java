package jp.evvetro.android.obfuscated.report;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.cache.RecordStore;
import jp.evvetro.android.obfuscated.model.Record;
import jp.evvetro.android.obfuscated.network.NetworkManager;
import jp.evvetro.android.obfuscated.util.DateUtils;
import jp.evvetro.android.tasks.AppConfigManager;

/**
 * Sends the waiting logs to the log address of the SDK's configuration. A sent log is deleted; a
 * failed one counts a fault and waits; logs older than a week with ten faults are dropped.
 */
public final class LogSender {
    private static LogSender instance;
    private final Context context;

    private LogSender(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LogSender getInstance(Context context) {
        if (instance == null) {
            instance = new LogSender(context);
        }
        return instance;
    }

    /** Sends the logs of one type, or every log when type is null. */
    public synchronized int send(String type) {
        String url = AppConfigManager.getInstance(context).getLogUrl();
        if (TextUtils.isEmpty(url)) {
            // No address yet: the logs wait for the configuration.
            return 0;
        }
        List<Record> records = type == null ? RecordStore.loadAll(context) : RecordStore.loadByKey(context, type);
        int sent = 0;
        if (records != null) {
            for (Record record : records) {
                ArrayList<String> params = new ArrayList<>();
                params.add(record.sendLog);
                String response;
                try {
                    response = NetworkManager.getInstance(context).request(null, params, url);
                } catch (Exception e) {
                    response = null;
                }
                if (isAccepted(response)) {
                    RecordStore.removeById(context, record.id);
                    sent++;
                } else {
                    RecordStore.putTime(context, record.id);
                }
            }
        }
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        RecordStore.saveWithLimit(context, DateUtils.format(weekAgo.getTime(), "yyyy/MM/dd HH:mm:ss.SSS"), 10);
        return sent;
    }

    /** The server answers JSON; a status_code in it (or no answer) means the log was not taken. */
    private static boolean isAccepted(String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(response);
            return !json.has("status_code")
                    || "200".equals(json.optString("status_code").toLowerCase(Locale.US));
        } catch (Exception e) {
            return false;
        }
    }
}
