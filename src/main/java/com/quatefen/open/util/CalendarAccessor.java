/*
 * Adapts one calendar's image files to the sdk_ui theme interfaces through CacheFileHelper. The
 * cache dir is a 'package' folder inside the calendar's storage-side event dir, the cached file is
 * the calendar's cover image, and the downloaded file is its background image. Only the
 * application context is held, through a weak reference, so an Activity passed to the constructor
 * is not retained.
 */
package com.quatefen.open.util;

import android.content.Context;

import com.quatefen.sdk_ui.theme.CacheDirProvider;
import com.quatefen.sdk_ui.theme.ImageFileSource;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * カレンダー画像のファイルアクセッサ
 */
public class CalendarAccessor implements CacheDirProvider, ImageFileSource {

    private static final String TAG = "d";
    private final WeakReference<Context> contextRef;
    private final long calendarId;

    public CalendarAccessor(Context context, long calendarId) {
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        this.calendarId = calendarId;
    }

    protected Context getContext() {
        return contextRef.get();
    }

    @Override
    public File getCacheDir() {
        return new File(CacheFileHelper.getExternalEventDir(getContext(), calendarId), "/package");
    }

    @Override
    public File getCachedFile() {
        return CacheFileHelper.getCoverImageFile(getContext(), calendarId);
    }

    @Override
    public File getDownloadedFile() {
        return CacheFileHelper.getBackgroundFile(getContext(), calendarId);
    }

}
