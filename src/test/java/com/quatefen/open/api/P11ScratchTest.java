package com.quatefen.open.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P11ScratchTest {
    @Test public void a() { System.err.println("SCRATCH a " + BillingApi.Endpoint.GET_CHECK_PREMIUM_STATUS.host + " " + System.identityHashCode(BillingApi.Endpoint.class) + " " + System.getProperty("pasonamypage.server")); }
    @Test public void b() { System.setProperty("pasonamypage.server", "http://127.0.0.1:1"); com.quatefen.sdk_common.AppBuildConfig.init(com.quatefen.open.BuildConfig.class); System.err.println("SCRATCH b " + BillingApi.Endpoint.GET_CHECK_PREMIUM_STATUS.host + " " + System.identityHashCode(BillingApi.Endpoint.class)); }
    @Test public void c() { System.err.println("SCRATCH c " + BillingApi.Endpoint.GET_CHECK_PREMIUM_STATUS.host + " " + System.identityHashCode(BillingApi.Endpoint.class)); }
}
