/*
 * A singleton that checks log data with PPLoggerValidationOperator and, when the check passes,
 * writes a JSON record to RecordStore. Each kind of log has a factory that supplies its validator
 * tree. setUserData also keeps the datum in its own SharedPreferences file.
 * sendCooperationLocation checks a location's four string fields and then its time. queue adds the
 * shared type, uuid and time fields to every record.
 */
package jp.evvetro.android.logger;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.evvetro.android.logger.validation.PPLoggerValidationOperator;
import jp.evvetro.android.logger.validation.factory.PPLoggerAbstValidatorFactory;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerHashMapValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerLongValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerPairValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerStringValidator;
import jp.evvetro.android.obfuscated.cache.RecordStore;
import jp.evvetro.android.obfuscated.common.DateUtils2;
import jp.evvetro.android.obfuscated.model.Record;
import jp.evvetro.android.obfuscated.settings.CommonDataStore;

/**
 * Checks the data the SDK logs and queues it for sending. Refused data is not logged; the refusal
 * becomes an error log.
 */
public final class PPLogger {
    /**
     * Log types written into each record's type field and, lowercased, into sendLogType.
     */
    public static final String LOG_TYPE_USER_DATA = "user_data";
    public static final String LOG_TYPE_LOCATION = "location";

    /**
     * A SharedPreferences file written here only with user data, so getUserData reads those
     * entries.
     */
    private static final String USER_DATA_PREFS = "pp_user_data";

    /**
     * Created lazily by getLogger and kept for the life of the process; it holds only the
     * application context.
     */
    private static PPLogger instance;

    private final Context context;
    /**
     * One operator serves every call on the singleton.
     */
    private final PPLoggerValidationOperator operator = new PPLoggerValidationOperator();

    /** A user datum: a key of letters, digits and "_" (at most 32) and a value that may be empty or null. */
    private static final PPLoggerAbstValidatorFactory USER_DATA_FACTORY = new PPLoggerAbstValidatorFactory() {
        @Override
        public PPLoggerAbstDataValidator validator() {
            // The key pattern allows 1 to 32 letters, digits or underscores; for example, user_01
            // passes, while user-01, an empty key or a 33-character key fail.
            PPLoggerStringValidator key = new PPLoggerStringValidator("user_data_key");
            key.setStringPattern("^[0-9A-Za-z_]{1,32}$");
            PPLoggerStringValidator value = new PPLoggerStringValidator("user_data_value");
            // setEnableEmpty lets an empty value pass, and the nullable second element lets null
            // pass, which setUserData treats as a removal.
            value.setEnableEmpty(true);
            PPLoggerPairValidator pair = new PPLoggerPairValidator("user_data");
            pair.setFirstElementValidator(key);
            pair.setSecondElementNullable(true);
            pair.setSecondElementValidator(value);
            return pair;
        }
    };

    /** A location: its four fields as decimal numbers. */
    private static final PPLoggerAbstValidatorFactory LOCATION_FACTORY = new PPLoggerAbstValidatorFactory() {
        @Override
        public PPLoggerAbstDataValidator validator() {
            // Keys have no rule of their own; only the values are constrained.
            PPLoggerStringValidator key = new PPLoggerStringValidator("location_key");
            PPLoggerStringValidator value = new PPLoggerStringValidator("location_value");
            // Values must be plain or exponent decimals. For example, -35.68, 139, 12.5 and 1.0E-5
            // pass, while NaN or Infinity from a double fail.
            value.setStringPattern("^-?[0-9]+(\\.[0-9]+)?([eE]-?[0-9]+)?$");
            PPLoggerHashMapValidator map = new PPLoggerHashMapValidator("location");
            // Exactly four entries, matching the four that sendCooperationLocation puts in; adding
            // a field there means raising both limits.
            map.setHashMapElementMinimumRange(4);
            map.setHashMapElementMaxRange(4);
            map.setKeyValidator(key);
            map.setValueValidator(value);
            return map;
        }
    };

    /** A location's time: a Long. */
    private static final PPLoggerAbstValidatorFactory TIME_FACTORY = new PPLoggerAbstValidatorFactory() {
        @Override
        public PPLoggerAbstDataValidator validator() {
            // Checks the fix time after it is boxed as a Long.
            return new PPLoggerLongValidator("location_time");
        }
    };

    private PPLogger(Context context) {
        // Only the application context is kept, because the singleton outlives any Activity passed
        // in.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so that two threads making the first call can't create two instances; the
     * context given on later calls is ignored.
     */
    public static synchronized PPLogger getLogger(Context context) {
        if (instance == null) {
            instance = new PPLogger(context);
        }
        return instance;
    }

    /** The stored user data, key to value. */
    public Map<String, ?> getUserData() {
        // Returns every entry in the user-data file, with values as they were stored.
        return context.getSharedPreferences(USER_DATA_PREFS, Context.MODE_PRIVATE).getAll();
    }

    /**
     * Keeps one user datum (a null value removes it) and queues it for sending. Returns false when
     * the key or value is refused.
     */
    public boolean setUserData(String key, String value) {
        // Validation runs before any write, so a refused datum changes neither the stored data nor
        // the queue.
        if (!operator.execute(context, USER_DATA_FACTORY, new Pair<>(key, value))) {
            return false;
        }
        // A null value removes the key instead of storing null; for example, setUserData("age",
        // null) removes a stored age.
        if (value == null) {
            // commit writes synchronously, so the change is on disk before the log is queued.
            context.getSharedPreferences(USER_DATA_PREFS, Context.MODE_PRIVATE).edit().remove(key).commit();
        } else {
            context.getSharedPreferences(USER_DATA_PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
        }
        try {
            JSONObject log = new JSONObject();
            log.put("key", key);
            log.put("value", value == null ? JSONObject.NULL : value);
            queue(LOG_TYPE_USER_DATA, log);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Queues a location fix; type tells where the fix came from (3: the geo-area location
     * updates). Returns false when the fix is refused.
     */
    public boolean sendCooperationLocation(Location location, int type) {
        // A null fix is refused at once, without running the operator.
        if (location == null) {
            return false;
        }
        // Every field is added as a string so that the location validator can check each one
        // against the same decimal pattern.
        HashMap<String, String> fields = new HashMap<>();
        fields.put("latitude", String.valueOf(location.getLatitude()));
        fields.put("longitude", String.valueOf(location.getLongitude()));
        fields.put("accuracy", String.valueOf(location.getAccuracy()));
        fields.put("location_type", String.valueOf(type));
        // Both checks must pass; because of ||, the time check is skipped when the map check
        // fails.
        if (!operator.execute(context, LOCATION_FACTORY, fields)
                || !operator.execute(context, TIME_FACTORY, Long.valueOf(location.getTime()))) {
            return false;
        }
        try {
            JSONObject log = new JSONObject();
            // The fields go into the JSON as strings, while location_time is added as a number.
            for (Map.Entry<String, String> e : fields.entrySet()) {
                log.put(e.getKey(), e.getValue());
            }
            log.put("location_time", location.getTime());
            queue(LOG_TYPE_LOCATION, log);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Adds the fields every record shares and saves the record; it throws JSONException without
     * saving when a put fails.
     */
    private void queue(String type, JSONObject log) throws JSONException {
        log.put("type", type);
        // A missing install id is written as JSON null, so the uuid key is always present.
        log.put("uuid", CommonDataStore.getUuid(context) == null ? JSONObject.NULL : CommonDataStore.getUuid(context));
        log.put("time", DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        Record record = new Record();
        record.sendLog = log.toString();
        // Lowercased with Locale.US so the stored type doesn't depend on the device locale, such
        // as Turkish with its dotless i.
        record.sendLogType = type.toLowerCase(Locale.US);
        RecordStore.save(context, record);
    }
}
