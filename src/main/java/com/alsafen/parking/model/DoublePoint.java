package com.alsafen.parking.model;

import com.alsafen.parking.orm.Xml;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A point in degrees.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DoublePoint implements Serializable {

	@Xml.ML(attr = "lat")
	protected double lat = 0d;

	@Xml.ML(attr = "lon")
	protected double lon = 0d;

	/**
	 * A GeoJSON position, longitude first: [lon, lat]. Null for fewer than two values or a null
	 * one.
	 */
	public static DoublePoint from(Double[] a) {
		return a == null || a.length < 2 || a[0] == null || a[1] == null ? null : new DoublePoint().setLon(a[0]).setLat(a[1]);
	}

	/** One KML coordinate, "lon,lat[,alt]"; null when it does not parse. */
	public static DoublePoint from(String token) {
		String[] c = BaseUtils.isEmpty(token) ? null : token.split(",");
		try {
			return c == null || c.length < 2 ? null : new DoublePoint().setLon(Double.parseDouble(c[0])).setLat(Double.parseDouble(c[1]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A point that is there and not (0, 0), the value of a point never set. */
	public static boolean isSet(DoublePoint p) {
		return p != null && (p.lat != 0d || p.lon != 0d);
	}

	public String toLonLatString() {
		return lon + "," + lat;
	}

	public GeoPoint toGeoPoint() {
		return new GeoPoint(lat, lon);
	}

	/** A point with the box around it: two corners, south-west and north-east. */
	public static class WithBoundingBox extends DoublePoint {

		protected DoublePoint[] bBox = null;

		public DoublePoint[] getbBox() {
			return bBox;
		}

		/** From Nominatim's "minlat,maxlat,minlon,maxlon"; anything else leaves no box. */
		public void setbBox(String boundingbox) {
			String[] b = BaseUtils.isEmpty(boundingbox) ? null : boundingbox.split(",");
			try {
				bBox = b == null || b.length != 4 ? null : new DoublePoint[] {
						new DoublePoint().setLat(Double.parseDouble(b[0].trim())).setLon(Double.parseDouble(b[2].trim())),
						new DoublePoint().setLat(Double.parseDouble(b[1].trim())).setLon(Double.parseDouble(b[3].trim())) };
			} catch (NumberFormatException e) {
				bBox = null;
			}
		}
	}
}
