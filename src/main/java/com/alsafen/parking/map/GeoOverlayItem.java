/*
 * Base for osmdroid overlay items that carry a typed data object; subclasses supply that object,
 * the item's drawn size and the screen box used for hit testing.
 */
package com.alsafen.parking.map;

import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public abstract class GeoOverlayItem<DataItem> extends OverlayItem {
	public GeoOverlayItem(GeoPoint point, String title, String description) {
		super(title, description, point);
	}
	abstract public Rect getClickableBox(Point pPoint, boolean pAdjustToClickableBounds);
	abstract public int getIntrinsicHeight();
	abstract public int getIntrinsicWidth();
	abstract public DataItem getItem();
}
