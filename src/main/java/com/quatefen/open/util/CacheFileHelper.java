/*
 * Builds the file locations of per-calendar images. There is one resource root in app storage (the
 * external files dir when SdkUiConfig.useExternalStorage is set, otherwise the internal files dir)
 * and a parallel root under the cache dir. Each root is extended with a sequence number, a
 * calendar ID and then a fixed image file name. The roots and the sequence number, read from a
 * '.seqno' file in the storage root, are computed once with double-checked locking on
 * ContentHelper.class and kept in static fields, so later calls ignore their Context argument.
 */
package com.quatefen.open.util;

import android.content.Context;

import com.quatefen.open.define.ItemImageKind;
import com.quatefen.sdk_ui.SdkUiConfig;

import java.io.File;

public class CacheFileHelper extends ContentBase {
	
	private static File externalResDir = null;
	public static File getExternalResDir(Context context) {
		if (externalResDir == null) {
			synchronized (ContentHelper.class) {
				if (externalResDir == null) {
					File base;
					if (SdkUiConfig.useExternalStorage) {
						base = context.getExternalFilesDir(null);
					} else {
						base = context.getFilesDir();
					}
					externalResDir = new File(base, "quatefen/calendar/res");
				}
			}
		}
		return externalResDir;
	}
	
	private static File cacheResDir = null;
	public static File getCacheResDir(Context context) {
		if (cacheResDir == null) {
			synchronized (ContentHelper.class) {
				if (cacheResDir == null) {
					File base = context.getCacheDir();
					cacheResDir = new File(base, "quatefen/calendar/res");
				}
			}
		}
		return cacheResDir;
	}
	
	private static Long seqNo = null;
	private static long loadSeqNo(Context context) {
		if (seqNo == null) {
			synchronized (ContentHelper.class) {
				if (seqNo == null) {
					seqNo = readLong(new File(getExternalResDir(context), ".seqno"));
				}
			}
		}
		return seqNo;
	}
	
	// <baseDir>/<シーケンス番号>/<カレンダーID>
	private static File buildSeqFile(Context context, File baseDir, long cid) {
		StringBuilder buff = new StringBuilder();
		// For example, sequence number 3 and calendar 42 give <base>/3/42. The leading '/' does no
		// harm, because File joins it as a child path of baseDir.
		buff.append('/').append(loadSeqNo(context)).append('/').append(cid);
		return new File(baseDir, buff.toString());
	}
	
	public static File getExternalEventDir(Context context, long cid) {
		return buildSeqFile(context, getExternalResDir(context), cid);
	}
	
	public static File getCacheEventDir(Context context, long cid) {
		return buildSeqFile(context, getCacheResDir(context), cid);
	}

	public static File getItemImageFile(Context context, long cid, ItemImageKind kind) {
		switch (kind) {
		case ICON:
			return getIconFile(context, cid);
		case COVER_IMAGE:
			return getCoverImageFile(context, cid);
		case BACKGROUND:
			return getBackgroundFile(context, cid);
		}
		// Any kind other than the three handled above gives null.
		return null;
	}

	public static File getIconFile(Context context, long cid) {
		return new File(getExternalEventDir(context, cid), "calendar_icon_image");
	}
	
	public static File getCoverImageFile(Context context, long cid) {
		return new File(getExternalEventDir(context, cid), "calendar_cover_image");
	}
	
	public static File getBackgroundFile(Context context, long cid) {
		return new File(getExternalEventDir(context, cid), "calendar_bg_image");
	}
	
	public static File getCacheIconFile(Context context, long cid) {
		return new File(getCacheEventDir(context, cid), "calendar_icon_image");
	}
	
	public static File getCacheBackgroundFile(Context context, long cid) {
		return new File(getCacheEventDir(context, cid), "calendar_bg_image");
	}
}
