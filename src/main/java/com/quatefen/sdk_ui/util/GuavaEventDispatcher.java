package com.quatefen.sdk_ui.util;

import android.content.Context;

import com.quatefen.sdk_common.AppBuildConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GuavaEventDispatcher extends ItemObserver {

    private com.google.b.d.d dispatcher;
    private String logTag = null;

    public static class GuavaEventDispatcherFactory implements Factory {
        @Override
        public ItemObserver create(Context context) {
            return new GuavaEventDispatcher();
        }
    }

    @Override
    public void onAdded(Object event) {
        if (dispatcher == null) {
            return;
        }
        dispatcher.c(event);
    }

    @Override
    public void onUpdated(Object event) {
        if (dispatcher == null) {
            ensureInitialized();
        }
        dispatcher.a(event);
    }

    @Override
    public void onRemoved(Object event) {
        if (dispatcher == null) {
            return;
        }
        dispatcher.b(event);
    }

    public GuavaEventDispatcher() {
    }

    private synchronized void ensureInitialized() {
        if (dispatcher != null) {
            throw new IllegalArgumentException("target was alrady initialized.");
        }
        if (AppBuildConfig.debugEnabled) {
            if (logTag == null) {
                dispatcher = new com.google.b.d.d(new LoggingExceptionHandler("default"));
            } else {
                dispatcher = new com.google.b.d.d(
                        new GuavaEventDispatcher.LoggingExceptionHandler(logTag));
            }
        } else {
            if (logTag == null) {
                dispatcher = new com.google.b.d.d();
            } else {
                dispatcher = new com.google.b.d.d(logTag);
            }
        }
    }

    private static final class LoggingExceptionHandler implements com.google.b.d.h {
        private final Logger logger;

        public LoggingExceptionHandler(String eventBusIdentifier) {
            this.logger = Logger.getLogger(com.google.b.d.d.class.getName() + "." + ((String) com.google.b.a.h.a(eventBusIdentifier)));
        }

        @Override
        public void a(Throwable e, com.google.b.d.g context) {
            this.logger.log(Level.SEVERE, "Could not dispatch event: " + context.a() + "" + context.b(), e);
        }
    }

}
