/*
 * Declares an empty marker interface with no methods in the theme package.
 */
package com.quatefen.sdk_ui.theme;

public interface FontCallback {
}
