package jp.evvetro.android.obfuscated.report;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import jp.evvetro.android.obfuscated.cache.RecordStore;
import jp.evvetro.android.obfuscated.common.DateUtils2;
import jp.evvetro.android.obfuscated.common.DeviceInfo;
import jp.evvetro.android.obfuscated.model.Record;
import jp.evvetro.android.tasks.LogAlarmScheduler;

/**
 * Keeps the SDK's errors as "error" logs in the send queue; LogSender sends them later.
 */
public final class ErrorReporter {
    public static final String LOG_TYPE = "error";

    /** Storing an error can fail and report again; such nested reports are dropped. */
    private static final ThreadLocal<Boolean> reporting = new ThreadLocal<>();

    private ErrorReporter() {
    }

    public static void report(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message) || Boolean.TRUE.equals(reporting.get())) {
            return;
        }
        reporting.set(Boolean.TRUE);
        try {
            JSONObject log = new JSONObject();
            log.put("type", LOG_TYPE);
            log.put("message", message);
            log.put("time", DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
            log.put("os", DeviceInfo.getOsVersion());
            log.put("model", DeviceInfo.getDeviceModel());
            Record record = new Record();
            record.sendLog = log.toString();
            record.sendLogType = LOG_TYPE;
            RecordStore.save(context, record);
            // The first waiting error arms the send alarm; later ones go with it.
            if (RecordStore.countByKey(context, LOG_TYPE) == 1) {
                LogAlarmScheduler.getInstance(context).scheduleSendLog(LOG_TYPE);
            }
        } catch (JSONException e) {
            // nothing to store
        } catch (Exception e) {
            // the error store itself failed; nothing more to do
        } finally {
            reporting.remove();
        }
    }
}
