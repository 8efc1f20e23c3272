package com.alsafen.parking.model.mapbox;

import com.alsafen.parking.orm.Xml;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One leg of a route: the part between two waypoints.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Leg extends WDDG {

	@Xml.ML("summary")
	protected String summary = null;
}
