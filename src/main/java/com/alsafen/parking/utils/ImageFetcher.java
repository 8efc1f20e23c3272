package com.alsafen.parking.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.alsafen.parking.App;
import com.alsafen.parking.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images off the main thread and keeps the recent ones in memory.
 */
public class ImageFetcher {

	static final LruCache<String, Bitmap> cache = new LruCache<>(32);

	/** The cached image, or null; never downloads. */
	public static Bitmap getFromCache(String url) {
		return url == null ? null : cache.get(url);
	}

	/**
	 * Hands the image to onLoaded on the main thread: from the cache when useCache allows, else
	 * downloaded (and cached). A failed download runs onFailure, when given.
	 */
	public static void setImageTo(final String url, final IConsumer<Bitmap> onLoaded, final Runnable onFailure, final boolean useCache) {
		final Bitmap cached = useCache ? getFromCache(url) : null;
		if (cached != null) {
			Utils.runInMainUiThread(() -> onLoaded.accept(cached));
			return;
		}
		App.self.tpx.execute(() -> {
			Bitmap b = null;
			try {
				HttpURLConnection c = Http.httpRq(new URL(url), null, null);
				try (InputStream in = c.getInputStream()) {
					b = BitmapFactory.decodeStream(in);
				}
			} catch (Exception e) {
				Log.d("ImageFetcher", url, e);
			}
			final Bitmap result = b;
			if (result != null) {
				cache.put(url, result);
				Utils.runInMainUiThread(() -> onLoaded.accept(result));
			} else if (onFailure != null)
				Utils.runInMainUiThread(onFailure);
		});
	}
}
