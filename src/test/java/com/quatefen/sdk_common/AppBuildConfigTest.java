/*
 * Checks that AppBuildConfig.init copies the app's BuildConfig values into its static fields, and
 * that a base URL set in a system property replaces the scheme, host and port of every API while
 * each API keeps its own path. The fields are static and shared by the whole test run, so every
 * test clears or sets the property before calling init, and tearDown restores the build values.
 */
package com.quatefen.sdk_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quatefen.open.BuildConfig;

import org.junit.After;
import org.junit.Test;

public class AppBuildConfigTest {

    @After
    public void tearDown() {
        // Clearing the property and calling init again leaves the static fields at the build
        // values for whatever test runs next.
        System.clearProperty(AppBuildConfig.SERVER_PROPERTY);
        AppBuildConfig.init(BuildConfig.class);
    }

    @Test
    public void initReadsTheAppBuildConfig() {
        // Cleared first, because an earlier test in the same run may have left the property set.
        System.clearProperty(AppBuildConfig.SERVER_PROPERTY);
        AppBuildConfig.init(BuildConfig.class);
        assertEquals(BuildConfig.API_AUTH_HOST, AppBuildConfig.apiAuthHost);
        // Without a server setting the auth port stays null; only the base URL supplies a port.
        assertNull(AppBuildConfig.apiAuthPort);
        assertEquals(BuildConfig.QUATEFEN_CALENDAR_API_HOST, AppBuildConfig.quatefenCalendarApiHost);
        assertEquals(BuildConfig.PROVIDER_AUTHORITY_SYNC, AppBuildConfig.providerAuthority);
        assertEquals(BuildConfig.PROVIDER_AUTHORITY_QUATEFEN, AppBuildConfig.PROVIDER_AUTHORITY);
        assertEquals(BuildConfig.CLOUD_SERVICE_DEFAULT_READ_TIMEOUT, AppBuildConfig.cloudServiceDefaultReadTimeout);
        assertEquals("https://storage.planner.example/api/v1/files", AppBuildConfig.storageApiUrl);
    }

    @Test
    public void serverSettingPointsEveryApiAtOneServerAndKeepsPaths() {
        System.setProperty(AppBuildConfig.SERVER_PROPERTY, "http://localhost:18080");
        AppBuildConfig.init(BuildConfig.class);
        assertEquals("http", AppBuildConfig.apiAuthScheme);
        assertEquals("localhost", AppBuildConfig.apiAuthHost);
        assertEquals(Integer.valueOf(18080), AppBuildConfig.apiAuthPort);
        assertEquals(BuildConfig.API_AUTH_PATHPREFIX, AppBuildConfig.apiAuthPathPrefix);
        // The auth API gets host and port in separate fields, while the market and calendar hosts
        // keep them together.
        assertEquals("localhost:18080", AppBuildConfig.marketApiHost);
        assertEquals("http", AppBuildConfig.quatefenCalendarApiScheme);
        assertEquals("localhost:18080", AppBuildConfig.calendarApiHost);
        assertEquals(BuildConfig.QUATEFEN_CALENDAR_API_PATHPREFIX, AppBuildConfig.quatefenCalendarApiPathPrefix);
        // The fixed storage, preset-icon and banner addresses keep their paths but take the base
        // URL's scheme, host and port.
        assertEquals("http://localhost:18080/api/v1/files", AppBuildConfig.storageApiUrl);
        assertEquals("http://localhost:18080/api/v1/files/eventicon/", AppBuildConfig.quatefenContentPresetIconBaseUrl);
        assertEquals("http://localhost:18080/prod/event/applicationbannerlist", AppBuildConfig.pasonaBanner);
        // the hidden secret pieces are taken as they are
        assertEquals(BuildConfig.API_AUTH_CLIENT_SECRET_LAKE, AppBuildConfig.apiAuthClientSecretLake);
    }
}
