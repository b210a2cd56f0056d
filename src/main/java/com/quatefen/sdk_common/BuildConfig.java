package com.quatefen.sdk_common;

/**
 * Build constants of the sdk_common library module.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.quatefen.sdk_common";
    public static final String BUILD_TYPE = "release";

    private BuildConfig() {
    }
}
