package com.quatefen.sdk_ui;

/**
 * Settings of the UI library that the app sets at start-up.
 */
public class SdkUiConfig {
    /** Downloaded fonts go under the app's external files folder instead of its internal one. */
    public static boolean useExternalStorage = false;
}
