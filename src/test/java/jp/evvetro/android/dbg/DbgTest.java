package jp.evvetro.android.dbg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaManager;
import jp.evvetro.android.obfuscated.util.SdkStatus;
import jp.evvetro.android.obfuscated.settings.ConnectivityChecker;
import jp.evvetro.android.obfuscated.common.DeviceInfo;
import jp.evvetro.android.obfuscated.database.DatabaseProvider;
import jp.evvetro.android.tasks.AppConfigManager;

@RunWith(RobolectricTestRunner.class)
public class DbgTest {
    @Test
    public void dbg() throws Exception {
        SdkTestSupport.reset();
        Application app = SdkTestSupport.grantPermissions();
        System.out.println("perm " + DeviceInfo.hasPermission(app, "android.permission.ACCESS_FINE_LOCATION") + " self " + app.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION"));
        SdkTestSupport.startSdk(app);
        System.out.println("started " + SdkStatus.isStarted(app) + " geoAllowed " + ConnectivityChecker.isGeoAreaAllowed(app));
        AppConfigManager.getInstance(app).applyConfig(new JSONObject("{geoarea_polygon_enable:false, geo_areas:[{id:1, name:'Circle', points:[{lat:35.6800, lon:139.7600, radius:200}], tags:[{id:11, name:'cafe'}]}]}"));
        System.out.println("count " + DatabaseProvider.findProvider(app).count(app));
        PPSDKManager.startGeofenceMonitoring(app);
        SdkTestSupport.drain();
        System.out.println("available " + SdkStatus.isGeoAreaAvailable(app));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        System.out.println("providers " + lm.getAllProviders() + " enabled " + lm.getProviders(true));
        SdkTestSupport.moveTo(app, 35.6850, 139.7600);
        System.out.println("net " + jp.evvetro.android.obfuscated.common.NetworkUtils.isConnected(app) + " errors " + jp.evvetro.android.obfuscated.cache.RecordStore.loadByKey(app, "error") + " loc " + jp.evvetro.android.obfuscated.cache.RecordStore.countByKey(app, "location"));
        System.out.println("hasGeofences " + GeoAreaManager.getInstance(app).hasGeofences());
        Object svc = shadowOf(app).peekNextStartedService();
        System.out.println("svc " + svc);
        SdkTestSupport.moveTo(app, 35.6801, 139.7601);
        System.out.println("svc2 " + shadowOf(app).peekNextStartedService());
    }
}
