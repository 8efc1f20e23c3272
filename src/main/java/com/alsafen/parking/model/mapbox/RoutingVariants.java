/*
 * Holds a routing reply: the candidate routes, a code, an id and waypoints, all filled from the
 * keys named in the annotations.
 */
package com.alsafen.parking.model.mapbox;

import com.alsafen.parking.orm.Xml;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

public class RoutingVariants implements Serializable {

	public static boolean isEmpty(RoutingVariants rr) {
		// True for a null reply or a null or empty routes array. The code and waypoints are not
		// checked.
		return rr == null || BaseUtils.isEmpty(rr.getRoutes());
	}

	@Xml.ML("routes")
	protected RoutingVariant[] routes = null;

	@Xml.ML("code")
	protected String code = null;

	@Xml.ML("uuid")
	protected String uuid = null;

	/**
	 * Parsed from "waypoints"; the class has no accessor for it.
	 */
	@Xml.ML("waypoints")
	protected Waypoint[] waypoints = null;

	public String getCode() {
		return code;
	}

	public RoutingVariant[] getRoutes() {
		return routes;
	}

	public String getUuid() {
		return uuid;
	}

	public RoutingVariants setCode(String code) {
		this.code = code;
		return this;
	}

	public RoutingVariants setRoutes(RoutingVariant[] routes) {
		this.routes = routes;
		return this;
	}

	public RoutingVariants setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}


}
