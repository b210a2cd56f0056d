package com.quatefen.open.ads.evvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quatefen.open.prefs.GeneralSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.util.SdkStatus;

/**
 * The app starts the SDK through EvveTroManager, with the app id written in the code.
 */
@RunWith(RobolectricTestRunner.class)
public class EvveTroManagerTest {

    @Test
    public void init_startsTheSdkWithTheAppsId() throws Exception {
        // QuatefenApplication starts the manager too: let its start task run out, then forget it
        java.lang.reflect.Field handlerField = EvveTroManager.class.getDeclaredField("handler");
        handlerField.setAccessible(true);
        final java.util.concurrent.CountDownLatch idle = new java.util.concurrent.CountDownLatch(1);
        ((android.os.Handler) handlerField.get(EvveTroManager.getInstance())).post(idle::countDown);
        assertTrue(idle.await(10, java.util.concurrent.TimeUnit.SECONDS));
        SdkTestSupport.drain();
        SdkTestSupport.reset();
        for (String name : new String[]{"context", "started", "consent"}) {
            java.lang.reflect.Field field = EvveTroManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(EvveTroManager.getInstance(), field.getType() == boolean.class ? Boolean.FALSE : null);
        }
        Application app = SdkTestSupport.grantPermissions();
        GeneralSettings.getInstance().init(app);

        EvveTroManager manager = EvveTroManager.getInstance();
        manager.init(app);
        // The start task runs on the manager's own thread, then the SDK's start on the SDK's.
        long end = System.currentTimeMillis() + 10000L;
        while (!(manager.isStarted() && SdkStatus.isStarted(app)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            SdkTestSupport.drain();
        }

        assertTrue(manager.isStarted());
        assertTrue(SdkStatus.isStarted(app));
        assertEquals("YOUR_PROFILE_PASSPORT_APP_ID", SdkStatus.getAppId(app));
        assertNotNull(PPSDKManager.getPPUUID(app));
    }
}
