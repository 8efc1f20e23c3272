package com.alsafen.parking.model;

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

	protected double lat = 0d;

	protected double lon = 0d;

	/**
	 * A GeoJSON position, longitude first: [lon, lat]. Null for fewer than two values or a null
	 * one.
	 */
	public static DoublePoint from(Double[] a) {
		return a == null || a.length < 2 || a[0] == null || a[1] == null ? null : new DoublePoint().setLon(a[0]).setLat(a[1]);
	}

	public GeoPoint toGeoPoint() {
		return new GeoPoint(lat, lon);
	}
}
