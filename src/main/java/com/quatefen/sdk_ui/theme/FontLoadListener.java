/*
 * Declares an interface that adds no members of its own to Theme.
 */
package com.quatefen.sdk_ui.theme;

public interface FontLoadListener extends Theme {
}
