/*
 * Keeps metadata for cached URL resources in CacheInfo rows, found by matching the url column to
 * the cache key. Every public method returns null or does nothing until setContext has been
 * called. Values are stored in fixed columns: the mime type goes in etag, the encoding in
 * lastModified, and the expire time in lastRequestTime, and the getters read them back from the
 * same columns. putEntry inserts or updates a row and removes any replaced file; clearEntry
 * removes the file and the row, then clears the bitmap cache directly when online or through
 * QuatefenService when offline.
 */
package com.quatefen.open.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.CacheInfo;
import com.quatefen.open.db.dao.CacheInfoDao;
import com.quatefen.open.service.QuatefenService;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.image.AbstractCacheStorage;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.CacheStore.CacheRequest;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.EntityCursor;

import java.io.File;

public class UrlResourceCache extends AbstractCacheStorage {

	private static final String TAG = "";
	private Context context = null;

	/**
	 * The application context is kept instead of the one passed in. The method returns this, so it
	 * can be chained right after construction.
	 */
	public UrlResourceCache setContext(Context context) {
		this.context = context.getApplicationContext();
		return this;
	}

	/**
	 * Returns the first row whose url matches the key. It returns null when no context is set, no
	 * row matches, or the query throws; errors are logged only in debug builds, and the cursor is
	 * closed on every path.
	 */
	private CacheInfo readCacheInfo(final String cacheKey) {
		if (context == null) {
			return null;
		}
		CacheInfo info = null;
		EntityCursor<CacheInfo> cursor = null;
		try {
			CacheInfoDao cacheInfoDao = (CacheInfoDao) DaoManager.getDao(CacheInfo.class);
			cursor = cacheInfoDao.query(context, cacheInfoDao.getContentUri(), "url=?", new String[]{cacheKey}, null);
			if (cursor != null && cursor.moveToNext()) {
				info = cursor.getEntity();
			}
		} catch (Exception e) {
			if (AppBuildConfig.DEBUG) {
				Log.d(TAG, "Failed to read CacheInfo.", e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return info;
	}

	private void deleteCacheInfo(String cacheKey) {
		if (context == null) {
			return;
		}
		try {
			CacheInfoDao cacheInfoDao = (CacheInfoDao) DaoManager.getDao(CacheInfo.class);
			cacheInfoDao.delete(context, cacheInfoDao.getContentUri(), "url=?", new String[]{cacheKey});
		} catch (Exception e) {
			if (AppBuildConfig.DEBUG) {
				Log.d(TAG, "Failed to delete CacheInfo.", e);
			}
		}
	}

	/**
	 * An entry counts as valid only when its cachePath names a file that still exists.
	 */
	private boolean isEntryValid(CacheInfo entry) {
		if (entry == null) {
			return false;
		}
		File file = TextUtils.isEmpty(entry.cachePath) ? null : new File(entry.cachePath);
		return FileUtil.isExistingFile(file);
	}

	@Override
	public String getMimeType(String cacheKey) {
		if (context == null) {
			return null;
		}
		CacheInfo entry = this.readCacheInfo(cacheKey);
		// The mime type is returned only when the cached file still exists; getExpireTime and
		// getFile below do not check for the file.
		return entry == null ? null : isEntryValid(entry) ? entry.etag : null;
	}

	@Override
	public String getEncoding(String cacheKey) {
		if (context == null) {
			return null;
		}
		CacheInfo entry = this.readCacheInfo(cacheKey);
		return entry == null ? null : isEntryValid(entry) ? entry.lastModified : null;
	}

	@Override
	public Long getExpireTime(String cacheKey) {
		if (context == null) {
			return null;
		}
		CacheInfo entry = this.readCacheInfo(cacheKey);
		return entry == null ? null : entry.lastRequestTime;
	}

	@Override
	public File getFile(String cacheKey) {
		if (context == null) {
			return null;
		}
		CacheInfo entry = this.readCacheInfo(cacheKey);
		return entry == null ? null : TextUtils.isEmpty(entry.cachePath) ? null : new File(entry.cachePath);
	}

	@Override
	public void putEntry(String cacheKey, File file, String mimeType, String encoding, long expireMillis) {
		if (context == null) {
			return;
		}
		// The existing row is read first: its rowId decides between insert and update, and its
		// cachePath decides whether an old file must be deleted.
		CacheInfo existEntry = readCacheInfo(cacheKey);
		try {
			CacheInfo entry = new CacheInfo();
			entry.url = cacheKey;
			entry.cachePath = file == null ? null : file.getAbsolutePath();
			entry.etag = mimeType;
			entry.lastModified = TextUtils.isEmpty(encoding) ? null : encoding;
			entry.lastRequestTime = expireMillis;

			BatchBuilder builder = DaoManager.newBatch();
			if (existEntry == null || existEntry.rowId == null) {
				builder.addEntity(entry);
			} else {
				builder.addEntityFlagById(entry, true, existEntry.rowId);
			}

			builder.applyBatch(context.getContentResolver(),
					InternalContract.AUTHORITY);
		} finally {
			// This runs in finally, so it happens even if the batch throws. Example: an old path
			// /a with a new file /b deletes /a, and the same path on both keeps the file.
			if (existEntry != null && !TextUtils.isEmpty(existEntry.cachePath)
					&& (file == null || !file.getAbsolutePath().equals(existEntry.cachePath))) {
				new File(existEntry.cachePath).delete();
			}
		}
	}

	@Override
	public void updateExpireTime(String cacheKey, long expireMillis) {
		if (context == null) {
			return;
		}
		CacheInfo existEntry = readCacheInfo(cacheKey);
		if (existEntry == null) {
			if (AppBuildConfig.DEBUG) {
				Log.d(TAG, "Failed to update CacheInfo. Is not found update target.");
			}
			return;
		}

		CacheInfo entry = new CacheInfo();
		// Only lastRequestTime is set on the new entity, which is applied to the row found by
		// rowId.
		entry.lastRequestTime = expireMillis;

		BatchBuilder builder = DaoManager.newBatch();
		builder.addEntityFlagById(entry, true, existEntry.rowId);
		builder.applyBatch(context.getContentResolver(),
				InternalContract.AUTHORITY);
	}

	@Override
	public void clearEntry(String cacheKey) {
		if (context == null) {
			return;
		}
		CacheInfo existEntry = readCacheInfo(cacheKey);
		if (existEntry == null) {
			if (AppBuildConfig.DEBUG) {
				Log.d(TAG, "Failed to clear CacheInfo. Is not found clear target.");
			}
			return;
		}
		if (!TextUtils.isEmpty(existEntry.cachePath)) {
			new File(existEntry.cachePath).delete();
		}
		deleteCacheInfo(cacheKey);
		// When the network is connected, the entry is removed from the in-memory BitmapCache
		// directly; otherwise QuatefenService is started with the key parsed as a Uri.
		if (ActivityUtils.isNetworkConnected(context)) {
			BitmapCache bitmapCache = BitmapCache.getInstance();
			bitmapCache.removeOptions(ImageSourceType.ONLINE, new CacheRequest(cacheKey));
		} else {
			QuatefenService.startClearImageCache(context, Uri.parse(cacheKey));
		}
	}
}
