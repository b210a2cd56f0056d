package jp.evvetro.android.geoarea.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.PPGeoAreaListener;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.cache.RecordStore;
import jp.evvetro.android.obfuscated.logging.SdkLogger;
import jp.evvetro.android.tasks.AppConfigManager;

/**
 * Geo areas from the configuration, locations from Android's location manager, transitions from
 * the Play-services stand-in, and the app's listener hearing only the area the device is in.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class) // the SDK alone, without the app's own start of it
public class PPGeoAreaServiceTest {

    /** A listener as the app registers it, keeping what it hears. */
    static class Recorder extends PPGeoAreaListener {
        final List<PPGeoAreaResult> at = new ArrayList<>();
        final List<PPGeoAreaResult> left = new ArrayList<>();

        @Override
        public void onGeoAreaAt(Context context, PPGeoAreaResult areaResult) {
            at.add(areaResult);
        }

        @Override
        public void onGeoAreaLeft(Context context, PPGeoAreaResult areaResult) {
            left.add(areaResult);
        }
    }

    private Application app;
    private final Recorder recorder = new Recorder();

    private static final String AREAS = "["
            + "{id:1, name:'Circle', points:[{lat:35.6800, lon:139.7600, radius:200}], tags:[{id:11, name:'cafe'}]},"
            + "{id:2, name:'Square', points:[{lat:35.7000, lon:139.7000}, {lat:35.7000, lon:139.7050},"
            + " {lat:35.7050, lon:139.7050}, {lat:35.7050, lon:139.7000}], tags:[{id:21, name:'station'}, {id:22, name:'gate'}]}]";

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = SdkTestSupport.grantPermissions();
        SdkTestSupport.startSdk(app);
        IntentFilter filter = new IntentFilter(PPGeoAreaListener.ACTION_GEO_AREA);
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(recorder, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(recorder, filter);
        }
    }

    private void configure(boolean polygons) throws Exception {
        AppConfigManager.getInstance(app).applyConfig(new JSONObject(
                "{geoarea_polygon_enable:" + polygons + ", geo_areas:" + AREAS + "}"));
        PPSDKManager.startGeofenceMonitoring(app);
        SdkTestSupport.drain();
    }

    private int runGeofenceService() throws InterruptedException {
        return SdkTestSupport.runStartedServices(app, PPGeoAreaService.class, new SdkTestSupport.ServiceRunner() {
            @Override
            public void run(Intent intent) {
                Robolectric.buildService(PPGeoAreaService.class, intent).create().startCommand(0, 1);
            }
        });
    }

    @Test
    public void circleArea_onlyTheFixInsideTheCircleIsHeard() throws Exception {
        configure(false);

        // 555 m north of the centre: the circle's fence is set up around the device, not entered.
        SdkTestSupport.moveTo(app, 35.6850, 139.7600);
        assertEquals(0, runGeofenceService());
        assertEquals(0, recorder.at.size());

        // Inside the 200 m circle: the fence is entered and the app hears the area with its tag.
        SdkTestSupport.moveTo(app, 35.6801, 139.7601);
        assertEquals(1, runGeofenceService());
        assertEquals(1, recorder.at.size());
        PPGeoAreaResult result = recorder.at.get(0);
        assertEquals("1", result.getPpGeoArea().getGeoAreaID());
        assertEquals("Circle", result.getPpGeoArea().getGeoAreaName());
        PPGeoAreaTag tag = result.getPpGeoArea().getTags().get(0);
        assertEquals("11", tag.getGeoAreaTagID());
        assertEquals(1, RecordStore.countByKey(app, SdkLogger.LOG_TYPE_GEO_AT));

        // Leaving it is heard too, with the same session.
        SdkTestSupport.moveTo(app, 35.6850, 139.7600);
        runGeofenceService();
        assertEquals(1, recorder.left.size());
        assertEquals(result.getGeoAreaSessionID(), recorder.left.get(0).getGeoAreaSessionID());
        assertEquals(1, recorder.at.size());
    }

    @Test
    public void polygonArea_onlyTheFixInsideThePolygonIsHeard() throws Exception {
        configure(true);

        // 110 m south of the square: the fences around the device fire, the polygon check says outside.
        SdkTestSupport.moveTo(app, 35.6990, 139.7025);
        assertTrue(runGeofenceService() >= 1);
        assertEquals(0, recorder.at.size());

        // In the middle of the square.
        SdkTestSupport.moveTo(app, 35.7025, 139.7025);
        assertTrue(runGeofenceService() >= 1);
        assertEquals(1, recorder.at.size());
        assertEquals("2", recorder.at.get(0).getPpGeoArea().getGeoAreaID());
        assertEquals(2, recorder.at.get(0).getPpGeoArea().getTags().size());

        // A second fix inside does not enter again.
        SdkTestSupport.moveTo(app, 35.7026, 139.7026);
        runGeofenceService();
        assertEquals(1, recorder.at.size());
        assertEquals(1, RecordStore.countByKey(app, SdkLogger.LOG_TYPE_GEO_AT));
    }
}
