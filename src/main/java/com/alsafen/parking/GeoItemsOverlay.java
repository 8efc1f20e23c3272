package com.alsafen.parking;

import android.graphics.drawable.Drawable;

/**
 * The map's layer of found places.
 */
public class GeoItemsOverlay {

	/** Bounds the marker so that the middle of its bottom edge stands on the place's point. */
	public static Drawable boundCenterBottom(Drawable marker) {
		int w = Math.max(marker.getIntrinsicWidth(), 0), h = Math.max(marker.getIntrinsicHeight(), 0);
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}
}
