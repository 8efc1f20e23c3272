/*
 * Holds a typed geometry whose coordinates are arrays of numbers. It converts each coordinate to
 * an osmdroid GeoPoint through DoublePoint.
 */
package com.alsafen.parking.model.mapbox;

import com.alsafen.parking.model.DoublePoint;
import com.alsafen.parking.orm.Xml;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

public class Geometry implements Serializable {

	@Xml.ML("type")
	protected String type = null;

	@Xml.ML(tag = "coordinates")
	protected Coordinates[] coordinates = null;

	public static class Coordinates implements Serializable {

		public DoublePoint toDoublePoint() {
			// The conversion of the raw number array into a point is left to DoublePoint.from.
			return DoublePoint.from(latLon);
		}

		public GeoPoint toGeoPoint() {
			DoublePoint p = toDoublePoint();
			// Returns null when no DoublePoint could be made.
			return p == null ? null : p.toGeoPoint();
		}

		@Xml.ML
		protected Double[] latLon = null;

		public Double[] getLatLon() {
			return latLon;
		}

		public Coordinates setLatLon(Double[] latLon) {
			this.latLon = latLon;
			return this;
		}

	}

	public Coordinates[] getCoordinates() {
		return coordinates;
	}

	public GeoPoint[] getGeoPointCoordinates() {
		// Returns null for a null or empty coordinate array; otherwise the array has one entry per
		// coordinate, in order, and an entry is null where its conversion gave null.
		if (!BaseUtils.isEmpty(coordinates)) {
			int N = coordinates.length;
			GeoPoint[] r = new GeoPoint[N];
			for (int i = 0; i < N; i++)
				r[i] = coordinates[i].toGeoPoint();
			return r;
		}
		return null;
	}

	public String getType() {
		return type;
	}

	public Geometry setCoordinates(Coordinates[] coordinates) {
		this.coordinates = coordinates;
		return this;
	}

	public Geometry setType(String type) {
		this.type = type;
		return this;
	}


}
