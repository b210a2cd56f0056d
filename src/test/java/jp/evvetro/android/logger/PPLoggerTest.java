/*
 * Checks the logger's validators case by case and that PPLogger stores only data that passes them.
 * Each test starts from reset() and granted permissions; the SDK is not started here, so the
 * logger is taken straight from PPLogger.getLogger(app). Stored logs are counted or read back
 * through RecordStore by log type, and a refused value must leave its own log count unchanged
 * while adding one error report.
 */
package jp.evvetro.android.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.util.Pair;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.validation.validator.PPLoggerHashMapValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerListValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerLongValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerPairValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerStringValidator;
import jp.evvetro.android.obfuscated.cache.RecordStore;
import jp.evvetro.android.obfuscated.report.ErrorReporter;

/**
 * The logger's validators refuse what each checks for, and PPLogger keeps only data that passes.
 */
@RunWith(RobolectricTestRunner.class)
public class PPLoggerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears the SDK singletons first, so the logger and its store are not still bound to an
        // earlier test's application.
        SdkTestSupport.reset();
        app = SdkTestSupport.grantPermissions();
    }

    @Test
    public void validators_refuseWhatTheyCheck() {
        // With length 4 a three-character string is refused, and the pattern refuses a letter even
        // at the right length; a value must meet both.
        PPLoggerStringValidator string = new PPLoggerStringValidator("s");
        string.setStringLength(4);
        string.setStringPattern("^[0-9]+$");
        assertNull(string.validation("0001"));
        assertNotNull(string.validation(""));          // empty
        assertNotNull(string.validation("001"));       // length
        assertNotNull(string.validation("00a1"));      // pattern
        assertNotNull(string.validation(null));        // null
        // A Long is refused on its type, before length or pattern apply.
        assertNotNull(string.validation(Long.valueOf(1))); // type
        // The error carries the name given to the validator's constructor, so the caller can tell
        // which validator refused.
        assertEquals("s", string.validation("abc").getErrorName());

        PPLoggerLongValidator longs = new PPLoggerLongValidator("l");
        assertNull(longs.validation(5L));
        // An int literal boxes to Integer, which this validator refuses even though the number is
        // the same as 5L.
        assertNotNull(longs.validation(5));
        // After setNullable(true), null passes this validator.
        longs.setNullable(true);
        assertNull(longs.validation(null));

        PPLoggerListValidator list = new PPLoggerListValidator("list");
        // Size bounds 1 to 2: the empty list and the three-element list fall outside them, and
        // each element is also run through the element validator; a null element is refused as
        // well.
        list.setListElementMinimumRange(1);
        list.setListElementMaxRange(2);
        list.setElementValidator(new PPLoggerLongValidator("e"));
        assertNull(list.validation(Arrays.asList(1L, 2L)));
        assertNotNull(list.validation(Arrays.asList()));
        assertNotNull(list.validation(Arrays.asList(1L, 2L, 3L)));
        assertNotNull(list.validation(Arrays.asList(1L, null)));
        // An element of the wrong type reports the element validator's name "e", not the list's.
        PPLoggerException wrongElement = list.validation(Arrays.<Object>asList(1L, "x"));
        assertEquals("e", wrongElement.getErrorName());

        PPLoggerHashMapValidator map = new PPLoggerHashMapValidator("map");
        // At least one entry; keys are checked as strings and values as longs, so a String value
        // fails under the value validator's name "v".
        map.setHashMapElementMinimumRange(1);
        map.setKeyValidator(new PPLoggerStringValidator("k"));
        map.setValueValidator(new PPLoggerLongValidator("v"));
        HashMap<Object, Object> good = new HashMap<>();
        good.put("a", 1L);
        assertNull(map.validation(good));
        assertNotNull(map.validation(new HashMap<>()));
        HashMap<Object, Object> badValue = new HashMap<>();
        badValue.put("a", "1");
        assertEquals("v", map.validation(badValue).getErrorName());

        PPLoggerPairValidator pair = new PPLoggerPairValidator("pair");
        // The second element may be null, but when present it must pass the long validator; a null
        // first element is refused.
        pair.setSecondElementNullable(true);
        pair.setSecondElementValidator(new PPLoggerLongValidator("second"));
        assertNull(pair.validation(new Pair<Object, Object>("a", null)));
        assertNotNull(pair.validation(new Pair<Object, Object>(null, 1L)));
        assertEquals("second", pair.validation(new Pair<Object, Object>("a", "b")).getErrorName());
    }

    @Test
    public void logger_keepsValidDataAndTurnsRefusedDataIntoAnError() throws Exception {
        PPLogger logger = PPLogger.getLogger(app);
        // A stored pair shows up both in getUserData and as one user-data record.
        assertTrue(logger.setUserData("0001", "R03"));
        assertEquals("R03", logger.getUserData().get("0001"));
        assertEquals(1, RecordStore.countByKey(app, PPLogger.LOG_TYPE_USER_DATA));

        // The refused key is neither kept nor logged as user data; instead one error-report record
        // is written.
        assertFalse(logger.setUserData("bad key!", "x"));
        assertFalse(logger.getUserData().containsKey("bad key!"));
        assertEquals(1, RecordStore.countByKey(app, PPLogger.LOG_TYPE_USER_DATA));
        assertEquals(1, RecordStore.countByKey(app, ErrorReporter.LOG_TYPE));

        Location location = new Location("gps");
        location.setLatitude(35.68);
        location.setLongitude(139.76);
        location.setTime(1500000000000L);
        // The second argument is the fix source; a valid fix adds one location record.
        assertTrue(logger.sendCooperationLocation(location, 3));
        assertEquals(1, RecordStore.countByKey(app, PPLogger.LOG_TYPE_LOCATION));
        location.setLatitude(Double.NaN);
        // A NaN latitude is refused, and the location record count stays at one.
        assertFalse(logger.sendCooperationLocation(location, 3));
        assertEquals(1, RecordStore.countByKey(app, PPLogger.LOG_TYPE_LOCATION));
    }

    @Test
    public void sendCooperationLocation_keepsTheFixSourceBesideTheLogKind() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(35.68);
        location.setLongitude(139.76);
        location.setTime(1500000000000L);
        assertTrue(PPLogger.getLogger(app).sendCooperationLocation(location, 3));

        // Reads back the JSON of the one stored location record: the log kind is under "type" and
        // the source number passed in is under "location_type".
        JSONObject log = new JSONObject(RecordStore.loadByKey(app, PPLogger.LOG_TYPE_LOCATION).get(0).sendLog);
        assertEquals(PPLogger.LOG_TYPE_LOCATION, log.getString("type"));
        assertEquals("3", log.getString("location_type"));
    }
}
