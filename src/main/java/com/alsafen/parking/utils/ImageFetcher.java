package com.alsafen.parking.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Images by their URL, kept in a memory cache once loaded.
 */
public class ImageFetcher {

	static final LruCache<String, Bitmap> cache = new LruCache<>(64);

	/** The image if it is in the cache, else null; never goes to the network. */
	public static Bitmap getFromCache(String url) {
		return url == null ? null : cache.get(url);
	}
}
