package com.quatefen.sdk_db.event;

import android.net.Uri;

import com.quatefen.sdk_common.AppBuildConfig;

/**
 * Event instances joined with their tags (the provider's tageventinstance URIs). Rows are read
 * like EventDataDao's, so the same projection and row handler apply.
 */
public class TagEventDataDao extends EventDataDao {
    private Uri.Builder newTagUriBuilder() {
        return new Uri.Builder().scheme("content").authority(AppBuildConfig.PROVIDER_AUTHORITY).appendPath("tageventinstance");
    }

    @Override
    public Uri getContentUri() {
        return newTagUriBuilder().build();
    }

    @Override
    public Uri getItemUri(long id) {
        return newTagUriBuilder().appendPath(String.valueOf(id)).build();
    }

    @Override
    public Uri getWhenUri(long start, long end) {
        return newTagUriBuilder().appendPath("when").appendPath(String.valueOf(start)).appendPath(String.valueOf(end)).build();
    }

    @Override
    public Uri getWhenByDayUri(int startDay, long endDay) {
        return newTagUriBuilder().appendPath("whenbyday").appendPath(String.valueOf(startDay)).appendPath(String.valueOf(endDay)).build();
    }
}
