/*
 * Process-wide static caches keyed by URL: one hands out a shared EventLabel per URL, the other
 * downloads and decodes bitmaps. Entries are never evicted, and both maps are plain HashMaps with
 * no locking.
 */
package com.quatefen.sdk_ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.view.refill.eventlist.EventLabel;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/**
 * アイコンキャッシュクラス
 */
public class IconCache {
	private static HashMap<String, EventLabel> iconMap = new HashMap<String, EventLabel>();
	private static HashMap<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();
	
	public static EventLabel getIcon(String url) {
		EventLabel icon = iconMap.get(url);
		if (icon == null) {
			icon = new EventLabel(new EventIcon(url));
			iconMap.put(url, icon);
		}
		return icon;
	}
	public static Bitmap getBitmap(String url) {
		Bitmap icon = bitmapMap.get(url);
		if (icon == null) {
			try {
				// Decodes on the calling thread from the network stream; an IOException or an
				// undecodable stream leaves icon null, which is not cached, so the next call
				// retries.
				icon = BitmapFactory.decodeStream(new URL(url).openStream());
			} catch (IOException e) {
				// 無視
			}
			if (icon != null) {
				bitmapMap.put(url, icon);
			} else {
				return null;
			}
		}
		return icon;
	}

}
