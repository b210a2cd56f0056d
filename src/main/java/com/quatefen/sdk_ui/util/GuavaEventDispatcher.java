/*
 * Adapts Guava's EventBus to the ItemObserver contract. The bus is created lazily on the first
 * register; before that, post and unregister do nothing, so events posted before any subscriber
 * registers are dropped. In debug builds, subscriber exceptions are logged at SEVERE through
 * java.util.logging.
 */
package com.quatefen.sdk_ui.util;

import android.content.Context;

import com.quatefen.sdk_common.AppBuildConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GuavaEventDispatcher extends ItemObserver {

    private com.google.common.eventbus.EventBus dispatcher;
    private String logTag = null;

    public static class GuavaEventDispatcherFactory implements Factory {
        @Override
        public ItemObserver build(Context context) {
            return new GuavaEventDispatcher();
        }
    }

    @Override
    public void post(Object event) {
        if (dispatcher == null) {
            return;
        }
        dispatcher.post(event);
    }

    @Override
    public void register(Object event) {
        if (dispatcher == null) {
            // Reached only while dispatcher is null.
            ensureInitialized();
        }
        dispatcher.register(event);
    }

    @Override
    public void unregister(Object event) {
        if (dispatcher == null) {
            return;
        }
        dispatcher.unregister(event);
    }

    public GuavaEventDispatcher() {
    }

    private synchronized void ensureInitialized() {
        // A second initialization is refused with an exception.
        if (dispatcher != null) {
            throw new IllegalArgumentException("target was alrady initialized.");
        }
        // Debug builds attach LoggingExceptionHandler, tagged "default" when logTag is null;
        // release builds use Guava's default handler, with the bus named by logTag when it is set.
        if (AppBuildConfig.debugEnabled) {
            if (logTag == null) {
                dispatcher = new com.google.common.eventbus.EventBus(new LoggingExceptionHandler("default"));
            } else {
                dispatcher = new com.google.common.eventbus.EventBus(
                        new GuavaEventDispatcher.LoggingExceptionHandler(logTag));
            }
        } else {
            if (logTag == null) {
                dispatcher = new com.google.common.eventbus.EventBus();
            } else {
                dispatcher = new com.google.common.eventbus.EventBus(logTag);
            }
        }
    }

    private static final class LoggingExceptionHandler implements com.google.common.eventbus.SubscriberExceptionHandler {
        private final Logger logger;

        public LoggingExceptionHandler(String eventBusIdentifier) {
            // The logger name is the EventBus class name, a dot and the identifier; checkNotNull
            // throws NullPointerException on a null identifier.
            this.logger = Logger.getLogger(com.google.common.eventbus.EventBus.class.getName() + "." + ((String) com.google.common.base.Preconditions.checkNotNull(eventBusIdentifier)));
        }

        @Override
        public void handleException(Throwable e, com.google.common.eventbus.SubscriberExceptionContext context) {
            this.logger.log(Level.SEVERE, "Could not dispatch event: " + context.getSubscriber() + "" + context.getSubscriberMethod(), e);
        }
    }

}
