package com.quatefen.sdk_db.event;

/**
 * Marker for the classes that listen for calendar event data (the work-record calendar caches,
 * their adapters and the screens that show them). It declares no callbacks of its own.
 */
public interface EventListener extends java.util.EventListener {
}
