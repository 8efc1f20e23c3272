/*
 * Draws one marker bitmap at a stored map location, or nothing while the location is null; the
 * star flag picks the red placemark over the green dot.
 */
package com.alsafen.parking.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.alsafen.parking.App;
import com.alsafen.parking.R;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class PlacemarkOverlay extends Overlay implements Serializable {
	private GeoPoint location = null;
	private boolean star = false;

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn on the shadow pass or while the mark is hidden.
		if (!shadow && location != null) {
			Bitmap bmp = null;
			Point screenPts = new Point();
			mapView.getProjection().toPixels(location, screenPts);
			if (star)
				bmp = BitmapFactory.decodeResource(App.self.getResources(), R.drawable.placemark_red);
			else
				bmp = BitmapFactory.decodeResource(App.self.getResources(), R.drawable.map_marker_greendot);

			// Centers the bitmap horizontally with its bottom edge on the point: a 40 by 60 bitmap
			// at pixel (100, 200) is drawn from (80, 140).
			canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth() / 2, screenPts.y - bmp.getHeight(), null);
		}
	}

	public GeoPoint getLocation() {
		return location;
	}

	public void hideTheMark() {
		location = null;
	}

	public boolean isStar() {
		return star;
	}

	public void setLocation(double latitude, double longitude) {
		setLocation(new GeoPoint(latitude, longitude));
	}

	public void setStar(boolean star) {
		this.star = star;
	}

	public void setLocation(GeoPoint location) {
		this.location = location;
	}
}
