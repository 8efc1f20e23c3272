package com.alsafen.parking.model.mapbox;

import com.alsafen.parking.orm.Xml;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Weight, duration (s), distance (m) and geometry, as a route and its legs carry them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class WDDG implements Serializable {

	@Xml.ML("weight")
	protected Double weight = null;

	@Xml.ML("duration")
	protected Double duration = null;

	@Xml.ML("distance")
	protected Double distance = null;

	@Xml.ML("geometry")
	protected Geometry geometry = null;
}
