/*
 * Holds one waypoint of a routing reply: its location, a distance and a name.
 */
package com.alsafen.parking.model.mapbox;

import com.alsafen.parking.model.DoublePoint;
import com.alsafen.parking.orm.Xml;

import java.io.Serializable;

public class Waypoint implements Serializable {
	/**
	 * The value under "location" is an array of doubles, and the mapping turns it into a
	 * DoublePoint.
	 */
	@Xml.ML(tag = "location", fromArrayOf = double.class)
	protected DoublePoint location = null;

	@Xml.ML("distance")
	protected Double distance = null;

	@Xml.ML("name")
	protected String name = null;

	public Double getDistance() {
		return distance;
	}

	public DoublePoint getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public Waypoint setDistance(Double distance) {
		this.distance = distance;
		return this;
	}

	public Waypoint setLocation(DoublePoint location) {
		this.location = location;
		return this;
	}

	public Waypoint setName(String name) {
		this.name = name;
		return this;
	}


}
