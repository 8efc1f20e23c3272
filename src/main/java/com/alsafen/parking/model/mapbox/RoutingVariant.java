/*
 * Holds one route from a routing reply, with its weight name and legs. The geometry comes from
 * WDDG.
 */
package com.alsafen.parking.model.mapbox;

import com.alsafen.parking.orm.Xml;
import com.robinlabs.utils.BaseUtils;

public class RoutingVariant extends WDDG {

	public static boolean isEmpty(RoutingVariant r) {
		// Counts as empty when the route is null, has no geometry, or its geometry gives a null or
		// empty GeoPoint array.
		return r == null || r.getGeometry() == null || BaseUtils.isEmpty(r.getGeometry().getGeoPointCoordinates());
	}

	@Xml.ML("weight_name")
	protected String weightName = null;

	@Xml.ML("legs")
	protected Leg[] legs = null;

	public Leg[] getLegs() {
		return legs;
	}

	public String getWeightName() {
		return weightName;
	}

	public RoutingVariant setLegs(Leg[] legs) {
		this.legs = legs;
		return this;
	}

	public RoutingVariant setWeightName(String weightName) {
		this.weightName = weightName;
		return this;
	}


}
