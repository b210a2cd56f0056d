package com.quatefen.sdk_ui.theme;

/**
 * A theme made from a downloaded theme package (see {@link ThemeCache}); the app's theme
 * factory returns its installers under this type.
 */
public interface Terminable extends ThemeDescriptor {
}
