package com.quatefen.sdk_ui.model;

/**
 * アイコンのマーカインターフェース.
 */
public interface IconMarker {
}
